/*
 * Splits data by the message's source host: each host gets its own FileDataForwarder, created
 * lazily and kept in a map, which writes into directory/hosts/<host> with this instance's file
 * prefix. This class's own stream is never opened: forwardData0 only routes, and close and flush
 * fan out to every child using a snapshot of the map. Children run without a queue, so each write
 * happens on the thread that calls forwardData0, which is the dumping thread when this instance's
 * queue is on.
 */
package zalmerio.eye.data.util.forwarders.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;

/**
 * Write data to a file, with file rotation, using a separate file forwarder per source host.
 *
 */
public class MultiHostFileDataForwarder extends FileDataForwarder {
	
	/**
	 * Reads the same property as allowClose and is passed to each child as that child's
	 * allowClose.
	 */
	protected boolean allowMultiClose = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("fileDataForwarder.allowClose", true);
	protected HashMap<String,FileDataForwarder> forwarders = new HashMap<String,FileDataForwarder>();
	
	public MultiHostFileDataForwarder() {
		
	}
	public MultiHostFileDataForwarder(String directory) {
		super(directory);
	}

	public boolean forwardData0(ZalmerioDataMessage data) {
		if (data != null) {
			try	{
				// Null means the host name was rejected or the child failed to initialize.
				FileDataForwarder forwarder = getForwarderByMessage(data);
				if(forwarder != null) {
					// The child's own result is not checked, so lastWrite records the routing
					// rather than a confirmed write.
					forwarder.forwardData(data);
					lastWrite = System.currentTimeMillis();
				}
				else {
					log.error("Cannot write to NULL print stream in directory " + directory, new Throwable());
					return false;
				}
			}
			catch(Exception e) {
				log.error("Failed to create file output stream for file data forwarder in directory " + directory, e);
				return false;
			}
		}
		
		return true;
	}
	
	protected FileDataForwarder getForwarderByMessage(ZalmerioDataMessage data) throws Exception {
		
		String host = data.getSourceHost();
		// A null or empty host goes to a shared "nohost" directory.
		if (host == null || host.length() == 0) {
			host = "nohost";
		}
		// For example, "../other" resolves outside hosts/ and "a/b" lands one level too deep, so
		// both are rejected.
		if (!isHostDirectoryName(host)) {
			log.error("Invalid source host name for directory " + directory + ": " + host);
			return null;
		}

		FileDataForwarder result = forwarders.get(host);
		if (result == null) {
			// Double-checked on the map's lock so that two threads seeing a new host create only
			// one child.
			synchronized (forwarders) {
				result = forwarders.get(host);
				if (result == null) {
					result = new FileDataForwarder();
					result.setDirectory(directory + "/hosts/" + host);
					result.setFilePrefix(getFilePrefix());
					result.setUseMessagesQueue(false);
					result.setAllowClose(allowMultiClose);
					if (!result.init()) {
						return null;
					}
					forwarders.put(host, result);
				}
				return result;
			}
		}
		return result;
	}

	private boolean isHostDirectoryName(String host) throws Exception {
		// Canonical paths resolve "..", "." and symbolic links before the parent check.
		File hostsDir = new File(directory, "hosts").getCanonicalFile();
		File hostDir = new File(hostsDir, host).getCanonicalFile();
		return hostsDir.equals(hostDir.getParentFile());
	}

	public boolean close() {
		boolean result = super.close();
		// Copies the children under the lock, then closes them outside it so that slow closes
		// don't block routing.
		List<FileDataForwarder> list = new ArrayList<FileDataForwarder>();
		synchronized (forwarders) {
			list.addAll(forwarders.values());
		}
		
		if (!list.isEmpty()) {
			for (FileDataForwarder forward : list) {
				try {
					result = result && forward.close();
				} catch (Exception e) {
					log.error("Failed to close forward " + forward.getDirectory(), e);
				}
			}
		}
		return result;
	}

	public boolean flush() {
        // Skipped when neither flushing nor closing is enabled; the parent's own stream is not
        // flushed, since it is never opened.
        if (!allowFlush && !allowMultiClose) {
            return true;
        }

		boolean result = true;

		List<FileDataForwarder> list = new ArrayList<FileDataForwarder>();
		synchronized (forwarders) {
			list.addAll(forwarders.values());
		}
		
		if (!list.isEmpty()) {
			for (FileDataForwarder forward : list) {
				try {
					result = result && forward.flush();
				} catch (Exception e) {
					log.error("Failed to flush forward " + forward.getDirectory(), e);
				}
			}
		}
		return result;
	}
}
