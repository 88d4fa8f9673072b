/*
 * Wraps a java.io.File and forwards nearly every File operation to it, so it can stand in wherever
 * the inherited file wrapper type is expected. When the inherited offline flag is set, the name,
 * length and last-modified time are cached in inherited fields. They are cached either lazily on
 * first call or all at once by init(). Without that flag they are read from the wrapped file on
 * each call. The directory and file flags are cached on first call in every mode.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import zalmerio.eye.data.util.ZalmeRioFileWrapper;

public class ZalmeRioHdfsFileWrapper extends ZalmeRioFileWrapper {

	
	private static final long serialVersionUID = 905883243022956106L;
	/**
	 * The wrapped file, set once by the constructors and read by every delegating method.
	 */
	protected File hdfsFile;

	public ZalmeRioHdfsFileWrapper(File file) {
		super(file, false);
		hdfsFile=file;
	}          
    
	public ZalmeRioHdfsFileWrapper(File file,String preffixDir) {
		super(file,preffixDir, false);
		hdfsFile=file;
	}
	

	/**
	 * Offline and not yet initialised, the normalised name is stored on first call. Online with no
	 * stored name, it is recomputed on each call and not stored. Otherwise the stored name is
	 * returned.
	 */
	public String getName(){
		if (offline && !offlineInit && name == null){
			name = normalName(hdfsFile.getName());
		}
		return !offline && name == null ? normalName(hdfsFile.getName()) : name;
	}
	
	/**
	 * Acts only offline: it reads all three attributes in one pass and sets offlineInit, so
	 * getName and length then skip their lazy loading.
	 */
	public void init(){
		if (offline){
			try{
			   lastModified = hdfsFile.lastModified();
			   name = normalName(hdfsFile.getName());
			   len = hdfsFile.length();
			}catch(Exception ex){
			   lastModified = hdfsFile.lastModified();
			   name = normalName(hdfsFile.getName());
			   len = hdfsFile.length();	
			}
			offlineInit = true;
		}
	}	

	/**
	 * The first answer is kept for the life of the object, since resetAttributes does not clear
	 * the Init flags.
	 */
	public boolean isDirectory(){
		if (!isDirectoryInit){
			isDirectory = hdfsFile.isDirectory();
			isDirectoryInit = true;
		}
		return isDirectory;
	}
	
	public boolean isFile(){
		if (!isFileInit){
			isFile = hdfsFile.isFile();
			isFileInit = true;
		}
		return isFile;
	}

	public void resetAttributes(){ 
		;// do nothing
	}

	
	/**
	 * -1 marks a time not yet read. Offline, the first call reads and stores it and later calls
	 * return the stored value; online, the file is asked each time. Any exception falls back to
	 * the inherited lastModified().
	 */
	public long lastModified(){
		try{
		if (offline && lastModified == -1){
			lastModified = hdfsFile.lastModified();
			return lastModified;
		}
		return offline && lastModified >= 0 ? lastModified : hdfsFile.lastModified();
		}catch(Exception ex){
			return super.lastModified();
		}
	}
	
	/**
	 * Offline, -1 means not yet read, and the length is loaded once unless init already ran. A
	 * negative stored length falls through to reading the file directly, as does online mode.
	 */
	public long length(){
		try{
		if (offline && !offlineInit && len == -1){
			len =  hdfsFile.length();
		}
		return offline && len >= 0 ? len : hdfsFile.length();
		}catch(Exception ex){
			return hdfsFile.length();
		}
	}
	
	public File[] listFiles(){
		return hdfsFile.listFiles();
	}
	
	public File[] listFiles(FileFilter filter){
		return hdfsFile.listFiles(filter);
	}
	
	
	/**
	 * Normalises the stored name if there is one, otherwise the wrapped file's name, and stores
	 * the result.
	 */
	public void updateName(){
		name = normalName(name != null ? name : hdfsFile.getName());
	}	

	public boolean canExecute() {
		return hdfsFile.canExecute();
	}

	public boolean canRead() {
		return hdfsFile.canRead();
	}

	public boolean canWrite() {
		return hdfsFile.canWrite();
	}

	public int compareTo(File pathname) {
		return hdfsFile.compareTo(pathname);
	}

	public boolean createNewFile() throws IOException {
		return hdfsFile.createNewFile();
	}

	public boolean delete() {
		return hdfsFile.delete();
	}

	public void deleteOnExit() {
		hdfsFile.deleteOnExit();
	}

	/**
	 * Equality and hashCode both defer to the wrapped file, which keeps them consistent with each
	 * other.
	 */
	public boolean equals(Object obj) {
		return hdfsFile.equals(obj);
	}

	public boolean exists() {
		return hdfsFile.exists();
	}

	public File getAbsoluteFile() {
		return hdfsFile.getAbsoluteFile();
	}

	public String getAbsolutePath() {
		return hdfsFile.getAbsolutePath();
	}

	public File getCanonicalFile() throws IOException {
		return hdfsFile.getCanonicalFile();
	}

	public String getCanonicalPath() throws IOException {
		return hdfsFile.getCanonicalPath();
	}

	public long getFreeSpace() {
		return hdfsFile.getFreeSpace();
	}

	public String getParent() {
		return hdfsFile.getParent();
	}

	public File getParentFile() {
		return hdfsFile.getParentFile();
	}

	public String getPath() {
		return hdfsFile.getPath();
	}

	public long getTotalSpace() {
		return hdfsFile.getTotalSpace();
	}

	public long getUsableSpace() {
		return hdfsFile.getUsableSpace();
	}

	public int hashCode() {
		return hdfsFile.hashCode();
	}

	public boolean isAbsolute() {
		return hdfsFile.isAbsolute();
	}

	public boolean isHidden() {
		return hdfsFile.isHidden();
	}

	public String[] list() {
		return hdfsFile.list();
	}

	public String[] list(FilenameFilter filter) {
		return hdfsFile.list(filter);
	}

	public File[] listFiles(FilenameFilter filter) {
		return hdfsFile.listFiles(filter);
	}

	public boolean mkdir() {
		return hdfsFile.mkdir();
	}

	public boolean mkdirs() {
		return hdfsFile.mkdirs();
	}

	public boolean renameTo(File dest) {
		return hdfsFile.renameTo(dest);
	}

	public boolean setExecutable(boolean executable, boolean ownerOnly) {
		return hdfsFile.setExecutable(executable, ownerOnly);
	}

	public boolean setExecutable(boolean executable) {
		return hdfsFile.setExecutable(executable);
	}

	public boolean setLastModified(long time) {
		return hdfsFile.setLastModified(time);
	}

	public boolean setReadable(boolean readable, boolean ownerOnly) {
		return hdfsFile.setReadable(readable, ownerOnly);
	}

	public boolean setReadable(boolean readable) {
		return hdfsFile.setReadable(readable);
	}

	public boolean setReadOnly() {
		return hdfsFile.setReadOnly();
	}

	public boolean setWritable(boolean writable, boolean ownerOnly) {
		return hdfsFile.setWritable(writable, ownerOnly);
	}

	public boolean setWritable(boolean writable) {
		return hdfsFile.setWritable(writable);
	}
	
	public String toString() {
		return hdfsFile.toString();
	}

	public URI toURI() {
		return hdfsFile.toURI();
	}

	public URL toURL() throws MalformedURLException {
		return hdfsFile.toURL();
	}
	

}
