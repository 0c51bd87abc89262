/*
 * Checks a spectrometer reached through a SpectralMouse_API object and records its state. The
 * constructor may replace the API object's firmware range, white-calibration age limit, minimum
 * library version and first product name with values from testlimits.txt. diagnose() then reads
 * those limits back from the same object to judge battery, firmware and calibration age, and
 * isSpectrometer() matches the reported product against the stored names. Both refresh the shared
 * status object first. writeToLogFile() only reads whatever status an earlier call left there and
 * appends it to log.txt.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class Diagnostic {
       /**
        * Shared instrument interface that holds both the thresholds and the status, so values the
        * constructor writes here are what every later check reads.
        */
       SpectralMouse_API     smIO;
       /**
        * Battery condition copied by diagnose(); the starting value 3 falls into that switch's
        * default branch like any code other than 1 or 2.
        */
       int             battCond = SpectralMouse_API.SpectralMouseInfo.UNKNOWN;
 
       // Reads the diagnostic thresholds from 'testlimits.txt' when the instrument
       // is connected. Parameters missing from the file keep their current values.
       //
       // The parameter file looks like the following example:
       //
       //  Number_Days_Allowed_since_White_Cal    7
       //  Minimum_Firmware_Version    1.12
       //  Maximum_Firmware_Version    6.20
       //  Product_Name_stored_in_Spectrometer    ESXXXX_
       //  Minimum_Shared_Library                  3
       //
       
       public Diagnostic(SpectralMouse_API smIO) {
             String       tmp;
 
             this.smIO = smIO;
             
             // A port number above zero is treated as a connected instrument; otherwise the file
             // is never opened and the compiled limits stay in force.
             boolean opened = (smIO.SpectralMouseStatus.port > 0 );
 
             File diagFile = new File("testlimits.txt");
             FileInputStream fin = null;
 
             // Each holds the whole trimmed line for one parameter, or stays null when the file
             // lacks it, in which case that parameter is not parsed.
             String minFirmString = null;
             String maxFirmString = null;
             String maxWhiteDaysString = null;
             String lib = null;
             String productName = null;
             // Working copies start from the API's current values, so a numeric parameter absent
             // from the file is written back unchanged.
             float  minimumFirmware = smIO.minimumFirmware;
             float  maximumFirmware = smIO.maximumFirmware;
             float  maxWhiteDays    = smIO.maxWhiteDays;
             int    minLibVersion = smIO.minLib;
             // Unlike the numeric limits, this does not start from the API's value, so a
             // successful read without a product line sets es1000Name1 to this text.
             String es1000Name  = "SpectralMouse";

             Vector strings = new Vector(10,10);

             // compiled defaults are used unless we override them from a file (jumbled string being meaningless
             // will revert to the default) - if no file, use the compiled defaults.
             if(opened == true) {
                try {
                     fin = new FileInputStream(diagFile);
                } catch( FileNotFoundException fnf ) {
                     System.out.println("Diagnostic parameter file 'testlimits.txt' not present");
                     // Clearing the flag makes every later stage skip, leaving all API values
                     // untouched.
                     opened = false;
                }
             }
 
             // if the instrument is connected, collect the threshold lines from the file
             if(opened == true) {
                System.out.println("Reading Diagnostic thresholds from 'testlimits.txt'");
                try (BufferedReader br = new BufferedReader(new InputStreamReader(fin))) {
                    String string = br.readLine();
                    while(string != null) {
                       String temp = string.trim();
                       // Lines are stored trimmed, so indentation before a parameter name does not
                       // stop the prefix match below.
                       strings.addElement(temp);
                       string = br.readLine();
                    }
                    // The match is by prefix and later lines overwrite earlier ones, so with two
                    // firmware minimum lines, 1.10 then 1.12, the value 1.12 is used.
                    for(int i = 0; i < strings.size(); i++) {
                       tmp = (String)strings.elementAt(i);
                       if(tmp.startsWith("Minimum_Firmware_Version") == true)
                          minFirmString = tmp;
                       if(tmp.startsWith("Maximum_Firmware_Version") == true)
                          maxFirmString = tmp;
                       if(tmp.startsWith("Number_Days_Allowed_since_White_Cal") == true)
                          maxWhiteDaysString = tmp;
                       if(tmp.startsWith("Minimum_Shared_Library") == true)
                          lib = tmp;
                       if(tmp.startsWith("Product_Name_stored_in_Spectrometer") == true)
                          productName = tmp;
                    }
                }
                
                catch (IOException ioe) {
                    opened = false;
                    System.out.println("diagnostic file error in reading lines");
                } catch (Exception e) {
                   // keep default values
                    opened = false;
                }
             }

            if(opened == true) {
               try {
                  if(minFirmString != null) {
                     // StringTokenizer splits on whitespace. The first token is the name and the
                     // second the value; any further tokens are ignored. A line holding only the
                     // name throws NoSuchElementException. Example: "Minimum_Firmware_Version
                     // 1.12" yields 1.12f.
                     StringTokenizer st = new StringTokenizer(minFirmString);
                     st.nextToken();    // skip the parameter name
                     String value = st.nextToken();
                     minimumFirmware = new Float(value).floatValue();
                  }
                  if(maxFirmString != null) {
                     StringTokenizer st = new StringTokenizer(maxFirmString);
                     st.nextToken();
                     String value = st.nextToken();
                     maximumFirmware = new Float(value).floatValue();
                  }
       
                  if(maxWhiteDaysString != null) {
                     StringTokenizer st = new StringTokenizer(maxWhiteDaysString);
                     st.nextToken();
                     String value = st.nextToken();
                     maxWhiteDays    = new Float(value).floatValue();
                  }
                 
                  if(lib != null) {
                     StringTokenizer st = new StringTokenizer(lib);
                     st.nextToken();
                     String value = st.nextToken();
                     // Parsed as an integer, so a value such as "3.0" throws NumberFormatException
                     // and the generic handler below discards the whole file.
                     minLibVersion   = new Integer(value).intValue();
                  }
    
                  if(productName != null) {
                     StringTokenizer st = new StringTokenizer(productName);
                     st.nextToken();
                     // Kept as text; a name containing spaces keeps only its first word.
                     es1000Name = st.nextToken();
                  }
                  
                  // debug: print values to screen
                  System.out.println("minimum firmware: " + minimumFirmware);
                  System.out.println("maximum firmware: " + maximumFirmware);
                  System.out.println("max white days: " + maxWhiteDays); 
                  System.out.println("min shared library: " + minLibVersion);
                  System.out.println("product name: " + es1000Name);
               }
               catch(NoSuchElementException nse) {    // generally means the line was jumbled up...
                  // Any parse failure discards every value from the file, including ones already
                  // parsed, because copying to the API happens only in the last step.
                  opened = false;
                  System.out.println("diagnostic file error in parsing lines");
               } catch (Exception e) {
                  opened = false;
                  System.out.println("diagnostic file error in parsing lines");
               }
            }

            if(opened == true) {
               // All five values are written back together, and only when reading and parsing both
               // succeeded.
               smIO.minimumFirmware = minimumFirmware;
               smIO.maximumFirmware = maximumFirmware;
               smIO.maxWhiteDays    = maxWhiteDays;
               smIO.minLib          = minLibVersion;
               smIO.es1000Name1     = es1000Name;
               System.out.println("successfully read Diagnostic thresholds");
            } else {
               System.out.println("could not read Diagnostic thresholds: default values used if instrument is connected");
            }
       }
 
       // Returns a code for the combination of failed checks, or -1 if the
       // instrument passed the status diagnostic.
       public int diagnose() {
             // Each flag is 0 or 1; the four together select the return code below.
             int    lowBat    = 0;
             int    noBat     = 0;
             int    firmBad    = 0;
             int    whiteTooOld= 0;
 
             // first we retrieve the status from the Spectrometer.
             if(smIO.getStatus() == false)
                System.out.println("Unable to retrieve some info from Spectrometer");
            
             // A failed getStatus is only reported, so the checks below use whatever the status
             // object already held.
             battCond = smIO.SpectralMouseStatus.batteryCondition;
             System.out.println("Performing Instrument Status diagnostic");
       
             // first we check for bad battery.
             switch( battCond ) {
                   // Only codes 1 and 2 set a flag, and a single switch sets at most one, so
                   // lowBat and noBat are never both 1.
                   case SpectralMouse_API.SpectralMouseInfo.LOW_VOLTAGE:
                         lowBat = 1;
                         break;
                   case SpectralMouse_API.SpectralMouseInfo.NO_CHARGE:
                         noBat = 1;
                         break;
                   default:
                         break;
             }
             // then we check (number compare) for earlier/newer firmware versions, so "10.0" is
             // above 6.2 and "6.20" equals it; text that is no number, such as "unknown", is bad.
             String firmwareVer  = smIO.SpectralMouseStatus.firmwareVerStr;
             try {
                  float firmware = Float.parseFloat(firmwareVer);
                  if(firmware < smIO.minimumFirmware)
                       firmBad = 1;
                  // A version equal to the maximum passes.
                  if(firmware > smIO.maximumFirmware)
                       firmBad = 1;
             } catch (NumberFormatException nfe) {
                  firmBad = 1;
             }
       
             // check white calibration validity
             Date       today = new Date();
             // Difference in milliseconds between now and the stored white calibration time.
             long       diffMillis = today.getTime() - smIO.SpectralMouseStatus.whiteCalDate.getTime();  
             // Dividing by 86,400,000 gives fractional days, e.g. 36 hours becomes 1.5.
             double     diffDays = diffMillis/(24.0 * 60*60*1000);  // hours is 24 minutes is 60 seconds is 60 millis is 1000
 
             System.out.println("Number of days since last white cal: " + diffDays);
             // The comparison is strict, so with a limit of 7 an age of exactly 7.0 days passes
             // and 7.01 fails.
             if (smIO.maxWhiteDays < diffDays) {
                   whiteTooOld = 1;
             }
 
             // Codes 1 to 4 are single failures and need every other flag clear; codes 5 to 11 are
             // the pairs and triples.
             if(lowBat == 1 && noBat == 0 && firmBad == 0 && whiteTooOld == 0)
                   return(1);     // low battery
             
             if(lowBat == 0 && noBat == 1 && firmBad == 0 && whiteTooOld == 0)
                   return(2);     // no battery
               
             if(lowBat == 0 && noBat == 0 && firmBad == 1 && whiteTooOld == 0)
                   return(3);     // wrong firmware version
 
             if(lowBat == 0 && noBat == 0 && firmBad == 0 && whiteTooOld == 1)
                   return(4);     // white calibration too old
 
             // combinations of failed checks
             if(lowBat == 1 && noBat == 0 && firmBad == 1 && whiteTooOld == 0)
                   return(5);

             if(lowBat == 1 && noBat == 0 && firmBad == 0 && whiteTooOld == 1)
                   return(6);
            
             if(lowBat == 1 && noBat == 0 && firmBad == 1 && whiteTooOld == 1)
                   return(7);
 
             if(lowBat == 0 && noBat == 1 && firmBad == 1 && whiteTooOld == 0)
                   return(8);
 
             if(lowBat == 0 && noBat == 1 && firmBad == 0 && whiteTooOld == 1) 
                   return(9);
 
             if(lowBat == 0 && noBat == 1 && firmBad == 1 && whiteTooOld == 1)
                   return(10); 
                      
             if(lowBat == 0 && noBat == 0 && firmBad == 1 && whiteTooOld == 1)
                   return(11);
 
             // Reached only when all flags are 0, since the eleven tests above cover every other
             // mix that the battery switch allows.
             return(-1);  // instrument passed Status Diagnostic.
       }
       
       /**
        * Refreshes device data, then accepts the device when its product string equals either
        * stored name, ignoring case. The first name may have been set by the constructor.
        */
       boolean isSpectrometer() {
             smIO.getDeviceData();
             System.out.println("Connecting to product: "+smIO.SpectralMouseStatus.productStr);

             if( (smIO.es1000Name1.equalsIgnoreCase(smIO.SpectralMouseStatus.productStr)== true)
                || (smIO.es1000Name2.equalsIgnoreCase(smIO.SpectralMouseStatus.productStr)== true) )
                   return(true);
   
             return(false);
       }
 
       // Appends the current instrument status to the log text file.
       void  writeToLogFile() throws IOException {
             String       tmp = null;
             System.out.println("Writing status info to log.txt");
             File logFile = new  File("log.txt");
             // Append mode adds each record after earlier ones and creates the file if absent. It
             // uses only the bare file name, so the file is in the working directory.
             FileOutputStream fout = new FileOutputStream(logFile.getName(),true);
             try {
             Calendar today = Calendar.getInstance();
             // A leading newline separates this record from the previous one.
             fout.write("\nLOG\t".getBytes());
 
             // Calendar months are zero-based, so 0 gives JAN and 11 gives DEC. The spaces around
             // each name separate it from the day and year.
             switch(today.get(Calendar.MONTH)) {
                   case 0:     tmp = " JAN ";
                               break;
                   case 1:     tmp = " FEB ";
                               break;
                   case 2:     tmp = " MAR ";
                               break;
                   case 3:     tmp = " APR ";
                               break;
                   case 4:     tmp = " MAY ";
                               break;
                   case 5:     tmp = " JUN ";
                               break;
                   case 6:     tmp = " JUL ";
                               break;
                   case 7:     tmp = " AUG ";
                               break;
                   case 8:     tmp = " SEP ";
                               break;
                   case 9:     tmp = " OCT ";
                               break;
                   case 10:    tmp = " NOV ";
                               break;
                   case 11:    tmp = " DEC ";
                               break;
                   default:    tmp = "     ";
                               break;
             }
             
             String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
             // Single-digit days are zero-padded, e.g. 5 becomes "05".
             if(day.length() < 2)
                   day = "0"+day;
             
             // Day, month abbreviation and year, e.g. day 5 in month index 2 gives "05 MAR "
             // followed by the year.
             String datetime = day + tmp + String.valueOf(today.get(Calendar.YEAR));
             fout.write(datetime.getBytes());

             // The leading space makes this at least two characters, so hour 9 is written as " 9"
             // and the padding below does not apply.
             tmp = String.valueOf(" "+today.get(Calendar.HOUR_OF_DAY));
             if(tmp.length() < 2)
                tmp = "0"+tmp;
             // Minutes are padded to two digits, e.g. 7 becomes "07", and the line ends after
             // them.
             String mins = String.valueOf(today.get(Calendar.MINUTE));
             if(mins.length() < 2)
                mins = "0" + mins;

             tmp = tmp + ":" + mins + "\n";  
             fout.write(tmp.getBytes());

             // Each status field goes on its own line as a tag, a tab and the value.
             tmp = "PROD\t" + smIO.SpectralMouseStatus.productStr + "\n";
             fout.write(tmp.getBytes());
 
             tmp = "MODEL\t" + smIO.SpectralMouseStatus.modelStr + "\n";  
             fout.write(tmp.getBytes());

             tmp = "S/N\t" + smIO.SpectralMouseStatus.serialNumberStr + "\n";  
             fout.write(tmp.getBytes());

             tmp = "HWVER\t" + smIO.SpectralMouseStatus.hardwareVerStr + "\n";  
             fout.write(tmp.getBytes());

             tmp = "FWVER\t" + smIO.SpectralMouseStatus.firmwareVerStr + "\n";  
             fout.write(tmp.getBytes());

             tmp = "LIBVER\t" + smIO.SpectralMouseStatus.libraryVerStr + "\n";  
             fout.write(tmp.getBytes());

             // Builds bit rate, a space, data bits, a parity letter and stop bits, e.g. 9600, 8,
             // parity 0 and 1 give "9600 8N1"; unknown parity codes show "?".
             String sub = Integer.toString(smIO.SpectralMouseStatus.bitRate);
             tmp = sub;
             sub = Integer.toString(smIO.SpectralMouseStatus.dataBits);
             tmp = tmp + " " + sub;
             switch( smIO.SpectralMouseStatus.parity ) {
                   case 0:    // none
                         tmp = tmp + "N"; 
                         break;
                   case 1:    // odd
                         tmp = tmp + "O";
                         break;
                   case 2:    // even
                         tmp = tmp + "E";
                         break;
                   default:
                         tmp = tmp + "?";
             }
        
             sub = Integer.toString(smIO.SpectralMouseStatus.stopBits);
             tmp = tmp + sub;
             tmp = "CONN\t" + tmp + "\n";
             fout.write(tmp.getBytes());

             String port = "unknown";
             
             try {
                // The status port is one-based, so port 1 reads portList[0]; an IOException from
                // getPorts leaves "unknown".
                String[] portList = smIO.getPorts( );
                if (smIO.SpectralMouseStatus.port > 0)
                   port = portList[smIO.SpectralMouseStatus.port - 1];
                else
                   port = "unknown";
             } catch (IOException e) {
                port = "unknown";
             }

             tmp = "PORT\t" + port + "\n";
             fout.write(tmp.getBytes());

             // Condition codes 0 to 2 get names; any other code is logged as unknown.
             switch (smIO.SpectralMouseStatus.batteryCondition) {
                   case SpectralMouse_API.SpectralMouseInfo.FULL_VOLTAGE:
                         tmp = "Full Charge";
                         break;
                   case SpectralMouse_API.SpectralMouseInfo.LOW_VOLTAGE:
                         tmp = "Low Charge";
                         break;
                   case SpectralMouse_API.SpectralMouseInfo.NO_CHARGE:
                         tmp = "No Charge";
                         break;
                   default:
                         tmp = "unknown";
                         break;
             }

             tmp = "BATTST\t" + tmp + "\n";
             fout.write(tmp.getBytes());
 
             sub = Integer.toString(smIO.SpectralMouseStatus.lifetimeSampleCount);
             tmp = "LIFECT\t" + sub + "\n";
             fout.write(tmp.getBytes());

             sub = Integer.toString(smIO.SpectralMouseStatus.batterySampleCount);
             tmp = "BATTCT\t" + sub + "\n";
             fout.write(tmp.getBytes());

             // A date at or before the epoch is logged as unknown; otherwise Date.toString formats
             // it.
             if(smIO.SpectralMouseStatus.factoryCalDate.getTime() > 0)
                  tmp = smIO.SpectralMouseStatus.factoryCalDate.toString();
             else
                  tmp = "unknown";
 
             tmp = "FACCAL\t" + tmp + "\n";
             fout.write(tmp.getBytes());
 
             if(smIO.SpectralMouseStatus.whiteCalDate.getTime() > 0)
                   tmp = smIO.SpectralMouseStatus.whiteCalDate.toString();
             else
                   tmp = "unknown";

             tmp = "WHCAL\t" + tmp + "\n";
             fout.write(tmp.getBytes());
             } finally {
                   fout.close();
             }
       }
}
