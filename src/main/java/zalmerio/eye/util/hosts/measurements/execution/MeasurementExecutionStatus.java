/*
 * Records the outcome of the last measurement run as a status code, a timestamp and an error
 * message, and stores it as executionStatus.properties in a given directory. save writes the
 * properties from createProperties; the static reader loads them back and returns null when the
 * file is absent or cannot be read; delete removes the file. dataExists is carried in memory only
 * and is not part of the stored properties.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MeasurementExecutionStatus {
	
	protected static Logger log  = Logger.getLogger(MeasurementExecutionStatus.class);
	
	public static final String STATUS_KEY = "status";
	public static final String EXEC_TIME_KEY = "executionTime";
	public static final String EXEC_FORMAT_TIME_KEY = "executionTimeFormat";
	public static final String ERROR_MESSAGE_KEY = "errorMessage";
	
	
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Status codes: NA -1 for unknown, OK 0, FAIL 1.
	 */
	protected static final int NA = -1;
	protected static final int OK = 0;
	protected static final int FAIL = 1;
	
	/**
	 * A new instance starts at NA, though a loaded one with no status key becomes OK through the
	 * "0" default.
	 */
	protected int executionStatus = NA;
	protected long lastExecution;
	protected String errorMessage = null;
	
	protected boolean dataExists = true;
	
	public MeasurementExecutionStatus() {
	} 

	public MeasurementExecutionStatus(int executionStatus,long lastExecution,String errorMessage) {
		super();
		this.executionStatus = executionStatus;
		this.lastExecution = lastExecution;
		this.errorMessage = errorMessage;
	}
	
	
	public boolean measurementExecutionOk() {
		return getExecutionStatus() == OK;
	}
	
	public boolean measurementExecutionFailed() {
		return getExecutionStatus() == FAIL;
	}

	public int getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(int executionStatus) {
		this.executionStatus = executionStatus;
	}

	public long getLastExecution() {
		return lastExecution;
	}

	public void setLastExecution(long lastExecution) {
		this.lastExecution = lastExecution;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public Properties createProperties(){
		Properties prop = new Properties();
		prop.setProperty(STATUS_KEY,String.valueOf(getExecutionStatus()));
		prop.setProperty(EXEC_TIME_KEY,String.valueOf(getLastExecution()));
		// The formatted time is written for reading by eye; the reader never parses it back.
		prop.setProperty(EXEC_FORMAT_TIME_KEY,dateFormat.format(new Date(getLastExecution())));
		prop.setProperty(ERROR_MESSAGE_KEY, getErrorMessage() == null ? "" : getErrorMessage());
		
		return prop;
	}
	
	public static File getStatusFile(File dir){
		return new File(dir, "executionStatus.properties").getAbsoluteFile();
	}
	
	/**
	 * The stream is closed in finally; open and store errors reach the caller.
	 */
	public void save(File dir) throws Exception{
		
		FileOutputStream out = null;
		
		try{
			out = new FileOutputStream(getStatusFile(dir));
			Properties prop = createProperties();
			prop.store(out, "");
		} finally{
			if (out != null){
				out.close();
			}
		}
		
	}
	
	
	/**
	 * A missing file is ignored; a delete that fails is only logged.
	 */
	public void delete(File dir) {
		
		File f = getStatusFile(dir);
		if (f.exists()) {
			if (!f.delete()) {
				log.error("Failed to delete MeasurementExecutionStatus for file " + f);
			}
		}
	}
	
	/**
	 * Load errors are logged and turned into null, the same result as a missing file.
	 */
	public static MeasurementExecutionStatus createMeasurementExecutionStatus(File dir) {
		
		File f = getStatusFile(dir);
		if (!f.exists()) {
			return null;
		}
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(f);
			Properties prop = new Properties();
			
			prop.load(in);
			
			return createMeasurementExecutionStatus(prop);
			
			
		} catch (Exception e) {
			log.error("Failed to createMeasurementExecutionStatus for file " + f, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		
		return null;
		
	}
	
	
	/**
	 * A missing status key gives OK; an unparsable one is skipped and leaves NA. A missing or
	 * unparsable time gives 0, and a missing message gives "".
	 */
	public static MeasurementExecutionStatus createMeasurementExecutionStatus(Properties prop) {
		
		MeasurementExecutionStatus execStatus = new MeasurementExecutionStatus();
		
		try {
			execStatus.setExecutionStatus(Integer.parseInt(prop.getProperty(STATUS_KEY, "0")));
		} catch (Exception e) {
		}
		
		try {
			execStatus.setLastExecution(Long.parseLong(prop.getProperty(EXEC_TIME_KEY, "0")));	
		} catch (Exception e) {
		}
		
		execStatus.setErrorMessage(prop.getProperty(ERROR_MESSAGE_KEY, ""));

		return execStatus;
		
	}

	public boolean isDataExists() {
		return dataExists;
	}

	public void setDataExists(boolean dataExists) {
		this.dataExists = dataExists;
	}
	
	
	
	
	
	

}
