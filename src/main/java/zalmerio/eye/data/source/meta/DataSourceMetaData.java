package zalmerio.eye.data.source.meta;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.source.DataReference;

/**
 * Instances are persisted with Java serialization into files ending in META_DATA_EXTENSION, so
 * renaming or retyping a field changes what older files can restore.
 */
public class DataSourceMetaData implements Serializable, Comparable, Cloneable
{
	/**
	 * Files written under a different value fail the first read in MetaDataReader and fall back to
	 * the descriptor-overriding stream.
	 */
	private static final long serialVersionUID = 2205339856714923491L;
	public static final String META_DATA_EXTENSION= ".meta";
	
	protected static Logger log = Logger.getLogger(DataSourceMetaData.class);
	
	protected String type;//plugin id of ds
	protected String dsName;
	protected String startRefKey;
	protected String endRefKey;	
	protected long size; 
	protected boolean unusableForLastDsChangeCheck=false;
	protected String sourceKey;
	/**
	 * Clones the meta data.
	 */
	public Object clone()
	{
		// Returns null if cloning fails. The copy is shallow, so subclasses holding collections
		// share them with the original.
		DataSourceMetaData result=null;
		try
		{
			result= (DataSourceMetaData)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			log.error("Failed to clone data source meta data",e);
		}
		
		return result;
	}
	
	
	public void updateFromDataRef(DataReference ref) 
	{
		
	}
	
	public  String getType() {
		return type;
	}
	/**
	 * The xpo plugin id of the extension that supports this ds type to which this meta belong to.
	 * @param type
	 */
	public  void setType(String type) {
		this.type = type;
	}
	
	public String getStartRefKey() {
		return startRefKey;
	}
	
	public void setStartRefKey(String startRefKey) {
		this.startRefKey = startRefKey;
	}
	
	public String getEndRefKey() {
		return endRefKey;
	}
	
	public void setEndRefKey(String endRefKey) {
		this.endRefKey = endRefKey;
	}

	public String getDsName() {
		return dsName;
	}
	/**
	 * An unique name of source
	 * @param dsName
	 */
	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	
	/**
	 * Every instance compares equal, so sorting keeps insertion order and sorted sets keep only
	 * one element.
	 */
	public int compareTo(Object o) {		
		return 0;
	}

	public long getSize() {
		return size;
	}


	public void setSize(long size) {
		this.size = size;
	}	
	/**
	 * Checks if the data source is valid and available.
	 * @return
	 */
	public boolean isValid()
	{
		// Always true here; subclasses are expected to override it with a real availability check.
		return true;
	}
	
	public boolean isUnusableForLastDsChangeCheck() {
		return unusableForLastDsChangeCheck;
	}


	public void setUnusableForLastDsChangeCheck(
			boolean unusableForLastDsChangeCheck) {
		this.unusableForLastDsChangeCheck = unusableForLastDsChangeCheck;
	}

	public String getSourceKey() {
		return sourceKey;
	}


	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}



	
}
