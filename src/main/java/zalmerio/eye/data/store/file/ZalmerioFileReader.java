/*
 * Reads blocks of persisted data from a directory of store files, using the file handler's index
 * to map block ids to byte positions. That index is ZalmerioFilesInfo, then StoreFilesInfo, then
 * an array of StoreFileInfo that the code walks in ascending block order: index 0 supplies the
 * first usable block and the last entry supplies the max block. The public
 * read(ZalmerioFileReadRequest) picks a next, previous, first, last or by-id path. Each path finds
 * a store file index and a start and end position, then goes through read(StoreFileInfo[], ...) or
 * builds a FileHandlerRequest directly, and ends in read(FileHandlerRequest), which refreshes the
 * handler before reading. A handler must be set through the three-argument constructor or init()
 * before any read. The class also builds an age-based delete request and looks up block infos by
 * time range, adjusting the range between time zones.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.util.DateUtil;

/**
 * This class is responsible to read data from a Zalmerio file.
 */
public class ZalmerioFileReader
{
	/**
	 * Root of the store files; every FileHandlerRequest built here gets its absolute path, and
	 * readBlocks, readBlock0 and getFileBlockInfosByTime return early when it does not exist.
	 */
	protected File directory;
	protected String key;
	/**
	 * Handed to each FileHandlerRequest built by createFileHandlerRequest and readBlock0.
	 */
	protected FilePersistencyFactory persistentDataFactory;
	/**
	 * Source of the files index, the last commit and all actual reads; getFilesInfo tolerates
	 * null, but getDataCommit, read(FileHandlerRequest), resetFileHandler and
	 * createDeleteDataRequest dereference it directly.
	 */
	protected ZalmerioFileHandler fileHandler;
	protected long size;
	/**
	 * Starts at -1 and is only exposed through getPosition and setPosition.
	 */
	protected int position = -1;
	/**
	 * While false, createDeleteDataRequest stops at the first block whose header is newer than the
	 * age limit and never looks at the inner headers of a MultiBlockHeader.
	 */
	protected boolean allowDeletionOfInnerBlocks = false;
	/**
	 * Read from configuration once per instance; when true, getFileBlockInfosByTime passes each
	 * store file's own time zone id down to that file's lookup, otherwise it passes null.
	 */
	protected boolean useStoreFileTimeZone = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.fileReader.useStoreTimeZone", false);

	protected static final Logger log = Logger.getLogger(ZalmerioFileReader.class);

	/**
	 * Leaves fileHandler null, so init() has to run before any read or lookup returns real data.
	 */
	public ZalmerioFileReader(File directory, FilePersistencyFactory persistentDataFactory)
	{
		this.directory = directory;
		this.persistentDataFactory = persistentDataFactory;
	}

	/**
	 * Uses the given handler as it is and does not call init on it.
	 */
	public ZalmerioFileReader(File directory, ZalmerioFileHandler fileHandler, FilePersistencyFactory persistentDataFactory)
	{
		this.directory = directory;
		this.fileHandler = fileHandler;
		this.persistentDataFactory = persistentDataFactory;
	}

	/**
	 * Builds and initialises a fresh handler for the directory, replacing any handler passed to
	 * the constructor; it always reports true.
	 */
	public boolean init()
	{
		this.fileHandler = new ZalmerioFileHandler();
		this.fileHandler.setDirectory(this.directory.getAbsolutePath());
		this.fileHandler.init();
		return true;
	}

	protected ZalmerioFilesInfo getFilesInfo()
	{
		// Null when no handler has been set, which makes the lookups below fall back to -1, null
		// or an empty response.
		return this.fileHandler != null? this.fileHandler.getFilesInfo() : null;
	}

	public long[] getLimitUids()
	{
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo != null)
		{
			// Element 0 is the minimum uid and element 1 the maximum; both are -1 when there is no
			// files info.
			return new long[]{filesInfo.getMinUid(), filesInfo.getMaxUid()};
		}

		return new long[]{-1,-1};
	}

	public ZalmerioFileReadResponse getFirstBlock()
	{
		// Starts from the first usable block of the oldest store file; -1 means there are no store
		// files, which yields an empty response instead of a read.
		long blockId = getFirstBlockId();
		if (blockId != -1)
		{
			ZalmerioFileReadRequest req = new ZalmerioFileReadRequest();
			req.setBlockId(blockId);
			return read(req);
		}

		return new ZalmerioFileReadResponse();
	}

	public long getFirstBlockId()
	{
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			if (storeFilesInfo != null)
			{
				StoreFileInfo[] allStoreFileInfos = storeFilesInfo.getAllStoreFileInfos();
				if (allStoreFileInfos != null && allStoreFileInfos.length > 0)
				{
					// Index 0 is the oldest file, so its first usable block is the lowest block
					// that can still be read.
					return allStoreFileInfos[0].getMinUsableBlock();
				}
			}
		}

		return -1;
	}

	public DataCommit getDataCommit()
	{
		// Calls the handler directly, so this throws if neither init() nor the three-argument
		// constructor has set one.
		return this.fileHandler.getLastCommit();
	}

	public long getMaxBlockId()
	{
		long blockId=-1;
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			if (storeFilesInfo != null)
			{
				StoreFileInfo[] allStoreFileInfos = storeFilesInfo.getAllStoreFileInfos();
				if (allStoreFileInfos != null && allStoreFileInfos.length > 0)
				{
					// The last store file holds the highest block id; -1 is returned when there
					// are no files.
					blockId = allStoreFileInfos[allStoreFileInfos.length-1].getMaxBlock();
				}
			}
		}

		return blockId;
	}

	public ZalmerioFileReadResponse getLastBlock()
	{
		// A -1 id means there are no store files, which yields an empty response.
		long blockId = getLastBlockId();
		if (blockId != -1)
		{
			ZalmerioFileReadRequest req = new ZalmerioFileReadRequest();
			req.setBlockId(blockId);
			return read(req);
		}

		return new ZalmerioFileReadResponse();
	}

	public long getLastBlockId()
	{
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			if (storeFilesInfo != null)
			{
				StoreFileInfo[] allStoreFileInfos = storeFilesInfo.getAllStoreFileInfos();
				if (allStoreFileInfos != null && allStoreFileInfos.length > 0)
				{
					return allStoreFileInfos[allStoreFileInfos.length-1].getMaxBlock();
				}
			}
		}

		return -1;
	}

	public FileDataPosition getLastFileDataPosition()
	{
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			if (storeFilesInfo != null)
			{
				// Returns null when either level of the index is missing.
				return storeFilesInfo.getLastFileDataPosition();
			}
		}

		return null;
	}

	public FileDataPosition removeStoreFileInfo(String fileName)
	{
		// Drops the named file from the index and reports where reading continues: the next file's
		// first usable block, or null if the file was the last one or is unknown.
		return getNextFileDataInfo(fileName, true);
	}



	/**
	 * Walks the store files in order looking for fileName; on a match it can remove the file from
	 * the index, then points at the file that follows. Example: with files A, B and C, passing B
	 * returns FileDataPosition(C.minUsableBlock, 0, 0), while passing C or an unknown name returns
	 * null.
	 */
	public FileDataPosition getNextFileDataInfo(String fileName, boolean removeFile)
	{
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			if (storeFilesInfo != null)
			{
				// The array is taken before any removal, so storeFileInfos[i+1] below still refers
				// to the file that followed the removed one.
				StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
				if (storeFileInfos != null && storeFileInfos.length > 0)
				{
					long blockId = -1;
					for (int i = 0; i < storeFileInfos.length; i++)
					{
						StoreFileInfo storeFileInfo = storeFileInfos[i];
						if (storeFileInfo.getFileName() != null && storeFileInfo.getFileName().equals(fileName))
						{
							if (removeFile)
							{
								// Removal happens before the next file is looked up, so the
								// returned position always belongs to a file that stays in the
								// index.
								storeFilesInfo.remove(fileName);
							}

							if (i < storeFileInfos.length-1)
							{
								storeFileInfo = storeFileInfos[i+1];
								blockId = storeFileInfo.getMinUsableBlock();
								return new FileDataPosition(blockId, 0, 0);
							}
							else
							{
								return null;
							}
						}
						else
						{
							blockId = storeFileInfo.getMaxBlock();
						}
					}
				}
			}
		}
		return null;
	}

	protected ZalmerioFileReadResponse readFirst(ZalmerioFileReadRequest request)
	{
		// just to make sure that if blockId was set that readNext returns the first block
		if (request.getBlockId() != -1)
		{
			// Cloned so the caller's request keeps its block id; a block id of -1 makes readNext
			// start at the very first block.
			request = (ZalmerioFileReadRequest)request.clone();
			request.setBlockId(-1);
		}
		return readNext(request);
	}

	protected ZalmerioFileReadResponse readNext(ZalmerioFileReadRequest request)
	{
		// -1 means unset and is treated as a single block; any other value other than 1 takes the
		// multi-block path.
		int numberOfBlocksToRead = request.getNumberOfBlocksToRead();
		if (numberOfBlocksToRead == -1)
		{
			numberOfBlocksToRead = 1;
		}

		if (numberOfBlocksToRead == 1)
		{
			return readNextBlock(request);
		}

		return readNextBlocks(request);
	}


	/**
	 * Finds exactly block blockId+1, or the first usable block of file 0 when blockId is -1, and
	 * reads just that block. Unlike readNextBlock it does not skip gaps, apply the date filter or
	 * try a fallback scan, so a missing block gives an empty response.
	 */
	protected ZalmerioFileReadResponse readNextBlock0(ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
		long blockId = request.getBlockId();

		StoreFileInfo mystoreFileInfo = null;
		long startPosition = -1;
		long endPosition = -1;
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		int mystoreFileInfoIndex = 0;
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				if (blockId == -1)
				{
					blockId = storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock();
					FileBlockInfo fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)blockId);
					// A block counts as readable only if its position is set (not -1) and lies
					// before the file's end position; the same test recurs throughout the class.
					if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
					{
						// found first position
						startPosition = fileBlockInfo.getPosition();
						mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
						// The following block's position bounds the read to one block; if that
						// block has no info, endPosition stays -1.
						fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)blockId + 1);
						if (fileBlockInfo != null)
						{
							endPosition = fileBlockInfo.getPosition();
						}
					}
				}
				else
				{
					long nextBlockId = blockId+1;
					for (; mystoreFileInfoIndex < storeFileInfos.length; mystoreFileInfoIndex++)
					{
						if (nextBlockId >= storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock() && nextBlockId <= storeFileInfos[mystoreFileInfoIndex].getMaxBlock())
						{
							FileBlockInfo fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)nextBlockId);
							if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
							{
								// found first position
								startPosition = fileBlockInfo.getPosition();
								mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
								fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)nextBlockId+1);
								if (fileBlockInfo != null)
								{
									endPosition = fileBlockInfo.getPosition();
								}
								break;
							}
						}
					}
				}
			}
			if (mystoreFileInfo != null && startPosition != -1)
			{
				response = read(storeFileInfos, mystoreFileInfoIndex, startPosition, endPosition,1,request);
			}
		}

		return response;
	}

	/**
	 * Main single-block forward read. It returns the block after request.getBlockId() that passes
	 * the request's date filter, skipping gaps and filtered blocks, and may cross into later store
	 * files. A -1 id, or an id below file 0's first usable block, starts from the earliest
	 * readable block. When no file range holds the next id, a second scan drops the lower bound of
	 * the range check. The response is empty when nothing is found.
	 */
	protected ZalmerioFileReadResponse readNextBlock(ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
		long blockId = request.getBlockId();

		StoreFileInfo mystoreFileInfo = null;
		long startPosition = -1;
		long endPosition = -1;
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		int mystoreFileInfoIndex = 0;
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				BlockWrapper blockWrapper;
				FileBlockInfo fileBlockInfo;
				// A -1 id or an id before the oldest usable block means "start from the
				// beginning", not "read the block after it".
				if (blockId == -1 || blockId < storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock())
				{
					long origNextBlockId = blockId;
					blockId = storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock();
					blockWrapper = getNextFileBlockInfo(storeFileInfos[mystoreFileInfoIndex], blockId, request);
					// Moves to the next store file while the current one has no readable block
					// that matches the filter; each file is scanned from its own first usable
					// block.
					while (blockWrapper.fileBlockInfo == null && mystoreFileInfoIndex < storeFileInfos.length - 1)
					{
						mystoreFileInfoIndex++;
						blockWrapper = getNextFileBlockInfo(storeFileInfos[mystoreFileInfoIndex], storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock(), request);
					}
					if (blockWrapper != null)
					{
						fileBlockInfo = blockWrapper.fileBlockInfo;
						blockId = blockWrapper.blockId;
						if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
						{
							// found first position
							startPosition = fileBlockInfo.getPosition();
							mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
							// The next block's position bounds the read to exactly one block; the
							// id is cast to int for the lookup.
							fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)blockId + 1);
							if (fileBlockInfo != null)
							{
								endPosition = fileBlockInfo.getPosition();
							}
						}

						if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
						{
							ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readNextBlock):  found first block " + blockId + " and end position " + endPosition + " with orig next " + origNextBlockId +
									" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
						}
					}
				}
				else
				{
					// Example: blockId 41 looks for 42 in the file whose range covers it;
					// getNextFileBlockInfo may move on past missing or filtered blocks, for
					// instance to 45.
					long nextBlockId = blockId+1;
					long origNextBlockId = nextBlockId;
					if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
					{
						ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readNextBlock):  next block " + nextBlockId);
					}
					for (; mystoreFileInfoIndex < storeFileInfos.length; mystoreFileInfoIndex++)
					{
						if (nextBlockId >= storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock() && nextBlockId <= storeFileInfos[mystoreFileInfoIndex].getMaxBlock())
						{
							blockWrapper = getNextFileBlockInfo(storeFileInfos[mystoreFileInfoIndex], nextBlockId, request);
							if (blockWrapper != null)
							{
								fileBlockInfo = blockWrapper.fileBlockInfo;
								// On a miss the wrapper id is that file's max block plus one, so
								// the range test for the next file starts there. Example: with
								// files [0..99] and [100..199] and blocks 95 to 99 all filtered
								// out, the id becomes 100 and the scan resumes in the second file.
								nextBlockId = blockWrapper.blockId;
								if (fileBlockInfo != null)
								{
									if (fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
									{
										// found first position
										startPosition = fileBlockInfo.getPosition();
										mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
										fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)nextBlockId+1);
										if (fileBlockInfo != null)
										{
											endPosition = fileBlockInfo.getPosition();
										}
										if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
										{
											ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readNextBlock):  found next block " + nextBlockId + " and end position " + endPosition + " with orig next " + origNextBlockId +
													" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
										}
										break;
									}
									if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
									{
										ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readNextBlock):  found next block " + nextBlockId + " and end position " + endPosition + " with orig next " + origNextBlockId +
												" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
									}
								}
							}
						}
					}
					// Fallback for an id that no file's range contains, such as one in a gap
					// between files: every file whose max block is at or above the id is scanned
					// upward from the id. Example: with files [0..99] and [120..199], id 105 skips
					// the first file and scans the second from 105.
					if (mystoreFileInfo == null)
					{
						// assume that block it was deleted already naive check in next file info
						for (mystoreFileInfoIndex = 0; mystoreFileInfoIndex < storeFileInfos.length; mystoreFileInfoIndex++)
						{
							if (nextBlockId <= storeFileInfos[mystoreFileInfoIndex].getMaxBlock())
							{
								blockWrapper = getNextFileBlockInfo(storeFileInfos[mystoreFileInfoIndex], nextBlockId, request);
								if (blockWrapper != null)
								{
									fileBlockInfo = blockWrapper.fileBlockInfo;
									nextBlockId = blockWrapper.blockId;
									if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
									{
										// found first position
										startPosition = fileBlockInfo.getPosition();
										mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
										fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int) nextBlockId + 1);
										if (fileBlockInfo != null)
										{
											endPosition = fileBlockInfo.getPosition();
										}

										if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
										{
											ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readNextBlock): no file block  found next block " + nextBlockId + " and end position " + endPosition + " with orig next " + origNextBlockId +
													" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
										}

										break;
									}
									if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
									{
										ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readNextBlock): no file block  found next block " + nextBlockId + " and end position " + endPosition + " with orig next " + origNextBlockId +
												" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
									}
								}
							}
						}
					}
					if (mystoreFileInfo == null)
					{
						if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
						{
							ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readNextBlock): no store file info " + nextBlockId + " with orig next " + origNextBlockId);
						}
					}
				}
			}

			// Reads exactly one block, from startPosition up to endPosition.
			if (mystoreFileInfo != null)
			{
				response = read(storeFileInfos, mystoreFileInfoIndex, startPosition, endPosition,1,request);
			}
		}

		return response;
	}

	/**
	 * Result of a block scan: the readable block info, or null, plus the block id at which the
	 * scan stopped.
	 */
	static class BlockWrapper
	{
		FileBlockInfo fileBlockInfo;
		long blockId;
		public BlockWrapper(FileBlockInfo fileBlockInfo, long blockId)
		{
			this.fileBlockInfo = fileBlockInfo;
			this.blockId = blockId;
		}
	}

	/**
	 * Scans one store file upward from blockId to its max block and returns the first readable
	 * block that lies in the request's date range, if a filter is set. If none is found, it
	 * returns a null info with the id one past the max block. Filter bounds are timestamps in the
	 * runtime zone and are shifted into this file's stored zone before the comparison; -1 marks a
	 * missing bound.
	 */
	protected BlockWrapper getNextFileBlockInfo(StoreFileInfo storeFileInfo,long blockId,ZalmerioFileReadRequest request)
	{
		FileBlockInfo fileBlockInfo = null;
		long l = blockId;
		long maxBlockId = storeFileInfo.getMaxBlock();
		DateFilter dateFilter = request.getDateFilter();
		Date minDate = dateFilter != null ? dateFilter.getMinDate() : null;
		Date maxDate = dateFilter != null ? dateFilter.getMaxDate() : null;
		long minTime = minDate != null ? minDate.getTime() : -1;
		long maxTime = maxDate != null ? maxDate.getTime() : -1;

		String storedTimeZoneId = storeFileInfo.getTimeZoneId();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		// The bounds are only converted when the request has a runtime zone and at least one bound
		// is set; otherwise they are compared as given.
		if (runtimeTimeZone != null && (minTime != -1 || maxTime != -1))
		{
			TimeZone storedTimeZone = DateUtil.getTimeZone(storedTimeZoneId);
			if (minTime != -1)
			{
				minTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, minTime);
			}
			if (maxTime != -1)
			{
				maxTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, maxTime);
			}
		}
		while (l <= maxBlockId)
		{
			fileBlockInfo = storeFileInfo.getPosition(l);
			if (fileBlockInfo != null)
			{
				// found first position
				if (fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfo.getEndPosition())
				{
					if (dateFilter == null || fileBlockInfo.isInTimeRange(minTime, maxTime))
					{
						return new BlockWrapper(fileBlockInfo, l);
					}
				}
			}
			else
			{
				if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
				{
					// Only a miss on the starting id is logged, so scanning long gaps does not
					// flood the debug log.
					if (l == blockId)
					{
						ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (getNextFileBlockInfo):  didn't found blockId "+blockId + " in store file " + storeFileInfo.toString());
					}
				}
			}
			l++;
		}
		// When no block matches, the wrapper holds a null info and an id one past the max block.
		// Callers check the position again before using it.
		return new BlockWrapper(null, l);
	}

	/**
	 * Mirror of getNextFileBlockInfo, scanning downward from blockId to the file's first usable
	 * block. With no match it returns a null info and the id one below that block. Example: first
	 * usable block 100, start 103 and nothing readable gives (null, 99).
	 */
	protected BlockWrapper getPreviousFileBlockInfo(StoreFileInfo storeFileInfo, long blockId, ZalmerioFileReadRequest request)
	{
		FileBlockInfo fileBlockInfo = null;
		long l = blockId;
		long minBlockId = storeFileInfo.getMinUsableBlock();

		DateFilter dateFilter = request.getDateFilter();
		Date minDate = dateFilter != null ? dateFilter.getMinDate() : null;
		Date maxDate = dateFilter != null ? dateFilter.getMaxDate() : null;
		long minTime = minDate != null ? minDate.getTime() : -1;
		long maxTime = maxDate != null ? maxDate.getTime() : -1;

		String storedTimeZoneId = storeFileInfo.getTimeZoneId();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		if (runtimeTimeZone != null && (minTime != -1 || maxTime != -1))
		{
			TimeZone storedTimeZone = DateUtil.getTimeZone(storedTimeZoneId);
			if (minTime != -1)
			{
				minTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, minTime);
			}
			if (maxTime != -1)
			{
				maxTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, maxTime);
			}
		}

		while (l >= minBlockId)
		{
			// Unlike the forward scan, this lookup casts the id to int.
			fileBlockInfo = storeFileInfo.getPosition((int) l);
			if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfo.getEndPosition())
			{
				if (dateFilter == null || fileBlockInfo.isInTimeRange(minTime, maxTime))
				{
					return new BlockWrapper(fileBlockInfo, l);
				}
			}
			l--;
		}

		return new BlockWrapper(null, l);
	}


	/**
	 * Multi-block forward read: it finds the exact start block (blockId+1, or file 0's first
	 * usable block when blockId is -1) and reads the requested count from there. End position -1
	 * lets read(StoreFileInfo[], ...) carry on into later files until the count is used up. Gaps
	 * and the date filter are not applied to the start block, so a missing start block gives an
	 * empty response.
	 */
	protected ZalmerioFileReadResponse readNextBlocks(ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();

		long blockId = request.getBlockId();
		int numberOfBlocksToRead = request.getNumberOfBlocksToRead();

		StoreFileInfo mystoreFileInfo = null;
		long startPosition = -1;
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		int mystoreFileInfoIndex = 0;
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				if (blockId == -1)
				{
					blockId = storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock();
					FileBlockInfo fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)blockId);
					if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
					{
						// found first position
						startPosition = fileBlockInfo.getPosition();
						mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
					}
				}
				else
				{
					long nextBlockId = blockId+1;
					for (; mystoreFileInfoIndex < storeFileInfos.length; mystoreFileInfoIndex++)
					{
						if (nextBlockId >= storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock() && nextBlockId <= storeFileInfos[mystoreFileInfoIndex].getMaxBlock())
						{
							FileBlockInfo fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)nextBlockId);
							if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
							{
								// found first position
								startPosition = fileBlockInfo.getPosition();
								mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
								break;
							}
						}
					}
				}
			}

			if (mystoreFileInfo != null && startPosition != -1)
			{
				response = read(storeFileInfos, mystoreFileInfoIndex, startPosition, -1, numberOfBlocksToRead, request);
			}
		}

		return response;
	}

	protected ZalmerioFileReadResponse readLast(ZalmerioFileReadRequest request)
	{
		// just to make sure that if blockId was set that readPrevious returns the last block
		if (request.getBlockId() != -1)
		{
			// Cloned so the caller's request is unchanged; a block id of -1 makes readPrevious
			// start from the newest block.
			request = (ZalmerioFileReadRequest)request.clone();
			request.setBlockId(-1);
		}

		return readPrevious(request);
	}

	protected ZalmerioFileReadResponse readPrevious(ZalmerioFileReadRequest request)
	{
		// -1 means unset and is treated as a single block.
		int numberOfBlocksToRead = request.getNumberOfBlocksToRead();
		if (numberOfBlocksToRead == -1)
		{
			numberOfBlocksToRead = 1;
		}

		if (numberOfBlocksToRead == 1)
		{
			return readPreviousBlock(request);
		}

		return readPreviousBlocks(request);
	}

	/**
	 * Single-block backward read. A start of -1, Long.MAX_VALUE or an id beyond the newest block
	 * returns the newest block itself; otherwise the target is blockId-1. Example: if the last
	 * file's max block is 500, a request of -1 targets 500 and a request of 300 targets 299.
	 * Filtered or missing blocks are skipped downward, as in readNextBlock.
	 */
	protected ZalmerioFileReadResponse readPreviousBlock(ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();

		long blockId = request.getBlockId();

		StoreFileInfo mystoreFileInfo = null;
		long startPosition = -1;
		long endPosition = -1;

		ZalmerioFilesInfo filesInfo = getFilesInfo();
		int mystoreFileInfoIndex = 0;
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				if (blockId == -1 || blockId == Long.MAX_VALUE || blockId > storeFileInfos[storeFileInfos.length-1].getMaxBlock())
				{
					blockId = storeFileInfos[storeFileInfos.length-1].getMaxBlock();
					if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
					{
						ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readPrevBlock):  max block "+blockId+ " in file " + storeFileInfos[storeFileInfos.length-1].toString());
					}
				}
				else
				{
					blockId = blockId-1;
					if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
					{
						ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readPrevBlock):  prev block "+blockId);
					}
				}
				long prevBlockId = blockId;
				long origPrevBlock = prevBlockId;
				// Block 0 has nothing before it: its predecessor -1 returns an empty response at
				// once.
				if (blockId < 0)
				{
					return response; // no previous block available
				}

				for (; mystoreFileInfoIndex < storeFileInfos.length; mystoreFileInfoIndex++)
				{
					if (prevBlockId >= storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock() && prevBlockId <= storeFileInfos[mystoreFileInfoIndex].getMaxBlock())
					{
						BlockWrapper blockWrapper = getPreviousFileBlockInfo(storeFileInfos[mystoreFileInfoIndex], prevBlockId, request);
						if (blockWrapper != null)
						{
							FileBlockInfo fileBlockInfo = blockWrapper.fileBlockInfo;
							// On a miss the id becomes the file's first usable block minus one;
							// later files in this ascending loop start higher, so they cannot
							// match and the fallback below takes over.
							prevBlockId = blockWrapper.blockId;
							if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
							{
								// position found
								startPosition = fileBlockInfo.getPosition();
								mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
								fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)prevBlockId + 1);
								if (fileBlockInfo != null)
								{
									endPosition = fileBlockInfo.getPosition();
								}
								if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
								{
									ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readPrevBlock):  found prev block " + prevBlockId + " and end position " + endPosition + " with orig prev " + origPrevBlock +
											" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
								}
								break;
							}
							if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
							{
								ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readPrevBlock):  found prev block " + prevBlockId + " and end position " + endPosition + " with orig prev " + origPrevBlock +
										" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
							}
						}
					}
				}
				// Fallback for ids that no file range contains, such as gaps between files: files
				// are scanned from newest to oldest without the upper bound test. Example: with
				// files [0..99] and [120..199], id 110 skips the newer file (120 > 110) and scans
				// the older one downward from 110.
				if (mystoreFileInfo == null)
				{
					// assume that block it was deleted already naive check in previous file info
					for (mystoreFileInfoIndex = storeFileInfos.length-1; mystoreFileInfoIndex >= 0; mystoreFileInfoIndex--)
					{
						if (prevBlockId >= storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock())
						{
							BlockWrapper blockWrapper = getPreviousFileBlockInfo(storeFileInfos[mystoreFileInfoIndex], prevBlockId, request);
							if (blockWrapper != null)
							{
								FileBlockInfo fileBlockInfo = blockWrapper.fileBlockInfo;
								prevBlockId = blockWrapper.blockId;
								if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition()) {
									// position found
									startPosition = fileBlockInfo.getPosition();
									mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
									fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int) prevBlockId + 1);
									if (fileBlockInfo != null) {
										endPosition = fileBlockInfo.getPosition();
									}
									if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled()) {
										ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId() + " - reader (readPrevBlock): not found prev block " + prevBlockId + " and end position " + endPosition + " with orig prev " + origPrevBlock +
												" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
									}
									break;
								}
								if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
								{
									ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readPrevBlock): not found prev block " + prevBlockId + " and end position " + endPosition + " with orig prev " + origPrevBlock +
											" in file " + storeFileInfos[mystoreFileInfoIndex].toString());
								}
							}
						}
					}
				}
				if (mystoreFileInfo == null)
				{
					if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
					{
						ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readPrevBlock):  no store file for prev block " + prevBlockId + " with orig prev " + origPrevBlock);
					}
				}
			}

			// Reads one block, bounded by the position of the block after the one found.
			if (mystoreFileInfo != null && startPosition != -1)
			{
				response = read(storeFileInfos, mystoreFileInfoIndex, startPosition, endPosition,1,request);
			}
		}

		return response;
	}

	/**
	 * Backward multi-block read: it works out the first block of the range ending at the requested
	 * id, then reads numberOfBlocksToRead blocks forward from it. A negative count becomes 1.
	 */
	public ZalmerioFileReadResponse readPreviousBlocks(ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();

		long blockId = request.getBlockId();
		int numberOfBlocksToRead = request.getNumberOfBlocksToRead();
		if (numberOfBlocksToRead < 0)
		{
			numberOfBlocksToRead = 1;
		}

		StoreFileInfo mystoreFileInfo = null;
		long startPosition = -1;
		int mystoreFileInfoIndex = 0;

		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo != null)
		{
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				boolean increaseNumberOfBlocksToRead = false;
				// With no usable start id, the range ends at the newest block, and the flag makes
				// that block part of the range instead of the end bound.
				if (blockId == -1 || blockId == Long.MAX_VALUE)
				{
					blockId = storeFileInfos[storeFileInfos.length-1].getMaxBlock();
					increaseNumberOfBlocksToRead = true;
				}

				StartBlockInfoWrapper startBlockInfoWrapper = getStartBlockId(blockId,numberOfBlocksToRead,increaseNumberOfBlocksToRead,storeFileInfos);
				long startBlockId = startBlockInfoWrapper.startBlockId;
				numberOfBlocksToRead = startBlockInfoWrapper.numberOfBlocksToRead;

				// Only the exact start block is accepted; if it has no readable position, the
				// response stays empty.
				for (; mystoreFileInfoIndex < storeFileInfos.length; mystoreFileInfoIndex++)
				{
					if (startBlockId >= storeFileInfos[mystoreFileInfoIndex].getMinUsableBlock() && startBlockId <= storeFileInfos[mystoreFileInfoIndex].getMaxBlock())
					{
						FileBlockInfo fileBlockInfo = storeFileInfos[mystoreFileInfoIndex].getPosition((int)startBlockId);
						if (fileBlockInfo != null && fileBlockInfo.getPosition() != -1 && fileBlockInfo.getPosition() < storeFileInfos[mystoreFileInfoIndex].getEndPosition())
						{
							// position found
							startPosition = fileBlockInfo.getPosition();
							mystoreFileInfo = storeFileInfos[mystoreFileInfoIndex];
							break;
						}
					}
				}
			}

			if (mystoreFileInfo != null && startPosition != -1)
			{
				response = read(storeFileInfos, mystoreFileInfoIndex, startPosition, -1, numberOfBlocksToRead, request);
			}
		}

		return response;
	}

	/**
	 * Works out the first block of a backward read of numberOfBlocksToRead blocks ending at
	 * blockId, clamped to the first usable block of the oldest store file.
	 */
	protected StartBlockInfoWrapper getStartBlockId(long blockId,int numberOfBlocksToRead,boolean increaseNumberOfBlocksToRead,StoreFileInfo[] storeFileInfos)
	{
		// Examples with a first usable block of 0: blockId 300 and count 10 without the flag gives
		// start 290 and reads 290 to 299; blockId 500 and count 10 with the flag gives 491 and
		// reads 491 to 500. Clamping: blockId 5 and count 10 gives start 0 and count 5, or 6 with
		// the flag so that block 5 is included.
		long startBlockId = blockId-numberOfBlocksToRead;
		long firstBlockId = storeFileInfos[0].getMinUsableBlock();
		if (startBlockId < firstBlockId)
		{
			startBlockId = firstBlockId;
			numberOfBlocksToRead = (int)(blockId-startBlockId);
			if (increaseNumberOfBlocksToRead)
			{
				numberOfBlocksToRead ++;
			}
		}
		else if (increaseNumberOfBlocksToRead)
		{
			startBlockId ++;
		}

		return new StartBlockInfoWrapper(startBlockId,numberOfBlocksToRead);
	}

	/**
	 * Pairs the computed start block with the count after clamping.
	 */
	static class StartBlockInfoWrapper
	{
		long startBlockId;
		int numberOfBlocksToRead;

		public StartBlockInfoWrapper(long startBlockId, int numberOfBlocksToRead)
		{
			this.startBlockId = startBlockId;
			this.numberOfBlocksToRead = numberOfBlocksToRead;
		}
	}

	/**
	 * Reads across store files from index on, until numberOfBlocksToRead reaches zero or the files
	 * run out. Files after the first start at position 0, each file's relative minimum uid is its
	 * uid base, and the same endPosition is given to every file's request. An error response is
	 * returned at once and drops any blocks already gathered. The result is null if every file
	 * returned null.
	 */
	protected ZalmerioFileReadResponse read(StoreFileInfo[] storeFileInfos, int index, long startPosition, long endPosition, int numberOfBlocksToRead, ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = null;
		boolean headerOnly = request.isHeadersOnly();
		BlockFilter blockFilter = request.getBlockFilter();
		boolean keepOpen = request.isKeepOpen();
		int dataViewMode = request.getDataViewMode();

		for (int i = index; i < storeFileInfos.length && numberOfBlocksToRead > 0; i++)
		{
			if (i > index)
			{
				startPosition = 0;
			}

			FileHandlerRequest fileHandlerRequest = createFileHandlerRequest(storeFileInfos[i],
					startPosition,
					endPosition,
					storeFileInfos[i].getRelativeMinUid(),
					numberOfBlocksToRead,
					headerOnly,
					blockFilter,
							keepOpen,
							dataViewMode);
			// Carries the block id the caller asked for, not the id that was resolved.
			fileHandlerRequest.setReadBlockId(request.getBlockId());

			ZalmerioFileReadResponse tmp = read(fileHandlerRequest);


			if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
			{
				if (tmp == null)
				{
					ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (read):  no response for block "+request.getBlockId() + " and file info " + storeFileInfos[i]);
				}
				else if (tmp.isError())
				{
					ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (read):  response for block "+request.getBlockId() + "with error "+tmp.getErrorMessage() + " and file info " + storeFileInfos[i]);
				}
				else
				{
					ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (read):  response for block "+request.getBlockId() + " with content "+tmp.getBlock() + " and file info " + storeFileInfos[i]);
				}
			}

			if (tmp != null)
			{
				if (tmp.isError())
				{
					return tmp;
				}

				if (response == null)
				{
					response = tmp;
				}
				else
				{
					response.add(tmp);
				}
				// The count shrinks by what each file delivered, so a read that ends at the end of
				// one file continues in the next.
				numberOfBlocksToRead -= tmp.getNumberOfBlocksRead();
			}
		}

		return response;
	}

	/**
	 * Assembles a read request for one store file. Only headerOnly=true changes the read-data
	 * flag, to false; otherwise the request keeps its default.
	 */
	protected FileHandlerRequest createFileHandlerRequest(StoreFileInfo storeFileInfo, long startPosition,
														  long endPosition,
														  long uidBase, int numberOfBlocksToRead, boolean headerOnly,
														  BlockFilter blockFilter, boolean keepOpen, int dataViewMode)
	{
		FileHandlerRequest fileHandlerRequest = new FileHandlerRequest(this.persistentDataFactory);
		fileHandlerRequest.setDirectory(this.directory.getAbsolutePath());
		fileHandlerRequest.setStoreFileInfo(storeFileInfo);

		String fileName = storeFileInfo.getFileName();
		fileHandlerRequest.setFileName(fileName);
		fileHandlerRequest.setReadPosition(startPosition);
		fileHandlerRequest.setReadEndPosition(endPosition);
		fileHandlerRequest.setUidBase(uidBase);
		fileHandlerRequest.setNumberOfBlocksToRead(numberOfBlocksToRead);
		if (headerOnly)
		{
			fileHandlerRequest.setReadData(false);
		}
		fileHandlerRequest.setBlockFilter(blockFilter);
		fileHandlerRequest.setKeepOpen(keepOpen);
		fileHandlerRequest.setDataViewMode(dataViewMode);

		return fileHandlerRequest;
	}

	/**
	 * The flags are checked in a fixed order (next, previous, first, last), so a request with
	 * several set takes the first one listed. Without any flag it reads by id: a count of 0 or
	 * less means one block via readBlock, a larger count goes to readBlocks.
	 */
	public ZalmerioFileReadResponse read(ZalmerioFileReadRequest request)
	{
		if (request.isNextBlock())
		{
			return readNext(request);
		}

		if (request.isPreviousBlock())
		{
			return readPrevious(request);
		}

		if (request.isFirstBlock())
		{
			return readFirst(request);
		}

		if (request.isLastBlock())
		{
			return readLast(request);
		}

		long blockId = request.getBlockId();

		int numberOfBlocksToRead = request.getNumberOfBlocksToRead();
		if (numberOfBlocksToRead <= 0)
		{
			numberOfBlocksToRead = 1;
		}

		if (numberOfBlocksToRead == 1)
		{
			return readBlock(blockId, request);
		}

		return readBlocks(request);
	}

	/**
	 * Reads a counted run of blocks starting at fromBlockId. The directory must exist and
	 * fromBlockId must be set, otherwise the response carries an error message. The start is taken
	 * from the first file whose range holds fromBlockId. If no file holds a positioned block
	 * there, the empty response created at the top is returned.
	 */
	protected ZalmerioFileReadResponse readBlocks(ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
		long fromBlockId = request.getFromBlockId();
		long toBlockId = request.getToBlockId();
		int numberOfBlocksToRead = request.getNumberOfBlocksToRead();

		if (!this.directory.exists())
		{
			response.setErrorMessage("Failed to read blocks -  directory "+this.directory+ " does not exist");
			return response;
		}

		if (fromBlockId == -1)
		{
			response.setErrorMessage("Cannot read blocks if start block is not set. Directory = " + this.directory);
			return response;
		}

		FileBlockInfo fileBlockInfo;

		if (toBlockId == -1 && numberOfBlocksToRead != -1)
		{
			toBlockId = fromBlockId + numberOfBlocksToRead - 1;
		}

		ZalmerioFilesInfo filesInfo = getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		if (storeFilesInfo != null)
		{
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				for (int i = 0; i < storeFileInfos.length; i++)
				{
					// Only the start position is checked against -1 here; the file's end position
					// is not compared.
					if (fromBlockId >= storeFileInfos[i].getMinUsableBlock() && fromBlockId <= storeFileInfos[i].getMaxBlock())
					{
						fileBlockInfo = storeFileInfos[i].getPosition((int)fromBlockId);
						if (fileBlockInfo != null)
						{
							long startPosition = fileBlockInfo.getPosition();
							if (startPosition != -1)
							{
								response = read(storeFileInfos, i, startPosition, -1, numberOfBlocksToRead, request);
								break;
							}
						}
					}
				}
			}
		}

		return response;
	}

	protected ZalmerioFileReadResponse readBlock(long blockId, ZalmerioFileReadRequest request)
	{
		// Indirection point for reading a single block by id.
		return readBlock0(blockId, request);
	}

	/**
	 * Reads one block by id, searching in the direction given by request.isForward(): forward, the
	 * first readable block at or after the id; backward, the last at or before it. Both searches
	 * honour the date filter. The read is bounded by the position of the block after the one
	 * found, and the request's retry flag is carried into the handler request.
	 */
	protected ZalmerioFileReadResponse readBlock0(long blockId, ZalmerioFileReadRequest request)
	{
		ZalmerioFileReadResponse response = new ZalmerioFileReadResponse();
		if (!this.directory.exists())
		{
			response.setErrorMessage("Failed to read block "+blockId+". Directory " + this.directory + " does not exist");
			return response;
		}

		ZalmerioFilesInfo filesInfo = getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		StoreFileInfo[] storeFileInfos = storeFilesInfo!= null ? storeFilesInfo.getAllStoreFileInfos() : null;
		if (storeFilesInfo != null && storeFileInfos != null && storeFileInfos.length > 0)
		{
			BlockWrapper blockWrapper = null;
			StoreFileInfo storeFileInfo = null;

			int index = storeFilesInfo.getStoreFileInfoIndexByBlockId(blockId);
			if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
			{
				ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readBlock0):  found store file for block "+blockId + " and file index "+index);
			}

			// Example: a forward read of block 5 when the first usable block is 20 becomes block
			// 20 in file 0; a backward read of 900 when the newest block is 500 becomes 500 in the
			// last file. Any other out-of-range id keeps index -1 and returns an empty response.
			if (index == -1)
			{
				// block outside of the stored range: fall back to the first or the last available block
				if (request.isForward() && blockId < storeFileInfos[0].getMinUsableBlock())
				{
					index = 0;
					blockId = storeFileInfos[index].getMinUsableBlock();
				}
				else if (!request.isForward() && blockId > storeFileInfos[storeFileInfos.length-1].getMaxBlock())
				{
					index = storeFileInfos.length-1;
					blockId = storeFileInfos[index].getMaxBlock();
				}
			}

			if (index != -1)
			{
				long origNextBlockId = blockId;
				storeFileInfo = storeFileInfos[index];
				FileBlockInfo fileBlockInfo = null;
				if (!request.isForward())
				{
					// Backward search from the located file toward older files; only files whose
					// range holds the current id are scanned.
					int indexOrig = index;
					for (; index >= 0; index--)
					{
						storeFileInfo = storeFileInfos[index];
						if (blockId >= storeFileInfo.getMinUsableBlock() && blockId <= storeFileInfo.getMaxBlock())
						{
							blockWrapper = getPreviousFileBlockInfo(storeFileInfo, blockId, request);

							if (blockWrapper != null)
							{
								fileBlockInfo = blockWrapper.fileBlockInfo;
								blockId = blockWrapper.blockId;
								if (fileBlockInfo != null)
								{
									break;
								}
							}

							if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
							{
								ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readBlock0):  backward found block " + blockId + " with orig next " + origNextBlockId +
										" in file " + storeFileInfos[index].toString());
							}

						}
					}

					// Second pass from the same starting file without the upper bound test; after
					// the first pass the id may sit just below a file's first usable block, in a
					// gap that only an older file can cover.
					if (fileBlockInfo == null)
					{
						// retry without the upper bound check of the store files
						index = indexOrig;
						for (; index >= 0; index--)
						{
							storeFileInfo = storeFileInfos[index];
							if (blockId >= storeFileInfo.getMinUsableBlock())
							{
								blockWrapper = getPreviousFileBlockInfo(storeFileInfo, blockId, request);
								if (blockWrapper != null)
								{
									fileBlockInfo = blockWrapper.fileBlockInfo;
									blockId = blockWrapper.blockId;
									if (fileBlockInfo != null)
									{
										break;
									}
								}
								if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
								{
									ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readBlock0):  backward found block " + blockId + " with orig next " + origNextBlockId +
											" in file " + storeFileInfos[index].toString());
								}

							}
						}
					}
				}
				else
				{
					// Forward search toward newer files; each miss moves the id one past that
					// file's max block, into the next file's range.
					for (; index < storeFileInfos.length; index++)
					{
						storeFileInfo = storeFileInfos[index];
						if (blockId >= storeFileInfo.getMinUsableBlock() && blockId <= storeFileInfo.getMaxBlock())
						{
							blockWrapper = getNextFileBlockInfo(storeFileInfo, blockId, request);
							if (blockWrapper != null)
							{
								fileBlockInfo = blockWrapper.fileBlockInfo;
								blockId = blockWrapper.blockId;
								if (fileBlockInfo != null)
								{
									break;
								}
							}

							if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
							{
								ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readBlock0):  found block " + blockId + " with orig next " + origNextBlockId +
										" in file " + storeFileInfos[index].toString());
							}
						}
					}
				}

				// Uses whichever store file the search ended on; its next block's position becomes
				// the end bound of the read.
				FileBlockInfo nextFileBlockInfo = storeFileInfo.getPosition((int)blockId+1);
				if (this.fileHandler != null && this.fileHandler.isPrint() && ZalmerioFileHandler.printLog.isDebugEnabled())
				{
					ZalmerioFileHandler.printLog.debug(this.fileHandler.getObjectId()+" - reader (readBlock0):  next block info for block " + blockId + " with orig next " + origNextBlockId+
							" , result =  " + nextFileBlockInfo +" in file " + storeFileInfo.toString());
				}

				if (fileBlockInfo != null)
				{
					long startPosition = fileBlockInfo.getPosition();
					long endPosition = -1;
					if (nextFileBlockInfo != null)
					{
						endPosition = nextFileBlockInfo.getPosition();
					}
					if (startPosition != -1)
					{
						String fileName = storeFileInfo.getFileName();

						FileHandlerRequest fileHandlerRequest = new FileHandlerRequest(persistentDataFactory);
						fileHandlerRequest.setDirectory(this.directory.getAbsolutePath());
						fileHandlerRequest.setStoreFileInfo(storeFileInfo);

						fileHandlerRequest.setFileName(fileName);
						fileHandlerRequest.setReadPosition(startPosition);
						// An end bound is only set when it lies after the start; otherwise the
						// request keeps its default end.
						if (endPosition > startPosition)
						{
							fileHandlerRequest.setReadEndPosition(endPosition);
						}
						fileHandlerRequest.setUidBase(storeFileInfo.getRelativeMinUid());
						fileHandlerRequest.setBlockFilter(request.getBlockFilter());
						fileHandlerRequest.setKeepOpen(request.isKeepOpen());
						fileHandlerRequest.setRetry(request.isRetry());
						response = read(fileHandlerRequest);
					}
				}
			}
		}

		return response;
	}
	protected ZalmerioFileReadResponse read(FileHandlerRequest fileHandlerRequest)
	{
		// Refreshes the handler's file state before every read so positions from the index match
		// the files on disk.
		this.fileHandler.update();
		return this.fileHandler.read(fileHandlerRequest);
	}

	public void resetFileHandler()
	{
		this.fileHandler.reset();
	}

	/**
	 * Returns a delete request covering every block up to the last one whose modification time is
	 * older than minDataAge, or null if none is. minDataAge is compared directly with read and
	 * modification times, so it is a point in time, not a duration. Files are checked oldest
	 * first. A file whose last block is old enough is marked whole; otherwise its blocks are
	 * scanned until the first newer one, which also ends the walk over files.
	 */
	public ZalmerioFileWriteRequest createDeleteDataRequest(long minDataAge)
	{
		long lastBlockToDelete = -1;

		int lastInnerBlockOfLastBlock = -1; // for multi block

		ZalmerioFilesInfo filesInfo = getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		// Refreshes the handler once; the header reads below call fileHandler.read directly and
		// skip the per-read update.
		this.fileHandler.update();  // lets make sure we have the right file handle

		boolean lastBlockFound = false;

		// When set, a file whose last read time is before the limit is marked whole without
		// opening it; the flag is also passed on in the delete request.
		boolean ignoreBlockDelete = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.maintenance.ignoreBlockDelete", false);

		if (storeFilesInfo != null)
		{
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				StoreFileInfo storeFileInfo;
				for (int i = 0; i < storeFileInfos.length && !lastBlockFound; i++)
				{
					storeFileInfo = storeFileInfos[i];
					try
					{
						long maxBlock = storeFileInfo.getMaxBlock();

						// A file first read after the limit is skipped, but later files are still
						// examined.
						if (storeFileInfo.getFirstReadTime() > 0 && storeFileInfo.getFirstReadTime() > minDataAge)
						{
							continue;   //skip it
						}

						if (ignoreBlockDelete && storeFileInfo.getLastReadTime() > 0 && storeFileInfo.getLastReadTime() < minDataAge)
						{
							lastBlockToDelete = maxBlock;
							continue;   // whole file is older than the limit, no need to check its blocks
						}

						FileBlocksInfo fileBlocksInfo = storeFileInfo.getLazyFileBlocksInfo();
						// The file's last block decides first: if even that block is old enough,
						// every block in the file is.
						FileBlockInfo fileBlockInfo = fileBlocksInfo.getFileBlockInfo(maxBlock);
						FileHandlerRequest fileHandlerRequest = null;
						Block block = null;
						ZalmerioFileReadResponse response = null;
						BlockHeader header = null;
						long startPosition = -1;
						if (fileBlockInfo != null)
						{
							// Detailed infos carry a read time, so no file access is needed; other
							// infos need the block header read from disk.
							if (fileBlockInfo instanceof DetailedFileBlockInfo)
							{
								long lastModified = ((DetailedFileBlockInfo)fileBlockInfo).getReadTime();
								if (lastModified < minDataAge)
								{
									// last block of the file is old enough, so is the whole file
									lastBlockToDelete = fileBlockInfo.getBlockId();
									continue;
								}
							}
							else
							{
								startPosition = fileBlockInfo.getPosition();
								// Header-only, single-block read with the file kept open, so the
								// scan below can reuse the open file; dataViewMode is passed as
								// given.
								fileHandlerRequest = createFileHandlerRequest(storeFileInfo, startPosition, -1, 0, 1, true, null, true, 6);
								response = this.fileHandler.read(fileHandlerRequest);
								block = response != null? response.getBlock() : null;
								if (block != null)
								{
									header = block.getHeader();
									if (header != null)
									{
										long lastModified = header.getLastModified();
										if (lastModified < minDataAge)
										{
											// last block of the file is old enough, so is the whole file
											lastBlockToDelete = block.getBlockId();
											continue;
										}
									}
								}
							}


							long minBlock = storeFileInfo.getMinUsableBlock();
							// Scans from the first usable block and stops at the first block newer
							// than the limit; lastBlockToDelete then holds the last older block.
							for (long j = minBlock; j <= maxBlock && !lastBlockFound; j++)
							{
								fileBlockInfo = storeFileInfo.getPosition(j);
								if (fileBlockInfo != null)
								{
									if (fileBlockInfo instanceof DetailedFileBlockInfo)
									{
										long lastModified = ((DetailedFileBlockInfo)fileBlockInfo).getReadTime();
										if (lastModified < minDataAge)
										{
											lastBlockToDelete = fileBlockInfo.getBlockId();
										}
										else
										{
											lastBlockFound = true;
										}
									}
									else
									{
										// Created here only when the last-block check took the
										// detailed branch; the request is reused for each header
										// by moving its read position.
										if (fileHandlerRequest == null)
										{
											fileHandlerRequest = createFileHandlerRequest(storeFileInfo, startPosition, -1, 0, 1, true, null, true, 6);
										}

										fileHandlerRequest.setReadPosition(fileBlockInfo.getPosition());
										response = this.fileHandler.read(fileHandlerRequest);
										block = response != null? response.getBlock() : null;
										if (block != null)
										{
											header = block.getHeader();
											if (header != null)
											{
												long lastModified = header.getLastModified();
												if (lastModified < minDataAge)
												{
													lastBlockToDelete = block.getBlockId();
												}
												else
												{
													// multi block support: check the inner blocks
													lastBlockFound = true;
													// The block itself is too new, but with inner-block
													// deletion enabled its older inner headers can still
													// be marked.
													if (!allowDeletionOfInnerBlocks)
													{
														break; // do not check further
													}

													// Inner headers are checked in order up to the first
													// one at or after the limit. Example: inner times
													// old, old, new give lastInnerBlockOfLastBlock 1 and
													// mark this block as the last block to delete.
													if (header instanceof MultiBlockHeader)
													{
														MultiBlockHeader multiHeader = (MultiBlockHeader)header;
														int size = multiHeader.getHeadersSize();
														if (size > 0)
														{
															List<BlockHeader> headers = multiHeader.getHeaders();
															BlockHeader innerHeader;
															for (int k = 0; k < headers.size(); k++)
															{
																innerHeader = headers.get(k);
																if (innerHeader.getLastModified() < minDataAge)
																{
																	lastBlockToDelete = block.getBlockId();
																	lastInnerBlockOfLastBlock = k;
																}
																else
																{
																	break; // do not check further
																}
															}
														}
													}
												}
											}
										}
										else
										{
											// A block that cannot be read ends the scan of this
											// file only; lastBlockFound stays false, so the next
											// file is still examined.
											break; // do not check further
										}
									}
								}
							}
						}
					}
					finally
					{
						// Runs after every file, including those left through continue, so the
						// handle kept open by the header reads is closed.
						this.fileHandler.closeFile();
					}
				}
			}
		}

		if (lastBlockToDelete != -1)
		{
			ZalmerioFileWriteRequest deleteRequest = new ZalmerioFileWriteRequest();
			// The action code is passed through unchanged to the write request.
			deleteRequest.setAction(3);
			deleteRequest.setLastBlockToDelete(lastBlockToDelete);
			deleteRequest.setLastInnerBlockOfLastBlock(lastInnerBlockOfLastBlock);
			deleteRequest.setIgnoreBlockDelete(ignoreBlockDelete);
			return deleteRequest;
		}

		return null;
	}

	/**
	 * Opens the request's file read-only and, when the read position lies inside the file, seeks
	 * there and moves the handler to the same position. Any failure is logged and the stream (null
	 * if opening failed) is returned; the caller must close it.
	 */
	protected RandomAccessFile getRaf(FileHandlerRequest request)
	{
		File inputFile = null;

		String directory = request.getDirectory();
		String fileName = request.getFileName();
		long startPosition = request.getReadPosition();

		inputFile = new File(directory, fileName);

		RandomAccessFile in = null;
		try
		{
			in = new RandomAccessFile(inputFile, "r");
			if (startPosition < in.length())
			{
				in.seek(startPosition);
				this.fileHandler.goToPosition(startPosition);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to read block from data store file "+inputFile, e);
		}
		return in;
	}

	/**
	 * With a handler present, the handler answers directly. Otherwise the first block of the
	 * newest temp file is read and its data returned, or null when there is no files info, no temp
	 * file, or the file is absent from disk.
	 */
	public Persistable getLastPersistableFromTempFile() throws Exception
	{
		if (this.fileHandler != null)
		{
			return this.fileHandler.getLastPersistableFromTempFile();
		}

		ZalmerioFilesInfo filesInfo = getFilesInfo();
		if (filesInfo == null)
		{
			return null;
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		if (storeFilesInfo != null)
		{
			StoreFileInfo[] tempFiles = storeFilesInfo.getAllTempFileInfos();
			if (tempFiles != null && tempFiles.length > 0)
			{
				StoreFileInfo tempStoreFileInfo = tempFiles[tempFiles.length-1];
				// use last file
				long firstBlock = tempStoreFileInfo.getMinBlock();
				FileBlockInfo fileBlockInfo = tempStoreFileInfo.getPosition(firstBlock);
				// Position 0 is used when the first block has no position info.
				long readPosition = fileBlockInfo != null? fileBlockInfo.getPosition() : 0;

				String tempFileName = tempStoreFileInfo.getFileName();
				File tempFile = new File(this.directory, tempFileName);
				if (tempFile.exists())
				{
					FileHandlerRequest request = new FileHandlerRequest();
					request.setReadData(true);
					request.setStoreFileInfo(tempStoreFileInfo);
					request.setLoadWriteInfo(true);
					request.setReadPosition(readPosition);

					ZalmerioFileReadResponse response = this.read(request);
					// An unexpected end of file gets exactly one retry with the retry flag set.
					if (response != null && response.isError() && response.isUnexpectedEOFExecption())
					{
						request.setRetry(true);
						response = this.read(request);
					}

					Block block = response != null? response.getBlock() : null;
					if (block != null)
					{
						return block.data;
					}
				}
			}
		}

		return null;
	}

	public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, String timeZone)
	{
		// Returns every matching block info, not just the first and last.
		return getFileBlockInfosByTime(minTime, maxTime, true, timeZone);
	}

	/**
	 * Gathers block infos that match a time range from all store files in order. When timeZone is
	 * given, the bounds are shifted into each file's stored zone; the shift always starts from the
	 * original minTime and maxTime, so it does not build up. With retrieveAll the full ordered
	 * list is returned; otherwise only the first and last match. Example: files yielding [a,b], []
	 * and [c,d] give [a,b,c,d], or [a,d].
	 */
	public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, boolean retrieveAll, String timeZone)
	{
		if (!this.directory.exists())
		{
			// A missing directory gives null, as does a range with no matches.
			return null;
		}

		List<FileBlockInfo> result = null;

		ZalmerioFilesInfo filesInfo = getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		FileBlockInfo fileBlockInfo = null;
		FileBlockInfo lastFileBlockInfo = null;

		if (storeFilesInfo != null)
		{
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			if (storeFileInfos != null && storeFileInfos.length > 0)
			{
				String storeTimeZone;
				List<FileBlockInfo> list = null;
				String currentTimeZone = timeZone;
				long timezoneMinTime = minTime;
				long timezoneMaxTime = maxTime;
				for (int i = 0; i < storeFileInfos.length; i++)
				{
					storeTimeZone = storeFileInfos[i].getTimeZoneId();

					// Conversion only happens when the file's zone differs from the zone last
					// used; the reference check is a shortcut before equals. Files in the caller's
					// own zone keep the raw bounds.
					if (timeZone != null && currentTimeZone != storeTimeZone && ((currentTimeZone == null || storeTimeZone == null) || !currentTimeZone.equals(storeTimeZone)))
					{
						TimeZone storedTimeZone = DateUtil.getTimeZone(storeTimeZone);
						TimeZone runtimeTimeZone = DateUtil.getTimeZone(timeZone);
						timezoneMinTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, minTime);
						timezoneMaxTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, maxTime);
						currentTimeZone = storeTimeZone;
					}

					list = storeFileInfos[i].getFileBlockInfosByTime(timezoneMinTime, timezoneMaxTime, retrieveAll, this.useStoreFileTimeZone? storeTimeZone : null);
					if (list != null && list.size() > 0)
					{
						if (retrieveAll)
						{
							if (result == null)
							{
								// The first non-empty list returned by a store file becomes the
								// result itself, and later lists are appended to it.
								result = list;
							}
							else
							{
								result.addAll(list);
							}
						}
						else
						{
							if (fileBlockInfo == null)
							{
								fileBlockInfo = list.get(0);
							}

							// Updated for every non-empty file, so it ends as the last match of
							// the last file that had any.
							lastFileBlockInfo = list.get(list.size()-1);
						}
					}
				}
			}
		}

		if (!retrieveAll && fileBlockInfo != null)
		{
			result = new ArrayList<>();
			result.add(fileBlockInfo);
			if (lastFileBlockInfo != null)
			{
				result.add(lastFileBlockInfo);
			}
			else
			{
				// When only one match exists across all files, it fills both the first and the
				// last slot.
				result.add(fileBlockInfo);
			}
		}

		return result;
	}

	public File getDirectory()
	{
		return directory;
	}

	public void setDirectory(File directory)
	{
		this.directory = directory;
	}


	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

}
