/*
 * Reads lines of a fixed charsLength bytes, optionally after a headerLength-byte header and any
 * byte order mark. goToLine finds line starts by arithmetic instead of scanning, and returns an
 * offset without moving the pointer itself. readLine reads up to charsLength bytes from the
 * current pointer, so a short final record is still returned. prevLine, goNextLine, goPrevLine and
 * getBeginOfLine come from DynamicLineReader and reach this goToLine through it.
 */
package zalmerio.eye.data.inputs.io.line;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A line reader for lines of a fixed length of charsLength characters,
 * optionally preceded by a header of headerLength characters.
 * 
 * 
 */
public class FixLineReader extends DynamicLineReader {

	protected long getLinePosition(LinearLineReaderRequest request,
			long position, boolean next) throws IOException {
		if (charsLength <= 0) {
			return position;
		}
		boolean forwardReadingOnly = request.isForwardReadingOnly();
		long p = bytesReader.getPointer();
		int bomChars = -1;
		if (p == 0) {
			bomChars = bytesReader.getUpdatedBomChars(forwardReadingOnly);
		}
		return position;
	}

	/**
	 * Example: a byte order mark of 3, headerLength 10, charsLength 20 and pointer 50. calP
	 * becomes 13 after the header, row is (50-13)/20 = 1 and calP is 33. That is returned with
	 * next false; with next true, 53 is returned if it does not pass getLastLength.
	 */
	public long goToLine(LinearLineReaderRequest request, long pointer,
			boolean next, boolean ignoreLast) throws IOException {
		if (charsLength <= 0) {
			if (ignoreLast)
				return 0;
			return -1;
		}
		boolean forwardReadingOnly = request.isForwardReadingOnly();
		long p = bytesReader.getPointer();
		int bomChars = -1;
		// The forwardReadingOnly flag is passed to getUpdatedBomChars only at offset 0; at any
		// other position false is passed.
		if (p == 0) {
			bomChars = bytesReader.getUpdatedBomChars(forwardReadingOnly);
		} else {
			bomChars = bytesReader.getUpdatedBomChars(false);
		}
		if (pointer < bomChars && !next) {
			if (ignoreLast)
				return 0;
			return -1;
		}
		long calP = bomChars;
		if (headerLength > 0) {
			// A pointer inside the header resolves to the header start, or with next to the first
			// record.
			if (pointer < calP + headerLength) {
				if (next)
					return calP + headerLength;
				return calP;
			}
			calP += headerLength;
		}
		long row = (pointer - calP) / charsLength;
		calP += row * charsLength;
		if (next) {
			calP += charsLength;
			// A next start beyond the known length means there is no following record; ignoreLast
			// returns that length instead of -1.
			if (calP > bytesReader.getLastLength()) {
				if (ignoreLast)
					return bytesReader.getLastLength();
				return -1;
			}
			return calP;
		}
		return calP;
	}

	public void readLine(LinearLineReaderRequest request,
			LinearLineReaderResponse response) throws IOException {
		boolean forwardReadingOnly = request.isForwardReadingOnly();
		long p = bytesReader.getPointer();
		int bomChars = -1;
		if (p == 0) {
			bomChars = bytesReader.getUpdatedBomChars(forwardReadingOnly);
		}
		if (bomChars > 0 && bytesReader.getPointer() == 0) {
			bytesReader.seek(bomChars);
			p = bytesReader.getPointer();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte c = -1;
		int readLen = charsLength;
		for (int i = 0; i < readLen; i++) {
			c = forwardReadingOnly ? bytesReader.readByte0() : bytesReader
					.readByte();
			// Stopping at end of data rather than failing lets a truncated last record be returned
			// as it is.
			if (c == -1) {
				break;
			}
			if (!request.isUTF16LE()) {
				if (c == 0 && !request.isEBCDIC()) {
					out.write(NULL_DISPLAY_CHAR);
				} else if (!request.isEBCDIC()
						&& CONTROL_DISPLAY_CHAR > 0
						&& (Character.isIdentifierIgnorable(c) || (IGNORE_SEPARATOR_CHARS
								&& c >= 28 && c <= 31))) {
					out.write(CONTROL_DISPLAY_CHAR);
				} else {
					out.write(c);
				}
			} else {
				out.write(c);
			}
		}
		// An empty read leaves the result unset, which callers take as end of data.
		if (out.size() == 0)
			return;
		// update current line counter
		if (request.isUpdateLines() && request.getCurrentLineNumber() >= 0
				&& !forwardReadingOnly)
			response.setLineNumber(request.getCurrentLineNumber() + 1);
		if (request.getEnc() == null) {
			response.setResult(out.toString());
		} else {
			response.setResult(out.toString(request.getEnc()));
		}
	}

}
