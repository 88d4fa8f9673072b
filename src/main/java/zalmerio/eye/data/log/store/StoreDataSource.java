/*
 * Reads log records from a block-based store one at a time, forward or backward. Each record is
 * wrapped as a LogDataSourceResult carrying its value, date, uid-based position, expression values
 * and a reference back to its place in the store. The next and previous record methods move a
 * cursor (block id, inner group index, record index). They load blocks through the LogDataManager,
 * walk inner groups, cross into adjacent blocks and retry reads that report errors. goStart, goEnd
 * and goToByRef only set the cursor; the block is fetched lazily on the next read, once the loaded
 * block's id differs from the cursor's. The first successful update moves the cursor to the start,
 * and each successful update refreshes the uid range used for positions.
 */
package zalmerio.eye.data.log.store;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataReferenceWrapper;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.file.Block;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.data.store.file.FileDataPosition;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.ZalmerioFileReadRequest;
import zalmerio.eye.data.store.file.ZalmerioFileReadResponse;
import zalmerio.eye.data.store.log.DataExpressionPersistency;
import zalmerio.eye.data.store.log.DataExpressionsPersistency;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataConsumer;
import zalmerio.eye.data.store.log.LogDataManager;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.data.store.log.LogRecordsPersistency;
import zalmerio.eye.data.store.log.MultiLogBlockHeader;
import zalmerio.eye.data.store.log.MultiLogRecordsPersistency;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Cursor model: currentBlockId picks a block, logRecordsPersistencyId picks an inner record group
 * inside it, and logRecordPersistencyId picks a record inside that group. Forward reading leaves
 * the record index one past the record returned. Backward reading pre-decrements, so the index
 * sits on the record returned. Integer.MAX_VALUE in either index means the last one, resolved once
 * the block is loaded.
 */
public class StoreDataSource extends LogDataSource implements LogDataConsumer {



	private static final long serialVersionUID = -4510820802798597114L;

	public static final String LBM_ID_ATT = "lbmId";

	public static final String FILTERED_COLUMNS_ATT = "filteredColumns";

	protected String lbmId;

	/**
	 * Data version stamped into every reference this source creates. It is refreshed from the
	 * log's persistency info on creation and in init, and stays 1 when none is available.
	 */
	protected int currentLbmDataVersion = 1;

	protected LogDataManager logDataManager;

	protected TimeZone lbmTimeZone;

	/**
	 * Only read by updateBlocksCache, where true makes the cache refill both slots as for forward
	 * reading.
	 */
	protected boolean forwardReading = false;

	/**
	 * When true, block reads that come back with an error go through retryRequest before their
	 * blocks are used.
	 */
	protected boolean retryRequestUponFailure = true;

	/**
	 * Upper bound on how many neighbouring block ids retryRequest tries after a failed read. Taken
	 * from configuration with 2000 as the default; zero or less turns the stepping off.
	 */
	protected int numberOfRetriesByFailure = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"storeDataSource.numberOfRetriesByFailure", 2000);
	
	protected boolean retry = false;

	/**
	 * Two-slot window over blocks, walked by blockPosition in getNextBlock and getPrevBlock and
	 * refilled by updateBlocksCache.
	 */
	protected Block [] blocksCache = new Block[NUMBER_OF_CACHED_BLOCKS];

	protected int blockPosition = 0;

	protected Block currentBlock;

	/**
	 * -1 until a position is set, and updatePosition does nothing while it is -1. It can differ
	 * from currentBlock's id, which tells the readers the loaded block is stale and must be
	 * fetched again.
	 */
	protected long currentBlockId = -1;

	/**
	 * True when the last next-block read reported a temporary block under a keep-open request;
	 * readNextBlock then does not ask for a further block.
	 */
	protected boolean currentBlockTemp = false;

	/**
	 * Version and last-modified time from the loaded block's MultiLogBlockHeader, -1 when unknown;
	 * the last-modified time becomes each result's read time.
	 */
	protected int currentBlockLbmDataVersion = -1;

	protected long currentBlockLastModified = -1;

	/**
	 * Index of the inner record group within the current block; Integer.MAX_VALUE means the last
	 * group.
	 */
	protected int logRecordsPersistencyId = 0;

	/**
	 * Index of the record within the current group: one past the last returned record when reading
	 * forward, on it when reading backward. Integer.MAX_VALUE means past the last record.
	 */
	protected int logRecordPersistencyId = 0;

	/**
	 * Uid of the record last returned; stored into the references created afterwards.
	 */
	protected long logRecordPersistencyUid = 0;

	/**
	 * Uid range reported by the manager on update. A maxUid of 0 leaves position and length unset
	 * on results and makes getRefPosition return -1.
	 */
	protected long minUid = 0;

	protected long maxUid = 0;

	/**
	 * Block loaded before the current one. Set only in pattern validation mode by readNextBlock
	 * and readCurrentBlock, and read by dataRefsSequential.
	 */
	protected Block previousBlock;

	/**
	 * Date filter sent with every block read request, set from a data query. It is separate from
	 * the data date filter written by getConfiguration.
	 */
	protected DateFilter dateFilter;

	/**
	 * Last data position seen by goEnd, so a repeated goEnd keeps the loaded block while the
	 * store's end has not moved.
	 */
	protected FileDataPosition previousLastDataPosition = null;

	/**
	 * When true, the ids are moved past an exhausted group or block right after each forward read,
	 * so references point at where the next record lies.
	 */
	protected boolean updateActualRefIds = false;

	protected String filteredColumns = null;

	protected boolean patternValidationMode = false;

	/**
	 * Lines of the record being walked in pattern validation mode, with currentLine as the index
	 * of the line last returned.
	 */
	protected String[]lines;

	protected int currentLine;

	/**
	 * Set once update has moved the cursor to the start, or by goToByRef; later updates then keep
	 * the position.
	 */
	protected boolean updated = false;

	/**
	 * Size of blocksCache; updateBlocksCache shifts blocks by at most this many slots.
	 */
	protected static final int NUMBER_OF_CACHED_BLOCKS = 2;


	protected static final Logger log = Logger.getLogger(StoreDataSource.class);

	/**
	 * Shared comparator for references of this source, returned by getDataRefComparator.
	 */
	protected static final Comparator STORE_DATA_SOURCE_COMPARATOR = new StoreDataSourceComparator();

	
	/**
	 * Builds a source for the log named by the request: version and time zone come from the log's
	 * info when it is known, and the data manager comes from the log's manager for this request.
	 * When the request asks for an update it runs at once, and a failure is only logged, so the
	 * source is returned even if it could not load.
	 */
	public static StoreDataSource createStoreDataSource(LbmRequest lbmRequest) {
		StoreDataSource storeDataSource = new StoreDataSource();
		final String lbmId = lbmRequest.getLbmId();
		storeDataSource.setLbmId(lbmId);
		final LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		final LbmPersistencyInfo lbmPersistencyInfo = logInfo != null ? logInfo.getLbmPersistencyInfo() : null;

		if (lbmPersistencyInfo != null) {
			storeDataSource.setCurrentLbmDataVersion(lbmPersistencyInfo.getDataVersion());
		}
		
		// Name used only in the error message, with the log's display name when its info is known.
		final String logName = logInfo != null ? logInfo.getLbmName() + " (" + lbmId + ")" : lbmId;
		
		LogManager logMgr = LogsManager.getInstance().getLogManager(lbmId);
		LogDataManager logDataManager = logMgr.getLogDataManager(lbmRequest);
		storeDataSource.setLogDataManager(logDataManager);

		if (lbmRequest.isPatternValidationMode()) {			
			storeDataSource.setPatternValidationMode(true);
		}

		storeDataSource.initTimeZone(logInfo);
		
		if (lbmRequest.isDoUpdate()) {
			try {
				storeDataSource.update();
			} catch (Exception e) {
				log.error("Failed to init store data source for " + logName);				
			}
		}
		
		return storeDataSource;
	}
	

	/**
	 * Restores the source from its XML element: log id, filtered columns, and an optional Filter
	 * child that is kept only when it builds a DateFilter. init runs last because it needs the log
	 * id just read.
	 */
	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {		
		super.setConfiguration(elem, lbmRequest);

		setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
		setFilteredColumns(XMLUtil.getAttribute(elem, FILTERED_COLUMNS_ATT, null));
		setUpdateActualRefIds(lbmRequest.isUpdateActualRefIds());

		Element dataDateFilterElem = XMLUtil.getFirstElementByTagName(elem, "Filter");
		if (dataDateFilterElem != null) {
			String clsname = dataDateFilterElem.getAttribute("class");
			Filter filter = createFilter(clsname);
			if (filter instanceof DateFilter) {
				filter.setConfiguration(dataDateFilterElem, new RecordMask(), new FilterManager());
				setDataDateFilter((DateFilter)filter);
			}
		}

		init();
	}


	/**
	 * Re-derives the version, time zone and data manager from the log id. The manager is obtained
	 * through the request returned by getLoadOfflineLbmRequest, with this log id set on it.
	 */
	protected void init() {
		currentBlockTemp = false;
		
		final LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		final LbmPersistencyInfo lbmPersistencyInfo = logInfo != null ? logInfo.getLbmPersistencyInfo() : null;

		if (lbmPersistencyInfo != null) {
			setCurrentLbmDataVersion(lbmPersistencyInfo.getDataVersion());
		}
		
		initTimeZone(logInfo);

		LogManager logMgr = LogsManager.getInstance().getLogManager(lbmId);
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
		lbmRequest.setLbmId(lbmId);
		LogDataManager logDataManager = logMgr.getLogDataManager(lbmRequest);
		setLogDataManager(logDataManager);
		
	}


	protected void initTimeZone(final LogInfo logInfo) {
		// Passes a null id when the log info is unknown and leaves the choice of zone for that
		// case to DateUtil.
		final String timeZoneId = logInfo != null ? logInfo.getTimeZone() : null;
		setLbmTimeZone(DateUtil.getTimeZone(timeZoneId));		
	}

	/**
	 * Mirrors setConfiguration: attributes are written only when set, and the data date filter's
	 * element is appended as a child when it produces one.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if (lbmId != null) {
			elem.setAttribute(LBM_ID_ATT, lbmId);		
		}

		if (filteredColumns != null) {
			elem.setAttribute(FILTERED_COLUMNS_ATT, filteredColumns);
		}
		
		if (dataDateFilter != null) {
			Element e = dataDateFilter.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}	


	/**
	 * Runs only when the manager reports a successful update. The first time, it moves the cursor
	 * to the first block. Later, if a block at or past the cursor is loaded and the manager says
	 * data changed, the cached blocks are dropped so the next read fetches them again. The uid
	 * range is then refreshed when the manager returns exactly two limits.
	 */
	public void update() throws Exception {

		if (logDataManager != null && logDataManager.update()) {

			if (!updated) {
				goStart();
				updated = true;
			} else if (currentBlock != null && currentBlock.getBlockId() >= currentBlockId) {
					if (logDataManager.isDataUpdated()) {
						clear();
					}
			}
			
			final long [] limitUids = logDataManager.getLimitUids();

			if (limitUids != null && limitUids.length == 2) {
				minUid = limitUids[0];
				maxUid = limitUids[1];				
			}
		}

	}


	/**
	 * Captures the cursor as it stands, including the uid of the last record returned.
	 */
	protected StoreDataReference createDataReference() throws Exception {
		return new StoreFileDataReference(currentLbmDataVersion, logRecordPersistencyUid, currentBlockId, logRecordsPersistencyId, logRecordPersistencyId);
	}


	public LogDataSourceResult nextLogResult() throws Exception {
		LogDataSourceResult result = null;

		// Taken before moving. For a record inside the current group this holds that record's
		// index: index k is read and the cursor becomes k+1.
		DataReference ref = createDataReference();
				
		LogRecordPersistency logRecordPersistency = null;
				
		if (isPatternValidationMode()) { // in pattern validation mode each line of a record is returned separately

			if (lines != null && currentLine < (lines.length - 1)) {
				
				logRecordPersistency = getCurrentLogRecordPersistency(true);
				currentLine ++;				
				
			} else  {
				logRecordPersistency = getNextLogRecordPersistency();
				
				if (logRecordPersistency != null) {
				
					final String data = logRecordPersistency.getData();
					
					if (data != null) {
						// Splits on each CR or LF alone, so a CRLF inside a record yields an empty
						// line between its neighbours; trailing empty lines are dropped by split.
						lines = data.split("[\\n\\r]");
						currentLine = 0;
					}
				}
			}
		} else {
			logRecordPersistency = getNextLogRecordPersistency();
		}
		
		if (logRecordPersistency != null) {
			result = createLogDataSourceResult(logRecordPersistency, ref);
		}

		return result;
		
	}



	/**
	 * Returns the record last handed out without moving the cursor. Forward reading leaves the
	 * index one past it and backward reading on it, so the offset here is -1 or 0.
	 * Returns null when no block can be read or the index is out of range.
	 */
	protected LogRecordPersistency getCurrentLogRecordPersistency(boolean forward) {
		// Loads the block when nothing is loaded or the cursor has moved to another block id.
		if (currentBlock == null || currentBlock.getBlockId() != currentBlockId) {
			readCurrentBlock(true);
		}

		if (currentBlock == null) {
			return null;
		}

		MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();

		LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);

		if (logRecordsPersistency != null) {
			if (forward) {
				int prevLogRecordPersistencyId = logRecordPersistencyId - 1;
				if (prevLogRecordPersistencyId >= 0 && prevLogRecordPersistencyId < logRecordsPersistency.getLength()) {
					return logRecordsPersistency.getLogRecordPersistency(prevLogRecordPersistencyId);
				}
			} else {
				int prevLogRecordPersistencyId = logRecordPersistencyId;
				if (prevLogRecordPersistencyId >= 0 && prevLogRecordPersistencyId < logRecordsPersistency.getLength()) {
					return logRecordsPersistency.getLogRecordPersistency(prevLogRecordPersistencyId);
				}
			}
		}

		return null;
	}

	/**
	 * Returns the next record forward, walking groups and blocks by recursion, or null at the end
	 * of data. The cursor is saved first so a failed step into the next block can be undone.
	 */
	protected LogRecordPersistency getNextLogRecordPersistency() {
		
		final Block lastBlock = currentBlock;
		final long lastBlockId = currentBlockId;
		final boolean lastTempBlock = currentBlockTemp;
		final int lastLogRecordsPersistencyId = logRecordsPersistencyId;
		final int lastLogRecordPersistencyId = logRecordPersistencyId; 

		if (currentBlock == null || currentBlock.getBlockId() != currentBlockId) {
			readCurrentBlock(true);
		}

		if (currentBlock == null) {
			return null;
		}

		MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();

		LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);

		if (logRecordsPersistency != null && logRecordPersistencyId < logRecordsPersistency.getLength()) {			
			// Post-increment: with a group of length 3 and index 2, record 2 is returned and the
			// index is left at 3.
			LogRecordPersistency logRecordPersistency = logRecordsPersistency.getLogRecordPersistency(logRecordPersistencyId++);
			
			if (logRecordPersistency != null) {
				logRecordPersistencyUid = logRecordPersistency.getUid();
			}
			
			if (isUpdateActualRefIds()) {
				updateNextIds();
			}
					
			return logRecordPersistency;
		} 
		
		// Group exhausted or missing: move to the next group's start and try again; each empty
		// group costs one recursive call.
		logRecordPersistencyId = 0;
		
		if (logRecordsPersistencyId < multiLogRecordsPersistency.getLength() - 1) {
			logRecordsPersistencyId ++;
			
			return getNextLogRecordPersistency();
		}
		
		logRecordsPersistencyId = 0;

		// get next block
		
		readNextBlock();

		// No next block: the previous block and its temp flag are restored, and the cursor is put
		// one past the last record of the last group. A later call therefore retries the
		// next-block read instead of rereading records.
		if (currentBlock == null) {
			currentBlock = lastBlock;
			currentBlockId = lastBlockId;
			currentBlockTemp = lastTempBlock;
			if (logRecordsPersistency != null) {
				logRecordsPersistencyId = multiLogRecordsPersistency.getLength() - 1;
				logRecordPersistencyId = logRecordsPersistency.getLength();
			} else {
				logRecordsPersistencyId = lastLogRecordsPersistencyId;
				logRecordPersistencyId = lastLogRecordPersistencyId;				
			}
			return null;
		}

		return getNextLogRecordPersistency();
	}

	protected boolean readNextPrevBlock = false; // when true, the next block is actually read when the ids move past the end of the current block
	
	/**
	 * Runs after a forward read when updateActualRefIds is set. Once the record index passes the
	 * end of its group, it moves to the next group's start. At the last group it either reads the
	 * next block or, when a later block exists, only bumps currentBlockId and zeroes both indices,
	 * so that block is loaded by the next read.
	 */
	protected void updateNextIds() {
		
		if (currentBlock == null) {
			return;
		}

		MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();

		LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);

		if (logRecordPersistencyId >= logRecordsPersistency.getLength()) {
			if (logRecordsPersistencyId < multiLogRecordsPersistency.getLength() - 1) {
				logRecordPersistencyId = 0;
				logRecordsPersistencyId ++;
			} else if (readNextPrevBlock) {
				readNextBlock();
			} else {
				long maxBlockId = logDataManager.getLastBlockId();			
				if (currentBlockId < maxBlockId) { // set the ids values of the next block to avoid reading actual next block				
					currentBlockId ++;			
					logRecordsPersistencyId = 0;
					logRecordPersistencyId = 0;						
				}
			}
		} 

		
	}

	
	/**
	 * Backward counterpart of updateNextIds. It resolves the MAX_VALUE sentinels against the
	 * loaded block. When the record index is at the group start, it moves towards the previous
	 * group, or, at the first group, reads the previous block and points past the last record of
	 * that block's last group.
	 */
	protected void updatePreviousIds() {
		
		if (currentBlock == null) {
			return;
		}
	
		MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();
		
		if (logRecordsPersistencyId == Integer.MAX_VALUE) {
			logRecordsPersistencyId = multiLogRecordsPersistency.getLength() - 1;
		}

		LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);

		if (logRecordsPersistency != null && logRecordPersistencyId == Integer.MAX_VALUE) {
			logRecordPersistencyId = logRecordsPersistency.getLength();
		}

		if (logRecordPersistencyId <= 0) {

			logRecordPersistencyId = Integer.MAX_VALUE;

			if (logRecordsPersistencyId > 0) {
				logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId--);
				if (logRecordsPersistency != null) {
					logRecordPersistencyId = logRecordsPersistency.getLength();
				}
			} else {
				logRecordsPersistencyId = Integer.MAX_VALUE;
				
				readPreviousBlock();
				
				if (currentBlock != null) {
					multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();
					logRecordsPersistencyId = multiLogRecordsPersistency.getLength() - 1;
					logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);

					if (logRecordsPersistency != null) {
						logRecordPersistencyId = logRecordsPersistency.getLength();
					}	
				}								
			}
		} 
		
	}
	
	

	/**
	 * Returns the record before the cursor, or null at the start of data. MAX_VALUE sentinels are
	 * resolved once the block is loaded, and groups and blocks are walked back by recursion.
	 */
	protected LogRecordPersistency getPreviousLogRecordPersistency() {
		
		final Block lastBlock = currentBlock;
		final long lastBlockId = currentBlockId;

		if (currentBlock == null || currentBlock.getBlockId() != currentBlockId) {
			readCurrentBlock(false);
		}

		if (currentBlock == null) {
			return null;
		}

		MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();

		if (logRecordsPersistencyId == Integer.MAX_VALUE) {
			logRecordsPersistencyId = multiLogRecordsPersistency.getLength() - 1;
		}

		LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);

		if (logRecordsPersistency != null && logRecordPersistencyId == Integer.MAX_VALUE) {
			logRecordPersistencyId = logRecordsPersistency.getLength();
		}

		if (logRecordsPersistency != null && logRecordPersistencyId > 0) {			
			// Pre-decrement: index 3 returns record 2 and leaves the index at 2, so the next
			// reference points at the record returned.
			LogRecordPersistency logRecordPersistency = logRecordsPersistency.getLogRecordPersistency(--logRecordPersistencyId);
			
			if (logRecordPersistency != null) {
				logRecordPersistencyUid = logRecordPersistency.getUid();
			}
			
			return logRecordPersistency;
		} 
		
		// The sentinel makes the recursive call start at the end of the previous group, once
		// resolved against that group's length.
		logRecordPersistencyId = Integer.MAX_VALUE;
		
		if (logRecordsPersistencyId > 0) {
			logRecordsPersistencyId --;
			return getPreviousLogRecordPersistency();
		}
		
		logRecordsPersistencyId = Integer.MAX_VALUE;

		// get previous block

		readPreviousBlock();

		// No previous block: the earlier block is restored with the cursor at its very start, so
		// another backward call tries the previous block again.
		if (currentBlock == null) {
			currentBlock = lastBlock;
			currentBlockId = lastBlockId;
			logRecordsPersistencyId = 0;
			logRecordPersistencyId = 0;
			return null;
		}

		return getPreviousLogRecordPersistency();
	}


	/**
	 * Asks the manager for the block after currentBlockId. A temp block is never read past: the
	 * response stays null and currentBlock becomes null, which the caller treats as end of data.
	 * updatePosition must run before updateBlockId, since it compares the new block's id with the
	 * old cursor.
	 */
	protected void readNextBlock() {
		final ZalmerioFileReadRequest request = createReadRequest(true);
		request.setNextBlock();
		request.setBlockId(currentBlockId);

		ZalmerioFileReadResponse response = currentBlockTemp ? null : logDataManager.readBlock(request); 
		
		Block responseBlock = null;
		
		if (response != null) {
			
			if (retryRequestUponFailure && response.isError()) {
				response = retryRequest(response, true, request);
			}
			
			if (response != null) {
				final List<Block> blocks = response.getBlocks();	

				if (blocks != null && blocks.size() == 1) { // expected only one block when reading next block info
					responseBlock = blocks.get(0);
					
					// The temp flag is only taken from keep-open requests; otherwise it keeps its
					// earlier value.
					if (request.isKeepOpen() && responseBlock != null) {
						currentBlockTemp = response.isTempBlock();
					}					
				}
			}			
		}
		
		if (isPatternValidationMode()) {
			previousBlock = currentBlock; // update the previousBlock field with the current block content
		}
		
		currentBlock = responseBlock;
		updatePosition(true);
		updateBlockId();

	}



	/**
	 * Re-reads the block at the cursor. When the answered block's id differs from the requested
	 * one, updatePosition moves the indices to its start (later block) or end (earlier block).
	 */
	protected void readCurrentBlock(boolean forward) {
		final ZalmerioFileReadRequest request = createReadRequest(forward);
		request.setBlockId(currentBlockId);

		ZalmerioFileReadResponse response = logDataManager.readBlock(request); 
		
		Block responseBlock = null;
		
		if (response != null) {
			
			if (retryRequestUponFailure && response.isError()) {
				response = retryRequest(response, forward, request);
			}
			
			if (response != null) {
				final List<Block> blocks = response.getBlocks();	

				if (blocks != null && blocks.size() == 1) { // expected only one block when reading current block info
					responseBlock = blocks.get(0);
				}
			}			
		}
		
		if (isPatternValidationMode()) {
			previousBlock = currentBlock; // update the previousBlock field with the current block content
		}

		// A block read at the cursor is never treated as temporary.
		currentBlockTemp = false;
		currentBlock = responseBlock;
		
		updatePosition(forward);
		updateBlockId();
	}





	/**
	 * Same as readNextBlock towards lower ids, but without the temp check and without updating
	 * previousBlock.
	 */
	protected void readPreviousBlock() {
		final ZalmerioFileReadRequest request = createReadRequest(false);
		request.setPreviousBlock();
		request.setBlockId(currentBlockId);

		ZalmerioFileReadResponse response = logDataManager.readBlock(request); 
		
		Block responseBlock = null;
		
		if (response != null) {
			
			if (retryRequestUponFailure && response.isError()) {
				response = retryRequest(response, false, request);
			}
			
			if (response != null) {
				final List<Block> blocks = response.getBlocks();	

				if (blocks != null && blocks.size() == 1) { // expected only one block when reading previous block info					
					responseBlock = blocks.get(0);		
				}
			}			
		}

		currentBlockTemp = false;
		currentBlock = responseBlock;
		
		updatePosition(false);
		updateBlockId();
	}


	/**
	 * Every request carries the date filter and the log's time zone. Only view modes 3, 6 and 7
	 * set keep-open and pass the mode, which is what lets readNextBlock take the temp flag.
	 */
	protected ZalmerioFileReadRequest createReadRequest(boolean forward) {
		ZalmerioFileReadRequest request = new ZalmerioFileReadRequest();
		request.setDateFilter(dateFilter);

		request.setForward(forward);

		final int dataViewMode = getDataViewMode();
		
		if (dataViewMode == 6 || dataViewMode == 3 || dataViewMode == 7) {
			request.setKeepOpen(true);
			request.setDataViewMode(dataViewMode);
		}

		request.setRuntimeTimeZone(lbmTimeZone);

		return request;
	}

	/**
	 * Works on the shared cursor. On an unexpected EOF it first retries the same block once with
	 * the retry flag. Otherwise, or if that fails, it steps the block id up to
	 * numberOfRetriesByFailure times. Forward steps go up by one, or to the block after a missing
	 * or overrun file; backward steps go down by one. Indices are reset to the block's start or
	 * MAX_VALUE end. Example: forward from block 5 with other errors tries 6, 7, 8 and onward. The
	 * first error-free response wins; otherwise the last one is returned.
	 */
	protected ZalmerioFileReadResponse retryRequest(ZalmerioFileReadResponse response, boolean forward, ZalmerioFileReadRequest originalRequest) {
		if (response != null && numberOfRetriesByFailure > 0) {

			if (response.isUnexpectedEOFExecption()) {
				final ZalmerioFileReadRequest r = createReadRequest(forward);

				r.setRetry(true);

				if (originalRequest != null) {
					r.setFetchType(originalRequest.getFetchType());
				}

				r.setBlockId(currentBlockId);
				response = logDataManager.readBlock(r);

				if (response != null && !response.isError()) {
					return response;
				}
			}

			for (int i=0; i<numberOfRetriesByFailure; i++) {
				if (forward) {

					if (response != null && (response.isFileNotFoundError() || response.isPositionExceedsFilesLengthError())) {
						final File missingFile = response.getErrorFile();
						FileDataPosition fileDataPosition = null;
						
						fileDataPosition = logDataManager.getNextFileDataInfo(missingFile.getName());							
		
						// Null means no file follows the missing one, so stepping stops with no
						// response.
						if (fileDataPosition == null) {
							return null;
						}
		
						currentBlockId = fileDataPosition.getBlockId();
					} else {
						currentBlockId ++;
					}
					
					logRecordsPersistencyId = 0;
					logRecordPersistencyId = 0;
				} else {
					currentBlockId --;
					logRecordsPersistencyId = Integer.MAX_VALUE;
					logRecordPersistencyId = Integer.MAX_VALUE;
				}

				final ZalmerioFileReadRequest r = createReadRequest(forward); 

				if (originalRequest != null) {
					r.setFetchType(originalRequest.getFetchType());
				}

				r.setBlockId(currentBlockId);
				response = logDataManager.readBlock(r);

				if (response != null && !response.isError()) {
					return response;
				}
			}

			return response;
		}

		return response;
	}


	
	/**
	 * Only adjusts when a block is loaded and the cursor had an id. A forward read that landed on
	 * a higher block starts at its first record. A backward read that landed on a lower block
	 * starts past the last record of its last group, since backward reading pre-decrements.
	 */
	protected void updatePosition(boolean forward) {
		
		if (currentBlock != null && currentBlockId != -1) {

			if (forward) {			
				if (currentBlock.getBlockId() > currentBlockId) {
					logRecordsPersistencyId = 0;
					logRecordPersistencyId = 0;
				}
			} else if (currentBlock.getBlockId() < currentBlockId) {
				MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();

				if (multiLogRecordsPersistency.getLength() > 0) {
					logRecordsPersistencyId = multiLogRecordsPersistency.getLength() - 1;
					LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);
					if (logRecordsPersistency.getLength() > 0) {
						logRecordPersistencyId = logRecordsPersistency.getLength(); // not decreasing here !
					}
				}

			}
		}
		
		
	}


	/**
	 * Unlike nextLogResult, the reference is taken after the move, where backward reading leaves
	 * the index on the record returned.
	 */
	public LogDataSourceResult prevLogResult() throws Exception {
		LogDataSourceResult result = null;
		
		LogRecordPersistency logRecordPersistency = null;
		
		if (isPatternValidationMode()) { // in pattern validation mode each line of a record is returned separately

			// Steps back through the lines of the current record; once the first line has been
			// returned, the previous record is read and walked from its last line.
			if (lines != null && currentLine > 0) {
				
				logRecordPersistency = getCurrentLogRecordPersistency(false);
				currentLine --;				
				
			} else  {
				logRecordPersistency = getPreviousLogRecordPersistency();
				
				if (logRecordPersistency != null) {
					final String data = logRecordPersistency.getData();
					
					if (data != null) {
						lines = data.split("[\\n\\r]");
						currentLine = lines.length - 1;						
					}
				}
				
			}
			
		
		} else {
			logRecordPersistency = getPreviousLogRecordPersistency();			
		}


		if (logRecordPersistency != null) {
			DataReference ref = createDataReference();
			result = createLogDataSourceResult(logRecordPersistency, ref);
		}

		return result;
	}

	/**
	 * In pattern validation mode the value is the current line. Otherwise up to two trailing CR or
	 * LF characters are stripped, so abc followed by CRLF becomes abc.
	 */
	protected LogDataSourceResult createLogDataSourceResult(LogRecordPersistency logRecordPersistency, DataReference ref) {
		
		String data = logRecordPersistency.getData();
		
		if (isPatternValidationMode() && lines != null && currentLine >= 0 && currentLine < lines.length) {
			data = lines[currentLine];
		} else if (data != null && data.length() > 0) { 
			//remove up to two trailing new line chars if exist				
			char lastChar = data.charAt(data.length() - 1);
	
			if (lastChar == '\n' || lastChar == '\r') {
				data = data.substring(0, data.length() - 1);
			}
	
			if (data.length() > 0) {
				lastChar = data.charAt(data.length() - 1);
		
				if (lastChar == '\n' || lastChar == '\r') {
					data = data.substring(0, data.length() - 1);
				}
			}
		}

		LogDataSourceResult result = new LogDataSourceResult();
		result.setValue(data);
		result.setDataReference(ref);
		result.setID(getID());

		// Positions are uid offsets: uid 150 with minUid 100 and maxUid 300 gives position 50 of
		// length 200.
		if (maxUid != 0) {
			long uid = logRecordPersistency.getUid();
			long position = uid - minUid;
			long currSize = maxUid - minUid;

			result.setPosition(position);
			result.setLength(currSize);
			result.setTotalLength(currSize);
			result.setTotalPosition(position);
		}

		final long date = logRecordPersistency.getDate();

		// Dates of 0 or below are treated as absent and leave the result's dates unset.
		if (date > 0) {
			result.setDate(date);
			result.setSourceDate(date);
			result.setSourceLastModified(date);
		}

		if (currentBlockLastModified != -1) {
			result.setReadTime(currentBlockLastModified);
		}

		DataExpressionsPersistency expressionsPersistency = logRecordPersistency.getExpressionsPersistency();

		if (expressionsPersistency != null) {
			DataExpressionPersistency [] expressionPersistencies = expressionsPersistency.getExpressionPersisetencies();
			
			if (expressionPersistencies != null && expressionPersistencies.length > 0) {				
				for (int i=0; i<expressionPersistencies.length; i++) {		
					// Null entries are skipped; each present one adds its column's computed value
					// to the result.
					if (expressionPersistencies[i] != null) {
						result.addDataTransformerValue(expressionPersistencies[i].getColumnId(), expressionPersistencies[i].getExpressionValue());
					}
				}								
			}
		}
		
		result.setSourceKey(logRecordPersistency.getFullSourceKey());
		
		// Only whole records are flagged as full results; single lines in pattern validation mode
		// are not.
		if (!isPatternValidationMode()) {
			result.setFullRecordResult(true);
		}
		
		return result;
	}


	/**
	 * Only moves the cursor. The loaded block is kept when it is already the referenced one;
	 * otherwise block metadata is reset and the block is read on the next call. Also marks the
	 * source as positioned, so the first update does not send it to the start.
	 */
	public void goToByRef(DataReference ref) throws Exception {
		final StoreFileDataReference storeDataRef = (StoreFileDataReference)ref;

		if (currentBlock == null || this.currentBlockId != storeDataRef.getBlockId()) {
			currentBlockId = storeDataRef.getBlockId();
			currentBlockTemp = false;
			currentBlockLbmDataVersion = -1;
			currentBlockLastModified = -1;
		}

		logRecordsPersistencyId = storeDataRef.getInternalBlockId();
		logRecordPersistencyId = storeDataRef.getEventId();

		updated = true;
	}




	/**
	 * Syncs the cursor's block id to the block actually loaded. Version and last-modified time are
	 * taken only when the header is a MultiLogBlockHeader; other headers leave both unchanged.
	 */
	protected void updateBlockId() {		
		if (currentBlock != null) {			
			currentBlockId = currentBlock.getBlockId();
			BlockHeader header = currentBlock.getHeader();
			if (header instanceof MultiLogBlockHeader) {				
				currentBlockLbmDataVersion = ((MultiLogBlockHeader)header).getLbmDataVersion();
				currentBlockLastModified = header.getLastModified();
			}
		}
	}

	
	public DataReference getRef() throws Exception {
		return createDataReference();
	}


	@Override
	public boolean hasReferenceByTime() {
		return true;
	}


	/**
	 * Maps a date range to store references: the first matching block's start and the last
	 * matching block's end (given by MAX_VALUE sentinels), each paired with that block's start or
	 * end time. A missing bound is passed as -1, and no matching block gives null.
	 */
	public DataReferenceWrapper[] getReferencesByTime(DateFilter filter, boolean forward) {
		Date minDate = filter.getMinDate();
		Date maxDate = filter.getMaxDate();
		
		long minTime = minDate != null ? minDate.getTime() : -1;
		long maxTime = maxDate != null ? maxDate.getTime() : -1;
		
		final List<FileBlockInfo> fileBlockInfosByTime = logDataManager.getFileBlockInfosByTime(minTime, maxTime, false);
		
		if (fileBlockInfosByTime != null && fileBlockInfosByTime.size() > 0) {
			
			FileBlockInfo fromFileBlockInfo = fileBlockInfosByTime.get(0);
			FileBlockInfo toFileBlockInfo = fileBlockInfosByTime.get(fileBlockInfosByTime.size() - 1);
			
			DataReference fromDataRef = createDataRefFromFileBlockInfo(fromFileBlockInfo, true);
			long fromTime = fromFileBlockInfo.getStartTime();

			DataReference toDataRef = createDataRefFromFileBlockInfo(toFileBlockInfo, false);
			long toTime = toFileBlockInfo.getEndTime();
			
			DataReferenceWrapper fromWrapper = new DataReferenceWrapper(fromDataRef, new Date(fromTime));
			DataReferenceWrapper toWrapper = new DataReferenceWrapper(toDataRef, new Date(toTime));

			return new DataReferenceWrapper[] {fromWrapper, toWrapper};
		}
		
		return null;
	}


	protected StoreFileDataReference createDataRefFromFileBlockInfo(FileBlockInfo fileBlockInfo, boolean start) {
		StoreFileDataReference storeDataRef = new StoreFileDataReference();
		storeDataRef.setBlockId(fileBlockInfo.getBlockId());
		if (start) {
			storeDataRef.setInternalBlockId(0);
			storeDataRef.setEventId(0);
		} else {
			storeDataRef.setInternalBlockId(Integer.MAX_VALUE);
			storeDataRef.setEventId(Integer.MAX_VALUE);			
		}
		
		return storeDataRef;
	}
	
	
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		return null;
	}



	/**
	 * Puts the cursor before the first record of the first block and drops pattern-validation
	 * state. The loaded block is kept and re-read only when its id differs from the first block
	 * id.
	 */
	public void goStart() throws Exception {
		currentBlockId = logDataManager.getFirstBlockId();
		currentBlockTemp = false;
		currentBlockLbmDataVersion = -1;
		currentBlockLastModified = -1;
		logRecordsPersistencyId = 0;
		logRecordPersistencyId = 0;
		logDataManager.reset();
		previousBlock = null;
		lines = null;
		currentLine = 0;
	}


	/**
	 * Moves the cursor past the last stored record, so backward reading returns that record first.
	 */
	public void goEnd() throws Exception {		
		FileDataPosition lastDataPosition = logDataManager.getLastDataPosition();

		if (lastDataPosition != null) {
			// The loaded block is dropped only when the store's end has moved since the previous
			// goEnd.
			if (previousLastDataPosition == null || !previousLastDataPosition.equals(lastDataPosition)) {
				currentBlock = null;
			}
			if (lastDataPosition.getBlockId() != -1 && lastDataPosition.getInnerBlockId() != -1 && lastDataPosition.getDataId() != -1) {
				currentBlockId = lastDataPosition.getBlockId();
				currentBlockTemp = false;
				logRecordsPersistencyId = lastDataPosition.getInnerBlockId();
				if (logRecordsPersistencyId == -1) {
					logRecordsPersistencyId = Integer.MAX_VALUE;
				}
				// One past the last data id, since backward reading pre-decrements: data id 9
				// gives index 10, and record 9 is returned first.
				logRecordPersistencyId = lastDataPosition.getDataId()+1;
				if (logRecordPersistencyId == -1) {
					logRecordPersistencyId = Integer.MAX_VALUE;
				}
			} else {
				// Any unknown part of the position falls back to the last block, with both indices
				// as MAX_VALUE sentinels.
				currentBlockId = logDataManager.getLastBlockId();
				logRecordsPersistencyId = Integer.MAX_VALUE;
				logRecordPersistencyId = Integer.MAX_VALUE;
			}
		} else {
			currentBlockId = logDataManager.getLastBlockId();
			currentBlockTemp = false;
			logRecordsPersistencyId = Integer.MAX_VALUE;
			logRecordPersistencyId = Integer.MAX_VALUE;
		}
		
		previousLastDataPosition = lastDataPosition;
		
		currentBlockLbmDataVersion = -1;
		currentBlockLastModified = -1;
		logDataManager.reset();
		previousBlock = null;
		lines = null;
		currentLine = 0;
	}


	public DataCommit getLastDataCommit() {
		return logDataManager.getLastDataCommit();
	}
	

	@Override
	public Comparator getDataRefComparator() {
		return STORE_DATA_SOURCE_COMPARATOR;
	}

	
	/**
	 * Returns the store directory's entries, or an empty array when the directory does not exist.
	 */
	public File[] getDataAsFiles() {
		final File directory = logDataManager.getReader().getDirectory();
		
		if (directory.exists()) {
			return directory.listFiles();
		}
		
		return new File[0];
	}


	public DataReferenceBuilder getDataReferenceBuilder() {
		return null;
	}


	public JobStatus getJobStatus() {
		return null;
	}


	public long getSize() {
		return logDataManager.getSize();
	}


	@Override
	protected String getInstanceKey() {
		return "SDS";
	}


	public String getID() {
		return "Store Data";
	}


	public String getName() {
		return "Store Data Source";
	}


	/**
	 * Drops loaded and cached blocks. The cursor ids stay, so the next read fetches the block at
	 * the same position again.
	 */
	public void clear() {
		blocksCache = null;
		currentBlock = null;
		previousBlock = null;
	}


	/**
	 * Like clear, and also releases the data manager and drops the reference to it.
	 */
	public void dispose() {
		blocksCache = null;
		currentBlock = null;
		previousBlock = null;		
		if (logDataManager != null) {
			logDataManager.release();
			logDataManager = null;
		}
	}






	/**
	 * True only when the cursor is on the last store file's highest block, on its last group, and
	 * at or past its last record index.
	 */
	public boolean isEndOfData() {
		StoreFileInfo lastStoreFileInfo = logDataManager.getLastStoreFileInfo();
		if (lastStoreFileInfo != null) {
			final long lastBlock = lastStoreFileInfo.getMaxBlock();
			if (currentBlockId == lastBlock) {
				final MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)currentBlock.getData();

				if (logRecordsPersistencyId >= multiLogRecordsPersistency.getLength() - 1) {
					LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(logRecordsPersistencyId);

					if (logRecordsPersistency != null && logRecordPersistencyId >= logRecordsPersistency.getLength() - 1) {
						return true;
					}
				}
			}
		}

		return false;
	}


	public String getLbmId() {
		return lbmId;
	}


	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}


	public int getCurrentLbmDataVersion() {
		return currentLbmDataVersion;
	}


	public void setCurrentLbmDataVersion(int currentLbmDataVersion) {
		this.currentLbmDataVersion = currentLbmDataVersion;
	}

	public LogDataManager getLogDataManager() {
		return logDataManager;
	}

	public void setLogDataManager(LogDataManager logDataManager) {
		this.logDataManager = logDataManager;
	}

	public TimeZone getLbmTimeZone() {
		return lbmTimeZone;
	}

	public void setLbmTimeZone(TimeZone lbmTimeZone) {
		this.lbmTimeZone = lbmTimeZone;
	}

	public boolean isForwardReading() {
		return forwardReading;
	}

	public void setForwardReading(boolean forwardReading) {
		this.forwardReading = forwardReading;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	/**
	 * Returns the block at blockPosition and advances; when the window is used up it is shifted
	 * forward first.
	 */
	protected Block getNextBlock() {
		if (blockPosition >= NUMBER_OF_CACHED_BLOCKS) {
			System.out.println("updating cache");
			updateBlocksCache();
		}

		return blocksCache[blockPosition++]; 
	}

	/**
	 * Steps back and returns that slot; at position 0 the window is shifted backward first.
	 */
	protected Block getPrevBlock() {
		if (blockPosition <= 0) {
			System.out.println("updating cache");
			updateBlocksCache();
		}

		return blocksCache[--blockPosition]; 
	}

	/**
	 * Shifts the two-slot window: by both slots when reading forward or in view modes 6 and 7,
	 * otherwise by one. Moving next keeps the slots past the shift and appends new Block objects;
	 * moving back keeps the first slots and prepends new ones. Example backward at position 0:
	 * slot 0 moves to slot 1, a new block fills slot 0 and the position becomes 1, so getPrevBlock
	 * returns the new block.
	 */
	protected void updateBlocksCache() {
		final boolean forward = forwardReading || getDataViewMode() == 6 || getDataViewMode() == 7;

		int numberOfBlocksToRead = 0;

		if (forward) {
			numberOfBlocksToRead = NUMBER_OF_CACHED_BLOCKS;
		} else {
			numberOfBlocksToRead = 1;

			if (numberOfBlocksToRead == 0) {
				numberOfBlocksToRead = 1;
			}
		}

		// A position of 1 or more means the caller ran off the end; 0 means it ran off the start.
		final boolean readNext = blockPosition >= 1;
		Block block = null;

		final LinkedList<Block> blocks = new LinkedList<Block>();

		if (readNext) {
			for (int i=numberOfBlocksToRead; i<NUMBER_OF_CACHED_BLOCKS; i++) {
				blocks.add(blocksCache[i]);
			}
		} else {
			for (int i=0; i<numberOfBlocksToRead; i++) {
				blocks.add(blocksCache[i]);
			}			
		}

		for (int i=0; i<numberOfBlocksToRead; i++) {
			if (readNext) {
				block = new Block();
				if (block != null) {
					blocks.add(block);
				} else {
					break;
				}
			} else {
				block = new Block();
				if (block != null) {
					blocks.addFirst(block);
				} else {
					break;
				}			
			}
		}

		final Block [] tmp = new Block[NUMBER_OF_CACHED_BLOCKS];

		if (readNext) {
			blockPosition -= numberOfBlocksToRead;

			for (int i=0; i<blocks.size(); i++) {
				tmp[i] = blocks.get(i);
			}

		} else {
			blockPosition += numberOfBlocksToRead;

			for (int i=blocks.size()-1; i>=0; i--) {
				tmp[i] = blocks.get(i);
			}			
		}

		blocksCache = tmp;
	}



	// checks whether ref2 immediately follows ref1, within a block or across a block boundary


	public boolean dataRefsSequential(StoreFileDataReference ref1, StoreFileDataReference ref2) {		
		final long blockId1 = ref1.getBlockId();
		final int internalBlockId1 = ref1.getInternalBlockId();
		final int eventId1 = ref1.getEventId();

		final long blockId2 = ref2.getBlockId();
		final int internalBlockId2 = ref2.getInternalBlockId();
		final int eventId2 = ref2.getEventId();

		// Across a block boundary: ref1 must be on or past the last record of the previous block's
		// last group, and ref2 at the first group's record 0 or 1. Without a previousBlock the
		// answer is false.
		if (blockId1 == blockId2 - 1) {
			if (previousBlock != null) {
				final int[] prevBlockMaxPositions = getBlockMaxPositions(previousBlock);
				
				if (prevBlockMaxPositions != null && prevBlockMaxPositions.length == 2) {
					return internalBlockId1 == prevBlockMaxPositions[0] && eventId1>= prevBlockMaxPositions[1] && internalBlockId2 == 0 && (eventId2 == 0 || eventId2 == 1);
				}
			}
		} else if (blockId1 == blockId2) {

			// Across groups in one block: ref1 must be on or past its group's last record, checked
			// in whichever loaded block has ref1's id, and ref2 must be on record 0 or 1.
			if (internalBlockId1 == internalBlockId2 - 1) {
				if (currentBlock != null) {		
					Block block = currentBlock.getBlockId() == blockId1 ? currentBlock : previousBlock;

					final int[] currBlockMaxPositions = getBlockMaxPositions(block, internalBlockId1);

					if (currBlockMaxPositions != null && currBlockMaxPositions.length == 2) {
						return eventId1 >= currBlockMaxPositions[1] && (eventId2 == 0 || eventId2 == 1);							
					}

				}
			} else if (internalBlockId1 == internalBlockId2) {
				// Same group: the event ids must differ by exactly one.
				return eventId1 == eventId2 - 1;
			}
		}

		return false;

	}



	protected int[] getBlockMaxPositions(Block block) {
		return getBlockMaxPositions(block, -1);
	}

	/**
	 * Returns the group index and its last record index, so a group of 4 records gives record
	 * index 3. An internalBlockId of -1 picks the last group; an empty block or group gives -1 for
	 * both, and a null block gives null.
	 */
	protected int[] getBlockMaxPositions(Block block, int internalBlockId) {
		if (block != null) {
			final MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)block.getData();
			final int innerBlocksLength = multiLogRecordsPersistency.getLength();

			if (innerBlocksLength > 0) {
				if (internalBlockId == -1) {
					internalBlockId = innerBlocksLength - 1;
				}

				LogRecordsPersistency logRecordsPersistency = (LogRecordsPersistency)multiLogRecordsPersistency.getPersistable(internalBlockId);
				if (logRecordsPersistency != null) {
					
					final int eventsLength = logRecordsPersistency.getLength();

					if (eventsLength > 0) {
						final int maxEventId = eventsLength - 1;
						
						return new int[]{internalBlockId, maxEventId};
					}
				}
			}

			return new int[]{-1, -1};
		}


		return null;
	}


	/**
	 * Returns the uid offset of dataRef's record from minUid, or from maxUid when getDiffFromMax is
	 * set, and -1 when no uid range is known or no record is found. The cursor is moved to dataRef
	 * and back to its own reference afterwards when that reference differed from dataRef.
	 */
	public long getRefPosition(StoreFileDataReference dataRef, boolean getDiffFromMax) {		
		if (dataRef != null && maxUid != 0) {
			
			StoreFileDataReference currRef = null;
			
			boolean needToResetRef = false;
			
			try {
				currRef = (StoreFileDataReference)getRef();
								
				if (currRef != null) {
					final Comparator comp = getDataRefComparator();
					
					// Moves only when the cursor is elsewhere, so the finally block restores it
					// only in that case.
					if (comp != null && comp.compare(currRef, dataRef) != 0) {
						needToResetRef = true;
						goToByRef(dataRef);
					}		
				}

				// With forward semantics this reads the record just before the cursor's record
				// index.
				final LogRecordPersistency logRecordPersistency = getCurrentLogRecordPersistency(true);

				if (logRecordPersistency != null) {				
					final long uid = logRecordPersistency.getUid();

					return getDiffFromMax ? maxUid - uid : uid - minUid;
				}
			} catch (Exception e) {				
				log.error("Failed to get data store reference", e);
			} finally {
				if (currRef != null && needToResetRef) {
					try {
						goToByRef(currRef);
					} catch (Exception e) {
						log.error("Failed to reset store data source to reference " + currRef.getKey(), e);
					}				
				}
			}
		}

		return -1;
	}


	/**
	 * Whole-record mode forces single results; pattern validation mode does not.
	 */
	public boolean forceSingleDsResultMode() {
		return !isPatternValidationMode();
	}

	public String getConsumerDescription() {
		return getConsumerDescription(getLbmId());
	}

	/**
	 * Takes the date filter out of the query's filter; it is sent with every later block read.
	 */
	@Override
	public void updateFromDataQuery(DataQuery dataQuery) {
		setDateFilter(FilterHelper.getDateFilter(dataQuery.getFilter()));
	}
	
	
	public static String getConsumerDescription(String lbmId) {
		return "Store data source for " + lbmId;
	}

	
	public boolean isAllowOnlineDsUsage() {
		return false;
	}


	public long getMinUid() {
		return minUid;
	}

	public void setMinUid(long minUid) {
		this.minUid = minUid;
	}

	
	public long getMaxUid() {
		return maxUid;
	}

	public void setMaxUid(long maxUid) {
		this.maxUid = maxUid;
	}


	public DateFilter getDateFilter() {
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}

	public boolean isUpdateActualRefIds() {
		return updateActualRefIds;
	}

	public void setUpdateActualRefIds(boolean updateActualRefIds) {
		this.updateActualRefIds = updateActualRefIds;
	}

	public String getFilteredColumns() {
		return filteredColumns;
	}

	public void setFilteredColumns(String filteredNamesStr) {
		this.filteredColumns = filteredNamesStr;
	}



	public boolean isPatternValidationMode() {
		return patternValidationMode;
	}


	public void setPatternValidationMode(boolean patternValidationMode) {
		this.patternValidationMode = patternValidationMode;
	}
	
	
	

}
