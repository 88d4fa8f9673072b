/*
 * Holds a regular expression, by default one word run with optional leading and trailing digits,
 * that configuration can replace. setConfiguration first lets the base filter read id, name and
 * classKey. incrementToken returns false on every call.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ZalmerioPatternTokenFilter extends ZalmerioTokenFilter {

	public static final String PATTERN = "pattern";

	public ZalmerioPatternTokenFilter() {
		super();
	}

	public ZalmerioPatternTokenFilter(TokenStream in) {
		super(in);
	}

	Pattern p = Pattern.compile("[0-9]*\\w+[0-9]*");

	public boolean incrementToken() throws IOException {

		return false;

	} // incrementToken
	
	
	public Element getConfiguration (Document doc) {
		return null;
	}
	
	
	public void setConfiguration (Element elem) {
		super.setConfiguration(elem);
		
		String pattern = elem.getAttribute(PATTERN);
		// An absent or empty pattern attribute keeps the current expression.
		if ( pattern != null && !pattern.equals("") ) {			
			p = Pattern.compile(pattern);
		}		
	}

}
