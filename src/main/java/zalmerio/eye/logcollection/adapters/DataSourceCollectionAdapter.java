/*
 * Adapts a linear data source, taken from the adapter's location info, to the collection
 * framework. init runs the base init, builds the request through updateRequest, then binds the
 * request to a new ZalmerioDataSourceReader. collect runs that reader and then finish, but only
 * when both steps succeeded. createMetaData relies on the reader, and getBuilder picks a builder
 * by the location's data-source type.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;

import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.admin.builders.DSColAdpterBuildersFactory;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDataSource;

/**
 * Collection adapter whose source is a linear data source taken from a DataSourceLocationInfo; the
 * actual reading is done by ZalmerioDataSourceReader, not through getNextPacket.
 */
public class DataSourceCollectionAdapter extends ReaderAdapter {
	protected ZalmerioDataSourceReader reader;

	/**
	 * Set by init; while it is false, collect does nothing.
	 */
	protected boolean initSuccessfully = false;

	@Override
	public void connect() throws Exception {
		super.connect();
	}

	public CollectionAdapterStatus init() {
		CollectionAdapterStatus initResult = super.init();
		updateRequest();

		reader = new ZalmerioDataSourceReader();
		// Unlike ZalmerioCollectionAdapter, the reader is built even when the base init failed;
		// the base result is folded in afterwards, so init returns the base status while collect
		// stays off.
		initSuccessfully = this.reader.setCollectionRequest(this.request);

		initSuccessfully = initSuccessfully && initResult.isOk();

		return initResult;
	}

	public void updateRequest() {
		// With no policy, collect-all is off.
		boolean collectAll = getPolicy() != null ? getPolicy().isCollectAllData() : false;
		request.setCollectAllData(collectAll);

		request.setCollectionAdapter(this);
		request.setLogCollectionPolicy(logCollectionPolicy);
		LinearDataSource lds = null;
		LocationInfo li = getLocationInfo();
		// Any other location type leaves lds null, and that null is passed to the factory as it
		// is.
		if (li != null && li instanceof DataSourceLocationInfo) {
			DataSourceLocationInfo dsli = (DataSourceLocationInfo) li;
			lds = dsli.getLds();
		}

		request.setDs(ZalmeRioCollectionDataSource.createInstanceByDataSource(lds, null));
	}

	public void collect() {
		if (this.initSuccessfully) {
			reader.collect();
			finish();
		}
	}

	/**
	 * Always null: packets are not pulled one at a time here, because collect hands the whole read
	 * to the reader.
	 */
	protected DataPacket getNextPacket() throws Exception {
		return null;
	}

	public AdapterMetaData createMetaData() {
		// Needs init to have run, since reader is null before that.
		return new ZalmeRioCollectionMetaData(reader.createMetaData());
	}

	public void close() {
		super.close();

		if (reader != null) {
			reader.close();
		}
	}

	public DataSourceLocationInfo getDsLocationInfo() {
		LocationInfo li = getLocationInfo();
		if (li != null && li instanceof DataSourceLocationInfo) {
			return (DataSourceLocationInfo) li;
		}

		return null;
	}

	public CollectionAdapterBuilder getBuilder() {
		DataSourceLocationInfo info = getDsLocationInfo();
		// A missing location, or one that is not a data-source location, gives a null type, which
		// goes to the factory unchanged.
		String dsType = info == null ? null : info.getDsType();

		CollectionAdapterBuilder builder = DSColAdpterBuildersFactory.getBuilderByType(dsType);
		builder.setCollectionAdapter(this);
		builder.updateFromCollectionAdapter();

		return builder;
	}

}
