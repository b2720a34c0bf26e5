/*
 * Runs XmrFileUpload in AppletHost on a background thread against a FileTransferServer published
 * for each test on a free local port, with the one account mario:segreta:cp_ii and a temporary
 * storage folder. Tests answer the chooser and confirmation dialogs by polling open windows, join
 * the applet thread, then check the shown URLs and the stored bytes.
 */
import static org.junit.Assert.*;

import it.calvino.siss.xmr.applets.XmrFileUpload;

import java.awt.*;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.*;
import javax.xml.ws.Endpoint;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class XmrFileUploadTest {

    private static final String RETURN = "http://localhost/ritorno?XmrFileUpload=";
    private static final String ERROR = RETURN + "error&returnField=campo1&error_spec=";

    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private final List<String> shown = new ArrayList<>();
    private File stored, file;
    private Endpoint server;
    private String wsdl;

    @Before
    public void startServer() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        wsdl = "http://127.0.0.1:" + port + "/FileTransferWS/ws?wsdl";
        server = FileTransferServer.start(port, stored = temporary.newFolder(), "mario:segreta:cp_ii");
        file = temporary.newFile("prova.bin");
        byte[] bytes = new byte[200000];
        new Random().nextBytes(bytes);
        Files.write(file.toPath(), bytes);
    }

    @Test
    public void uploadsChosenConfirmedFile() throws Exception {
        run(file, JOptionPane.OK_OPTION);
        assertEquals(List.of(RETURN + "success&returnField=campo1&nomeFile=prova.bin"), shown);
        // The server stores files under istance, then userid, hence cp_ii/mario.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.toPath().resolve("cp_ii/mario/prova.bin")));
    }

    @Test
    public void reportsCancelOfChooserAndOfConfirmation() throws Exception {
        run(null, 0);
        run(file, JOptionPane.CANCEL_OPTION);
        assertEquals(Collections.nCopies(2, RETURN + "cancel&returnField=campo1"), shown);
        // The server creates folders only on upload, so an empty storage folder shows no piece was
        // sent in either case.
        assertArrayEquals(new String[0], stored.list());
    }

    @Test(timeout = 30000)
    public void reportsRefusedLogin() throws Exception {
        // Join would block if the applet showed a dialog here, so the timeout bounds the test.
        open("userid=mario", "password=sbagliata").join();
        // Without userid the host gives a null parameter, which must also end in the login error.
        open("password=segreta").join();
        assertEquals(Collections.nCopies(2, ERROR + "Errore Login"), shown);
    }

    @Test
    public void reportsRefusedUploadAndUnreachableServerWithTheirMessage() throws Exception {
        // A directory at the target path makes the server's FileOutputStream fail, and that
        // FileNotFoundException returns as a SOAP fault.
        new File(stored, "cp_ii/mario/prova.bin").mkdirs();
        run(file, JOptionPane.OK_OPTION);
        // No dialog is answered, so the applet must report the unreachable WSDL without showing
        // the chooser.
        server.stop();
        open("userid=mario", "password=segreta").join();
        assertTrue(shown.get(0).startsWith(ERROR + "Client+received+SOAP+Fault+from+server%3A+java.io.FileNotFoundException"));
        assertEquals(ERROR + URLEncoder.encode("Failed to access the WSDL at: " + wsdl + ". It failed with: \n\tConnection refused.", "UTF-8"), shown.get(1));
    }

    /** Answers the dialogs; a null file cancels the chooser. */
    private void run(File chosen, int confirmation) throws Exception {
        Thread applet = open("userid=mario", "password=segreta");
        answer(JFileChooser.class, chooser -> {
            chooser.setSelectedFile(chosen);
            if (chosen == null) {
                chooser.cancelSelection();
            } else {
                chooser.approveSelection();
            }
        });
        if (chosen != null) {
            // A cancelled chooser is expected to end the run without a confirmation, so that
            // dialog is answered only for a chosen file.
            answer(JOptionPane.class, pane -> pane.setValue(confirmation));
        }
        applet.join();
    }

    private Thread open(String... account) {
        List<String> parameters = new ArrayList<>(List.of(account));
        Collections.addAll(parameters, "istance=cp_ii", "appServer=" + wsdl, "returnUrl=http://localhost/ritorno", "returnField=campo1");
        // Each URL is recorded instead of printed; the host's proxy routes the applet's
        // showDocument calls here.
        AppletHost host = new AppletHost(parameters.toArray(new String[0])) {
            @Override public void showDocument(URL url) { shown.add(url.toString()); }
        };
        Thread applet = new Thread(() -> host.start(new XmrFileUpload()));
        applet.start();
        return applet;
    }

    private static <T> void answer(Class<T> type, Consumer<T> action) throws Exception {
        // Up to 300 tries 100 ms apart give a dialog about 30 seconds to appear.
        for (int tries = 0; tries < 300; tries++, Thread.sleep(100)) {
            for (Window dialog : Window.getWindows()) {
                // Only a showing JDialog counts, and its content pane's first component is taken
                // as the JFileChooser or JOptionPane it hosts.
                Component content = dialog instanceof JDialog modal && modal.isShowing() ? modal.getContentPane().getComponent(0) : null;
                if (type.isInstance(content)) {
                    EventQueue.invokeAndWait(() -> action.accept(type.cast(content)));
                    // A dialog hidden before its modal loop began stays open: hide it until disposed.
                    while (dialog.isDisplayable()) {
                        Thread.sleep(100);
                        EventQueue.invokeAndWait(() -> dialog.setVisible(false));
                    }
                    return;
                }
            }
        }
        fail(type + " not shown");
    }
}
