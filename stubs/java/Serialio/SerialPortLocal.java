/*
 * Stand-in for the Serialio serial library, which no registry serves: an open serial port,
 * handing the real I/O on to jSerialComm. The ports named by the system property
 * Serialio.ports (comma-separated paths, e.g. a pseudo-terminal) come first in getPortList.
 */
package Serialio;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortLocal implements Serialio.SerialPort {
    private final SerialConfig config;
    private final SerialPort port;
    private int portNum = -1;

    public static String[] getPortList() throws IOException {
        List<String> names = new ArrayList<>();
        for (String name : System.getProperty("Serialio.ports", "").split(","))
            if (!name.isBlank())
                names.add(name.trim());
        for (SerialPort p : SerialPort.getCommPorts())
            if (!names.contains(p.getSystemPortPath()))
                names.add(p.getSystemPortPath());
        return names.toArray(new String[0]);
    }

    public SerialPortLocal(SerialConfig config) throws IOException {
        this.config = config;
        port = SerialPort.getCommPort(config.getPortName());
        int dataBits = config.getDataBits() + 5;
        int stopBits = config.getStopBits() == 0 ? SerialPort.ONE_STOP_BIT : SerialPort.TWO_STOP_BITS;
        port.setComPortParameters(SerialConfig.BIT_RATES[config.getBitRate()], dataBits, stopBits, config.getParity());
        if (!port.openPort())
            throw new IOException("cannot open serial port " + config.getPortName());
        portNum = config.getPort();
    }

    public SerialConfig getConfig() {
        return config;
    }

    // 0 makes getData return at once with what has arrived; otherwise it waits up to ms milliseconds
    public void setTimeoutRx(int ms) {
        int readMode = ms == 0 ? SerialPort.TIMEOUT_NONBLOCKING : SerialPort.TIMEOUT_READ_SEMI_BLOCKING;
        port.setComPortTimeouts(readMode | SerialPort.TIMEOUT_WRITE_BLOCKING, ms, 0);
    }

    public int getPortNum() {
        return portNum;
    }

    public int getData(byte[] buf) throws IOException {
        if (portNum == -1)
            return 0;
        int n = port.readBytes(buf, buf.length);
        if (n < 0)
            throw new IOException("read failed on " + config.getPortName());
        return n;
    }

    public void putData(byte[] data) throws IOException {
        if (port.writeBytes(data, data.length) != data.length)
            throw new IOException("write failed on " + config.getPortName());
    }

    // waits until the bytes written have left the port
    public void txDrain() throws IOException {
        try {
            while (port.bytesAwaitingWrite() > 0)
                Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new IOException("interrupted while draining " + config.getPortName());
        }
    }

    public void close() throws IOException {
        if (portNum != -1 && !port.closePort())
            throw new IOException("cannot close " + config.getPortName());
        portNum = -1;
    }
}
