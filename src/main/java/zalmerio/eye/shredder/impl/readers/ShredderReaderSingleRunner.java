/*
 * Runs one query over each log it lists and gathers the results into a repository. execute() wraps
 * each log query in its own log runner, and all of them share one info object; they then run
 * either one after another or, when there are several logs and the resource consumer setting
 * allows it, in parallel through a thread utilization built from them. After the runs, unless
 * canceled, each handler is finalized with its data model and the models are added to the
 * repository under their source. stop() and getCurrentStatus() may be called while execute() runs
 * and reach the active work through the runner, runners and threadsUtilization fields.
 */
package zalmerio.eye.shredder.impl.readers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerFiniliazeRequest;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.repository.ShredderCommonRepository;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ThreadsUtilization;
import zalmerio.eye.util.resource.ThreadsUtilizationBuilder;

/**
 * The ShredderReaderSingleRunner is responsible to run single query (ShredderReaderRunnerSingleQeury) 
 * over the logs it holds
 *
 */
public class ShredderReaderSingleRunner {
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected ShredderReaderRunnerSingleQeury query = null;
	
	protected ShredderCommonRepository resultsRepository;
	
	protected boolean initiliazed = false;
	
	/**
	 * Shared with every log runner that execute() creates, which collect handlers and data models
	 * into it; it is replaced by the concurrent variant before the runners are built when they
	 * will run in parallel.
	 */
	protected ShredderReaderSingleRunnerInfo info = new ShredderReaderSingleRunnerInfo();

	protected boolean canceled = false;
	/**
	 * The log runner now executing on the sequential path, kept so stop() can stop it; null
	 * between logs.
	 */
	protected ShredderReaderSingleLogRunner runner = null;
	
	protected ThreadsUtilization threadsUtilization = null;
	/**
	 * All log runners of the current execute() call, read by getCurrentStatus(); null outside a
	 * run.
	 */
	protected List<ShredderReaderSingleLogRunner> runners = null;
	
	public ShredderReaderSingleRunner() {
	}
	public ShredderReaderSingleRunner(ShredderReaderRunnerSingleQeury query) {
		this.query = query;
	}
	
	
	/**
	 * @return the query
	 */
	public ShredderReaderRunnerSingleQeury getQuery() {
		return query;
	}
	
	
	/**
	 * @param query the query to set
	 */
	public void setQuery(ShredderReaderRunnerSingleQeury query) {
		this.query = query;
	}
	
	
	/**
	 * @return the repositoryPath
	 */
	public File getRepositoryPath() {
		return info.getRepositoryPath();
	}
	
	
	/**
	 * @param repositoryPath the repositoryPath to set
	 */
	public void setRepositoryPath(File repositoryPath) {
		info.setRepositoryPath(repositoryPath);
	}
	
	public void init() throws Exception {
		initiliazed = true;
		if (query != null) {
			
		}
	}
	
	public boolean execute() throws Exception {
		
		// If the caller did not call init(), it is run here on the first execute().
		if ( ! initiliazed ) {
			init();
		}
		if (query == null) {
			// With no query there is nothing to run, which counts as success.
			return true;
		}
		if (resultsRepository == null) {
			// no repository was set
			resultsRepository = new ShredderCommonRepository();
		}
		
		
 		String source = query.getSource();
		
		Map<String, ShredderReaderRunnerLogQeury> logsToQuery = query.getLogsToQuery();
		if (logsToQuery != null) {
			String key = "shredder.default";
			try {
				runners = new ArrayList<ShredderReaderSingleLogRunner>();
				// Parallel mode needs more than one log and the property, which defaults to true
				// when unset; the copy keeps only the repository path.
				if (logsToQuery.size() > 1 && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("resourceConsumer." + key + ".enabled", true)) {
					info = new ShredderReaderSingleRunnerConcurrentInfo(info);
				}

				for (ShredderReaderRunnerLogQeury logQuery : logsToQuery.values()) {
					ShredderReaderSingleLogRunner runner = new ShredderReaderSingleLogRunner(logQuery, query, info);
					runners.add(runner);
				}
				
				// The same test picks the path, so a single log or a disabled setting runs the
				// logs one by one on this thread.
				if (logsToQuery.size() > 1 && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("resourceConsumer." + key + ".enabled", true)) {
					
					List<ResourceConsumer> consumers = new ArrayList<ResourceConsumer>(runners.size());
					for (ShredderReaderSingleLogRunner shredderReaderSingleLogRunner : runners) {
						consumers.add(shredderReaderSingleLogRunner);
					}
					ThreadsUtilizationBuilder builder = new ThreadsUtilizationBuilder(key, consumers);
					
					threadsUtilization = builder.createThreadsUtilization();
					
					if (threadsUtilization != null) {
						if( ! isCanceled() ) {
							threadsUtilization.run();
							// Cleared after the run so stop() no longer reaches a finished
							// utilization.
							threadsUtilization = null;
						}
					}
				}
				else {
					for (ShredderReaderSingleLogRunner shredderReaderSingleLogRunner : runners) {
						// The boolean result is ignored; after a cancel each remaining call
						// returns false at once without running its log.
						execute(shredderReaderSingleLogRunner);
					}
				}
			}
			finally {
				// Cleared even on failure so getCurrentStatus() reports null once nothing runs.
				runners = null;
			}
			if (! isCanceled()) {
				// A single shared handler wins over the per-source maps, and its model is stored
				// only when a data model exists.
				if (info.getHandler() != null) {
					if (info.getDataModel() != null) {
						finiliazeHandlers(info.getHandler(), info.getDataModel(), source);
						
						resultsRepository.getShredderDataResults().addShredderDataModel(source, info.getDataModel());
					}
				}
				else if (info.getSourcesToHandlers() != null && info.getSourcesDataModels() != null) {
					Map<String, ShredderQueryLogsHandler> sourcesToHandlers = info.getSourcesToHandlers();
					for (Map.Entry<String, ShredderDataModel> entry : info.getSourcesDataModels().entrySet()) {
						// A source without a handler is still added to the repository; only its
						// finalization is skipped.
						finiliazeHandlers(sourcesToHandlers.get(entry.getKey()), entry.getValue(), entry.getKey());
						resultsRepository.getShredderDataResults().addShredderDataModel(entry.getKey(), entry.getValue());
					}
				}
			}
		}

		// Reports false if cancel was set before or during the run, since the flag is never reset
		// here.
		return ! isCanceled();
	}

	/**
	 * @param handler
	 * @param model 
	 * @param source 
	 */
	protected void finiliazeHandlers(ShredderQueryLogsHandler handler, ShredderDataModel model, String source) {
		// A failing finalization is logged and swallowed, so the caller still stores the model and
		// goes on with the remaining sources.
		if (handler != null && model != null) {
			ShredderQueryLogsHandlerFiniliazeRequest request = new ShredderQueryLogsHandlerFiniliazeRequest();
			request.setDataModel(model);
			try {
				handler.finiliazeModel(request);
			}
			catch (Exception e) {
				log.error("Failed to finiliaze handler " + info.getRepositoryPath(), e);
			}
		}
	}

	/**
	 * @param shredderReaderSingleLogRunner
	 * @throws Exception 
	 */
	protected boolean execute(ShredderReaderSingleLogRunner shredderReaderSingleLogRunner) throws Exception {
		
		if( isCanceled() ) {
			return false;
		}
		
		/*
		 * Query single log file
		 */
		try {
			// Published in the field for the length of the call so stop() can reach it, and
			// cleared in finally even when execute throws.
			runner = shredderReaderSingleLogRunner;
			return runner.execute();
		}
		finally {
			runner = null;
		}
		
		
	}
	/**
	 * @return the resultsRepository
	 */
	public ShredderCommonRepository getResultsRepository() {
		return resultsRepository;
	}
	/**
	 * @param resultsRepository the resultsRepository to set
	 */
	public void setResultsRepository(ShredderCommonRepository resultsRepository) {
		this.resultsRepository = resultsRepository;
	}
	/**
	 * @return the canceled
	 */
	public boolean isCanceled() {
		return canceled;
	}
	/**
	 * @param canceled the canceled to set
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	
	public void stop() {
		// The flag is set first so the sequential loop and the finalization see it even when no
		// runner is active right now.
		this.setCanceled(true);
		// Each field is read once into a local so the null check and the call use the same object
		// while execute() may clear the field.
		ShredderReaderSingleLogRunner runner = this.runner;
		if (runner != null) {
			runner.stop();
		}
		ThreadsUtilization threadsUtilization = this.threadsUtilization;
		if (threadsUtilization != null) {
			threadsUtilization.stop();
			threadsUtilization = null;
		}
	}
	/**
	 * @return the overall progress of the running logs, or null when nothing is running
	 */
	public String getCurrentStatus() {
		List<ShredderReaderSingleLogRunner> runners = this.runners;
		if (runners == null || runners.isEmpty()) {
			return null;
		}

		// Each log weighs an equal share of 100 and its progress is read as a percentage; for
		// example two logs at 40 and 80 give 50*0.4 + 50*0.8 = 60.
		double partialUnit = 100.0 / runners.size();
		double total = 0;
		for (ShredderReaderSingleLogRunner shredderReaderSingleLogRunner : runners) {
			// Null entries add nothing but still count in the divisor.
			if (shredderReaderSingleLogRunner != null) {
				double d = shredderReaderSingleLogRunner.getProgress();
				total += partialUnit * (d/100); 
			}
		}
		
		double percent = ((total/(partialUnit * runners.size())) * 100);

		StringBuilder builder = new StringBuilder();
		// The figure shown is total, the mean progress across all logs.
		builder.append(" (").append(ZalmerioUtil.decFormat.format(total)).append("% out from " + runners.size() + " logs)");
		
		return builder.toString();
	}
}
