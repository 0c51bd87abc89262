/*
 * Background thread that polls a serial port, keeps only line feed, carriage return and byte
 * values 32 to 122, and collects them into lines. Each finished non-empty line has its terminator
 * replaced by a NUL and is passed with its length to SpectralMouse_API.TransferToNativeLibrary.
 * The loop runs until stopRunning is set and logs any exception without stopping.
 */
import Serialio.SerialPortLocal;

import java.io.IOException;

class TermRcvTask extends Thread
{
    SerialPortLocal p;
    volatile boolean stopRunning = false;
    StringBuffer lineBuf = new StringBuffer(SpectralMouse_API.MAX_BUFLINE_LEN);
    
    TermRcvTask(SerialPortLocal p) throws IOException
    {
        // A port still reporting number -1 fails construction with IOException.
        if (p.getPortNum() == -1)
            throw new IOException("TermSndTask: serial port not initialized");
        this.p = p;
    }
    
    /**
     * Anything other than 10, 13 and 32 to 122 is dropped, so bytes 123 to 126 and all other
     * control codes never reach the line buffer.
     */
    boolean IsASpectralMouseByte(byte b)
    {
        if ((b == 10) ||
            (b == 13) || 
            ((b >= 32) && (b <= 122)))
            return true;
        return false;
    }

    // Note: this code currently assumes that all output from the Spectral Mouse API ends in a <RETURN> or a <LINE FEED>
    
    public void run()
    {
        byte []rbuf = new byte[128];
        int bytesRead;
        byte curByte;
        
        stopRunning = false;
        while (stopRunning == false)
        {
            try
            {
                bytesRead = p.getData(rbuf);
                if (bytesRead > 0)
                {
                    for (int i=0; i<bytesRead; i++)
                    {
                        curByte = rbuf[i];
                        if (IsASpectralMouseByte(curByte))
                        {
                            lineBuf.append((char)curByte);
                            if ((curByte == 13) || (curByte == 10))
                            {   
                                // A terminator arriving on an empty buffer, such as the LF after a
                                // CR, leaves length 1 and is discarded: "OK\r\n" sends "OK" plus
                                // NUL with length 3, then drops the lone LF.
                                if (lineBuf.length() <= 1)
                                    lineBuf.setLength(0);
                                else
                                {
                                    lineBuf.setCharAt(lineBuf.length()-1, (char)0x00);    // replace [CR] or [LF] with null

                                    synchronized (lineBuf)
                                    {
                                        // Every character is 0 to 122, so getBytes gives one byte
                                        // per character and the byte count matches
                                        // lineBuf.length(), which includes the NUL.
                                        SpectralMouse_API.TransferToNativeLibrary(lineBuf.toString().getBytes(), lineBuf.length());    
                                        lineBuf.setLength(0);
                                    }
                                }
                            }
                        }
                    }
                }

                // The sleep runs only after a pass without an exception; an exception skips it and
                // the loop polls again at once.
                Thread.sleep(10);
            }
            catch (Exception e)
            {
                System.out.println("Error in SMTermRcvTask " + e);
                e.printStackTrace(); 
            }
        }
    }
}
