package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;

import org.apache.lucene.queryparser.flexible.standard.parser.CharStream;

/**
 * Character stream over a data source that also reports position, time range, record and column
 * counts, and bytes indexed.
 */
public interface ZalmerioCharStream  extends CharStream{
	
	/**
	 * Returns ZalmerioDataSource file
	 * @return
	 */
	public File getFile();
	
	/**
	 * Returns position key of the start of indexing data source
	 * @return
	 */
	public String getStartRefKey();
	
	/**
	 * Returns data source length
	 * @return
	 */
	public long getDataSourceLength();
	
	/**
	 * Current position in data source
	 * @return
	 */
	public long getPosition();
	
	/**
	 * Reset end of buffer for the Zalmerio mechanism
	 */
	public void resetEob();
	
	/**
	 * Is it the end of file
	 * @return
	 */
	public boolean isEof();
	
	/**
	 *@return state of input (ok/failed)
	 */
	public boolean isError();

	/**
	 * Update mechanism
	 */
	public void update();
	
	/**
	 * Get start time of the file
	 * @return
	 */
	public long getStartTime();
	
	/**
	 * Get end time of the file
	 * @return
	 */
	public long getEndTime();
	
	/**
	 * Get reference key of the source current position
	 * @return
	 */
	public String getRefKey();
	
	/**
	 * @return the recordsCount
	 */
	public int getNumberOfRecords();

	/**
	 * @return the columnsCount
	 */
	public int getNumberOfColumns();
	
	/**
	 * @return the average document size
	 */
	public long getAvgDocSize();
	
	/**
	 * Bytes calculated in stream filter
	 * @return
	 */
	public long getIndexedBytes();
}
