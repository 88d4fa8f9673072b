/*
 * Loads a gzip-compressed word list, one word per line, into a set and answers exact membership
 * queries against it. The constructor loads it at once, and init can be called again to reload
 * from the same file.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class LanguageDictionary{

    public static final String DICTIONARY_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/general/similarity/lang/en_US.gz";
    protected static final Logger log = Logger.getLogger(LanguageDictionary.class);
    protected HashSet dictionary = new HashSet();
    
    public LanguageDictionary(){
            init();
    }
    
    public void init(){
        File f = new File(DICTIONARY_FILE);
        BufferedReader br = null;
        // A new set is made before reading, so a load that fails partway keeps only the words read
        // before the error.
        dictionary = new HashSet();
        try{
            // Lines are decoded with the platform default charset because none is given.
            br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
            String word = null;
            while((word = br.readLine())!=null){
                dictionary.add(word);
            }
        }catch(Exception e){
            log.error("Failed to load dictionary file from "+f.getName(),e);
        } finally {
           if (br != null){
               try{
                    br.close();                
               } catch (IOException e) {
                    // ignore errors
               }
           }
        }
    }
    
    public boolean checkWord(String word){
        // Exact, case-sensitive lookup; if the file could not be opened the set is empty and every
        // word misses.
        return dictionary.contains(word);
    }
    
}
