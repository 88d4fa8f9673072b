/*
 * Appends each message's text as a line to a time-rotated file under a configured directory,
 * naming the file from the start of the current rotation period. Every write goes through
 * getStream, which opens a new appending stream whenever the period computed from the clock
 * changes. Writes happen either directly in forwardData or, when the queue setting is on, on a
 * background thread that init starts to drain messagesQueue. flush is meant to be called
 * periodically: it flushes after a quiet spell and closes an idle stream from a past period, and
 * the next write then reopens one. Settings are read from Configuration each time an instance is
 * built.
 */
package zalmerio.eye.data.util.forwarders.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.ZalmerioDataForwarder;
import zalmerio.eye.util.BlockingQueue;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Write data to a file, with file rotation.
 *
 */
public class FileDataForwarder implements ZalmerioDataForwarder {
	
	public static final String TYPE_FILE_DATA_FORWARDER = "FileDataForwarder"; 
	public static final String DEFAULT_FILE_PREFIX = "data.";
	public static final String FILE_SUFFIX = ".log";
	
	protected String directory = null;
	protected String filePrefix = DEFAULT_FILE_PREFIX;
	/**
	 * Rotation period in milliseconds; both the file-name timestamp and the rotation check divide
	 * the clock by it, so it must be positive.
	 */
	protected long fileRotationInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("fileDataForwarder.fileRotationInterval", 600000); // default interval is 10 minutes
	
	protected boolean useMessagesQueue = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("fileDataForwarder.useMessagesQueue", false);
	protected int messageQueueSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("fileDataForwarder.messageQueueSize", 2000);
	protected boolean allowFlush = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("fileDataForwarder.allowFlush", false);
	protected boolean allowClose = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("fileDataForwarder.allowClose", true);
	protected int dataForwardersFlushInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("fileDataForwarder.flushInterval", 10000);
	/**
	 * Declared after the flush interval so that the value already read can serve as this one's
	 * default.
	 */
	protected int dataForwardersCloseInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("fileDataForwarder.closeInterval", dataForwardersFlushInterval);
	/**
	 * Sized from messageQueueSize, which field-initialization order sets first; the queue is
	 * created even when the queue setting is off.
	 */
	protected BlockingQueue messagesQueue = new BlockingQueue(messageQueueSize);
	protected Thread dumpingThread = null;
	
	/**
	 * Clock rounded down to a multiple of fileRotationInterval; getStream compares against it as a
	 * cheap check before asking DateUtil.
	 */
	protected long fileTimestampHourly = -1;
	/**
	 * Period start from DateUtil that names the open file; -1 until the first stream is opened.
	 */
	protected long fileTimestamp = -1;
	protected PrintStream ps = null;
	
	/**
	 * Epoch millis of the last successful println and of the last flush pass; flush compares the
	 * two to tell whether data arrived since.
	 */
	protected long lastWrite = -1;
	protected long lastFlush = -1;

    
	protected static final Logger log = Logger.getLogger(FileDataForwarder.class);
	
	/**
	 * Leaves directory unset and starts no thread; the caller must set the directory and call
	 * init, as MultiHostFileDataForwarder does.
	 */
	public FileDataForwarder() {
		
	}
	/**
	 * Calls init at once, so the queue thread starts here if the queue setting is on.
	 */
	public FileDataForwarder(String directory) {
		this.directory = directory;

		init();
	}
	
	@Override
	public String getType() {
		return TYPE_FILE_DATA_FORWARDER;
	}
	
	@Override
	public boolean init() {
		if (useMessagesQueue) {
			// close() interrupts this thread, and any Throwable leaving the loop ends it silently.
			dumpingThread = new Thread() {
				public void run() {
					try {
						while (true) {
							ZalmerioDataMessage data = (ZalmerioDataMessage)messagesQueue.pop();
							if(data != null)
								forwardData0(data);
						}
					}
					catch (Throwable e) {
						return;
					}
				}
			};
			dumpingThread.start();
		}		
		
		return true;
	}
	
	@Override
	public boolean forwardData(ZalmerioDataMessage data) {
		// Always returns true: in queue mode the write happens later on the dumping thread, and a
		// failed direct write is only logged by forwardData0.
		if(useMessagesQueue && messagesQueue != null)
			messagesQueue.push(data);
		else
			forwardData0(data);
			
		return true;
	}

	/**
	 * Null data or a null message counts as success with nothing written; false means the stream
	 * could not be opened or was null.
	 */
	public boolean forwardData0(ZalmerioDataMessage data) {
		if (data != null) {
			String message = data.getMessage();
			if (message != null) {
				try	{
					PrintStream stream = getStream();
					if(stream != null) {
						stream.println(message);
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
		}
	
		return true;
	}
	
	protected PrintStream getStream() throws Exception {
		long current = System.currentTimeMillis();
		// For example, with the default 600000 ms and a clock of 1,000,000 this gives 1,000,000 -
		// 400,000 = 600,000.
		long tsHourly = current - (current % fileRotationInterval);
		if(fileTimestampHourly != tsHourly || ps == null) {
			long ts = DateUtil.getStartTimeByStep(current, fileRotationInterval);
			// Also reopens when flush or close has set ps to null.
			if(fileTimestamp != ts || ps == null) {
				// Double-checked under the instance lock so that only one thread closes the old
				// stream and opens the new one.
				synchronized(this) {
					if(fileTimestamp != ts || ps == null) { // check once again, another thread may have rotated already
						// Must be set before createFileOutputStream, because createFileName
						// formats fileTimestamp.
						fileTimestamp = ts;
						fileTimestampHourly = tsHourly;
						
						if(ps != null) {
							ps.close();
						}
					    
					    FileOutputStream fos = createFileOutputStream();
					    ps = new PrintStream(fos);
					}
				}
			}
		}
		
		return ps;
	}

	protected FileOutputStream createFileOutputStream() throws Exception {
		String fileName = createFileName();

		// allow replacement of env. vars (like ${HOME} etc.) 
		String parentDir = ZalmerioUtil.replaceWithEnvVariables(directory);
		File dir = new File(parentDir);
		if(!dir.exists() && !dir.mkdirs()) {
			throw new Exception("Failed to create directory " + dir);
		}
		
		File file = new File(parentDir, fileName);
		// Opens in append mode, so reopening the same period's file after an idle close continues
		// that file rather than truncating it.
		return new FileOutputStream(file, true);
	}

	protected String createFileName() {
		String datePattern = "yyyyMMddHHmm";
		
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		// With the default prefix this gives names like data.<yyyyMMddHHmm>.log; periods that
		// start in the same minute share a file.
		String d = sdf.format(new Date(fileTimestamp));
		return filePrefix + d + FILE_SUFFIX;
	}
	
	public boolean close() {
		if (dumpingThread != null) {
			dumpingThread.interrupt();
			dumpingThread = null;
		}
        
		if (ps != null) {
			ps.close();
			ps = null;
		}
        
		return true;
	}

	public boolean flush() {
		// Nothing to do without an open stream, or when both flushing and closing are disabled.
		if(ps == null || !(allowFlush || allowClose))
			return true;
		
		long current = System.currentTimeMillis();
		// Acts only after no write for longer than the flush interval (default 10000 ms); for
		// example, a write at t and a call at t+11000 reach this point.
		if(ps != null && lastWrite != -1 && (current - lastWrite) > dataForwardersFlushInterval) {
			// New data since the last pass: flush it, or only record the pass when flushing is
			// off, so the next idle call moves to the close branch.
			if(lastWrite > lastFlush) {
				if(allowFlush && ps != null) {
					ps.flush();
				}
				lastFlush = current;
			}
			else {
				// No data since the last flush: close the stream if its rotation period is over.
				if(allowClose) {
					long tsHourly = current - (current % fileRotationInterval);
					if(fileTimestampHourly != tsHourly) {
						long ts = DateUtil.getStartTimeByStep(current, fileRotationInterval);
						if(fileTimestamp != ts) {
							synchronized(this) {
								// Rechecked under the lock with stricter terms: idle for longer
								// than the close interval and more than a minute into the new
								// period. Setting ps to null makes the next getStream reopen.
								if(fileTimestampHourly < tsHourly && fileTimestamp != ts
										&& ps != null && current > lastWrite 
										&& (current - lastWrite) > dataForwardersCloseInterval
										&& (current - ts) > DateUtil.MINUTE) { // won't close file within the first minute of the current rotation period
									try {
										ps.close();
										ps = null;
									}
									catch(Exception e) {}
								}
							}
						}
					}
				}
			}
		}
		
		return true;
	}
	
	public String getKey () {
		// Joins directory and prefix; for example, "logs" and "data." give "logs*;*data.".
		return directory + "*;*" + filePrefix;
	}
	
	public String getFilePrefix() {
		return filePrefix;
	}
	public void setFilePrefix(String filePrefix) {
		this.filePrefix = filePrefix;
	}
	
	public String getSummary() {
		return "FileDataForwarder - directory = " + directory + ", file prefix = " + filePrefix; 
	}

	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	public boolean isUseMessagesQueue() {
		return useMessagesQueue;
	}
	public void setUseMessagesQueue(boolean useMessagesQueue) {
		this.useMessagesQueue = useMessagesQueue;
	}
	public long getFileRotationInterval() {
		return fileRotationInterval;
	}
	public void setFileRotationInterval(long fileRotationInterval) {
		this.fileRotationInterval = fileRotationInterval;
	}
	public boolean isAllowClose() {
		return allowClose;
	}
	public void setAllowClose(boolean allowClose) {
		this.allowClose = allowClose;
	}
	
}
