/*
 * Turns a pattern string into a linked chain of converters, one for each run of literal text and
 * one for each {type[:column], format} field. parse hands the stored pattern to applyPattern,
 * which scans it one character at a time while switching between a literal state and a field
 * state. Each finished piece goes to addToList(key, data), which resolves the key to a converter,
 * sets its column and data, and appends it through the base class list. A failure anywhere in the
 * scan is rethrown as a ZalmerioParserException that carries the pattern with the failing span
 * marked in HTML.
 */
package zalmerio.eye.admin.parsers;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class DefaultZalmerioParser extends ZalmerioParser{
	static Logger log = Logger.getLogger(DefaultZalmerioParser.class);	
	private final static int LITERAL_STATE = 0;
	private final static int CONVERTER_STATE = 1;	
		
	protected String pattern;
	
	public DefaultZalmerioParser(String pattern){
		this.pattern = pattern;
	}
	
	@Override
	public void parse() throws ZalmerioParserException {
		applyPattern(pattern);			
		
	}
	
	/**
	 * Splits the pattern into literal text and {type[:column], format}
	 * fields and adds a converter for each of them to the list
	 * 
	 * @param pattern
	 */
    protected  void applyPattern(String pattern) throws ZalmerioParserException{
    	// Index 0 collects the field's type[:column] text and index 1 collects its format; part
    	// selects which of the two receives characters.
    	StringBuffer[] segments = new StringBuffer[2];

        for (int i = 0; i < segments.length; i++) {
            segments[i] = new StringBuffer();
        }

        int part = 0;
        int formatNumber = 0;
        boolean inQuote = false;
        // Only reaches a nonzero value after a '{' has been accepted inside a field, so while it
        // is zero a '}' closes the current field.
        int braceStack = 0;
        int state = LITERAL_STATE;
        StringBuffer currentLiteral = new StringBuffer();
        // Start of the piece being scanned; the error message underlines the text from here
        // through the failing character.
        int lastFinishedPart = 0;
        int i = 0;
        try{
	        for (; i < pattern.length(); ++i) {
	            char ch = pattern.charAt(i);

	            if (state == LITERAL_STATE) {
	                // Handle literal pattern data.
	                if (ch == '\'') {
	                    // Check for "''" indicating a literal quote
	                    if ((i + 1) < pattern.length()
	                            && (pattern.charAt(i + 1) == '\'')) {
	                        // Two quotes in a row become one literal quote, and i skips the second
	                        // so it is not read as a toggle.
	                        currentLiteral.append(ch);
	                        i++;
	
	                        continue;
	                    }
	
	                    // Toggle state
	                    inQuote = !inQuote;
	
	                    continue;
	                } else if ((ch == '{') && !inQuote) {
	                    // A quote toggle carries over between states, so a '{' inside a quoted
	                    // literal stays text and does not open a field.
	                    state = CONVERTER_STATE;
	
	                    if (currentLiteral.length() > 0) {
	                    	addToList("literal", currentLiteral.toString());                        
	                                               
	                        currentLiteral.setLength(0);
	                        // Moves only when literal text was flushed, so a field that directly
	                        // follows another field keeps the previous field's end as its start.
	                        lastFinishedPart = i;
	                    }
	
	                    continue;
	                }
	
	                currentLiteral.append(ch);
	
	                continue;
	            }
	
	            // In "Converter" state - parsing the pattern
	            // Are we inside something we should treat as literal data
	            // Is this a quotes mark?
	            if (inQuote) {
	                // Inside a field, quotes stay in the collected text, so a date format such as
	                // 'T' reaches the converter with its quotes.
	                segments[part].append(ch);
	
	                if (ch == '\'') {
	                    // We encoutered the closing quotes
	                    inQuote = false;
	                }
	
	                continue;
	            }
	
	            // Check if this is a quotes mark - The quotes should have
	            // the same handling as a regualr lieteral because in some
	            // cases it takes part of the date format
	            if (ch == '\'') {
	                // We encountered the opening quotes
	                inQuote = true;
	
	                segments[part].append(ch);
	
	                continue;
	            }
	
		        // Check if there is an inner pattern
	
	            if (ch == '{') {
	                // Because braceStack is zero here, an unquoted '{' inside a field raises this
	                // error; a brace wanted in a format has to be quoted.
	                if (braceStack == 0) {
	                	// An opening brace inside a field is not allowed
	                	throw new ZalmerioParserException("There are too many open braces");
	                }
	
	                braceStack++;
	                segments[part].append(ch);
	
	                continue;
	            }
	
	            if (ch == '}') {
	                if (braceStack == 0) {
	                    // It is the end of the pattern
	                    part = 0;
	                    state = LITERAL_STATE;
	
	                    // With pattern "{date, dd/MM/yyyy}" the key is "date" and the data is
	                    // "dd/MM/yyyy"; only the data is trimmed here, and addToList trims the
	                    // key.
	                    addToList(segments[0].toString(), segments[1].toString().trim());
	                    
	                    for (int j = 0; j < segments.length; ++j) {
	                        segments[j].setLength(0);
	                    }
	
	                    formatNumber++;
	                    lastFinishedPart = i;
	                } else {
	                    braceStack--;
	                    segments[part].append(ch);
	                }
	
	                continue;
	            }
	
	            // Only the first comma splits type from format, so "{date, dd/MM/yyyy hh:mm:ss,
	            // SSS}" gives the format "dd/MM/yyyy hh:mm:ss, SSS".
	            if ((ch == ',') && (part < 1)) {
	                part++;
	
	                continue;
	            }
	
	            segments[part].append(ch);
	        }
	
	        // Flushes literal text that follows the last field; a field still open at the end of
	        // the pattern is never passed to addToList.
	        if (currentLiteral.length() > 0) {
	        	addToList("literal",currentLiteral.toString());
	            lastFinishedPart = pattern.length();
	        }
    	}
    	catch(Exception e){
    		log.error("Failed to parse pattern" + pattern, e);
    		String message = e.getMessage() + "<BR>\n";
    		// For example, a bad field starting at index 5 and failing at index 9 underlines
    		// pattern characters 5 through 9 and shows the rest unchanged around them.
    		message += "Please check pattern: <BR>" + pattern.substring(0,lastFinishedPart) + "<B><U>" + 
    						pattern.substring(lastFinishedPart,i+1) + "</U></B>" + pattern.substring(i+1,pattern.length());
    		ZalmerioParserException exc = new ZalmerioParserException(message, e);
    		exc.setStartErrorIndex(lastFinishedPart);
    		exc.setEndErrorIndex(i+1);
    		exc.setError(e.getMessage());
    		exc.setPattern(pattern);
    		throw exc;    		
    	}
    }	
    
    /**
     * An empty key, as in "{}", becomes "string". A key such as "string:user" yields the type
     * "string" and the column "user". A colon at index 0 is not treated as a separator.
     */
    protected void addToList(String key, String pattern) throws ZalmerioParserException{
    	
    	if (key == null || (key=key.trim()).length() == 0){
    		key = "string";
    	}
    	
    	String colName = null;
		int index  = key.indexOf(":");
		if (index > 0){
			colName = key.substring(index+1).trim();
			key = key.substring(0,index);
		}
		
    	// Resolves the type name through the base class map; a name that is not in the map is
    	// tried as a class name.
    	ZalmerioConverter converter = getConverterByKey(key);    	
    	if (converter == null){
    		throw new ZalmerioParserException("Illegal field type - " + key.toLowerCase());
    	}
    	
    	try{
    		if (colName != null && colName.length() > 0){
    			converter.setColumnName(colName);
    		}
    		converter.setData(pattern);
    	}
    	catch(Exception e){
    		// Any failure in setColumnName or setData is reported as an illegal pattern, and the
    		// original cause is not attached.
    		throw new ZalmerioParserException("Illegal pattern - " + pattern + " for field " + key);
    	}
    	addToList(converter);
    }
    
    /**
     * Parses a sample pattern with four fields separated by single spaces and prints the chain
     * from its head in both forms; a parse error prints only the message.
     */
    public static void main(String[] args) {
		try{
			DefaultZalmerioParser p = new DefaultZalmerioParser("{date, dd/MM/yyyy hh:mm:ss, SSS} {} {priority,DEBUG;INFO;WARN;ERROR} {string}");
			p.parse();
			System.out.println(p.getHead().getPatternToEnd());
			System.out.println(p.getHead().getZalmerioPatternToEnd());
			
		}
		catch(ZalmerioParserException e){
			System.out.println(e.getMessage());
			
		}
	}
}
