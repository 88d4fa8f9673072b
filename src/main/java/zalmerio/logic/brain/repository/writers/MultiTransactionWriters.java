/*
 * Runs a pool of writer threads that all pull messages from one shared subscriber, each passing
 * transaction wrappers to its own writer from the factory. Set the factory and subscriber, then
 * call start. A "Finished" status message makes doFinished cancel every thread and dispose the
 * subscriber, and waitFoFinish polls until all threads have ended. Each thread disposes its writer
 * when its loop exits.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Subscriber;

public class MultiTransactionWriters {

	protected Subscriber subscriber;
	protected TransactionWriterFactory factory;
	protected TranWriterHandler[] handlers;
	/**
	 * The constructor replaces 5 with the logic.brain.multiWriters property, which defaults to 3.
	 */
	protected int numOfThreads = 5;
	
	
	public long start = 0;
	
	public MultiTransactionWriters() {
		// A non-numeric property value makes this throw NumberFormatException.
		numOfThreads = Integer.parseInt(Configuration.getInstance().getPropertiesManager().getProperty("logic.brain.multiWriters", "3"));
	}
	
	/**
	 * Any running pool is stopped first, so a second start replaces the threads instead of adding
	 * to them. Without both a factory and a subscriber, no threads are started.
	 */
	public synchronized void start() {
		if (handlers != null) {
			stopThreads();
		}
		if (factory == null || subscriber == null) {
			return;
		}
		
		handlers = new TranWriterHandler[numOfThreads];
		for (int i=0; i<handlers.length; i++) {
			handlers[i] = new TranWriterHandler(factory.createTransactionWriter(), subscriber);
		}
		
		for (int i=0; i<handlers.length; i++) {
			handlers[i].start();
		}
		
		start = System.currentTimeMillis();
	}

	public synchronized void stop() {
		stopThreads();
	}
	
	/**
	 * cancel sets the flag the loop checks. interrupt wakes a blocked thread, and an
	 * InterruptedException from get also sets that flag in the catch.
	 */
	protected synchronized void stopThreads() {
		if (handlers != null) {
			for (int i=0; i<handlers.length; i++) {
				handlers[i].cancel();
				handlers[i].interrupt();
			}
		}
		handlers = null;		
	}
	
	public synchronized void dispose() {
		stopThreads();
	}
	
	public Subscriber getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(Subscriber subscriber) {
		this.subscriber = subscriber;
	}

	public TransactionWriterFactory getFactory() {
		return factory;
	}

	public void setFactory(TransactionWriterFactory factory) {
		this.factory = factory;
	}

	public int getNumOfThreads() {
		return numOfThreads;
	}

	public void setNumOfThreads(int numOfThreads) {
		this.numOfThreads = numOfThreads;
	}

	class TranWriterHandler extends Thread {
		protected TransactionWriter writer; 
		protected Subscriber subscriber;
		protected boolean isCancel;
		protected boolean isFinished=false;
		
		public TranWriterHandler(TransactionWriter writer, Subscriber subscriber) {
			this.writer = writer;
			this.subscriber = subscriber;
		}
		
		public void run() {
			if (writer == null || subscriber == null) {
				return;
			}
			
			while (!isCancel) {
				try {
					CommunicationMessage message = subscriber.get();
					// A null message just starts the next loop pass.
					if (message == null) {
						continue;
					}
					
					// type 1 carries a transaction, type 2 a status string
					if (message.getType() == 1) {
						TransactionWrapper wrapper = (TransactionWrapper) message.getData();
						if (wrapper == null) {
							continue;
						}
						
						writer.writeTransaction(wrapper);
					} else if (message.getType() == 2) {
						String data = (String) message.getData();
						// Only the exact string "Finished" ends the run; other status strings are
						// ignored.
						if (data == null || !data.equals("Finished")) {
							continue;
						}
						
						doFinished();
					}
					
				} catch (Exception e) {
					// Other exceptions are printed, and the loop goes on with the next message.
					if (e instanceof InterruptedException) {
						isCancel = true;
					} else {
						e.printStackTrace();
					}
				}
			}
			
			if (writer != null) {
				writer.dispose();
			}
			isFinished=true;
		}
		
		public void cancel () {
			isCancel = true;
		}
		
		public boolean isFinished() {
			return isFinished;
		}
	}

	/**
	 * Runs on a worker thread. It cancels every handler but leaves the array in place, so
	 * waitFoFinish can still poll it.
	 */
	public synchronized void doFinished() {
		if (handlers != null) {
			for (int i=0; i<handlers.length; i++) {
				handlers[i].cancel();
			}
			subscriber.dispose();
		}
		
	}

	/**
	 * Polls every 100 ms for at most five minutes, and returns at once if never started. The local
	 * copy keeps stopThreads, which nulls the field, from breaking the loop, and an interrupt ends
	 * the wait silently.
	 */
	public void waitFoFinish() {
		try {
			TranWriterHandler[] handlers = this.handlers;
			if (handlers == null) {
				return;
			}
			long start = System.currentTimeMillis();
			boolean finished = false;
			while (!finished && System.currentTimeMillis() - start < 5 * 60 * 1000) {
				finished = true;
				for (int i=0; i<handlers.length; i++) {
					if (!handlers[i].isFinished()) {
						finished = false;
						break;
					}
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {}//donothing 
	}
	
}
