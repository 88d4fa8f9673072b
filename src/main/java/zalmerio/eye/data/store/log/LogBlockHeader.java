/*
 * Block header for log data that serializes its state, data start and end times, last-modified
 * time, first data uid, time zone and unparsed-record count in a fixed order after the version.
 * write(out, request) appends these fields to the caller's stream, and write() gzips them into a
 * PersistentDataInfo. read dispatches on the version to readVersion1, which must consume the
 * fields in the same order.
 */
package zalmerio.eye.data.store.log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.util.DateUtil;

public class LogBlockHeader extends BlockHeader {

	private static final long serialVersionUID = 3767283853276629660L;
	
	public final static byte LOG_BLOCK_HEADER_VERSION_1 = 1;
	public final static byte LOG_BLOCK_HEADER_CURRENT_VERSION = LOG_BLOCK_HEADER_VERSION_1;
	public final static int LOG_BLOCK_HEADER_LENGTH_VERSION_1 = 33;
	
	protected int numberOfUnparsedRecords = 0;

	/**
	 * Both constructors default the time zone to the JVM's default zone id.
	 */
	public LogBlockHeader() {
		super();
		this.timeZone = TimeZone.getDefault().getID();
	}

	public LogBlockHeader(long blockId) {
		super(blockId);
		this.timeZone = TimeZone.getDefault().getID();
	}

	protected void setCurrentVersion() {
		this.version = LOG_BLOCK_HEADER_CURRENT_VERSION;
	}

	/**
	 * The field order here must match readVersion1. The uid is cast to int, and a null time zone
	 * is written as the JVM default. Returns null, unlike write().
	 */
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		writeVersion(out);
		out.writeByte(this.state);
		out.writeLong(getDataStartTime());
		out.writeLong(getDataEndTime());
		out.writeLong(lastModified);
		out.writeInt((int) this.firstDataUid);
		out.writeUTF(timeZone != null ? timeZone : TimeZone.getDefault().getID());
		out.writeInt(this.numberOfUnparsedRecords);
		return null;
	}

	public PersistentDataInfo write() throws Exception {
		ObjectOutputStream bytesObjectOut = null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
			writeVersion(bytesObjectOut);
			bytesObjectOut.writeByte(this.state);
			bytesObjectOut.writeLong(getDataStartTime());
			bytesObjectOut.writeLong(getDataEndTime());
			bytesObjectOut.writeLong(lastModified);
			bytesObjectOut.writeInt((int) this.firstDataUid);
			bytesObjectOut.writeUTF(timeZone != null ? timeZone : TimeZone.getDefault().getID());
			bytesObjectOut.writeInt(numberOfUnparsedRecords);
		} finally {
			if (bytesObjectOut != null) {
				try {
					bytesObjectOut.close();
				} catch (Exception ex) {
				}
			}
		}
		byte[] bytes = bytesOut.toByteArray();
		if (bytes != null) {
			// The returned info carries the compressed bytes plus the header's start and end
			// times.
			PersistentDataInfo info = new PersistentDataInfo(bytes);
			info.setDataStartTime(getDataStartTime());
			info.setDataEndTime(getDataEndTime());
			return info;
		}
		return null;
	}

	/**
	 * A version other than 1 reads nothing further and leaves the fields unchanged.
	 */
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		readVersion(in);
		if (this.version == LOG_BLOCK_HEADER_VERSION_1) {
			readVersion1(in, request);
		}
	}

	protected void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		this.setState(in.readByte());
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		long time = in.readLong();
		// Both stored timestamps pass through DateUtil.adjustTimestampToTimezone with the
		// request's stored and runtime time zones. The uid is read as an int and widened to long.
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		this.setDataStartTime(time);
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		this.setDataEndTime(time);
		this.setLastModified(in.readLong());
		this.setFirstDataUid((long) in.readInt());
		this.setTimeZone(in.readUTF());
		this.setNumberOfUnparsedRecords(in.readInt());
	}

	/**
	 * Returns the fixed length for version 1 and -1 for any other version; getStatePosition
	 * follows the same rule with 0.
	 */
	public int getHeaderLength(int version) {
		if (version == LOG_BLOCK_HEADER_VERSION_1) {
			return LOG_BLOCK_HEADER_LENGTH_VERSION_1;
		}
		return -1;
	}

	public static int getStatePosition(int version) {
		if (version == LOG_BLOCK_HEADER_VERSION_1) {
			return 0;
		}
		return -1;
	}

	public int getNumberOfUnparsedRecords() {
		return numberOfUnparsedRecords;
	}

	public void setNumberOfUnparsedRecords(int numberOfUnparsedRecords) {
		this.numberOfUnparsedRecords = numberOfUnparsedRecords;
	}
}
