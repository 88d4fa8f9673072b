/*
 * Base class for streams that turn records into text fed to a query-parser CharStream. It reads
 * the special-character set from the search engine configuration, and keeps a per-block record
 * counter plus flags that subclasses set while filling their buffers. splitToken blanks out
 * special characters, and getNumberOfTokens counts whitespace-separated words.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import org.apache.log4j.Logger;
import org.apache.lucene.queryparser.flexible.standard.parser.CharStream;

import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioCharStream;

public abstract class RecordCharStream implements CharStream, ZalmerioCharStream{

	protected SearchEngineConfiguration searchConfig = SearchEngineManager.getInstance().getConfiguration();

	protected long lastStartTimeByStep = -1;
	/**
	 * Package-private so streams in this package can set it when a record held back from the
	 * previous block must be consumed first.
	 */
	boolean useLastRecord = false;

	protected String delims = searchConfig.getIndexSpecialChars();

	protected int recordNumber = 0;

	protected boolean writeNullValues = false;
	protected boolean ignoreUnparsedRecords = false;
	
	protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;
	
	protected Logger log = Logger.getLogger(this.getClass());
	
	
	/**
	 * Each character of token found in delims becomes a space, so "a.b" with "." in delims gives
	 * "a b". The same instance comes back when nothing matched or delims is null, and payloadStr
	 * is not read.
	 */
	protected String splitToken(String payloadStr, String token) {
		if (delims == null)
			return token;
		
		char[] chars = token.toCharArray();
		boolean changed = false;
		for (int i = 0; i < chars.length; i++) {
			if (delims.indexOf(chars[i]) != -1){
				chars[i] = ' ';
				changed = true;
			}
		}
		if (!changed)
			return token;

		
		return new String(chars);
	}
	
	/**
	 * Counts runs of non-whitespace: a run is closed at each whitespace that follows a non-space
	 * character, and once more at the end if the last character was non-space. For example "  ab c
	 * " gives 2, and null or empty gives 0 because lastCharIsSpace starts true.
	 */
	protected int getNumberOfTokens(String buffer) {
		int result = 0;
		boolean lastCharIsSpace = true;
		if (buffer != null){
			int len = buffer.length();
			for (int i = 0; i < len; i++) {
				if (Character.isWhitespace(buffer.charAt(i))) {
					if (!lastCharIsSpace)
						result++;
					lastCharIsSpace = true;
				} else
					lastCharIsSpace = false;
			}
		}
		if (!lastCharIsSpace)
			result++;
		return result;
	}

	
	@Override
	public int getNumberOfRecords() {
		return recordNumber;
	}

	
	public boolean isIgnoreUnparsedRecords() {
		return ignoreUnparsedRecords;
	}

	
	public void setIgnoreUnparsedRecords(boolean ignoreUnparsedRecords) {
		this.ignoreUnparsedRecords = ignoreUnparsedRecords;
	}
	
}
