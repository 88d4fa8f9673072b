/*
 * Loads one DataSourceMetaData from a file written with Java object serialization. readMetaData
 * first tries a plain ObjectInputStream. If the stream's class description does not match the
 * local class (InvalidClassException), it reads the file again through DecompressibleInputStream,
 * which swaps in the local class descriptor whenever the serialVersionUIDs differ, so files saved
 * under a different UID can still be loaded. Every failure is logged and turns into a null result
 * instead of an exception, so callers must check for null.
 */
package zalmerio.eye.data.source.meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.log4j.Logger;

/**
 * This is the main class to read the meta data.
 * 
 *
 */
public class MetaDataReader {
	
	static Logger log = Logger.getLogger(MetaDataReader.class);
	
	public static DataSourceMetaData readMetaData(File metaDataFile)
	{
		DataSourceMetaData result = null;
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			// A missing or unreadable file throws FileNotFoundException here, which falls through
			// to the general catch and gives null.
			fis = new FileInputStream(metaDataFile);
			in = new ObjectInputStream(fis);
			// A file holding some other serialized type fails this cast with ClassCastException,
			// which is also caught below and gives null.
			result = (DataSourceMetaData) in.readObject();
		} catch (InvalidClassException ice) {			
			log.error("InvalidClassException while read meta data file "+metaDataFile.getAbsolutePath()+" trying to ignore uid - reason: "+ice.getMessage());
			// A new stream is opened from the start of the file, because the failed stream has
			// already consumed part of the object.
			try {
				// re-read while ignoring serialVersionUID mismatches
				in = new DecompressibleInputStream(
						new FileInputStream(metaDataFile));				
				result = (DataSourceMetaData) in.readObject();
			}catch(Exception e2){
				log.error("can't read meta data file "+metaDataFile.getAbsolutePath(),e2);
			}finally{
				// Closing the ObjectInputStream also closes the FileInputStream under it, so fis
				// is closed directly only when the wrapper was never built.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}catch (Exception e) {
			log.error("Can't read meta data file "+metaDataFile.getAbsolutePath(), e);
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}
	
	public void createDataSourceMapping()
	{
	}

	/**
	 * An ObjectInputStream that keeps reading when the stream's serialVersionUID differs from the
	 * local class's UID.
	 */
	public static class DecompressibleInputStream extends ObjectInputStream {

	    public DecompressibleInputStream(InputStream in) throws IOException
	    {
	        super(in);
	    }

	    @Override
	    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
	    {
	        // This is the descriptor as written in the file, carrying the stream's UID.
	        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

	        Class localClass = Class.forName(resultClassDescriptor.getName());
	        if (localClass == null) {
	            System.out.println("No local class for " + resultClassDescriptor.getName());
	            return resultClassDescriptor;
	        }	        

	        // lookup returns null for classes that are not Serializable, and those keep the stream
	        // descriptor unchanged.
	        ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
	        if (localClassDescriptor != null) { // only if class implements serializable
	            long localSUID = localClassDescriptor.getSerialVersionUID();
	            long streamSUID = resultClassDescriptor.getSerialVersionUID();
	            // For example, a stream UID of 1 against the local 2205339856714923491 for
	            // DataSourceMetaData returns the local descriptor, so the stream's field values
	            // are read using the local class's field list.
	            if (streamSUID != localSUID) { // check for serialVersionUID mismatch.
	                final StringBuffer s = new StringBuffer("Overriding serialized class version mismatch: ");
	                s.append("local serialVersionUID = ").append(localSUID);
	                s.append(" stream serialVersionUID = ").append(streamSUID);
	                // The exception is only built to format the log message; it is never thrown.
	                Exception e = new InvalidClassException(s.toString());	              
	                log.error("Potentially Fatal Deserialization Operation. " + e);	               
	                resultClassDescriptor = localClassDescriptor; // Use local class descriptor for deserialization
	            }
	        }
	        
	        return resultClassDescriptor;
	    }
	}
	
	/**
	 * Reads one fixed file with the lenient stream and prints the object's toString, or a stack
	 * trace on failure.
	 */
	public static void main(String[] args) {
		
		
		DataSourceMetaData result = null;
		try {
			File f=new File("c:\\xplgshare\\xposystemaudit.log_1319378182872.meta");
			ObjectInputStream in = new DecompressibleInputStream(
					new FileInputStream(f));
			result = (DataSourceMetaData) in.readObject();
			in.close();
			System.out.println("result = "+result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
