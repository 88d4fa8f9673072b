/*
 * Base for adapters that pull data packets from a source and pass each one to a list of
 * PacketWriter objects. A subclass supplies getNextPacket. collect calls it until it returns null
 * or the task is cancelled, and hands each packet to writePacket, which gives it to every active
 * writer and gathers their metadata by writer key. init builds one shared WriterInfo, initialises
 * the active writers, and adds a clone of the policy's default writer when none are configured;
 * close closes them all. The same list drives XML configuration, commit, metadata updates, target
 * lookups and checksum-location handling.
 */
package com.zalmerio.logcollection.collection.adapters;

import com.zalmerio.logcollection.collection.AdapterCollectionInfo;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterEvent;
import com.zalmerio.logcollection.collection.CollectionAdapterListener;
import com.zalmerio.logcollection.collection.CollectionAdapterResult;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.reader.ReaderAdapterStatus;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriterMetaData;
import com.zalmerio.logcollection.data.writers.PacketWriterStatus;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public abstract class ReaderAdapter extends CollectionAdapter {

	public static final String READER_TYPE = "reader";

	/**
	 * Holds PacketWriter instances in insertion order. Every method casts the elements, and most
	 * of them guard against setWriters having put null here.
	 */
	protected List writers = new LinkedList();

	/**
	 * Null writers are ignored; duplicates are not checked, so adding the same writer twice makes
	 * it receive every packet twice.
	 */
	public void addWriter(PacketWriter writer ) {
		if (writer != null) {
			writers.add(writer);
		}
	}

	/**
	 * Returns the first writer whose id equals the argument. Writers with a null id never match,
	 * and a null argument finds nothing.
	 */
	public PacketWriter getWriterById(String id) {
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				if (pw.getId() != null && pw.getId().equals(id))
					return pw;
			}
		}

		return null;
	}

	/**
	 * Always returns an array, which is empty when no writer's type matches.
	 */
	public PacketWriter[] getWritersByType(String type) {
		List list = new LinkedList();
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				if (pw.getType() != null && pw.getType().equals(type))
					list.add(pw);
			}
		}

		return (PacketWriter[])list.toArray(new PacketWriter[list.size()]);
	}

	/**
	 * A null or empty type set means no filtering: every writer is returned, active or not.
	 */
	public PacketWriter[] getWritersByTypes(HashSet types) {
		if (types == null || types.isEmpty())
			return (PacketWriter[])writers.toArray(new PacketWriter[writers.size()]);
		
		List list = new LinkedList();
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				if (pw.getType() != null && types.contains(pw.getType()))
					list.add(pw);
			}
		}

		return (PacketWriter[])list.toArray(new PacketWriter[list.size()]);
	}

	/**
	 * Starts a new result stamped with the current time. Only active writers are initialised, and
	 * a writer that returns a null status is left out of the adapter status. With no writers and
	 * no policy, the returned status holds no writer entries.
	 */
	public CollectionAdapterStatus init() {
		result = new CollectionAdapterResult(System.currentTimeMillis());
		result.setAdapterId(getId());
		ReaderAdapterStatus status = new ReaderAdapterStatus();

		if (writers != null) {
			WriterInfo writerInfo = new WriterInfo();
			writerInfo.setCaId(getId());
			writerInfo.setPathPrefix(getRequest().getFnlPath());
			if (request	 != null)
				writerInfo.setChId(request.getChId());
			// The policy default is cloned so the shared default instance is not itself
			// initialised and written to by this adapter.
			if (writers.size() == 0)  {
				if (logCollectionPolicy != null) {
					PacketWriter pw = logCollectionPolicy.getDefaultPacketWriter();
					pw = (PacketWriter)pw.clone();
					writers.add(pw);
				}
			}

			PacketWriter pw = null;
			PacketWriterStatus pwStatus = null;

			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw.isActive()) {
					pwStatus = pw.init(writerInfo);
					if (pwStatus != null) {
						status.addWriterStatus(pwStatus);
					}
				}
			}
		}

		// The status is stored on the adapter as well as returned.
		setStatus(status);
		return status;
	}

	public void connect() throws Exception {		
	}

/**
 * collect task from source  
 */
	public void collect() {
		DataPacket dp = null;
		try {
			// cancel is checked before each read, so cancelling takes effect once the current
			// packet has been written. An exception from reading or writing ends the loop and is
			// only logged.
			while (!cancel && (dp = getNextPacket()) != null) {
				writePacket(dp);
			}
		} catch(Exception exc) {
			log.error("Failed to read next packet",exc);
		}
	}

	/**
	 * Inactive writers, and writers that return null metadata, leave no entry; two writers with
	 * the same key keep only the later one's metadata. An exception from one writer propagates and
	 * skips the writers after it.
	 */
	public HashMap writePacket(DataPacket dataPacket) throws Exception {
		HashMap writersMetaData = new HashMap();
		
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				if (pw.isActive()) {
					PacketWriterMetaData md = pw.writePacket(dataPacket);
					if (md != null) {
						writersMetaData.put(pw.getWriterKey(), md);
					}
				}
			}
			
		}
		return writersMetaData;
	}

/**
 * stop processing of task  
 */
	public void stop() {
	}


/**
 * closes all writers
 */
	public void close() {
		// Closes every writer, including inactive ones that were never initialised.
		if (writers != null) {

			PacketWriter pw = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				pw.close();
			}
		}
	}


/**
 * returns the next packet to write, or null when there are no more packets
 */
	protected abstract DataPacket getNextPacket() throws Exception;

	public AdapterCollectionInfo getAdapterCollectionInfo() {
		return null;
	}

	/**
	 * Each PacketWriter child is created through Configurator and receives the current policy
	 * before its own configuration. The new writers are appended to any already present, so
	 * configuring twice duplicates them.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		Element pwElem = XMLUtil.getFirstElementByTagName(elem,"PacketWriters");
		if (pwElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(pwElem,"PacketWriter");
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element)list.get(i);
					PacketWriter pw = (PacketWriter)Configurator.createInstance(e);
					if (pw != null) {
						pw.setLogCollectionPolicy(logCollectionPolicy);
						pw.setConfiguration(e);
						addWriter(pw);
					}
				}
			}
		}
	}

/**
 * return task XML configuration object 
 */
	public Element getConfiguration(Document doc) {
		// Returns null when the base returns null; otherwise a PacketWriters element is added even
		// when the list is empty.
		Element elem = super.getConfiguration(doc);
		if (elem == null)
			return null;

		if (writers != null) {
			Element pwElem = doc.createElement("PacketWriters");
			PacketWriter pw = null;
			Element e = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				e = pw.getConfiguration(doc);
				if (e != null)
					pwElem.appendChild(e);
			}
			elem.appendChild(pwElem);
		}
		
		return elem;
	}

	public String getType() {
		return READER_TYPE;
	}

	public List getWriters() {
		return writers;
	}

	public void setWriters(List writers) {
		this.writers = writers;
	}

	/**
	 * A null info returns null rather than an empty map; otherwise the map is keyed and filtered
	 * the same way as in writePacket.
	 */
	public HashMap updateWriters(WriterInfo info) throws Exception {
		
		if (info == null) return null;
		
		HashMap writersMetaData = new HashMap();
		
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				if (pw.isActive()) {
					PacketWriterMetaData md = pw.update(info);
					if (md != null)
						writersMetaData.put(pw.getWriterKey(), md);
				}
			}
		}
			
		return writersMetaData;
	}

/**
 * Returns true when there is nothing to update. Every active writer is updated without stopping
 * early; for example, statuses ok, error, ok give false only after all three have run. A null
 * status counts as a failure.
 */
public boolean updateWritersMetaData(WriterInfo info) {
	boolean result = true;
	if (info == null || writers == null) return result;
	
	for (int i = 0; i < writers.size(); i++) {
		boolean updateOk = false;
		PacketWriter pw = (PacketWriter)writers.get(i);
		if (pw.isActive()) {
			PacketWriterStatus status = pw.updateWritersMetaData(info);
			updateOk = status != null && !status.isError();
			if (!updateOk)
				result = false;
		}
	}
	
	return result;
	

}

/**
 * keys maps a writer id to that writer's info key; writers without an id or without an entry are
 * left untouched.
 */
public void initWritersFromKeys(HashMap keys) {
	if (writers != null && keys != null) {
		for (int i = 0; i < writers.size(); i++) {
			PacketWriter pw = (PacketWriter)writers.get(i);
			if (pw.getId() != null) {
				String key = (String)keys.get(pw.getId());
				if (key != null)
					pw.initFromInfoKey(key);
			}
		}
	}
}	
	
protected void updateResult(PacketWriter pw) {
	if (getResult() != null)
		getResult().addLocationInfoWrapper(pw.getLocationInfoWrapper());
}

/**
 * One event is built only when listeners exist, and it is shared by all of them in list order.
 */
protected void finish() {

	if (listeners != null && listeners.size() > 0) {
		CollectionAdapterEvent event = createFinishedCollectingEvent();
		for (int i = 0; i < listeners.size(); i++) {
			CollectionAdapterListener listener = (CollectionAdapterListener)listeners.get(i);
			listener.handleCollectionAdapterEvent(event);
		}
	}
}


/**
 * creates the event sent to listeners when collecting finishes
 */
protected CollectionAdapterEvent createFinishedCollectingEvent() {
	CollectionAdapterEvent event = new CollectionAdapterEvent();
	event.setType("FINISH");
	event.setResult(result);
	return event;
}

/**
 * Covers every writer, active or not, mapping its id to its target id; writers that share an id
 * keep only the last target.
 */
public HashMap getWritersTargets() {
	HashMap map = new HashMap();
	if (writers != null) 
		{
		
		PacketWriter pw = null;
		for (int i = 0; i < writers.size(); i++) {
			pw = (PacketWriter)writers.get(i);
			map.put(pw.getId(), pw.getTargetId());
		}		
	}
	
	return map;
}

	/**
	 * pw.commit() runs before the OR, so every active writer commits even after one has returned
	 * true. A writer's exception is logged and the loop goes on; the result is true if any writer
	 * committed.
	 */
	public boolean commit(WriterInfo info) {
		boolean committed = false;
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				if (pw.isActive()) {
					try {
						boolean pwCommitted = pw.commit();
						committed = committed || pwCommitted;
					}
					catch(Exception exc) {
						log.error("Failed to commit by writer " + pw.getName() + "[" + pw.getId() + "]",exc);
					}
				}
			}
		}
		
		return committed;
	}

	/**
	 * Each writer uses its own checksum location, or the policy default when it has none. Only
	 * locations without an account are handled as local paths, and path/dir is deleted when it
	 * exists; a deletion failure is logged and the other writers are still processed.
	 */
	public void removeExternalWritersMetaDataDirs(String dir) {
		if (writers != null) {
			PacketWriter pw = null;
			FileLocationInfo csli = null;
			FileLocationInfo dcsli = null;
			String path = null;
			Account acc = null;
			
			if (logCollectionPolicy != null)
				dcsli = logCollectionPolicy.getDefaultChecksumLocationInfo();
			
			File metaDataDir = null;
			for (int i = 0; i < writers.size(); i++) {
				pw = (PacketWriter)writers.get(i);
				if (pw != null) {
					csli = pw.getChecksumLocationInfo();
					if (csli == null && dcsli != null)
						csli = dcsli;
					if (csli != null) {
						path = csli.getPath();
						acc = csli.getAccount();
						if (acc == null) {
							metaDataDir = new File(path,dir);
							if (metaDataDir.exists()) {
								try {
									FileUtil.deleteFile(metaDataDir);
								}
								catch(IOException exc) {
									log.error("Failed to remove external meta data directory " + metaDataDir,exc);
								}
							}
						}
					}
				}
			}
		}		
	}

	/**
	 * Returns the first non-null checksum location in writer order. Unlike
	 * removeExternalWritersMetaDataDirs, it does not fall back to the policy default.
	 */
	public FileLocationInfo getChecksumLocationInfo() {
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				FileLocationInfo checksumLocationInfo = pw.getChecksumLocationInfo();
				if  (checksumLocationInfo != null) {
					return checksumLocationInfo;
				}
			}			
		}
		return null;
	}
	
	/**
	 * Passes the policy on to the writers present now; writers added later through addWriter do
	 * not receive it from here.
	 */
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {	
		super.setLogCollectionPolicy(logCollectionPolicy);
		if (writers != null) {
			for (int i = 0; i < writers.size(); i++) {
				PacketWriter pw = (PacketWriter)writers.get(i);
				pw.setLogCollectionPolicy(logCollectionPolicy);
			}
		}
	
	}
}
