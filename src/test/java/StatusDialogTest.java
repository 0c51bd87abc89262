/*
 * StatusDialog as a host program shows it: device values and localized texts, the warnings, and
 * the More button's StatusDialogMore. Needs a display (Xvfb in CI).
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StatusDialogTest {
    /**
     * Saved so restore can undo any locale change made through lang.pref.
     */
    final Locale start = Locale.getDefault();
    SpectralMouse_API smIO = new SpectralMouse_API();

    @AfterEach
    void restore() throws Exception {
        smIO.closeSpectralMouse();
        Device.stopAll();
        Files.deleteIfExists(Paths.get("lang.pref"));
        Locale.setDefault(start);
        SpectraLocal.refresh();
        // Every window is disposed after each test, so shown cannot pick up a dialog left from an
        // earlier test.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    /** Waits for a shown window of the given kind. */
    static <T extends Window> T shown(Class<T> kind) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. A JDialog counts only when its first
        // content component is a JOptionPane, which picks out the message boxes.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (kind.isInstance(w) && w.isShowing() && (kind != JDialog.class
                        || ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane))
                    return kind.cast(w);
        throw new AssertionError("no " + kind.getName() + " shown");
    }

    @Test
    void refreshShowsTheDeviceValuesInTheChosenLanguage() throws Exception {
        Device device = new Device("ttySM");
        Device.ports(device);
        // Written before the dialog is built and refreshed, so its captions come out in French, as
        // "Produit :" shows.
        Files.write(Paths.get("lang.pref"), "language=fr\n".getBytes());
        smIO.openSpectralMouse(1);
        StatusDialog dialog = new StatusDialog(smIO);
        dialog.refreshStatus();
        assertEquals("Produit :", dialog.JLabel1.getText());
        assertEquals("SpectralMouse", dialog.JLabelProduct.getText());
        assertEquals("SM004217", dialog.JLabelSN.getText());
        assertEquals("1.40", dialog.JLabelFWVer.getText());
        // The connection summary is 38400 bit/s with 8 data bits, no parity and 1 stop bit, as in
        // SpectralMouseApiTest's status values.
        assertEquals("38400 8N1", dialog.JLabelConnection.getText());
        // Equal y positions mean each caption sits on the same row as its value.
        assertEquals(dialog.JLabel7.getY(), dialog.JLabelHostSys.getY(), "Host System caption beside its value");
        assertEquals(dialog.JLabel10.getY(), dialog.JLabelConnection.getY(), "Connection caption beside its value");
        assertEquals("Connecté", dialog.JLabelConnectStatus.getText());
        assertEquals("Charge complète", dialog.JLabelBattery.getText());
        assertEquals("3", dialog.JLabelUnreadCount.getText());
        assertTrue(dialog.moreButton.isEnabled());
    }

    @Test
    void aFirmwareWarningSwitchesToIgnoreWarnings() throws Exception {
        StatusDialog dialog = new StatusDialog(smIO);
        // Run on its own thread so this thread can find and close the message it shows; join then
        // waits for displayWarnings to return before the button states are checked.
        Thread warn = new Thread(() -> dialog.displayWarnings(3));
        warn.start();
        JDialog message = shown(JDialog.class);
        // Code 3 is the firmware-only failure of DiagnosticTest's table, so the message names the
        // accepted firmware range.
        assertTrue(((JOptionPane) message.getContentPane().getComponent(0)).getMessage().toString()
                .contains("firmware version between 0.0 and 200.0"));
        message.dispose();
        warn.join(5000);
        // After the firmware warning, Ignore is enabled and OK is disabled.
        assertTrue(dialog.ignoreButton.isEnabled());
        assertFalse(dialog.JButtonOK.isEnabled());
    }

    @Test
    void moreShowsTheDriftAndItsRate() throws Exception {
        Device device = new Device("ttySM");
        Device.ports(device);
        smIO.openSpectralMouse(1);
        StatusDialog dialog = new StatusDialog(smIO);
        dialog.refreshStatus();
        // Clicked on another thread so this thread can poll for the StatusDialogMore the click
        // opens.
        new Thread(dialog.moreButton::doClick).start();
        StatusDialogMore more = shown(StatusDialogMore.class);
        assertEquals("0.3", more.JLabelLastDrift.getText());
        double days = (smIO.SpectralMouseStatus.whiteCalDate.getTime()
                - smIO.SpectralMouseStatus.factoryCalDate.getTime()) / 86400000.0;
        // The rate is the shown drift divided by the days between the factory and white
        // calibration dates, computed from their milliseconds over 86400000.
        assertEquals(0.3 / days, Double.parseDouble(more.JLabelDriftRate.getText()), 1e-7);
        // The same first factory white value that getFactoryWhiteCalData returns in
        // SpectralMouseApiTest.
        assertEquals("0.9512", more.JLabelParam0.getText());
        more.setVisible(false);
    }
}
