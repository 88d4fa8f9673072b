package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;

/**
 * Splits each incoming term at a delimiter, turns the number before it into a big-endian payload,
 * and tracks column and record markers so that the record end token carries a packed record
 * payload.
 */
public class RecordPayloadTokenFilter extends TokenFilter {

	/**
	 * U+FFFF is a Unicode noncharacter, so it should not clash with ordinary log text used as a
	 * delimiter.
	 */
	public final static char DEFAULT_DELIMITER = '\uFFFF';	
	protected char delimiter = DEFAULT_DELIMITER;	
	

	protected CharTermAttribute termAtt;
	protected char[] termChars;
	protected int termCharsLength = 0;
	protected int termCharsPos = 0;
	protected PayloadAttribute payAtt;
	
	protected int totalTokenNumber = 0;
	protected int rowTokenNumber = 0;
	protected ArrayList columns = new ArrayList();
	protected int recTimeDiff = -1;
	protected int bytesForRecordPayload = 0;
	
	protected static final Logger log = Logger.getLogger(RecordPayloadTokenFilter.class);
	protected SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();
	
	public RecordPayloadTokenFilter(Version matchVersion, TokenStream input) {
		this(matchVersion, input, DEFAULT_DELIMITER);
	}

	public RecordPayloadTokenFilter(Version matchVersion, TokenStream input, char delimiter) {
		super(input);
		
		termAtt = addAttribute(CharTermAttribute.class);
		payAtt = addAttribute(PayloadAttribute.class);
		
		this.delimiter = delimiter;
	}
	
	protected byte [] lastPayloadBytes = null;
	/**
	 * Simpler variant that nothing in this class calls; incrementToken uses incrementToken0
	 * instead.
	 */
	public boolean _incrementToken() throws IOException {
		// return the next token from the inner TokenStream
		// add into attribute current payload - record time difference
		// save time difference to add to the next row
		
		boolean result = false;
		if (input.incrementToken()) {
			char [] buffer = termAtt.buffer();
			int length = termAtt.length();
			
			boolean seen = false;
			String payloadStr = null;
			int i = 0;
			
			// scan buffer to find field delimiter
			for (i = 0; i < length; i++) {
				if (buffer[i] == delimiter) {
					seen = true;
					break;
				}
			} // for
			
			// a token without delimiter reuses the last payload, if there is one
			if ( seen || lastPayloadBytes != null ) {			
				
				// if delimiter is found update payload based on the value before delimiter
				if ( seen ) {
				
				    // compute payload bytes based on payload value
					byte [] bytes = null;					
										
					payloadStr = new String(buffer, 0, i);
					
					int pos = Integer.parseInt(payloadStr);
					
					// Values below 0xFF fit in one byte; 255 itself takes two. Negative values
					// also land here and keep only their low byte.
					if ( pos < 0xFF ) {						
						bytes = new byte[1];
						bytes[0] = (byte) (pos);			
					} 
					else if ( pos < 0x10000 ) {							
						bytes = new byte[2];
						bytes[0] = (byte) (pos >> 8);
						bytes[1] = (byte) (pos);					
					} 
					else if ( pos < 0x1000000 ) {							
						bytes = new byte[3];
						bytes[0] = (byte) (pos >> 16);
						bytes[1] = (byte) (pos >> 8);				
						bytes[2] = (byte) (pos);										
					}
					else {
						bytes = new byte[4];			
						bytes[0] = (byte) (pos >> 24);
						bytes[1] = (byte) (pos >> 16);
						bytes[2] = (byte) (pos >> 8);				
						bytes[3] = (byte) (pos);										
					}
					
					lastPayloadBytes = bytes;
					
				} // if
				
				BytesRef payload = new BytesRef(lastPayloadBytes);				
				payAtt.setPayload(payload);
					
				// update token based on the value after delimiter if delimiter is found
				if ( seen ) {
					termAtt.copyBuffer(buffer, i + 1, length - (i + 1));					
				}		
				else {
					termAtt.copyBuffer(buffer, 0, length);
				}
			}
			else {
				payAtt.setPayload(null);
			}


			result = true;
		} // if	
		
		return result;
	} // _incrementToken
	
	
	
	
	
	/**
	 * Empty terms can arise when a marker fills a whole slice or a column block has no content;
	 * they are skipped so that consumers never see zero-length terms.
	 */
	public boolean incrementToken() throws IOException {
		
		// return the next token from the inner TokenStream
		// add into attribute current payload - record time difference
		// save time difference to add to the next row
		
		boolean result = false;			

		// skip empty tokens until a non-empty one is found or there are no more tokens
		while ( ( result = incrementToken0() ) 
				&& termAtt.length() <=0 
		);
		
		return result;
	} // incrementToken
	
	
	protected boolean recTimeDiffSeen = false;
	/**
	 * Emits one slice of the current term per call, resuming at termCharsPos until the copied term
	 * is used up, and only then reads the next token from input.
	 */
	public boolean incrementToken0() throws IOException {
		
		boolean result = false;
		if (   ((termChars != null) && (termCharsPos < termChars.length)) 
				|| input.incrementToken()) {
		
			// another token has been read or loop is not finished scanning tokenizer internal buffer
			boolean searchForDelimiter = false;
			
			// a new token was read, copy its characters for scanning
			if ( (termChars == null) || (termCharsPos >= termChars.length) ) {
				// save values
				updateTermChars();
				
				searchForDelimiter = true;
			}
			
			char [] buffer = termChars;
			int length = termCharsLength;
			
			boolean seen = false;
			String payloadStr = null;
			int lastTermPos = termCharsPos;
			int i = termCharsPos;
			
			// scan buffer to find field delimiter if needed
			if ( searchForDelimiter ) {
				for (; i < length; i++) {					
					if (buffer[i] == delimiter) {
						seen = true;
						break;
					}
				} // for
				
				// if delimiter found continue scanning after it
				if ( i < length ) {
					termCharsPos = i+1;
					lastTermPos = termCharsPos;
				}
			}
			
	
			// a new token without field delimiter and no previous payload resets the payload
			if ( !searchForDelimiter || seen || lastPayloadBytes != null ) {
				
				
				// if delimiter is found update payload based on the value before delimiter
				if ( seen ) {
					
				    // compute payload bytes based on payload value
					byte [] bytes = null;					
										
					// Everything before the delimiter must parse as an int, otherwise
					// NumberFormatException escapes to the caller.
					payloadStr = new String(buffer, 0, i);
					
					int pos = Integer.parseInt(payloadStr);
					
					if ( pos < 0xFF ) {						
						bytes = new byte[1];
						bytes[0] = (byte) (pos);			
					} 
					else if ( pos < 0x10000 ) {							
						bytes = new byte[2];
						bytes[0] = (byte) (pos >> 8);
						bytes[1] = (byte) (pos);					
					} 
					else if ( pos < 0x1000000 ) {							
						bytes = new byte[3];
						bytes[0] = (byte) (pos >> 16);
						bytes[1] = (byte) (pos >> 8);				
						bytes[2] = (byte) (pos);										
					}
					else {
						bytes = new byte[4];			
						bytes[0] = (byte) (pos >> 24);
						bytes[1] = (byte) (pos >> 16);
						bytes[2] = (byte) (pos >> 8);				
						bytes[3] = (byte) (pos);										
					}
					
					lastPayloadBytes = bytes;
					
				} // if
				else {
					// A new token without a delimiter drops the earlier payload rather than
					// inheriting it.
					lastPayloadBytes = null;
				}
				
			}
			else {
				payAtt.setPayload(null);
			}
			
 
			
			if ( lastPayloadBytes != null ) {
				BytesRef payload = new BytesRef(lastPayloadBytes);				
				payAtt.setPayload(payload);
			}

			
	        // scan token further until the switch between special and regular characters
			boolean zalmerioDelimSeen = false;
			boolean regularCharSeen = false;
			
			boolean colBlockStartSeen = false;
			
			boolean colBlockSeen = false;
			
			// Ends the slice at the first switch between special and regular characters; inside a
			// column block no switch ends it, so the block stays whole.
			for (; termCharsPos < length; termCharsPos ++) {
				char c = buffer[termCharsPos];
				
				if ( c == DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START_CHAR ) {
					colBlockStartSeen = true;
					colBlockSeen = true;		
				}
				else
				if ( c == DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END_CHAR ) {
					colBlockStartSeen = false;
				}
				else
				if ( searchEngineConfig.isSpecialChar(c) ) {
					if ( !colBlockStartSeen && regularCharSeen ) {
						break;
					}
					
					zalmerioDelimSeen = true;
				}
				else {
					
					if ( !colBlockStartSeen && zalmerioDelimSeen ) {
						break;
					}
					
					regularCharSeen = true;
				}
				
			} // for
			
			// update token based on the value after delimiter if delimiter is found 
			// or if not found then keep the token in buffer and scan next token
			int offset, len;
			if ( seen ) {
				if ( zalmerioDelimSeen ) {
					offset = lastTermPos;
					len = termCharsPos-lastTermPos;

					// Trims the block start and end characters from the slice, for example a
					// 7-char slice becomes offset+1 with length 5.
					if ( colBlockSeen ) {
						offset += 1;
						len -= 2;
					}
				}
				else {
					offset = i+1;
					len = length-(i+1);					
				}
			}
			else {			

				if ( zalmerioDelimSeen || regularCharSeen ) {
					offset = lastTermPos;
					len = termCharsPos-lastTermPos;

					if ( colBlockSeen ) {
						offset += 1;
						len -= 2;
					}
				}
				else {
					offset = lastTermPos;
					len = length-lastTermPos;
				}
								
			}
				
			int count = 0;				
					
			// Compares the slice character by character with the record end marker without
			// creating a String.
			boolean isRecordEnd = len > 0 && len == "xplgrecend".length();
			if ( isRecordEnd ) {				
				for ( int j = offset; j < offset+len; j++, count++ ) {						
					if ( ("xplgrecend".length() <= count)
					     || ( buffer[j] != "xplgrecend".charAt(count) ) 
					) {
						isRecordEnd = false;
						break;
					} // if							
				} // for						
			} // if	
			
				
			boolean isRecTimeDiff = len > 0 && len == DefaultIndexingHelper.XPLG_RECORD_TIME_DIFF.length();					
			if ( !isRecordEnd && isRecTimeDiff ) {
					
				count = 0;		
				for ( int j = offset; j < offset+len; j++, count++ ) {						
					if ( (DefaultIndexingHelper.XPLG_RECORD_TIME_DIFF.length() <= count)
					     || ( buffer[j] != DefaultIndexingHelper.XPLG_RECORD_TIME_DIFF.charAt(count) )
					) {
						isRecTimeDiff = false;
						break;
					}						
				} // for											
			} // if						
			
			
			boolean isColStart = len > 0 && len == DefaultIndexingHelper.XPLG_COL_START.length();					
			if ( !isRecordEnd && !isRecTimeDiff && isColStart ) {
					
				count = 0;		
				for ( int j = offset; j < offset+len; j++, count++ ) {						
					if ( (DefaultIndexingHelper.XPLG_COL_START.length() <= count)
					     || ( buffer[j] != DefaultIndexingHelper.XPLG_COL_START.charAt(count) )
					) {
						isColStart = false;
						break;
					}						
				} // for											
			} // if
			
			
			// if time difference marker was seen the current token is the time difference value
			if ( recTimeDiffSeen ) {
				payAtt.setPayload(null);
				
				try {
					recTimeDiff = Integer.parseInt(new String(buffer, offset, len));
					recTimeDiffSeen = false;
				}
				catch(Throwable t) {
					log.warn("Failed to parse time diff " + termAtt.subSequence(0, termAtt.length() ), t );					
				}
				
				return incrementToken0();
			}				
			
			else
			// if record end reached - write result to buffer
			if ( isRecordEnd ) {
				
				termAtt.copyBuffer(buffer, offset, len);	
				totalTokenNumber++;
									
				// set time difference and columns
				byte [] bytes = getRecordPayload();
				BytesRef payload = null;
				if ( bytes != null ) {
					payload = new BytesRef(bytes);
				}
			
				payAtt.setPayload(payload);
				rowTokenNumber = 0;
				bytesForRecordPayload = 0;
				columns.clear();
				recTimeDiff = -1;
			} // if				
			else 
			if ( isRecTimeDiff ) {				
				payAtt.setPayload(null);
				
				recTimeDiffSeen = true;
				return incrementToken0();		
			}		
			else
			if ( isColStart ) {
				payAtt.setPayload(null);
						
				// add column with number of tokens					
				columns.add(new Integer(rowTokenNumber));
				
				// compute number of required bytes for this number
				// record column tokens
				if ( rowTokenNumber > 11 ) {
					
					if ( rowTokenNumber < 0xFF ) {							
						bytesForRecordPayload += 1;
					}
					else 
					if ( rowTokenNumber < 0x10000 ) {							
						bytesForRecordPayload += 2;
					}
					else 
					if ( rowTokenNumber < 0x1000000 ) {							
						bytesForRecordPayload += 3;
					}	
					else {
						bytesForRecordPayload += 4;
					}
					
				}
				
				// reset
				rowTokenNumber = 0;
				
				recTimeDiffSeen = false;
				
				return incrementToken0();
			}
			else {
				termAtt.copyBuffer(buffer, offset, len);
	
				// Tokens are counted only after the first column marker of a record.
				if ( (len > 0) && (columns.size() > 0)) {
					totalTokenNumber++;
					rowTokenNumber++;
				}
				payAtt.setPayload(null);
			}			
			
			isRecTimeDiff = false;
			
			
			result = true;	
					
				
		} // if		
		
		return result;
	} // incrementToken0
	
	
	
	
	/**
	 * Layout: 2 bytes with the low 16 bits of recTimeDiff (0xFFFF when it is unset at -1), then
	 * one nibble per column, two per byte with the even column in the low nibble, then the extra
	 * count bytes. Example: 3 columns give 2 nibble bytes, so the payload is at least 4 bytes
	 * long.
	 */
	protected byte [] getRecordPayload () {		
		
		byte [] result = null;
		
		if ( columns != null ) {
		
			final int size = columns.size();				
			
			int columnBits = 0;
			
			// each column uses 4 bits for the number of its row tokens,
			// values above 11 mean that the number resides in extra bytes
			if ( size % 2 == 0 ) {
				columnBits = size/2;
			}
			else {
				columnBits = (size + 1)/2;
			}	

			final int timeDiffBytes = 2;			
			result = new byte[ bytesForRecordPayload+columnBits+timeDiffBytes * 1];
			
			int payloadBytes = timeDiffBytes+columnBits;
			int headerCount = timeDiffBytes;
						
			result[0] = (byte)(recTimeDiff >> 8);
			result[1] = (byte)(recTimeDiff);	
						
			for (int i=0; i<columns.size(); i++) {
				Integer integer = (Integer)columns.get(i);
				int tokensDiff = integer.intValue();
				
				byte b = 0;
				
				if ( tokensDiff > 11 ) {
					
					// use 12,13,14 and 15 for 1 to 4 extra bytes
					if ( tokensDiff < 0xFF ) {						
						result[payloadBytes++] = (byte) (tokensDiff);
						b = 12;
					}
					else 
					if ( tokensDiff < 0x10000 ) {							
						result[payloadBytes++] = (byte) (tokensDiff >> 8);
						result[payloadBytes++] = (byte) (tokensDiff);
						b = 13;
					}
					else 
					if ( tokensDiff < 0x1000000 ) {							
						result[payloadBytes++] = (byte) (tokensDiff >> 16);
						result[payloadBytes++] = (byte) (tokensDiff >> 8);
						result[payloadBytes++] = (byte) (tokensDiff);		
						b = 14;
					}
					else {						
						result[payloadBytes++] = (byte) (tokensDiff >> 24);
						result[payloadBytes++] = (byte) (tokensDiff);
						result[payloadBytes++] = (byte) (tokensDiff >> 8);
						result[payloadBytes++] = (byte) (tokensDiff);	
						b = 15;
					}
				}
				else {
					// use 0 to 11
					b = (byte) tokensDiff;
				}				
					
				
				// write b into result
				if ( i % 2 == 0 ) {
					result [headerCount] = b;
				}
				else {
					// The odd column goes into the high nibble, and then the header moves on to
					// the next byte.
					result [headerCount] = (byte)(((byte)(b << 4  & 0xF0)) | result [headerCount]);	
					headerCount++;
				}
			} // for			
			

		} // if
					
		return  ( result == null || result.length == 0 ) ? null : result;
	}
	
	/**
	 * Copies the term, since the attribute buffer is overwritten by each copyBuffer call while
	 * this copy is still being scanned.
	 */
	protected void updateTermChars() {
		char [] buffer = termAtt.buffer();
		int length = termAtt.length();
		
		termChars = new char[length];
		System.arraycopy(buffer, 0, termChars, 0, length);
		
		termCharsLength = length;
		termCharsPos = 0; // start scanning from start
	}

}
