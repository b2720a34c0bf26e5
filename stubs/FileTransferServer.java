// Stand-in for the app server's FileTransferWS web service: logs in the accounts it is started with
// (PORT FOLDER USERID:PASSWORD:ISTANCE...) and stores their files in FOLDER/ISTANCE/USERID.

import cin.upload.FileTransferWS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "cin.upload.FileTransferWS", serviceName = "FileTransferWS", targetNamespace = "http://upload.cin/")
public class FileTransferServer implements FileTransferWS {

    private final Map<String, File> sessions = new HashMap<>();
    private File folder;
    private List<String> accounts;

    public static void main(String[] args) {
        start(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
    }

    public static Endpoint start(int port, File folder, String... accounts) {
        FileTransferServer server = new FileTransferServer();
        server.folder = folder;
        server.accounts = List.of(accounts);
        return Endpoint.publish("http://127.0.0.1:" + port + "/FileTransferWS/ws", server);
    }

    @Override
    public String login(String userid, String password, String istance) {
        if (!accounts.contains(userid + ":" + password + ":" + istance)) {
            return null;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, new File(folder, istance + "/" + userid));
        return session;
    }

    @Override
    public void upload(String session, String fileName, byte[] piece, boolean first) {
        File dir = sessions.get(session);
        if (dir == null) {
            throw new IllegalStateException("Sessione non valida");
        }
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), !first)) {
            out.write(piece);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
