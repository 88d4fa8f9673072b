/*
 * Serializes and restores the header of a computation-results block: version, state, data start
 * and end times, last-modified time, first data uid, time zone id, and the two deflated lengths of
 * the truncated and full results. The fields are written and read in a fixed order, so write,
 * write() and readVersion1 must change together. write() produces a GZIP-compressed copy of the
 * same fields. skipBlockData uses the stored lengths to step past one form of the block data.
 */
package zalmerio.eye.data.store.analytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.util.DateUtil;

public class ComputationResultsBlockHeader extends BlockHeader {
	private static final long serialVersionUID = -8531723138837297560L;

	public static final byte COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1 = 1;
	public static final byte COMPUTATION_RESULTS_BLOCK_HEADER_CURRENT_VERSION = COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1;
	
	/**
	 * Fixed header size for version 1, returned by getHeaderLength; it must stay in step with the
	 * field sequence written below.
	 */
	public static final int COMPUTATION_RESULTS_BLOCK_HEADER_LENGTH_VERSION_1 = 37;
	
	/**
	 * Compressed sizes of the truncated and full result forms; skipBlockData picks one of them to
	 * know how far to advance.
	 */
	protected int deflatedTruncatedBytesLength = 0;
	protected int deflatedFullBytesLength = 0;
	
	/**
	 * Both constructors default the time zone to the JVM default, so a new header records the zone
	 * it was created in.
	 */
	public ComputationResultsBlockHeader(){
		timeZone = TimeZone.getDefault().getID();
	}
	
	public ComputationResultsBlockHeader(long blockId) {
		super(blockId);
		timeZone = TimeZone.getDefault().getID();
	}

	protected void setCurrentVersion(){
		version = COMPUTATION_RESULTS_BLOCK_HEADER_CURRENT_VERSION;	
	}
	
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception{
		writeVersion(out);
		out.writeByte(state);
		out.writeLong(getDataStartTime());
		out.writeLong(getDataEndTime());
		out.writeLong(lastModified);
		out.writeInt((int)firstDataUid);
		// A null time zone falls back to the current default, because writeUTF cannot take null.
		out.writeUTF(timeZone != null ? timeZone : TimeZone.getDefault().getID());
		out.writeInt(deflatedTruncatedBytesLength);
		out.writeInt(deflatedFullBytesLength);
		return null;	
	}
	
	/**
	 * Writes the same field sequence as write(out, request), but through a GZIP stream into
	 * memory, and returns the bytes wrapped in a PersistentDataInfo that carries the data start
	 * and end times.
	 */
	public PersistentDataInfo write() throws Exception{
		ObjectOutputStream bytesObjectOut = null;
		 
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try{
        	bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
        	writeVersion(bytesObjectOut);
        	bytesObjectOut.writeByte(state);
        	bytesObjectOut.writeLong(getDataStartTime());
    		bytesObjectOut.writeLong(getDataEndTime());
    		bytesObjectOut.writeLong(lastModified);
    		bytesObjectOut.writeInt((int)firstDataUid);
    		bytesObjectOut.writeUTF(timeZone != null ? timeZone : TimeZone.getDefault().getID());  
    		bytesObjectOut.writeInt(deflatedTruncatedBytesLength);
    		bytesObjectOut.writeInt(deflatedFullBytesLength);
        }finally{
        	if(bytesObjectOut != null){
        		try{
        			bytesObjectOut.close();
        		}catch(Exception e){}
        	}
        }
      
        byte[] bytes = bytesOut.toByteArray();
        if(bytes != null){
        	PersistentDataInfo info = new PersistentDataInfo(bytes);
        	info.setDataStartTime(getDataStartTime());
        	info.setDataEndTime(getDataEndTime());
        	return info;
        }
        
        return null;
	}

	/**
	 * Only version 1 is understood; for any other version byte, nothing after the version is read
	 * and the fields keep their current values.
	 */
	public void read(ObjectInputStream in, PersistableReadRequest request)  throws Exception{
		readVersion(in);
		if(version == COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1){
			readVersion1(in, request);
		}
	}
	
	/**
	 * Reads the fields in exactly the order write emits them.
	 */
	protected void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		setState(in.readByte());
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		long time = in.readLong();
		// Start and end times are shifted from the zone they were stored in to the runtime zone;
		// lastModified below is read without adjustment.
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataStartTime(time);
		
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataEndTime(time);
		
		setLastModified(in.readLong());
		// The uid was written as an int, so only values within int range come back unchanged.
		setFirstDataUid(in.readInt());
		setTimeZone(in.readUTF());

		setDeflatedTruncatedBytesLength(in.readInt());
		setDeflatedFullBytesLength(in.readInt());		
	}

	/**
	 * Returns 37 for version 1 and -1 for any other version.
	 */
	public int getHeaderLength(int version) {
		if(version == COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1){
			return COMPUTATION_RESULTS_BLOCK_HEADER_LENGTH_VERSION_1;
		}
			
		return -1;
	}
	
	/**
	 * For version 1 the state sits at position 0; any other version yields -1.
	 */
	public static int getStatePosition(int version) {
		if(version == COMPUTATION_RESULTS_BLOCK_HEADER_VERSION_1){
			return 0;
		}
			
		return -1;
	}
	
	/**
	 * Does nothing unless the stream is non-null and the request is a
	 * ComputationResultsFileHandlerRequest. A truncate request skips the truncated length, and any
	 * other request skips the full length.
	 */
	public void skipBlockData(InputStream bytesIn, FileHandlerRequest request) throws Exception {
		if( bytesIn != null && request instanceof ComputationResultsFileHandlerRequest ){
			ComputationResultsFileHandlerRequest compResultsRequest = ( ComputationResultsFileHandlerRequest ) request;
			long bytesToSkip = 0;
			if(compResultsRequest.isTruncate()){
				bytesToSkip = getDeflatedTruncatedBytesLength();
			}else{
				bytesToSkip = getDeflatedFullBytesLength();
			}
			
			
			// InputStream.skip may skip fewer bytes than asked, so the loop retries with the
			// remainder. For example, asking for 500 bytes and getting 200 leaves 300 to skip on
			// the next call. The loop stops when a call skips nothing or skips the whole
			// remainder.
			long bytesSkipped = bytesIn.skip(bytesToSkip);
			while(bytesSkipped > 0 && bytesSkipped < bytesToSkip){
				bytesToSkip -= bytesSkipped;
				bytesSkipped = bytesIn.skip(bytesToSkip);
			}
			
			
			System.out.println("Skipped "+bytesSkipped+" bytes");
		}

	}

	public int getDeflatedTruncatedBytesLength() {
		return deflatedTruncatedBytesLength;
	}

	public void setDeflatedTruncatedBytesLength(int deflatedTruncatedBytesLength) {
		this.deflatedTruncatedBytesLength = deflatedTruncatedBytesLength;
	}

	public int getDeflatedFullBytesLength() {
		return deflatedFullBytesLength;
	}

	public void setDeflatedFullBytesLength(int deflatedFullBytesLength) {
		this.deflatedFullBytesLength = deflatedFullBytesLength;
	}
	
	
}
