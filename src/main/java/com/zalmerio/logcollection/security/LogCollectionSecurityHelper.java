package com.zalmerio.logcollection.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class LogCollectionSecurityHelper
{
	
	protected static final Logger log = Logger.getLogger(LogCollectionSecurityHelper.class);

	/**
	 * Updates the message digest from the file, reading only a given number of bytes from the file.
	 * 
	 * @param file     the file to be hashed.
	 * @param length   the number of bytes to be hashed, if not positive, the hash will be computed
	 *                 over the whole file without any limitation. 
	 * @param md5      the name of the checksum algorithm.
	 * @return         the hash digest got from the given algorithm.
	 */
	public static String updateMessageDigestFromFile(File file, long length, String md5)
	{
		// A missing file gives null without looking up the algorithm.
		if( file == null || !file.exists())
			return null;

		MessageDigest digest = getMessageDigest(md5);
		return updateMessageDigestFromFile(file, length, digest);	
	}

	/**
	 * Updates the message digest from the file, reading only a given number of bytes from the file.
	 * 
	 * @param file     the file to be hashed.
	 * @param length   the number of bytes to be hashed, if not positive, the hash will be computed
	 *                 over the whole file without any limitation. 
	 * @param digest   the algorithm to be used for hashing
	 * @return         the hash digest got from the given algorithm.
	 */
	public static String updateMessageDigestFromFile(File file, long length, MessageDigest digest)
	{
		if( digest == null || file == null || !file.exists())
			return null;

		String md5sum = null;
		FileInputStream fis = null;
		// Reads in 100 KB chunks; a positive length only limits how many bytes reach the digest,
		// not the buffer size.
		byte[] buf = new byte[100*1024];
		int count = 0;
		long fullcount = 0;		
		boolean lastIter = false;
		
		try
		{
			fis = new FileInputStream(file);
			// A read returning 0 or -1 ends the loop, so an empty file leaves the digest at its
			// initial state.
			while( (count = fis.read(buf)) > 0)
			{
				fullcount += count;
				if( length > 0 && fullcount > length)
				{
					// Trims the final chunk so exactly length bytes are hashed, e.g. length 150000
					// with two 102400-byte reads gives fullcount 204800, so the second update
					// takes 102400-54800 = 47600 bytes.
					count = count - (int)(fullcount-length);
					lastIter = true;
				}
				digest.update(buf, 0, count);
				if(lastIter)
					break;
			}
			
			// digest() resets the digest, so compute the result on a copy
			MessageDigest md = null;
			try
			{
				// Hashing a clone leaves the caller's digest untouched, so it can keep
				// accumulating more data after this returns.
				md = (MessageDigest)digest.clone();
			}
			catch( Exception e)
			{
				log.error("Failed to close message digest", e);
			}
			
			if(md != null )
			{
				byte[] digestBytes = md.digest();
			    // Signum 1 keeps the value non-negative; toString(16) drops leading zeros, so the
			    // hex string can be shorter than twice the digest length.
			    BigInteger x = new BigInteger(1, digestBytes);
			    md5sum = x.toString(16);
			}
		}
		catch( IOException e)
		{
			log.error("Failed to process file " + file.getName() + " for MD5", e);
		}
		finally
		{
        	try
        	{
    			if( fis != null)
    				fis.close();
    		} 
        	catch( IOException e)
    		{
        		log.error("Failed to close input stream for MD5 calculation", e);
    		}
		}
		return md5sum;
	}
	
	/**
	 * Same bounded read as above but only feeds the caller's digest and returns nothing; read
	 * errors are logged and the digest keeps whatever was fed before the failure.
	 */
	public static void digestFile(File file, long length, MessageDigest digest)
	{
		if( digest == null || file == null || !file.exists())
			return;

		FileInputStream fis = null;
		byte[] buf = new byte[100*1024];
		int count = 0;
		long fullcount = 0;		
		boolean lastIter = false;
		
		try
		{
			fis = new FileInputStream(file);
			while( (count = fis.read(buf)) > 0)
			{
				fullcount += count;
				if( length > 0 && fullcount > length)
				{
					count = count - (int)(fullcount-length);
					lastIter = true;
				}
				digest.update(buf, 0, count);
				if(lastIter)
					break;
			}			
		}
		catch( IOException e)
		{
			log.error("Failed to process file " + file.getName() + " for MD5", e);
		}
		finally
		{
        	try
        	{
    			if( fis != null)
    				fis.close();
    		} 
        	catch( IOException e)
    		{
        		log.error("Failed to close input stream for MD5 calculation", e);
    		}
		}
	}
	
	
	/**
	 * Returns null for a null or empty name and for an unknown algorithm, so callers must handle a
	 * null digest.
	 */
	public static MessageDigest getMessageDigest(String algorithm)
	{
		if(algorithm == null || algorithm.length() <= 0)
			return null;
		
		try
		{
			return MessageDigest.getInstance(algorithm);
		}
		catch(NoSuchAlgorithmException e)
		{
			log.error("Erroneuous check sum algorithm " + algorithm, e);
			return null;
		}
	}
}
