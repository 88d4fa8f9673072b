/*
 * Configures the delimited-text writer to split fields with a tab character and keeps no
 * configuration of its own.
 */
package zalmerio.eye.data.transform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TabDelimTransformer extends DelimitedTextTransformer {
	public TabDelimTransformer() {
		super();
		char tab = '\t';
		setDelimiter(String.valueOf(tab));
	}
	public void setConfiguration(Element elem){
		
	}
	public Element getConfiguration(Document doc){
		return null;
	}

}
