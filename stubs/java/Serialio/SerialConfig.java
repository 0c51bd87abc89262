/*
 * Stand-in for the Serialio serial library, which no registry serves: the settings of one
 * port, in the codes that SpectralMouse_API.getStatus decodes.
 */
package Serialio;

import java.io.IOException;
import java.util.Arrays;

public class SerialConfig {
    // bits per second for each bit-rate code; code 1 has no rate of its own
    static final int[] BIT_RATES = {110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400};

    private final String portName;
    private int bitRate = 9;
    private final int dataBits = 3;   // 8 bits
    private final int parity = 0;     // none
    private final int stopBits = 0;   // 1 stop bit

    public SerialConfig(String portName) {
        this.portName = portName;
    }

    String getPortName() {
        return portName;
    }

    public void setBitRate(int code) {
        bitRate = code;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParity() {
        return parity;
    }

    public int getStopBits() {
        return stopBits;
    }

    // the port's 1-based place in SerialPortLocal.getPortList(), 0 when it is not listed
    public int getPort() throws IOException {
        return Arrays.asList(SerialPortLocal.getPortList()).indexOf(portName) + 1;
    }
}
