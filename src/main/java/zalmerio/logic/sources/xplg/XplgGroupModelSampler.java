/*
 * Samples one log browsing manager on behalf of several XplgDataSource objects and records which
 * of them each record belongs to. initSamplerWithRules combines the sources' filters with OR into
 * one active filter, so a record passing any source's filter is read. createMetaData tags each
 * record with the ids of the sources that match it. close shuts down the samplers of every grouped
 * source along with its own.
 */
package zalmerio.logic.sources.xplg;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.logic.atomic.data.DefaultMetaData;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.DataSource;
import zalmerio.logic.sources.ModelSampler;

public class XplgGroupModelSampler extends XplgModelSampler 
{
	/**
	 * Grouped sources in the order they were added; null is never added.
	 */
	protected List dataSources = new ArrayList();
	
	protected XplgDataSource[] getDataSources()
	{
		return (XplgDataSource[])dataSources.toArray(new XplgDataSource[dataSources.size()]);
	}
	
	public void addXplgDataSource(XplgDataSource xds)
	{
		if(xds!=null)
			dataSources.add(xds);
	}	
	
	/**
	 * Returns early when lbmRuleInit is set or lbm is null, and does nothing when there are no
	 * sources. A single source defers fully to the parent. With several, a collection named
	 * "MultiDataSourceActive" holding an OR of each source's filter is registered and made active
	 * before the parent init runs.
	 */
	public void initSamplerWithRules() 
	{	
		if(lbmRuleInit || lbm == null)
			return;
		
		FilterManager flm = lbm.getFilterManager();
		XplgDataSource[] sources = getDataSources();
		if(sources==null || sources.length==0)
			return;
		
		if(sources.length==1)
		{
			super.initSamplerWithRules();
			return;
		}
		
		FilterCollection fc = new FilterCollection();
		fc.setName("MultiDataSourceActive");
		
		MultiFilter multi = new MultiFilter(flm);
		multi.setBooleanOpAsOR();
		
		boolean useEmptyFilter = false;
		for(int i=0; i<sources.length; i++)
		{
			String filterId = sources[i].getFilterId();
			// If any source has no filter id, the combined filter is not installed and the manager
			// keeps its current active filter.
			if(filterId==null || filterId.length()==0)
			{
				useEmptyFilter = true;
				break;
			}
			multi.addFilteCollection(sources[i].getFilterId());
		}
		
		if(fc!=null && !useEmptyFilter) {
			fc.addFilter(multi);
			flm.addFilterCollection(fc);
			flm.setActiveFilterId(fc.getId());
		}
		super.initSamplerWithRules();		
	}	
	
	/**
	 * Joins with ";" the ids of the sources whose filter collection accepts the record or is not
	 * found, and stores the result as DS_ID. Example: A accepts, B rejects and C has no known
	 * collection, which gives "A;C".
	 */
	protected AtomicMetaDataModel createMetaData(DataObj obj, LogRecord rec)
	{
		if(lbm==null || dataSources == null)
			return null;		
		
		FilterManager flm = lbm.getFilterManager();
		XplgDataSource[] sources = getDataSources();
		
		StringBuffer buffer = new StringBuffer();
		
		for(int i=0; i<sources.length; i++)
		{
			FilterCollection col = flm.getFilterCollectionById(sources[i].getFilterId());
			if(col==null || col.isRecordAccepted(rec)) 
			{
				if(buffer.length()>0)
					buffer.append(";");
				buffer.append(sources[i].getId());
			}
		}
		
		DefaultMetaData dmeta = new DefaultMetaData();
		dmeta.setProperty("DS_ID", buffer.toString());
		
		return dmeta;
	}
	
	/**
	 * Closes the inherited sampler state first, then every sampler of every grouped source, then
	 * clears the source list.
	 */
	public synchronized void close()
	{
		super.close();
		for(int i=0; i<dataSources.size(); i++)
		{
			DataSource ds = (DataSource)dataSources.get(i);
			ModelSampler[] samplers = ds.getAllModelSamplers();
			for(int j=0; j<samplers.length; j++)
			{
				samplers[j].close();
			}
		}
		
		dataSources.clear();
	}
}
