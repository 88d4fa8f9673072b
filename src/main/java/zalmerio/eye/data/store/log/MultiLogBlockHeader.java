/*
 * Serializes a group of block headers for log data together with three log fields: a count of
 * unparsed records, a map of numbered source names and the time zone the timestamps were written
 * in. Both write methods emit the version-2 layout, which uses a compact encoding for the source
 * count and keys, followed by each child header's own record. Reading dispatches on the stored
 * version byte: version 1 has no sources section and version 2 has one. Both shift start and end
 * times from the request's stored zone to its runtime zone. Read requests must be
 * LogRecordsPersistencyReadRequest; they supply the data version and receive the sources.
 */
package zalmerio.eye.data.store.log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.GZipBytesArrayPersistency;
import zalmerio.eye.data.store.file.MultiBlockHeader;
import zalmerio.eye.util.DateUtil;

public class MultiLogBlockHeader extends MultiBlockHeader {
	private static final long serialVersionUID = -3151467318545412325L;
	
	protected int numberOfUnparsedRecords = 0;
	/**
	 * Defaults to 1 and is overwritten on read when the request carries persistency info.
	 */
	protected int lbmDataVersion = 1;
	/**
	 * Null until set, or until a version-2 read finds at least one source.
	 */
	protected HashMap<Integer, String> sources = null;
	
	public static final byte MULTI_LOG_BLOCK_HEADER_VERSION_1 = 1;
	public static final byte MULTI_LOG_BLOCK_HEADER_VERSION_2 = 2;
	public static final byte MULTI_LOG_BLOCK_HEADER_CURRENT_VERSION = MULTI_LOG_BLOCK_HEADER_VERSION_2;	
	
	/**
	 * New headers default to the JVM's time zone id; a read replaces it with the stored id.
	 */
	public MultiLogBlockHeader(){
		timeZone = TimeZone.getDefault().getID();
	}
	
	public MultiLogBlockHeader(long id){
		super(id);
		timeZone = TimeZone.getDefault().getID();
	}
	
	@Override
	protected void setCurrentVersion(){
		version = MULTI_LOG_BLOCK_HEADER_CURRENT_VERSION;		
	}
	

	
	/**
	 * Builds the same record as write(out, request) in a fresh in-memory stream and wraps the
	 * bytes in a MultiPersistentDataInfo with the data time range. Child headers are written with
	 * a null request, and the attached info list is empty.
	 */
	@Override
	public PersistentDataInfo write() throws Exception{
		ObjectOutputStream out = null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		byte[] bytes = null;
		ArrayList infos = new ArrayList();
		PersistableWriteRequest request = null;
		try{
			out = new ObjectOutputStream(bytesOut);
			writeVersion(out);
			out.writeByte(state);
			out.writeLong(getDataStartTime());
			out.writeLong(getDataEndTime());
			out.writeLong(lastModified);
			// Narrowed to int to match the readInt in readVersion1 and readVersion2.
			out.writeInt((int)firstDataUid);
			out.writeUTF(timeZone!=null ? timeZone : TimeZone.getDefault().getID());
			out.writeInt(numberOfUnparsedRecords);
			int sourcesSize = sources!=null ? sources.size() : 0;
			// values above 254 are written as a 255 marker byte followed by a full int
			if(sourcesSize>254){
				out.writeByte(255);
				out.writeInt(sourcesSize);
			}
			else
				out.writeByte(sourcesSize);
			if(sourcesSize>0){
				Iterator<Map.Entry<Integer, String>> it = sources.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<Integer, String> entry = it.next();
					Integer sourceKey = entry.getKey();
					String source = entry.getValue();
					// Keys 0 to 254 take one byte; negative keys and keys of 255 or more use the
					// marker and then an int. For example, key 7 is the single byte 7, and key 300
					// is 255 followed by the int 300.
					if(sourceKey.intValue()>254 || sourceKey.intValue()<0){
						out.writeByte(255);
						out.writeInt(sourceKey.intValue());
					}
					else
						out.writeByte((byte)sourceKey.intValue());
					out.writeUTF(source);
				}				
			}
			// Child headers follow as a count and then each header's own record, in list order.
			out.writeInt(headers.size());
			for(int i=0;i<headers.size();i++){
				BlockHeader persistable = (BlockHeader) headers.get(i);
				persistable.write(out, request);
			}
		}
		finally{
			if(out!=null){
				try{out.close();}catch(Exception ex){}
			}
		}
		bytes = bytesOut.toByteArray();
		MultiPersistentDataInfo multiInfo = 
				new MultiPersistentDataInfo(bytes);
			multiInfo.setDataStartTime(getDataStartTime());
			multiInfo.setDataEndTime(getDataEndTime());
			multiInfo.setInfos(infos);
			return multiInfo;

	}
	
	/**
	 * Same layout as write(), sources section included, so readVersion2 reads it back.
	 */
	@Override
	public PersistentDataInfo write(ObjectOutputStream out, 
			PersistableWriteRequest request) throws Exception {
		writeVersion(out);
		out.writeByte(state);
		out.writeLong(getDataStartTime());
		out.writeLong(getDataEndTime());
		out.writeLong(lastModified);
		out.writeInt((int)firstDataUid);
		out.writeUTF(timeZone!=null ? timeZone : TimeZone.getDefault().getID());
		out.writeInt(numberOfUnparsedRecords);
		int sourcesSize = sources!=null ? sources.size() : 0;
		if(sourcesSize>254){
			out.writeByte(255);
			out.writeInt(sourcesSize);
		}
		else
			out.writeByte(sourcesSize);
		if(sourcesSize>0){
			Iterator<Map.Entry<Integer, String>> it = sources.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Integer, String> entry = it.next();
				Integer sourceKey = entry.getKey();
				if(sourceKey.intValue()>254 || sourceKey.intValue()<0){
					out.writeByte(255);
					out.writeInt(sourceKey.intValue());
				}
				else
					out.writeByte((byte)sourceKey.intValue());
				out.writeUTF(entry.getValue());
			}
		}
		out.writeInt(headers.size());
		for(int i=0;i<headers.size();i++){
			BlockHeader persistable = (BlockHeader) headers.get(i);
			persistable.write(out, request);
		}
		// Returns null; only the no-argument write returns a data info.
		return null;
	}

	/**
	 * Reads the version byte first and picks the matching layout; any other version reads nothing
	 * further.
	 */
	@Override
	public void read(ObjectInputStream in, 
			PersistableReadRequest request) throws Exception{
		readVersion(in);
		if(version==MULTI_LOG_BLOCK_HEADER_VERSION_1)
			readVersion1(in, request);
		else if(version==MULTI_LOG_BLOCK_HEADER_VERSION_2)
			readVersion2(in, request);
	}
	
	@Override
	protected void readVersion1(ObjectInputStream in, 
			PersistableReadRequest request) throws Exception {
		setState(in.readByte());
		// Start and end times are converted from the stored zone to the runtime zone; lastModified
		// is restored unchanged.
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		long time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataStartTime(time);
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataEndTime(time);
		setLastModified(in.readLong());
		setFirstDataUid(in.readInt());
		setTimeZone(in.readUTF());
		setNumberOfUnparsedRecords(in.readInt());
		// The cast requires a LogRecordsPersistencyReadRequest; without persistency info on the
		// request, lbmDataVersion keeps its current value.
		LogRecordsPersistencyReadRequest logRecordsPersistencyReadRequest = 
			(LogRecordsPersistencyReadRequest) request;
		LbmPersistencyInfo requestLbmPersistencyInfo = 
			logRecordsPersistencyReadRequest.getLbmPersistencyInfo();
		if(requestLbmPersistencyInfo!=null)
			setLbmDataVersion(requestLbmPersistencyInfo.getDataVersion());
		ArrayList list = new ArrayList();		
		int len = in.readInt();
		for(int i=0;i<len;i++){
			// Each child comes from getBlockHeader and reads its own record from the same stream.
			BlockHeader blockHeader = getBlockHeader();
			blockHeader.read(in, request);
			list.add(blockHeader);
		}
		// The list is built in full first and swapped in under this object's lock, so code that
		// synchronizes on this header never sees a half-read list.
		synchronized(this){
			headers = list;
		}
	}
	
	/**
	 * Same as readVersion1, plus the sources section after the unparsed-record count.
	 */
	protected void readVersion2(ObjectInputStream in, 
			PersistableReadRequest request) throws Exception {
		setState(in.readByte());
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		long time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataStartTime(time);
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataEndTime(time);
		setLastModified(in.readLong());
		setFirstDataUid(in.readInt());
		setTimeZone(in.readUTF());
		setNumberOfUnparsedRecords(in.readInt());
		// readByte is signed, so the written 255 comes back as -1. The & 0xff turns other bytes
		// back into 0 to 254: a stored 200 reads as -56 and becomes 200.
		byte b = in.readByte();
		int numSources = 0;
		// a 255 marker byte means the value follows as a full int
		if(b==-1)
			numSources = in.readInt();
		else
			numSources = b & 0xff;
		for(int i=0;i<numSources;i++){
			b = in.readByte();
			int sourceKey = 0;
			if(b==-1)
				sourceKey = in.readInt();
			else
				sourceKey = b & 0xff;			
			String source = in.readUTF();
			// Entries are added to any existing map, so sources this header already holds stay; if
			// a key repeats, the name just read wins.
			if(sources==null)
				sources = new HashMap<Integer, String>();
			sources.put(sourceKey, source);
		}
		LogRecordsPersistencyReadRequest logRecordsPersistencyReadRequest = 
			(LogRecordsPersistencyReadRequest) request;
		// The request receives this header's map itself, which stays null when no sources were
		// read and none were held.
		logRecordsPersistencyReadRequest.setSources(sources);
		LbmPersistencyInfo requestLbmPersistencyInfo = 
			logRecordsPersistencyReadRequest.getLbmPersistencyInfo();
		if(requestLbmPersistencyInfo!=null)
			setLbmDataVersion(requestLbmPersistencyInfo.getDataVersion());
		ArrayList list = new ArrayList();		
		int len = in.readInt();
		for(int i=0;i<len;i++){
			BlockHeader blockHeader = getBlockHeader();
			blockHeader.read(in, request);
			list.add(blockHeader);
		}
		synchronized(this){
			headers = list;
		}
	}

	/**
	 * Reports the unparsed-record count as the gzip persistency's second data count.
	 */
	@Override
	public void updateGZipBytesArrayPersistency(
			GZipBytesArrayPersistency gZipBytesArrayPersistency) {
		gZipBytesArrayPersistency.setDataCount2(getNumberOfUnparsedRecords());
	}

	public int getNumberOfUnparsedRecords() {
		return numberOfUnparsedRecords;
	}

	public void setNumberOfUnparsedRecords(int numberOfUnparsedRecords) {
		this.numberOfUnparsedRecords = numberOfUnparsedRecords;
	}

	public int getLbmDataVersion() {
		return lbmDataVersion;
	}

	public void setLbmDataVersion(int lbmDataVersion) {
		this.lbmDataVersion = lbmDataVersion;
	}

	public HashMap<Integer, String> getSources() {
		return sources;
	}

	public void setSources(HashMap<Integer, String> sources) {
		this.sources = sources;
	}
}
