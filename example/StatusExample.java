/*
 * A short caller of the library: opens the spectrometer (on the given port number, or on the first
 * port that answers), reads the stored samples and the white calibration, optionally sets and
 * stores a new white calibration, shows the status dialog the way a host program does, and closes.
 *
 *   java StatusExample [port [w1 w2 w3 w4 w5]]
 */
import java.awt.Point;
import java.util.Date;

public class StatusExample {

    public static void main(String args[]) {
        SpectralMouse_API smIO = new SpectralMouse_API();

        int result;
        if (args.length > 0)
            result = smIO.openSpectralMouse(Integer.parseInt(args[0]));
        else
            result = smIO.openSpectralMouse();
        System.out.println("openSpectralMouse: " + result + ", errorCode: " + smIO.errorCode);

        // read the stored samples until none is left
        double[] data = new double[SpectralMouse_API.SPECTRALMOUSE_DATALENGTH];
        System.out.println("available samples: " + smIO.getNumAvailableSamples());
        while (smIO.getMeasurement(0, data, 0)) {
            System.out.println("sample: " + data[0] + " " + data[1] + " " + data[2] + " ...");
        }

        Date whiteCalDate = new Date();
        double[] regularW = new double[5];
        double[] factoryW = new double[5];
        double[] prevDrift = new double[1];
        if (smIO.getWhiteCalAll(whiteCalDate, regularW, factoryW, prevDrift)) {
            System.out.println("white calibration: " + whiteCalDate);
            for (int i = 0; i < 5; i++)
                System.out.println("  white " + regularW[i] + "  factory " + factoryW[i]);
            System.out.println("  drift " + prevDrift[0]);
        }

        // a new white calibration given on the command line
        if (args.length > 5) {
            for (int i = 0; i < 5; i++)
                regularW[i] = Double.parseDouble(args[i + 1]);
            if (smIO.setWhiteCalData(new Date(), regularW, prevDrift) && smIO.storeWhiteCalData())
                System.out.println("new white calibration stored, drift " + prevDrift[0]);
            else
                System.out.println("could not store the white calibration");
        }

        StatusDialog dialog = new StatusDialog(smIO);
        dialog.refreshStatus();
        dialog.displayWarnings(smIO.errorCode);
        dialog.showDialog(new Point(400, 300));

        System.out.println("closeSpectralMouse: " + smIO.closeSpectralMouse());
        System.exit(0);
    }
}
