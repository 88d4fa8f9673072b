/*
 * Reads Windows event records from an .evtx file, either on disk or as an entry inside a zip
 * archive when the log name has the form "archive?entry". connect0 opens the file, reads the
 * header through readInfo to get headerLength and chunkCount, then reads 64 KiB chunk headers to
 * find oldestRecord, eventsCount and, for a wrapped file, startChunkIndex. Navigation (next, prev,
 * goTo, goToEnd) only moves counter, an offset from oldestRecord; readRec maps oldestRecord +
 * counter to a chunk, caching the parsed chunk and its logical position, and builds an
 * EventLogRecord from the event XML with regular expressions. updateData and updateUserData turn
 * EventData or UserData into the parameter list. connect0 must run before any read, and close0
 * resets the shared position state so the next call reconnects.
 */
package zalmerio.eye.data.log.winevent;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.EvtEvent;
import zalmerio.eye.util.XMLUtil;

/**
 * Input source that reads Windows event log records from an .evtx file.
 * 
 */

public class EvtxFileWinEventInputSource extends JNAWinEventInputSource
{
	/**
	 * Modes for deriving chunkCount in readInfo: keep the header count capped by the header chunk
	 * numbers, use the header chunk-number span, or divide the file size by the chunk size.
	 */
	protected static final int CALCULATE_CHUNK_TYPE_HEADER = 0;
	protected static final int CALCULATE_CHUNK_TYPE_LAST_FIRST = 1;
	protected static final int CALCULATE_CHUNK_TYPE_FILE_SIZE = 2;
	/**
	 * Defaults to 2, the file-size mode.
	 */
	protected int CALCULATE_CHUNK_TYPE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("winevent.evtx.calculateChunkType", 2);
	/**
	 * When true, a self-closing Data element adds an empty string to the parameters so later
	 * values keep their positions.
	 */
	protected boolean ADD_EMPTY_ELEMENTS_TO_PARAMETERS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("winevent.evtx.addEmptyElementsToParameters", true);
	
	/**
	 * DOTALL lets the groups span lines; each greedy group runs to the last closing tag of that
	 * name in the searched text.
	 */
	protected static Pattern SYSTEM_EVENT_PATTERN = Pattern.compile("<System\\s*>(.*)</System>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern SOURCE_EVENT_PATTERN = Pattern.compile("<Provider\\s*Name=\"([^\"]*)\"", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern SOURCE_NAME_EVENT_PATTERN = Pattern.compile("<Provider[^>]*EventSourceName=\"([^\"]*)\"", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern EVENT_ID_EVENT_PATTERN = Pattern.compile("<EventID[^>]*>(.*)</EventID>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern QUALIFIERS_EVENT_PATTERN = Pattern.compile("<EventID\\s*Qualifiers=\"([^\"]*)\"", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern LEVEL_EVENT_PATTERN = Pattern.compile("<Level[^>]*>(.*)</Level>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern TASK_EVENT_PATTERN = Pattern.compile("<Task[^>]*>(.*)</Task>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern KEYWORDS_EVENT_PATTERN = Pattern.compile("<Keywords[^>]*>(.*)</Keywords>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern CHANNEL_EVENT_PATTERN = Pattern.compile("<Channel[^>]*>(.*)</Channel>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern COMPUTER_EVENT_PATTERN = Pattern.compile("<Computer[^>]*>(.*)</Computer>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern RECORD_ID_EVENT_PATTERN = Pattern.compile("<EventRecordID[^>]*>(.*)</EventRecordID>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern SYSTEM_TIME_EVENT_PATTERN = Pattern.compile("<TimeCreated\\s*SystemTime=\"([^\"]*)\"", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern SID_EVENT_PATTERN = Pattern.compile("<Security\\s*UserID=\"([^\"]*)\"", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern DATA_EVENT_PATTERN = Pattern.compile("<EventData(?:\\s[^>]*)?>(.*)</EventData>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern USER_EVENT_PATTERN = Pattern.compile("<UserData\\s*>(.*)</UserData>", Pattern.DOTALL | Pattern.MULTILINE);
	protected static Pattern DATA_EVENT_PARAMS_PATTERN = Pattern.compile("<Data\\s*Name=\"([^\"]*)\">(.*)</Data>", Pattern.DOTALL | Pattern.MULTILINE);
		
	// class to read file:
	protected LinearFileDynamicByteReader reader;
	/**
	 * Set by readInfo; physical chunk i starts at headerLength + i * 65536.
	 */
	protected int headerLength = 0;
	/**
	 * Stays -1 until connect0 computes it from the first and last chunks, so next returns null
	 * before a connect.
	 */
	protected int eventsCount = -1;
	
	
	protected long oldestChunk = 0;
	protected long newChunkNum = 0;
	protected long nextRecord = 0;
	/**
	 * Number of chunks treated as readable; connect0 lowers it while trailing chunks read as
	 * empty.
	 */
	protected int chunkCount = 0;
	/**
	 * Physical index of the chunk holding the oldest record; readBasicChunk and readChunk rotate
	 * logical indices by it modulo chunkCount.
	 */
	protected int startChunkIndex = 0;	
	

	/**
	 * Parsed chunk that readRec reuses while the requested record stays inside it;
	 * currentChunkPosition is its logical index.
	 */
	protected EvtChunk currentChunk = null;
	protected long currentChunkNum = 0;
	protected int currentChunkPosition = 0;
	

	
	
	
	public EvtxFileWinEventInputSource()
	{
	}
	
	
	@Override
	public void connect0()
	{

		// Maps "localhost" to an empty machine name before it reaches the helper.
		String machine = machineName;
		
		if ((machine != null) && machine.equals("localhost"))
		{
			machine = "";
		}

		initEventLogHelper(machine);
		
		// *****************************************************************************************
		
		int index;
		String pathName;
		String innerPathName;
		ZipFile zipFile;
		ZipEntry entry;
		
		try
		{
			ZalmeRioFileWrapper wrapper = null;
			
			// Text before "?" is the zip path and text after it is the entry name, matched
			// case-insensitively.
			if (((index = getLogName().indexOf("?")) != -1))
			{
				pathName = getLogName().substring(0, index);
				innerPathName = getLogName().substring(index + 1);

				zipFile = new ZipFile(new File(pathName), ZipFile.OPEN_READ);

				entry = null;
				
				for (Enumeration e = zipFile.entries(); e.hasMoreElements();)
				{
					entry = (ZipEntry) e.nextElement();

					if (entry.getName().toLowerCase().equals(innerPathName.toLowerCase()))
					{
						break;
					}
					
					entry = null;
				}

				// The archive is closed after the lookup; InnerZipFile gets the path and entry and
				// opens the data itself.
				zipFile.close();

				if (entry != null)
				{
					wrapper = new InnerZipFile(pathName, entry);
					wrapper.setOffline(true);
				}
			}
			else
			{
				wrapper = new ZalmeRioFileWrapper(new File(getLogName()));
			}

			// Reached when the named zip entry was not found; the source stays disconnected and no
			// status is set.
			if (wrapper == null)
			{
				connected = false;
				return;
			}
			
			wrapper.setOffline(true);
			
			if (!wrapper.exists())
			{
				// not exist:
				setStatus(new DataStatus(2, "The file does not exist or not allow to access", 2));
				connected = false;
				return;
			}
			
			reader = new LinearFileDynamicByteReader();
			reader.setUpdateLines(false);
			reader.setFile(wrapper);
			
			// Reset before the header is read so a failed connect does not keep an old base for
			// counter.
			oldestRecord = 0;

			// *****************************************************************************************
			
			// read the file header:
			
			readInfo(wrapper);
			eventLogHelper.updateExternalDirs();
			
			// *****************************************************************************************
			
			connected = true;

			// *****************************************************************************************
			
			// get the current events count and oldest record:
			
			reader.seek(headerLength);
			
			// A file with no chunks leaves eventsCount unchanged.
			if (chunkCount > 0)
			{
				reader.seek(headerLength);
				
				// read the first chunk to get initial recored
				EvtChunk chunk = readBasicChunk(0);					
				oldestRecord = chunk.getNumLogRecFirst();
				EvtChunk lastChunk = null;

				// read the last chunk that looks ok
				if (chunkCount > 1)
				{
					// A trailing chunk whose first 8 bytes are all zero reads as null; the loop
					// drops such chunks from chunkCount until a readable one is found or one chunk
					// remains.
					lastChunk = readBasicChunk(chunkCount - 1);
					
					while ((lastChunk == null) && (chunkCount > 1))
					{
						lastChunk = readBasicChunk(--chunkCount -1);
					}
				}
				else
				{
					// use first chunk (only one)
					lastChunk = chunk;
				}
				
				// check if last calculated chunk is correct (found)
				if ((lastChunk != null) && (lastChunk.getNumLogRecLast() > 0))
					if (lastChunk != chunk)
					{
						// A last chunk ending below the first chunk's start means the record
						// numbers wrap around the file. Example: chunks holding 500-599, 600-699,
						// 300-399, 400-499 give 499 < 500; the scan finds chunk 2 starting at 300,
						// below 699, so startChunkIndex = 2, oldestRecord = 300 and lastChunk
						// covers 600-699.
						if (lastChunk.getNumLogRecLast() < chunk.getNumLogRecFirst())
						{
							// calculate chunk index using the calculated record numbers
							
							EvtChunk prevChunk = chunk;
							EvtChunk tmpChunk;
							
							for (int i = 1; i < chunkCount; i++)
							{
								tmpChunk = readBasicChunk(i);
								
								if (tmpChunk.getNumLogRecFirst() < prevChunk.getNumLogRecLast())
								{
									startChunkIndex = i;
									chunk = tmpChunk;
									lastChunk = prevChunk;
									oldestRecord = chunk.getNumLogRecFirst();
									break;
								}
								
								prevChunk = tmpChunk;
							}
							
						}
					}
				
				// calculate the events count
				eventsCount = (int) (lastChunk.getNumLogRecLast() - chunk.getNumLogRecFirst()) + 1;
				
				if (eventsCount < 0)
				{
					eventsCount = 0;
				}
			}
			
			// *****************************************************************************************
			
			// *****************************************************************************************
			
			
			// move to last good position (if different than 0)
			if (connected && (counter > 0))
			{
				int tmp = counter;
				counter = 0;
				seekToLine(tmp);
			}
		}
		catch (Exception e)
		{
			// writeToLog is cleared below, so repeated failures log only once; messages that
			// already start with "Failed to connect" are passed on with sub-status 2.
			if (writeToLog)
			{
				log.error("Failed to connect machine " + machine + " with log name " + logName, e);
			}

			String errorMsg = "Failed to connect to machine " + machine + " with log name " + logName;
			String message = e.getMessage();
			int subStatus = 0;
			
			if ((message != null) && message.startsWith("Failed to connect"))
			{
				errorMsg = message;
				subStatus = 2;
			}
			
			setStatus(new DataStatus(2, errorMsg, subStatus));

			writeToLog = false;
			connected = false;
			close0(); // just to make sure all opened handles closed.
		}

	}
	
	/**
	 * Reads only the 128-byte chunk header. Returns null when the logical index is past chunkCount
	 * or the first 8 bytes are all zero. Example: chunkCount 4 and startChunkIndex 2 turn logical
	 * index 3 into physical chunk 1 at headerLength + 65536.
	 */
	protected EvtChunk readBasicChunk(int chunkIndex) throws Exception
	{
		if (chunkIndex >= chunkCount)
		{
			return null;
		}
		
		chunkIndex = (chunkIndex + startChunkIndex) % chunkCount;
		
		reader.seek(headerLength + (long) chunkIndex * 64 * 1024);

		// buffer to read the chunk header
		byte[] bytes = new byte[128];
		
		int readBytes = reader.read(bytes);
		
		if (readBytes >= 8)
		{
			boolean bytesOk = false;
			
			for (int i = 0; i < 8; i++)
			{
				if (bytes[i] != 0)
				{
					bytesOk = true;
					break;
				}
			}
			
			if (!bytesOk)
			{
				return null;
			}
		}

		EvtByteArrayReader br = new EvtByteArrayReader(bytes);

		EvtChunk chunk = new EvtChunk();
		chunk.initBasic(br);
		
		return chunk;
	}
	
	
	/**
	 * Reads the whole 64 KiB chunk and parses its events so getEventAt can return them; the chunk
	 * keeps its file offset.
	 */
	protected EvtChunk readChunk(int chunkIndex) throws Exception
	{
		if (chunkIndex >= chunkCount)
		{
			return null;
		}
		
		// shift by the start chunk index, wrapping around the chunk count
		chunkIndex = (chunkIndex + startChunkIndex) % chunkCount;

		long start = headerLength + (long) chunkIndex * 64 * 1024;
		
		reader.seek(start);
		
		// buffer to read the chunk
		byte[] bytes = new byte[65536]; 

		reader.read(bytes);
		
		EvtByteArrayReader evtByteArrayReader = new EvtByteArrayReader(bytes);
		
		EvtChunk chunk = new EvtChunk(evtByteArrayReader, start);
		
		chunk.init();
		chunk.parseDown();
		
		return chunk;
	}

	
	/**
	 * Reads the fixed header fields in order from the reader's current position, which connect0
	 * leaves at the start of the file; the first 8 bytes and several later fields are read and
	 * discarded. Always returns true.
	 */
	protected boolean readInfo(File file) throws Exception
	{
		// buffer to read the info
		byte[] bytes = new byte[8];

		reader.read(bytes);
	
		oldestChunk = reader.readLong(true);
		newChunkNum = reader.readLong(true);
		nextRecord = reader.readLong(true);
		reader.readInt(true);
		
		reader.readShort(false);
		reader.readShort(false);
		headerLength = reader.readShort(false);
		// The mask reads the count as unsigned, so a stored 0xFFFF gives 65535 rather than -1.
		chunkCount = (reader.readShort(false) & 0x0FFFF);
		
		// try to recalculate the chunk count
		if (oldestChunk >= 0)
		{
			if (CALCULATE_CHUNK_TYPE == CALCULATE_CHUNK_TYPE_HEADER)
			{
				if (oldestChunk <= newChunkNum)
				{
					// Header mode only lowers the count. Example: a header count of 100 with
					// oldest chunk 0 and newest chunk 9 becomes 10.
					if ((chunkCount > (newChunkNum - oldestChunk)))
					{
						chunkCount = (int) (newChunkNum - oldestChunk) + 1;
					}
				}
			}
			else if (CALCULATE_CHUNK_TYPE == CALCULATE_CHUNK_TYPE_LAST_FIRST)
			{
				chunkCount = (int) (newChunkNum - oldestChunk) + 1;
			}
		}
		
		if (CALCULATE_CHUNK_TYPE == CALCULATE_CHUNK_TYPE_FILE_SIZE)
		{
			// Integer division drops a partial trailing chunk. Example: headerLength 4096 and a
			// file of 4096 + 3 * 65536 + 100 bytes give 3.
			chunkCount = (int) ((file.length() - headerLength) / 64 / 1024);
		}

		// end offset after (chunkCount + 1) chunks of 65536 bytes
		long fileEnd = (chunkCount + 1) * 64 * 1024 + headerLength;

		return true;
	}
	
	/**
	 * Reads the record at the current counter without moving counter; reaching eventsCount yields
	 * null, and any error is logged and turned into null.
	 */
	@Override
	protected EventLogRecord next()
	{
		if (reader != null)
		{
			try
			{
				if (counter >= eventsCount)
					lastRec = null;
				else
					lastRec = readRec();
			}
			catch (Throwable e)
			{
				if (writeToLog)
				{
					log.error("Failed to get next window event for machine " + getMachineName() + " with log name " + getLogName(),
							e);
				}

				lastRec = null;
			}
		}
		else
		{
			lastRec = null;
		}
		return lastRec;
	}
	
	/**
	 * go to previous event and return it as data.
	 * 
	 * @return go to previous event and return it as data.
	 */
	@Override
	public Object[] prevEvent()
	{
		// canBeUsed and the CPU limiter run outside the lock; an interrupted wait is ignored and
		// reading goes on.
		if (!canBeUsed())
		{
			return null;
		}

		if (cpuLimit != null)
		{
			try
			{
				cpuLimit.processCPU();
			}
			catch (InterruptedException e)
			{
			}
		}

		synchronized (lock)
		{
			if (!isConnected())
			{
				connect0();
			}

			Object[] data = null;

			if (connected)
			{
				EventLogRecord rec = prev();

				if (rec != null)
					data = getEventAsData(rec, false);
			}

			return data;
		}
	}

	/**
	 * Steps counter back by one before reading, so from position 5 this reads record oldestRecord
	 * + 4; at position 0 it returns null.
	 */
	@Override
	protected EventLogRecord prev()
	{
		if (reader != null)
		{
			try
			{
				if (counter <= 0)
				{
					lastRec = null;
				}
				else
				{
					counter--;
					lastRec = readRec();
					
					if (counter < 0)
						counter = 0;
				}
			}
			catch (Throwable e)
			{
				if (writeToLog)
				{
					log.error("Failed to get previous window event for " + getMachineName() + " with log name " + getLogName(), e);
				}

				lastRec = null;
			}
		}
		else
		{
			lastRec = null;
		}

		return lastRec;
	}
	
	@Override
	public void goToEnd()
	{
		synchronized (lock)
		{
			if (!isConnected())
			{
				connect0();
			}

			if (!isConnected())
			{
				return;
			}

			try
			{
				// Placing counter at eventsCount makes next return null and prev read the last
				// record.
				counter = getEventsCount();
			}
			catch (Throwable e)
			{
				log.error("Failed to go to end for " + getMachineName() + " with log name " + getLogName(), e);
			}

			lastRec = null;
		}
	}
	
	/**
	 * Clears position state as well as handles, so connect0 rebuilds oldestRecord and counter from
	 * the file; disposal errors are ignored but the helper handles are still closed.
	 */
	@Override
	protected void close0()
	{
		try
		{
			if (currentChunk != null)
				currentChunk.dispose();
			if (reader != null)
				reader.dispose();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (eventLogHelper != null)
			{
				eventLogHelper.closeAll();
			}
		}
		
		currentChunk = null;
		reader = null;

		connected = false;
		lastRec = null;
		oldestRecord = 0;
		counter = 0;
	}
	
	@Override
	protected void goTo(long line)
	{
		if (reader == null)
		{
			lastRec = null;
			return;
		}

		try
		{
			long tmpLine = line - oldestRecord;
		
			if (tmpLine== counter)
			{
				return;
			}
		
			counter = (int) tmpLine;
		}
		catch (Exception e)
		{
			// Any failure resets the position to the start and reconnects.
			try
			{
				// try to reconnect to machine
				counter = 0;
				connect0();
			}
			catch (Throwable e2)
			{
				if (writeToLog)
				{
					log.error("Failed to go to line " + (line - 1) + " in window event for host " + machineName
							+ " from type logName , oldestRecord = " + oldestRecord, e);
				}
	
				lastRec = null;
				
			}
		}
	}
	
	/**
	 * Finds the chunk holding record oldestRecord + counter, then parses that event's XML into an
	 * EventLogRecord. containsLogRecPos gives 0 inside a chunk, a negative value when the record
	 * lies before it and a positive value when after it. Returns null when no chunk or event is
	 * found or the XML lacks a System part.
	 */
	protected EventLogRecord readRec() throws Exception
	{
		if (reader == null)
		{
			return null;
		}
		
		long recPos = oldestRecord + counter;
		int compare = 0;

		// check if we are in the correct chunk
		if ((currentChunk == null) || ((compare = currentChunk.containsLogRecPos(recPos)) != 0))
		{
			// in case compare versus the start of a chunk (because it is before current) increase the currentChunkPosition
			currentChunk = null;
			EvtChunk tmpChunk;
			
			// Forward search: with no cached chunk it starts at position 0, otherwise at the next
			// position. Example: cached chunk 400-499 and record 510 give a positive compare, so
			// the search starts one position later.
			if (compare >= 0)
			{
				// it can be the chunk since we are calculating the offset according the oldestRecord
				// it can be that the first chunk is later than oldestRecord
				currentChunkPosition = ((compare == 0) ? 0 : currentChunkPosition + 1);

				// continue searching forward from the last chunk position

				for (int i = currentChunkPosition; i < chunkCount; i++)
				{
					tmpChunk = readBasicChunk(i);

					compare = tmpChunk.containsLogRecPos(recPos);

					// A chunk that starts after the record means a gap; the record number and
					// counter jump to that chunk's first record.
					if (compare <= 0)
					{
						// now parse the rest of the chunk:
						currentChunk = readChunk(i);
						currentChunkPosition = i;
						
						// if the log position is before start adjust it:
						if (compare < 0)
						{
							recPos = currentChunk.getNumLogRecFirst();
							counter = (int) (recPos - oldestRecord);
						}
						
						break;
					}
				}
			}
			// in case should move backward
			else if (compare < 0)
			{
				currentChunk = null;
				EvtChunk nextChunk;
				
				// Backward search from the previous position; a chunk ending before the record
				// snaps the position to that chunk's last record. At counter 0 the first chunk is
				// used directly.
				if (counter != 0)
				{
					currentChunkPosition--;

					for (int i = currentChunkPosition; i >= 0; i--)
					{
						nextChunk = readBasicChunk(i);

						compare = nextChunk.containsLogRecPos(recPos);

						if (compare >= 0)
						{
							// now parse the rest of the chunk:
							currentChunk = readChunk(i);
							currentChunkPosition = i;

							// if the log position is after start adjust it:
							if (compare > 0)
							{
								recPos = currentChunk.getNumLogRecLast();
								counter = (int) (recPos - oldestRecord);
							}

							break;
						}
					}
				}
				else
				{
					// move to the first record
					currentChunk = readChunk(0);
					currentChunkPosition = 0;
				}
			}
		}
		
		if (currentChunk == null)
		{
			return null;
		}
		
		// get the current event from the current chunk
		
		int index = (int) (recPos - currentChunk.getNumLogRecFirst());
		
		EvtEvent event = currentChunk.getEventAt(index);
		
		if (event == null)
		{
			return null;
		}

		String xml = event.getXml();
		
		if ((xml == null) || (xml.trim().length() == 0))
		{
			return null;
		}

		// NUL characters become spaces before regex matching, trimming and storage.
		xml = xml.replace('\0', ' ');

		// parse the xml:
		
		String SystemXml = getMatchGroup(xml, SYSTEM_EVENT_PATTERN, 1);
		
		if ((SystemXml == null) || (SystemXml.trim().length() == 0))
		{
			return null;
		}
		
		String dataXml = getMatchGroup(xml, DATA_EVENT_PATTERN, 1);
		
		String userXml = null;
		
		// UserData is only looked up when EventData is absent or empty.
		if ((dataXml == null) || (dataXml.length() == 0))
		{
			userXml = getMatchGroup(xml, USER_EVENT_PATTERN, 1);	
		}
		
		
		//--------------------------------------------------------------------------------------------------------
		
		long numMsg = recPos;

		// The SystemTime value must parse as a plain long; otherwise NumberFormatException reaches
		// next or prev, which log it and return null. Values above 1000 are divided by 1000, so
		// 1500000 becomes 1500; a missing value stays -1.
		long created = getMatchGroupLong(SystemXml, SYSTEM_TIME_EVENT_PATTERN, 1);
	
		if (created > 1000)
		{
			// convert to date:
			created = (created / 1000);
		}
		
		long writtenDate = created;
		
		int eventId = getMatchGroupInt(SystemXml, EVENT_ID_EVENT_PATTERN, 1);
				
		int qualifiers = getMatchGroupInt(SystemXml, QUALIFIERS_EVENT_PATTERN, 1);

		// Qualifiers go into the upper 16 bits. Example: qualifiers 16384 and event ID 1000 give
		// (16384 << 16) | 1000; a missing value (-1) leaves the ID alone.
		if (qualifiers > 0)
		{
			eventId = (qualifiers << 16) | (eventId);
		}

		// set the eventType according the level:
		int evtType = getMatchGroupInt(SystemXml, LEVEL_EVENT_PATTERN, 1);
		
		// Levels 1 and 2 map to 1, level 3 to 2, and all others, including a missing level (-1),
		// to 4.
		switch (evtType)
		{
			case 0 : evtType = 4; break;
			case 1: evtType = 1; break;
			case 2: evtType = 1; break;
			case 3: evtType = 2; break;
			case 4: evtType = 4; break;
			case 5: evtType = 4; break;
			default: evtType = 4;
		}

		
		String keywords = getMatchGroup(SystemXml, KEYWORDS_EVENT_PATTERN, 1);
		
		// These exact keyword strings, compared ignoring case, override the level-derived type
		// with 8 or 16.
		if ((keywords != null) && (keywords.length() > 0))
		{
			if (keywords.equalsIgnoreCase("0x8020000000000000") || keywords.equalsIgnoreCase("0x0020000000000000"))
			{
				evtType = 8;
			}
			else if (keywords.equalsIgnoreCase("0x8010000000000000") || keywords.equalsIgnoreCase("0x0010000000000000"))
			{
				evtType = 16;
			}
		}
		
		int cat = getMatchGroupInt(SystemXml, TASK_EVENT_PATTERN, 1);
		
		if (cat == -1)
			cat = 0;
		
		String sid = getMatchGroup(SystemXml, SID_EVENT_PATTERN, 1);

		// The EventSourceName attribute wins; the Provider Name attribute is the fallback.
		String sourceName = getMatchGroup(SystemXml, SOURCE_NAME_EVENT_PATTERN, 1);
		
		if ((sourceName == null) || (sourceName.length() == 0))
		{
			sourceName = getMatchGroup(SystemXml, SOURCE_EVENT_PATTERN, 1);
		}
				
		String computerName = getMatchGroup(SystemXml, COMPUTER_EVENT_PATTERN, 1);

		String userName = EventLogHelper.getAccountNameBySid(sid);
		
		ArrayList<String> list = new ArrayList<String>();
		
		if ((userXml != null) && (userXml.length() > 0))
		{
			updateUserData(list, userXml);
		}
		else if (dataXml.length() > 0)
		{
			updateData(list, dataXml);
		}
		
		// return the event:
		EventLogRecord result = new EventLogRecord(numMsg, created, writtenDate, eventId, evtType, cat, sourceName, computerName, userName, list.toArray(new String[list.size()]));

		// eventsXmls is null unless main sets it; it keeps only the first XML seen for each event
		// ID.
		if ((eventsXmls != null) && !eventsXmls.containsKey(String.valueOf(eventId)))
		{
			eventsXmls.put(String.valueOf(eventId), xml);
		}
		
		return result;
	}
	
	/**
	 * Fills the list with EventData values in document order. The custom parameter tags take
	 * precedence; otherwise each Data element adds its trimmed text. Example: <Data
	 * Name="A">x</Data><Data Name="B"/> gives ["x", ""] when empty elements are added. An unclosed
	 * element stops parsing and keeps the values found so far.
	 */
	protected void updateData(ArrayList<String> list, String dataXml)
	{
		int ind = dataXml.indexOf("<XPLG_PARAM>");
		
		if (ind > 0)
		{
			int ind1;
			
			while (ind >= 0)
			{
				// 12 is the length of the opening custom tag and 13, below, the length of its
				// closing tag.
				ind = ind + 12;
				
				ind1 = dataXml.indexOf("</XPLG_PARAM>", ind);
				
				if (ind1 < 0)
				{
					return;
				}
				
				String param = dataXml.substring(ind, ind1);

				list.add(param);
				
				ind = dataXml.indexOf("<XPLG_PARAM>", ind1 + 13);
			}
			
			return;
		}

		// if we are here so we search Data elements
		
		ind = dataXml.indexOf("<Data ");
		
		if (ind >= 0)
		{
			// found tag <Data . we will loop over all:
			
			int ind1;
			String paramName;
			
			while (ind >= 0)
			{
				// 6 skips "<Data "; a '/' just before the next '>' marks a self-closing element.
				ind = ind + 6;
				ind1 = dataXml.indexOf(">", ind);
				
				if (ind1 < 0)
				{
					return;
				}
				
				if (dataXml.charAt(ind1 - 1) == '/')
				{
					// self-closing element, empty value
					
					if (ADD_EMPTY_ELEMENTS_TO_PARAMETERS)
						list.add("");
					
					ind = dataXml.indexOf("<Data ", ind1 + 1);
					
					continue;
				}
				
				paramName = null;
				
				// The value starts after the ">", so this moves past the '>'.
				ind = ind1 + 1;
				ind1 = dataXml.indexOf("</Data>", ind);
				
				if (ind1 < 0)
				{
					return;
				}
				
				String value = dataXml.substring(ind, ind1).trim();
				
				if ((paramName != null) && (paramName.length() > 0) && (value.length() > 0))
				{
					// we can add param name and add the =
					
				}
				
				list.add(value);
				
				ind = dataXml.indexOf("<Data ", ind1 + 6);
			}
			
			return;
		}
		
	}
	
	/**
	 * Walks the UserData tags: a self-closing tag adds its first double-quoted attribute value,
	 * and an element whose text ends at a closing tag adds that trimmed text. Example:
	 * <Root><A>1</A><B x="2"/></Root> gives ["1", "2"]. Stops at the first shape it cannot handle;
	 * exceptions are logged and the values found so far are kept.
	 */
	protected void updateUserData(ArrayList<String> list, String userXml)
	{
		try
		{
			int ind = userXml.indexOf("<");
			
			if (ind < 0)
			{
				return;
			}

			int ind1;
			int ind2;
			int ind3;
			int ind4;
			
			while ((ind >= 0) && (ind < userXml.length() - 1))
			{
				if (userXml.charAt(ind + 1) == '/')
				{
					// plain </ case
					
					ind = userXml.indexOf("<", ind + 1);
				}
				
				ind1 = userXml.indexOf("/>", ind + 1);
				ind2 = userXml.indexOf("<", ind + 1);
					
				if ((ind1 > 0) && ((ind2 < 0) || (ind1 < ind2)))
				{
					// has / before exists <
					
					ind3 = userXml.indexOf("\"", ind + 1);
					
					if ((ind3 > 0) && (ind3 < ind1))
					{
						// value is OK:
						ind4 = userXml.indexOf("\"", ind3 + 1);
						
						if ((ind4 > 0) && (ind4 < ind1))
						{
							// we have value:
							if (ind4 == ind3 + 1)
							{
								// empty
								list.add("");
							}
							else
							{
								list.add(userXml.substring(ind3 + 1, ind4));
							}
						}
					}
					
					// continue this event
					ind =  userXml.indexOf("<", ind1 + 1);
					
					continue;
				}
				
				// check common element
				
				if ((ind2 > 0) && (ind2 < userXml.length() - 1))
				{
					if (userXml.charAt(ind2 + 1) == '/')
					{
						// maybe the close character
						ind3 = userXml.indexOf(">", ind + 1);
						
						if ((ind3 > 0) && (ind3 < ind2))
						{
							// we have value:
							if (ind2 == ind3 + 1)
							{
								list.add("");
							}
							else
							{
								list.add(userXml.substring(ind3 + 1, ind2).trim());
							}
							
							ind =  userXml.indexOf("<", ind2 + 1);
							
							continue;
						}
						
						return;
					}
					
					// The next tag is another opening tag, so the walk descends to it.
					ind = ind2;
				}
				else
				{
					return;
				}
			}
		}
		catch (Throwable e)
		{
			log.error("Failed to updateUserData with " + userXml + " for " + getMachineName() + " with log name " + getLogName(),e);
		}
	}
	
	/**
	 * Returns -1 when the pattern finds nothing or an empty value; a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	protected long getMatchGroupLong(String xml, Pattern pat, int group)
	{
		String str = getMatchGroup(xml, pat, group);

		if (str.length() > 0)
			return Long.parseLong(str);

		return -1;
	}
	
	protected int getMatchGroupInt(String xml, Pattern pat, int group)
	{
		String str = getMatchGroup(xml, pat, group);

		if (str.length() > 0)
			return Integer.parseInt(str);

		return -1;
	}
	
	/**
	 * Returns the trimmed first match of the group, or an empty string when the pattern does not
	 * match.
	 */
	protected String getMatchGroup(String xml, Pattern pat, int group)
	{
		Matcher match = pat.matcher(xml);

		if (match.find())
		{
			String result = match.group(group);
			
			if (result != null)
				result = result.trim();
			
			return result;
		}

		return "";
	}

	/**
	 * Connects lazily under the lock and returns the count computed in connect0, or 0 when the
	 * source cannot be used or connected.
	 */
	@Override
	public int getEventsCount()
	{
		if (!canBeUsed())
		{
			return 0;
		}

		synchronized (lock)
		{
			if (!isConnected())
			{
				connect0();
			}
			
			if (!isConnected())
			{
				return 0;
			}

			try
			{
				return eventsCount;
			}
			catch (Exception e)
			{
			}

			return 0;
		}
	}
	
	@Override
	protected int outOfRangeGoToStart()
	{
		// Returns the configured limit (default 10) when enabled and either the start-zero-only
		// check is off or oldestRecord is at most 1; otherwise 0.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("winevent.evtx.outOfRangeGoToStart", true))
		{
			if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("winevent.evtx.outOfRangeGoToStart.startZeroOnly", true)
					|| (oldestRecord <= 1))
			{
				return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("winevent.evtx.outOfRangeGoToStart.outOfRangeLimit", 10);
			}
		}
		
		return 0;
	}

	@Override
	public String getDirectoryPath()
	{
		return new File(logName).getParentFile().getAbsolutePath();
	}

	/**
	 * Static and shared by all instances; only main sets it, so readRec skips collecting XML
	 * otherwise.
	 */
	protected static Map<String, String> eventsXmls = null;

	/**
	 * Manual check: connects to a sample file, reads count - 1 events and then one more, prints
	 * the first 8 fields, then writes a properties file mapping each collected event ID to a
	 * message template.
	 */
	public static void main(String[] args) throws Exception
	{
		Configuration.getInstance();
		
		eventsXmls = new HashMap<String, String>();
		
		EvtxFileWinEventInputSource input = new EvtxFileWinEventInputSource();
		input.setInputSource("", "C:\\Users\\SampleUser\\Desktop\\junk\\long_evtx_line\\LongLineLog.evtx", "Application");
		
		input.connect();
		
		int count = input.getEventsCount();
		
		System.out.println("count = " + count);
		System.out.println("oldestRecord = " + input.oldestRecord);

		int c = 0;
		
		for (int i = 0; i < count - 1; i++)
		{
			Object[] data = input.nextEvent();
			
			c++;
			
			if (data == null)
			{
				break;
			}
			
			if ((c % 10) == 0)
			{
				System.out.println("1 " + c + " , " + input.getEventNumber());
			}
		}
		
		System.out.println("c = " + c);
		
		Object[] data = input.nextEvent();

		System.out.println("ref = " + input.getEventNumber());
		
		// print the fields of the next event
		for (int i = 0; (data != null) && (i < 8); i++)
		{
			if (data[i] instanceof String)
			{
				String str = (String) data[i];
				
				System.out.println(i + " = " + str);
			}
			else
			{
				System.out.println(i + " = " + data[i]);
			}
		}
		
		System.out.println("num = " + input.getEventsCount());
		
		// save to prop file:
		
		if ((eventsXmls != null) && !eventsXmls.isEmpty())
		{
			Properties prop = new Properties();

			for (Map.Entry<String, String> entry : eventsXmls.entrySet())
			{
				String xml = entry.getValue();
				
				Element documentElement = XMLUtil.parseString(xml);
				
				Element eventData = XMLUtil.getElementByTagName(documentElement, "EventData");
				
				StringBuilder builder = new StringBuilder();
				
				if (eventData != null)
				{
					List<Element> list = XMLUtil.getChildsElementsByTagName(eventData, "Data");
					
					if (list != null)
					{
						int c1 = 1;
						String name;
						String value;
						
						// Each named Data element becomes a "Name=%n - value" line, with n
						// counting named elements from 1.
						for (Element e : list)
						{
							name = XMLUtil.getAttribute(e, "Name", null);
							
							if (name != null)
							{
								if (builder.length() > 0)
									builder.append("\n");
								
								builder.append(name);
								builder.append("=");
								
								value = XMLUtil.getElementData(e);
								
								builder.append("%").append(c1);
								
								c1++;
								
								if (value != null)
								{
									builder.append(" - ").append(value.trim());
								}
							}
						}
					}
				}
				
				// add to prop
				prop.put(entry.getKey(), "Message for event " + entry.getKey() + ":\n" + builder.toString());
				
				System.out.println("-------------------------------------------------");
				System.out.println(entry.getKey() + "=Message for event " + entry.getKey() + ":\n" + builder.toString());
			}
			
			FileWriter writer = new FileWriter(Configuration.ZALMERIO_ROOT_PATH + "/evtx.prop");
			
			prop.store(writer, "");
			
			writer.close();
		}
	}
}
