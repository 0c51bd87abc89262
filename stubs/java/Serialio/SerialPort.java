/*
 * Stand-in for the Serialio serial library, which no registry serves: the type that
 * TermSndTask writes through. SerialPortLocal is the one implementation.
 */
package Serialio;

import java.io.IOException;

public interface SerialPort {
    void putData(byte[] data) throws IOException;

    void txDrain() throws IOException;
}
