/*
 * Locked form of the per-query runner info, used when a query's log runners run in parallel. Lazy
 * creation of the source maps and of handlers happens under the instance lock with a re-check, so
 * parallel log runners share one handler per source, or one shared handler, rather than each
 * creating its own.
 */
package zalmerio.eye.shredder.impl.readers;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFactory;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderReaderSingleRunnerConcurrentInfo extends ShredderReaderSingleRunnerInfo {
	
	
	public ShredderReaderSingleRunnerConcurrentInfo() {
		super();
	}
	/**
	 * Only the repository path is carried over; handlers and data models start empty.
	 */
	public ShredderReaderSingleRunnerConcurrentInfo(ShredderReaderSingleRunnerInfo info) {
		if (info != null) {
			setRepositoryPath(info.getRepositoryPath());
		}
	}
	
	
	/**
	 * @return the sourcesDataModels
	 */
	@Override
	public Map<String, ShredderDataModel> getOrCreateSourcesDataModels() {
		// The double check guards only the creation of the map; reads and writes of its entries
		// are not synchronized here.
		if (this.sourcesDataModels == null) {
			synchronized (this) {
				if (this.sourcesDataModels == null) {
					this.sourcesDataModels = new HashMap<String, ShredderDataModel>();
				}
			}
		}
		return sourcesDataModels;
	}
	
	/**
	 * @see zalmerio.eye.shredder.impl.readers.ShredderReaderSingleRunnerInfo#setHandler(zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler)
	 */
	@Override
	public synchronized void setHandler(ShredderQueryLogsHandler handler) {
		super.setHandler(handler);
	}
	
	/**
	 * @see zalmerio.eye.shredder.impl.readers.ShredderReaderSingleRunnerInfo#createHandler(zalmerio.eye.shredder.conf.query.ShredderQueryInfo, zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest, java.lang.String)
	 */
	@Override
	protected ShredderQueryLogsHandler createHandler(ShredderQueryInfo info, ShredderQueryLogsHandlerInitRequest handlerInitRequest, String source) {

		// Fast path without locking: a handler already stored for the source, or the shared one
		// when source is null, is returned as is.
		ShredderQueryLogsHandler handler = this.handler;
		if (source != null) {
			if (sourcesToHandlers == null) {
				synchronized (this) {
					if (sourcesToHandlers == null) {
						sourcesToHandlers = new HashMap<String, ShredderQueryLogsHandler>();
					}
				}
			}
			handler = sourcesToHandlers.get(source);
		}
		
		if (handler == null) {
			synchronized (this) {
				
				// Looked up again under the lock, since another log runner may have created the
				// handler between the unlocked check and here.
				handler = this.handler;
				if (source != null) {
					handler = sourcesToHandlers.get(source);
				}
				
				if (handler == null) {
					handler = ShredderQueryInfoHandlerFactory.createShredderQueryLogsHandler(info);
					if (handler == null) {
						// Nothing is stored when the factory yields no handler, so a later call
						// tries again.
						return null;
					}
					// init runs before the handler is stored, so readers on the unlocked fast path
					// never receive a handler whose init has not completed.
					handler.init(handlerInitRequest);
					if (source != null) {
						sourcesToHandlers.put(source, handler);
					}
					else {
						this.handler = handler;
					}
				}
			}
		}
		
		return handler;
	}

	
	/**
	 * @see zalmerio.eye.shredder.impl.readers.ShredderReaderSingleRunnerInfo#isConcurrent()
	 */
	@Override
	public boolean isConcurrent() {
		return true;
	}
}
