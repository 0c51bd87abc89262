/*
 * Builds a modal, fixed-layout dialog that shows calibration status read once from the
 * SpectralMouseStatus of the given SpectralMouse_API: the factory and last whitepoint calibration
 * dates, two rows of five reference-white parameters, the drift at the last whitepoint calibration
 * and a drift rate derived from it. The constructor does all the work in order. It picks a
 * per-language properties file, lays out every component with English defaults, and overwrites
 * that text with localized strings if the file loaded. Only then does it write the status values,
 * so data or the fallback text replaces both the defaults and the localized placeholders. Because
 * values are read only in the constructor, showing newer status needs a new dialog. The OK button
 * hides the dialog through the inner listener, and addNotify and showDialog both depend on the 518
 * by 392 size set in the constructor.
 */
import com.symantec.itools.javax.swing.borders.LineBorder;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class StatusDialogMore extends JDialog 
{
    /**
     * Source of every displayed value; the constructor reads smIO.SpectralMouseStatus once and
     * nothing refreshes the labels afterwards.
     */
    SpectralMouse_API smIO; //Status saved here

    int 
        battCond=3;

    /**
     * Stays null when the language has no mapped file or the file cannot be opened or read; every
     * later localization step checks it and falls back to English text.
     */
    PropertyResourceBundle rBundle=null;
    // Used for addNotify check.
    boolean frameSizeAdjusted=false;
    JLabel JLabel1=new JLabel();
    JLabel JLabel3=new JLabel();
    JLabel JLabel4=new JLabel();
    JLabel JLabelFactoryCal=new JLabel();
    JLabel JLabelWhiteCalDate=new JLabel();
    JLabel JLabelParam0=new JLabel();
    JLabel JLabelParam1=new JLabel();
    JLabel JLabelParam2=new JLabel();
    JLabel JLabelParam3=new JLabel();
    JLabel JLabelParam4=new JLabel();
    JButton JButtonOK=new JButton();
    /**
     * One border instance shared by all the boxed value labels.
     */
    LineBorder lineBorder1=new LineBorder();
    JLabel JLabel2=new JLabel();
    JLabel JLabelParam5=new JLabel();
    JLabel JLabelParam6=new JLabel();
    JLabel JLabelParam7=new JLabel();
    JLabel JLabelParam9=new JLabel();
    JLabel JLabel5=new JLabel();
    JLabel JLabel6 = new JLabel();
    JLabel JLabelLastDrift = new JLabel();
    JLabel JLabelDriftRate = new JLabel();
    JLabel JLabel7 = new JLabel();
    JLabel JLabel8 = new JLabel();
    JLabel JLabelParam8=new JLabel();

    /**
     * Builds its own SpectralMouse_API, which the standalone main relies on; the other
     * constructors take one from the caller.
     */
    public StatusDialogMore() {
        this(null, new SpectralMouse_API());
    }
    
    public StatusDialogMore(SpectralMouse_API smDLL)
    {
        this(null,smDLL);
    }

    public StatusDialogMore(Frame parent, SpectralMouse_API smDLL) 
    {
        super(parent);
        smIO=smDLL;
        String lang = SpectraLocal.getLocalLanguage();
        // Only a language code with a mapped file selects one; any other code leaves f null and
        // the dialog stays in English. The paths are relative, so File resolves them against the
        // process working directory, not the classpath.
        File f=null;
        if (lang.equals("fr")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_fr.prop");
        if (lang.equals("nl")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_nl.prop");
        if (lang.equals("it")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_it.prop");
        if (lang.equals("de")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_de.prop");
        if (lang.equals("pt")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_pt.prop");
        if (lang.equals("es")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_es.prop");
        if (lang.equals("ja")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_ja.prop");
        if (lang.equals("en")) 
            f=new File("com/efi/color/es1000/resource/StatusDialogMore_en.prop");  
        try
        {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // both outcomes print a message and leave rBundle null.
            if (f != null)
                try (FileInputStream in = new FileInputStream(f)) { rBundle=new PropertyResourceBundle(in); }
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Properties file not found");
            rBundle=null;
        }
        catch (IOException e)
        {
            System.out.println("Properties file cannot be read");
            rBundle=null;
        }
        setTitle("EFI Spectrometer ES-1000 Whitepoint Information");
        setModal(true);
        // With a null layout each component needs its setBounds call below, since nothing else
        // sizes or places it, and the fixed positions assume the 518 by 392 content size.
        getContentPane().setLayout(null);
        // This is the content size: addNotify later grows the window by its insets, and the
        // offsets 259 and 196 in showDialog are half of these two numbers.
        setSize(518,392);
        setVisible(false);
        JLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel1.setText("Factory Calibration:");
        getContentPane().add(JLabel1);
        JLabel1.setBounds(36,12,312,24);
        JLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel3.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel3.setText("Last Whitepoint Calibration:");
        getContentPane().add(JLabel3);
        JLabel3.setBounds(36,120,312,24);
        JLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel4.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel4.setText("Reference White:");
        getContentPane().add(JLabel4);
        JLabel4.setBounds(36,168,312,24);
        JLabelFactoryCal.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelFactoryCal.setHorizontalAlignment(SwingConstants.LEFT);
        // A placeholder only; the date check near the end of the constructor always replaces it
        // with a date or the fallback text.
        JLabelFactoryCal.setText("unknown");
        getContentPane().add(JLabelFactoryCal);
        JLabelFactoryCal.setForeground(java.awt.Color.black);
        JLabelFactoryCal.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelFactoryCal.setBounds(132,36,204,24);
        JLabelWhiteCalDate.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelWhiteCalDate.setHorizontalAlignment(SwingConstants.LEFT);
        JLabelWhiteCalDate.setText("unknown");
        getContentPane().add(JLabelWhiteCalDate);
        JLabelWhiteCalDate.setForeground(java.awt.Color.black);
        JLabelWhiteCalDate.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelWhiteCalDate.setBounds(132,144,204,24);
        JLabelParam0.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam0.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam0.setText("jlabel");
        // Each "jlabel" text on the boxed parameter labels is replaced with a number before the
        // constructor returns.
        JLabelParam0.setBorder(lineBorder1);
        getContentPane().add(JLabelParam0);
        JLabelParam0.setForeground(java.awt.Color.black);
        JLabelParam0.setFont(new Font("Dialog", Font.PLAIN, 12));
        // The factory parameters sit at y 84 under JLabel2, in columns 84 pixels apart from x 36
        // to 372; the current parameters use the same columns at y 192 under JLabel4.
        JLabelParam0.setBounds(36,84,60,24);
        JLabelParam1.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam1.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam1.setText("jlabel");
        JLabelParam1.setBorder(lineBorder1);
        getContentPane().add(JLabelParam1);
        JLabelParam1.setForeground(java.awt.Color.black);
        JLabelParam1.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam1.setBounds(120,84,60,24);
        JLabelParam2.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam2.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam2.setText("jlabel");
        JLabelParam2.setBorder(lineBorder1);
        getContentPane().add(JLabelParam2);
        JLabelParam2.setForeground(java.awt.Color.black);
        JLabelParam2.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam2.setBounds(204,84,60,24);
        JLabelParam3.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam3.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam3.setText("jlabel");
        JLabelParam3.setBorder(lineBorder1);
        getContentPane().add(JLabelParam3);
        JLabelParam3.setForeground(java.awt.Color.black);
        JLabelParam3.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam3.setBounds(288,84,60,24);
        JLabelParam4.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam4.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam4.setText("jlabel");
        JLabelParam4.setBorder(lineBorder1);
        getContentPane().add(JLabelParam4);
        JLabelParam4.setForeground(java.awt.Color.black);
        JLabelParam4.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam4.setBounds(372,84,60,24);
        JButtonOK.setText("OK");
        JButtonOK.setActionCommand("OK");
        getContentPane().add(JButtonOK);
        JButtonOK.setBounds(216,324,120,24);
        JLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel2.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel2.setText("Reference White:");
        getContentPane().add(JLabel2);
        JLabel2.setBounds(36,60,312,24);
        JLabelParam5.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam5.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam5.setText("jlabel");
        JLabelParam5.setBorder(lineBorder1);
        getContentPane().add(JLabelParam5);
        JLabelParam5.setForeground(java.awt.Color.black);
        JLabelParam5.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam5.setBounds(36,192,60,24);
        JLabelParam6.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam6.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam6.setText("jlabel");
        JLabelParam6.setBorder(lineBorder1);
        getContentPane().add(JLabelParam6);
        JLabelParam6.setForeground(java.awt.Color.black);
        JLabelParam6.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam6.setBounds(120,192,60,24);
        JLabelParam7.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam7.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam7.setText("jlabel");
        JLabelParam7.setBorder(lineBorder1);
        getContentPane().add(JLabelParam7);
        JLabelParam7.setForeground(java.awt.Color.black);
        JLabelParam7.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam7.setBounds(204,192,60,24);
        JLabelParam9.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam9.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam9.setText("jlabel");
        JLabelParam9.setBorder(lineBorder1);
        getContentPane().add(JLabelParam9);
        JLabelParam9.setForeground(java.awt.Color.black);
        JLabelParam9.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelParam9.setBounds(372,192,60,24);
        JLabel5.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel5.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel5.setText("Drift at last Whitepoint Cal:");
        getContentPane().add(JLabel5);
        JLabel5.setBounds(36,240,312,24);
        JLabel6.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel6.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel6.setText("Drift Rate:");
        getContentPane().add(JLabel6);
        JLabel6.setBounds(36,276,312,24);
        JLabelLastDrift.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelLastDrift.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelLastDrift.setText("unknown");
        JLabelLastDrift.setBorder(lineBorder1);
        getContentPane().add(JLabelLastDrift);
        JLabelLastDrift.setForeground(java.awt.Color.black);
        JLabelLastDrift.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelLastDrift.setBounds(348,240,84,24);
        JLabelDriftRate.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelDriftRate.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelDriftRate.setText("unknown");
        JLabelDriftRate.setBorder(lineBorder1);
        getContentPane().add(JLabelDriftRate);
        JLabelDriftRate.setForeground(java.awt.Color.black);
        JLabelDriftRate.setFont(new Font("Dialog", Font.PLAIN, 12));
        JLabelDriftRate.setBounds(348,276,84,24);
        JLabel7.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel7.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel7.setText("(%/day)");
        getContentPane().add(JLabel7);
        JLabel7.setBounds(444,276,72,24);
        JLabel8.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabel8.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel8.setText("(%)");
        getContentPane().add(JLabel8);
        JLabel8.setBounds(444,240,60,24);
        JLabelParam8.setHorizontalTextPosition(SwingConstants.CENTER);
        JLabelParam8.setHorizontalAlignment(SwingConstants.CENTER);
        JLabelParam8.setText("jlabel");
        JLabelParam8.setBorder(lineBorder1);
        getContentPane().add(JLabelParam8);
        JLabelParam8.setForeground(java.awt.Color.black);
        JLabelParam8.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Added last, but it fills the fourth column at x 288, between JLabelParam7 and
        // JLabelParam9.
        JLabelParam8.setBounds(288,192,60,24);
        
        //Now attempt to load localized strings
        if (rBundle == null)
        {
            System.out.println("Localization file cannot be loaded: using English defaults");
        }
        else
        {
            // A missing key throws at that getString and skips every later setText in this block,
            // so texts set before it stay localized and those after it keep the English defaults.
            // The parameter labels get no localized text because numbers overwrite them below.
            try
            {
                setTitle(rBundle.getString("title"));
                JLabel1.setText(rBundle.getString("JLabel1"));
                JLabel3.setText(rBundle.getString("JLabel3"));
                JLabel4.setText(rBundle.getString("JLabel4"));
                // The bundle values for JLabelFactoryCal, JLabelWhiteCalDate, JLabelLastDrift and
                // JLabelDriftRate act as the localized form of "unknown" and are read again below
                // when a value is not available.
                JLabelFactoryCal.setText(rBundle.getString("JLabelFactoryCal"));
                JLabelWhiteCalDate.setText(rBundle.getString("JLabelWhiteCalDate"));
                JButtonOK.setText(rBundle.getString("JButtonOK"));
                JLabel2.setText(rBundle.getString("JLabel2"));
                JLabel5.setText(rBundle.getString("JLabel5"));
                JLabel6.setText(rBundle.getString("JLabel6"));
                JLabelLastDrift.setText(rBundle.getString("JLabelLastDrift"));
                JLabelDriftRate.setText(rBundle.getString("JLabelDriftRate"));
                JLabel7.setText(rBundle.getString("JLabel7"));
            }
            catch (MissingResourceException e)
            {
                System.out.println("Missing a localized string");
            }
        }
        // SymAction forwards only events whose source is JButtonOK.
        SymAction lSymAction = new SymAction();
        JButtonOK.addActionListener(lSymAction);

        // display rest of data

        //Fill in the date fields
        
	    if (smIO.SpectralMouseStatus.factoryCalDate.getTime() > 0)
	    {
	        // getDateTimeInstance formats with the JVM default locale, not the language chosen for
	        // the properties file.
	        JLabelFactoryCal.setText(DateFormat.getDateTimeInstance().
				                 format(smIO.SpectralMouseStatus.factoryCalDate));
	    }
	    else
	    {
            // Reached when factoryCalDate is at or before the epoch, which counts as no
            // calibration; the placeholder is read again here because localization already ran.
            if (rBundle == null)
                JLabelFactoryCal.setText("unknown");
            else
                JLabelFactoryCal.setText(rBundle.getString("JLabelFactoryCal"));
	    }
	    // Same rule as the factory date: a time of zero or less shows the placeholder.
	    if (smIO.SpectralMouseStatus.whiteCalDate.getTime() > 0)
	    {
	        JLabelWhiteCalDate.setText(DateFormat.getDateTimeInstance().
				                 format(smIO.SpectralMouseStatus.whiteCalDate));
	    }
	    else
	    {
            if (rBundle == null)
                JLabelWhiteCalDate.setText("unknown");
            else
                JLabelWhiteCalDate.setText(rBundle.getString("JLabelWhiteCalDate"));
	    }
	    
	    // stays negative when the drift is unknown
	    double ts = -1;
        
	    // The stored drift is a fraction shown as a percent with one decimal: 0.01234 times 1000
	    // is 12.34, which rounds to 12, and 12 / 10.0 gives 1.2. A negative drift means unknown
	    // and leaves ts at -1.
	    if (smIO.SpectralMouseStatus.drift >= 0 ) {
	    	ts = Math.round (smIO.SpectralMouseStatus.drift * 1000) / 10.0;
	    	JLabelLastDrift.setText(new Double(ts).toString());
	    } else {
	    	if (rBundle == null)
                JLabelLastDrift.setText("unknown");
            else
                JLabelLastDrift.setText(rBundle.getString("JLabelLastDrift"));
	    } 
	    
	    // ts is non-negative exactly when the drift was, so the rate is computed only for a known
	    // drift.
	    if (ts >= 0 ) {
		    double nDays = 0;
		    double nDrift = 0;
	    
		    // milliseconds between the calibrations, in days
		    nDays = (smIO.SpectralMouseStatus.whiteCalDate.getTime() - smIO.SpectralMouseStatus.factoryCalDate.getTime())/86400000.0;		    
		    // The rate is in percent per day: with ts 1.2 and calibrations 864000000 ms (10 days)
		    // apart, nDrift is 1.2 / 10 = 0.12. Equal dates make nDays 0, and the double division
		    // then gives Infinity, or NaN when ts is also 0; a white date before the factory date
		    // gives a negative rate.
		    nDrift = ts/nDays;
                    System.out.println("numDays between factory and field whitepoint cal: " + nDays);
		    // Rounds to seven decimals: 0.123456789 times 10^7 is 1234567.89, which rounds to
		    // 1234568, giving 0.1234568.
		    long tt = Math.round(nDrift * 10000000);
		    double nt = tt/10000000.0;
		    JLabelDriftRate.setText(new Double(nt).toString());
	    } else {
	    	if (rBundle == null)
                JLabelDriftRate.setText("unknown");
            else
                JLabelDriftRate.setText(rBundle.getString("JLabelDriftRate"));
	    } 
	    
	    //Fill in the data labels
	    double[] list = new double[5];
	    // Each parameter is rounded to four decimals: 0.123456 becomes 1234.56, rounds to 1235,
	    // then 0.1235. Indices 0 to 4 are read, so the array needs at least five entries or an
	    // ArrayIndexOutOfBoundsException ends the constructor.
	    for(int i=0; i<5; i++){
	        list[i] = Math.round(smIO.SpectralMouseStatus.refWhiteFactoryParams[i] * 10000) / 10000.0;
	    }	    
	    JLabelParam0.setText(Double.toString(list[0]));
	    JLabelParam1.setText(Double.toString(list[1]));
	    JLabelParam2.setText(Double.toString(list[2]));
	    JLabelParam3.setText(Double.toString(list[3]));
	    JLabelParam4.setText(Double.toString(list[4]));
	    
	    // The array is reused for the current reference-white row; the first row's labels already
	    // hold their strings, so overwriting list leaves them unchanged.
	    for(int i=0; i<5; i++){
	        list[i] = Math.round(smIO.SpectralMouseStatus.refWhiteParams[i] * 10000) / 10000.0;
	    }
	    
	    JLabelParam5.setText(Double.toString(list[0]));
	    JLabelParam6.setText(Double.toString(list[1]));
	    JLabelParam7.setText(Double.toString(list[2]));
	    JLabelParam8.setText(Double.toString(list[3]));
	    JLabelParam9.setText(Double.toString(list[4]));
	    
	    toFront();
    }
    

    /**
     * Because the dialog is modal, hiding it returns control to the caller blocked in
     * setVisible(true); the dialog is not disposed and can be shown again with the same values.
     */
    void JButtonOK_actionPerformed(ActionEvent event)
    {
        setVisible(false);
    }    
    
    /**
     * Runs when the native peer is created, the first point where getInsets reports real borders.
     * The size recorded before super.addNotify is the content size from the constructor, so insets
     * of 4, 4, 23 and 4 (left, right, top, bottom) turn 518 by 392 into 526 by 419.
     */
    public void addNotify()
    {
        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();

        super.addNotify();

        // The flag limits the resize to one per dialog, so a later addNotify call does not add the
        // insets again.
        if (frameSizeAdjusted)
            return;
        frameSizeAdjusted = true;

        // Adjust size of frame according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
    }
    
    /**
     * Shows the status of a freshly built SpectralMouse_API; because the dialog is modal,
     * setVisible blocks until OK hides it.
     */
    static public void main(String args[])
    {
        SpectraLocal.refresh();
        (new StatusDialogMore()).setVisible(true);
    }
    
    public void setVisible(boolean b)
    {
        // toFront has to run before super.setVisible, because for a modal dialog that call blocks
        // until the dialog is hidden.
        if (b) 
            toFront();
        super.setVisible(b);
    }
    
    public void showDialog(Point pt)
    {
        // The offsets are half of 518 and 392, so pt becomes the dialog's centre at its
        // constructor size; once addNotify has added the insets, the centre is off by half of
        // them.
        setLocation(pt.x-259,pt.y-196);
        setVisible(true);
    }
    
    /**
     * An inner class, so it can compare the event source with JButtonOK and call the outer
     * handler.
     */
    class SymAction implements java.awt.event.ActionListener
    {
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
            Object object = event.getSource();
            if (object == JButtonOK)
                JButtonOK_actionPerformed(event);
        }
    }
}
