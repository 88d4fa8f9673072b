/*
 * Abstract base that records where a subclass should take a row's date from: the file name, the
 * file's last-modified time, the file header or the current time, as the int codes 0 to 3. It only
 * stores this choice, plus a last-modified fallback flag that defaults to true, and the is/set
 * pairs read and write the single dateSource field.
 */
package zalmerio.eye.data.util.transformers;

import zalmerio.eye.data.util.DataPatternTransformer;

public abstract class DatePatternTransformer extends DataPatternTransformer {

	public static final String DATE_SOURCE_ATT = "dateSource";

	public static final int DATE_FROM_FILE_NAME = 0;

	public static final int DATE_FROM_FILE_LAST_MODIFIED = 1;

	public static final int DATE_FROM_FILE_HEADER = 2;

	public static final int DATE_FROM_CURRENT_TIME = 3;

	/**
	 * Static and not final: changing it affects the initial source of instances created later, and
	 * isUseDefaultDateSource on every instance.
	 */
	protected static int DEFAULT_DATE_SOURCE = DATE_FROM_FILE_NAME;

	protected int dateSource = DEFAULT_DATE_SOURCE;

	protected boolean lastModifiedFallback = true;

	public boolean isUseDateFromFileName() {
		return dateSource == DATE_FROM_FILE_NAME;
	}

	public void setUseDateFromFileName() {
		dateSource = DATE_FROM_FILE_NAME;
	}

	public boolean isUseDateFromFileLastModified() {
		return dateSource == DATE_FROM_FILE_LAST_MODIFIED;
	}

	public void setUseDateFromFileLastModified() {
		dateSource = DATE_FROM_FILE_LAST_MODIFIED;
	}

	public boolean isUseDateFromFileHeader() {
		return dateSource == DATE_FROM_FILE_HEADER;
	}

	public void setUseDateFromFileHeader() {
		dateSource = DATE_FROM_FILE_HEADER;
	}

	public boolean isUseDateFromCurrentTime() {
		return dateSource == DATE_FROM_CURRENT_TIME;
	}

	public void setUseDateFromCurrentTime() {
		dateSource = DATE_FROM_CURRENT_TIME;
	}

	public boolean isUseDefaultDateSource() {
		return dateSource == DEFAULT_DATE_SOURCE;
	}

	public void setUseDefaultDateSource() {
		dateSource = DEFAULT_DATE_SOURCE;
	}

	public int getDateSource() {
		return dateSource;
	}

	/**
	 * Any int is accepted; values outside 0 to 3 match none of the isUseDateFrom predicates.
	 */
	public void setDateSource(int dateSource) {
		this.dateSource = dateSource;
	}

	public boolean isLastModifiedFallback() {
		return lastModifiedFallback;
	}

	public void setLastModifiedFallback(boolean lastModifiedFallback) {
		this.lastModifiedFallback = lastModifiedFallback;
	}
}
