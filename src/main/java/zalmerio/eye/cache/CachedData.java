/*
 * Holds one cached value with its last access time, last update time (lut) and TTL class, and
 * turns itself into and back from the bytes stored in redis. The layout is the two longs, the TTL
 * enum written as an object, an int length, then the value serialized on its own. The value fields
 * are transient. Bytes read back are kept in serObj and deserialized into obj only on the first
 * getObj call. Writing a record whose obj was never deserialized reuses those bytes unchanged.
 */
package zalmerio.eye.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * CachedData object wraps the business logic object cached by CacheManager. Data read from redis keeps the
 * serialized business logic object as bytes, which are deserialized only when the object is first requested.
 */
public class CachedData implements Serializable {

	protected static Logger log = Logger.getLogger(CachedData.class);

	private static final long serialVersionUID = -6202398609289418558L;

	private long lastAccessTime;
	private long lut;

	private CacheManager.CACHE_TTL ttl;

	private transient Serializable obj;
	private transient byte[] serObj;

	public CachedData() {

	}

	/**
	 * lut is left at 0 here; CacheManager.add sets it.
	 */
	public CachedData(Serializable obj, long lastAccessTime, CacheManager.CACHE_TTL ttl) {
		setObj(obj);
		this.lastAccessTime = lastAccessTime;
		this.ttl = ttl;
	}

	/**
	 * Rebuilds a record from bytes made by getBytes; the value stays serialized in serObj until
	 * getObj is called.
	 */
	public CachedData(byte[] serData) throws ClassNotFoundException, IOException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serData));
		readObject(ois);
	}

	/**
	 * Closing the stream flushes it before the buffer is read.
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		writeObject(oos);
		oos.close();
		return baos.toByteArray();
	}

	/**
	 * Has the private signature Java serialization looks for, so serializing a CachedData with
	 * ObjectOutputStream also writes this layout instead of the default fields.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeLong(lastAccessTime);
		oos.writeLong(lut);
		oos.writeObject(ttl);

		byte[] objBytes = (obj == null && serObj != null) ? serObj : getObjBytes();

		oos.writeInt(objBytes.length);
		oos.write(objBytes);
	}

	/**
	 * Reads in the order writeObject wrote; everything after the length is copied into serObj.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		lastAccessTime = ois.readLong();
		lut = ois.readLong();
		ttl = (CacheManager.CACHE_TTL) ois.readObject();

		int length = ois.readInt();
		byte[] data = new byte[length];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        while ((nRead = ois.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

		serObj = buffer.toByteArray();
	}

	/**
	 * Serializes obj on its own; after logging, it returns null if obj cannot be serialized.
	 */
	public byte[] getObjBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			log.error("Failed to serialize object");
			return null;
		}
	}

	/**
	 * On failure the error is logged and obj is left as it was, so getObj returns null and tries
	 * again on its next call.
	 */
	public void setObj(byte[] serObj) {
		if (serObj != null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serObj));
				obj = (Serializable) ois.readObject();
				ois.close(); 
			} catch (Exception e) {
				log.error("Failed to deserialize cached results", e);
			}
		}
	}

	/**
	 * Deserializes serObj on the first call and keeps the result in obj.
	 */
	public Serializable getObj() {
		if (obj == null && serObj != null) {
			setObj(serObj);
		}

		return obj;
	}

	public void setObj(Serializable obj) {
		this.obj = obj;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public CacheManager.CACHE_TTL getTtl() {
		return ttl;
	}

	public void setTtl(CacheManager.CACHE_TTL ttl) {
		this.ttl = ttl;
	}

	public long getLut() {
		return lut;
	}

	public void setLut(long lut) {
		this.lut = lut;
	}

	public byte[] getSerObj() {
		return serObj;
	}

	public void setSerObj(byte[] serObj) {
		this.serObj = serObj;
	}
}
