/*
 * Sets up delimited text output as comma-separated values in .csv files, with every value quoted.
 */
package zalmerio.eye.data.transform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CSVTransformer extends DelimitedTextTransformer {
              
  
    public CSVTransformer() {
        super();
        setFilePostFix(".csv");
        setDelimiter(",");
        // Embedded quotes are doubled, so a"b becomes "a""b" once wrapped.
        strReplacments.put("\"","\"\"");
        setPreValue("\"");
        setPostValue("\"");        
    }
    
    public void setConfiguration(Element elem) {
    }
    
    public Element getConfiguration(Document doc) {
    	return null;
    }                    
   
}
