/*
 * Tests of SpectralMouse_API with a device, through the native driver stand-in and the Serialio
 * stand-in, against the spectrometer stand-in on a pseudo-terminal.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpectralMouseApiTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own SpectralMouse_API.
     */
    SpectralMouse_API smIO = new SpectralMouse_API();

    @AfterEach
    void close() throws Exception {
        smIO.closeSpectralMouse();
        Device.stopAll();
    }

    @Test
    void portListStartsWithTheConfiguredPorts() throws Exception {
        Device silent = Device.silent("ttyNone");
        // Each Device copies the shipped data file afresh, so samples read or calibrations stored
        // in one test do not carry over to the next.
        Device device = new Device("ttySM");
        // Device.ports puts these paths ahead of the system ports in SerialPortLocal.getPortList,
        // in this order.
        Device.ports(device, silent);
        String[] ports = smIO.getPorts();
        assertEquals(device.toString(), ports[0]);
        assertEquals(silent.toString(), ports[1]);
    }

    @Test
    void openFindsTheSpectrometerBehindASilentPortAndLogsTheDiagnosis() throws Exception {
        Device silent = Device.silent("ttyNone");
        Device device = new Device("ttySM");
        Device.ports(silent, device);
        // Size taken before opening, since log.txt may already hold earlier runs; growth shows
        // that open appended its diagnosis.
        long logged = Files.exists(Paths.get("log.txt")) ? Files.size(Paths.get("log.txt")) : 0;
        // The silent port is 1 and the spectrometer is 2. The search passes over the silence and
        // returns the number of the port that answered.
        assertEquals(2, smIO.openSpectralMouse());
        // -1 is the "all checks passed" code of DiagnosticTest's table.
        assertEquals(-1, smIO.errorCode);
        assertEquals("SM004217", smIO.SpectralMouseStatus.serialNumberStr);
        assertTrue(Files.size(Paths.get("log.txt")) > logged);
    }

    @Test
    void openOnAPortGivesMinusOneForAnotherDeviceAndZeroForSilence() throws Exception {
        Device silent = Device.silent("ttyNone");
        Device modem = new Device("ttyModem", "product=Modem");
        Device.ports(silent, modem);
        // Port 2 answers with a product other than the spectrometer, which gives -1 and resets
        // productStr to "unknown"; the silent port 1 gives 0.
        assertEquals(-1, smIO.openSpectralMouse(2));
        assertEquals("unknown", smIO.SpectralMouseStatus.productStr);
        assertEquals(0, smIO.openSpectralMouse(1));
    }

    @Test
    void testFindsTheSpectrometerAndLeavesItClosed() throws Exception {
        Device device = new Device("ttySM");
        Device.ports(device);
        assertEquals(1, smIO.testSpectralMouse(1));
        // connectStatus 0 after a successful test shows the port was closed again. The open that
        // follows on the same port proves it was released.
        assertEquals(0, smIO.SpectralMouseStatus.connectStatus);
        assertEquals(1, smIO.openSpectralMouse(1));
    }

    @Test
    void statusCarriesTheDeviceValues() throws Exception {
        Device device = new Device("ttySM", "batteryCondition=1");
        Device.ports(device);
        assertEquals(1, smIO.openSpectralMouse(1));
        assertTrue(smIO.getStatus());
        SpectralMouse_API.SpectralMouseInfo s = smIO.SpectralMouseStatus;
        assertEquals("SpectralMouse ES-1000 SM004217 2.1 1.40", String.join(" ",
                s.productStr, s.modelStr, s.serialNumberStr, s.hardwareVerStr, s.firmwareVerStr));
        assertEquals(Instant.parse("2001-03-05T10:00:00Z").toEpochMilli(), s.factoryCalDate.getTime());
        assertEquals(120, s.batterySampleCount);
        assertEquals(3480, s.lifetimeSampleCount);
        assertEquals(3, s.unreadSampleCount);
        assertEquals(1, s.batteryCondition);
        assertTrue(s.batteryIsGoing);
        assertEquals(0.9487, s.refWhiteParams[0]);
        assertEquals(0.9423, s.refWhiteFactoryParams[4]);
        assertEquals(0.0028, s.drift);
        // SerialConfig's codes are decoded as follows: bit-rate code 9 is BIT_RATES[9] = 38400,
        // data-bit code 3 is 8 bits, stop-bit code 0 is 1 stop bit. The port is 1 because ttySM
        // heads the Serialio.ports list.
        assertEquals("38400 8 0 1 1", s.bitRate + " " + s.dataBits + " " + s.parity + " " + s.stopBits
                + " " + s.port);
    }

    @Test
    void measurementsComeInOrderUntilClearedInBothForms() throws Exception {
        Device device = new Device("ttySM");
        Device.ports(device);
        smIO.openSpectralMouse(1);
        double[] data = new double[SpectralMouse_API.SPECTRALMOUSE_DATALENGTH];
        assertEquals(3, smIO.getNumAvailableSamples());
        // Each form of getMeasurement takes the next stored sample in order, so the second call
        // gets the second sample, not the first again.
        assertTrue(smIO.getMeasurement(0, data));
        assertEquals(0.0532, data[0]);
        assertTrue(smIO.getMeasurement(0, data, 0));
        assertEquals(0.4053, data[0]);
        assertEquals(1, smIO.getNumAvailableSamples());
        // clearSamples is static and empties the device's memory, after which both forms of
        // getMeasurement return false.
        assertTrue(SpectralMouse_API.clearSamples());
        assertEquals(0, smIO.getNumAvailableSamples());
        assertFalse(smIO.getMeasurement(0, data, 0));
        assertFalse(smIO.getMeasurement(0, data));
    }

    @Test
    void aStoredWhiteCalibrationIsReadBack() throws Exception {
        Device device = new Device("ttySM");
        Device.ports(device);
        smIO.openSpectralMouse(1);
        Date date = new Date();
        double[] white = new double[5], factory = new double[5], drift = new double[1];
        assertTrue(smIO.getWhiteCalAll(date, white, factory, drift));
        assertEquals(0.9611, white[1]);
        assertEquals(0.9634, factory[1]);

        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        double[] newWhite = {0.95, 0.96, 0.97, 0.955, 0.94};
        assertTrue(smIO.setWhiteCalData(now, newWhite, drift));
        assertEquals((0.9587 - 0.955) / 0.9587, drift[0], 1e-9);
        // setWhiteCalData leaves the new values pending in the device; only this store writes
        // them, and only then does the read below return them.
        assertTrue(smIO.storeWhiteCalData());

        assertTrue(smIO.getWhiteCalData(date, white, drift));
        assertArrayEquals(newWhite, white);
        assertEquals(now, date);
        // The factory white is unchanged by storing a new white calibration.
        assertTrue(smIO.getFactoryWhiteCalData(factory));
        assertEquals(0.9512, factory[0]);
    }

    @Test
    void closeResetsTheStatusOnce() throws Exception {
        Device device = new Device("ttySM");
        Device.ports(device);
        smIO.openSpectralMouse(1);
        // The first close returns true and resets the status to "unknown" and zeros. A second
        // close, with nothing open, returns false.
        assertTrue(smIO.closeSpectralMouse());
        assertEquals("unknown", smIO.SpectralMouseStatus.serialNumberStr);
        assertEquals(0, smIO.SpectralMouseStatus.refWhiteParams[0]);
        assertFalse(smIO.closeSpectralMouse());
    }
}
