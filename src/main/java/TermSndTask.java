/*
 * Background thread that empties a shared StringBuffer onto the serial port every 5 milliseconds.
 * Producers append to charsToSend, and this task copies the buffer to bytes, clears it and writes
 * while holding the buffer's lock, so appends wait until putData and txDrain return. Only setting
 * stopRunning ends the loop; write errors and sleep interruptions are logged and polling
 * continues.
 */
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import java.io.IOException;

class TermSndTask extends Thread
{
    StringBuffer charsToSend;
    SerialPort p;
    volatile boolean stopRunning = false;
    
    /**
     * Rejects a port whose number is -1; charsToSend is the caller's buffer itself, shared with
     * the code that appends to it.
     */
    TermSndTask(SerialPortLocal p, StringBuffer charsToSend) throws IOException
    {
        if (p.getPortNum() == -1)
            throw new IOException("TermRcvTask: serial port not initialized");
        this.p = p;
        this.charsToSend = charsToSend;
    }
    
    public void run()
    {
        byte []sbuf;
        
        stopRunning = false;
        while (stopRunning == false)
        {
            try
            {
                synchronized (charsToSend)  // keep charsToSend from being modified while its data is being sent
                {
                    int numBytesToSend = charsToSend.length();
                    if (numBytesToSend > 0)
                    {
                        sbuf = new byte[numBytesToSend];
                        for (int i=0; i<numBytesToSend; i++)
                        {
                            // The cast keeps the low 8 bits of each char, so only characters 0 to
                            // 255 are sent as themselves.
                            sbuf[i] = (byte)charsToSend.charAt(i);
                        }

                        charsToSend.setLength(0);   // having set the local buffer with the contents, empty it out
                        p.putData(sbuf);
                        p.txDrain();
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("Error in SMTermSndTask " + e);
            }

            try
            {
                // This sleep has its own try, so it still runs after a failed send.
                Thread.sleep(5);
            }
            catch (InterruptedException iexc)
            {
                System.out.println("Sleep interrupted!");
            }
        }
    }
}
