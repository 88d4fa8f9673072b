/*
 * Holds the results of an aggregation sub-report and sorts each result by its type string into a
 * cases, dims, knowledge, functions or similarity list. Every result also goes into a master list
 * in the order it was added. setConfiguration rebuilds these lists from XML. Results that carry a
 * path attribute get only their basic configuration, and their type's flag is cleared so their
 * data is read from log or XML files under the base file on the first getter call that runs the
 * matching update method. getConfiguration writes each result back out and saves its data files,
 * and update() derives the overall time range and default frame key from all lists.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class AggSubReportRuntime extends SubReportRuntime
{
	public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";
	public static final String DIMS_ELE = "Dims";
	public static final String KNOLEDGE_ELE = "Knowledge";
	public static final String FUNCTIONS_ELE = "Functions";
	public static final String SIMILARITY_ELE = "Similarity";
	public static final String PATH_ATT = "path";
	protected List casesList = new ArrayList();
	protected List dimsList = new ArrayList();
	protected List knowledgeList = new ArrayList();
	protected List functionsList = new ArrayList();
	protected List similarityList = new ArrayList();
	protected List reportTypesList = new ArrayList();
	/**
	 * Zero means unset. updateTimes only widens this range and never resets it, so only the
	 * setters can shrink it.
	 */
	protected long startTime=0L, endTime=0L;
	/**
	 * Empty or null means no key has been chosen yet. updateDefaultFrameKey fills it from the
	 * results, and getConfiguration writes it only when it is non-empty.
	 */
	protected String defaultFrameKey = ""; 
	/**
	 * True means nothing is pending for that list. Configuration loading sets a flag to false when
	 * a result of that kind has a path. The matching update method sets it back to true only after
	 * its load loop finishes, so a failure to obtain a log browsing manager leaves it false and
	 * the next getter tries again.
	 */
	protected boolean dimsUpdated=true, knowledgeUpdated=true, functionsUpdated=true, similarityUpdated=true;
	/**
	 * Null means the update methods leave the charset and data source encoding of their log
	 * browsing managers as they are.
	 */
	protected String encoding = ReportsManager.getInstance().USE_UTF8 ?"UTF-8":null;
	
	public List getCasesList()
	{
		return casesList;
	}
	
	public void setCasesList( List casesList)
	{
		this.casesList = casesList;
	}
	
	public void addCaseResult( AggCaseResult result)
	{
		casesList.add( result);
	}
	
	public int getCasesCount()
	{
		return casesList.size();
	}
	
	/**
	 * Unlike the dims, knowledge, function and similarity accessors, this triggers no file
	 * loading; an index out of range gives null.
	 */
	public AggCaseResult getCaseResultAt( int index)
	{
		if( index >=0 && index < casesList.size())
		{
			return (AggCaseResult)casesList.get( index);
		}
		return null;
	}
	
	/**
	 * The cases list is not refreshed here, because setConfiguration loads it eagerly through
	 * updateCasesList.
	 */
	protected void updateReportTypes()
	{
		updateDimsList();
		updateKnowledgeList();
		updateFunctionsList();
		updateSimilarityList();
	}
	
	/**
	 * Runs any pending file loads first. The loaders replace entries only in the typed lists, so
	 * this list still holds the objects that were originally added.
	 */
	public List getReportTypeList()
	{
		updateReportTypes();
		return reportTypesList;
	}
	
	/**
	 * clearAll drops every list, the cases list included, and each entry is then sorted again
	 * through addReportTypeResult. The update flags, the time range and the default frame key are
	 * left untouched.
	 */
	public void setReportTypeList( List reportTypesList)
	{
		clearAll();
		for( int i=0;i<reportTypesList.size(); i++)
		{
			AggCaseResult result = (AggCaseResult)reportTypesList.get(i);
			addReportTypeResult( result);
		}
	}
	
	protected void clearAll()
	{
		casesList = new ArrayList();
		dimsList = new ArrayList();
		knowledgeList = new ArrayList();
		functionsList = new ArrayList();
		similarityList = new ArrayList();
		reportTypesList = new ArrayList();
	}
	
	/**
	 * Every result goes into the master list. One whose type matches none of these strings stays
	 * only there and is skipped by updateTimes and updateDefaultFrameKey. "tranAgg" is treated as
	 * a case and "tranFunctionAgg" as a function.
	 */
	public void addReportTypeResult( AggCaseResult result)
	{
		reportTypesList.add( result);
		if( result.getType().equals( "logAgg") || result.getType().equals( "tranAgg"))
		{
			addCaseResult( result);
		}
		else if( result.getType().equals( "logDimsAgg"))
		{
			addDimResult( result);
		}
		else if( result.getType().equals( "logKnowledgeAgg"))
		{
			addKnowledgeResult( result);
		}
		else if( result.getType().equals( "logFunctionAgg") || result.getType().equals( "tranFunctionAgg"))
		{
			addFunctionResult( result);
		}
		else if( result.getType().equals( "logSimilarityAgg"))
		{
			addSimilarityResult( result);
		}
	}
	
	/**
	 * Does not trigger loading; the count is the same either way, because loading replaces entries
	 * in place.
	 */
	public int getReportTypeCount()
	{
		return reportTypesList.size();
	}
	
	public AggCaseResult getReportTypeAt( int index)
	{
		updateReportTypes();
		if( index >=0 && index < reportTypesList.size())
		{
			return (AggCaseResult)reportTypesList.get( index);
		}
		return null;
	}
	
	/**
	 * Loads dims results whose data lives in files. One "aggCaseTimeFrames" log browsing manager
	 * is created and pointed at each result's file in turn with updateLogDirectory. The file
	 * extension picks the loader: "xml" is parsed into the result's configuration, while "log" is
	 * read by an AggCaseResultBuilder seeded with a one-entry map keyed by the result id. For
	 * example, base "/r" and path "d1.log" give /r/d1.log, which is loaded, and the sorted
	 * AggDimsResult replaces entry i.
	 */
	protected void updateDimsList()
	{
		if( !dimsUpdated)
		{
			SiteManagment mgmt = SiteManagment.getInstance();
			LogBrowsingManager resultsLbm=null;
			//load records
			try
			{
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
				lbmRequest.setLbmId( "aggCaseTimeFrames");
				resultsLbm = mgmt.getLogBrowserManager( "aggCaseTimeFrames", lbmRequest);
				if (encoding != null){
					resultsLbm.setCharset(encoding);
					MultiFilesDataSource mfds;
					LinearDataSource lds = LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
					if (lds instanceof MultiFilesDataSource){
						mfds = (MultiFilesDataSource)lds;
						mfds.setEncoding(encoding);
					}
				}
			}
			catch( Exception e)
			{
				// Returning here leaves dimsUpdated false, so the next getter tries again.
				log.error( "Failed to load agg dims results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
				return;
			}
			try
			{
				for( int i=0; i<dimsList.size(); i++)
				{
					AggDimsResult result = (AggDimsResult)dimsList.get( i);
					if( result.getPath() != null)
					{
						File f = getBaseFile() != null ? new File( getBaseFile(), result.getPath()) : new File( result.getPath());
						String fileName = f.getName();
						String fileType = null;
						// A name such as "report" with no dot, or "report." with nothing after the
						// dot, leaves fileType null, and the file is skipped.
						int ind = fileName.lastIndexOf(".");
						if (ind != -1 && ind < fileName.length()-1) {
							fileType = fileName.substring(ind+1);
						}
						
						if( f.exists() && fileType != null)
						{
							try
							{
								if (fileType.equals("xml")){
									Document doc = XMLUtil.parseXML( f.getAbsolutePath());
									Element e = doc == null ? null : doc.getDocumentElement();
									if( e != null)
									{
										result.setConfiguration( e);
									}
								}
								else if (fileType.equals("log")){
									//load agg date
									AggCaseResultBuilder builder = new AggCaseResultBuilder();
									builder.setDefaultFrameKey( getDefaultFrameKey());
									HashMap dimResultMap = new HashMap();
									dimResultMap.put( result.getId(), result);
									builder.setAggCaseResultsMap( dimResultMap);
									String logName = f.getName();
									LogAdminHelper.updateLogDirectory( resultsLbm, f.getParent(), logName);
									builder.setLbm( resultsLbm);
									builder.loadTimeCaseResultsFromLbm();
									AggCaseResult aggCaseResult = builder.getAggCaseResultById( result.getId());
									// Only a loaded AggDimsResult replaces the entry. Otherwise
									// the placeholder that holds only its basic configuration
									// stays in the list.
									if( aggCaseResult != null && aggCaseResult instanceof AggDimsResult)
									{
										((AggDimsResult)aggCaseResult).sortContexts();
										dimsList.set( i, aggCaseResult);
									}
									// The builder's reference to the shared manager is cleared
									// before dispose, so the manager survives for the next result
									// and is disposed once in the finally block.
									builder.setLbm( null);
									builder.dispose();
								}
							}
							catch( Exception e)
							{
								log.error( "Failed to load file for result " + result.getId(), e);
							}
						}
					}
				}
				// Set even if single files failed above. Those failures are only logged, so a
				// failed result is not retried on later calls.
				dimsUpdated = true;
			}
			finally
			{
				resultsLbm.dispose();
			}
		}
	}

	/**
	 * Each knowledge result's path names a directory that holds two fixed-name logs: time frames,
	 * read through resultsLbm, and results data, read through dataLbm. Loading runs if either file
	 * exists. The builder gets both managers and a one-entry map keyed by id, and the sorted
	 * result replaces entry i.
	 */
	protected void updateKnowledgeList()
	{
		if( !knowledgeUpdated)
		{
			SiteManagment mgmt = SiteManagment.getInstance();
			LogBrowsingManager resultsLbm=null, dataLbm=null;
			//load records
			try
			{
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
				lbmRequest.setLbmId( "aggKnowledgeTimeFrames");
				resultsLbm = mgmt.getLogBrowserManager( "aggKnowledgeTimeFrames", lbmRequest);
				// The same request object is reused. Its id is changed before the second manager
				// is fetched, so each manager is requested under its own id.
				lbmRequest.setLbmId( "aggKnowledgeResults");
				dataLbm = mgmt.getLogBrowserManager( "aggKnowledgeResults", lbmRequest);
				if (encoding != null){
					resultsLbm.setCharset(encoding);
					MultiFilesDataSource mfds;
					LinearDataSource lds = LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
					if (lds instanceof MultiFilesDataSource){
						mfds = (MultiFilesDataSource)lds;
						mfds.setEncoding(encoding);
					}
					dataLbm.setCharset(encoding);
					lds = LogAdminHelper.getLinearRecordsBuilder(dataLbm).getLinearDataSource();
					if (lds instanceof MultiFilesDataSource){
						mfds = (MultiFilesDataSource)lds;
						mfds.setEncoding(encoding);
					}
				}
			}
			catch( Exception e)
			{
				log.error( "Failed to load agg dims results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
				return;
			}
			try
			{
				for( int i=0; i<knowledgeList.size(); i++)
				{
					AggKnowledgeResult result = (AggKnowledgeResult)knowledgeList.get( i);
					if( result.getPath() != null)
					{
						File dir = getBaseFile() != null ? new File( getBaseFile(), result.getPath()) : new File( result.getPath());
						//aggKnowledgeResults.log include resources to data frames, so when we open this file, we will open first log - aggKnowledgeTimeFrames.log
						File f = new File(dir, "aggKnowledgeTimeFrames.log");
						File dataf = new File( dir, "aggKnowledgeResults.log");
						if( f.exists() || dataf.exists())
						{
							try
							{
								//load agg date
								AggKnowledgeResultBuilder builder = new AggKnowledgeResultBuilder();
								builder.setDefaultFrameKey( getDefaultFrameKey());
								HashMap knowledgeResultMap = new HashMap();
								knowledgeResultMap.put( result.getId(), result);
								builder.setAggAllKnowledgeResultsMap( knowledgeResultMap);
								// Both managers are redirected to the same directory before the
								// builder reads them, because the builder takes them already
								// positioned.
								LogAdminHelper.updateLogDirectory( resultsLbm, dir.getPath(), f.getName());
								LogAdminHelper.updateLogDirectory( dataLbm, dir.getPath(), dataf.getName());
								builder.setLbm( resultsLbm);
								builder.setResultsLbm( dataLbm);
								builder.loadTimeKnowledgeResultsFromLbm();
								AggKnowledgeResult aggKnowledgeResult = builder.getAggKnowledgeResultById( result.getId());
								if( aggKnowledgeResult != null)
								{
									aggKnowledgeResult.sort();
									knowledgeList.set( i, aggKnowledgeResult);
								}
								builder.setLbm( null);
								builder.setResultsLbm( null);
								builder.dispose();
							}
							catch( Exception e)
							{
								log.error( "Failed to load file for result " + result.getId(), e);
							}
						}
					}
				}
				knowledgeUpdated = true;
			}
			finally
			{
				// Null checks are needed because either manager may not have been created when the
				// try block above failed partway through.
				if( resultsLbm != null)
				{
					resultsLbm.dispose();
				}
				if( dataLbm != null)
				{
					dataLbm.dispose();
				}
			}
		}
	}

	/**
	 * File names are built from the result id. For example, id "f7" in directory /r/f7 gives
	 * /r/f7/aggFunctionTimeFrames_f7.log and /r/f7/aggFunctionResults_f7.log. Only the time-frames
	 * file has to exist; the data file is passed to the builder as it is.
	 */
	protected void updateFunctionsList()
	{
		if( !functionsUpdated)
		{
			SiteManagment mgmt = SiteManagment.getInstance();
			LogBrowsingManager resultsLbm=null, dataLbm = null;
			//load records
			try
			{
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
				lbmRequest.setLbmId( "aggFunctionTimeFrames");
				resultsLbm = mgmt.getLogBrowserManager( "aggFunctionTimeFrames", lbmRequest);
				lbmRequest.setLbmId( "aggFunctionResults");
				dataLbm = mgmt.getLogBrowserManager( "aggFunctionResults", lbmRequest);
				if (encoding != null){
					resultsLbm.setCharset(encoding);
					MultiFilesDataSource mfds;
					LinearDataSource lds = LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
					if (lds instanceof MultiFilesDataSource){
						mfds = (MultiFilesDataSource)lds;
						mfds.setEncoding(encoding);
					}
					dataLbm.setCharset(encoding);
					lds = LogAdminHelper.getLinearRecordsBuilder(dataLbm).getLinearDataSource();
					if (lds instanceof MultiFilesDataSource){
						mfds = (MultiFilesDataSource)lds;
						mfds.setEncoding(encoding);
					}
				}
			}
			catch( Exception e)
			{
				log.error( "Failed to load agg functions results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
				return;
			}
			try
			{
				for( int i=0; i<functionsList.size(); i++)
				{
					AggFunctionResult result = (AggFunctionResult)functionsList.get( i);
					if( result.getPath() != null)
					{
						File dir = getBaseFile() != null ? new File( getBaseFile(), result.getPath()) : new File( result.getPath());
						File f = new File(dir, "aggFunctionTimeFrames_" + result.getId() + ".log");
						File dataf = new File( dir, "aggFunctionResults_" + result.getId() + ".log");
						String fileName = f.getName();
						String fileType = null;
						int ind = fileName.lastIndexOf(".");
						if (ind != -1 && ind < fileName.length()-1) {
							fileType = fileName.substring(ind+1);
						}
						if( f.exists() && fileType != null)
						{
							try
							{
								if (fileType.equals("xml")){
									Document doc = XMLUtil.parseXML( f.getAbsolutePath());
									Element e = doc == null ? null : doc.getDocumentElement();
									if( e != null)
									{
										result.setConfiguration( e);
									}
								}
								else if (fileType.equals("log")){
									//load agg date
									AggFunctionResultBuilder builder = new AggFunctionResultBuilder();
									builder.setDefaultFrameKey( getDefaultFrameKey());
									HashMap functionResultMap = new HashMap();
									functionResultMap.put( result.getId(), result);
									builder.setAggFunctionResultsMap( functionResultMap);
									String logName = f.getName();
									LogAdminHelper.updateLogDirectory( resultsLbm, f.getParent(), logName);
									LogAdminHelper.updateLogDirectory( dataLbm, dataf.getParent(), dataf.getName());
									builder.setLbm( resultsLbm);
									builder.setDataLbm( dataLbm);
									builder.loadTimeCaseResultsFromLbm();
									// A non-null result replaces entry i without sorting, unlike
									// the knowledge and similarity loaders.
									AggFunctionResult aggFunctionResult =  builder.getAggCaseResultById( result.getId());
									if( aggFunctionResult != null)
									{
										functionsList.set( i, aggFunctionResult);
									}
									builder.setLbm( null);
									builder.dispose();
								}
							}
							catch( Exception e)
							{
								log.error( "Failed to load file for result " + result.getId(), e);
							}
						}
					}
				}
				functionsUpdated = true;
			}
			finally
			{
				resultsLbm.dispose();
				dataLbm.dispose();
			}
		}
	}

	/**
	 * Runs on each setConfiguration call with no update flag, and sets no charset or encoding.
	 * Each case's log is "<id>.log". It is looked for in the base file. If the base file does not
	 * exist, its parent is used. If neither exists, the path is resolved relative to the working
	 * directory: base /r/rep missing but /r present gives /r/c1.log for id "c1".
	 */
	protected void updateCasesList()
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm=null;
		//load records
		try
		{
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbmRequest.setLbmId("aggCaseTimeFrames");
			resultsLbm = mgmt.getLogBrowserManager("aggCaseTimeFrames", lbmRequest);
			// A null manager would make the finally block below fail, so the method returns before
			// entering it.
			if (resultsLbm == null){
				log.error("Failed to get lbm for aggCaseTimeFrames");
				return;
			}
		}
		catch( Exception e)
		{
			log.error( "Failed to load agg dims results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
			return;
		}
		try
		{
			for( int i=0; i<casesList.size(); i++)
			{
				AggCaseResult result = (AggCaseResult)casesList.get( i);
				String logFileName = result.getId()+".log";
				File parent = getBaseFile();
				if (parent !=null && !parent.exists()){
					parent = parent.getParentFile();
				}
				File f = (parent == null || !parent.exists()) ? new File( logFileName) :  new File( parent, logFileName);
				try
				{
					//load agg date
					AggCaseResultBuilder builder = new AggCaseResultBuilder();
					builder.setDefaultFrameKey( getDefaultFrameKey());
					HashMap dimResultMap = new HashMap();
					dimResultMap.put( result.getId(), result);
					builder.setAggCaseResultsMap( dimResultMap);
					String logName = f.getName();
					LogAdminHelper.updateLogDirectory( resultsLbm, f.getParent(), logName);
					builder.setLbm( resultsLbm);
					builder.loadTimeCaseResultsFromLbm();
					AggCaseResult aggCaseResult =  builder.getAggCaseResultById( result.getId());
					// The loaded object replaces entry i only when it is an AggDimsResult.
					// Otherwise the configured object stays in the list.
					if( aggCaseResult != null && aggCaseResult instanceof AggDimsResult)
					{
						casesList.set( i, aggCaseResult);
					}
					builder.setLbm( null);
					builder.dispose();
				}
				catch( Exception e)
				{
					log.error( "Failed to load file for result " + result.getId(), e);
				}
			}
		}
		finally
		{
			resultsLbm.dispose();
		}
	}
	
	/**
	 * Follows the same directory layout and two-manager flow as updateKnowledgeList, with the
	 * similarity file names.
	 */
	protected void updateSimilarityList()
	{
		if( !similarityUpdated)
		{
			SiteManagment mgmt = SiteManagment.getInstance();
			LogBrowsingManager resultsLbm=null, dataLbm=null;
			//load records
			try
			{
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
				lbmRequest.setLbmId("aggSimilarityTimeFrames");
				resultsLbm = mgmt.getLogBrowserManager( "aggSimilarityTimeFrames", lbmRequest);
				lbmRequest.setLbmId("aggSimilarityResults");
				dataLbm = mgmt.getLogBrowserManager( "aggSimilarityResults", lbmRequest);
				if (encoding != null){
					resultsLbm.setCharset(encoding);
					MultiFilesDataSource mfds;
					LinearDataSource lds = LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
					if (lds instanceof MultiFilesDataSource){
						mfds = (MultiFilesDataSource)lds;
						mfds.setEncoding(encoding);
					}
					dataLbm.setCharset(encoding);
					lds = LogAdminHelper.getLinearRecordsBuilder(dataLbm).getLinearDataSource();
					if (lds instanceof MultiFilesDataSource){
						mfds = (MultiFilesDataSource)lds;
						mfds.setEncoding(encoding);
					}
				}
			}
			catch( Exception e)
			{
				log.error( "Failed to load agg similarity results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
				return;
			}
			try
			{
				for( int i=0; i<similarityList.size(); i++)
				{
					AggSimilarityResult result = (AggSimilarityResult)similarityList.get( i);
					if( result.getPath() != null)
					{
						File dir = getBaseFile() != null ? new File( getBaseFile(), result.getPath()) : new File( result.getPath());
						//aggSimilarityResults.log include resources to data frames, so wenn we open this file, we will open first log - aggSimilarityTimeFrames.log
						File f = new File( dir, "aggSimilarityTimeFrames.log");
						File dataf = new File( dir, "aggSimilarityResults.log");
						if( f.exists() || dataf.exists())
						{
							try
							{
								//load agg date
								AggSimilarityResultBuilder builder = new AggSimilarityResultBuilder();
								builder.setDefaultFrameKey( getDefaultFrameKey());
								HashMap similarityResultMap = new HashMap();
								similarityResultMap.put( result.getId(), result);
								builder.setAggAllSimilarityResultsMap( similarityResultMap);
								LogAdminHelper.updateLogDirectory( resultsLbm, dir.getPath(), f.getName());
								LogAdminHelper.updateLogDirectory( dataLbm, dir.getPath(), dataf.getName());
								builder.setLbm( resultsLbm);
								builder.setResultsLbm(dataLbm);
								builder.loadTimeSimilarityResultsFromLbm();
								AggSimilarityResult aggSimilarityResult = builder.getAggSimilarityResultById( result.getId());
								if( aggSimilarityResult != null)
								{
									aggSimilarityResult.sort();
									similarityList.set( i, aggSimilarityResult);
								}
								// The main column name is set on the object that was in the list
								// before replacement, not on the loaded object stored at entry i.
								result.setMainColumnName(builder.getMainColumnName());
								builder.setLbm( null);
								builder.setResultsLbm( null);
								builder.dispose();
							}
							catch( Exception e)
							{
								log.error( "Failed to load file for result " + result.getId(), e);
							}
						}
					}
				}
				similarityUpdated = true;
			}
			finally
			{
				if( resultsLbm != null)
				{
					resultsLbm.dispose();
				}
				if( dataLbm != null)
				{
					dataLbm.dispose();
				}
			}
		}
	}
	
	/**
	 * Runs any pending load first and returns the live list, so changes made by the caller affect
	 * this runtime.
	 */
	public List getDimsList()
	{
		updateDimsList();
		return dimsList;
	}
	
	public void setDimsList( List dimsList)
	{
		this.dimsList = dimsList;
	}
	
	public void addDimResult( AggCaseResult result)
	{
		dimsList.add( result);
	}
	
	/**
	 * Does not trigger loading, so entries counted here may still be placeholders until
	 * getDimsList or getDimsResultAt runs.
	 */
	public int getDimsCount()
	{
		return dimsList.size();
	}
	
	public AggDimsResult getDimsResultAt( int index)
	{
		updateDimsList();
		if( index >=0 && index < dimsList.size())
		{
			return (AggDimsResult)dimsList.get( index);
		}
		return null;
	}
	
	public List getKnowledgeList()
	{
		updateKnowledgeList();
		return knowledgeList;
	}
	
	public void setKnowledgeList( List knowledgeList)
	{
		this.knowledgeList = knowledgeList;
	}
	
	public void addKnowledgeResult( AggCaseResult result)
	{
		knowledgeList.add( result);
	}
	
	public int getKnowledgeResultCount()
	{
		return knowledgeList.size();
	}
	
	/**
	 * Triggers the pending knowledge load before indexing, and returns null when the index is out
	 * of range.
	 */
	public AggKnowledgeResult getKnwoledgeResultAt( int index)
	{
		updateKnowledgeList();
		if( index >=0 && index < knowledgeList.size())
		{
			return (AggKnowledgeResult)knowledgeList.get( index);
		}
		return null;
	}
	
	//Functions
	public List getFunctionList()
	{
		updateFunctionsList();
		return functionsList;
	}
	
	public void setFunctionList( List functionsList)
	{
		this.functionsList = functionsList;
	}
	
	public void addFunctionResult( AggCaseResult result)
	{
		functionsList.add( result);
	}
	
	public int getFunctionCount()
	{
		return functionsList.size();
	}
	
	/**
	 * Triggers the pending function load before indexing, and returns null when the index is out
	 * of range.
	 */
	public AggFunctionResult getFunctionResultAt( int index)
	{
		updateFunctionsList();
		if( index >=0 && index < functionsList.size())
		{
			return (AggFunctionResult)functionsList.get( index);
		}
		return null;
	}
	
	//Similarity
	public List getSimilarityList()
	{
		updateSimilarityList();
		return similarityList;
	}
	
	public void setSimilarityList( List similarityList)
	{
		this.similarityList = similarityList;
	}
	
	public void addSimilarityResult( AggCaseResult result)
	{
		similarityList.add( result);
	}
	
	public int getSimilarityResultCount()
	{
		return similarityList.size();
	}
	
	/**
	 * Triggers the pending similarity load before indexing, and returns null when the index is out
	 * of range.
	 */
	public AggSimilarityResult getSimilarityResultAt( int index)
	{
		updateSimilarityList();
		if( index >=0 && index < similarityList.size())
		{
			return (AggSimilarityResult)similarityList.get( index);
		}
		return null;
	}
	
	/**
	 * Goes through the master list, not the typed lists. Each result's basic element is built,
	 * saveCaseResult writes its files and may add a path attribute, and the element is appended to
	 * the parent configuration.
	 */
	@Override
	public Element getConfiguration( Document doc)
	{
		Element elem = super.getConfiguration( doc);
		for( int i=0; i<reportTypesList.size(); i++)
		{
			AggCaseResult result = (AggCaseResult)reportTypesList.get( i);
			Element e = result.getBasicConfiguration( doc);
			saveCaseResult( result, doc, e);
			elem.appendChild( e);
		}
		if( defaultFrameKey != null && defaultFrameKey.length() > 0)
		{
			elem.setAttribute( DEFAULT_FRAME_KEY_ATT, defaultFrameKey);
		}
		return elem;
	}
	
	/**
	 * Writes a result's data files next to the base file and records where they went. "logAgg"
	 * writes no path attribute, because updateCasesList looks for "<id>.log" by itself.
	 * "logDimsAgg" records "<id>.log", which updateDimsList resolves to the same file. The
	 * remaining types use a directory named by the id: id "k1" with base "/r" writes into /r/k1
	 * and records path "k1", where updateKnowledgeList later looks for its logs. A type not listed
	 * here, such as "tranAgg", writes nothing.
	 */
	public void saveCaseResult( AggCaseResult result, Document doc, Element caseElem)
	{
		if( result.getType().equals( "logAgg"))
		{
			String logPath = result.getId()+".log";
			File f = getBaseFile() != null ? new File( getBaseFile(), logPath) : new File( logPath);
			File parentFile = f.getParentFile();
			// If the directory cannot be created, the method returns before any data is written or
			// any path attribute is set.
			if( parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
			{
				return;
			}
			result.saveOverTimeData( parentFile);
		}
		else if( result.getType().equals( "logDimsAgg"))
		{
			String logPath = result.getId()+".log";
			File f = getBaseFile() != null ? new File( getBaseFile(), logPath) : new File( logPath);
			File parentFile = f.getParentFile();
			if( parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
			{
				return;
			}
			caseElem.setAttribute( PATH_ATT, logPath);
			result.saveOverTimeData( parentFile);
		}
		else if( result.getType().equals( "logKnowledgeAgg"))
		{
			String logPath = result.getId();
			File parentFile = getBaseFile() != null ? new File( getBaseFile(), logPath) : new File( logPath);
			if( parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
			{
				return;
			}
			caseElem.setAttribute( PATH_ATT, logPath);
			result.saveData( parentFile);
			result.saveOverTimeData( parentFile);
		}
		else if( result.getType().equals( "logFunctionAgg") || result.getType().equals( "tranFunctionAgg")) 
		{
			String logPath = result.getId();
			File parentFile = getBaseFile() != null ? new File( getBaseFile(), logPath) : new File( logPath);
			if( parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
			{
				return;
			}
			caseElem.setAttribute( PATH_ATT, logPath);
			result.saveData( parentFile);
			result.saveOverTimeData( parentFile);
		}
		else if( result.getType().equals( "logSimilarityAgg")) 
		{
			String logPath = result.getId();
			File parentFile = getBaseFile() != null ? new File( getBaseFile(), logPath) : new File( logPath);
			if( parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
			{
				return;
			}
			caseElem.setAttribute( PATH_ATT, logPath);
			result.saveData( parentFile);
			result.saveOverTimeData( parentFile);
		}
	}
	
	/**
	 * A missing or empty type falls back to "logAgg", and an unknown type adds nothing. For the
	 * four file-backed types, the flag is set from the path of each element read, so a later
	 * element of the same type with no path sets it back to true.
	 */
	public void setAggCaseConfiguration( Element elem)
	{
		String type = elem.getAttribute( "type");
		String path = XMLUtil.getAttribute( elem, PATH_ATT, null);
		AggCaseResult result = null;
		if( type == null || type.length() == 0)
		{
			type = "logAgg";
		}
		if( type.equals( "logAgg") || type.equals( "tranAgg"))
		{
			result = new AggCaseResult();
		}
		else if( type.equals( "logDimsAgg"))
		{
			result = new AggDimsResult();
			dimsUpdated = (path == null || path.length() == 0);
		}
		else if( type.equals( "logKnowledgeAgg"))
		{
			result = new AggKnowledgeResult();
			knowledgeUpdated = (path == null || path.length() == 0);
		}
		else if( type.equals( "logFunctionAgg") || type.equals( "tranFunctionAgg"))
		{
			result = new AggFunctionResult();
			functionsUpdated = (path == null || path.length() == 0);
		}
		else if( type.equals( "logSimilarityAgg"))
		{
			result = new AggSimilarityResult();
			similarityUpdated = (path == null || path.length() == 0);
		}
		if( result != null)
		{
			result.setPath( path);
			result.setConfiguration( elem);
			addReportTypeResult( result);
		}
	}
	
	/**
	 * Appends to the current lists without clearing them. Top-level CaseResult elements come
	 * first. The default frame key is read before updateCasesList runs, because each builder there
	 * is given getDefaultFrameKey(). The Dims, Knowledge, Functions and Similarity sections
	 * follow: an element with no path gets its full configuration inline, while one with a path
	 * gets only its basic configuration, and its flag is cleared for a later lazy load.
	 */
	@Override
	public void setConfiguration( Element elem)
	{
		super.setConfiguration( elem);
		List list = XMLUtil.getChildsElementsByTagName( elem, "CaseResult");
		for( int i=0; i<list.size(); i++)
		{
			Element e = (Element)list.get( i);
			setAggCaseConfiguration( e);
		}
		// XMLUtil.getAttribute is called with a null default here. updateDefaultFrameKey treats
		// null the same as empty, so update() can still fill in a key.
		setDefaultFrameKey( XMLUtil.getAttribute( elem, DEFAULT_FRAME_KEY_ATT, null));
		updateCasesList();
		Element dimElem = XMLUtil.getFirstElementByTagName( elem, DIMS_ELE);
		if( dimElem != null)
		{
			list = XMLUtil.getChildsElementsByTagName( dimElem, "CaseResult");
			for( int i=0; i<list.size(); i++)
			{
				Element e = (Element)list.get( i);
				AggDimsResult result = new AggDimsResult();
				if( !e.hasAttribute( PATH_ATT))
				{
					result.setConfiguration( e);
				}
				else
				{
					String path = XMLUtil.getAttribute( e, PATH_ATT, null);
					result.setPath( path);
					result.setBasicConfiguration( e);
					dimsUpdated = false;
				}
				addReportTypeResult( result);
			}
		}
		Element knwoledgeElem = XMLUtil.getFirstElementByTagName( elem, KNOLEDGE_ELE);
		if( knwoledgeElem != null)
		{
			list = XMLUtil.getChildsElementsByTagName( knwoledgeElem, "CaseResult");
			for( int i=0; i<list.size(); i++)
			{
				Element e = (Element)list.get( i);
				AggKnowledgeResult result = new AggKnowledgeResult();
				if( !e.hasAttribute( PATH_ATT))
				{
					result.setConfiguration( e);
				}
				else
				{
					String path = XMLUtil.getAttribute( e, PATH_ATT, null);
					result.setPath( path);
					result.setBasicConfiguration( e);
					knowledgeUpdated = false;
				}
				addReportTypeResult( result);
			}
		}
		
		Element functionElem = XMLUtil.getFirstElementByTagName( elem, FUNCTIONS_ELE);
		if( functionElem != null)
		{
			list = XMLUtil.getChildsElementsByTagName( functionElem, "CaseResult");
			for( int i=0; i<list.size(); i++)
			{
				Element e = (Element)list.get( i);
				AggFunctionResult result = new AggFunctionResult();
				if( !e.hasAttribute( PATH_ATT))
				{
					result.setConfiguration( e);
				}
				else
				{
					String path = XMLUtil.getAttribute( e, PATH_ATT, null);
					result.setPath( path);
					result.setBasicConfiguration( e);
					functionsUpdated = false;
				}
				addReportTypeResult( result);
			}
		}
		
		Element similarityElem = XMLUtil.getFirstElementByTagName( elem, SIMILARITY_ELE);
		if( similarityElem != null)
		{
			list = XMLUtil.getChildsElementsByTagName( similarityElem, "CaseResult");
			for( int i=0; i<list.size(); i++)
			{
				Element e = (Element)list.get( i);
				AggSimilarityResult result = new AggSimilarityResult();
				if( !e.hasAttribute( PATH_ATT))
				{
					result.setConfiguration( e);
				}
				else
				{
					String path = XMLUtil.getAttribute( e, PATH_ATT, null);
					result.setPath( path);
					result.setBasicConfiguration( e);
					similarityUpdated = false;
				}
				addReportTypeResult( result);
			}
		}
		
		// update runs no lazy loads. Results still waiting on their files contribute only what
		// their basic configuration set.
		update();
	}
	
	/**
	 * Times are computed before the default frame key; neither step depends on the other.
	 */
	public void update()
	{
		updateTimes();
		updateDefaultFrameKey();
	}
	
	/**
	 * Only runs when no key is set, and takes the first non-empty key, checking cases, then dims,
	 * knowledge, functions and similarity. If no result has one, the field ends up holding
	 * whatever the last result checked returned.
	 */
	public void updateDefaultFrameKey()
	{
		if( defaultFrameKey == null || defaultFrameKey.length() == 0)
		{
			for( int i=0; i<casesList.size(); i++)
			{
				AggCaseResult aggCase = (AggCaseResult)casesList.get( i);
				defaultFrameKey = aggCase.getDefaultFrameKey();
				if( defaultFrameKey != null && defaultFrameKey.length() >0)
				{
					break;
				}
			}
		}
		if( defaultFrameKey == null || defaultFrameKey.length() == 0)
		{
			for( int i=0; i<dimsList.size(); i++)
			{
				AggDimsResult aggDim = (AggDimsResult)dimsList.get( i);
				defaultFrameKey = aggDim.getDefaultFrameKey();
				if( defaultFrameKey != null && defaultFrameKey.length() >0)
				{
					break;
				}
			}
		}
		if( defaultFrameKey == null || defaultFrameKey.length() == 0)
		{
			for( int i=0; i<knowledgeList.size(); i++)
			{
				AggKnowledgeResult aggDim = (AggKnowledgeResult)knowledgeList.get( i);
				defaultFrameKey = aggDim.getDefaultFrameKey();
				if( defaultFrameKey != null && defaultFrameKey.length() >0)
				{
					break;
				}
			}
		}
		if( defaultFrameKey == null || defaultFrameKey.length() == 0)
		{
			for( int i=0; i<functionsList.size(); i++)
			{
				AggFunctionResult aggDim = (AggFunctionResult)functionsList.get( i);
				defaultFrameKey = aggDim.getDefaultFrameKey();
				if( defaultFrameKey != null && defaultFrameKey.length() >0)
				{
					break;
				}
			}
		}
		if( defaultFrameKey == null || defaultFrameKey.length() == 0)
		{
			for( int i=0; i<similarityList.size(); i++)
			{
				AggSimilarityResult aggSimilarity = (AggSimilarityResult)similarityList.get( i);
				defaultFrameKey = aggSimilarity.getDefaultFrameKey();
				if( defaultFrameKey != null && defaultFrameKey.length() >0)
				{
					break;
				}
			}
		}
	}
	
	/**
	 * Widens the range across all five typed lists. Results that exist only in the master list are
	 * not counted.
	 */
	public void updateTimes()
	{
		for( int i=0; i<casesList.size(); i++)
		{
			AggCaseResult aggCase = (AggCaseResult)casesList.get( i);
			updateTimes( aggCase);
		}
		for( int i=0; i<dimsList.size(); i++)
		{
			AggCaseResult aggCase = (AggCaseResult)dimsList.get( i);
			updateTimes( aggCase);
		}
		for( int i=0; i<knowledgeList.size(); i++)
		{
			AggCaseResult aggCase = (AggCaseResult)knowledgeList.get( i);
			updateTimes( aggCase);
		}
		
		for( int i=0; i<functionsList.size(); i++)
		{
			AggCaseResult aggCase = (AggCaseResult)functionsList.get( i);
			updateTimes( aggCase);
		}
		for( int i=0; i<similarityList.size(); i++)
		{
			AggCaseResult aggCase = (AggCaseResult)similarityList.get( i);
			updateTimes( aggCase);
		}
		
	}
	
	/**
	 * The start time becomes the smallest positive start seen. The end time becomes the largest
	 * end seen. For example, starts 500, 300, 0 give 500, then 300, and the 0 is ignored, leaving
	 * 300; ends 900 then 1200 give 1200. When the field is still 0, any value is taken, including
	 * 0.
	 */
	protected void updateTimes( AggCaseResult aggCase)
	{
		if( startTime == 0L || (aggCase.getStartTime() > 0L && aggCase.getStartTime() < startTime))
		{
			startTime = aggCase.getStartTime();
		}
		if( endTime == 0L || aggCase.getEndTime() > endTime)
		{
			endTime = aggCase.getEndTime();
		}
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime( long endTime)
	{
		this.endTime = endTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime( long startTime)
	{
		this.startTime = startTime;
	}
	
	public String getDefaultFrameKey()
	{
		return defaultFrameKey;
	}
	
	public void setDefaultFrameKey( String defaultFrameKey)
	{
		this.defaultFrameKey = defaultFrameKey;
	}
	
}
