package ixdador;

import RalroTra.RalroTra_2;

import javax.swing.JApplet;

public class ixdador_2 extends JApplet {

    private RalroTra_2 regPanel;
    private static final long serialVersionUID = 1L;
    private String HostAddress;

    // =====================
    // === Debug Options ===
    // =====================
    static boolean dbug_on = false;
    static String dbug_ip = "192.168.92.68";

    /** Initializes the applet ixdador */
    public ixdador_2() {
        // Builds regPanel before the applet container calls init or destroy, both of which use it
        // without a null check.
        initComponents();
    }

    @Override
    public void init() {

        // ==============================================================================================
        // === Determine Where the Applet is Being Loaded From and Set HostAddress Accordingly         ===
        // === If Loaded From Hard Drive Then We're Communicating Locally on that Same                 ===
        // === CPU, so the Valid Host Address is "localhost"                                           ===
        // ==============================================================================================

        // === Initializations ===
        HostAddress = getCodeBase().toString().toLowerCase();

        // Debug mode ignores the codebase and always connects to dbug_ip.
        if (dbug_on) {
            HostAddress = dbug_ip;
        } // make this our host IP when debug is enabled
        else if (HostAddress.startsWith("file")) // if the codebase starts with a file prefix
        {
            HostAddress = "localhost";
        } // localhost is the valid IP
        else { // otherwise strip the IP address off the URL

            // === String Parsing ===
            HostAddress = getCodeBase().getHost();

        }

        regPanel.Connect(HostAddress, true); // Open Connection to the Host

    }

    @Override
    public void destroy() {
        regPanel.Destroy();
    }
    
    
    
    

    private void initComponents() {

        // GEN-BEGIN:initComponents
        // JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents
        getContentPane().setLayout(null);

        //======== regPanel ========
        {
            regPanel = new RalroTra_2();

        }
        getContentPane().add(regPanel);
        // The content pane has a null layout, so the panel shows only with explicit bounds.
        regPanel.setBounds(10,10, 460, 335);

  
                
        // JFormDesigner - End of component initialization  //GEN-END:initComponents

    } // GEN-END:initComponents

}
