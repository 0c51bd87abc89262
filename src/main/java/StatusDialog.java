/*
 * Shows a modal status window for a spectrometer reached through the API object smIO, with
 * captions and value labels placed at fixed pixel positions. The constructor picks a properties
 * file by the local language code. When that file loads, the English captions are replaced with
 * localized ones; otherwise rBundle stays null, and every later text choice falls back to built-in
 * English. refreshStatus pulls the current status from smIO and fills the value labels.
 * displayWarnings takes a numeric mask, marks the affected labels in red bold, beeps, shows
 * warning boxes, and swaps OK for Ignore Warnings. The More button opens a second dialog centered
 * on the point last passed to showDialog.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.PropertyResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Every label and button is created in the field initializers, so all of them exist before the
 * constructor positions, localizes and wires them.
 */
public class StatusDialog extends JDialog {
    /**
     * Kept so that the More dialog gets the same owner frame as this one; it is null when either
     * of the shorter constructors is used.
     */
    Frame parent;

    // spectrometer API instance
    SpectralMouse_API smIO ;
    /**
     * Battery state shown by refreshStatus: 0 full, 1 low, 2 none, anything else unknown. It
     * starts at 3 and is reset to 3 whenever the device reports no connection, so the label then
     * reads unknown.
     */
    int battCond = SpectralMouse_API.SpectralMouseInfo.UNKNOWN;

    // Dialog width and height
    final static int diaWidth = 528;
    /**
     * The content area is 528 by 409 pixels. addNotify grows the window by its insets to keep this
     * area, and showDialog halves these values to center the window.
     */
    final static int diaHeight = 409;

    // point this dialog (and the More dialog) is centered over
    Point middlePoint = new Point (220,220);

    // localization support
    PropertyResourceBundle rBundle = null;
    //String to use for port
    String portString = null;

    /**
     * Set on the first addNotify so that the insets are added to the size only once, even if the
     * native peer is created again later.
     */
    boolean frameSizeAdjusted = false;
    /**
     * JLabel1 through JLabel14, plus JLabel26 and JLabel16 below, are the right-aligned captions.
     * The JLabel-prefixed fields named after a quantity hold the values that refreshStatus
     * overwrites.
     */
    JLabel JLabel1 = new javax.swing.JLabel();
    JLabel JLabel2 = new javax.swing.JLabel();
    JLabel JLabel3 = new javax.swing.JLabel();
    JLabel JLabel4 = new javax.swing.JLabel();
    JLabel JLabel5 = new javax.swing.JLabel();
    JLabel JLabel6 = new javax.swing.JLabel();
    JLabel JLabel7 = new javax.swing.JLabel();
    JLabel JLabel8 = new javax.swing.JLabel();
    JLabel JLabel9 = new javax.swing.JLabel();
    JLabel JLabel10 = new javax.swing.JLabel();
    JLabel JLabel11 = new javax.swing.JLabel();
    JLabel JLabel12 = new javax.swing.JLabel();
    JLabel JLabel13 = new javax.swing.JLabel();
    JLabel JLabel14 = new javax.swing.JLabel();
    /**
     * The texts set for the value labels in the constructor are only placeholders until
     * refreshStatus runs.
     */
    JLabel JLabelProduct = new javax.swing.JLabel();
    JLabel JLabelModel = new javax.swing.JLabel();
    JLabel JLabelSN = new javax.swing.JLabel();
    JLabel JLabelHWVer = new javax.swing.JLabel();
    JLabel JLabelLibVer = new javax.swing.JLabel();
    JLabel JLabelHostSys = new javax.swing.JLabel();
    JLabel JLabelConnection = new javax.swing.JLabel();
    JLabel JLabelPort = new javax.swing.JLabel();
    JLabel JLabelConnectStatus = new javax.swing.JLabel();
    JLabel JLabelBattery = new javax.swing.JLabel();
    JLabel JLabelFactoryCal = new javax.swing.JLabel();
    JLabel JLabelLifetimeCount = new javax.swing.JLabel();
    JLabel JLabelBatteryCount = new javax.swing.JLabel();
    JLabel JLabelUnreadCount = new javax.swing.JLabel();
    JLabel JLabelWhiteCalDate = new javax.swing.JLabel();
    JButton JButtonOK = new javax.swing.JButton();
    JLabel JLabel26 = new javax.swing.JLabel();
    JLabel JLabel16 = new javax.swing.JLabel();
    JLabel JLabelFWVer = new javax.swing.JLabel();
    /**
     * Starts disabled and is enabled only by refreshStatus when smIO reports a connection, so the
     * More dialog is never opened for an absent device.
     */
    JButton moreButton = new javax.swing.JButton();
    /**
     * Stays disabled until displayWarnings is called with a mask other than -1.
     */
    JButton ignoreButton = new javax.swing.JButton();

    /**
     * Builds its own API instance with no owner frame; main uses this constructor.
     */
    public StatusDialog() {
        this(null,new SpectralMouse_API());
    }
    public StatusDialog(SpectralMouse_API smIO) {
        this(null,smIO);
    }

    /**
     * Builds and localizes the whole window but does not query the device, so refreshStatus must
     * be called to show real values.
     */
    public StatusDialog(Frame parent, SpectralMouse_API smIO) {
        super(parent);
        // One listener serves all three buttons and tells them apart by event source.
        SymAction lSymAction = new SymAction();

        this.smIO = smIO;
        this.parent = parent;

        //determine current localization
        SpectraLocal.refresh();
        // The language code is read after refresh so that it reflects the current setting.
        String ll = SpectraLocal.getLocalLanguage();
        // open the localization file
        File locFile = null;
        // Exactly one of these independent checks can match. A code outside the eight listed
        // leaves locFile null, which skips loading and keeps English text.
        if (ll.equals("fr")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_fr.prop");
        }
        if (ll.equals("nl")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_nl.prop");
        }
        if (ll.equals("it")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_it.prop");
        }
        if (ll.equals("de")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_de.prop");
        }
        if (ll.equals("pt")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_pt.prop");
        }
        if (ll.equals("es")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_es.prop");
        }

        if (ll.equals("ja")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_ja.prop");
        }
        if (ll.equals("en")) {
            locFile = new File("com/efi/color/es1000/resource/StatusDialog_en.prop");
        }

        try {
            // The path is relative, so java.io.File resolves it against the process working
            // directory, not the class path. Loading therefore depends on where the program is
            // started.
            if (locFile != null) try (FileInputStream in = new FileInputStream(locFile)) { rBundle = new PropertyResourceBundle(in); }
        } catch (java.io.FileNotFoundException e) {
            System.out.println("Properties file not found");
            // A failed load is reported on the console and treated the same as an unknown
            // language: rBundle stays null and English defaults are used.
            rBundle = null;
        } catch (java.io.IOException e) {
            System.out.println("Properties file cannot be read");
            rBundle = null;
        }


        setTitle("EFI Spectrometer ES-1000 Status");
        // Being modal, showing this dialog blocks the caller until OK or Ignore Warnings hides it.
        setModal(true);
        // With no layout manager, each component appears only where its own setBounds places it.
        // Any new component needs explicit bounds, and the window does not reflow when localized
        // text is longer.
        getContentPane().setLayout(null);
        // The window starts hidden; it is shown only through showDialog, showStatusDialog or
        // setVisible.
        setSize(diaWidth,diaHeight);
        setVisible(false);
        JLabel1.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel1.setText("Product:");
        getContentPane().add(JLabel1);
        // The caption column starts at x 36 and is 264 wide, so right alignment puts every
        // caption's end at x 300, just left of the value column.
        JLabel1.setBounds(36,12,264,24);
        JLabel2.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel2.setText("Model:");
        getContentPane().add(JLabel2);
        JLabel2.setBounds(36,24,264,24);
        JLabel3.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel3.setText("Serial Number:");
        getContentPane().add(JLabel3);
        JLabel3.setBounds(36,36,264,24);
        JLabel4.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel4.setText("Hardware Version:");
        getContentPane().add(JLabel4);
        JLabel4.setBounds(36,48,264,24);
        JLabel5.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel5.setText("Factory Calibration:");
        getContentPane().add(JLabel5);
        JLabel5.setBounds(36,252,264,24);
        JLabel6.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel6.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel6.setText("Software Version:");
        getContentPane().add(JLabel6);
        JLabel6.setBounds(36,72,264,24);
        JLabel7.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel7.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel7.setText("Host System:");
        getContentPane().add(JLabel7);
        JLabel7.setBounds(36,84,264,24);
        JLabel8.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel8.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel8.setText("Battery Sample Count:");
        getContentPane().add(JLabel8);
        JLabel8.setBounds(36,204,264,24);
        JLabel9.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel9.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel9.setText("Unread Sample Count:");
        getContentPane().add(JLabel9);
        JLabel9.setBounds(36,216,264,24);
        JLabel10.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel10.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel10.setText("Connection:");
        getContentPane().add(JLabel10);
        JLabel10.setBounds(36,120,264,24);
        JLabel11.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel11.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel11.setText("Port:");
        getContentPane().add(JLabel11);
        JLabel11.setBounds(36,132,264,24);
        JLabel12.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel12.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel12.setText("Status:");
        getContentPane().add(JLabel12);
        JLabel12.setBounds(36,144,264,24);
        JLabel13.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel13.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel13.setText("Battery Condition:");
        getContentPane().add(JLabel13);
        JLabel13.setBounds(36,156,264,24);
        JLabel14.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel14.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel14.setText("Last Whitepoint Calibration:");
        getContentPane().add(JLabel14);
        JLabel14.setBounds(36,264,264,24);
        JLabelProduct.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelProduct.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelProduct.setText("unknown");
        getContentPane().add(JLabelProduct);
        JLabelProduct.setForeground(java.awt.Color.black);
        JLabelProduct.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        // The value column starts at x 312. Rows step 12 pixels while each label is 24 high, so
        // neighbouring rows overlap and rely on the single line of text fitting.
        JLabelProduct.setBounds(312,12,168,24);
        JLabelModel.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelModel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelModel.setText("unknown");
        getContentPane().add(JLabelModel);
        JLabelModel.setForeground(java.awt.Color.black);
        JLabelModel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelModel.setBounds(312,24,168,24);
        JLabelSN.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelSN.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelSN.setText("unknown");
        getContentPane().add(JLabelSN);
        JLabelSN.setForeground(java.awt.Color.black);
        JLabelSN.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelSN.setBounds(312,36,168,24);
        JLabelHWVer.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelHWVer.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelHWVer.setText("unknown");
        getContentPane().add(JLabelHWVer);
        JLabelHWVer.setForeground(java.awt.Color.black);
        JLabelHWVer.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelHWVer.setBounds(312,48,168,24);
        JLabelLibVer.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelLibVer.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelLibVer.setText("unknown");
        getContentPane().add(JLabelLibVer);
        JLabelLibVer.setForeground(java.awt.Color.black);
        JLabelLibVer.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelLibVer.setBounds(312,72,168,24);
        JLabelHostSys.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelHostSys.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelHostSys.setText("unknown");
        getContentPane().add(JLabelHostSys);
        JLabelHostSys.setForeground(java.awt.Color.black);
        JLabelHostSys.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        // This label and the two date labels are wider than the other values to give longer texts
        // more room.
        JLabelHostSys.setBounds(312,84,216,24);
        JLabelConnection.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelConnection.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelConnection.setText("38400 8N1");
        getContentPane().add(JLabelConnection);
        JLabelConnection.setForeground(java.awt.Color.black);
        JLabelConnection.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelConnection.setBounds(312,120,168,24);
        JLabelPort.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelPort.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelPort.setText("unknown");
        getContentPane().add(JLabelPort);
        JLabelPort.setForeground(java.awt.Color.black);
        JLabelPort.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelPort.setBounds(312,132,168,24);
        JLabelConnectStatus.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelConnectStatus.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelConnectStatus.setText("not connected");
        getContentPane().add(JLabelConnectStatus);
        JLabelConnectStatus.setForeground(java.awt.Color.black);
        JLabelConnectStatus.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelConnectStatus.setBounds(312,144,168,24);
        JLabelBattery.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelBattery.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelBattery.setText("unknown");
        getContentPane().add(JLabelBattery);
        JLabelBattery.setForeground(java.awt.Color.black);
        JLabelBattery.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelBattery.setBounds(312,156,168,24);
        JLabelFactoryCal.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelFactoryCal.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelFactoryCal.setText("2001-Mar-05");
        getContentPane().add(JLabelFactoryCal);
        JLabelFactoryCal.setForeground(java.awt.Color.black);
        JLabelFactoryCal.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelFactoryCal.setBounds(312,252,204,24);
        JLabelLifetimeCount.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelLifetimeCount.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelLifetimeCount.setText("100");
        getContentPane().add(JLabelLifetimeCount);
        JLabelLifetimeCount.setForeground(java.awt.Color.black);
        JLabelLifetimeCount.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelLifetimeCount.setBounds(312,192,168,24);
        JLabelBatteryCount.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelBatteryCount.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelBatteryCount.setText("100");
        getContentPane().add(JLabelBatteryCount);
        JLabelBatteryCount.setForeground(java.awt.Color.black);
        JLabelBatteryCount.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelBatteryCount.setBounds(312,204,168,24);
        JLabelUnreadCount.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelUnreadCount.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelUnreadCount.setText("0");
        getContentPane().add(JLabelUnreadCount);
        JLabelUnreadCount.setForeground(java.awt.Color.black);
        JLabelUnreadCount.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelUnreadCount.setBounds(312,216,168,24);
        JLabelWhiteCalDate.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelWhiteCalDate.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelWhiteCalDate.setText("2001-Mar-05");
        getContentPane().add(JLabelWhiteCalDate);
        JLabelWhiteCalDate.setForeground(java.awt.Color.black);
        JLabelWhiteCalDate.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelWhiteCalDate.setBounds(312,264,204,24);
        JButtonOK.setText("OK");
        JButtonOK.setActionCommand("OK");
        getContentPane().add(JButtonOK);
        // OK and Ignore Warnings share one row at the bottom; displayWarnings enables one and
        // disables the other.
        JButtonOK.setBounds(276,360,228,24);
        JLabel26.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel26.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel26.setText("Lifetime Sample Count:");
        getContentPane().add(JLabel26);
        JLabel26.setBounds(36,192,264,24);
        JLabel16.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabel16.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        JLabel16.setText("Firmware Version:");
        getContentPane().add(JLabel16);
        JLabel16.setBounds(36,60,264,24);
        JLabelFWVer.setHorizontalTextPosition(javax.swing.JLabel.CENTER);
        JLabelFWVer.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        JLabelFWVer.setText("1.04");
        getContentPane().add(JLabelFWVer);
        JLabelFWVer.setForeground(java.awt.Color.black);
        JLabelFWVer.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        JLabelFWVer.setBounds(312,60,168,24);
        moreButton.setText("More...");
        // The More button is disabled again here; only a connected status from refreshStatus turns
        // it on.
        moreButton.setEnabled(false);
        moreButton.setActionCommand("More");
        getContentPane().add(moreButton);
        moreButton.setBounds(156,312,216,24);
        ignoreButton.setText("Ignore Warnings");
        ignoreButton.setActionCommand("Ignore Warnings");
        ignoreButton.setEnabled(false);
        getContentPane().add(ignoreButton);
        ignoreButton.setBounds(24,360,228,24);

        // apply localized strings, or keep the English defaults
        if (rBundle==null) {
            System.out.println("Localization file cannot be loaded: using English defaults");
        }
        else
        {
            // A key missing from the file throws at that point and skips every later line in this
            // block. The labels set before it show the localized text, and the rest keep their
            // English defaults.
            try {
                setTitle(rBundle.getString("title"));
                JLabel1.setText(rBundle.getString("JLabel1"));
                JLabel2.setText(rBundle.getString("JLabel2"));
                JLabel3.setText(rBundle.getString("JLabel3"));
                JLabel4.setText(rBundle.getString("JLabel4"));
                JLabel5.setText(rBundle.getString("JLabel5"));
                JLabel6.setText(rBundle.getString("JLabel6"));
                JLabel7.setText(rBundle.getString("JLabel7"));
                JLabel8.setText(rBundle.getString("JLabel8"));
                JLabel9.setText(rBundle.getString("JLabel9"));
                JLabel10.setText(rBundle.getString("JLabel10"));
                JLabel11.setText(rBundle.getString("JLabel11"));
                JLabel12.setText(rBundle.getString("JLabel12"));
                JLabel13.setText(rBundle.getString("JLabel13"));
                JLabel14.setText(rBundle.getString("JLabel14"));
                JLabelProduct.setText(rBundle.getString("JLabelProduct"));
                JLabelModel.setText(rBundle.getString("JLabelModel"));
                JLabelSN.setText(rBundle.getString("JLabelSN"));
                JLabelHWVer.setText(rBundle.getString("JLabelHWVer"));
                JLabelLibVer.setText(rBundle.getString("JLabelLibVer"));
                JLabelHostSys.setText(rBundle.getString("JLabelHostSys"));
                JLabelConnection.setText(rBundle.getString("JLabelConnection"));
                JLabelPort.setText(rBundle.getString("JLabelPort"));
                JLabelBattery.setText(rBundle.getString("JLabelBattery"));
                JButtonOK.setText(rBundle.getString("JButtonOK"));
                JLabel26.setText(rBundle.getString("JLabel26"));
                JLabel16.setText(rBundle.getString("JLabel16"));
                moreButton.setText(rBundle.getString("moreButton"));
                ignoreButton.setText(rBundle.getString("ignoreButton"));
                // The same key is used by refreshStatus for the not-connected text, so this
                // initial status matches the disconnected case.
                JLabelConnectStatus.setText(rBundle.getString("JLabelConnectStatus1"));
                JLabelBattery.setText(rBundle.getString("JLabelBattery"));
                JLabelWhiteCalDate.setText(rBundle.getString("JLabelWhiteCalDate"));
                JLabelFactoryCal.setText(rBundle.getString("JLabelFactoryCal"));
            } catch (java.util.MissingResourceException e) {
                System.out.println("Missing a localized string");
            }
        }

        // Listeners are attached last, after all texts are in place.
        JButtonOK.addActionListener(lSymAction);
        moreButton.addActionListener(lSymAction);
        ignoreButton.addActionListener(lSymAction);


    }

    /**
     * Routes each button event by comparing the source to the button fields by reference. An event
     * from any other source is ignored.
     */
    class SymAction implements java.awt.event.ActionListener{
        public void actionPerformed(java.awt.event.ActionEvent event){
            Object object = event.getSource();
            if (object == JButtonOK) {
                JButtonOK_actionPerformed(event);
            }
            else if (object == moreButton) {
                moreButton_actionPerformed(event);
            }
            else if (object == ignoreButton) {
                ignoreButton_actionPerformed(event);
            }
        }
    }

    /**
     * Hiding the modal dialog releases the caller that opened it. Nothing is disposed, so the
     * dialog can be shown again.
     */
    void JButtonOK_actionPerformed(java.awt.event.ActionEvent event)
    {
        setVisible(false);

    }

    /**
     * Runs when the native window is created, which is the first point where the frame insets are
     * known.
     */
    public void addNotify()
    {
        // The size is read before super.addNotify, while it still equals the 528 by 409 set in the
        // constructor.
        Dimension size = getSize();

        super.addNotify();

        if (frameSizeAdjusted)
            return;
        frameSizeAdjusted = true;

        Insets insets = getInsets();
        // With example insets of 22 at the top and 4 on each other side, the window becomes 536 by
        // 435, which leaves the content area at exactly 528 by 409.
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
    }

    // mask -1 means no warnings; other values combine battery, firmware and white calibration warnings
    public void displayWarnings(int mask) {
        // The mask combines independent warnings. Battery low is any of 1, 5, 6 or 7, and battery
        // dead is any of 2, 8, 9 or 10. Firmware is any of 3, 5, 7, 8, 10 or 11, and white
        // calibration is any of 4, 6, 7, 9, 10 or 11. For example, 7 gives low battery, firmware
        // and white calibration warnings, each with its own beep and message box, in that order.
        if (mask == -1) {
            JLabelBattery.setForeground(java.awt.Color.black);
            if (rBundle==null)
                JLabelBattery.setText("Full Charge");
            else
                JLabelBattery.setText(rBundle.getString("JLabelBattery0"));
        }
        else if (mask == 1 || mask == 5 || mask == 6 || mask == 7)
        {
            // This overrides the battery text set by refreshStatus. The bold font is not reset by
            // the mask -1 branch, which only restores the colour.
            JLabelBattery.setForeground(java.awt.Color.red);
            JLabelBattery.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
            if (rBundle==null)
                JLabelBattery.setText("Low Charge");
            else
                JLabelBattery.setText(rBundle.getString("JLabelBattery1"));

            java.awt.Toolkit.getDefaultToolkit().beep();
            if (rBundle==null)
                JOptionPane.showMessageDialog(this, "Warning: battery needs replacement", "Spectrometer ES-1000 Battery Alert", JOptionPane.WARNING_MESSAGE);
            else
                JOptionPane.showMessageDialog(this, rBundle.getString("battLowWarn"), rBundle.getString("battLowWarnTitle"), JOptionPane.WARNING_MESSAGE);
        }
        else if (mask == 2 || mask == 8 || mask == 9 || mask == 10)
        {
            // This works like the low-charge branch, but with the dead-battery text and message
            // keys.
            JLabelBattery.setForeground(java.awt.Color.red);
            JLabelBattery.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
            if (rBundle==null)
                JLabelBattery.setText("No Charge");
            else
                JLabelBattery.setText(rBundle.getString("JLabelBattery2"));

            java.awt.Toolkit.getDefaultToolkit().beep();
            if (rBundle==null)
                JOptionPane.showMessageDialog(this, "Warning: replace battery", "Spectrometer ES-1000 Battery Alert", JOptionPane.WARNING_MESSAGE);
            else
                JOptionPane.showMessageDialog(this, rBundle.getString("battDeadWarn"), rBundle.getString("battDeadWarnTitle"), JOptionPane.WARNING_MESSAGE);
        }
        else {
            // This covers any mask with no battery warning, including 0, 3, 4 and 11. The text is
            // left as refreshStatus set it.
            JLabelBattery.setForeground(java.awt.Color.black);
        }
        // These checks are separate from the battery chain, so one mask can raise several
        // warnings. Each message box is modal and must be closed before the next one appears.
        if (mask == 3 || mask == 5 || mask == 7 || mask == 8 || mask == 10 || mask == 11)
        {
            JLabelFWVer.setForeground(java.awt.Color.red);
            JLabelFWVer.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
            java.awt.Toolkit.getDefaultToolkit().beep();
            // The allowed firmware range in the message comes from smIO.minimumFirmware and
            // smIO.maximumFirmware. The localized version joins four resource strings around those
            // two values.
            if (rBundle==null)
                JOptionPane.showMessageDialog(this, "Warning: this program requires firmware version between " + smIO.minimumFirmware + " and " + smIO.maximumFirmware, "Spectrometer ES-1000 Alert", JOptionPane.WARNING_MESSAGE);
            else
                JOptionPane.showMessageDialog(this, rBundle.getString("firmWarn") + " "+
                        smIO.minimumFirmware+" "+
                        rBundle.getString("firmWarnAnd")+" "+
                        smIO.maximumFirmware+" "+
                        rBundle.getString("firmWarnAfterAnd")
                        , rBundle.getString("firmWarnTitle"), JOptionPane.WARNING_MESSAGE);
        }
        if (mask == 4 || mask == 6 || mask == 7 || mask == 9 || mask == 10 || mask == 11)
        {
            // The red bold style stays on this label after later refreshes, because refreshStatus
            // changes only its text.
            JLabelWhiteCalDate.setForeground(java.awt.Color.red);
            JLabelWhiteCalDate.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
            java.awt.Toolkit.getDefaultToolkit().beep();
            if (rBundle==null)
                JOptionPane.showMessageDialog(this, "Warning: white calibration recommended", "Spectrometer ES-1000 Alert", JOptionPane.WARNING_MESSAGE);
            else
                JOptionPane.showMessageDialog(this, rBundle.getString("whitecalWarn"), rBundle.getString("whitealWarnTitle"), JOptionPane.WARNING_MESSAGE);
        }
        // Any mask other than -1, even one that matches no warning such as 0, switches the user to
        // Ignore Warnings. This method never re-enables OK.
        if (mask != -1) {
            ignoreButton.setEnabled(true);
            JButtonOK.setEnabled(false);
        }

    }

    /**
     * Closes the dialog in the same way as OK; no warning state is stored.
     */
    void ignoreButton_actionPerformed(java.awt.event.ActionEvent event)
    {
        setVisible(false);
    }

    /**
     * Opens the dialog with a fresh API instance and without querying the device, so only the
     * placeholder texts are shown.
     */
    public static void main(String args[]) {
        new StatusDialog().setVisible(true);
    }

    /**
     * The More dialog shares this dialog's owner and API instance and is centered on the point
     * last given to showDialog, or on 220,220 before that.
     */
    void moreButton_actionPerformed(java.awt.event.ActionEvent event) {
        StatusDialogMore d = new StatusDialogMore(parent, smIO);
        d.showDialog(middlePoint);
    }

    /**
     * Fills every value label from smIO.SpectralMouseStatus after asking smIO to update it. A
     * partial failure is only logged, and whatever the status object then holds is still shown.
     */
    public void refreshStatus() {
        System.out.println("in refreshStatus; about to call smIO.getStatus");
        // A false result is not fatal; refreshing continues with the existing status fields.
        if (! smIO.getStatus()) System.out.println("Unable to retrieve some info from Spectrometer");

        System.out.println("Spectrometer API version: "+SpectralMouse_API.getVersion());

        // determine the port to use
        try {
            String ports[] = smIO.getPorts();
            // The stored port is 1-based: a value of 2 shows ports[1]. Zero or a negative value
            // shows unknown. An IOException from getPorts also gives unknown and leaves portString
            // unchanged.
            if (smIO.SpectralMouseStatus.port > 0) {
                portString = ports[smIO.SpectralMouseStatus.port-1];
                JLabelPort.setText(portString);
            }
            else JLabelPort.setText("unknown");
        }
        catch (java.io.IOException ie) {
            JLabelPort.setText("unknown");
        }

        // show the correct info
        JLabelProduct.setText(smIO.SpectralMouseStatus.productStr);
        JLabelModel.setText(smIO.SpectralMouseStatus.modelStr);
        JLabelSN.setText(smIO.SpectralMouseStatus.serialNumberStr);
        JLabelHWVer.setText(smIO.SpectralMouseStatus.hardwareVerStr);
        JLabelFWVer.setText(smIO.SpectralMouseStatus.firmwareVerStr);
        JLabelLibVer.setText(smIO.SpectralMouseStatus.libraryVerStr);

        // The host is read from a static field of the API class, not from this instance: 1 shows
        // the Windows text, 2 the Macintosh text, and any other value unknown.
        switch (SpectralMouse_API.SpectralMouseHost) {
            case SpectralMouse_API.SPECTRALMOUSE_HOST_MAC:
                if (rBundle==null)
                    JLabelHostSys.setText("Macintosh");
                else
                    JLabelHostSys.setText(rBundle.getString("JLabelHostSys2"));
                break;
            case SpectralMouse_API.SPECTRALMOUSE_HOST_WIN:
                if (rBundle==null)
                    JLabelHostSys.setText("Windows");
                else
                    JLabelHostSys.setText(rBundle.getString("JLabelHostSys1"));
                break;
            default:
                if (rBundle==null)
                    JLabelHostSys.setText("unknown");
                else
                    JLabelHostSys.setText(rBundle.getString("JLabelHostSys"));
                break;
        }

        // The connection text is the bit rate, a space, then data bits, parity letter and stop
        // bits run together. For example, 9600, 8, parity 0 and 1 stop bit give 9600 8N1.
        String s = ""+Integer.toString(smIO.SpectralMouseStatus.bitRate)+" "+Integer.toString(smIO.SpectralMouseStatus.dataBits);
        // parity: 0 none, 1 odd, 2 even
        switch (smIO.SpectralMouseStatus.parity) {
            case 0:
                s += "N";
                break;
            case 1:
                s += "O";
                break;
            case 2:
                s += "E";
                break;
            default:
                s += "?";
                break;
        }
        s+= Integer.toString(smIO.SpectralMouseStatus.stopBits);

        JLabelConnection.setText(s);

        // connection status and battery condition
        if(smIO.SpectralMouseStatus.connectStatus > 0) { // connected
            // A connectStatus above zero counts as connected. Only then is the device's battery
            // condition used and the More button enabled.
            JLabelConnectStatus.setForeground(java.awt.Color.black);
            if (rBundle!=null)
                JLabelConnectStatus.setText(rBundle.getString("JLabelConnectStatus2"));
            else
                JLabelConnectStatus.setText("Connected");
            battCond = smIO.SpectralMouseStatus.batteryCondition;
            moreButton.setEnabled(true);
        }
        else { // not connected
            JLabelConnectStatus.setForeground(java.awt.Color.red);
            if (rBundle!=null)
                JLabelConnectStatus.setText(rBundle.getString("JLabelConnectStatus1"));
            else
                JLabelConnectStatus.setText("Not Connected");
            // Forcing 3 makes the switch below show unknown, instead of a stale battery value from
            // an earlier connection.
            battCond = SpectralMouse_API.SpectralMouseInfo.UNKNOWN;
            moreButton.setEnabled(false);
        }

        // battery condition: 0 full, 1 low, 2 none, otherwise unknown
        switch (battCond) {
            // This sets the text only; the colour and font left by displayWarnings are kept.
            case SpectralMouse_API.SpectralMouseInfo.FULL_VOLTAGE:
                if (rBundle==null)
                    JLabelBattery.setText("Full Charge");
                else
                    JLabelBattery.setText(rBundle.getString("JLabelBattery0"));
                break;
            case SpectralMouse_API.SpectralMouseInfo.LOW_VOLTAGE:
                if (rBundle==null)
                    JLabelBattery.setText("Low Charge");
                else
                    JLabelBattery.setText(rBundle.getString("JLabelBattery1"));
                break;
            case SpectralMouse_API.SpectralMouseInfo.NO_CHARGE:
                if (rBundle==null)
                    JLabelBattery.setText("No Charge");
                else
                    JLabelBattery.setText(rBundle.getString("JLabelBattery2"));
                break;
            default:
                if (rBundle==null)
                    JLabelBattery.setText("unknown");
                else
                    JLabelBattery.setText(rBundle.getString("JLabelBattery"));
        }

        // A time of zero or below, meaning the epoch or earlier, counts as no date. Real dates are
        // formatted in the default locale's date-time style.
        if (smIO.SpectralMouseStatus.factoryCalDate.getTime() > 0) {
            JLabelFactoryCal.setText(DateFormat.getDateTimeInstance().format(smIO.SpectralMouseStatus.factoryCalDate));
        }
        else {
            if (rBundle==null)
                JLabelFactoryCal.setText("unknown");
            else
                JLabelFactoryCal.setText(rBundle.getString("JLabelFactoryCal"));
        }
        // The three counters are shown as plain integers with no locale grouping.
        JLabelLifetimeCount.setText(Integer.toString(smIO.SpectralMouseStatus.lifetimeSampleCount));
        JLabelBatteryCount.setText(Integer.toString(smIO.SpectralMouseStatus.batterySampleCount));
        JLabelUnreadCount.setText(Integer.toString(smIO.SpectralMouseStatus.unreadSampleCount));
        if (smIO.SpectralMouseStatus.whiteCalDate.getTime() > 0) {
            JLabelWhiteCalDate.setText(DateFormat.getDateTimeInstance().format(smIO.SpectralMouseStatus.whiteCalDate));
        }
        else {
            if (rBundle==null)
                JLabelWhiteCalDate.setText("unknown");
            else
                JLabelWhiteCalDate.setText(rBundle.getString("JLabelWhiteCalDate"));
        }

    }

    /**
     * The dialog is brought to the front before it is shown. Because the dialog is modal,
     * super.setVisible(true) returns only after it is hidden.
     */
    public void setVisible(boolean b)
    {
        if (b)
            toFront();
        super.setVisible(b);
    }

    // centers the dialog over the given point
    public void showDialog(Point p) {
        // The point is saved for the More dialog. Integer halving places the top-left corner 264
        // left of and 204 above the point, so the default 220,220 would give -44,16.
        middlePoint = p;
        setLocation(p.x-diaWidth/2,p.y-diaHeight/2);
        this.setVisible(true);

    }

    /**
     * The dialog is shown wherever it was last placed, without moving it.
     */
    public void showStatusDialog() {
        toFront();
        this.setVisible(true);
    }

}
