package zalmerio.eye.data.util.evt;

import org.apache.log4j.Logger;

import zalmerio.eye.data.util.evt.nodes.RootNode;

/**
 * One event record of an evtx chunk: the signature 0x00002a2a, 4-byte record size, 8-byte record
 * number, 8-byte FILETIME of writing, the binary XML of the event, and the size again at the end.
 */
public class EvtEvent
{
	private static final Logger log = Logger.getLogger(EvtEvent.class);

	public static final int RECORD_SIGNATURE = 0x00002a2a;
	public static final int HEADER_LENGTH = 24;

	protected EvtChunk chunk = null;
	protected int start = 0;
	protected int size = 0;
	protected long recordNumber = 0;
	protected long fileTime = 0;
	protected RootNode root = null;

	public EvtEvent()
	{
	}

	public EvtEvent(EvtChunk chunk, int start)
	{
		this.chunk = chunk;
		this.start = start;
	}

	/**
	 * Reads the record header; throws when the signature is not there.
	 */
	public void init() throws Exception
	{
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		int signature = reader.readInt();
		if (signature != RECORD_SIGNATURE)
		{
			throw new IllegalStateException("evtx record signature not found at offset " + start);
		}
		size = reader.readInt();
		recordNumber = reader.readLong();
		fileTime = reader.readLong();
	}

	/**
	 * Parses the record's binary XML, which lies between the header and the trailing size.
	 */
	public void parseDown() throws Exception
	{
		root = new RootNode(chunk, this, start + HEADER_LENGTH, size - HEADER_LENGTH - 4);
		root.init();
		root.parseDown();
	}

	/**
	 * The event as XML text; "" when the record was not parsed or fails to write.
	 */
	public String getXml()
	{
		if (root == null)
			return "";
		try
		{
			DataInformation info = new DataInformation();
			info.setRootNode(root);
			return root.getXml(info);
		}
		catch (Exception e)
		{
			log.error("Failed to write evtx record " + recordNumber + " as xml", e);
			return "";
		}
	}

	public int getStart()
	{
		return start;
	}

	/**
	 * The whole record's size in bytes, so the next record starts at start + size.
	 */
	public int getSize()
	{
		return size;
	}

	public long getRecordNumber()
	{
		return recordNumber;
	}

	/**
	 * Time the record was written, as a Windows FILETIME (100 ns units since 1601).
	 */
	public long getFileTime()
	{
		return fileTime;
	}
}
