package cin.upload;

import javax.jws.WebService;

/** The app server's FileTransferWS web service, as far as Client calls it. */
@WebService
public interface FileTransferWS {

    /** Returns a new session key, or null when the account is refused. */
    String login(String userid, String password, String istance);

    /** Stores a piece of the named file; the first piece starts it anew. */
    void upload(String session, String fileName, byte[] piece, boolean first);
}
