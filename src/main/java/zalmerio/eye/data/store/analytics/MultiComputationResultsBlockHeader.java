/*
 * Serializes a header that groups several computation-result block headers into one stream record
 * and reads it back. Both write methods emit the same layout: version, state byte, data start and
 * end times, last-modified time, first data uid as an int, a time zone ID, the child header count,
 * then each child header written inline into the same stream. The no-argument write wraps those
 * bytes in a MultiPersistentDataInfo that carries the start and end times. read decodes the body
 * only for version 1, moving the two data times from the stored time zone to the runtime one.
 */
package zalmerio.eye.data.store.analytics;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.MultiBlockHeader;
import zalmerio.eye.util.DateUtil;

public class MultiComputationResultsBlockHeader extends MultiBlockHeader {
	private static final long serialVersionUID = 7155894800093586651L;

	public static final byte MULTI_COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1 = 1;

	public static final byte MULTI_COMPUTATION_RESULTS_BLOCK_HEADER_CURRENT_VERSION = MULTI_COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1;

	public MultiComputationResultsBlockHeader() {
		super();
	}

	public MultiComputationResultsBlockHeader(long blockId) {
		super(blockId);
	}

	protected void setCurrentVersion() {
		version = MULTI_COMPUTATION_RESULTS_BLOCK_HEADER_CURRENT_VERSION;
	}

	@Override
	public PersistentDataInfo write() throws Exception {
		ObjectOutputStream bytesObjectOut = null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		byte bytes[] = null;
		// Nothing is added to this list, so the returned info always carries an empty list of
		// infos.
		List infos = new ArrayList();
		// Stays null, so every child header's write receives a null request here.
		PersistableWriteRequest request = null;
		try {
			bytesObjectOut = new ObjectOutputStream(bytesOut);
			// Write the version
			writeVersion(bytesObjectOut);

			bytesObjectOut.writeByte(state);
			bytesObjectOut.writeLong(getDataStartTime());
			bytesObjectOut.writeLong(getDataEndTime());
			bytesObjectOut.writeLong(lastModified);
			// Only the low 32 bits of firstDataUid are stored, matching the readInt in
			// readVersion1.
			bytesObjectOut.writeInt((int) firstDataUid);
			// A null time zone is stored as the JVM default zone's ID, so a later read always gets
			// a non-null ID back.
			bytesObjectOut.writeUTF(timeZone != null ? timeZone : TimeZone.getDefault().getID());
			// Write the block headers count
			bytesObjectOut.writeInt(headers.size());
			for (int i = 0; i < headers.size(); i++) {
				BlockHeader persistable = (BlockHeader) headers.get(i);
				persistable.write(bytesObjectOut, request);
			}
		} finally {
			// Closing here, before toByteArray, flushes the object stream's buffer into bytesOut.
			// Errors from close are swallowed so they cannot hide an exception from the write
			// itself.
			if (bytesObjectOut != null)
				try {
					bytesObjectOut.close();
				} catch (Exception e) {
				}
		}

		bytes = bytesOut.toByteArray();
		MultiPersistentDataInfo multiInfo = new MultiPersistentDataInfo(bytes);
		multiInfo.setDataStartTime(getDataStartTime());
		multiInfo.setDataEndTime(getDataEndTime());
		multiInfo.setInfos(infos);
		return multiInfo;
	}

	@Override
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		// Write the version
		writeVersion(out);
		out.writeByte(state);
		out.writeLong(getDataStartTime());
		out.writeLong(getDataEndTime());
		out.writeLong(lastModified);
		out.writeInt((int) firstDataUid);
		out.writeUTF(timeZone != null ? timeZone : TimeZone.getDefault().getID());
		// Write the block headers count
		out.writeInt(headers.size());

		for (int i = 0; i < headers.size(); i++) {
			BlockHeader persistable = (BlockHeader) headers.get(i);
			persistable.write(out, request);
		}
		// Unlike the no-argument write, this returns no info; the bytes go straight into the
		// caller's stream.
		return null;
	}

	@Override
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		// Read the version
		readVersion(in);
		// For any version other than 1, nothing after the version is consumed and the fields keep
		// their previous values.
		if (version == MULTI_COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1) {
			readVersion1(in, request);
		}
	}

	protected void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		setState(in.readByte());
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		long time = in.readLong();
		// Only the data start and end times pass through the time zone adjustment; lastModified is
		// read as stored.
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);

		setDataStartTime(time);
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);

		setDataEndTime(time);
		setLastModified(in.readLong());
		setFirstDataUid(in.readInt());
		setTimeZone(in.readUTF());

		// The children are read into a fresh list and swapped in at the end, so code holding this
		// object's lock never sees a half-filled header list.
		ArrayList list = new ArrayList();
		int len = in.readInt();
		for (int i = 0; i < len; i++) {
			BlockHeader blockHeader = getBlockHeader();
			blockHeader.read(in, request);
			list.add(blockHeader);
		}
		synchronized (this) {
			headers = list;
		}
	}
	/**
	 * Factory for each child header read back. A subclass can override it to read a different
	 * header type with the same stream layout.
	 */
	protected BlockHeader getBlockHeader() {
		return new ComputationResultsBlockHeader();
	}
}
