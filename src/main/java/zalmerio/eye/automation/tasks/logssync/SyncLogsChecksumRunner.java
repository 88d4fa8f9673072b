/*
 * Hashes a file prefix with java.security.MessageDigest, using the algorithm named in
 * SyncLogsChecksumConfiguration. init creates the digest, the update methods feed it bytes, and
 * digest finishes it and keeps the result in digestBytes. doCheckSum runs the whole sequence for a
 * file. When no digest exists yet, it creates one just for that call and drops it afterward. A
 * digest made earlier by init is reused; MessageDigest.digest resets it, so it is ready for the
 * next file.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class SyncLogsChecksumRunner {

	protected static final Logger log = Logger.getLogger(SyncLogsChecksumRunner.class);
	
	protected SyncLogsChecksumConfiguration config = null;
	protected byte[] digestBytes = null;
	protected MessageDigest md = null;
	
	
	public SyncLogsChecksumRunner(){
		
	}
	
	public SyncLogsChecksumRunner(SyncLogsChecksumConfiguration config){
		this.config = config;
	}
	
	/**
	 * Returns false when there is no config or the algorithm name is unknown, leaving md unset.
	 */
	public boolean init(){
		if(config != null){
			try {
				md = MessageDigest.getInstance(config.getAlgorithm());
			} catch (NoSuchAlgorithmException e) {
				log.error("No Such Algorithm "+config.getAlgorithm(),e);
				return false;
			}
			return true;
		}
		return false;
	}
	
	public void update(byte[] bytes){
		if(md != null)
			md.update(bytes);
	}
	
	public void update(byte[] bytes, int offset, int len){
		if(md != null)
			md.update(bytes, offset, len);
	}
	
	/**
	 * With no digest, this returns null and clears digestBytes.
	 */
	public byte[] digest(){
		if(md != null)
			digestBytes = md.digest();
		else
			digestBytes = null;
		if(digestBytes != null && digestBytes.length > 0){
			byte[] result = new byte[digestBytes.length];
			System.arraycopy(digestBytes, 0, result, 0, result.length);
			digestBytes = result;
		}
		return digestBytes;
	}

	public SyncLogsChecksumConfiguration getConfig() {
		return config;
	}

	public void setConfig(SyncLogsChecksumConfiguration config) {
		this.config = config;
	}

	public byte[] getDigestBytes() {
		return digestBytes;
	}

	public void setDigestBytes(byte[] digestBytes) {
		this.digestBytes = digestBytes;
	}

	/**
	 * Hashes only the first len bytes of the file; returns null when len is 0 or less or init
	 * fails. A read error, such as a missing file, also returns null.
	 */
	public byte[] doCheckSum(File f, long len){
		boolean isLocalChecksum = (md == null);
		// Nothing is hashed and null is returned when len is 0 or less, or when no digest can be
		// created.
		if(len > 0 && (md != null || init())){
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(f);
				byte[] buffer = new byte[1024];
				int numRead = 0;
				long totalRead = 0; 
				// Reads 1024-byte chunks until end of file or until len bytes are hashed. For
				// example, with len 1500 the first read hashes 1024 bytes and the second hashes
				// only the 476 still needed. A file shorter than len is hashed whole.
				while(numRead != -1 && totalRead < len){
					numRead = fis.read(buffer);
					if(numRead > 0){
						long newRead = totalRead + numRead;
						if (newRead > len) {
							numRead= (int) (len - totalRead);  
							update(buffer, 0, numRead);
							totalRead = len;
							break;
						}else{
							update(buffer, 0, numRead);
							totalRead += numRead;
						}
					}
				}
			}catch(Exception e){
				// A digest created for this call is discarded so the next call starts fresh.
				if(isLocalChecksum)
					md = null;
				return null;
			}finally{
				if(fis != null) try{fis.close();}catch(IOException e){};
			}
			byte[] result = digest();
			if(isLocalChecksum)
				md = null;
			return result;
		}
		return null;
	}
	
	
	/**
	 * After this, the next doCheckSum creates a new digest through init.
	 */
	public void dispose(){
		if(md != null)
			md = null;
	}
}
