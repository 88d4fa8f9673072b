/*
 * Writes each packet's bytes into a zip or gzip file, picking the format from the file name's
 * suffix. updateStreams opens the streams. In append mode over an existing file, it writes into a
 * temp file and sets needToReadIS. The first writePacket then copies the old content across
 * through readIS before any new bytes are written. writePacket also rotates to a fresh file once
 * maxFileSize is reached. close shuts the streams, renames the temp file over the target and
 * passes the file to locationInfo. getChecksum calls close itself and hashes the finished file, so
 * it belongs after the last write.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.security.LogCollectionSecurityHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import zalmerio.eye.util.FileUtil;

/** 
 * 	Will write the data into the zip file in writePacket() method 
 */
public class ZipFilePacketWriter extends FilePacketWriter{
	
	/**
	 * Value returned by getType to identify this writer.
	 */
	public static final String ZIP_FILE_PACKET_WRITER_TYPE = "ZipFilePacketWriter";
	
	public static final String GZIP_FILE_SUFFIX = ".gz";
	public static final String ZIP_FILE_SUFFIX = ".zip";
	public static final String TEMP_ZIP_FILE_SUFFIX = ".tmp";
	
    public static final String GZIP_FORMAT = "gzip";
    public static final String ZIP_FORMAT = "zip";  
		
	/**
	 * Defaults to zip; updateStreams switches it to gzip for a ".gz" name, and a name with neither
	 * suffix keeps the current value.
	 */
	protected String format = ZIP_FORMAT;
	
	/**
	 * Set only in append mode; when non-null, writePacket measures its length and close renames it
	 * onto file.
	 */
	protected File tmpFile;
	
    protected ZipInputStream zis;
    protected ZipOutputStream zos;
    protected GZIPInputStream gzis;
    protected GZIPOutputStream gzos;
    
	/**
	 * needToReadIS means existing content still has to be copied into the output; iSRead turns
	 * true once readIS finishes, and close checks both before closing gzis.
	 */
	protected boolean needToReadIS = false;
	protected boolean iSRead = false;
	
	
	public ZipFilePacketWriter(){
    	super();
    	setWritePacketDataToMessageDigest(false); // checksum is computed from the written file in getChecksum()    	
    }
        
    @Override
    protected void updateStreams(String dirPath, File orgFile, long mdFileSize) {
    	// orgFile and mdFileSize are ignored; only the directory matters here.
    	updateStreams(dirPath);
    }

	@Override
	protected void updateStreams(String dirPath) {
		if (file != null){			
	    	try{
	    		String fileName = file.getName();
	    		String tmpFileName = fileName;
	        	// Temp name examples: "app.log.gz" becomes "app.log.tmp", "data.zip" becomes
	        	// "data.tmp", and "app.log" becomes "app.log.tmp".
	        	if (fileName.endsWith(GZIP_FILE_SUFFIX)){
	        		setFormat(GZIP_FORMAT);
	        		int index = fileName.lastIndexOf(GZIP_FILE_SUFFIX);
	        		tmpFileName = fileName.substring(0, index) + TEMP_ZIP_FILE_SUFFIX;        		
	        	} 
	        	else
	        	if (fileName.endsWith(ZIP_FILE_SUFFIX)){
	        		setFormat(ZIP_FORMAT);
	        		int index = fileName.lastIndexOf(ZIP_FILE_SUFFIX);
	        		tmpFileName = fileName.substring(0, index) + TEMP_ZIP_FILE_SUFFIX;
	        	}
	        	else{
	        		tmpFileName = fileName + TEMP_ZIP_FILE_SUFFIX;
	        	}
	    		  		
	    		// Only append mode uses tmpFile; without append, data goes straight to file.
	    		if (isAppend()){	    			
	    			if (isGzip()){
	    				if (dirPath != null){
	    					tmpFile = new File(dirPath, tmpFileName);            					
	    				} 
	    				else{
	    					tmpFile = new File(tmpFileName);
	    				}

	    				// new data goes to the tmp file, existing content is copied in readIS()
	    				gzos = new GZIPOutputStream(new FileOutputStream(tmpFile));
	    				
	    				// Old decompressed bytes are read from the existing file and recompressed
	    				// into the temp file ahead of new data on the first writePacket.
	    				if (isFileWeAboutToCreateExists(file)){    					
	                    	gzis = new GZIPInputStream(new FileInputStream(file));
	                    	needToReadIS = true;
	                    	iSRead = false;
	                    }
	    				
	    				// close later sets this status to 2.
	    				setStreamStatus(1);
	    			} 
	    			else{   				
	    				// read the existing file into a tmp file only when it exists
	                    if (isFileWeAboutToCreateExists(file)){	                    	
	                    	if (dirPath != null){
	                    		tmpFile = new File(dirPath, tmpFileName);
	                    	} else{
	                    		tmpFile = new File(tmpFileName);
	                    	}
	                    	// Data from every entry of the old archive ends up in the single entry
	                    	// opened below, inside the temp file.
	                    	zis = new ZipInputStream(new FileInputStream(file));
	                    	zos = new ZipOutputStream(new FileOutputStream(tmpFile));
		                    needToReadIS = true;
		                    iSRead = false;
	                    } else{ // write directly to the original file
	                    	zos = new ZipOutputStream(new FileOutputStream(file));
	                    	needToReadIS = false;
	                    }
	                    
	                    // prepare output stream 
	                    zos.putNextEntry(new ZipEntry(fileName));
	    			}
	    		} else{
	    			// Definition of FileOutputStream we are working with
	    			if (isGzip()){	    					
	    				// Gzip without append opens file directly, replacing any existing content.
	    				gzos = new GZIPOutputStream(new FileOutputStream(file));
	    			} else{
	    				// An existing zip target is not overwritten. A ".zip" name goes through
	    				// getNextFile with "_", and any other name gets "_" plus the current
	    				// millis, e.g. "out.log_<millis>".
	    				if (isFileWeAboutToCreateExists(file)){
	    					// update file name
	                        if (fileName.endsWith(ZIP_FILE_SUFFIX)){
	                            file = getNextFile(file, "_", ZIP_FILE_SUFFIX);
	                        } else{
	                            file = new File(file.getParentFile(), file.getName() + "_" + System.currentTimeMillis());
	                        }
	                    }

	    				zos = new ZipOutputStream(new FileOutputStream(file));
	    				// Without append the entry is always named "data.log", whereas append mode
	    				// names it after the file.
	    				zos.putNextEntry(new ZipEntry("data.log")); 
	    			}

	    			// Nothing old is copied when not appending.
	    			needToReadIS = false;
	    		}
	    	} catch(IOException ioe){
	    		// The error is only logged, so later writes may find the streams still null.
	    		log.error("Failed to init FileWriter for file " + file.getName(), ioe);
	    	}
	    }
	}
    
    @Override
    protected File updateFile(File file) {
    	// Uses the same renaming rule as the non-append branch of updateStreams; in append mode
    	// the file is returned as given.
    	if (!isAppend()){
    		// rename file if it already exists
    		if (file.exists()){
    			String fileName = file.getName();

    			if (fileName.endsWith(ZIP_FILE_SUFFIX)){
    				file = getNextFile(file, "_", ZIP_FILE_SUFFIX); 
    			} else{
    				file = new File(file.getParentFile(), file.getName() + "_" + System.currentTimeMillis());
    			}
    		}
    	}
		return file;
	}
    
    @Override
    public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception{
    	PacketWriterMetaData md = null;

    	// Copying first keeps the old content ahead of the new bytes; a null packet still triggers
    	// the copy.
    	if (needToReadIS){
	        readIS();
        }

        // A null packet writes nothing and returns no metadata.
        if (dataPacket == null){
            return null;
        }
        
        // Rotation happens before writing, e.g. with maxFileSize 1000 and fileSize 1024 the
        // current file is closed and the next one opened. A maxFileSize of 0 or less disables it.
        if (maxFileSize > 0 && fileSize >= maxFileSize && lastFileWriterInfo != null){
        	// close and update last file writer
        	updateWritersMetaData(lastFileWriterInfo);
        	
        	// keep previous metadata to link it to the new one
        	HashMap writersMetaData = lastFileWriterInfo.getWritersMetaData();
    		// Read before update() replaces the writer, so the new metadata can link back to the
    		// old one.
    		PacketWriterMetaData prevMd = (PacketWriterMetaData) writersMetaData.get(getWriterKey());
        	    
        	FileLocationInfoQuery q = lastFileWriterInfo.getFileLocInfoQuery();
            q.setIncreaseSeq(true);
            q.setForceRotation(true);
            
            // Both flags set above make the query move to the next sequence and force the new
            // file.
            md = update(lastFileWriterInfo);
            if (md != null && prevMd != null){
            	md.setPreviousMetaData(prevMd);
            }
        }

        byte[] bytes = getBytesToWrite(dataPacket);
    	if (bytes != null){
    		try{
	    		if (isGzip()){
	    			gzos.write(bytes);
	    		} else{
	    			// With no zip stream open, the bytes are dropped without error.
	    			if (zos != null){
	    				zos.write(bytes);
	    			}
	    		}
	    	
	    		// set current file size to FilePacketWriter
	    		fileSize = tmpFile != null ? tmpFile.length() : file.length();    		
	    	} 
    		catch(Exception e){
	    		// Any write failure is rethrown as PacketWriterException with the original message
	    		// and cause.
	    		PacketWriterException pwe = new PacketWriterException(e.getMessage(), e);
	    		throw pwe;
    		}
	    	
    	}
	    	
    	return md;
    }
    
    /**
     * Copies the existing file's content into the current output once; the flag check makes
     * repeated calls no-ops.
     */
    protected void readIS() throws Exception{
    	if (!needToReadIS){
    		return;
    	}

    	try {
            // rewrite data into the zipped OS
            byte[] buf = new byte[1024];
            int len;

            if (isGzip()){
                if (gzos != null && gzis != null){
                    // read returns -1 at end of stream, which ends the loop.
                    while( (len = gzis.read(buf)) > 0){
                            gzos.write(buf, 0, len);
                    }
                }
              } else{
                if (zos != null && zis != null){
                    // Entries are concatenated into the one entry opened in updateStreams, so an
                    // archive with several entries becomes one.
                    while (zis.getNextEntry() != null){
                        while( (len = zis.read(buf)) > 0){
                                zos.write(buf, 0, len);
                        }
                    }
                }
            }
            // mark existing content as copied
            needToReadIS = false;
            iSRead = true;
        } finally
        {	
            // gzis is cleared after closing so close() won't close it again.
            if (gzis != null){
            	try{
	                gzis.close();
	                gzis = null;
            	} catch (IOException ioe){
            		log.error("Failed to close gzip input stream " + (file != null ? file.getName() : ""), ioe);
            	}
            }
            else
            if (zis != null){
            	try{
                    zis.close();
            	} catch (IOException ioe){
            		log.error("Failed to close zip input stream " + (file != null ? file.getName() : ""), ioe);
            	}
            }
        }
    }
    
    @Override
    protected String getFileSuffix(){
    	// Returns ".gz" whatever the current format is.
    	return GZIP_FILE_SUFFIX; 
    }
    
    @Override
    public void close(){
    	// Only the output stream matching the current format is closed.
    	if (isGzip()){
    		if (gzos != null){
    			try {
    				gzos.close();
    			} catch (IOException ioe) {
    				log.error("Failed to close gzip output stream", ioe);
    			}
    		}    		
		} else{
    		if (zos != null){
    			try {
    				zos.close();
    			} catch (IOException ioe){
    				log.error("Failed to close zip output stream", ioe);
    			}
    		}    		
		}
    	
    	// gzis is still open here only if readIS never ran, i.e. no writePacket followed
    	// updateStreams.
    	if (gzis != null && needToReadIS == true && iSRead == false){
    		try{
    			gzis.close();
    		} catch(IOException ioe){
    			log.error("Failed to close gzip input stream", ioe);
    		}
    	}
    	
    	// rename tmp file to the original file name
    	if (tmpFile != null && tmpFile.exists() && file != null && !tmpFile.equals(file)){
    		try{
    			FileUtil.rename(tmpFile, file, true);
    			
				iSRead = false;
    		} catch(Exception e){
    			log.error("Failed to rename temp file " + tmpFile.getName() + " to " + file.getName());
    		}
    	}
    	
    	if (file != null){
    		// Runs whether or not a rename happened or succeeded.
    		locationInfo.handleFile(file);
    	}
    	
    	setStreamStatus(2);
    }
 
    // called when unexpected exception occurred 
    // if current logic changed - please change renameFileNamePattern() as well
    @Override
    protected String renameFile(String fileName){
    	// Inserts ".CSError_<millis>" before the last ".gz", ".zip" or ".log". For example,
    	// "x.log.bak" becomes "x.CSError_<millis>.log.bak", and "a.txt" comes back unchanged
    	// because it contains no ".log".
    	String suffix = ".log";
            
        if (fileName.endsWith(GZIP_FILE_SUFFIX)){
        	suffix = GZIP_FILE_SUFFIX; // else suffix = ".log"
        } 
        else
        	if (fileName.endsWith(ZIP_FILE_SUFFIX)){
        		suffix = ZIP_FILE_SUFFIX; // else suffix = ".log"
        	}

        int index = fileName.lastIndexOf(suffix);
        if (index != -1){    		
            fileName = fileName.substring(0, index) + ".CSError_" + System.currentTimeMillis() + suffix;
        }
    	return fileName;
    }

    /**
     * Same rule as renameFile, with "[FILE_NAME]" in place of the millis, e.g. "logs.zip" becomes
     * "logs.CSError_[FILE_NAME].zip".
     */
    public static String renameFileNamePattern(String fileNamePattern){
    	String suffix = ".log";
            
        if (fileNamePattern.endsWith(GZIP_FILE_SUFFIX)){
        	suffix = GZIP_FILE_SUFFIX; // else suffix = ".log"
        } 
        else
        	if (fileNamePattern.endsWith(ZIP_FILE_SUFFIX)){
        		suffix = ZIP_FILE_SUFFIX; // else suffix = ".log"
        	}

        int index = fileNamePattern.lastIndexOf(suffix);
        if (index != -1){    		
            fileNamePattern = fileNamePattern.substring(0, index) + ".CSError_[FILE_NAME]" + suffix;
        }
    	return fileNamePattern;
    }
    
    @Override
    protected String getChecksum(){
    	// update message digest 
    	MessageDigest messageDigest = getMessageDigest();
    	// Discards anything hashed before, because the packets themselves were not fed to the
    	// digest.
    	messageDigest.reset();

    	// Closing first flushes all compressed data and moves the temp file onto file, so the hash
    	// covers the finished file and no writes should follow.
    	close();

    	LogCollectionSecurityHelper.updateMessageDigestFromFile(file, -1L, messageDigest);
    		
    	//Get the hash's bytes 
    	byte[] checkSumBytes = messageDigest.digest();
    		
    	//Convert it to hexadecimal format
    	BigInteger bigInt = new BigInteger(1, checkSumBytes);
    	// Signum 1 keeps the value positive. toString drops leading zeros, so a digest starting
    	// with byte 0x0a gives a string starting with "a", shorter than two characters per byte.
    	String checkSum = bigInt.toString(16); //Return this hex string
    	return checkSum;
    }
    
    protected boolean isGzip(){
        // Any format other than "gzip", including null, is handled as zip.
        return format != null && format.equals(GZIP_FORMAT);
    }

	@Override
	public String getType(){
		return ZIP_FILE_PACKET_WRITER_TYPE;
	}
	
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
}
