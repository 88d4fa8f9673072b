/*
 * Adapts an online database data source to the linear wrapper. It counts what is left to collect
 * through the database source and wraps each query result into an object-array packet. Position is
 * always -1, and the metadata accessors here return null or do nothing.
 */
package zalmerio.eye.data.source.wrappers;

import com.zalmerio.logcollection.data.DataPacket;

import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.ObjectArrDataPacket;

public class ZalmeRioDBOnlineDataSourceWrapper extends ZalmeRioLinearDataSourceWrapper {

	public static final String ONLINE_DB_TYPE = "onlineDB";
	public static final String DEFAULT_TABLE_NAME = "dbTable";
	
	/**
	 * Returns null both when no data source is set and when the source is another kind of linear
	 * source, so callers must check.
	 */
	public OnlineDBDataSource getOnlineDBDataSource(){
		LinearDataSource ds;
		if((ds = getDataSource()) != null && ds instanceof OnlineDBDataSource){
			return (OnlineDBDataSource)ds;
		}
		return null;
	}
	
	/**
	 * @return The size to collect, as counted by the online DB data source up to maxRef.
	 */
	public long getSizeToCollect(DataReference maxRef, long metaDataSize){
		// Stays 0 when no online DB source is wrapped; otherwise it is the source's count up to
		// maxRef, with null as the second argument.
		long result = 0;
		OnlineDBDataSource ds = getOnlineDBDataSource();
		if(ds != null){
			result = ds.count(maxRef, null);
		}
		return result;
	}

	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if(dsr == null){
			return null;
		}
		DataPacket dp = new ObjectArrDataPacket();
		dp.setData(dsr.getValue());
		CollectionDataRef ref = new CollectionDataRef(dsr.getDataReference());
		dp.setRef(ref);
		// The position comes from the override below, so it is -1. The length is the character
		// count of the value's string form, or -1 for a null value.
		dp.setPosition(getPosition(ds, dsr));
		dp.setSource(ds);
		dp.setLength(getLength(dsr));
		return dp;
	}

	@Override
	public long getPosition(DataSource ds, DataSourceResult dsr) {
		return -1;
	}

	@Override
	public void updateLastModified() {
		
	}

	@Override
	public DataSourceMetaData getMetaData() {
		return null;
	}

	@Override
	public String getDataSourceName() {
		return null;
	}

	@Override
	public DataReference getLastDataReference() {
		return null;
	}
}
