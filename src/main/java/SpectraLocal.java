/*
 * Reads a language code from lang.pref, sets the JVM default locale to a matching language and
 * country, and caches the resulting default language for getLocalLanguage(). Until refresh() runs,
 * getLocalLanguage() returns "en".
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

// Sets the default locale from the language given in 'lang.pref'
public class SpectraLocal {
    
    /**
     * Set by refresh() from the default locale, even when the file is missing and the OS locale
     * stays in effect.
     */
    static String language = "en";

    public static String getLocalLanguage() {
       return(language);
    }
    
    public static void refresh() {
       String  tmp =  null;
       String  lang = null;

       File    langFile = new File("lang.pref");
       FileInputStream  fin=null;

       // An unreadable or absent file leaves the default locale as the OS set it.
       if (langFile.canRead() == true) {
       	  try {
          fin = new FileInputStream(langFile);
          System.out.println("Reading language from 'lang.pref'");
		  } catch (FileNotFoundException fnf) {}

          try (InputStreamReader in = new InputStreamReader(fin);
			 BufferedReader br = new BufferedReader(in)) {
			  
			 lang = br.readLine();
			 // Only the first line is read, and the code is the text after its first nine
			 // characters; a line of exactly nine characters yields an empty code that matches no
			 // branch.
			 if (lang == null || lang.length() < 9)
			    throw new IOException("lang.pref line too short");
			 tmp = lang.substring(9);   // skip the 9-character prefix
			 System.out.println("lang.pref file language: " +tmp);
             // An unrecognised code leaves the default locale unchanged, and exact matching means
             // a trailing space also fails.
             if (tmp.equals("fr"))
			    Locale.setDefault(new Locale("fr", "FR"));
			 else if (tmp.equals("nl")){
			  	Locale.setDefault(new Locale("nl", "NL"));
			 }
             else if (tmp.equals("it")){
			  	Locale.setDefault(new Locale("it", "IT"));
			 }
             else if (tmp.equals("de")){
			  	Locale.setDefault(new Locale("de", "DE"));
			 }
			 else if (tmp.equals("pt")){
			  	// Portuguese is mapped to Brazil rather than Portugal.
			  	Locale.setDefault(new Locale("pt", "BR"));
			 }
			 else if (tmp.equals("es")){
			  	Locale.setDefault(new Locale("es", "ES"));
			 }
			 else if (tmp.equals("ja")){
			  	Locale.setDefault(new Locale("ja", "JP"));
			 }
			 else if (tmp.equals("en")) {
			  	Locale.setDefault(new Locale("en", "US"));
			 }
		  } catch (IOException i) {
		     System.out.println("error reading lang.pref file - using OS locale");
		  }
       }
       else {
           System.out.println("Cannot find a lang.pref file - using OS locale");
	   }

	    // remember the language of the default locale
	   language = Locale.getDefault().getLanguage();
    }        
}
