package zalmerio.eye.meta;

/**
 * Storage abstraction for metadata definitions and the object-to-metadata mapping, kept separately
 * for system and user repositories.
 */
public abstract class MetaDataRepositoryBuilder{
	public static final String META_DATA_REPOSITORY_BUILDER_TAG = "MetaDataRepositoryBuilder";
	
	protected MetaDataManager metaDataMgr;

	
	/**
	 *  gets meta data id and creates the meta data description
	 *  object.
	 *  
	 * @param metaDataId meta data id in system repository
	 * @return null if meta data was not found, or created meta data description object
	 */
	public abstract MetaData getSystemMetaDataFromId(String metaDataId);
	/**
	 * Same contract as getSystemMetaDataFromId, but reads from the user repository.
	 */
	public abstract MetaData getUserMetaDataFromId(String metaDataId);

	
	/**
	 *  loads meta data from data source
	 * 
	 * @param object source object of the meta data
	 * @return loaded meta data
	 */
	public abstract MetaData loadMetaData(Object object);
	
	/**
	 *  save meta data data to data source
	 * 
	 * @param metaData meta data to save
	 */
	public abstract void saveMetaData(MetaData metaData);
	
	/**
	 *  deletes meta data from data source
	 * 
	 * @param metaDataId meta data id in system repository
	 * @param systemMetaData meta is from system or user repository
	 */
	public abstract void deleteMetaData(String metaDataId,boolean systemMetaData);
	
	/**
	 *  loads zalmerio meta data repository 
	 */
	public abstract void loadMetaDataRepository();
	
	/**
	 *  saves (persists) meta data repository for future loading 
	 */
	public abstract void saveMetaDataRepository();
	
	/**
	 *  checks if a meta data with a given id exists 
	 * 
	 * @param metaDataId meta data id
	 * @param systemMetaData meta is from system or user repository
	 * @return true if meta data exists, false otherwise
	 */
	public abstract boolean metaDataExists(String metaDataId, boolean systemMetaData);
	
	/**
	 *  @return last meta repository update time in milliseconds
	 */
	public abstract long lastUpdate();
	
	public MetaDataRepositoryBuilder(){
		super();
	}
	
	/**
	 * The manager passed here is the one whose maps the concrete builder fills when loading.
	 */
	public MetaDataRepositoryBuilder(MetaDataManager metaDataMgr){
		super();
		this.metaDataMgr = metaDataMgr;
	}
	
	/**
	 *  Check if meta data repository has changed
	 * 
	 * @return true if changed , false otherwise
	 */
	protected abstract boolean checkForChanged();

	public MetaDataManager getMetaDataMgr() {
		return metaDataMgr;
	}

	public void setMetaDataMgr(MetaDataManager metaDataMgr) {
		this.metaDataMgr = metaDataMgr;
	}
	
}
