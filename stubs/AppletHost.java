// Stand-in for the browser: shows XmrFileUpload with the name=value arguments as its parameters
// and prints each URL it is sent to.

import it.calvino.siss.xmr.applets.XmrFileUpload;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.Timer;

public class AppletHost {

    private final Map<String, String> parameters = new HashMap<>();

    public AppletHost(String... nameValues) {
        for (String nameValue : nameValues) {
            String[] pair = nameValue.split("=", 2);
            parameters.put(pair[0], pair[1]);
        }
    }

    public static void main(String[] args) {
        new AppletHost(args).start(new XmrFileUpload());
        System.exit(0);
    }

    public void start(Applet applet) {
        // Stub and context in one: what the applet never calls does nothing.
        applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class},
                (proxy, method, arguments) -> switch (method.getName()) {
                    case "getParameter" -> parameters.get(arguments[0]);
                    case "getAppletContext" -> proxy;
                    case "isActive" -> true;
                    case "showDocument" -> {
                        showDocument((URL) arguments[0]);
                        yield null;
                    }
                    // Other methods such as getDocumentBase, getCodeBase and getImage return null
                    // here, whereas a browser returns the page and code base URLs and loaded
                    // images.
                    default -> null;
                }));
        EventQueue.invokeLater(() -> {
            JFrame frame = new JFrame("XmrFileUpload");
            frame.add(applet);
            frame.setSize(350, 80);
            frame.setVisible(true);
            // init() adds its components as it runs: keep them laid out.
            new Timer(200, event -> frame.validate()).start();
        });
        applet.init();
        applet.start();
    }

    public void showDocument(URL url) {
        // The URL is only printed, whereas a browser opens it.
        System.out.println(url);
    }
}
