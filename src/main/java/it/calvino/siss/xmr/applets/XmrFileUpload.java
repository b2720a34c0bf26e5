/*
 * Runs one file upload inside a browser applet and reports the outcome by sending the browser to a
 * return page. init reads the applet parameters, builds the progress bar on the event thread and
 * logs in through a Client. It then asks the user for a file and a confirmation before passing the
 * file and the progress bar to the client. Error and cancel outcomes navigate to returnUrl with
 * XmrFileUpload set accordingly and the encoded returnField. Success is reported by the progress
 * bar's property listener, which watches for the success text and then redirects with the file
 * name.
 */
package it.calvino.siss.xmr.applets;

import cin.upload.Client;

import java.awt.EventQueue;
import java.net.MalformedURLException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class XmrFileUpload extends javax.swing.JApplet {

    /**
     * Filled once from the applet parameters of the same name, except appServerWsdl, which comes
     * from "appServer"; any missing parameter stays null.
     */
    protected String userid;
    protected String password;
    protected String returnUrl;
    protected String returnField;
    protected String appServerWsdl;
    protected String istance;
    /**
     * Created in init after the components exist; its login state decides whether a file is asked
     * for at all.
     */
    Client wsClient;
    
    @Override
    public void init() {
        
        
        try {
            // Nimbus is picked only if installed; otherwise, or on any caught error, the default
            // look and feel stays and init carries on.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
            }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(XmrFileUpload.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(XmrFileUpload.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(XmrFileUpload.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(XmrFileUpload.class.getName()).log(Level.SEVERE, null, ex);
        }
        userid = getParameter("userid");
        password = getParameter("password");
        returnField = getParameter("returnField");
        returnUrl = getParameter("returnUrl");
        appServerWsdl = getParameter("appServer");
        istance = getParameter("istance");
        
        
        try {
            // Blocks until the components exist, so the chooser and progress bar are non-null for
            // the rest of init.
            EventQueue.invokeAndWait(new Runnable() {
             
      public void run() {
          initComponents();
}
});
            
            wsClient = new Client(userid, password, istance, appServerWsdl);
            
            // On a failed login no dialog is shown; the browser goes straight to the error page.
            if (!wsClient.getLogged()) {
                String url =  returnUrl + "?XmrFileUpload=error&returnField=" + encodeParam(returnField) + "&error_spec=Errore Login";
                getAppletContext().showDocument(new URL(url));
                return;
            }
            
            int dialogResult = jFileChooser1.showOpenDialog(this);
            // Cancel and error results from the chooser are both reported as cancel.
            if(dialogResult == JFileChooser.APPROVE_OPTION){
                
                if(JOptionPane.showConfirmDialog(this,"Confermare il caricamento del file "+jFileChooser1.getSelectedFile().getName(),"Conferma caricamento file",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION){
                    wsClient.sendFile(jFileChooser1.getSelectedFile(),jProgressBar1);
                }else{
                    String url = returnUrl + "?XmrFileUpload=cancel&returnField=" + encodeParam(returnField);
                    getAppletContext().showDocument(new URL(url));
                }
             }else{
               String url = returnUrl + "?XmrFileUpload=cancel&returnField=" + encodeParam(returnField);
               getAppletContext().showDocument(new URL(url));
            }
            
        } catch (Exception ex) {
            try {
                String url = returnUrl + "?XmrFileUpload=error&returnField=" + encodeParam(returnField) + "&error_spec=" + encodeParam(ex.getMessage());
                getAppletContext().showDocument(new URL(url));
            } catch (MalformedURLException ex1) {
                Logger.getLogger(XmrFileUpload.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
    }
    
    
    private void initComponents() {
        jFileChooser1 = new javax.swing.JFileChooser();
        jProgressBar1 = new javax.swing.JProgressBar();
        
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        
        jProgressBar1.setStringPainted(true);
        // Any property change on the bar, not only its string, runs the success check.
        jProgressBar1.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jProgressBar1PropertyChange(evt);
            }
        });
        // Places the bar at x 0, y 0, 330 wide and 20 high.
        getContentPane().add(jProgressBar1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 330, 20));
    }
    
    private void jProgressBar1PropertyChange(java.beans.PropertyChangeEvent evt) {
        // Only an exact match of this text triggers the success redirect; the file name is read
        // from the chooser here, so it must still hold the selection.
        if(jProgressBar1.getString().equals("Invio effettuato con successo")){
            try {
                String url =  returnUrl + "?XmrFileUpload=success&returnField=" + encodeParam(returnField) + "&nomeFile=" + encodeParam(jFileChooser1.getSelectedFile().getName());
                getAppletContext().showDocument(new URL(url));
            } catch (MalformedURLException ex) {
                Logger.getLogger(XmrFileUpload.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private static String encodeParam(String value) {
        try {
            // String.valueOf turns null into "null", so a missing returnField is sent as that
            // text; spaces become plus signs, so "a b" is sent as "a+b".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private javax.swing.JFileChooser jFileChooser1;
    private javax.swing.JProgressBar jProgressBar1;

}
