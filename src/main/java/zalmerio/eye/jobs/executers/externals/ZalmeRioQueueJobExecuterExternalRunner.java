/*
 * Runs one shredder search read as a registered system process and passes its response on. run()
 * first calls preRun, which builds the reader and fills in read limits from configuration when the
 * request has none. It then registers a process entry with a new JobStatus, hands that status to
 * the request, stores the reader's response in result, and calls updateWithResults if
 * updateResults is set. Failures other than OutOfMemoryError are logged and recorded in the error
 * flag, and the finally block clears the status, removes any registered entry and sets completed.
 * merge and postRun(runner) fold another runner's flags, request and result into this one.
 */
package zalmerio.eye.jobs.executers.externals;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.shredder.ShredderSearchDataRequest;
import zalmerio.eye.search.shredder.ShredderSearchReader;
import zalmerio.eye.search.shredder.ShredderSearchReaderRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderResponse;
import zalmerio.eye.shredder.impl.repository.LogShredderReadLimitation;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioQueueJobExecuterExternalRunner implements ZalmeRioSystemProcess, Cloneable {

	protected Logger log = Logger.getLogger(getClass());
	
	protected ShredderSearchReaderRequest request;
	protected ShredderSearchReader reader = null;
	protected ZalmeRioSystemProcessInfo processInfo = null;
	protected JobStatus jobStatus = null;
	
	/**
	 * Sticky failure flag: run() and merge only ever set it to true, never back to false.
	 */
	protected boolean error = false;
	/**
	 * Set to true at the end of every run(), even after a failure or an early return, so it means
	 * finished, not succeeded.
	 */
	protected boolean completed = false;
	
	/**
	 * Lets postRun() skip updateWithResults; postRun(runner) does not check it.
	 */
	protected boolean updateResults = true;
	
	protected ShredderSearchReaderResponse result;


	/**
	 * When non-empty, it is appended to the registered process name as " for <name>".
	 */
	protected String sourceProcessName = null;

	public ShredderSearchReaderRequest getRequest() {
		return request;
	}
	public void setRequest(ShredderSearchReaderRequest request) {
		this.request = request;
	}
	
	public void init() throws Exception {
		

	}
	
	
	/**
	 * Each setting is read from the key "shredder.reader.limitations.<type>.<name>", so with the
	 * default type the first key is "shredder.reader.limitations.SHREDDER.minRefs". Missing
	 * numeric keys give -1 and missing boolean keys give false. Note that minRefs/maxRefs go to
	 * setMin/setMax and minStopBlocks goes to setMinBlocks.
	 */
	protected LogShredderReadLimitation createReadLimitation() {
		
		int min = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "shredder.reader.limitations." + getType() + ".minRefs" , -1 );
		int max = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "shredder.reader.limitations." + getType() + ".maxRefs" , -1 );
		long minTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "shredder.reader.limitations." + getType() + ".minTime" , -1 );
		long maxTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "shredder.reader.limitations." + getType() + ".maxTime" , -1 );
		
		boolean allowTimeStoppedLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "shredder.reader.limitations." + getType() + ".allowTimeStoppedLimit" , false );

		
		long maxLogReadStopTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "shredder.reader.limitations." + getType() + ".maxLogReadStopTime" , -1 );
		long maxLogQueryReadStopTime =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "shredder.reader.limitations." + getType() + ".maxLogQueryReadStopTime" , -1 );
		

		long minPrintTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "shredder.reader.limitations." + getType() + ".minPrintTime" , -1 );
		long minQueryPrintTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "shredder.reader.limitations." + getType() + ".minQueryPrintTime" , -1 );
		
		
		int minStopBlocks = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "shredder.reader.limitations." + getType() + ".minStopBlocks" , -1 );
		
		long logMaxMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "shredder.reader.limitations." + getType() + ".logMaxMemory" , -1 );
		
		boolean allowKeepIndexTopResultsOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "shredder.reader.limitations." + getType() + ".allowKeepIndexTopResultsOnly" , false );
		
		
		
		LogShredderReadLimitation limitation = new LogShredderReadLimitation();
		limitation.setMax( max );
		limitation.setMin( min );
		limitation.setMinTime( minTime );
		limitation.setMaxTime( maxTime );
		
		limitation.setAllowTimeStoppedLimit(allowTimeStoppedLimit);
		
		limitation.setMaxLogReadStopTime( maxLogReadStopTime );
		limitation.setMaxLogQueryReadStopTime( maxLogQueryReadStopTime );
		
		limitation.setMinPrintTime( minPrintTime );
		limitation.setMinBlocks( minStopBlocks );
		limitation.setMinPrintQueryTime( minQueryPrintTime );
		
		limitation.setLogMaxMemory(logMaxMemory);
		
		limitation.setAllowKeepIndexTopResultsOnly(allowKeepIndexTopResultsOnly);
		
		return limitation;
	}
	
	/**
	 * Order matters: addProcessInfo creates the JobStatus that the status line below and runReader
	 * use, so it must run before runReader.
	 */
	public void run()  throws Exception {
		try {
			completed = false;
			preRun();
			
			// The base createReader never returns null, but an override may. In that case nothing
			// is registered or read, and finally still marks the run completed.
			if( reader == null ) {
				return;
			}
			
			addProcessInfo();
			
			if( jobStatus != null ) {
				jobStatus.setCurrentStatus( "start reading from shredder reader" );
			}
			runReader();
			
			postRun();
			
		} catch( OutOfMemoryError outOfMemoryError ) {
			log.error( "Shredder out of memory: " + getLoggerDescription() , outOfMemoryError );
			throw outOfMemoryError;
		} catch( Throwable e ) {
			setError( true );
			log.error( "Failed to execute shredder reader: " + getLoggerDescription() , e );
		} finally {
			// Drops this run's status so a later run or clone does not reuse it; addProcessInfo
			// creates a fresh one each time.
			jobStatus = null;
			removeProcessInfo();
			completed = true;
		}
	}
	
	protected String getLoggerDescription() {
		return "type " + getType() + " , desc " + getProcessDescription();
		
	}
	/**
	 * A read limitation already set on the request is kept, so limits supplied by the caller
	 * override the configured ones.
	 */
	protected void preRun() throws Exception {
		reader = createReader();
		if( request != null && request.getReadLimitation() == null ) {
			request.setReadLimitation( createReadLimitation() );
		}
	}
	protected ShredderSearchReader createReader() throws Exception { 
		return new ShredderSearchReader();
	}
	
	/**
	 * The request receives the same JobStatus object that the registered process entry holds, and
	 * the reader's response replaces any earlier result.
	 */
	protected void runReader() throws Exception {
		if( reader == null ) {
			return;
		}
		
		request.setJobStatus( jobStatus );
		
		result = reader.read( request );
	}
	
	protected void updateWithResults( ShredderSearchReaderResponse result ) throws Exception{
		
	}
	/**
	 * result may be null here, for example when the reader was not created.
	 */
	protected void postRun() throws Exception {
		
		if( isUpdateResults() ) {
			updateWithResults( result );
		}
	}

	public void dispose() {
		result = null;
	}
	/**
	 * The name becomes e.g. "Shredder Reader for X" when the source process name is "X", and the
	 * category is "SHREDDER " plus the type, so "SHREDDER SHREDDER" by default. The entry is added
	 * to the system manager only if createProcessInfo returns one.
	 */
	public void addProcessInfo() {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		
		String desc = getProcessDescription();
		if( StringUtil.isEmpty( desc ) ) {
			desc = "Execute job executer shredder reader";
		}
		
		String name = getProcessName();
		
		if( StringUtil.isNotEmpty( getSourceProcessName() ) ) {
			name += " for " + getSourceProcessName();
		}
		
		
		jobStatus = new JobStatus();
		this.processInfo = ZalmeRioSystemProcessInfo.createProcessInfo( "SHREDDER " + getType() , id , name , desc , this , null , jobStatus , null );
		if( processInfo != null ) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess( processInfo );
		}
	}
	
	protected String getProcessDescription() {
		return  "Execute job executer shredder reader" ;
	}

	protected String getProcessName() {
		return  "Shredder Reader";
	}

	protected String getType() {
		return  "SHREDDER";
	}

	public void removeProcessInfo() {
		if( processInfo != null ) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess( processInfo );
		}		
	}

	public void stop() {
		ShredderSearchReader reader = this.reader;
	}
	
	
	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	/**
	 * Flags combine as a logical OR. On the first merge the other runner's request is cloned, so
	 * the two runners do not share a request object; later merges delegate to request.merge.
	 */
	public void merge(ZalmeRioQueueJobExecuterExternalRunner runner) throws Exception {
		if( runner != null ) {
			if( runner.isCompleted() ) {
				setCompleted( true );
			}
			if( runner.isError() ) {
				setError( true );
			}
			
			if( runner.getRequest() != null ) {
				if( request == null ) {
					request = (ShredderSearchReaderRequest)runner.getRequest().clone();
				} else {
					request.merge( runner.getRequest() );
				}
			}
		}
	}
	/**
	 * super.clone copies fields shallowly, so reader, result and processInfo stay shared with the
	 * original, while the request is cloned. If the status was the one attached to the request,
	 * the copy takes its status from the cloned request so the pairing is kept; otherwise it gets
	 * a new JobStatus. A null status stays null.
	 */
	@Override
	public ZalmeRioQueueJobExecuterExternalRunner clone() throws CloneNotSupportedException {
		ZalmeRioQueueJobExecuterExternalRunner result = (ZalmeRioQueueJobExecuterExternalRunner)super.clone();
		
		if( request != null  ) {
			result.request = (ShredderSearchReaderRequest)result.request.clone();
		}
		if( jobStatus != null ) {
			if( request != null && request.getJobStatus() == jobStatus ) {
				result.jobStatus = result.request.getJobStatus();
			} else {
				result.jobStatus = new JobStatus();
			}
		}
		
		return result;
	}
	/**
	 * Applies another runner's result only after that runner has completed; a completed runner
	 * with a null result just marks this one completed.
	 */
	public void postRun(ZalmeRioQueueJobExecuterExternalRunner runner) throws Exception{
		if( runner != null && runner.isCompleted() ) {
			if( runner.getResult() != null ) {
				updateWithResults( runner.getResult() );
			}
			
			setCompleted( true );
		}
		
	}
	/**
	 * For sources "a" and "b" this returns "shredder requests: a,b". An empty list gives "shredder
	 * requests: ", and a missing request or list gives "".
	 */
	public String getSummary() {
		if( request != null ) {
			List<ShredderSearchDataRequest> searchRequests = request.getSearchRequests();
			if( searchRequests != null ) {
				StringBuilder builder = new StringBuilder();
				builder.append("shredder requests: ");
				boolean first = true;
				for( ShredderSearchDataRequest searchRequest : searchRequests ) {
					if( first ) {
						first = false;
					} else {
						builder.append(",");
					}
					builder.append( searchRequest.getSource() );
				}
				return builder.toString();
			}
		}
		return "";
	}
	public boolean isCompleted() {
		return completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	public boolean isUpdateResults() {
		return updateResults;
	}
	public void setUpdateResults(boolean updateResults) {
		this.updateResults = updateResults;
	}
	public ShredderSearchReaderResponse getResult() {
		return result;
	}
	public void setResult(ShredderSearchReaderResponse result) {
		this.result = result;
	}
	public String getSourceProcessName() {
		return sourceProcessName;
	}
	public void setSourceProcessName(String sourceProcessName) {
		this.sourceProcessName = sourceProcessName;
	}
	
	
}
