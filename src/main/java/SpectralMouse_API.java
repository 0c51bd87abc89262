/*
 * Wraps a native JNI spectrometer library and a Serialio serial port behind one Java class. The
 * constructor loads the native library and records its version and host, and most device methods
 * return false or 0 when the library is absent. Opening a device runs in a fixed order:
 * openSerialio opens a serial port and starts receive and send tasks that share the static port sp
 * and the static charsToSend buffer; OpenSpectralMouseIO returns a native handle; Diagnostic
 * confirms a spectrometer; then calibration data is uploaded. Native code sends outgoing bytes
 * back through TransferFromNativeLibrary, which queues them for the send task. Status getters copy
 * native results into SpectralMouseStatus, and resetStatus restores its defaults when the device
 * is closed.
 */
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.Date;

/**
 * Each instance keeps its own native handle (SpectralMousePort) and 1-based port number
 * (realPort). The serial port, the outgoing buffer and the host value are static, so all instances
 * share them.
 */
public class SpectralMouse_API {

    /**
     * Returned by getVersion and printed at the start of each open and test call.
     */
    public static final int API_version = 20011106;

    // when true, the constructor does not call System.loadLibrary
    private boolean DONT_LOAD = false;

    /**
     * Set only by the constructor. Most device methods check it first and return false or 0
     * without calling any native method when it is false.
     */
    private boolean jniLibraryLoaded = false; //true if SpectralMouse_JNI library loaded properly
    private final boolean JAVA_SIO = true;  //true if we use the Java Serial IO library

    // Reflectance standard
    public static final int CIE_CAVE = 0;
    public static final int CIE_A = 1;
    public static final int CIE_D50 = 2;
    public static final int CIE_D55 = 3;
    public static final int CIE_D65 = 4;
    public static final int CIE_D75 = 5;
    public static final int CIE_F2 = 6;
    public static final int CIE_F7 = 7;
    public static final int CIE_F11 = 8;
    public static final int CIE_E = 9;

    // White Tile
    public static final int WHITE_TILE_NONE = 0;
    public static final int WHITE_TILE_Q13 = 1;
    public static final int WHITE_TILE_MACBETH = 2;
    public static final int WHITE_TILE_SP100 = 3;


    // Named constants
    public static final int SPECTRALMOUSE_DATALENGTH = 46; // # elements in data[] array
    /**
     * Values that GetHost may store into SpectralMouseHost.
     */
    public static final int SPECTRALMOUSE_HOST_UNKNOWN = 0;
    public static final int SPECTRALMOUSE_HOST_WIN = 1;
    public static final int SPECTRALMOUSE_HOST_MAC = 2;

    //white and dark tile variables
    float minimumFirmware = (float) 0.00;
    float maximumFirmware = (float) 200.00;
    float maxWhiteDays = (float) 100000.00;

    int minLib = 20010000;


    // Strings for device names
    String es1000Name1 = "SpectralMouse";
    String es1000Name2 = "EFI_Spectrometer";


    /**
     * Stays -1 until an open call passes every check and runs Diagnostic.diagnose, whose result is
     * stored here.
     */
    public int errorCode = -1;

    // maximum length of each line from the serial port
    static final int MAX_BUFLINE_LEN = 1024;


    /**
     * Plain holder of the last known device state. It is filled by getDeviceData, getStatus and
     * the battery logic in getMeasurement, and resetStatus puts it back to these initial values.
     * Because it is a non-static inner class, it can only be created through an instance of the
     * API.
     */
    public class SpectralMouseInfo {

        // 0 == full voltage, 1 == low voltage, 2 == no charge
        public static final int FULL_VOLTAGE = 0;
        public static final int LOW_VOLTAGE = 1;
        public static final int NO_CHARGE = 2;
        /**
         * Used before any report arrives, and whenever a native call leaves the battery slot at
         * its preset value of 3.
         */
        public static final int UNKNOWN = 3;

        public String productStr = new String("unknown");
        public String modelStr = new String("unknown");
        public String serialNumberStr = new String("unknown");
        public String hardwareVerStr = new String("unknown");
        public String firmwareVerStr = new String("unknown");
        public String libraryVerStr = new String("unknown");
        public Date factoryCalDate = new Date(0);
        public int batterySampleCount = 0;
        public int lifetimeSampleCount = 0;
        public int unreadSampleCount = 0;
        // 0 == full voltage, 1 == low voltage, 2 == no charge
        public int batteryCondition = UNKNOWN;
        /**
         * Sticky flag. Once any call sees a low-battery report it stays true, so later OK reports
         * no longer restore FULL_VOLTAGE. Only resetStatus clears it.
         */
        public boolean batteryIsGoing = false;
        /**
         * getStatus copies the raw native handle into this field. A positive value means the
         * device is open and makes getStatus read the serial settings.
         */
        public int connectStatus = 0;
        /**
         * Port number in the 1-based numbering that openSerialio uses.
         */
        public int port = 0;
        public int bitRate = 0;
        public int parity = 0;
        public int dataBits = 0;
        public int stopBits = 0;
        public Date whiteCalDate = new Date(0);
        /**
         * Five values each, matching the five-double arrays that the white-calibration natives
         * fill.
         */
        public double[] refWhiteParams = new double[5];
        public double[] refWhiteFactoryParams = new double[5];
        public double drift = 0.0;
    }


    /**
     * Holds a positive handle while the device is open, and -1 after construction or after a
     * successful native close. It is passed to CloseSpectralMouseIO and copied into connectStatus.
     */
    private int SpectralMousePort;   // the port as returned from the JNI code
    /**
     * 1-based port the device was found on. testSpectralMouse returns it, using -1 for a port that
     * is not a spectrometer and 0 when nothing was found.
     */
    int realPort;            // our port, ie 1 or 2 equivalent to COM1 or COM2
    /**
     * Read once in the constructor. The two-argument getMeasurement compares it with 20010310 to
     * choose which native measurement overload to call.
     */
    public int SpectralMouseLibraryVersion;

    // The following is set by a native API method in the constructor, just below.
    public static int SpectralMouseHost;  // 0 == unknown, 1 == win, 2 == mac

    public SpectralMouseInfo SpectralMouseStatus = new SpectralMouseInfo();

    /**
     * Outgoing text queued by TransferFromNativeLibrary and handed to the send task in
     * openSerialio; it is also the lock for that queue. It is static, and only the first
     * constructor call creates it, so a running send task keeps reading the buffer in use.
     */
    private static StringBuffer charsToSend;
    /**
     * The serial port opened by the most recent openSerialio call. getStatus reads its
     * configuration and closeSerialio closes it.
     */
    public static SerialPortLocal sp = null;
    /**
     * Receive and send tasks started by openSerialio. closeSerialio stops them through their
     * stopRunning flags.
     */
    private TermRcvTask rcv = null;
    private TermSndTask snd = null;


    // Loads the native library and initializes fields

    public SpectralMouse_API() throws UnsatisfiedLinkError {
        SpectralMousePort = -1;  // -1 indicates port is not open
        SpectralMouseLibraryVersion = 0;
        SpectralMouseHost = 0;
        // Created before the library loads, so TransferFromNativeLibrary has a buffer to lock once
        // native code calls it.
        if (charsToSend == null) charsToSend = new StringBuffer(MAX_BUFLINE_LEN);

        try {
            // open shared library if it hasn't been suppressed
            // by setting DONT_LOAD true

            if (!DONT_LOAD) {
                // The JVM resolves this base name to a platform file name on the library path, for
                // example SpectralMouse_JNI.dll on Windows.
                System.loadLibrary("SpectralMouse_JNI");
                jniLibraryLoaded = true;
            }
        }
        // if library fails to open, rethrow the error
        catch (UnsatisfiedLinkError e)
        {
            // Rethrowing makes construction fail. So an instance that exists has the library
            // loaded, unless DONT_LOAD suppressed the load.
            jniLibraryLoaded = false;
            throw e;
        }

        if (jniLibraryLoaded) {
            // Both calls are static natives, so they can only run once the library has loaded; the
            // version read here later picks the measurement overload.
            SpectralMouseLibraryVersion = GetLibraryVersion();
            SpectralMouseHost = GetHost();
            System.out.println("Host is: " + SpectralMouseHost);
        }
    }     // end SpectralMouse_API constructor


    // TransferFromNativeLibrary - called from the native library.
    // We use it to enqueue new data for transmission.
    // Locking lets the native code transfer bytes reliably
    public static void TransferFromNativeLibrary(byte[] buf, int len) {
        // Appends under the buffer's lock so the append is serialized with any other code that
        // synchronizes on charsToSend. The bytes are decoded with the platform default charset.
        // This fails while charsToSend is still null, that is, before any instance has been
        // constructed.
        synchronized (charsToSend) {
            charsToSend.append(new String(buf, 0, len));
        }
    }  // end TransferFromNativeLibrary


    static native boolean ClearSamples();

    static public boolean clearSamples() {
        // Calls straight into the native library without checking jniLibraryLoaded.
        return ClearSamples();
    }


    private native boolean CloseSpectralMouseIO(int port);


    /**
     * Tells the receive and send tasks to stop, then closes the serial port, skipping any part
     * that openSerialio never created. An IOException from closing reaches the caller.
     */
    private void closeSerialio(int port) throws IOException {
        if (rcv != null)
            rcv.stopRunning = true;
        if (snd != null)
            snd.stopRunning = true;
        if (sp != null)
            sp.close();

    }


    public boolean closeSpectralMouse() {
        if (jniLibraryLoaded) {
            boolean b;
            // The native result decides whether the handle and the status are cleared; the serial
            // port is closed in either case.
            b = CloseSpectralMouseIO(SpectralMousePort);

            if (b) {
                SpectralMousePort = -1;
                try {
                    closeSerialio(SpectralMousePort);
                } catch (IOException e) {
                }
                System.out.println("Spectrometer disconnected");
                // Also clears the sticky batteryIsGoing flag and the white-calibration arrays.
                resetStatus();
            } else {
                // When the native close fails, the handle and status are kept, but the serial port
                // and its tasks are still shut down and any IOException is ignored.
                try {
                    closeSerialio(SpectralMousePort);
                } catch (IOException e) {
                }
            }
            // Returns the native result; when the library is absent it returns false without
            // touching the port.
            return b;
        } else {
            return false;
        }
    }  // end closeSpectralMouse




    private native boolean GetDeviceData( // the strings are ASCIZ strings
            byte[] productStr,
            byte[] modelStr,
            byte[] serialNumberStr,
            byte[] hardwareVerStr,
            byte[] firmwareVerStr,
            long[] factoryCalTime,
            int[] intData,
            int[] batteryCondition);

    /**
     * Refreshes only the five identity strings in SpectralMouseStatus. The calibration time,
     * counters and battery values that GetDeviceData also returns are discarded here, whereas
     * getStatus keeps them. If the call fails, every string becomes "unknown".
     */
    public boolean getDeviceData() {
        boolean status = false;

        if (!jniLibraryLoaded) {
            return status; // false
        }

        boolean b;
        int i = 0;
        // these LOOK LIKE they are strings, but they can
        // contain arbitrary binary data. So beware.

        String lclProductStr = new String("unknown");
        String lclModelStr = new String("unknown");
        String lclSerialStr = new String("unknown");
        String lclHardwareStr = new String("unknown");
        String lclFirmwareStr = new String("unknown");
        long[] factoryCalTime = new long[2];

        int[] intData = new int[8];

        int[] batteryCondition = new int[2];     // 1 indicates low, 0 indicates ok

        byte[] productBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] modelBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] serialNumberBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] hardwareVerBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] firmwareVerBytes = new byte[32]; // can at most return 31 bytes + zero
        // New Java arrays are already zero, so these writes only make the empty default explicit.
        // A buffer the native code never writes therefore yields an empty string, not "unknown".
        productBytes[0] = 0;
        modelBytes[0] = 0;
        serialNumberBytes[0] = 0;
        firmwareVerBytes[0] = 0;

// get all the stuff from native calls.....
        b = GetDeviceData(productBytes,
                modelBytes,
                serialNumberBytes,
                hardwareVerBytes,
                firmwareVerBytes,   // all strings


                factoryCalTime,


                intData,


                batteryCondition
        );

        if (b) {
            // each string ends at the first zero byte
            for (i = 0; i < 32 && productBytes[i] != 0; i++) ;
            // Each scan stops at the first zero byte or at 32, so a buffer with no terminator
            // yields all 32 bytes. For example, bytes 'E','S',0 give i = 2 and the string "ES".
            lclProductStr = new String(productBytes, 0, i);

            for (i = 0; i < 32 && modelBytes[i] != 0; i++) ;
            lclModelStr = new String(modelBytes, 0, i);

            for (i = 0; i < 32 && serialNumberBytes[i] != 0; i++) ;
            lclSerialStr = new String(serialNumberBytes, 0, i);

            for (i = 0; i < 32 && hardwareVerBytes[i] != 0; i++) ;
            lclHardwareStr = new String(hardwareVerBytes, 0, i);

            for (i = 0; i < 32 && firmwareVerBytes[i] != 0; i++) ;
            lclFirmwareStr = new String(firmwareVerBytes, 0, i);
        }  // end if (b)

// fill these in so we can use em ("unknown" if the call failed)
        SpectralMouseStatus.productStr = lclProductStr;
        SpectralMouseStatus.modelStr = lclModelStr;
        SpectralMouseStatus.serialNumberStr = lclSerialStr;
        SpectralMouseStatus.hardwareVerStr = lclHardwareStr;
        SpectralMouseStatus.firmwareVerStr = lclFirmwareStr;

        return b;
    } // end getDeviceData




    private native boolean GetFactoryWhiteCalData(
            double[] whiteCal); // array of 5 doubles


    /**
     * Fills the caller's array in place, which should hold at least five doubles. When the library
     * is absent it returns false and leaves the array unchanged.
     */
    public boolean getFactoryWhiteCalData(double[] factoryWhiteParams) {
        boolean b = false; // unless we get data back it will be false.

        if (jniLibraryLoaded) {
            b = GetFactoryWhiteCalData(factoryWhiteParams);
        }
        return b;
    }  // end getFactoryWhiteCalData




    private native boolean GetNextMeasurement(int numberAvailable,
                                              double[] data);


    /**
     * Reads the next sample into a 46-element scratch buffer and copies min(data.length, 46)
     * values into data; a 31-element array receives only the first 31. mode is passed to the
     * native call as its numberAvailable argument. The battery report then updates
     * SpectralMouseStatus even when the read fails or the library is absent.
     */
    public boolean getMeasurement(int mode, double[] data) {
        double[] localData = new double[SPECTRALMOUSE_DATALENGTH];
        boolean b = false;
        int[] batteryCondition = new int[1];
        // Preset to UNKNOWN. When no battery value is written, because the two-argument native
        // is used or the library is absent, the final branch records UNKNOWN.
        batteryCondition[0] = SpectralMouseInfo.UNKNOWN;

        if (jniLibraryLoaded) {


            // older libraries don't report the battery condition
            if (SpectralMouseLibraryVersion < 20010310) {
                // The version read in the constructor chooses the overload, so libraries numbered
                // below 20010310 are only called with the two-argument form.
                b = GetNextMeasurement(mode, localData);
            } else {
                b = GetNextMeasurement(mode, localData, batteryCondition);
            }


            // On failure data is left exactly as the caller passed it.
            if (b) {       // transfer data to array we got

                for (int i = 0; i < data.length && i < localData.length; i++) {
                    data[i] = localData[i];
                }
            }
        }// end if jniLibraryLoaded


        // Example: a report of 1 sets the sticky flag and LOW_VOLTAGE, and a later report of 0
        // then leaves LOW_VOLTAGE in place. Any other code, such as 2 or the preset 3, is stored
        // unchanged.
        if (batteryCondition[0] == 1) // battery LOW
        {
            SpectralMouseStatus.batteryIsGoing = true;
            SpectralMouseStatus.batteryCondition =
                    SpectralMouseInfo.LOW_VOLTAGE;    // == 1
        } else if (batteryCondition[0] == 0) // battery OK
        {
            // once going bad, always bad:
            if (SpectralMouseStatus.batteryIsGoing == false) {
                SpectralMouseStatus.batteryCondition =
                        SpectralMouseInfo.FULL_VOLTAGE;     // == 0
            }
        } else // (batteryCondition[0] is not 0 or 1)
        {
            SpectralMouseStatus.batteryCondition = batteryCondition[0];
        }


        return b;
    } // end getMeasurement


    private native boolean GetNextMeasurement(
            int numberAvailable,
            double[] data,
            int[] lowBattery);           // 1 == battery low, 0 == battery ok


    /**
     * Like the two-argument getMeasurement, but it always calls the three-argument native,
     * whatever the library version. Unlike that overload, it leaves the battery status untouched
     * when the library is absent.
     */
    public boolean getMeasurement(int mode, double[] data, int reserved) {
        double[] localData = new double[SPECTRALMOUSE_DATALENGTH];
        int[] batteryCondition = new int[1];
        batteryCondition[0] = SpectralMouseInfo.UNKNOWN;
        boolean b = false;

        if (jniLibraryLoaded) {
            b = GetNextMeasurement(mode, localData, batteryCondition);

            if (b) {       // transfer data to array we got

                for (int i = 0; i < data.length && i < localData.length; i++) {
                    data[i] = localData[i];
                }
            }

            // This battery update runs whether or not the read succeeded, with the same sticky
            // rules as the two-argument overload.
            if (batteryCondition[0] == 1) // battery LOW
            {
                SpectralMouseStatus.batteryIsGoing = true;
                SpectralMouseStatus.batteryCondition =
                        SpectralMouseInfo.LOW_VOLTAGE;    // == 1
            } else if (batteryCondition[0] == 0) // battery OK
            {
                // once going bad, always bad:
                if (SpectralMouseStatus.batteryIsGoing == false) {
                    SpectralMouseStatus.batteryCondition =
                            SpectralMouseInfo.FULL_VOLTAGE;     // == 0
                }
            } else // (batteryCondition[0] is not 0 or 1)
            {
                SpectralMouseStatus.batteryCondition = batteryCondition[0];
            }
        }// end if jniLibraryLoaded

        return b;
    } // end getMeasurement

    /**
     * Calls the native directly, without a jniLibraryLoaded check.
     */
    public int getNumAvailableSamples() {
        return GetNumSamples();
    }


    static native int GetNumSamples();


    public String[] getPorts()
            throws java.io.IOException
    {
        // Ports come back in Serialio's order; openSerialio maps port number 1 to index 0 of this
        // list.
        return SerialPortLocal.getPortList();
    }  // end getPorts


    // Version numbers and host are compiled into the native library.

    static native int GetLibraryVersion();  // return library version number...
    native int GetHardwareVersion();
    native int GetSoftwareVersion();

    static native int GetHost();    // return host Enum


    /**
     * Gathers identity strings, counters, battery state and white-calibration data from the native
     * library into SpectralMouseStatus, plus the serial settings when connected. The result is the
     * AND of the native calls. If GetDeviceData fails, short-circuiting skips the calibration
     * natives, yet every status field is still overwritten: the strings become "unknown" and the
     * numbers come from arrays that hold zero unless native code wrote them.
     */
    public boolean getStatus() {

        if (!jniLibraryLoaded) {
            return false;
        }

        boolean b = true;
        int i = 0;
        // these LOOK LIKE they are strings, but they can
        // contain arbitrary binary data. So beware.

        String lclProductStr = new String("unknown");
        String lclModelStr = new String("unknown");
        String lclSerialStr = new String("unknown");
        String lclHardwareStr = new String("unknown");
        String lclFirmwareStr = new String("unknown");

        long[] factoryCalTime = new long[2];
        // Only intData[0] to intData[2] and batteryCondition[0] are read below.
        int[] intData = new int[8];

        // 0 == full voltage, 1 == low voltage, 2 == no charge
        int[] batteryCondition = new int[2];

        long[] whiteCalTime = new long[1];
        double[] getDCalParams = new double[5];
        double[] getDFactoryParams = new double[5];
        double[] driftDelta = new double[1];

        int j;

        b = true; // start off assuming everything is OK, then get back as much as we can
        byte[] productBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] modelBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] serialNumberBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] hardwareVerBytes = new byte[32]; // can at most return 31 bytes + zero
        byte[] firmwareVerBytes = new byte[32]; // can at most return 31 bytes + zero
        productBytes[0] = 0;
        modelBytes[0] = 0;
        serialNumberBytes[0] = 0;
        firmwareVerBytes[0] = 0;


        System.out.println("in getStatus; about to call native GetDeviceData");

// get all the stuff from native calls.....
        b = GetDeviceData(productBytes,
                modelBytes,
                serialNumberBytes,
                hardwareVerBytes,
                firmwareVerBytes,   // all strings


                factoryCalTime,


                intData,


                batteryCondition

        );

        System.out.println("finished GetDeviceData");

        if (b) {
            // each string ends at the first zero byte
            for (i = 0; i < 32 && productBytes[i] != 0; i++) ;
            lclProductStr = new String(productBytes, 0, i);

            for (i = 0; i < 32 && modelBytes[i] != 0; i++) ;
            lclModelStr = new String(modelBytes, 0, i);

            for (i = 0; i < 32 && serialNumberBytes[i] != 0; i++) ;
            lclSerialStr = new String(serialNumberBytes, 0, i);

            for (i = 0; i < 32 && hardwareVerBytes[i] != 0; i++) ;
            lclHardwareStr = new String(hardwareVerBytes, 0, i);

            for (i = 0; i < 32 && firmwareVerBytes[i] != 0; i++) ;
            lclFirmwareStr = new String(firmwareVerBytes, 0, i);

        }

// do the getCal stuff so that we get all the cal stuff.
        System.out.println("about to call native GetWhiteCalAll");

        try {
            // If GetDeviceData has already failed, && keeps GetWhiteCalAll from being called at
            // all.
            b = b && GetWhiteCalAll(whiteCalTime, getDCalParams, getDFactoryParams, driftDelta);

        } catch (UnsatisfiedLinkError e) {

            // A library without GetWhiteCalAll throws UnsatisfiedLinkError on the first call. b
            // still holds the GetDeviceData result, because the assignment above never completed,
            // and the two older natives fetch the same data instead.
            System.out.println("Exception caught and circumvented: " + e);
            // try the old JNI....
            b = b && GetWhiteCalData(whiteCalTime, getDCalParams, driftDelta)
                    && GetFactoryWhiteCalData(getDFactoryParams);

        }

        System.out.println("finished getting white cal info from native library");


        // connectStatus takes the raw native handle, so it reads -1 after a successful close and a
        // positive value while the device is open.
        SpectralMouseStatus.port = realPort;
        SpectralMouseStatus.connectStatus = SpectralMousePort;

        // if connected, get config variables from SerialPortLocal
        if (SpectralMouseStatus.connectStatus > 0) {
            // Relies on sp being set. Within this class a positive handle is only produced after
            // openSerialio has created sp.
            SerialConfig config = sp.getConfig();
            int x, y;
            x = config.getBitRate();
            // Converts Serialio's bit-rate code to bits per second. Code 9, which openSerialio
            // sets, becomes 38400; a code with no case, such as 1, is stored unchanged.
            switch (x) {  // Serialio bit rate code to bits per second
                case 0:
                    x = 110;
                    break;
                case 2:
                    x = 300;
                    break;
                case 3:
                    x = 600;
                    break;
                case 4:
                    x = 1200;
                    break;
                case 5:
                    x = 2400;
                    break;
                case 6:
                    x = 4800;
                    break;
                case 7:
                    x = 9600;
                    break;
                case 8:
                    x = 19200;
                    break;
                case 9:
                    x = 38400;
                    break;
                case 10:
                    x = 57600;
                    break;
                case 11:
                    x = 115200;
                    break;
                case 12:
                    x = 230400;
                    break;

            }

            y = config.getDataBits();
            // Codes 0 to 3 become 5 to 8 data bits; any other code passes through unchanged.
            switch (y) {       // Serialio data bits code to number of bits
                case 0:
                    y = 5;
                    break;
                case 1:
                    y = 6;
                    break;
                case 2:
                    y = 7;
                    break;
                case 3:
                    y = 8;
                    break;
            }

            SpectralMouseStatus.bitRate = x;
            SpectralMouseStatus.dataBits = y;
            // Parity stays as Serialio's code. The stop-bit code has one added, so code 0 is
            // reported as 1 stop bit.
            SpectralMouseStatus.parity = config.getParity();
            SpectralMouseStatus.stopBits = config.getStopBits() + 1;

        }       // end if

        SpectralMouseStatus.productStr = lclProductStr;
        SpectralMouseStatus.modelStr = lclModelStr;
        SpectralMouseStatus.serialNumberStr = lclSerialStr;
        SpectralMouseStatus.hardwareVerStr = lclHardwareStr;
        SpectralMouseStatus.firmwareVerStr = lclFirmwareStr;
        // This is the library version read in the constructor, not a value returned by this call.
        SpectralMouseStatus.libraryVerStr =
                Integer.toString(SpectralMouseLibraryVersion);

        // factoryCalTime[0] is in ms since 1970
        SpectralMouseStatus.factoryCalDate = new Date(factoryCalTime[0]);

        // intData[0] -> battery samples
        // intData[1] -> lifetime samples
        // intData[2] -> unread samples
        SpectralMouseStatus.batterySampleCount = intData[0];
        SpectralMouseStatus.lifetimeSampleCount = intData[1];
        SpectralMouseStatus.unreadSampleCount = intData[2];



        // 0 == full voltage, 1 == low voltage, 2 == no charge
        if (batteryCondition[0] == 1) // battery going bad
        {
            // Same sticky rule as getMeasurement: a low report sets batteryIsGoing, and while that
            // flag is set an OK report leaves the condition at LOW_VOLTAGE.
            SpectralMouseStatus.batteryIsGoing = true;
            SpectralMouseStatus.batteryCondition =
                    SpectralMouseInfo.LOW_VOLTAGE;    // == 1
        } else if (batteryCondition[0] == 0) // battery OK
        {
            // if previously battery was low, keep reporting the
            // battery going bad: once going bad, always bad

            if (SpectralMouseStatus.batteryIsGoing == false) {
                SpectralMouseStatus.batteryCondition =
                        SpectralMouseInfo.FULL_VOLTAGE;     // == 0
            }
        } else // (batteryCondition[0] is not 0 or 1)
        {
            SpectralMouseStatus.batteryCondition = batteryCondition[0];
        }

        System.out.println("In getStatus: battCond = "
                + SpectralMouseStatus.batteryCondition);


        // whiteCalTime[0] is read as milliseconds since the epoch, so a time of 0 that was never
        // written shows as the epoch.
        SpectralMouseStatus.whiteCalDate = new Date(whiteCalTime[0]);

        // Copies exactly five values, matching the sizes of the SpectralMouseInfo arrays.
        for (j = 0; j < 5; j++) {
            SpectralMouseStatus.refWhiteParams[j] = getDCalParams[j];
            SpectralMouseStatus.refWhiteFactoryParams[j] = getDFactoryParams[j];
        }

        SpectralMouseStatus.drift = driftDelta[0];


        return b;

    }     // end getStatus


    static public int getVersion() {
        return API_version;
    }


    /**
     * Fills regularW, factoryW and prevDrift in place and sets whiteCalDate through setTime. The
     * caller must therefore pass a non-null Date and a prevDrift with at least one element, since
     * it is printed afterwards. If GetWhiteCalAll is missing from the library, it falls back to
     * the older pair of natives.
     */
    public boolean getWhiteCalAll(Date whiteCalDate, double[] regularW, double[] factoryW, double[] prevDrift) {
        boolean b;

        if (!jniLibraryLoaded) {
            return false;
        }

        long[] localTime = new long[1];

        try {
            b = GetWhiteCalAll(localTime, regularW, factoryW, prevDrift);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("Exception caught and circumvented: " + e);
            // try the old JNI
            b = GetWhiteCalData(localTime, regularW, prevDrift)
                    && GetFactoryWhiteCalData(factoryW);
        }

        System.out.println("drift (prevDrift) after native call: " + prevDrift[0]);
        // The date is set even when the native calls report failure, using whatever time they
        // left; a time of 0 that was never written gives the epoch.
        whiteCalDate.setTime(localTime[0]);
        return b;
    } // end getWhiteCalAll


    private native boolean GetWhiteCalAll(long[] time,
                                          double[] regularW,
                                          double[] factoryW,
                                          double[] prevDrift);


    private native boolean GetWhiteCalData(long[] time,
                                           double[] regularW,
                                           double[] prevDrift);

    /**
     * Reads only the regular white calibration and the drift; getFactoryWhiteCalData supplies the
     * factory values. It has the same in-place contract as getWhiteCalAll.
     */
    public boolean getWhiteCalData(Date whiteCalDate,
                                   double[] regularW,
                                   double[] prevDrift) {

        if (!jniLibraryLoaded) {
            return false;
        }

        boolean b;
        long[] localTime = new long[1];

        b = GetWhiteCalData(localTime, regularW, prevDrift);

        System.out.println("drift (prevDrift) after native call: " + prevDrift[0]);
        whiteCalDate.setTime(localTime[0]);
        return b;
    } // end getWhiteCalData


    /**
     * Opens entry comPort of getPorts, counting from 1 so that 1 means ports[0], at bit-rate code
     * 9. It starts new receive and send tasks on that port and returns the Serialio port value
     * that OpenSpectralMouseIO expects. If comPort is larger than the number of ports, nothing is
     * opened and 0 is returned; with two ports listed, comPort 3 gives 0.
     */
    private int openSerialio(int comPort) throws IOException {
        int com = 0;

        String[] ports = getPorts();

        if (comPort <= ports.length) {
            SerialConfig mySerialConf = new SerialConfig(ports[comPort - 1]);

            mySerialConf.setBitRate(9);   // Serialio bit rate code 9
            // Replaces the static sp and the task fields, so getStatus and closeSerialio act on
            // this most recent port.
            sp = new SerialPortLocal(mySerialConf);

            sp.setTimeoutRx(0);
            rcv = new TermRcvTask(sp);
            // The send task receives the shared charsToSend buffer, so bytes queued by
            // TransferFromNativeLibrary are available to it.
            snd = new TermSndTask(sp, charsToSend);
            rcv.start();
            snd.start();
            com = mySerialConf.getPort();
        }
        return com;
    }

    /**
     * Searches ports 1 to 3 in order and stops at the first port where the native open returns a
     * positive handle and Diagnostic confirms a spectrometer. Every rejected port is closed again
     * with closeSpectralMouse. Returns that port number, -2 if the calibration upload fails there,
     * or 0 if no port qualified or the library is absent. Example: nothing on port 1 and a
     * spectrometer on port 2 returns 2, with the handle in SpectralMousePort.
     */
    public int openSpectralMouse() {

        System.out.println("SpectralMouse_API.java version: " + API_version);

        int openStatus = 0;        // 0 means no device, +comport# means device set
        int comPort = 0;
        boolean success = true;


        if (jniLibraryLoaded) {

            // try to connect to each com port

            for (int i = 1; i < 4; i++) {
                try {
                    System.out.println("Try openSerialio(port " + i + ")");
                    comPort = openSerialio(i);
                    // A positive return is a device handle. It is stored at once so that
                    // closeSpectralMouse can release it if the checks below reject the port.
                    openStatus = OpenSpectralMouseIO(comPort);  // try to connect to driver here
                    SpectralMousePort = openStatus;
                } catch (IOException ioe) {
                    System.out.println("openSerialio or OpenSpectralMouseIO threw exception");
                    openStatus = 0;
                }

                if (openStatus > 0)     // something is connected to port i
                {
                    SpectralMouseStatus.port = i;    // java port number
                    realPort = i;

                    Diagnostic myDiag = new Diagnostic(this) ;

                    // A port that answers but fails isSpectrometer is treated like an empty one.
                    if (myDiag.isSpectrometer() == false) {
                        // not connected to spectrometer protocol

                        openStatus = 0;
                        realPort = -1;
                        System.out.println("Not a Spectrometer");
                    }
                }


                if (openStatus > 0) {

                    // we're connected to a device and it is an
                    // ES-1000 spectrometer

                    System.out.println("Connected to ES-1000 Spectrometer");
                    comPort = i;    // stop when we find a port with ES-1000
                    break;
                } else {
                    // Closes the native handle and the serial port and resets the status before
                    // the next port is tried.
                    closeSpectralMouse();
                    System.out.println("called closeSpectralMouse");
                }
            }  // end for


            // After the loop openStatus still holds the handle; it is swapped for the port number
            // here, which becomes the return value.
            if (openStatus > 0) {  // we're connected to ES-1000 spec on java port comPort

                SpectralMousePort = openStatus;      // device handle returned by dll
                openStatus = comPort; // port number return code (java port indexing)
                System.out.println("Spectrometer connecting at port " + openStatus);
                SpectralMouseStatus.port = comPort;
                realPort = comPort;

                if (!success)                   // we failed to connect
                {
                    openStatus = -1;
                    closeSpectralMouse();
                    success = false;
                }


                // upload cal data

                if (success && (!UploadCalData())) {
                    // A failed upload returns -2, closes the port and skips the diagnosis.
                    openStatus = -2;
                    success = false;
                    closeSpectralMouse();
                }

                if (success) {

                    Diagnostic myDiag = new Diagnostic(this);
                    // The diagnosis result becomes errorCode and is written to a log file; a write
                    // failure is only printed.
                    errorCode = myDiag.diagnose();

                    try {
                    myDiag.writeToLogFile(); } catch ( IOException myIOE ) {
                        System.out.println("error writing to log.txt");
                    }
                }
            } else {
                openStatus = 0;
            }

        }         // end if jniLibraryLoaded

        return openStatus;
    }   // end openSpectralMouse


    public int openSpectralMouse(int reqPort)
     /* Called when we know the port that the spectrometer is connected to.
        Returns the port, -1 if the device is not a spectrometer,
        -2 if the calibration upload failed, 0 if nothing could be opened.
     */     {

        System.out.println("SpectralMouse_API.java version: " + API_version);

        // A request for port 0 falls back to the search over ports 1 to 3.
        if (reqPort == 0) return openSpectralMouse();


        int openStatus = 0;        // 0 means no device, +comport# means device set
        int comPort = 0;
        boolean success = false;  // false until we successfully connect

        if (jniLibraryLoaded) {

            // try to connect to port reqPort - use numbering with "1"
            // as the first one.

            Diagnostic myDiag = null;

            try {
                System.out.println ("in openSpectralMouse(reqPort): Try openSerialio(port " + reqPort + ")");
                comPort = openSerialio(reqPort);
                // comPort here is the Serialio port value returned by openSerialio, not the
                // 1-based number, and goes straight into the native open.
                openStatus = OpenSpectralMouseIO(comPort);  /// try to connect to driver here
            } catch (IOException ioe) {
                System.out.println("openSerialio or OpenSpectralMouseIO threw exception");
                openStatus = 0;
            }        // end try/catch

            // With no handle, closeSpectralMouse is not called on this path, so the serial port
            // and tasks opened above are shut down here.
            if (openStatus <= 0 ) {
                try {closeSerialio(reqPort); } catch (IOException ioe2) {
                    System.out.println ("closeSerialio threw exception") ;}
            }

            if (openStatus > 0)     // something is connected to port reqPort
            {
                // The handle is kept in SpectralMousePort, while openStatus becomes the 1-based
                // port number to return.
                SpectralMousePort = openStatus;      // device handle returned by dll
                openStatus = reqPort; // port number return code (java port indexing)
                success = true;
                System.out.println("Spectometer connecting at port " + openStatus);
                SpectralMouseStatus.port = reqPort;
                realPort = reqPort;


                // check to see if it's an ES-1000

                myDiag = new Diagnostic(this) ;

                if ( !myDiag.isSpectrometer() ) {
                    // something connected to that port
                    // but not a spectro

                    success = false;
                    openStatus = -1;            // connected, but not spectro
                    // Closing here also resets the status, and -1 is still returned.
                    closeSpectralMouse();
                }
            }  else openStatus = 0;


            if (success)      // we're connected to ES-1000 protocol

            {

                // Runs only for a confirmed spectrometer. A failure returns -2, closes the port
                // and skips the diagnosis.
                if ( !UploadCalData() ) {
                    System.out.println ("UploadCalData returned false");
                    openStatus = -2;
                    success = false;
                    closeSpectralMouse();
                            }
                else
                {
                    System.out.println("UploadCalData returned true");
                }
            }

            if (success) {
                // myDiag is non-null here, because success can only be true after myDiag was
                // created above.
                errorCode = myDiag.diagnose();
                try {
                myDiag.writeToLogFile(); } catch (IOException ioe2) {
                    System.out.println("error writing to log.txt");
                }
            }

        } // end if (jniLibraryLoaded)...


        return openStatus;
    }   // end openSpectralMouse


    private native int OpenSpectralMouseIO(int port);

    /**
     * Puts every SpectralMouseStatus field back to its initializer value except port, which is
     * left unchanged. It is the only method that clears batteryIsGoing.
     */
    public void resetStatus() {
        SpectralMouseStatus.productStr =
                new String("unknown");
        SpectralMouseStatus.modelStr =
                new String("unknown");
        SpectralMouseStatus.serialNumberStr =
                new String("unknown");
        SpectralMouseStatus.hardwareVerStr =
                new String("unknown");
        SpectralMouseStatus.firmwareVerStr =
                new String("unknown");
        SpectralMouseStatus.libraryVerStr =
                new String("unknown");
        SpectralMouseStatus.factoryCalDate = new Date(0);     // January 1, 1970 at 12:00am
        SpectralMouseStatus.batterySampleCount = 0;
        SpectralMouseStatus.lifetimeSampleCount = 0;
        SpectralMouseStatus.unreadSampleCount = 0;
        // 0 == full voltage, 1 == low voltage, 2 == no charge
        SpectralMouseStatus.batteryCondition = SpectralMouseInfo.UNKNOWN;
        SpectralMouseStatus.batteryIsGoing = false;
        SpectralMouseStatus.connectStatus = 0;
        SpectralMouseStatus.bitRate = 0;
        SpectralMouseStatus.parity = 0;
        SpectralMouseStatus.dataBits = 0;
        SpectralMouseStatus.stopBits = 0;
        SpectralMouseStatus.whiteCalDate = new Date(0);
        SpectralMouseStatus.drift = 0.0;
        int i;
        // Zeroes all five slots of both calibration arrays in place instead of replacing the
        // arrays.
        for (i = 0; i < 5; i++) {
            SpectralMouseStatus.refWhiteParams[i] = 0.0;
            SpectralMouseStatus.refWhiteFactoryParams[i] = 0.0;
        }

    } // end resetStatus


    static native void SendWCommand();


    private native boolean SetWhiteCalData(long whiteCalTime,
                                           double[] regularW,
                                           double[] prevDrift);

    /**
     * Sends the date to the native code as milliseconds since the epoch, together with the arrays.
     * prevDrift is printed after the call, so it needs at least one element.
     */
    public boolean setWhiteCalData(Date whiteCalDate, double[] regularW, double[] prevDrift) {

        if (!jniLibraryLoaded) {
            System.out.println("jniLib not loaded");
            return false;
        }

        boolean b;

        b = SetWhiteCalData(whiteCalDate.getTime(), regularW, prevDrift);

        System.out.println("lifetimeDrift after native call: " + prevDrift[0]);
        return b;
    } // end setWhiteCalData

    /**
     * Returns the native result, or false without any call when the library is absent.
     */
    public boolean storeWhiteCalData() {
        if (!jniLibraryLoaded) {
            return false;
        } else {
            return (StoreWhiteCalData());
        }
    }

    private native boolean StoreWhiteCalData();


    static native boolean TakeSample();

    static native void TransferToNativeLibrary(byte[] bufline, int len);

    static native boolean UploadCalData();

    static native boolean UploadWhiteCalData();

    static native boolean SetFieldWhiteRef();

    public int testSpectralMouse()
     /*
     * Try connecting to the spectrometer given an unknown port.
     * Ports 1-3 are tried in order.
     *
     * Returns the port the spectrometer was found on, 0 otherwise.
     * The device is closed again before returning.
     */     {


        // Uses the same port search as openSpectralMouse, but uploads no calibration data and runs
        // no diagnosis.
        int openStatus = 0;        // 0 means no device, +comport# means device set
        int comPort = 0;

        System.out.println("SpectralMouse_API.java version: " + API_version);
        System.out.println("Testing for connected ES-1000");


        if (jniLibraryLoaded) {

            for (int i = 1; i < 4; i++) {

                try {
                    System.out.println("Try openSerialio(port " + i + ")");


                    comPort = openSerialio(i);
                    openStatus = OpenSpectralMouseIO(comPort);  /// try to connect to driver here
                    SpectralMousePort = openStatus;
                } catch (IOException ioe) {

                    System.out.println("openSerialio or OpenSpectralMouseIO threw exception");
                    openStatus = 0;
                } // end try/catch


                if (openStatus > 0)     // something is connected to port i
                {
                    SpectralMouseStatus.port = i;    // java port number
                    realPort = i;
                    Diagnostic myDiag = new Diagnostic(this);

                    if (myDiag.isSpectrometer() == false) {
                        // not connected to spectrometer protocol

                        openStatus = 0;
                        // -1 marks the rejection only until the loop moves on; if no port
                        // qualifies, realPort ends as 0.
                        realPort = -1;
                        System.out.println("Not a Spectrometer");


                    }  // end if isSpectrometer...
                }  // end if openstatus>0


                if (openStatus > 0) {

                    // we're connected to a device and it is an
                    // ES-1000 spectrometer

                    System.out.println("Connected to ES-1000 Spectrometer");
                    comPort = i;    // stop when we find a port with ES-1000


                    break;

                } else {

                    closeSpectralMouse();
                    System.out.println("called closeSpectralMouse");
                } // end else

            } // end for


            if ((openStatus > 0)) // we're connected to ES-1000 spec on java port comPort
            {
                System.out.println("Spectrometer testing at port "
                        + openStatus);
                // openStatus still holds the native handle here, so the message above prints the
                // handle, not the port number.
                SpectralMousePort = openStatus;
                    // device handle returned by dll
                SpectralMouseStatus.port = comPort;
                realPort = comPort;

            } else
                realPort = 0;

        } // end if (jniLibraryLoaded)...


        // Closes whatever is still open, so a device found here must be opened again with
        // openSpectralMouse before use. If the library is absent, realPort is returned as it
        // stood.
        closeSpectralMouse();

        return realPort;
    }  // end testSpectralMouse


    public int testSpectralMouse(int port)
     /* Called when we know the potential port of an ES-1000.
        Returns the port if a spectrometer answers there, -1 if something
        else is connected, 0 if nothing could be opened.
        The device is closed again before returning.
     */     {

        int openStatus = 0;        // device handle, 0 means no device


        System.out.println("SpectralMouse_API.java version: " + API_version);

        System.out.println("Testing for connected ES-1000");

        // Port 0 delegates to the search over ports 1 to 3.
        if (port == 0) return testSpectralMouse();    // search all ports instead


        if (jniLibraryLoaded) {


            try {

                // The Serialio port value from openSerialio goes straight into the native open; an
                // IOException from either step counts as nothing found.
                openStatus = OpenSpectralMouseIO(openSerialio(port));   // try to connect to driver on requested port
            } catch (IOException ioe) {

                System.out.println("openSerialio or OpenSpectralMouseIO threw exception");
                openStatus = 0;
            } // end try/catch


            // Without a handle, the serial side is shut down directly here.
            if (openStatus <= 0 ) {
                try {closeSerialio(port); } catch (IOException ioe2) {
                    System.out.println ("closeSerialio threw exception") ;}
            }

            if (openStatus > 0) // something is connected to the port
            {
                System.out.println("Spectrometer testing at port "
                        + openStatus);
                SpectralMousePort = openStatus;
                // device handle returned by dll
                SpectralMouseStatus.port = port; // java port indexing

                realPort = port;

                Diagnostic myDiag = new Diagnostic(this);

                // A device that is not a spectrometer leaves realPort at -1, which is returned
                // after the close below.
                if ( !myDiag.isSpectrometer() ) {
                    // something connected to that port
                    // but not a spectro

                    realPort = -1;
                }

            }

            else    realPort = 0;

        } // end if (jniLibraryLoaded)...

        // Runs on every path, so the device is never left open by a test.
        closeSpectralMouse();
        return realPort;
    }  // end testSpectralMouse(int)




}       // end SpectralMouse_API
