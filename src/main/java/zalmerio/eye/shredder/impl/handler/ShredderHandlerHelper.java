/*
 * Static helpers that turn a serializable object into Java-serialized bytes, optionally
 * gzip-compressed, and back again. Whether deserialization uses the function manager's class
 * loader is decided once, when the class loads, from the complexQuery.parser.customOperations
 * property.
 */
package zalmerio.eye.shredder.impl.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;

public class ShredderHandlerHelper {

	public static final long MIN_CACHE_TIME_STEP = 1000 * 60 * 5;//5 minutes = 300 000 ms
	public static boolean hasCustomOperations = false;
	
	static {
		String ops = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.parser.customOperations", "");
		// True for any non-empty value; the property is read only at class load, so later changes
		// to it are not seen.
		hasCustomOperations = (ops != null) && ops.length() > 0;
	}
	
	public static byte[] convertToBytes(Serializable dataSer, boolean compress) throws Exception {
		
		final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(compress ? new GZIPOutputStream(bytesOut) : bytesOut);
		 
		out.writeObject(dataSer);
	    // Closing before toByteArray flushes the object stream and, when compressing, writes the
	    // gzip trailer; reading the buffer earlier would give truncated data.
	    out.close();
	    
	    return bytesOut.toByteArray();
	}
	
	public static Serializable convertToSerialize(byte[] bytes, boolean compress) throws Exception {
		
		if(bytes != null) {

			final ByteArrayInputStream inBytes = new ByteArrayInputStream(bytes);
			ObjectInputStream in = null;
			
			// With custom operations configured and a loader available, classes are resolved
			// through that loader so types it defines can be read back; compress must match the
			// flag used in convertToBytes or reading fails.
			if(hasCustomOperations && ZalmeRioFunctionManager.getInstance().getCload() != null) {
				in = new ClassLoaderObjectInputStream(ZalmeRioFunctionManager.getInstance().getCload(), compress ? new GZIPInputStream(inBytes) : inBytes);
			} else {
				in = new ObjectInputStream(compress ? new GZIPInputStream(inBytes) : inBytes);
			}
		    final Serializable ser = (Serializable)in.readObject();
		    in.close();

			return ser;
		}
		
		// Null input gives null rather than an exception.
		return null;
	}
}
