package zalmerio.eye.data.util.evt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * One 64 KB chunk of an .evtx event log file. The chunk header (128 bytes) is laid out as:
 * signature "ElfChnk\0" (8), first and last log record number (8 + 8), first and last file
 * record number (8 + 8), header size (4), last record offset (4), free space offset (4), records
 * checksum (4), 68 unused bytes, flags (4) and header checksum (4). The common string and template
 * tables follow, and the event records start at offset 512. Each record starts with the
 * signature 0x00002A2A, its size (4), its record number (8) and its write time (8), then its
 * binary XML.
 *
 * Names and templates are shared inside a chunk: the nodes keep the ones they parsed here by
 * their chunk offset, so a later reference to the same offset reuses them.
 */
public class EvtChunk
{
	protected static Logger log = Logger.getLogger(EvtChunk.class);

	public static final String CHUNK_SIGNATURE = "ElfChnk";

	public static final int CHUNK_SIZE = 64 * 1024;

	public static final int CHUNK_HEADER_SIZE = 128;

	public static final int FIRST_RECORD_OFFSET = 512;

	public static final int RECORD_SIGNATURE = 0x00002A2A;

	/** signature, size, record number and write time */
	public static final int RECORD_HEADER_SIZE = 24;

	protected EvtByteArrayReader reader = null;

	/** offset of the chunk in its file */
	protected long fileOffset = 0;

	protected long numLogRecFirst = 0;
	protected long numLogRecLast = 0;
	protected long numFileRecFirst = 0;
	protected long numFileRecLast = 0;

	protected int headerSize = CHUNK_HEADER_SIZE;
	protected int lastRecordOffset = 0;
	protected int freeSpaceOffset = 0;
	protected int flags = 0;

	protected HashMap<Integer, NameString> nameStrings = new HashMap<Integer, NameString>();

	protected HashMap<Integer, TemplateXMLNode> templates = new HashMap<Integer, TemplateXMLNode>();

	/** events in record order; an entry is null when its record could not be parsed */
	protected List<EvtEvent> events = new ArrayList<EvtEvent>();

	public EvtChunk()
	{
	}

	public EvtChunk(EvtByteArrayReader reader, long fileOffset)
	{
		this.reader = reader;
		this.fileOffset = fileOffset;
	}

	/**
	 * Reads the record number range from a chunk header; the reader needs only the 128 header
	 * bytes.
	 */
	public void initBasic(EvtByteArrayReader reader) throws Exception
	{
		this.reader = reader;
		readHeader();
	}

	public void init() throws Exception
	{
		readHeader();
	}

	protected void readHeader() throws Exception
	{
		reader.setOffset(0);
		byte[] signature = new byte[8];
		reader.readBytes(signature);
		String sig = new String(signature, 0, 7, "US-ASCII");
		if (!sig.equals(CHUNK_SIGNATURE))
		{
			throw new Exception("Not an event log chunk at file offset " + fileOffset + ", signature " + EvtByteArrayReader.bytesToHex(signature));
		}

		numLogRecFirst = reader.readLong();
		numLogRecLast = reader.readLong();
		numFileRecFirst = reader.readLong();
		numFileRecLast = reader.readLong();

		headerSize = reader.readInt();
		lastRecordOffset = reader.readInt();
		freeSpaceOffset = reader.readInt();
		// records checksum
		reader.readInt();

		reader.setOffset(120);
		flags = reader.readInt();
	}

	/**
	 * Parses the event records in order (templates defined by a record are reused by the later
	 * ones), from offset 512 up to the free space offset. A record that fails to parse is kept as
	 * a null entry so the positions of the following records stay right.
	 */
	public void parseDown() throws Exception
	{
		events.clear();

		int end = freeSpaceOffset;
		if ((end <= FIRST_RECORD_OFFSET) || (end > reader.getLength()))
		{
			end = reader.getLength();
		}

		int offset = FIRST_RECORD_OFFSET;
		while (offset + RECORD_HEADER_SIZE <= end)
		{
			reader.setOffset(offset);
			int signature = reader.readInt();
			if (signature != RECORD_SIGNATURE)
			{
				break;
			}
			int size = reader.readInt();
			if ((size < RECORD_HEADER_SIZE) || (offset + size > reader.getLength()))
			{
				log.warn("Bad event record size " + size + " at chunk offset " + offset + " (file offset " + fileOffset + ")");
				break;
			}

			EvtEvent event = new EvtEvent(this, offset);
			try
			{
				event.init();
				event.parseDown();
			}
			catch (Exception e)
			{
				log.warn("Failed to parse event record at chunk offset " + offset + " (file offset " + fileOffset + ")", e);
				event = null;
			}
			events.add(event);

			if (offset == lastRecordOffset)
			{
				break;
			}
			offset += size;
		}
	}

	/**
	 * 0 when the record number is in this chunk, negative when it lies before the chunk and
	 * positive when after it.
	 */
	public int containsLogRecPos(long recPos)
	{
		if (recPos < numLogRecFirst)
		{
			return -1;
		}
		if (recPos > numLogRecLast)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * The event at the given position from the first record of the chunk, or null.
	 */
	public EvtEvent getEventAt(int index)
	{
		if ((index < 0) || (index >= events.size()))
		{
			return null;
		}
		return events.get(index);
	}

	public int getEventsCount()
	{
		return events.size();
	}

	public NameString getNameString(int pointer)
	{
		return nameStrings.get(Integer.valueOf(pointer));
	}

	public void setNameString(int pointer, NameString nameString)
	{
		nameStrings.put(Integer.valueOf(pointer), nameString);
	}

	public TemplateXMLNode getTemplate(int pointer)
	{
		return templates.get(Integer.valueOf(pointer));
	}

	public void setTemplate(int pointer, TemplateXMLNode template)
	{
		templates.put(Integer.valueOf(pointer), template);
	}

	public EvtByteArrayReader getReader()
	{
		return reader;
	}

	public long getFileOffset()
	{
		return fileOffset;
	}

	public long getNumLogRecFirst()
	{
		return numLogRecFirst;
	}

	public long getNumLogRecLast()
	{
		return numLogRecLast;
	}

	public long getNumFileRecFirst()
	{
		return numFileRecFirst;
	}

	public long getNumFileRecLast()
	{
		return numFileRecLast;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * Drops the parsed events, the shared names and templates and the chunk bytes.
	 */
	public void dispose()
	{
		events.clear();
		nameStrings.clear();
		templates.clear();
		reader = null;
	}
}
