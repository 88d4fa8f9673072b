/*
 * Saves DataSourceMetaData objects as serialized files and deletes them, naming each file from the
 * meta data's dsName plus ".meta". There are two ways to use it. An instance is built with the
 * meta data and a target directory, creating that directory, and writeMetaData() and
 * deleteMetaData() then work out the file from those fields. The static overloads take the meta
 * data and directory on each call. Failures are logged, and the boolean variants report them as
 * false.
 */
package zalmerio.eye.data.source.meta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import zalmerio.eye.util.ZalmerioUtil;

public class MetaDataWriter 
{
	static Logger log=Logger.getLogger(MetaDataWriter.class);
	
	private File directory;

	private DataSourceMetaData dsMetaData;
	
	public MetaDataWriter() 
	{
		
	}
	
	public MetaDataWriter(DataSourceMetaData dsMetaData,File directory) 
	{
		this.dsMetaData=dsMetaData;
		this.directory=directory;		
		// Creating the directory up front lets later writes succeed in a folder that did not exist
		// yet.
		createMetaDataDir();
	}
	
	/**
	 * Passes dsName through ZalmerioUtil.replaceSpecialCharecters and appends ".meta". A name that
	 * sanitizes to "audit" gives "audit.meta", so writes and deletes for the same dsName target
	 * the same file.
	 */
	public static String getDsName(DataSourceMetaData dsMetaData)
	{
		return ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName())+DataSourceMetaData.META_DATA_EXTENSION;
	}
	
	/**
	 * writes the meta data to file.
	 */
	public void writeMetaData()
	{		
		String dsName = getDsName(dsMetaData);
		File f=new File(directory,dsName);
		// The boolean result is dropped, so this caller only learns about failures from the log.
		writeMetaData(f);
	}
	
	public boolean writeMetaData(File f)
	{
		// A null file gives false without touching the disk.
		if(f==null) return false;
		
		FileOutputStream fos = null;
		ObjectOutputStream out=null;
		try
		{
			fos = new FileOutputStream(f);
        	out = new ObjectOutputStream(fos);
        	// Serializes the whole object graph, replacing any existing file at f.
        	out.writeObject(dsMetaData);        	       	
		}catch(Exception e)
		{
			log.error("Failed to write meta data",e);
			return false;
		}finally{
			 if(out!=null){
				 try{
					 out.close();
				 }catch(Exception e1){				
					 log.error("Failed to close output stream when writing meta data to file "+f, e1);
					 // A return in finally overrides the try's outcome, so a failed close reports
					 // false even after writeObject succeeded.
					 return false;
				 }				 
			 }else if(fos!=null){
				 try{
					 fos.close();
				 }catch(Exception e1){
					 log.error("Failed to close output stream when writing meta data to file "+f, e1);
					 return false;
				 }
			 }
		}
		
		return true;
	}
	/**
	 * Deletes the meta data file.
	 */
	public void deleteMetaData()
	{
		try {
			String dsName = getDsName(dsMetaData);
			File f=new File(directory,dsName);
			// delete() also returns false for a missing file, so here a missing file is logged as
			// an error, unlike the static overload, which returns quietly.
			if(!f.delete())
			{
				log.error("Failed to delete meta data");
			}
		} catch (Exception e) {
			log.error("Failed to delete meta data",e);
		}
	}
	
	public static boolean writeMetaData(DataSourceMetaData dsMetaData,File directory)
	{
		FileOutputStream fos = null;
		ObjectOutputStream out=null;
		try {
			String dsName = getDsName(dsMetaData);
			File f=new File(directory,dsName);		
			fos = new FileOutputStream(f);
        	out = new ObjectOutputStream(fos);        	
        	out.writeObject(dsMetaData);
        	// Closing inside the try sends a flush failure to the catch, which returns false. The
        	// close in finally then only matters when an earlier step threw.
        	out.close();  
        	return true;
		} catch (Exception e) {
			log.error("Failed to write meta data",e);
			return false;
		}finally{
			 if(out!=null){
				 try{
					 out.close();
				 }catch(Exception e1){				 
				 }				 
			 }else if(fos!=null){
				 try{
					 fos.close();
				 }catch(Exception e1){
				 }
			 }
		}
		
	
	}
	
	public static void deleteMetaData(DataSourceMetaData dsMetaData,File directory)
	{
		// Failures are logged by default.
		deleteMetaData(dsMetaData, directory, true);
	}
	
	
	public static void deleteMetaData(DataSourceMetaData dsMetaData,File directory, boolean writeToLog)
	{
		String dsName = getDsName(dsMetaData);
		File f=new File(directory,dsName);
		
		// A missing file is a no-op with no log entry.
		if(!f.exists()) return;
		
		try {
			if(!f.delete())
			{
				if(writeToLog){
					// The new Exception only supplies a stack trace showing which caller asked for
					// the delete.
					log.error("Failed to delete meta data "+f,new Exception());
				}
			}
		} catch (Exception e) {
			if(writeToLog){
				log.error("Failed to delete meta data "+f,e);
			}
		}
	}
	
	private void createMetaDataDir()
	{
		// mkdirs also creates missing parent folders. A failure is only logged, so later writes
		// into the folder will fail on their own.
		if(!directory.getAbsoluteFile().exists()){
			if(!directory.mkdirs()){
				log.error("Failed to create directory "+directory.getPath());
			}
		}
	}

	public DataSourceMetaData getDsMetaData() {
		return dsMetaData;
	}

	public void setDsMetaData(DataSourceMetaData dsMetaData) {
		this.dsMetaData = dsMetaData;
	}
	
}
