/*
 * Answers a support query about log browsing managers by reporting, for each requested manager id,
 * its file count, total size, newest modification time and whether the manager exists. It opens
 * each manager and walks its data source down to the underlying files. Parameters come from the
 * query, or from the values read by setConfiguration when the query is the default one. A missing
 * manager, or a total size outside the optional min/max bounds, sets the result's health state to
 * 10. The parameters actually used are then echoed back into the result as query properties.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.LogBrowsingDataSource;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.ZalmerioLogInfo;
import zalmerio.support.basic.ZalmerioLogResultData;

public class ZalmerioLogsInfoHandler extends SupportQueryHandler
{
	//support query 
	public static final String LBMS_IDS_ATT="lbmsIds";
	public static final String LBMS_NAMES_ATT="lbmsNames";
	/**
	 * Shared by setConfiguration, which splits attribute lists on it, and by createQueryData,
	 * which joins sets back with it; e.g. "a,b" splits into a and b.
	 */
	public static final String LBMS_SEP=",";
	public static final String MIN_LOG_SIZE_ATT="minLogSize";
	public static final String MAX_LOG_SIZE_ATT="maxLogSize";
	
	
	/**
	 * Manager ids and names from the configuration element; they back default queries and are
	 * handed by reference to the support query in updateSupportData. Names are never used for
	 * lookup, only echoed back.
	 */
	HashSet logsIds=new HashSet();
	HashSet logsNames=new HashSet();
	/**
	 * Configured size bounds; -1, the attribute default, turns the matching check off.
	 */
	protected long minLogSize;
	protected long maxLogSize;
	 
	protected void processSupportQuery(SupportQuery query)
	{
		HashSet lbmIds=(HashSet)query.getQueryObject(LBMS_IDS_ATT);
		HashSet lbmNames=(HashSet)query.getQueryObject(LBMS_NAMES_ATT);
		
		String s=(String)query.getQueryObject(MIN_LOG_SIZE_ATT);		
		// A missing or empty value becomes -1, meaning no bound; non-numeric text makes
		// Long.parseLong throw.
		long minSize=s!=null && s.length()>0?Long.parseLong(s):-1;		
		s=(String)query.getQueryObject(MAX_LOG_SIZE_ATT);
		
		long maxSize=s!=null && s.length()>0?Long.parseLong(s):-1;
		
		// A default query ignores the values it carried and uses the configured sets and bounds
		// instead.
		if(query.isDefault())
		{
			lbmIds=logsIds;
			lbmNames=logsNames;
			minSize=minLogSize;
			maxSize=maxLogSize;
		}
		
		boolean logConfError=false;
		boolean minSizeError=false;
		boolean maxSizeError=false;
		ZalmerioLogResultData logsData=new ZalmerioLogResultData();
		// getZalmerioInfo returns null only for a null id, so every other id adds an entry, even
		// one whose manager was not found.
		for(Iterator i=lbmIds.iterator();i.hasNext();)
		{
			String lbmId=(String)i.next();
			ZalmerioLogInfo logData=getZalmerioInfo(lbmId);
			if(logData!=null)
			{
				logsData.addSystemLogInfo(logData);
				if(logData.isExists()==false)
				{
					logConfError=true;
				}
				// Bounds compare the summed length of all the manager's files; e.g. maxSize 1000
				// and files of 600 and 700 bytes give 1300 and set the flag.
				if(maxSize!=-1 && logData.getSize()> maxSize)
				{
					maxSizeError=true;
				}
				
				if(minSize!=-1 && logData.getSize()< minSize)
				{
					minSizeError=true;
				}
				
			}
		}
		this.queryResult.setData(logsData);		
		//alert health state
		if(logConfError || minSizeError || maxSizeError) 
			queryResult.setHealthState(10);
		// Echoes the values actually used, so a default query's result shows the configured ids,
		// names and bounds.
		createQueryData(lbmIds,lbmNames,minSize,maxSize);
	}
	
	 
	/**
	 * A manager that resolves is reported as existing under its own name; one that does not is
	 * reported under its id, with zero size and no files. If anything throws, the stack trace is
	 * printed and the blank ZalmerioLogInfo created up front is returned. The finally block
	 * disposes the manager after its files have been read.
	 */
	protected  ZalmerioLogInfo getZalmerioInfo(String lbmId)
	{
		if(lbmId==null ) return null;
		ZalmerioLogInfo logData=new ZalmerioLogInfo();
		LogBrowsingManager lbm=null;
		long size=0;
		long lastModified=0;
		String fileName=null;
		int filesCounter=0;
		try
		{
			SiteManagment mgmt=SiteManagment.getInstance();
			LbmRequest lbmRequest= LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbmRequest.setLbmId(lbmId);		
			lbm=mgmt.getLogBrowserManager(lbmId,lbmRequest); 
			if(lbm!=null)
			{
				LinearDataSource lds=lbm.getLinearDataBuilder().getLinearDataSource();
				File[] files=getFileList(lds);
				
				// The file name ends up as the last file's name, size is the sum of lengths, and
				// lastModified keeps the largest timestamp; e.g. lengths 10 and 20 modified at 500
				// and 900 give size 30 and lastModified 900.
				if(files!=null && files.length>0 )
				{
					filesCounter=files.length;
					for(int i=0;i<files.length;i++)
					{
						fileName=files[i].getName();
						size+=files[i].length();
						if(lastModified==-1 || lastModified<files[i].lastModified())
						{
							lastModified=files[i].lastModified();
						}
					}
				}
				logData=new ZalmerioLogInfo(lbmId,lbm.getName(),fileName,size,lastModified,true,filesCounter);
			}
			else
			{
				logData=new ZalmerioLogInfo(lbmId,lbmId,fileName,size,lastModified,false,filesCounter);	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(lbm!=null)
			{
				lbm.dispose();
			}
		}
		return logData;
	}
	
	/**
	 * Unwraps the data source recursively until a MultiFilesDataSource supplies the files.
	 * Wrappers around another manager or an XML element delegate to the inner source, and a
	 * multi-source concatenates each child's files. Any other type yields null.
	 */
	protected File[] getFileList(LinearDataSource lds)
	{
		
		if(lds instanceof MultiFilesDataSource)
		{
			MultiFilesDataSource ds=null;
			ds=(MultiFilesDataSource)lds;
			return ds.getFileList();
		}
		else if(lds instanceof LogBrowsingDataSource)
		{
			LogBrowsingDataSource ds=(LogBrowsingDataSource)lds;
			if(ds.getLogBrowsingManager()!=null)
			{
				return getFileList(ds.getLogBrowsingManager().getLinearDataBuilder().getLinearDataSource());
			}
			return null;
		}
		else if(lds instanceof MultiLogBrowsingDataSource)
		{
			// Children that yield null are skipped, so a multi-source with no files returns an
			// empty array rather than null.
			List list=new LinkedList();			
			MultiLogBrowsingDataSource multiDs=(MultiLogBrowsingDataSource)lds;
			int total=multiDs.getLogBrowingDataSourceCount();
			for(int i=0;i<total;i++)
			{
				LogBrowsingDataSource lbds=multiDs.getLogBrowsingDataSourceAt(i);
				File[] fs=getFileList(lbds);
				if(fs!=null)
				{
					list.addAll(Arrays.asList(fs));
				}
			}
			return (File[])list.toArray(new File[list.size()]);
		}
		else if(lds instanceof XMLElementDataSource)
		{
			XMLElementDataSource xmlDs=(XMLElementDataSource)lds;
			 return getFileList(xmlDs.getDataSource());
		}
		return null;
	} 
	
	
	 
	
	/**
	 * Joins each set with the separator, e.g. ids {a, b} give "a,b" in HashSet iteration order.
	 * Null or empty sets and -1 bounds add no property.
	 */
	protected void createQueryData(HashSet lbmIds,HashSet lbmNames,long minSize,long maxSize)
	{
		String s="";
		
		if(lbmIds!=null)
		{
			for(Iterator i=lbmIds.iterator();i.hasNext();)
			{
				String lbmId=(String)i.next();
				if(s.length()>0) s+=LBMS_SEP;
				s+=lbmId;
			}
		}
		if(s.length()>0) queryResult.addQueryProperty(LBMS_IDS_ATT,s);
		
		s="";
		if(lbmNames!=null)
		{
			for(Iterator i=lbmNames.iterator();i.hasNext();)
			{
				String lbmId=(String)i.next();
				if(s.length()>0) s+=LBMS_SEP;
				s+=lbmId;
			}
		}
		if(s.length()>0) queryResult.addQueryProperty(LBMS_NAMES_ATT,s);
		
		
		if(minSize!=-1) queryResult.addQueryProperty(MIN_LOG_SIZE_ATT,String.valueOf(minSize));
		if(maxSize!=-1) queryResult.addQueryProperty(MAX_LOG_SIZE_ATT,String.valueOf(maxSize));
	}
	
	/**
	 * Adds to the existing sets without clearing them, so repeated calls accumulate ids and names,
	 * and duplicates collapse. Missing size attributes set the bound to -1.
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		String attValue=XMLUtil.getAttribute(elem,LBMS_IDS_ATT,null);	
		if(attValue!=null)
		{
			String[] lbms=attValue.split(LBMS_SEP);
			//add lbms
		 
			for(int i=0;i<lbms.length;i++)
			{
				logsIds.add(lbms[i]);
			}
		}	
		
		attValue=XMLUtil.getAttribute(elem,LBMS_NAMES_ATT,null);
		if(attValue!=null)
		{
			String[] lbms=attValue.split(LBMS_SEP);
			//add lbms
			for(int i=0;i<lbms.length;i++)
			{
				logsNames.add(lbms[i]);
			}
		}	
		minLogSize=XMLUtil.getAttribute(elem,MIN_LOG_SIZE_ATT,-1);
		maxLogSize=XMLUtil.getAttribute(elem,MAX_LOG_SIZE_ATT,-1);				
	}
	
	/**
	 * Sizes are stored as strings so that processSupportQuery can parse them back; -1 becomes
	 * "-1", which parses back to the disabled value.
	 */
	protected void updateSupportData()
	{
		HashMap queryData=new HashMap();
		queryData.put(LBMS_IDS_ATT,logsIds);
		queryData.put(LBMS_NAMES_ATT,logsNames);
		queryData.put(MIN_LOG_SIZE_ATT,String.valueOf(minLogSize));
		queryData.put(MAX_LOG_SIZE_ATT,String.valueOf(maxLogSize));
		supportQuery.setQueryData(queryData);						
	}
}
