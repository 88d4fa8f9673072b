package zalmerio.middleware.bl.manager.addata.scandirectory.pojo.enums;

/**
 * The enum is responsible to determine the behavior of provided file name pattern 
 */
public enum FileNamePattern
{
	/** No file name pattern  - means the logs should be treated as multi-files */
	None,

	/**
	 * Auto file name pattern  - means the logs should be treated accordingly: 
	 * by adding the file number suffix (log01.log, log02.log etc) or by using option -1, -2, -3, etc.
	 */
	Auto,

	/**
	 * Suffix file name pattern  - means the pattern sign (*) should be replaced
	 * with the rolling log suffixes separately for each log 
	 */
	Suffix
}
