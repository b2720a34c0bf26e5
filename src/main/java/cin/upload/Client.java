/*
 * Opens a FileTransferWS port from a WSDL and logs in once, keeping the session key, then streams
 * a file in 64 KiB pieces and sets a progress bar to the percent of bytes sent.
 */
package cin.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JProgressBar;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** Logs in to the app server's FileTransferWS web service, then sends it files in pieces. */
public class Client {

    private static final int PIECE = 64 * 1024;

    private final FileTransferWS service;
    private final String session;

    public Client(String userid, String password, String istance, String appServerWsdl) throws IOException {
        service = Service.create(new URL(appServerWsdl), new QName("http://upload.cin/", "FileTransferWS"))
                .getPort(FileTransferWS.class);
        session = service.login(userid, password, istance);
    }

    public boolean getLogged() {
        return session != null;
    }

    public void sendFile(File file, JProgressBar progressBar) throws IOException {
        long length = file.length(), sent = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] piece;
            do {
                piece = in.readNBytes(PIECE);
                // Only the first piece has first set, even when empty, so the server starts the
                // file anew; a 200000-byte file goes as 65536, 65536, 65536 and 3392 bytes, the
                // bar reading 32, 65, 98, 100.
                service.upload(session, file.getName(), piece, sent == 0);
                sent += piece.length;
                progressBar.setValue(length == 0 ? 100 : (int) (sent * 100 / length));
            } while (piece.length == PIECE);
        }
        progressBar.setString("Invio effettuato con successo");
    }
}
