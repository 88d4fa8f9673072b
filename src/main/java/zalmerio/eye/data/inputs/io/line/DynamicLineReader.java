/*
 * Reads files whose lines each start with a fixed-width text field giving the whole line's length,
 * with an optional fixed-size header treated as the first line. Lines cannot be located by
 * arithmetic, so goToLine finds a position by reading line after line from offset 0 with readLine.
 * getBeginOfLine, goNextLine, goPrevLine and prevLine all go through that scan. Every method reads
 * and moves the shared bytesReader pointer, and readLine expects that pointer to sit at the start
 * of a line or header.
 */
package zalmerio.eye.data.inputs.io.line;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A dynamic line reader, used to navigate between variable length lines in a
 * file.
 * 
 * The file is composed of:
 * 
 * <pre>
 * - an optional header in the beginning of file, headerLength characters long
 * - then a set of lines, each starting with a length field of charsLength
 *   characters that holds the length of the whole line (field included)
 * </pre>
 * 
 * 
 */
public class DynamicLineReader extends LinearFileLineReader {

	public static final String DYNAMIC_HEADER_LENGTH_ATT = "headerLength";
	public static final String DYNAMIC_CHARS_LENGTH_ATT = "charsLength";

	/**
	 * The value -1 means not configured; with charsLength at zero or below, readLine returns no
	 * result, so goToLine sees the file as ending at once.
	 */
	protected int headerLength = -1;
	protected int charsLength = -1;
	protected LinearLineReaderResponse response = null;

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public int getCharsLength() {
		return charsLength;
	}

	public void setCharsLength(int charsLength) {
		this.charsLength = charsLength;
	}

	/**
	 * Only keys that are present and non-empty change a field; a non-numeric value makes parseInt
	 * throw NumberFormatException.
	 */
	protected void updateParameters(Properties parameters) {
		String str = parameters.getProperty(DYNAMIC_HEADER_LENGTH_ATT);
		if (str != null && str.length() > 0)
			setHeaderLength(Integer.parseInt(str));
		str = parameters.getProperty(DYNAMIC_CHARS_LENGTH_ATT);
		if (str != null && str.length() > 0)
			setCharsLength(Integer.parseInt(str));
	}

	/**
	 * Returns the start offset of the line holding pointer, or the start of the following line
	 * when next is true; returns -1 on failure, or 0 or the last good line start when ignoreLast
	 * is set. Example: lines of 5 and 7 bytes from offset 0 and pointer 8. The first read ends at
	 * 5, so pos becomes 5; the second ends at 12, past 8. With next false it seeks to 5 and
	 * returns 5, and with next true it returns 12 with the pointer left there.
	 */
	public long goToLine(LinearLineReaderRequest request, long pointer,
			boolean next, boolean ignoreLast) throws IOException {
		bytesReader.seek(0);
		// At or before offset 0 there is no earlier line to go back to.
		if (pointer <= 0 && !next) {
			if (ignoreLast)
				return 0;
			return -1;
		}
		long pos = 0;
		// The response object is kept in a field and reset before each line read, so one object
		// serves every line of the scan and a read that sets no result leaves it null.
		if (response == null)
			response = new LinearLineReaderResponse();
		else
			response.reset();
		long p;
		while (pos < pointer) {
			response.reset();
			readLine(request, response);
			if (response.isError()) {
				if (ignoreLast)
					return 0;
				return -1;
			}
			// A null result means end of data, a short read or an unreadable length field; with
			// ignoreLast the start of the last complete line is kept.
			if (response.getResult() == null) {
				if (ignoreLast) {
					bytesReader.seek(pos);
					return pos;
				}
				return -1;
			}

			p = bytesReader.getPointer();
			// The pointer fell exactly on a line boundary, so that boundary is the answer for both
			// directions.
			if (p == pointer)
				return p;
			if (p > pointer) {
				if (next)
					return p;
				bytesReader.seek(pos);
				return pos;
			}
			pos = p;
		}
		// Also reached without any read when pointer is at most 0 and next is true, giving 0.
		return pos;
	}

	public long getBeginOfLine(LinearLineReaderRequest request, long pointer)
			throws IOException {
		return goToLine(request, pointer, false, true);
	}

	public boolean goNextLine(LinearLineReaderRequest request)
			throws IOException {
		// Adding one puts the target inside the current line, so the scan returns that line's end,
		// which is the next line's start.
		return goToLine(request, bytesReader.getPointer() + 1, true, false) >= 0;
	}

	public boolean goPrevLine(LinearLineReaderRequest request)
			throws IOException {
		// Subtracting one targets the last byte of the line before, so the scan returns that
		// line's start.
		return goToLine(request, bytesReader.getPointer() - 1, false, false) >= 0;
	}

	// reads the previous line and leaves the pointer at its beginning
	public void prevLine(LinearLineReaderRequest request,
			LinearLineReaderResponse response) throws IOException {
		long pointer = bytesReader.getPointer();
		// This changes the caller's request: reads use readByte rather than readByte0, and
		// readLine may then update the line number.
		request.setForwardReadingOnly(false);
		request.setKeepTerminatingChars(false);
		long p = goToLine(request, pointer - 1, false, false);
		if (p == -1) {
			return;
		}
		bytesReader.seek(p);
		readLine(request, response);
		// Seeking back after the read leaves the pointer at the start of the line just read, so
		// repeated calls walk backwards.
		bytesReader.seek(p);
		// Replaces the number readLine set with the current number minus one.
		if (request.isUpdateLines() && request.getCurrentLineNumber() > 0)
			response.setLineNumber(request.getCurrentLineNumber() - 1);
	}

	public void readLine(LinearLineReaderRequest request,
			LinearLineReaderResponse response) throws IOException {
		boolean forwardReadingOnly = request.isForwardReadingOnly();
		long p = bytesReader.getPointer();
		int bomChars = -1;
		// A byte order mark can only sit at offset 0, so it is checked only there.
		if (p == 0) {
			bomChars = bytesReader.getUpdatedBomChars(forwardReadingOnly);
		}
		if (bomChars > 0 && bytesReader.getPointer() == 0) {
			bytesReader.seek(bomChars);
			p = bytesReader.getPointer();
		}
		int readLen = -1;
		// The header is returned as one line of headerLength characters, read from the very start
		// or just after the byte order mark.
		if ((p == 0 || (bomChars > 0 && p == bomChars)) && headerLength > 0) {
			readLen = headerLength;
		}
		byte c = -1;
		if (readLen == -1) {
			if (charsLength <= 0) {
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < charsLength; i++) {
				c = forwardReadingOnly ? bytesReader.readByte0() : bytesReader
						.readByte();
				// On a short length field the pointer is rewound to the line start and no result
				// is set.
				if (c == -1) {
					bytesReader.seek(p);
					return;
				}
				out.write(c);
			}
			String lenStr = null;
			if (request.getEnc() == null) {
				lenStr = out.toString();
			} else {
				lenStr = out.toString(request.getEnc());
			}
			try {
				// The field counts its own characters; for example, with charsLength 4 and the
				// field "0012", 8 more bytes are read. Text that does not parse gives -1 and no
				// result.
				readLen = Integer.parseInt(lenStr) - charsLength;
			} catch (Exception e) {
				readLen = -1;
			}
		}
		if (readLen < 0) {
			return;
		}
		// A length above the limit is reported through the error flag, which goToLine treats as
		// failure.
		if (readLen > MAX_LINE_CHARS) {
			response.setError(true);
			response.setResult("A corrupted line. Too many characters for one line ("
					+ readLen + " characters).");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c = -1;
		for (int i = 0; i < readLen; i++) {
			c = forwardReadingOnly ? bytesReader.readByte0() : bytesReader
					.readByte();
			if (c == -1) {
				bytesReader.seek(p);
				return;
			}
			// For UTF-16LE every byte is copied unchanged. Otherwise, unless the request is
			// EBCDIC, a zero byte becomes NULL_DISPLAY_CHAR, and ignorable control bytes, plus
			// bytes 28 to 31 when IGNORE_SEPARATOR_CHARS is set, become CONTROL_DISPLAY_CHAR if it
			// is positive.
			if (!request.isUTF16LE()) {
				if (c == 0 && !request.isEBCDIC()) {
					out.write(NULL_DISPLAY_CHAR);
				} else if (!request.isEBCDIC()
						&& CONTROL_DISPLAY_CHAR > 0
						&& (Character.isIdentifierIgnorable(c) || (IGNORE_SEPARATOR_CHARS
								&& c >= 28 && c <= 31)))
					out.write(CONTROL_DISPLAY_CHAR);
				else
					out.write(c);
			} else {
				out.write(c);
			}
		}
		// update current line counter
		if (request.isUpdateLines() && request.getCurrentLineNumber() >= 0
				&& !forwardReadingOnly)
			response.setLineNumber(request.getCurrentLineNumber() + 1);
		// With no encoding set, the bytes are decoded with the platform default charset.
		if (request.getEnc() == null) {
			response.setResult(out.toString());
		} else {
			response.setResult(out.toString(request.getEnc()));
		}
	}

}
