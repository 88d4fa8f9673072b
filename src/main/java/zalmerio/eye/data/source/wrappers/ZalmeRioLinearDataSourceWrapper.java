/*
 * Wraps a single linear data source together with an optional filter collection and an optional
 * record builder that turns the source into records. update, gotoStart and close are forwarded to
 * the source, and failures from update and gotoStart are logged rather than thrown. A reference
 * comes either from the current data source's location or from the record builder's last processed
 * record. Subclasses supply positions and metadata, and the optional capabilities here default to
 * false, null or no-op.
 */
package zalmerio.eye.data.source.wrappers;

import com.zalmerio.logcollection.data.DataPacket;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;

public abstract class ZalmeRioLinearDataSourceWrapper extends ZalmeRioDataSourceWrapper {

	public static HashMap collectionDataSourceClassKeys;
	protected String lbmId;
	protected LinearDataSource lds;
	protected FilterCollection fc;
	protected LinearRecordBuilder recBuilder;

	protected DataReference lastRef = null; 

	protected final static Logger log = Logger.getLogger(ZalmeRioLinearDataSourceWrapper.class);

	public ZalmeRioLinearDataSourceWrapper(LinearDataSource lds){
		this.lds = lds;
	}

	public ZalmeRioLinearDataSourceWrapper(){

	}

	public void update(boolean checkIfUpdated){
		// With checkIfUpdated false, the update runs whatever needToUpdate would say.
		if(checkIfUpdated && !needToUpdate()){
			return;
		}
		if(lds != null){
			try {
				lds.update();
				// The flag is set only after lds.update() returns normally, so a failed update
				// leaves it unchanged.
				updated = true;
			} catch(Exception e){
				log.error("Failed to update data source " + lds, e);
			}
		}
	}

	public void close(){
		if(lds != null){
			lds.dispose();
		}
	}

	public void gotoStart(){
		if(lds != null){
			try {
				lds.goStart();
			} catch(Exception e){
				log.error("Failed to goto start " + lds, e);
			}
		}
	}

	public void init(){

	}

	public void dispose(){

	}

	public void setDataViewMode(int dataViewMode) {
		if(getDataSource() != null){
			getDataSource().setDataViewMode(dataViewMode);
		}
	}

	public int getLength(DataSourceResult dsr){
		if(dsr != null && dsr.getValue() != null){
			// The length is the character count of the value's string form; for example, a value
			// printing as "abc" gives 3. A null result or null value gives -1.
			return dsr.getValue().toString().length();
		}
		return -1;
	}

	protected zalmerio.eye.data.Record getNextRecord(){
		if(getRecBuilder() != null){
			return getRecBuilder().buildNextRecord();
		} 
		return null;
	}

	protected DataPacket createLogRecordDataPacket(LogRecord rec) {
		LogRecordDataPacket dp = new LogRecordDataPacket();
		dp.setData(rec);
		CollectionDataRef ref = new CollectionDataRef(rec.getDataReference());
		dp.setRef(ref);
		// Both calls pass a null result, so the length is always -1 and the position depends on
		// how the subclass treats a null result.
		dp.setPosition(getPosition(getCurrentDataSource(), null));
		dp.setSource(getCurrentDataSource());
		dp.setLength(getLength(null));
		return dp;
	}

	public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
		return false;
	}

	public void setCompleteDataRefInfo() {
	}

	public boolean useFileNamesMapper() {
		return false;
	}

	public DataSource getDataSourceByMetaData(DataSourceMetaData meta,
			HashSet mappedDataSources) {
		// Ignores both arguments and returns the single wrapped source.
		return getDataSource();
	}

	public LinearDataSource getDataSourceByName(String dsName) {
		return null;
	}	

	public long getTotalSize() {
		// Returns 0 when no source is set.
		return lds == null ? 0 : lds.getSize();
	}

	public LinearDataSource getDataSource(){
		return getLds();
	}

	public DataReference getRef(){
		return getRefFromDs();
	}

	/**
	 * Gets the reference of the current location from the current data source.
	 */
	public DataReference getRefFromDs(){
		LinearDataSource ds = getCurrentDataSource();
		if(ds != null){
			try {
				return ds.getRef();
			} catch(Exception e){
				log.error("Failed to get data reference from ds " + ds, e);
				return null;
			}
		}
		return null;
	}
	
	public DataReference getLastRefFromRecordBuilder(){
		return getRefFromRecordBuilder();
	}
	
	/**
	 * Gets the reference of the last processed Record from the record builder.
	 */
	public DataReference getRefFromRecordBuilder(){
		DataReference ref = null;
		if(recBuilder != null){
			try {
				// Exceptions from the builder are swallowed without logging and reported as null,
				// whereas getRefFromDs logs them.
				ref = recBuilder.getCurrentReference();
			} catch(Exception e){
				return null;
			}
		}
		return ref;
	}

	public LinearDataSource getLds() {
		return lds;
	}

	public void setLds(LinearDataSource lds) {
		this.lds = lds;
	}

	public FilterCollection getFc() {
		return fc;
	}

	public void setFc(FilterCollection fc) {
		this.fc = fc;
	}

	public LinearRecordBuilder getRecBuilder() {
		return recBuilder;
	}

	public void setRecBuilder(LinearRecordBuilder recBuilder) {
		this.recBuilder = recBuilder;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
}
