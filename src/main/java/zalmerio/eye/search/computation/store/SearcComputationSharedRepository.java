/*
 * Base repository whose methods are mostly defaults that store nothing. Map lookups return null,
 * addData hands back the request's own data, and optimize echoes the request's meta. dispose runs
 * maintenance only when shouldRunMaintenance is set. Subclasses override these to keep real data.
 * The cache, read-only and prefix settings are only stored and returned here.
 */
package zalmerio.eye.search.computation.store;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public class SearcComputationSharedRepository {
	protected static final Logger log = Logger.getLogger(SearcComputationSharedRepository.class);

	protected String cacheBaseDirectory = null;
	/**
	 * When false, the default, dispose does nothing at all.
	 */
	protected boolean shouldRunMaintenance = false;
	protected boolean isGlobalCache = false;
	protected boolean readingGlobalCache = false;//true while reading cache from global cache type
	protected boolean readOnly = false;
	protected String prefixName=null;
	public SearcComputationSharedRepository() {
		super();
	}

	public SearcComputationSharedRepository(String cacheBaseDirectory) {
		this.cacheBaseDirectory = cacheBaseDirectory;
	}

	public boolean init() {
		return true;
	}
	public String getCacheBaseDirectory() {
		return cacheBaseDirectory;
	}

	public void setCacheBaseDirectory(String cacheBaseDirectory) {
		this.cacheBaseDirectory = cacheBaseDirectory;
	}

	/**
	 * Null in this base class, so callers must handle a null map.
	 */
	public synchronized Map<?, ?> getHashMapByName(
			String hashName) {
		return null;
	}

	/**
	 * Both serializers are ignored here and null is returned.
	 */
	public synchronized Map<?, ?> createHashMapByName(
			String hashName,
			SearcComputationSerializer serializer,SearcComputationSerializer dataSerializer) {

		return null;
	}

	/**
	 * Set shouldRunMaintenance before calling dispose, or maintenance is skipped.
	 */
	public void dispose() {
		if(shouldRunMaintenance){
			maintenance();
		}
	}

	public void flush() {

	}

	public void commit() {

	}

	/**
	 * Always false here, and setFailure does nothing, so this base never reports failure.
	 */
	public boolean isFailed() {
		return false;
	}

	public void close() {
	}
	/**
	 * the method add data to the repository, the actual type of the returned meta object depends on the type of the repository
	 */
	public Serializable addData(SharedRepoisotryAddDataRequest addRequest){
		// The default meta is the request's data itself, so the caller gets back exactly what it
		// passed in, or null if dataSer was never set.
		return addRequest.getDataSer();

	}
	/**
	 * the method returns the data from the repository
	 */
	public Serializable  getData(String source,Serializable metaDataSer) {
		return null;
	}

	/**
	 * Returns null without reading the request, meaning no merged meta is produced.
	 */
	public Serializable mergeMetaData(SharedRepoisotryMergeMetaDataRequest mergeRequest){
		return null;
	}

	public SharedRepoisotryOptimizeResponse optimize(SharedRepoisotryOptimizeRequest request){
		// A fresh response carries the request's meta unchanged, so optimizing is a pass-through
		// by default.
		SharedRepoisotryOptimizeResponse optimizeResponse=new SharedRepoisotryOptimizeResponse();
		optimizeResponse.setMetaSer(request.getMetaSer());
		return optimizeResponse;
	}
	/**
	 * Null here, so callers must check before reading lastModified.
	 */
	public SearchComputationSharedMetaInfo getMetaInfo(Serializable metaDataSer){
		return null;
	}
	public void revertData(String source,Serializable metaDataSer){

	}

	public void setFailure() {

	}

	public void maintenance() {

	}

	public boolean isShouldRunMaintenance() {
		return shouldRunMaintenance;
	}

	public void setShouldRunMaintenance(boolean shouldRunMaintenance) {
		this.shouldRunMaintenance = shouldRunMaintenance;
	}

	public boolean isGlobalCache() {
		return isGlobalCache;
	}

	public void setGlobalCache(boolean isGlobalCache) {
		this.isGlobalCache = isGlobalCache;
	}

	public boolean isReadingGlobalCache() {
		return readingGlobalCache;
	}

	public void setReadingGlobalCache(boolean readingGlobalCache) {
		this.readingGlobalCache = readingGlobalCache;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getPrefixName() {
		return prefixName;
	}

	public void setPrefixName(String prefixName) {
		this.prefixName = prefixName;
	}

}
