/*
 * Plain bean of source-file handling settings: a handling type, an age with its time unit, a
 * rename prefix and suffix, and a move directory. The no-argument constructor fills in defaults,
 * so a fresh instance already reads as type "Keep" with age 30 in "Days", and already has a move
 * directory and a rename prefix. renameFileSuffix has no default and stays null until it is set.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

public class SourceFileHandlingFields {

	private String sourceFileHandlingType;
	/**
	 * Boxed Integer, so it can be set to null. It is read together with the time unit, as in the
	 * default 30 "Days".
	 */
	private Integer sourceFileHandlingAge;
	private String sourceFileHandlingTimeUnit;
	private String renameFilePrefix;
	/**
	 * Only field the constructor leaves null.
	 */
	private String renameFileSuffix;
	private String moveDirectory;

	public SourceFileHandlingFields() {
		sourceFileHandlingType = "Keep";
		sourceFileHandlingAge = 30;
		sourceFileHandlingTimeUnit = "Days";
		moveDirectory = "XPLG_DIGESTED";
		renameFilePrefix = "XPLG_DIGESTED_FILE_";
	}

	public String getSourceFileHandlingType() {
		return sourceFileHandlingType;
	}

	public void setSourceFileHandlingType(String sourceFileHandlingType) {
		this.sourceFileHandlingType = sourceFileHandlingType;
	}

	public Integer getSourceFileHandlingAge() {
		return sourceFileHandlingAge;
	}

	public void setSourceFileHandlingAge(Integer sourceFileHandlingAge) {
		this.sourceFileHandlingAge = sourceFileHandlingAge;
	}

	public String getSourceFileHandlingTimeUnit() {
		return sourceFileHandlingTimeUnit;
	}

	public void setSourceFileHandlingTimeUnit(String sourceFileHandlingTimeUnit) {
		this.sourceFileHandlingTimeUnit = sourceFileHandlingTimeUnit;
	}

	public String getRenameFilePrefix() {
		return renameFilePrefix;
	}

	public void setRenameFilePrefix(String renameFilePrefix) {
		this.renameFilePrefix = renameFilePrefix;
	}

	public String getRenameFileSuffix() {
		return renameFileSuffix;
	}

	public void setRenameFileSuffix(String renameFileSuffix) {
		this.renameFileSuffix = renameFileSuffix;
	}

	public String getMoveDirectory() {
		return moveDirectory;
	}

	public void setMoveDirectory(String moveDirectory) {
		this.moveDirectory = moveDirectory;
	}

}
