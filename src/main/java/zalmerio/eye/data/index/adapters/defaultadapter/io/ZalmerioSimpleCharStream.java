/*
 * Serves the bytes of a file data source straight from a LinearFileDynamicByteReader as parser
 * chars, one byte per char, with reader positions as columns. A block ends two ways: readChar
 * throws once the reader is readerBufferLength past lastPointer or at the file end, and BeginToken
 * throws when a new token would start MAX_BLOCK_LENGTH or more past lastPointer; both store the
 * current position as the new block start. resetEob must be called before the next block and lets
 * its first token skip the length check. The configured limits here also serve as defaults for
 * ZalmerioRecordCharStream.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.queryparser.flexible.standard.parser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioCharStream;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;

public class ZalmerioSimpleCharStream implements CharStream, ZalmerioCharStream {

	/**
	 * Limits are read once from the configuration at class load, with the shown defaults, so later
	 * property changes do not reach them.
	 */
	public static final int READING_BLOCK_EXTENSION = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("zalmerioSimpleCharStream.extendedReadBlock", 50);
	public static final int MAX_BLOCK_LENGTH = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("zalmerioSimpleCharStream.maxBlockLength", 500000);
	public static final int MAX_BLOCK_TIMESPAN = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("zalmerioSimpleCharStream.maxBlockTimespan",
					300000);
	public static final int READER_BUFFER_LENGTH = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("zalmerioSimpleCharStream.readerBufferLength",
					500000);

	FileDataSource ds = null;
	LinearFileDynamicByteReader reader = null;
	private int tokenStart = 0;
	private int readerBufferLength = READER_BUFFER_LENGTH;
	private boolean beginningOfBlock;
	private long fileLength;
	private long lastPointer;
	private int readingBlockExt = READING_BLOCK_EXTENSION;
	/**
	 * Fixed at construction from the default extension, so setReadingBlockExt shifts BeginToken's
	 * threshold readingBlock - readingBlockExt: with default properties 500050 - 50 = 500000, with
	 * the extension then set to 100 it becomes 499950.
	 */
	private int readingBlock = MAX_BLOCK_LENGTH + readingBlockExt;

	public ZalmerioSimpleCharStream() {

	}

	public ZalmerioSimpleCharStream(FileDataSource ds) throws Exception {
		init(ds);
	}

	public void init(FileDataSource ds) throws Exception {
		this.ds = ds;
		reader = (LinearFileDynamicByteReader) ds.getLinearFileReader();
		reader.setForwardReading(true);
		// The reader's own block size caps readerBufferLength, and the reader is then set to it so
		// both agree.
		if (reader.getReadingBlock() < readerBufferLength)
			readerBufferLength = reader.getReadingBlock();
		reader.setReadingBlock(readerBufferLength);
		fileLength = reader.length();
		// The first block starts where the reader stands at init.
		lastPointer = getReaderPointer();
	}

	@Override
	public final char readChar() throws IOException {
		// Example: lastPointer 0 and readerBufferLength 500000 let bytes at positions 0 to 499999
		// through; at 500000 the block ends and lastPointer moves there.
		if ((getReaderPointer() - lastPointer < readerBufferLength && getReaderPointer() != fileLength)) {
			try {
				return (char) reader.readByte0();
			} catch (IOException e) {
				throw e;
			}
		} else {
			lastPointer = getReaderPointer();
			throw new IOException();
		}
	}

	@Override
	public final char BeginToken() throws IOException {
		tokenStart = (int) getReaderPointer();
		// Position 0 and the first token after resetEob are exempt, so each fresh block can begin
		// a token.
		if (getReaderPointer() != 0
				&& (getReaderPointer() - lastPointer) >= (readingBlock - readingBlockExt)
				&& !beginningOfBlock) {
			lastPointer = getReaderPointer();
			throw new IOException("read past end of block");
		}
		if (beginningOfBlock)
			beginningOfBlock = false;
		return readChar();
	}

	@Override
	public long getStartTime() {
		return -1;
	}

	private long getReaderPointer() {
		long pointer = -1;
		try {
			pointer = reader.getPointer();
		} catch (Exception e) {
		}
		return pointer;
	}

	@Override
	public final void backup(int amount) {
		// Moves the reader itself back, so positions and token columns follow.
		reader.goBack(amount);
	}

	@Override
	public final String GetImage() {
		// Token text comes from the reader's buffer, from tokenStart to the current position, both
		// as int offsets.
		return reader.getStringFromBuffer(tokenStart, (int) getReaderPointer() - tokenStart);
	}

	public final char[] GetSuffix(int len) {
		char[] value = new char[len];
		String valueStr = reader.getStringFromBuffer((int) getReaderPointer() - len, len);
		// Copies at most len chars; if the reader returns fewer, the rest of the array stays '\0'.
		valueStr.getChars(0, Math.min(valueStr.length(), len), value, 0);
		return value;
	}

	public final void Done() {
	}

	@Override
	public boolean isEof() {
		try {
			// End of file is the reader position equal to the length read at init; a failed
			// pointer read gives -1, which is not end.
			return getReaderPointer() == fileLength;
		} catch (Exception e) {
			return true;
		}
	}

	public boolean isError() {
		return false;
	}

	@Override
	public void resetEob() {
		lastPointer = getReaderPointer();
		// Lets the next BeginToken through even if the position is already past the block
		// threshold.
		beginningOfBlock = true;
	}

	@Override
	public File getFile() {
		return reader.getFile();
	}

	@Override
	public long getPosition() {
		return getReaderPointer();
	}

	public final int getColumn() {
		return (int) getReaderPointer();
	}

	public final int getLine() {
		return 1;
	}

	@Override
	public final int getEndColumn() {
		return (int) getReaderPointer();
	}

	public final int getEndLine() {
		return 1;
	}

	@Override
	public final int getBeginColumn() {
		return tokenStart;
	}

	public final int getBeginLine() {
		return 1;
	}

	public int getReaderBufferLength() {
		return readerBufferLength;
	}

	public void setReaderBufferLength(int bufferLength) {
		this.readerBufferLength = bufferLength;
	}

	/**
	 * Full window size: reader buffer length plus extension.
	 */
	public int getExtBufferLength() {
		return readerBufferLength + readingBlockExt;
	}

	public int getReadingBlockExt() {
		return readingBlockExt;
	}

	public void setReadingBlockExt(int readingBlockExt) {
		this.readingBlockExt = readingBlockExt;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public String getStartRefKey() {
		String refKey = null;
		try {
			refKey = ds.getRef().getKey();
		} catch (Exception e) {
		}
		return refKey;
	}

	public void update() {

	}

	/**
	 * Line number of the data source's current reference, -1 on failure.
	 */
	public int getStartRefLineNumber() {
		int lineNumber = -1;
		try {
			lineNumber = ((FileDataReference) ds.getRef()).getLineNumber();
		} catch (Exception e) {
		}
		return lineNumber;
	}

	public String getEndRefKey() {
		String refKey = null;
		try {
			refKey = ds.getRef().getKey();
			reader.findLineNumber(readerBufferLength + readingBlockExt);
		} catch (Exception e) {
		}
		return refKey;
	}

	public FileDataSource getDataSource() {
		return ds;
	}

	@Override
	public long getDataSourceLength() {
		// Remaining bytes capped at getExtBufferLength: file length 1000000, position 800000 and a
		// window of 500050 give 200000.
		if ((getFileLength() - getPosition()) > getExtBufferLength())
			return getExtBufferLength();
		else
			return (int) (getFileLength() - getPosition());
	}

	@Override
	public long getEndTime() {
		// No record dates are read here, so start and end times are both -1.
		return -1;
	}

	@Override
	public String getRefKey() {
		return getStartRefKey();
	}

	@Override
	public int getNumberOfRecords() {
		return 0;
	}

	@Override
	public int getNumberOfColumns() {
		return 0;
	}

	@Override
	public long getAvgDocSize() {
		// No per-document size is measured, so the configured block length is reported as the
		// average.
		return (long) MAX_BLOCK_LENGTH;
	}

	@Override
	public long getIndexedBytes() {
		// -1 signals that indexed bytes are not counted by this stream.
		return -1;
	}
}
