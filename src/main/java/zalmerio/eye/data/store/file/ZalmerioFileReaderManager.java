/*
 * Hands out ZalmerioFileReader instances through a lazily created, process-wide singleton.
 * getFileReader builds a new reader over the request's data directory and persistency factory when
 * the request does not ask for a pooled reader. A request for a pooled reader, or one with no
 * directory, gets null.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.util.HashMap;

public class ZalmerioFileReaderManager {
	/**
	 * Volatile, so the double-checked lock below publishes the instance with its fields.
	 */
	private static volatile ZalmerioFileReaderManager current=null;
	
	//TODO: (?) a better design: a pool of readers, and each of these read-requests will ask for 
	//a Reader object, read, release it.
	protected HashMap<String, ZalmerioFileReaderPool> pooledReaders=new HashMap<>();
	
	
	private ZalmerioFileReaderManager() {
		
	}
	
	
	/**
	 * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
	 * check inside the lock stops two threads that both saw null from each creating an instance.
	 */
	public static ZalmerioFileReaderManager getInstance() {
		if(current==null) {
			synchronized (ZalmerioFileReaderManager.class) {
				if(current==null) {
					current=new ZalmerioFileReaderManager();				
					current.init();
				}
			}
		}
		return current;
	}
	
	
	protected boolean init() {
		
		
		return true;
	}
	
	
	public ZalmerioFileReader getFileReader(final ZalmerioFileReaderRequest request) {
		ZalmerioFileReader reader=null;
		
		// Only the non-pooled case builds a reader; a pooled request skips this block and returns
		// null.
		if(!request.isUsePooledReader()) {
			File directory=request.getDataDirectory();
			
			if(directory==null) {
				return null;
			}
			
			reader=new ZalmerioFileReader(directory, request.getPersistencyFactory());
		}
		
		return reader;
	}
	
	
	/**
	 * Carries the three values getFileReader reads: the directory, the factory and the pooling
	 * flag.
	 */
	public static class ZalmerioFileReaderRequest {
		protected File dataDirectory;
		protected FilePersistencyFactory persistencyFactory;
		protected boolean usePooledReader=false;
		
		
		public ZalmerioFileReaderRequest(File dataDirectory, 
				FilePersistencyFactory persistencyFactory,
				boolean usePooledReader) {
			this.dataDirectory=dataDirectory;
			this.persistencyFactory=persistencyFactory;
			
			this.usePooledReader=usePooledReader;
		}
		
		
		public File getDataDirectory() {
			return dataDirectory;
		}
		
		
		public void setDataDirectory(File dataDirectory) {
			this.dataDirectory = dataDirectory;
		}
		
		
		public FilePersistencyFactory getPersistencyFactory() {
			return persistencyFactory;
		}
		
		
		public void setPersistencyFactory(FilePersistencyFactory persistencyFactory) {
			this.persistencyFactory = persistencyFactory;
		}
		
		
		public boolean isUsePooledReader() {
			return usePooledReader;
		}
		
		
		public void setUsePooledReader(boolean usePooledReader) {
			this.usePooledReader = usePooledReader;
		}
		
	}
}
