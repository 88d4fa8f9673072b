package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Version;

/**
 * Tokenizer that splits only on the four characters listed in isTokenChar, so other control
 * characters, including the delimiter and marker characters, stay inside tokens.
 */
public class ZalmerioWhitespaceTokenizer extends CharTokenizer {
		 
	public ZalmerioWhitespaceTokenizer(Version matchVersion, Reader in) {
		super(matchVersion, in);		
	}

	public ZalmerioWhitespaceTokenizer(Version matchVersion, AttributeSource source,
			Reader in) {
		super(matchVersion, source, in);		
	}

	public ZalmerioWhitespaceTokenizer(Version matchVersion,
			AttributeFactory factory, Reader in) {
		super(matchVersion, factory, in);		
	}

	/**
	* Splits only on space, carriage return, line feed and tab; all other
	* characters, including other whitespace control characters, belong to tokens.
	*/
	protected boolean isTokenChar(int c) {
					
		// 13, 10 and 9 are carriage return, line feed and tab.
		return c != ' '
						&& c != 13
						&& c != 10
						&& c != 9
			; 
	}

	
}
