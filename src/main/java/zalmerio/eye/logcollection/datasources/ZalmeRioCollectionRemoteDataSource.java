/*
 * Reads log records from a remote log browser in batches and turns data source results into string
 * data packets for collection. init() obtains a proxy log browsing manager once, but only when
 * remote use is enabled and an lbm id is set. It then switches the wrapped linear data source to
 * that browser's own source and sets the view mode. getNextRecord() hands out records from a
 * buffered array and refills it through updateBuffer(). updateBuffer() queries up to leapSize
 * entries and stores the source's reference as lastRef, which getLastRefFromRecordBuilder()
 * returns.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.List;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;

public class ZalmeRioCollectionRemoteDataSource extends ZalmeRioCollectionLinearDataSource {

	/**
	 * Number of entries asked for in each updateBuffer query.
	 */
	protected int leapSize = 500;
	protected ProxyLogBrowser remoteLbm;
	protected LogRecord[] records;
	/**
	 * Index of the next record to return from records; updateBuffer resets it to 0 on every
	 * refill.
	 */
	protected int pos = -1;
	protected boolean useRemoteLbm = false;

	public ZalmeRioCollectionRemoteDataSource() {
		super();
	}
	
	public ZalmeRioCollectionRemoteDataSource(LinearDataSource lds) {
		super(lds);
	}

	@Override
	public void init() {
		
		// When remote mode is off or no id is set, init does nothing, so remoteLbm stays null
		// unless setRemoteLbm supplies it.
		if(isUseRemoteLbm() && getLbmId() != null) {

			try {
				// The manager is fetched only once; later init calls reuse it but still reapply
				// the view mode below.
				if(remoteLbm == null) {
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
					lbmRequest.setLbmId(getLbmId());
					remoteLbm = (ProxyLogBrowser)SiteManagment.getInstance().getLogBrowserManager(getLbmId(), lbmRequest);
					// Replacing the wrapped source means that gotoStart and the getRef call in
					// updateBuffer act on the remote browser's source.
					if(remoteLbm != null)
						setLds(remoteLbm.getLinearDataBuilder().getLinearDataSource());
				}
				if(remoteLbm != null)
					remoteLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			}catch(Exception e) {
				log.error("Failed to get log browsing manager " + getLbmId(), e);
			}
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if(remoteLbm != null) {
			remoteLbm.dispose();
		}
	}

	public ProxyLinearDataSource getProxyLinearDataSource() {
		LinearDataSource ds;
		if((ds = getDataSource()) != null && ds instanceof ProxyLinearDataSource)
			return (ProxyLinearDataSource)ds;
		return null;
	}
	
	@Override
	public void gotoStart() {
		if(lds != null) {
			try {
				lds.goStart();
			}catch(Exception e) {
				log.error("Failed to goto start " + lds, e);
			}
		}
	}
	
	@Override
	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if (dsr == null)
			return null;

		DataPacket dp = new StringDataPacket();
		dp.setData(dsr.getValue());
		// The packet position and length come from the inherited getPosition and getLength,
		// computed for this source and result.
		CollectionDataRef ref = new CollectionDataRef(dsr.getDataReference());
		dp.setRef(ref);
		dp.setPosition(getPosition(ds, dsr));
		dp.setSource(ds);
		dp.setLength(getLength(dsr));
		return dp;
	}

	@Override
	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		FileLocationInfoQuery q = super.createFileLocationInfoQuery();
		ProxyLinearDataSource plds = getProxyLinearDataSource();
		if(plds != null) {
			// The trimmed remote log id replaces whatever file name the superclass query set, even
			// when the id is null.
			String name = plds.getRemoteLogId();
			if (name != null)
				name = name.trim();
			q.setFileName(name);
		}
		return q;
	}

	@Override
	public void updateLastModified() {
	}
	
	@Override
	protected zalmerio.eye.data.Record getNextRecord() {
		// Refills when there is no buffer or it is used up. With 500 buffered records, pos reaches
		// 500 after the last one is returned, and the next call refills.
		if(records == null || pos == records.length)
			updateBuffer();
		// Checked again because a failed refill leaves records null, and an empty batch gives
		// length 0 with pos 0.
		if(records == null || pos == records.length)
			return null;
		return records[pos++];
	}
	
	protected void updateBuffer() {
		if(remoteLbm == null)
			init();
		if(remoteLbm == null)
			return;
		LinearDataQuery query = remoteLbm.createQuery(leapSize, 0);
		query.setAddOriginalDataToResult(true);
		RecordsMaskTableModel model = remoteLbm.getEntries(query);
		if(model != null) {
			List recordsList = model.getRecords();
			if(recordsList != null) {
				records = (LogRecord[])recordsList.toArray(recordsList.toArray(new LogRecord[recordsList.size()]));
				pos = 0;
				try {
					// The reference is stored after each refill; if getRef throws, the trace is
					// printed and the new batch is still used.
					lastRef = lds.getRef();
				}catch(Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
		// Reached when the query returns no model or no list; the next getNextRecord call returns
		// null.
		records = null;
	}
	
	@Override
	public DataReference getLastRefFromRecordBuilder() {
		return lastRef;
	}
	
	@Override
	public boolean isConnected() {
		ProxyLinearDataSource plds = getProxyLinearDataSource();
		// Connected only means the wrapped source is a proxy linear data source; the connection
		// itself is not tested.
		return plds != null;
	}

	@Override
	public void updateRequest(AdapterCollectionRequest request) {
		// Every request from this source is marked to go through the proxy.
		request.setUseProxy(true);
	}
	
	public ProxyLogBrowser getRemoteLbm() {
		return remoteLbm;
	}

	public void setRemoteLbm(ProxyLogBrowser remoteLbm) {
		this.remoteLbm = remoteLbm;
	}

	public boolean isUseRemoteLbm() {
		return useRemoteLbm;
	}

	public void setUseRemoteLbm(boolean useRemoteLbm) {
		this.useRemoteLbm = useRemoteLbm;
	}
	
}
