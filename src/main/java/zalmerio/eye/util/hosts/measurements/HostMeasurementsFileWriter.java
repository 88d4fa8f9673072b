/*
 * Appends measurement strings to per-host log files, with one directory per measurement type and
 * one file per rotation period. writeHostMeasurement either writes straight to a file or, when
 * useCache is set, collects measurements in memory by host and type until writeHostsLogsFromCache
 * flushes them. Each path is built from the host's data directory, a measurements folder, the
 * type, and the start of the current period in seconds. Appends are retried up to three times with
 * short pauses. The entry points and cache methods synchronize on the writer instance.
 */
package zalmerio.eye.util.hosts.measurements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.util.DateUtil;

public class HostMeasurementsFileWriter extends HostMeasurementWriter {

	public static final String HOSTS_PATH =
		Configuration.ZALMERIO_ROOT_PATH+"reports/hosts/";
	
	public static final String HOST_MEASUREMENT_LOG_SUFFIX = ".log";	
	public static final String HOST_MEASUREMENT_DIRECTORY_NAME = "measurements";
	public static final String HOST_MEASUREMENT_FILE_WRITER_TYPE = "file";	
	

	/**
	 * Maps a host to a map of measurement type to the list of cached measurements, and is filled
	 * only while useCache is true.
	 */
	protected HashMap hostsMeasurementsCache = new HashMap();
	/**
	 * With useCache false, each measurement is written to its file as soon as it arrives.
	 */
	protected boolean useCache = false;
	/**
	 * Length of one file period in DateUtil units, used by getTimeSuffix to choose the file.
	 */
	protected long fileRotation = DateUtil.MONTH;
	
	protected static final Logger log = Logger.getLogger(HostMeasurementsFileWriter.class);	

	
	@Override
	public String getType() {
	
		return HOST_MEASUREMENT_FILE_WRITER_TYPE;
	}

	
	@Override
	public synchronized void writeHostMeasurement(String host, HostMeasurement hostMeasurement) {
		
		if (this.useCache) {
			addHostMeasurement(host, hostMeasurement);
		}
		else {
			writeHostMeasurementToFile(host, hostMeasurement);
		}
	}
	
	
	protected synchronized void addHostMeasurement(String host, HostMeasurement hostMeasurement) {
		
		HashMap measurements = getHostMeasurements(host);
		
		if (measurements == null) {
			measurements = new HashMap();
			this.hostsMeasurementsCache.put(host, measurements);
		}
	
		// Measurements are appended per type, so duplicates are kept in arrival order.
		List list = (List)measurements.get(hostMeasurement.getType());
		
		if (list == null) {
			list = new LinkedList();
			measurements.put(hostMeasurement.getType(), list);
		}
		list.add(hostMeasurement);
	}
	
	
	protected synchronized HashMap getHostMeasurements(String host) {
		
		return (HashMap)this.hostsMeasurementsCache.get(host);
	}
	

	protected synchronized void writeHostsLogsFromCache() {
		
		Iterator it = this.hostsMeasurementsCache.keySet().iterator();
		String host = null;
		
		while (it.hasNext()) {
			
			host = (String)it.next();
			writeHostMeasurementsFromCache(host);
		}
	}
	
	
	protected boolean writeHostMeasurementsFromCache(String host) {
		
		HostMeasurements measurements = null;
		HashMap hostMeasurementsMap = getHostMeasurements(host);
		List hostMeasurementsList = null;
		
		if (hostMeasurementsMap != null) {
			
			Iterator it = hostMeasurementsMap.values().iterator();
			
			while (it.hasNext()) {
				
				hostMeasurementsList = (List)it.next();
				
				if (hostMeasurementsList != null && hostMeasurementsList.size() > 0) {

					for (int i = 0; i < hostMeasurementsList.size(); i++) {
						
						// Every cached item must be a HostMeasurements composite, because it is
						// cast here and its parts are written to file one by one.
						measurements = (HostMeasurements)hostMeasurementsList.get(i);
						HostMeasurement[] hostMeasurements = measurements.getMeasurements();
						
						for (int j = 0; j < hostMeasurements.length; j++) {
							
							writeHostMeasurementToFile(host, hostMeasurements[j]);
						}
					}
				}
			}
		}
		return true;
	}
	
	
	protected boolean writeHostMeasurementToFile(String host, HostMeasurement hostMeasurement) {
		
		File hostMeasurementFile = getHostMeasurementFile
				(host, hostMeasurement.getType(), hostMeasurement.getTimestamp());
		
		File hostMeasurementsDir = hostMeasurementFile.getParentFile();
		
		// mkdirs creates the whole chain of missing directories at once. If it fails, the
		// measurement is dropped and false is returned.
		if (hostMeasurementsDir.exists() == false && 
			hostMeasurementsDir.mkdirs() == false) {
			
			log.error("Failed to create measurements log for host "+host+
					"("+hostMeasurementsDir.getAbsolutePath()+")");
			return false;
		}

		String measurementStr = hostMeasurement.getAsString();
		
		// A measurement whose string is null, such as an invalid composite, writes nothing.
		if (measurementStr == null)
			return false;
		
		measurementStr += "\n";
		
		boolean measurementWritten = false;
		// Allows 3 attempts with a 100 ms pause before the second and third, so one measurement
		// sleeps at most 200 ms.
		int numTries = 3, sleepInterval = 100;
		
		// retry appending a few times, the file may be in use
		for (int i = 0; measurementWritten == false && i < numTries; i++) {
			
			if (i > 0) {
				
				try {
					Thread.sleep(sleepInterval);
				}
				catch (Exception e) {
				}
			}
			
			RandomAccessFile raf = null;
			
			try {
				
				raf = new RandomAccessFile(hostMeasurementFile,"rw");
				// Opening with "rw" creates a missing file, and seeking to its length makes the
				// write an append.
				raf.seek(raf.length());
				// getBytes uses the platform default charset.
				raf.write(measurementStr.getBytes());
				measurementWritten = true;
			}
			catch (Exception ex) {
				
				// Only the final failed attempt is logged, so a failure that a retry overcomes
				// leaves no log entry.
				if (i == numTries-1) {
					
					log.error("Failed to write measurements log for host "+host+
						"("+hostMeasurementFile.getAbsolutePath()+")", ex);
				}
			}
			finally {
				
				if (raf != null) {
					
					try {
						raf.close();
					}
					catch (IOException e) {
						if (i == numTries-1)
							log.error("Failed to close measurements log for host "+host, e);
					}
				}
			}
		}
		return measurementWritten;
	}
	
	
	public static File getHostMeasurementBaseDir(String host, String measurementType) {
	
		// Resolves to the host's data directory, then measurements, then the type, for example
		// .../measurements/cpu.
		File hostMeasurementsDir = new File(ZalmerioDataStoreManager.getInstance().getZalmerioDataHostsBaseDirectory(host), HOST_MEASUREMENT_DIRECTORY_NAME);
		return new File(hostMeasurementsDir, measurementType);
	}
		
	
	protected File getHostMeasurementFile(String host, String measurementType, long timestamp) {
		
		String timeSuffix = getTimeSuffix(timestamp);
		return new File(getHostMeasurementBaseDir(host,measurementType), 
				measurementType+"_"+timeSuffix+HOST_MEASUREMENT_LOG_SUFFIX);
	}
	
	
	protected String getTimeSuffix(long timestamp) {
		
		// The period start is divided by 1000. For example, a start of 3,600,000 gives the suffix
		// 3600 and the file name cpu_3600.log.
		long result = DateUtil.getStartTimeByStep(timestamp,this.fileRotation);
		return String.valueOf(result/1000);
	}
}
