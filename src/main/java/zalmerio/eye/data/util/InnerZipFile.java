/*
 * Presents one entry inside a zip archive as a File, addressed as "archive?innerPath". The static
 * helpers split such a string at the first "?", and the inner path is resolved to a ZipEntry by
 * briefly opening the archive. The exists, getName, lastModified and length methods report the
 * entry when one is set and otherwise fall back to the archive itself. Name, time and length are
 * computed once and then reused.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class InnerZipFile extends ZalmeRioFileWrapper {
	
	
	private static final long serialVersionUID = 1089614548820713312L;
		
	protected java.util.zip.ZipEntry entry;
	
	/**
	 * Both default to -1 and are only stored and returned here.
	 */
	protected  int positionInSerialized = -1;
	protected long size = -1;	
	
	protected static final Logger log = Logger.getLogger(InnerZipFile.class);

	public InnerZipFile(String pathname) {
		super(new java.io.File(pathname));
		
	}


	public InnerZipFile(String pathname, String innerPathName) {
		super(new java.io.File(pathname));
		setInnerPathName(innerPathName);
	}
	
	public InnerZipFile(String pathname, java.util.zip.ZipEntry entry) {
		super(new java.io.File(pathname));
		setEntry(entry);
	}
	
	
	/**
	 * Keeps the text before the first "?", so "a.zip?x/y.log" gives "a.zip"; without a "?" the
	 * whole string is returned.
	 */
	public static String getZipPathName(String fullPathName) {
		int index = fullPathName.indexOf("?");
		if (index >= 0) {			
			return fullPathName.substring(0, index);
		}					
		return fullPathName;
	}
	
	/**
	 * Yields null when there is no "?" or it is the last character, so "a.zip?" leaves the object
	 * without an entry and exists() is false.
	 */
	public static String getZipInnerPathName(String fullPathName) {
		int index = fullPathName.indexOf("?");
		if (index >= 0 && index < fullPathName.length() - 1) {			
			return fullPathName.substring(index + 1);
		}					
		return null;
	}	
	
	public static InnerZipFile createInnerZipFile(String pathName) {		
		return new InnerZipFile(getZipPathName(pathName), getZipInnerPathName(pathName));		
	}
	
	
	public java.lang.String getInnerPathName() {		
		return entry == null ? "" : entry.getName();
	}
	
	/**
	 * Opens the archive read-only and closes it after the lookup. Returns null when the archive is
	 * absent, the path is null, no such entry exists, or an IOException was logged.
	 */
	protected ZipEntry getZipEntry(String innerPathName) {
		
		ZipEntry entry = null;
		
		// checks the zip file itself; exists() of this class reports the entry
		if(super.exists() && innerPathName != null) {
			ZipFile zipFile;
			try {
				zipFile = new ZipFile(this, ZipFile.OPEN_READ);
				entry = zipFile.getEntry(innerPathName);
				zipFile.close();
			} catch (IOException e) {				
				log.error("Failed to get zip entry for " + innerPathName, e);
			}			
		}
		
		return entry;
	}

	
	public void setInnerPathName(String innerPathName) {
		
		setEntry(getZipEntry(innerPathName));		
	}
	
	public java.util.zip.ZipEntry getEntry() {
		return entry;
	}
	
	public void setEntry(java.util.zip.ZipEntry entry) {
		this.entry = entry;		
	}
	
	
	public boolean exists() {
		return entry != null;
	}
	
	public java.lang.String getName() {
		
		// Built only while name is null, so an entry set after the first call does not change the
		// cached name.
		if(name == null) {
			name = super.getName() +  (entry == null ? "" : "?" + entry.getName());
		}
		
		return name;
	}
	
	public long lastModified() {
		
		// When entry.getTime() is -1 because the time is unknown, the cache stays unset and is
		// computed again on each call.
		if(lastModified == -1) {
			lastModified = entry == null ? super.lastModified() : entry.getTime();			
		}
		
		return lastModified;
	}
	
	public long length() {
		
		if(len == -1) {
			// ZipEntry.getSize() gives -1 when the size is unknown, which also leaves the cache
			// unset.
			len = entry == null ? super.length() :  entry.getSize();			
		}
		
		return len;
	}
	
	/**
	 * Empty, so none of the cached name, time or length values are cleared.
	 */
	public void resetAttributes() {
		
	}
	
	
	public int getPositionInSerialized() {
		return positionInSerialized;
	}
	public void setPositionInSerialized(int positionInSerialized) {
		this.positionInSerialized = positionInSerialized;
	}


	public long getSize() {
		return size;
	}


	public void setSize(long size) {
		this.size = size;
	}
	
	
}
