/*
 * Holds the output settings that text transformers read when building each line: the file suffix,
 * the delimiter placed after every field, the strings wrapped around each value, an empty-value
 * string and a map of string replacements. It has no formatting logic of its own;
 * AggCaseResultTextTransformer reads these values through its delegating getters, and subclasses
 * such as the CSV formatter change them in their constructors.
 */
package zalmerio.eye.reports.agg.transformer;

import java.io.File;
import java.util.HashMap;

public class AggCaseFormatter {
	protected String defPostFix = ".txt";
	/**
	 * Copied from defPostFix when the object is built, so a later setDefPostFix call leaves this
	 * suffix unchanged.
	 */
	protected String filePostFix = defPostFix;
	protected String delim = " ";
	/**
	 * Raw map from a substring to its replacement; the getter returns this same map, so callers
	 * that add entries change this formatter's map.
	 */
	protected HashMap strReplacments = new HashMap();
	protected String preVal = "";
	protected String postVal = "";
	protected String emptyVal = "";

	protected File exportFile;

	public AggCaseFormatter() {
	}

	public String getDefPostFix() {
		return defPostFix;
	}

	public void setDefPostFix(String defPostFix) {
		this.defPostFix = defPostFix;
	}

	public String getDelim() {
		return delim;
	}

	public void setDelim(String delim) {
		this.delim = delim;
	}

	public String getEmptyVal() {
		return emptyVal;
	}

	public void setEmptyVal(String emptyVal) {
		this.emptyVal = emptyVal;
	}

	public File getExportFile() {
		return exportFile;
	}

	public void setExportFile(File exportFile) {
		this.exportFile = exportFile;
	}

	public String getFilePostFix() {
		return filePostFix;
	}

	public void setFilePostFix(String filePostFix) {
		this.filePostFix = filePostFix;
	}

	public String getPostVal() {
		return postVal;
	}

	public void setPostVal(String postVal) {
		this.postVal = postVal;
	}

	public String getPreVal() {
		return preVal;
	}

	public void setPreVal(String preVal) {
		this.preVal = preVal;
	}

	public HashMap getStrReplacments() {
		return strReplacments;
	}

	public void setStrReplacments(HashMap strReplacments) {
		this.strReplacments = strReplacments;
	}

}
