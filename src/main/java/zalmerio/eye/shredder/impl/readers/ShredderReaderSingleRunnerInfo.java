/*
 * Holds the state a query run shares with its log runners: the repository path, and either one
 * shared handler with one data model or maps from source to handler and to data model, plus the
 * handler creation logic. This base form does no locking and reports isConcurrent() as false.
 * After all logs ran, the runner reads the handler and models back, finalizes them and stores them
 * in the results repository.
 */
package zalmerio.eye.shredder.impl.readers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFactory;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderReaderSingleRunnerInfo {

	protected File repositoryPath = null;
	protected ShredderDataModel dataModel;
	/**
	 * Per-source data models and handlers, keyed by source; null until first needed.
	 */
	protected Map<String, ShredderDataModel> sourcesDataModels = null;
	protected Map<String, ShredderQueryLogsHandler> sourcesToHandlers = null;
	protected ShredderQueryLogsHandler handler = null;
	
	
	public ShredderReaderSingleRunnerInfo() {
		super();
	}
	/**
	 * @return the repositoryPath
	 */
	public File getRepositoryPath() {
		return repositoryPath;
	}
	
	/**
	 * @param repositoryPath the repositoryPath to set
	 */
	public void setRepositoryPath(File repositoryPath) {
		this.repositoryPath = repositoryPath;
	}
	
	
	/**
	 * @return the dataModel
	 */
	public ShredderDataModel getDataModel() {
		return dataModel;
	}
	/**
	 * @param dataModel the dataModel to set
	 */
	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}
	/**
	 * @return the sourcesDataModels
	 */
	public Map<String, ShredderDataModel> getSourcesDataModels() {
		return sourcesDataModels;
	}
	
	/**
	 * @return the sourcesDataModels
	 */
	public Map<String, ShredderDataModel> getOrCreateSourcesDataModels() {
		// Created lazily on first use without locking; the concurrent subclass adds the locking.
		if (this.sourcesDataModels == null) {
			this.sourcesDataModels = new HashMap<String, ShredderDataModel>();
		}
		return sourcesDataModels;
	}
	/**
	 * @param sourcesDataModels the sourcesDataModels to set
	 */
	public void setSourcesDataModels(
			Map<String, ShredderDataModel> sourcesDataModels) {
		this.sourcesDataModels = sourcesDataModels;
	}
	/**
	 * @return the sourcesToHandlers
	 */
	public Map<String, ShredderQueryLogsHandler> getSourcesToHandlers() {
		return sourcesToHandlers;
	}
	/**
	 * @param sourcesToHandlers the sourcesToHandlers to set
	 */
	public void setSourcesToHandlers(
			Map<String, ShredderQueryLogsHandler> sourcesToHandlers) {
		this.sourcesToHandlers = sourcesToHandlers;
	}
	
	protected ShredderQueryLogsHandler createHandler(ShredderQueryInfo info) {
		// With no source the result is the shared handler, created with an empty init request when
		// none exists yet.
		return createHandler(info, new ShredderQueryLogsHandlerInitRequest(), null);
	}
	/**
	 * @return the handler
	 */
	public ShredderQueryLogsHandler getHandler() {
		return handler;
	}
	
	/**
	 * @param handler the handler to set
	 */
	public void setHandler(ShredderQueryLogsHandler handler) {
		this.handler = handler;
	}
	/**
	 * @param info
	 * @param handlerInitRequest
	 * @param source 
	 * @return the handler, or null if none could be created
	 */
	protected ShredderQueryLogsHandler createHandler(ShredderQueryInfo info, ShredderQueryLogsHandlerInitRequest handlerInitRequest, String source) {
		// With a source the shared handler is not used at all: a source missing from the map gets
		// a new handler even when the handler field is set.
		ShredderQueryLogsHandler handler = this.handler;
		if (source != null) {
			if (sourcesToHandlers == null) {
				sourcesToHandlers = new HashMap<String, ShredderQueryLogsHandler>();
			}
			handler = sourcesToHandlers.get(source);
		}
		
		if (handler == null) {
			handler = ShredderQueryInfoHandlerFactory.createShredderQueryLogsHandler(info);
			if (handler == null) {
				return null;
			}
			// Cached before init runs, so each source, or the shared slot, keeps one handler that
			// later calls reuse.
			if (source != null) {
				sourcesToHandlers.put(source, handler);
			}
			else {
				this.handler = handler;
			}
			handler.init(handlerInitRequest);
		}
		return handler;
	}
	public boolean isConcurrent() {
		// Lets callers tell this unlocked form from the concurrent subclass.
		return false;
	}
}
