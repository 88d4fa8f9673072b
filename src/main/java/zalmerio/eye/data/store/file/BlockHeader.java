/*
 * Describes a block header and its byte layout. It writes a version, the state, the data start and
 * end times, the last-modified time and the first data uid cut to an int, either to a caller's
 * stream or to a gzip-compressed array wrapped in a PersistentDataInfo. read takes the version
 * and, only for version 1, reads the fields back in the same order, shifting both data times from
 * the request's stored time zone to its runtime time zone. Every constructed header starts in the
 * open state. Header length and state position are looked up by version, giving -1 for an unknown
 * version.
 */
package zalmerio.eye.data.store.file;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.util.DateUtil;

public class BlockHeader extends FilePersistable {

	private static final long serialVersionUID = -9061995315090525413L;

	public final static byte NONE_MASK = 0;

	public final static byte COMPRESSED_MASK = 1;
	
	public final static byte BLOCK_HEADER_VERSION_1 = 1;
	
	public final static byte BLOCK_HEADER_LENGTH_VERSION_1 = 8 + 4 + 8 + 8 + 1;  //29 bytes
	
	public final static int BLOCK_HEADER_CURRENT_VERSION = BLOCK_HEADER_VERSION_1;	
	
	protected long blockId;

	protected int seqId;

	protected long firstDataUid;

	protected int dataLength;

	protected byte state = Block.BLOCK_STATE_NA;

	protected long lastModified;

	protected boolean changed = false;

	protected long dataStartPosition = 0;

	protected boolean compressed = false;
	
	protected byte infoMask = NONE_MASK;

	public BlockHeader() {

		// Replaces the NA field default, so every constructed header starts OPEN; the blockId
		// constructor reaches this through this().
		state = Block.BLOCK_STATE_OPEN;
	}

	public BlockHeader(long blockId) {

		this();
		this.blockId = blockId;
	}

	protected void setCurrentVersion() {
		
		version = BLOCK_HEADER_CURRENT_VERSION;
	}	

	/**
	 * The field order must match readVersion1. The uid is cast to int, which keeps only its low 32
	 * bits; 4294967297 is written as 1. Returns null, unlike the no-argument write.
	 */
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {

		writeVersion(out);
		
		out.writeByte(state);
		out.writeLong(getDataStartTime());
		out.writeLong(getDataEndTime());
		out.writeLong(lastModified);
		out.writeInt((int)firstDataUid);
		
		return null;
	}	
	
	@Override
	public PersistentDataInfo write() throws Exception {

		ObjectOutputStream bytesObjectOut = null;

		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		
		try {
			
			// The gzip stream sits beneath the object stream, so all fields are compressed
			// together into bytesOut.
			bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
			
			writeVersion(bytesObjectOut);
			
			bytesObjectOut.writeByte(state);
			bytesObjectOut.writeLong(getDataStartTime());
			bytesObjectOut.writeLong(getDataEndTime());
			bytesObjectOut.writeLong(lastModified);
			bytesObjectOut.writeInt((int)firstDataUid);
			
		} finally {
			
			if (bytesObjectOut != null) {
				
				try {
					// Closing must come before toByteArray: close flushes the object stream and
					// finishes the gzip data, and without it the array would be incomplete. Errors
					// raised while closing are ignored.
					bytesObjectOut.close();
				} catch (Exception e) {
					
					// do nothing
				}
			}
		}
		
		byte[] bytes = bytesOut.toByteArray();
		if(bytes != null) {
			
			// Only the bytes and the time range are carried over; other fields keep their
			// defaults, such as a data count of 1.
			PersistentDataInfo info = new PersistentDataInfo(bytes);
			info.setDataStartTime(getDataStartTime());
			info.setDataEndTime(getDataEndTime());
			
			return info;
		}
		
		return null;
	}

	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		
		readVersion(in);
		
		// For any version other than 1, nothing past the version is read and the fields keep their
		// old values.
		if(version == 1) {
			
			readVersion1(in, request);
		}
	}
	
	protected void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {

		setState(in.readByte());
		
	    TimeZone storedTimeZone = request.getStoredTimeZone();
	    
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		
		long time = in.readLong();
		
		// Both data times go through this conversion between zones; the last-modified value and
		// the uid are stored as read.
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		
		setDataStartTime(time);

		time = in.readLong();
		
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);		
		
		setDataEndTime(time);

		setLastModified(in.readLong());

		// The int that was read is widened back to long, so a uid cut down at write time is not
		// restored.
		setFirstDataUid(in.readInt());		
	}
	
	public void updatePersistableReadRequest(PersistableReadRequest readRequest) {
		
		// Hands this header's time zone to the request as the zone the data was persisted in.
		readRequest.setPersistencyTimeZone(timeZone);
	}

	public long getDataSize() {

		// Always 0 at this level.
		return 0;
	}

	@Override
	public void clear() {

		// do nothing		
	}	

	public int getHeaderLength(int version) {
		
		// Only version 1 is known: it gives 29 bytes, and any other version gives -1.
		if (version == BLOCK_HEADER_VERSION_1) {

			return BLOCK_HEADER_LENGTH_VERSION_1;

		} else {

			return -1;
		}
	}	
	
	public static int getStatePosition(int version) {

		// Static, unlike getHeaderLength: it returns 0 for version 1 and -1 for any other version.
		if (version == BLOCK_HEADER_VERSION_1) {

			return 0;

		} else {

			return -1;
		}
	}
	
	public void skipBlockData(InputStream bytesIn, FileHandlerRequest request) throws Exception {
	
	}
	
	public void updateGZipBytesArrayPersistency(GZipBytesArrayPersistency gZipBytesArrayPersistency) {
	
	}	
	

	/**
	 * @return the blockId
	 */
	public long getBlockId() {
		return blockId;
	}

	/**
	 * @param blockId
	 *            the blockId to set
	 */
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	/**
	 * @return the seqId
	 */
	public int getSeqId() {
		return seqId;
	}

	/**
	 * @param seqId
	 *            the seqId to set
	 */
	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public long getFirstDataUid() {

		return firstDataUid;
	}

	public void setFirstDataUid(long firstDataUid) {

		this.firstDataUid = firstDataUid;
	}

	/**
	 * @return the dataLength
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * @param dataLength
	 *            the dataLength to set
	 */
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * @return the state
	 */
	public byte getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(byte state) {
		this.state = state;
	}

	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified
	 *            the lastModified to set
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return the changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * @param changed
	 *            the changed to set
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * @return the dataStartPosition
	 */
	public long getDataStartPosition() {
		return dataStartPosition;
	}

	/**
	 * @param dataStartPosition
	 *            the dataStartPosition to set
	 */
	public void setDataStartPosition(long dataStartPosition) {
		this.dataStartPosition = dataStartPosition;
	}

	/**
	 * @return the compressed
	 */
	public boolean isCompressed() {
		return compressed;
	}

	/**
	 * @param compressed
	 *            the compressed to set
	 */
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String toString() {

		return "Block header [version = " + version + ", block id = " + blockId + ", state = " + state + ", data length = " + dataLength + ", data start time = " + getDataStartTime() + ", data end time = " + getDataEndTime() + ", last modifed = " + lastModified + "]";
	}

}
