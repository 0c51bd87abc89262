/*
 * Diagnostic: the thresholds read from testlimits.txt, and the code for each mix of failed checks.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagnosticTest {
    /**
     * Relative to the working directory; the first test overwrites this file and its finally block
     * writes the shipped bytes back.
     */
    static final Path LIMITS = Paths.get("testlimits.txt");

    SpectralMouse_API smIO = new SpectralMouse_API();

    /**
     * Runs after every test, even one that failed, so no open port or socat process is left behind
     * for the next test.
     */
    @AfterEach
    void close() throws Exception {
        smIO.closeSpectralMouse();
        Device.stopAll();
    }

    @Test
    void thresholdsComeFromTheFileOnlyWhenEveryLineParses() throws Exception {
        byte[] shipped = Files.readAllBytes(LIMITS);
        try {
            // Set to port 1 before Diagnostic is built; the thresholds asserted below are those of
            // the shipped testlimits.txt.
            smIO.SpectralMouseStatus.port = 1;
            new Diagnostic(smIO);
            assertEquals(1.12f, smIO.minimumFirmware);
            assertEquals(6.2f, smIO.maximumFirmware);
            assertEquals(30f, smIO.maxWhiteDays);
            assertEquals(20010000, smIO.minLib);
            assertEquals("SpectralMouse", smIO.es1000Name1);

            // A file with only these two lines leaves the thresholds at the shipped values:
            // minimumFirmware stays 1.12, not 2.0.
            Files.write(LIMITS, "Minimum_Firmware_Version 2.0\nMinimum_Shared_Library 3.0\n".getBytes());
            new Diagnostic(smIO);
            assertEquals(1.12f, smIO.minimumFirmware);
        } finally {
            // Restores the shipped limits, which later tests and runs read.
            Files.write(LIMITS, shipped);
        }
    }

    /**
     * Bit 0 of failed breaks the firmware check and bit 1 the white-age check. For example,
     * battery 1 with failed 3 (both checks failing) must give codes[1][3], which is 7.
     */
    @Test
    void diagnoseGivesTheCodeOfEachMixOfFailedChecks() throws Exception {
        // per battery condition: passed or battery only, + firmware, + white age, + both
        int[][] codes = {{-1, 3, 4, 11}, {1, 5, 6, 7}, {2, 8, 9, 10}};
        for (int battery = 0; battery < 3; battery++) {
            Device device = new Device("ttySM", "batteryCondition=" + battery);
            Device.ports(device);
            // Returns 1, the port number on which the spectrometer answered.
            assertEquals(1, smIO.openSpectralMouse(1));
            Diagnostic diagnostic = new Diagnostic(smIO);
            for (int failed = 0; failed < 4; failed++) {
                // firmware 1.40 fails above a maximum of 1.3
                smIO.maximumFirmware = (failed & 1) != 0 ? 1.3f : 6.2f;
                // the white calibration is a day old
                smIO.maxWhiteDays = (failed & 2) != 0 ? 0.5f : 30f;
                assertEquals(codes[battery][failed], diagnostic.diagnose(), "battery " + battery + ", failed " + failed);
            }
            // Firmware 1.40 under a minimum of 1.5 must give the same code as firmware over a
            // maximum.
            smIO.minimumFirmware = 1.5f;
            smIO.maximumFirmware = 6.2f;
            smIO.maxWhiteDays = 30f;
            assertEquals(codes[battery][1], diagnostic.diagnose(), "firmware below the minimum");
            smIO.minimumFirmware = 1.12f;
            // The maximum is inclusive: 1.40 against a maximum of 1.4 passes.
            smIO.maximumFirmware = 1.4f;
            assertEquals(codes[battery][0], diagnostic.diagnose(), "firmware 1.40 at a maximum of 1.4");
            smIO.closeSpectralMouse();
            Device.stopAll();
        }
    }

    @Test
    void firmwareVersionsCompareAsNumbers() throws Exception {
        Device.ports(new Device("ttySM", "firmwareVersion=10.0"));
        assertEquals(1, smIO.openSpectralMouse(1));
        // Compared as text, "10.0" would sort before "6.2". Code 3 is codes[0][1] of the table
        // above, meaning the firmware check alone failed.
        assertEquals(3, smIO.errorCode, "firmware 10.0 is above the maximum 6.2");
    }
}
