/*
 * Base for writers that append text lines to a per-monitor log file. Subclasses build a line with
 * addDateFields, addVerifierFields and addMessageField, then call writeMessage. writeMessage opens
 * the file on first use and keeps the stream in output until close. A failed open sets
 * failToCreateStream, after which no later call tries again and every write returns false. getType
 * picks both the subdirectory and the file name prefix.
 */
package zalmerio.eye.verifiers.writers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public abstract class MonitorWriter {
	protected Logger log = Logger.getLogger(getClass());
	
	public static final String VERIFIER_LOG_DIR= "log";
	
	protected Verifier verifier;
	
	protected PrintStream output = null;
	

	/**
	 * Created lazily by formatDate and shared across its calls; createFileName uses its own local
	 * formatter instead.
	 */
	protected SimpleDateFormat sdf =null;
	protected boolean failToCreateStream = false;
	
	protected boolean hasError = false;
	
	protected File ouputFile;

	protected boolean writeEndDate = true;


	public MonitorWriter(){};
	
	public MonitorWriter(Verifier verifier)
	{
		this.verifier = verifier;	
	}

	public Verifier getVerifier() {
		return verifier;
	}

	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
	}
	

	public abstract String getType();


	protected boolean writeMessage(String message)
	{

		// The file is opened only on the first write, so its name, which carries the current
		// month, is fixed at that moment and stays until close clears output.
		if( output == null )
			output = createFileOutputStream();

		if( output == null )
			return false;
		
		try{
			output.println(message);
			return true;
		}catch(Exception e ){
			log.error("Failed to write message to " + ouputFile, e);
		}	
		
		return false;
	}
	
	protected PrintStream createFileOutputStream(){
		
		if( verifier == null || failToCreateStream )
			return null;
		
		String path = getDirectoryPath();
		
		File parentDir = new File(path);
		
		String fileName = createFileName();
		
		File file = new File(parentDir, fileName);
		
		try{
			
			ouputFile = file;
			
			if(!parentDir.exists() ){
				
				// A failed mkdirs is only logged; if the directory is still missing, the
				// FileOutputStream constructor below throws and the catch marks the writer as
				// failed.
				if( !parentDir.mkdirs())
				{
					log.error("Failed to write monitor result repository dir " + parentDir.getAbsolutePath() );
				}
			}

			// Opened in append mode, so lines already in this month's file are kept.
			FileOutputStream fos = new FileOutputStream(file,true);
			
			return new PrintStream( fos );
		}catch(Exception e ){
			
			log.error("Failed to create file output stream " + file, e);
			
			failToCreateStream = true;
			hasError = true;
			return null;
		}
		
	}

	protected String getDirectoryPath() {
		String rootDir = VerifierManager.getInstance().getRealMonitorsLogsRootPath();
		
		// The root path is joined to the id with no separator added; root "/r/", id "7" and type
		// "alerts" give "/r/7/log/alerts/".
		return rootDir + verifier.getId() +"/" + VERIFIER_LOG_DIR +"/"+ getType() + "/" ;
	}
	

	protected String getDefaultDatePattern() {
		return "yyyy-MM";
	}

	protected String createFileName() {
		String datePattern = getDefaultDatePattern();
		
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		
		String d = sdf.format( new Date() );
		
		return getType() + "_" +  d + ".log";
	}
	
	
	public void close(){
		if( output!= null){
			try{
				output.close();
				output = null;
			}catch(Exception e ){}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	/**
	 * Synchronized because the shared SimpleDateFormat is not thread-safe.
	 */
	protected synchronized String formatDate(long time) {
		if( sdf == null )
		{
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
		return sdf.format( new Date(time ) );
	}
	
	
	protected void addMessageField(StringBuilder builder, String field,boolean wrap )
	{
		// Fields are tab-separated and wrap adds square brackets: appending "x" with wrap to a
		// builder holding "d" gives "d\t[x]". A null field becomes empty, "[]" when wrapped.
		if( builder.length() > 0 )
			builder.append("\t");
	
		if( wrap )
			builder.append("[");
		
		builder.append(field == null ? "" : field);
	
		if( wrap )
			builder.append("]");
		
	}

	protected void addDateFields(StringBuilder builder, VerifierResult result) 
	{
	
		if( result != null )
		{
	
			// Timestamp choice: a positive log time wins, otherwise a positive update time,
			// otherwise the current time; a null result adds no date field at all.
			long time =  result.getUpdateTime() <= 0 ? System.currentTimeMillis(): result.getUpdateTime() ;
			
			if( result.getLogTime() > 0)
				time = result.getLogTime();
				 
			String date =  formatDate(time);
			
			if( date == null )
				return;
			
			addMessageField(builder, date,false );
		}
	
	}

	protected void addVerifierFields(StringBuilder builder)
	{

		if( verifier != null )
		{
			addMessageField(builder, verifier.getId(),true );	
			addMessageField(builder, verifier.getName(),true );	
		}
		
	}

	protected String convertToJSON(Map<String, Object> obj) {
		
		ObjectMapper mapper = new ObjectMapper();
		try{
			return mapper.writeValueAsString(obj);
		}catch(Exception e){
			log.error("Failed ot convert data to json for monitor " + ( verifier != null ?  verifier.getName() : "")+ " with data " + obj, e);
		}	
	
		return "{}";
	}

	protected void addVerifierAppLinkData(Map<String, Object> extraData){

		if( verifier == null  )
			return;

		if( StringUtil.isNotEmpty(verifier.getAppLinkName()))
			extraData.put("appLinkName", verifier.getAppLinkName());

		if( StringUtil.isNotEmpty(verifier.getAppLinkContext()))
			extraData.put("appLinkContext", verifier.getAppLinkContext());

	}


}
