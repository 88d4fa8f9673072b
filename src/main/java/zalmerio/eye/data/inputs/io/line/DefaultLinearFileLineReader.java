/*
 * Reads text lines forward and backward over the parent's bytesReader, treating LF, CR and CR LF
 * as line ends, with EBCDIC line ends mapped to LF. For UTF-16LE, each character is taken as two
 * bytes: the low byte is tested for terminators and the high byte is carried along with it.
 * readLine and prevLine fill a LinearLineReaderResponse with the text, an error flag and sometimes
 * a line number, while goNextLine and goPrevLine only move the position. A line with more than
 * MAX_LINE_CHARS bytes produces an error response instead of text.
 */
package zalmerio.eye.data.inputs.io.line;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import zalmerio.eye.util.ZalmerioUtil;

	/**
	 * The Class DefaultLinearFileLineReader. A default implementation for a linear reader.
	 */
	public class DefaultLinearFileLineReader extends LinearFileLineReader {

		@Override
		public void readLine(final LinearLineReaderRequest request, LinearLineReaderResponse response) throws IOException {
			boolean forwardReadingOnly =  request.isForwardReadingOnly();
			boolean keepTerminatingChars =  request.isKeepTerminatingChars();
 
			response.setError(false);
			byte c = -1;
			boolean eol = false;

			// p is kept so that the forceLineChars case can rewind to the start of the line.
			final long p = bytesReader.getPointer();
			int bomChars = -1;      
			if (p == 0) {
				// A byte order mark is looked for only when reading starts at position 0.
				bomChars = bytesReader.getUpdatedBomChars(forwardReadingOnly);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (bomChars > 0 && (bytesReader.getPointer() == 0)) {
				bytesReader.seek(bomChars);
			}

			// read a line
			long counter = 0;    
			byte nextByte = -1;
			while (!eol) {  
				// Counts every byte read, terminator included, and is checked against
				// MAX_LINE_CHARS.
				counter++;
				c = forwardReadingOnly ? bytesReader.readByte0() : bytesReader.readByte();
				nextByte = -1;
				if (request.isEBCDIC() && isEndOfEBCDICLine(request, c)) c = 10; //"\n" if EBCDIC
				switch (c) { 
				// In UTF-16LE, the byte after the low byte is read into nextByte so that the
				// two-byte character is consumed as a unit.
				case -1: eol = true; 				
				if (request.isUTF16LE()) nextByte = forwardReadingOnly ? bytesReader.readByte0() : bytesReader.readByte(); 
				break; //end of file
				case 10: //"\n"  
					eol = true;
					if (request.isUTF16LE()) nextByte = forwardReadingOnly ? bytesReader.readByte0() : bytesReader.readByte(); 
					break;
				// A CR ends the line. The following byte is read to consume the LF of a CR LF
				// pair, and if it is not a line end the reader goes back to cur.
				case 13: {  //"\r"
					eol = true;
					long cur = bytesReader.getPointer();
					if (request.isUTF16LE()) nextByte = forwardReadingOnly ? bytesReader.readByte0() : bytesReader.readByte();
					byte b = forwardReadingOnly ? bytesReader.readByte0() : bytesReader.readByte(); 	
					if (!isEndOfLine(request, b)) { //reads '\n' that goes after '\r'
						bytesReader.seek(cur);  
					} else if (request.isUTF16LE()) nextByte = forwardReadingOnly ? bytesReader.readByte0() : bytesReader.readByte();
					break;
				}
				} 

				// Bytes are stored only before end of data, and terminators only when
				// keepTerminatingChars is set.
				if (c != -1 && (keepTerminatingChars || !eol)) {    
					// Bytes past the limit are dropped, but the loop still runs to the line end so
					// the position lands on the next line.
					if (counter <= MAX_LINE_CHARS) {
						// A kept EBCDIC line end is written back as byte 21 rather than the mapped
						// LF.
						if (eol && request.isEBCDIC() && c == (byte)10) c = 21; //EOL
						if (!request.isUTF16LE()) {
							// NUL is shown as NULL_DISPLAY_CHAR, and ignorable control bytes, plus
							// bytes 28 to 31 when IGNORE_SEPARATOR_CHARS is set, are shown as
							// CONTROL_DISPLAY_CHAR.
							if (c == 0 && !request.isEBCDIC()) out.write(NULL_DISPLAY_CHAR); 	
							else if (!request.isEBCDIC() && CONTROL_DISPLAY_CHAR > 0 && (Character.isIdentifierIgnorable(c) || (IGNORE_SEPARATOR_CHARS && c >= 28 && c <= 31)) ) out.write(CONTROL_DISPLAY_CHAR);
							else out.write(c);  
						}
						else out.write(c);						
						if (request.isUTF16LE() && nextByte != -1) out.write(nextByte);
					}
				}
			}  
 

			// At end of data with nothing collected, the response result is left unset.
			if (c == -1 && out.size() == 0) { return ; } 
			else if (forwardReadingOnly && forceLineChars && c == -1 && eol) { bytesReader.seek(p); return ; }

			if (request.isUpdateLines() && request.getCurrentLineNumber() >= 0 && !forwardReadingOnly) response.setLineNumber(request.getCurrentLineNumber() + 1);

			if (counter > MAX_LINE_CHARS) { 
				out = null;
				response.setError(true);
				response.setResult("A corrupted line. Too many characters for one line ("+counter+" characters).");
				return;
			} 
  
			// With no encoding, ByteArrayOutputStream.toString decodes with the platform default
			// charset.
			if (request.getEnc() == null) response.setResult(out.toString()); else response.setResult(out.toString(request.getEnc()));

		}

		@Override
		public void prevLine(final LinearLineReaderRequest request, LinearLineReaderResponse response) throws IOException {  

			response.setError(false);
			// isEnd is true when the reader sits exactly at the last known length.
			boolean isEnd =  bytesReader.getLastLength() > 0 &&  bytesReader.getPointer() == bytesReader.getLastLength();

			byte b = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte prevByte = -1;
			// In UTF-16LE, stepping back reads the high byte first, which is kept in prevByte, and
			// then the low byte, which is tested as b.
			b =  bytesReader.prevByte();
			if (request.isUTF16LE()) { 
				prevByte = b;
				b =  bytesReader.prevByte();
			}

			// At the end with a non-terminator last byte, the scan does not skip a line, so the
			// unterminated last line is the one returned.
			isEnd = isEnd && !isEndOfLine(request, b) && b != (byte)13; //we don't move if we already passed last line 
			if (!isEnd)
				while (!isEndOfLine(request, b) && b != -1 && b != (byte)13) { 
					b =  bytesReader.prevByte(); 
					if (request.isUTF16LE()) {
						prevByte = b;
						b =  bytesReader.prevByte();
					}
				} 

			// Reaching the start of data while skipping the current line means there is no
			// previous line to return.
			if (b == -1) { return ; } 

			//read two bytes back if not returned back
			if (!isEnd) {
				b =  bytesReader.prevByte();
				if (request.isUTF16LE()) {
					prevByte = b;
					b =  bytesReader.prevByte();
				}

				if (b == 13) {
					b =  bytesReader.prevByte();
					if (request.isUTF16LE()) {
						prevByte = b;
						b =  bytesReader.prevByte();
					}
				}
			} 
			long p =  bytesReader.getPointer();  

			long counter = 0;
			int bomChars = -1;      
			if (bomChars == -1 && p < 4) {
				bomChars = bytesReader.getUpdatedBomChars(false);
			}  

			// Collects the line backwards until a terminator, the start of data, or the byte order
			// mark region is reached.
			while (!isEndOfLine(request, b) && b != 13 && b != -1 && p >= bomChars) { 
				counter++;
				if (counter <= MAX_LINE_CHARS){  
					if (request.isUTF16LE() && prevByte != -1) out.write(prevByte);
					if (b == 0 && !request.isEBCDIC()) out.write(NULL_DISPLAY_CHAR); 
					else if ((CONTROL_DISPLAY_CHAR > 0) && !request.isEBCDIC() && (Character.isIdentifierIgnorable(b) || (IGNORE_SEPARATOR_CHARS && b >= 28 && b <= 31)) ) out.write(CONTROL_DISPLAY_CHAR);
					else out.write(b); 
				}

				b =  bytesReader.prevByte();  p--;
				if (request.isUTF16LE() && b != -1) {
					prevByte = b;
					b =  bytesReader.prevByte();
					p--;
				}
				bomChars = bytesReader.getUpdatedBomChars(false);    
				if (bomChars == -1 && p < 4) {
					bomChars = bytesReader.getUpdatedBomChars(false);
				}      
			} 

			if (b != -1) {
				// Moves forward past the terminator byte (two bytes in UTF-16LE) so the pointer
				// rests at the start of the returned line.
				bytesReader.seek( bytesReader.getPointer()+(request.isUTF16LE() ? (byte)2 : (byte)1));
				if (!isEnd && request.isUpdateLines() && request.getCurrentLineNumber() > 0) { 
					response.setLineNumber(request.getCurrentLineNumber() - 1); 
				}			
			} else {  
				if (request.isUpdateLines()) {
					response.setLineNumber(0); 
				}						
			}

			if (counter > MAX_LINE_CHARS) { 
				out = null;
				response.setError(true);
				response.setResult("A corrupted line. Too many characters for one line ("+counter+" characters).");
				return;
			}    

			// bytes were collected backwards
			byte[] strBytes = out.toByteArray();
			// Writing prevByte before b keeps UTF-16LE pairs in order once reversed. For example,
			// 'a' collected as 00 61 becomes 61 00.
			ZalmerioUtil.reverse(strBytes);
			if (request.getEnc() == null) response.setResult(new String(strBytes));
			else response.setResult(new String(strBytes, request.getEnc()));
		} 

		@Override
		public boolean goNextLine(final LinearLineReaderRequest request) throws IOException {  
			byte c = -1;
			boolean eol = false;
			while (!eol) {  
				c = bytesReader.readByte();
				if (request.isEBCDIC() && isEndOfEBCDICLine(request, c)) c = 10; //"\n" if EBCDIC
				switch (c) { 
				case -1: 
				case 10: //"\n"  
					// End of data falls through to the LF case, so it also consumes the UTF-16LE
					// high byte and stops the loop.
					if (request.isUTF16LE()) bytesReader.readByte(); 
					eol = true; break;
				case (byte)13: {  //"\r"
					eol = true;
					long cur = bytesReader.getPointer();
					if (request.isUTF16LE()) bytesReader.readByte();
					if (!isEndOfLine(request, bytesReader.readByte())) { //reads '\n' that goes after '\r'
						bytesReader.seek(cur);  
					} else if (request.isUTF16LE()) bytesReader.readByte();
					break;
				}
				} 
			}   
			return c != -1;
		}

		/**
		 * Go prev line.
		 *
		 * @param request the line reader request
		 */
		@Override
		public boolean goPrevLine(final LinearLineReaderRequest request) throws IOException {  

			byte b = 0;
			boolean isEnd = bytesReader.getLastLength() > 0 && bytesReader.getPointer() == bytesReader.getLastLength();

			b = bytesReader.prevByte();
			if (request.isUTF16LE()) b = bytesReader.prevByte(); //jump 2 bytes back and read one byte after
			isEnd = isEnd && !isEndOfLine(request, b) && b != (byte)13; //we don't move if we already passed last line 
			if (!isEnd)
				while (!isEndOfLine(request, b) && b != -1 && b != (byte)13) { 
					b = bytesReader.prevByte(); 
					if (request.isUTF16LE()) b = bytesReader.prevByte(); //jump 2 bytes back and read one byte after
				} 

			if (b == -1) { return false; } 

			//read two bytes back if not returned back
			if (!isEnd) {
				b = bytesReader.prevByte();
				if (request.isUTF16LE()) b = bytesReader.prevByte(); //jump 2 bytes back and read one byte after
				if (b == 13) {
					b = bytesReader.prevByte();
					if (request.isUTF16LE()) b = bytesReader.prevByte(); //jump 2 bytes back and read one byte after
				}
			} 

			// Walks back through the previous line to the terminator before it.
			while (!isEndOfLine(request, b) && b != 13 && b != -1) { 
				b = bytesReader.prevByte(); 
				if (request.isUTF16LE()) b = bytesReader.prevByte(); //jump 2 bytes back and read one byte after
			}

			if (b != -1) {
				bytesReader.seek(bytesReader.getPointer() + (request.isUTF16LE() ? (byte)2 : (byte)1)); //move on forward append
			}

			return b != -1;
		}

		/**
		 * Returns the position in the data source where the line containing the given pointer begins.
		 */
		@Override
		public long getBeginOfLine(final LinearLineReaderRequest request, long pointer) throws IOException {
			long currPointer = bytesReader.getPointer();
			if (pointer <= 0) return 0;
			else if (pointer >= bytesReader.length()) return bytesReader.getLastLength();     
			else {
				bytesReader.seek(pointer);
				byte b = bytesReader.prevByte();
				while (!isEndOfLine(request, b) && b != 13 && b != -1) { 
					b =  bytesReader.prevByte();       
				}
				if (b == -1) {
					bytesReader.seek(currPointer);
					return 0;
				}
				else {
					// One byte past the terminator is the start of the line. For "ab\ncd" with
					// pointer 4, the scan reads 'c' and then '\n', stopping at 2, so the result is
					// 3.
					long result = bytesReader.getPointer() + (byte)1; //move on forward append
					bytesReader.seek(currPointer);
					return result;
				}
			}              
		} 

	}
