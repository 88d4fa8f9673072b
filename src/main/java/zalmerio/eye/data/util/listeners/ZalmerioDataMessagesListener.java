/*
 * Routes each data message to the forwarders registered for its source id, and runs a background
 * thread that flushes every registered forwarder at a configured interval. The instance is a
 * lazily created singleton holding a map from source id to a list of forwarders. addForwarder,
 * closeForwarders, message and each flush pass all synchronize on that instance, so the map is
 * never walked while it is being changed. The flusher thread starts in the constructor, so the
 * first getInstance call starts it.
 */
package zalmerio.eye.data.util.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.ZalmerioDataForwarder;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;

public class ZalmerioDataMessagesListener {
	/**
	 * Keyed by source id and guarded by this instance's monitor. Each list keeps forwarders in the
	 * order they were added.
	 */
	protected HashMap<String, List<ZalmerioDataForwarder>> forwarders;
	protected DataForwardersFlusherThread flusherThread = null;
	private static ZalmerioDataMessagesListener current;
	/**
	 * Milliseconds slept between flush passes, read from the configuration with a default of
	 * 10000.
	 */
	protected int dataForwardersFlushInterval;
	
	protected static final Logger log = Logger.getLogger(ZalmerioDataMessagesListener.class);
	
	public static ZalmerioDataMessagesListener getInstance() {
		if ( current == null ) {
			synchronized(ZalmerioDataMessagesListener.class) {
				if ( current == null ) {
					current = new ZalmerioDataMessagesListener();
				}
			}
		}
		
		return current;
	}
	
	private ZalmerioDataMessagesListener() {
		// The interval is read before init starts the flusher thread, so the first sleep already
		// uses it.
		dataForwardersFlushInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataForwardersFlushInterval", 10000);
		init();
	}
	
	protected void init() {
		forwarders = new HashMap<String, List<ZalmerioDataForwarder>>();
		flusherThread = new DataForwardersFlusherThread();
		flusherThread.start();
	}
	

	/**
	 * Creates the list for a source id on first use. The same forwarder added twice is stored
	 * twice and then receives each message twice.
	 */
	public synchronized void addForwarder(int sourceType, String sourceId, FileDataForwarder forwarder) {
		List<ZalmerioDataForwarder> list = forwarders.get(sourceId);
		if ( list == null ) {
			if ( list == null ) {
				list = new ArrayList<ZalmerioDataForwarder>();
				forwarders.put(sourceId, list);
			}
		}
		
		if ( list != null ) {
			synchronized(list) {
				list.add(forwarder);
			}
		}
	}
	
	/**
	 * Removes the whole list before closing its members. Later messages for that id find no list
	 * and return true without forwarding anything.
	 */
	public void closeForwarders(int sourceType, String sourceId) {
		synchronized(this) {
			List<ZalmerioDataForwarder> messageForwarders = forwarders.remove(sourceId);
			if ( messageForwarders != null ) {
				for ( int i=0; i < messageForwarders.size(); i++ ) {
					ZalmerioDataForwarder forwarder = messageForwarders.get(i);
					forwarder.close();						
				}
			}
		}
	}
	
	/**
	 * Returns false only for a null message and true when no forwarders exist. Otherwise it
	 * returns the AND of all results. The non-short-circuit &= still calls every forwarder after a
	 * failure: with true, false, true it returns false, and all three are called.
	 */
	public synchronized boolean message(ZalmerioDataMessage dataMessage) {
		boolean result = false;
		if ( dataMessage != null ) {
			String sourceId = dataMessage.getSourceId();
			List<ZalmerioDataForwarder> messageForwarders = forwarders.get(sourceId);
			result = true;
			if ( messageForwarders != null ){
					for ( int i=0; i < messageForwarders.size(); i++ ) {
						ZalmerioDataForwarder forwarder = messageForwarders.get(i);
						result &= forwarder.forwardData(dataMessage);
					}
			}
		}
		
		return result;
	}
	
	class DataForwardersFlusherThread extends Thread {

		protected boolean cancel;
		
		public void run() {
			while( !cancel ) {
				// The lock is held for the whole pass, so message, add and close calls wait until
				// every forwarder is flushed.
				synchronized(ZalmerioDataMessagesListener.this) {
					Iterator<Map.Entry<String, List<ZalmerioDataForwarder>>> it = forwarders.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<String, List<ZalmerioDataForwarder>> entry = it.next();
						List<ZalmerioDataForwarder> forwardersList = entry.getValue();
						for ( int i=0; forwardersList != null && i < forwardersList.size(); i++ ) {
							ZalmerioDataForwarder forwarder = forwardersList.get(i);
							forwarder.flush();
						}
					}
				}
				
				try {
					// The sleep is outside the lock, so other calls run between passes.
					Thread.sleep(dataForwardersFlushInterval);
				} catch ( InterruptedException e ) {
					log.error("Data forwarders flush thread interrupted", e);
					// An interrupt during the sleep ends the thread, so no further flushes happen.
					break;
				}
			}
		}
	}
}
