/*
 * Runnable that repeatedly asks each of its builders for the next batch of atomic models, stores
 * each new model in the session's repository and publishes it with message code 1. stopScan and
 * startScan change the shared state field and interrupt or initialise the builders; run loops
 * while the state stays running. When asked to, run first republishes the repository's unused
 * atomics.
 */
package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class AtomicBuildingScanner implements Runnable {
	public static int STATE_INIT = 1;
	public static int STATE_RUNNING = 2;
	public static int STATE_PAUSED = 3;
	public static int STATE_STOPED = 4;
	public static int STATE_DESTROYED = 5;
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected Publisher publisher;
	protected AtomicModelBuilder[] builders;	
	protected int  state = STATE_INIT;
	protected boolean doInitFirst = false;
	protected DataSessionRuntime dataSessionRuntime= null;
		
	public AtomicBuildingScanner(DataSessionRuntime _dsr) {
		dataSessionRuntime = _dsr;
	}
	
	protected void initFirst() {
		AtomicModel[] models = null;
		

		models = AtomicDataRepository.getRepository(dataSessionRuntime, false).getNotUsedAtomicsFromRepository();

		for (int j = 0; j < models.length; j++) {
			publisher.publish(new CommunicationMessage(1, models[j]));
		}		
	}
	
	public void run() {
		state = STATE_RUNNING;
		if (doInitFirst)
			initFirst();
		boolean checkForOldModels = true; 
		AtomicModel[] models; 
		DBMedia db = null;
		// Only the first non-null batch is checked against the repository for duplicates; after
		// it, even if it was empty, checkForOldModels stays false.
		while (state == STATE_RUNNING) {
			
			models = null;
			for (int i = 0; i < builders.length; i++) {

				try {
					models = builders[i].buildNextAtomicModel();
					if (state != STATE_RUNNING)
							return;
					
					if (models != null) {
						for (int j = 0; j < models.length; j++) {
														
							// A database media bound to this thread is opened lazily on the first
							// model and closed whenever a builder returns null, so it is held only
							// while batches keep coming.
							if (db == null) {
								db = LogicMediaManager.getInstance().createNewMedia(
										AtomicDataRepository.getRepository(dataSessionRuntime, false).getConfManager().getDbAccount(),
										Thread.currentThread());
							}
															
							if (checkForOldModels) {
								if (isModelsAlreadyExists(models[j]))
									continue;
							}
							// Storing and publishing under the scanner's lock keeps them paired;
							// the handler's stop also locks the scanner before interrupting its
							// thread.
							synchronized (this) {
								AtomicDataRepository.getRepository(dataSessionRuntime, false).createNewAtomic(models[j]);
								publisher.publish(new CommunicationMessage(1, models[j]));
							}							
						}
						if (checkForOldModels)
							checkForOldModels = false;

					} else {
						if (db != null) {
							LogicMediaManager.getInstance().closeMedia(db);
							db = null;
						}						
						// A null batch means there is nothing to build, so the thread waits two
						// seconds before asking the next builder.
						Thread.sleep(2000);
					}						
					
					// commit runs after each call that did not throw, including null batches once
					// the sleep ends.
					builders[i].commit();
				} catch (InterruptedException e) {
					
				} catch (Exception e) {
					log.error("Failed to build next atomic " , e);
				}						
				
			}  
		} //while
				if (db != null) {
					LogicMediaManager.getInstance().closeMedia(db);
				}		
	}
	

	
	protected boolean isModelsAlreadyExists(AtomicModel model) {
		

		return AtomicDataRepository.getRepository(dataSessionRuntime, false).isAtomicExistsFordata(model);
	}

	
	
	public void setBuilders(AtomicModelBuilder[] builders) {
		this.builders = builders;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}
	
	
	public void stopScan() {
		state = STATE_STOPED;
		for (int i = 0; i < builders.length; i++) {
			builders[i].interrupt();
		}
	}
	
	public void startScan() {
		state = STATE_RUNNING;
		for (int i = 0; i < builders.length; i++) {
			builders[i].init();
		}
	}

	public boolean isDoInitFirst() {
		return doInitFirst;
	}

	public void setDoInitFirst(boolean doInitFirst) {
		this.doInitFirst = doInitFirst;
	}
}
