/*
 * Extends a block header with a list of child block headers and serializes both together. The
 * shared header fields (state, start and end times, last-modified time, first data uid and time
 * zone) come first, then a count, then each child header in order. write() builds this layout into
 * an in-memory byte array wrapped in a MultiPersistentDataInfo, while write(out, request) streams
 * the same layout into the caller's stream. read checks the version and, for version 1, reads the
 * fields back, shifting start and end times between the stored and runtime time zones, and
 * rebuilds the child list through the overridable getBlockHeader method.
 */
package zalmerio.eye.data.store.file;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.util.DateUtil;

public class MultiBlockHeader extends BlockHeader
{
	private static final long serialVersionUID = -6377708923347392654L;

	/**
	 * Transient, so default Java serialization skips it and the children travel only through the
	 * explicit write and read methods; its raw elements are cast to BlockHeader when written.
	 */
	protected transient ArrayList   headers                         = new ArrayList();
	
	public static final byte        MULTI_BLOCK_HEADER_VERSION_1        = 1;
	public static final byte        MULTI_BLOCK_HEADER_CURRENT_VERSION  = MULTI_BLOCK_HEADER_VERSION_1;
	

	public MultiBlockHeader()
	{
		
	}
	
	public MultiBlockHeader(long blockId)
	{
		super(blockId);
	}

	@Override
	protected void setCurrentVersion()
	{
		version = MULTI_BLOCK_HEADER_CURRENT_VERSION;
	}
	
	@Override
	public PersistentDataInfo write() throws Exception
	{
		ObjectOutputStream bytesObjectOut = null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		byte[] bytes        = null;
		ArrayList infos     = new ArrayList();
		// Stays null, so in this in-memory path every child header's stream write receives a null
		// write request.
		PersistableWriteRequest             request          = null;
		
		try
		{
			bytesObjectOut = new ObjectOutputStream(bytesOut);
			
			writeVersion(bytesObjectOut);
			bytesObjectOut.writeByte(this.state);
			bytesObjectOut.writeLong(this.getDataStartTime());
			bytesObjectOut.writeLong(this.getDataEndTime());
			bytesObjectOut.writeLong(this.lastModified);
			// Narrowed to int to match the readInt in readVersion1.
			bytesObjectOut.writeInt((int)firstDataUid);
			// writeUTF cannot take null, so a missing zone is stored as the JVM default zone id
			// and read always gets a zone string back.
			bytesObjectOut.writeUTF(this.timeZone != null ? this.timeZone : TimeZone.getDefault().getID());
			// indicate next number of headers ahead
			bytesObjectOut.writeInt(this.headers.size());
			for (int i=0; i<this.headers.size(); ++i)
			{
				BlockHeader persistable = (BlockHeader)headers.get(i);
				persistable.write(bytesObjectOut, request);
			}
		}
		finally
		{
			// Closing flushes the object stream into bytesOut; toByteArray runs only after this,
			// so the buffered bytes are included. Close errors are ignored.
			if (bytesObjectOut != null)
			{
				try
				{
					bytesObjectOut.close();
				}
				catch (Exception ex)
				{
					
				}
			}
		}
		
		bytes = bytesOut.toByteArray();
		MultiPersistentDataInfo multiInfo = new MultiPersistentDataInfo(bytes);
		multiInfo.setDataStartTime(this.getDataStartTime());
		multiInfo.setDataEndTime(this.getDataEndTime());
		// infos is always empty here; the child headers are carried inside the byte array, not as
		// separate infos.
		multiInfo.setInfos(infos);
		
		return multiInfo;
	}
	
	@Override
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest persistWriteRequest) throws Exception
	{
		writeVersion(out);
		out.writeByte(this.state);
		out.writeLong(this.getDataStartTime()); // write the data start time
		out.writeLong(this.getDataEndTime());
		out.writeLong(this.lastModified);
		out.writeInt((int)firstDataUid);
		out.writeUTF(this.timeZone != null ? this.timeZone : TimeZone.getDefault().getID());
		// indicate next number of headers ahead
		out.writeInt(this.headers.size());
		for (int i=0; i<this.headers.size(); ++i)
		{
			BlockHeader persistable = (BlockHeader)headers.get(i);
			persistable.write(out, persistWriteRequest);
		}
		
		// The streaming form returns no info because the bytes go straight into the caller's
		// stream.
		return null;
	}
	
	@Override
	public void read(ObjectInputStream in, PersistableReadRequest persistentReadRequest) throws Exception
	{
		readVersion(in);
		
		// Any other version reads nothing beyond the version itself.
		if (version == MULTI_BLOCK_HEADER_VERSION_1)
		{
			readVersion1(in, persistentReadRequest);
		}
	}
	
	@Override
	protected void readVersion1(ObjectInputStream in, PersistableReadRequest persistentReadRequest) throws Exception
	{
		setState(in.readByte());
		// Both zones come from the request, so the request must not be null when reading.
		TimeZone storedTimeZone  = persistentReadRequest.getStoredTimeZone();
		TimeZone runtimeTimeZone = persistentReadRequest.getRuntimeTimeZone();
		long time = in.readLong();
		// Start and end times are shifted from the stored zone to the runtime zone as they are
		// read, while lastModified is taken unchanged.
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataStartTime(time);
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		setDataEndTime(time);
		setLastModified(in.readLong());
		setFirstDataUid(in.readInt());
		setTimeZone(in.readUTF());

		ArrayList list = new ArrayList();
		int len = in.readInt();
		for (int i=0; i<len; ++i)
		{
			// getBlockHeader returns a new empty header on each pass, so every list entry is a
			// distinct object; a subclass can override it to read children of its own header type.
			BlockHeader blockHeader = this.getBlockHeader();
			blockHeader.read(in, persistentReadRequest);
			list.add(blockHeader);
		}
		
		// The list is built aside and swapped in under the object lock, so the field never holds a
		// partly filled list.
		synchronized(this)
		{
			headers = list;
		}
	}
	
	protected BlockHeader getBlockHeader()
	{
		return new BlockHeader();
	}

	/**
	 * Offset from the start of the header to the first child: getHeaderLength(version) plus 4 for
	 * the int count, so a header length of 37 gives 41; unsupported versions give -1.
	 */
	public int getBytesToFirstHeader(int version)
	{
		if (version == MULTI_BLOCK_HEADER_VERSION_1)
		{
			// header fields followed by the int holding the number of headers
			return getHeaderLength(version) + 4;
		}
		else
		{
			return -1;
		}
	}
	
	public int getHeadersSize()
	{
		// Null is possible after setHeaders(null) or after Java deserialization, which leaves the
		// transient field unset.
		if (headers != null)
		{
			return headers.size();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * @return the headers
	 */
	public ArrayList getHeaders()
	{
		return this.headers;
	}

	/**
	 * @param headers the headers to set
	 */
	public void setHeaders(ArrayList headers)
	{
		this.headers = headers;
	}
}
