/*
 * Splits a byte stream into records separated by a configurable stop text, read forward or
 * backward through the inherited bytesReader. In prefix mode (the default) each record begins with
 * the stop text, and in suffix mode each record ends with it. Every read method feeds bytes one at
 * a time into a WordChecker, which reports when the latest bytes equal the stop text, and then
 * moves the pointer so it rests on a record boundary. Both checkers are built on first use from
 * stopText in the first request's encoding and are only reset afterwards, so stopText must be set
 * before the first read.
 */
package zalmerio.eye.data.inputs.io.line;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import zalmerio.eye.util.ZalmerioUtil;

public class StopTextLineReader extends LinearFileLineReader {
	public static final String STOP_TEXT_ATT = "stopText";
	
	public static final int PREFIX_TYPE = 1;
	public static final int SUFFIX_TYPE = 2;
	
	/**
	 * PREFIX_TYPE or SUFFIX_TYPE; decides on which side of a match the record boundary falls.
	 */
	protected int type = PREFIX_TYPE;
	protected String stopText = null;
	
	protected WordChecker forwardChecker = null;
	protected WordChecker backwardChecker = null;
	
	public String getStopText() {
		return stopText;
	}

	public void setStopText(String _stopText) {
		stopText = _stopText;
	}
	
	/**
	 * Only a non-empty stopText property replaces the current value; a missing or empty one keeps
	 * it.
	 */
	protected void updateParameters(Properties prop) {
		String val = prop.getProperty(STOP_TEXT_ATT);
		if ( val != null && val.length() > 0 ) {
			setStopText( val );
		}
	}
	
	/**
	 * Returns the offset where the record holding byte p_ begins, found by scanning backward from
	 * p_, and seeks back to the pointer it found. Offsets at or before 0 give 0, offsets at or
	 * past the end give bytesReader.getLastLength(), and a record longer than MAX_LINE_CHARS gives
	 * p_ itself.
	 */
	public long getBeginOfLine(LinearLineReaderRequest request_, long p_) throws IOException {
		if ( backwardChecker == null ) {
			backwardChecker = new WordChecker( (request_.getEnc() == null? stopText.getBytes() : stopText.getBytes( request_.getEnc() )), true );
		} else {
			backwardChecker.reset();
		}
		final long currPointer = bytesReader.getPointer();
		if ( p_ <= 0 ) {
			return 0;
		} else if ( p_ >= bytesReader.length() ) {
			return bytesReader.getLastLength();
		}
		bytesReader.seek( p_ );
		int c = -1;
		boolean eol = false;
		long p = bytesReader.getPointer();
		// BOM bytes are not data, so the scan stops before moving into them.
		final int bomChars = bytesReader.getUpdatedBomChars( false );
		if ( bomChars > 0 && bytesReader.getPointer() == 0L ) {
			bytesReader.seek( bomChars );
		}
		long counter = 0;
		while ( !eol && p >= bomChars ) {
			counter++;
        	c = bytesReader.prevByte();
			if ( c == -1 ) {
				p--;
				break;
			} else {
				backwardChecker.addChar( (byte)c );
                eol = backwardChecker.isVerify();
        		// In suffix mode a match made of exactly the first bytes read is the current
        		// record's own suffix, so it is dropped and the search goes on. Example: stop text
        		// ";;" and data "a;;b;;" with the pointer at 6: the match at counter 2 is ignored,
        		// and the one at counter 5 is the suffix of "a;;".
        		if ( eol && type == SUFFIX_TYPE && counter == backwardChecker.verifyBytes.length ) {
        			eol = false;
        			backwardChecker.reset();
        		}
			}
		}
		// p moves only when prevByte returns -1; if that puts it below bomChars, the record starts
		// at the beginning of the data.
		if ( p < bomChars ) {
			bytesReader.seek( currPointer );
			return 0;
		}
		if ( counter > MAX_LINE_CHARS ) {
			return p_; // Too big line
		}
		// The pointer sits at the start of the previous record's suffix, so stepping over it lands
		// on this record's first byte, offset 3 in the example above. In prefix mode the match
		// itself begins the record.
		if ( type == SUFFIX_TYPE && eol ) {
        	bytesReader.seek( bytesReader.getPointer() + backwardChecker.verifyBytes.length );
        }
		long result = bytesReader.getPointer();
		bytesReader.seek( currPointer );
		return result;
	}

	/**
	 * Moves forward past one record without keeping its bytes. Returns true when it stopped at a
	 * stop text, and false when the data ended first or the record exceeded MAX_LINE_CHARS.
	 */
	public boolean goNextLine(LinearLineReaderRequest request_) throws IOException {
		if ( forwardChecker == null ) {
			forwardChecker = new WordChecker( (request_.getEnc() == null? stopText.getBytes() : stopText.getBytes( request_.getEnc() )), false );
		} else {
			forwardChecker.reset();
		}
		int c = -1;
		boolean eol = false;
		long p = bytesReader.getPointer();
		// The BOM is looked up only when reading starts at offset 0; elsewhere bomChars stays -1
		// and nothing is skipped.
		int bomChars = -1;
		if ( p == 0 ) {
			bomChars = bytesReader.getUpdatedBomChars( false );
		}
		if ( bomChars > 0 && bytesReader.getPointer() == 0L ) {
			bytesReader.seek( bomChars );
		}
		long counter = 0;
		while ( !eol ) {
			counter++;
        	c = bytesReader.readByte();
			if ( c == -1 ) {
				break;
			}
            forwardChecker.addChar( (byte)c );
            eol = forwardChecker.isVerify();
    		// In prefix mode a match made of exactly the first bytes read is this record's own
    		// prefix, so it is ignored. Example: stop text "##" and data "##a##b" from offset 0:
    		// the match at counter 2 is skipped, and the one at counter 5 ends the record.
    		if ( eol && type == PREFIX_TYPE && counter == forwardChecker.verifyBytes.length ) {
    			eol = false;
    			forwardChecker.reset();
    		}
		}
		if ( counter > MAX_LINE_CHARS ) {
			return false;
		}
		// Stepping back over the next record's prefix leaves the pointer at that record's start,
		// offset 3 in the example above.
		if ( type == PREFIX_TYPE && eol ) {
        	bytesReader.seek( bytesReader.getPointer() - forwardChecker.verifyBytes.length );
        }
		return ( c != -1 );
	}
	
	/**
	 * Mirrors goNextLine backward with the reversed checker; returns false at the start of the
	 * data or on an overlong record.
	 */
	public boolean goPrevLine(LinearLineReaderRequest request_) throws IOException {
		if ( backwardChecker == null ) {
			backwardChecker = new WordChecker( (request_.getEnc() == null? stopText.getBytes() : stopText.getBytes( request_.getEnc() )), true );
		} else {
			backwardChecker.reset();
		}
		int c = -1;
		boolean eol = false;
		long p = bytesReader.getPointer();
		int bomChars = bytesReader.getUpdatedBomChars( false );
		if ( bomChars > 0 && bytesReader.getPointer() == 0L ) {
			bytesReader.seek( bomChars );
		}
		long counter = 0;
		while ( !eol && p >= bomChars ) {
			counter++;
        	c = bytesReader.prevByte();
			if ( c == -1 ) {
				p--;
				break;
			} else {
                backwardChecker.addChar( (byte)c );
                eol = backwardChecker.isVerify();
            	if ( eol && type == SUFFIX_TYPE && counter == backwardChecker.verifyBytes.length ) {
                	eol = false;
        			backwardChecker.reset();
        		}
			}
		}
		if ( p < bomChars ) {
			c = -1;
		}
        if ( counter > MAX_LINE_CHARS ) {
        	return false;
        }
		if ( type == SUFFIX_TYPE && eol ) {
        	bytesReader.seek( bytesReader.getPointer() + backwardChecker.verifyBytes.length );
        }
        
		return ( c != -1 );
	}
	
	/**
	 * Collects the record before the pointer in reverse byte order, then flips and decodes it,
	 * leaving the pointer at that record's start so that repeated calls walk backward.
	 */
	public void prevLine(LinearLineReaderRequest request_, LinearLineReaderResponse response_) throws IOException {
		if ( backwardChecker == null ) {
			backwardChecker = new WordChecker( (request_.getEnc() == null? stopText.getBytes() : stopText.getBytes( request_.getEnc() )), true );
		} else {
			backwardChecker.reset();
		}
		response_.setError( false );
		int c = -1;
		boolean eol = false;
		long p = bytesReader.getPointer();
		final int bomChars = bytesReader.getUpdatedBomChars( false );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ( bomChars > 0 && bytesReader.getPointer() == 0L ) {
			bytesReader.seek( bomChars );
		}
		long counter = 0;
		while ( !eol && p >= bomChars ) {
			counter++;
        	c = bytesReader.prevByte();
			if ( c == -1 ) {
				p--;
			} else {
                backwardChecker.addChar( (byte)c );
                eol = backwardChecker.isVerify();
        		if ( eol && type == SUFFIX_TYPE && counter == backwardChecker.verifyBytes.length ) {
        			eol = false;
        			backwardChecker.reset();
        		}
			}
			// The byte that hit the end of the data or pushed counter over MAX_LINE_CHARS is not
			// written to out.
			if ( c == -1 ) {
				break;
			} else if ( counter > MAX_LINE_CHARS ) {
				break;
			}
			// Outside UTF-16LE, zero bytes and control bytes are swapped for display characters.
			// UTF-16LE bytes are copied unchanged because zero bytes are part of its character
			// encoding.
			if ( !request_.isUTF16LE() ) {
				if ( c == 0 ) {
					out.write( NULL_DISPLAY_CHAR );
				} else if ( CONTROL_DISPLAY_CHAR > 0 && ( Character.isIdentifierIgnorable(c) || (IGNORE_SEPARATOR_CHARS && c >= 28 && c <= 31) ) ) {
					out.write( CONTROL_DISPLAY_CHAR );
				} else {
					out.write( c );
				}
			} else {
				out.write( c );
			}
		}
		if ( p < bomChars ) {
			c = -1;
		}
		// Nothing was read, so response_ gets no result and no line number.
		if ( c == -1 && out.size() == 0 ) {
			return;
		}
		// The line number becomes one below the request's current line, or 0 when the start was
		// reached with no positive current line.
		if ( request_.isUpdateLines() && request_.getCurrentLineNumber() > 0 ) {
			response_.setLineNumber( request_.getCurrentLineNumber() - 1 );
		} else if ( c == -1 && request_.isUpdateLines() ) {
			response_.setLineNumber( 0 );
		}
		// The line number is already set, so an overlong record still reports it along with the
		// error text.
		if ( counter > MAX_LINE_CHARS ) {
			out = null;
			response_.setError( true );
			response_.setResult( "A corrupted line. Too many characters for one line ("+counter+" characters)." );
			return;
		}
		byte[] bytes = out.toByteArray();
		int len = bytes.length;
		int off = 0;
		if ( type == SUFFIX_TYPE && eol ) {
			// The collected bytes end with the previous record's suffix, so after reversing it sits
			// at the start and is skipped through off.
			off = backwardChecker.verifyBytes.length;
			len -= backwardChecker.verifyBytes.length;
        	bytesReader.seek( bytesReader.getPointer() + backwardChecker.verifyBytes.length );
        }

		ZalmerioUtil.reverse( bytes );
		if ( request_.getEnc() == null ) {
			response_.setResult( new String( bytes, off, len ) );
		} else {
			response_.setResult( new String( bytes, off, len, request_.getEnc() ) );
		}
	}
	
	/**
	 * Reads the record at the pointer into response_ and leaves the pointer at the next record's
	 * start. In forward-only mode, bytes come from readByte0 and the line number is not updated.
	 */
	public void readLine(LinearLineReaderRequest request_, LinearLineReaderResponse response_) throws IOException {
		if ( forwardChecker == null ) {
			forwardChecker = new WordChecker( (request_.getEnc() == null? stopText.getBytes() : stopText.getBytes( request_.getEnc() )), false );
		} else {
			forwardChecker.reset();
		}
		final boolean forwardReadingOnly = request_.isForwardReadingOnly();
		response_.setError( false );
		int c = -1;
		boolean eol = false;
		long p = bytesReader.getPointer();
		int bomChars = -1;
		if ( p == 0 ) {
			bomChars = bytesReader.getUpdatedBomChars( forwardReadingOnly );
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ( bomChars > 0 && bytesReader.getPointer() == 0L ) {
			bytesReader.seek( bomChars );
		}
		long counter = 0;
		while ( !eol ) {
			counter++;
        	c = (forwardReadingOnly? bytesReader.readByte0() : bytesReader.readByte());
			if ( c != -1 ) {
                forwardChecker.addChar( (byte)c );
                eol = forwardChecker.isVerify();
        		if ( eol && type == PREFIX_TYPE && counter == forwardChecker.verifyBytes.length ) {
        			eol = false;
        			forwardChecker.reset();
        		}
			}
			if ( c == -1 ) {
				break;
			} else if ( counter > MAX_LINE_CHARS ) {
				break;
			}
			if ( !request_.isUTF16LE() ) {
				if ( c == 0 ) {
					out.write( NULL_DISPLAY_CHAR );
				} else if ( CONTROL_DISPLAY_CHAR > 0 && ( Character.isIdentifierIgnorable(c) || (IGNORE_SEPARATOR_CHARS && c >= 28 && c <= 31) ) ) {
					out.write( CONTROL_DISPLAY_CHAR );
				} else {
					out.write( c );
				}
			} else {
				out.write( c );
			}
		}
		if ( c == -1 && out.size() == 0 ) {
			return;
		}
		// Requires line tracking, a known (non-negative) current line and reading that is not
		// forward-only.
		if ( request_.isUpdateLines() && request_.getCurrentLineNumber() >= 0 && ! forwardReadingOnly ) {
			response_.setLineNumber( request_.getCurrentLineNumber() + 1 );
		}
		if ( counter > MAX_LINE_CHARS ) {
			out = null;
			response_.setError( true );
			response_.setResult( "A corrupted line. Too many characters for one line ("+counter+" characters)." );
			return;
		}
		byte[] bytes = out.toByteArray();
		int len = bytes.length;
		// The collected bytes end with the next record's prefix, so len drops it and the seek
		// keeps it for the next call. In the "##a##b" example the result is "##a" and the pointer
		// moves back to 3.
		if ( type == PREFIX_TYPE && eol ) {
        	len -= forwardChecker.verifyBytes.length;
        	bytesReader.seek( bytesReader.getPointer() - forwardChecker.verifyBytes.length );
        }
		if ( request_.getEnc() == null ) {
			response_.setResult( new String( bytes, 0, len ) );
		} else {
			response_.setResult( new String( bytes, 0, len, request_.getEnc() ) );
		}
	}
	
	/**
	 * Incremental matcher for a fixed byte pattern. bytes is a ring buffer of the latest bytes,
	 * pos counts the bytes added since the last reset, and start marks where the current partial
	 * match begins, so pos - start is its length.
	 */
	public static class WordChecker {
		byte[] verifyBytes = null;
		byte[] bytes = null;
		int start = 0;
		int pos = 0;
		
		/**
		 * With reverse_, the pattern is stored back to front, so bytes fed while reading backward
		 * match it in order.
		 */
		public WordChecker(byte[] _verifyBytes, boolean reverse_) {
			if ( reverse_ ) {
				verifyBytes = new byte[_verifyBytes.length];
				for ( int i=0; i<_verifyBytes.length; i++ ) {
					byte b = _verifyBytes[ i ];
					verifyBytes[ _verifyBytes.length-1-i ] = b;
				}
			} else {
				verifyBytes = _verifyBytes;
			}
			bytes = new byte[ verifyBytes.length ];
		}
		
		/**
		 * On a mismatch, start moves right and the buffered bytes from start to pos are checked
		 * again against the pattern's beginning, until a tail of the input matches or nothing is
		 * left, which resets the counters. Example with pattern "ab": adding 'a','a' moves start
		 * to 1 and keeps the second 'a'; adding 'b' then gives pos 3 and start 1, a full match.
		 */
		public void addChar(byte b_) {
			int p = pos % bytes.length;
			bytes[ p ] = b_;
			pos++;
			if ( verifyBytes[ pos - 1 - start ] != b_ ) {
				start++;
				for ( int i=start; i<pos; i++) {
					if ( verifyBytes[ i-start ] != bytes[ i % bytes.length ] ) {
						start++;
						// the loop increment brings i back to the new start
						i = start - 1;
					}
				}
				if ( start == pos ) {
					start = 0;
					pos = 0;
				}
			}
		}
		
		/**
		 * True once the partial match reaches the full pattern length; callers stop or reset after
		 * this.
		 */
		public boolean isVerify() {
			return ( pos - start == bytes.length );
		}
		
		public void reset() {
			start = 0;
			pos = 0;
		}
	}
}
