/*
 * Stores system alerts as blocks in day-named files under the alerts data folder and reads them
 * back through the block file reader, filtering and paging them into a sorted response. Writes and
 * sent-updates go through a caller-supplied file handler; when the configuration reports a
 * cluster, each one first takes a lock file beside the target file and deletes it afterwards.
 * Reads build a new handler from the persistency factory on every call and turn the
 * SystemAlertsFilter into a read request plus an optional block filter. The remaining criteria are
 * then applied to each block in memory. The write methods are synchronized on the repository
 * instance; the read methods are not.
 */
package zalmerio.eye.system.alerts.data;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.file.Block;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileReadRequest;
import zalmerio.eye.data.store.file.ZalmerioFileReadResponse;
import zalmerio.eye.data.store.file.ZalmerioFileReader;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsComparator;
import zalmerio.eye.system.alerts.SystemAlertsFilter;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class SystemAlertsRepository
{

	private static final Logger log = Logger.getLogger(SystemAlertsRepository.class);
	public static final String SYSTEM_ALERTS_FILES_FOLDER = SystemAlertsManager.SYSTEM_ALERTS_FOLDER + "data/";
	public static final String SYSTEM_ALERTS_SENT_FILE_NAME = "systemAlerts.saf";

	/**
	 * Shared date formatter for the daily file name prefix; its only caller here is
	 * getSystemAlertsStoreFile, reached from storeAlert.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Default filter used by the no-argument getSystemAlerts(); it is null when the no-argument
	 * constructor is used.
	 */
	private SystemAlertsFilter filter;

	/**
	 * Reused across reads; its reverse flag is set from the filter just before each sort.
	 */
	private SystemAlertsComparator comparator = new SystemAlertsComparator();

	public SystemAlertsRepository()
	{
		this(null);
	}

	public SystemAlertsRepository(SystemAlertsFilter filter)
	{
		this.filter = filter;
	}

	/**
	 * Appends the alert to today's store file through the given handler. It returns without
	 * writing if the handler is null, and in cluster mode also when the lock file cannot be
	 * created. Write errors are logged and not rethrown, so the caller cannot tell a failed store
	 * from a successful one.
	 */
	public synchronized void storeAlert(SystemAlert systemAlert, ZalmeRioSystemAlertFileHandler fileHandler, boolean commitAfterWrite)
	{

		File storeFile = getSystemAlertsStoreFile(systemAlert);
		if (storeFile == null || fileHandler == null)
		{
			return;
		}

		// The lock is a sibling file named by appending ".lck" to the absolute store path, so each
		// daily file has its own lock.
		String lockFile = storeFile.getAbsolutePath() + ".lck";
		ZalmerioFileLock zalmerioFileLock = null;
		if (Configuration.getInstance().isCluster())
		{
			try
			{
				zalmerioFileLock = new ZalmerioFileLock(lockFile);
				if (!zalmerioFileLock.createFileLock())
				{

					zalmerioFileLock.releaseFileLock();
					return;
				}
			} catch (Exception e)
			{
				log.error("Failed to created lock file " + lockFile, e);
				return;
			}
		}

		try
		{
			// The alert is wrapped as the block payload, and commitAfterWrite is passed through
			// unchanged to the handler.
			SystemAlertDataPersistable persistable = new SystemAlertDataPersistable(systemAlert);

			FileHandlerRequest fileHandlerRequest = new FileHandlerRequest();
			fileHandlerRequest.setFileName(storeFile.getName());
			fileHandlerRequest.setData(persistable);
			fileHandlerRequest.setCommitAfterWrite(commitAfterWrite);

			fileHandler.writePersistableData(fileHandlerRequest);

		} catch (Exception e)
		{
			log.error("Failed to store system alert in file " + storeFile, e);
		} finally
		{
			// Cleanup runs only when a lock was taken. After release the lock file is deleted, and
			// a failed deletion is detected by the file still existing and is only logged.
			if (zalmerioFileLock != null)
			{
				zalmerioFileLock.releaseFileLock();
				File f = new File(lockFile);
				try
				{
					FileUtil.deleteFile(f);
				} catch (IOException e)
				{
				}

				if (f.exists())
				{
					log.error("Failed to delete lock file " + lockFile);
				}
			}
		}

	}

	/**
	 * Marks a stored alert as sent at the given timestamp. The alert id is its block id, which is
	 * looked up in the handler's store files info to find the file holding it. A missing handler
	 * or missing info returns quietly, while an unknown id is logged. Locking and cleanup follow
	 * the same scheme as storeAlert.
	 */
	public synchronized void updateSystemAlertSent(SystemAlert systemAlert, long sentTimestamp, ZalmeRioSystemAlertFileHandler fileHandler)
	{

		if (fileHandler == null || fileHandler.getFilesInfo() == null || fileHandler.getFilesInfo().getStoreFilesInfo() == null)
		{
			return;
		}
		StoreFileInfo storeFileInfo = fileHandler.getFilesInfo().getStoreFilesInfo().getStoreFileInfoByBlockId(systemAlert.getId());
		if (storeFileInfo == null)
		{
			log.error("Failed to find store file info of alert " + systemAlert.getId());
			return;
		}
		// The file is resolved in the handler's own directory rather than in the folder used for
		// new writes.
		File storeFile = new File(fileHandler.getDirectory(), storeFileInfo.getFileName());

		String lockFile = storeFile.getAbsolutePath() + ".lck";
		ZalmerioFileLock zalmerioFileLock = null;
		if (Configuration.getInstance().isCluster())
		{
			try
			{
				zalmerioFileLock = new ZalmerioFileLock(lockFile);
				if (!zalmerioFileLock.createFileLock())
				{

					zalmerioFileLock.releaseFileLock();
					return;
				}
			} catch (Exception e)
			{
				log.error("Failed to created lock file " + lockFile, e);
				return;
			}
		}

		try
		{
			SystemAlertDataPersistable persistable = new SystemAlertDataPersistable(systemAlert);

			SystemAlertFileHandlerRequest fileHandlerRequest = new SystemAlertFileHandlerRequest();
			fileHandlerRequest.setStoreFileInfo(storeFileInfo);
			fileHandlerRequest.setData(persistable);
			fileHandlerRequest.setBlockId(systemAlert.getId());
			fileHandlerRequest.setSentTimestamp(sentTimestamp);

			fileHandler.updateSystemAlertSent(fileHandlerRequest);

		} catch (Exception e)
		{
			log.error("Failed to store system alert in file " + storeFile, e);
		} finally
		{
			if (zalmerioFileLock != null)
			{
				zalmerioFileLock.releaseFileLock();
				File f = new File(lockFile);
				try
				{
					FileUtil.deleteFile(f);
				} catch (IOException e)
				{
				}

				if (f.exists())
				{
					log.error("Failed to delete lock file " + lockFile);
				}
			}
		}

	}

	/**
	 * The name is the current date in yyyyMMdd form, an underscore, then the fixed file name, so
	 * all alerts stored on the same local day share one file; the alert argument does not affect
	 * the name.
	 */
	private File getSystemAlertsStoreFile(SystemAlert systemAlert)
	{

		String dateStr = sdf.format(new Date());
		String fileName = dateStr + "_" + SYSTEM_ALERTS_SENT_FILE_NAME;
		return new File(SYSTEM_ALERTS_FILES_FOLDER, fileName);

	}

	public SystemAlertsRepositoryResponse getSystemAlerts()
	{
		return getSystemAlerts(filter);
	}

	/**
	 * Returns null when the data folder does not exist, when reading throws (the error is logged),
	 * or when no block passes the filters.
	 */
	public SystemAlertsRepositoryResponse getSystemAlerts(SystemAlertsFilter filter)
	{

		SystemAlertsRepositoryResponse response = null;
		File d = new File(SYSTEM_ALERTS_FILES_FOLDER);
		if (d.exists())
		{
			try
			{
				response = getSystemAlerts(filter, SYSTEM_ALERTS_FILES_FOLDER);
			} catch (Exception e)
			{
				log.error("Failed to read system alerts from folder " + d.getAbsolutePath(), e);
			}
		}
		return response;
	}

	/**
	 * A new handler is created and initialised on every call, so each read sees the folder as it
	 * is at that moment.
	 */
	private SystemAlertsRepositoryResponse getSystemAlerts(SystemAlertsFilter filter, String directory)
	{

		FilePersistencyFactory factory = FilePersistencyFactory.getFilePersistencyFactory("SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE");

		ZalmerioFileHandler fileHandler = factory.getZalmerioFileHandler();
		fileHandler.setDirectory(directory);
		fileHandler.setFactory(factory);

		fileHandler.init();

		ZalmerioFileReader reader = new ZalmerioFileReader(new File(SYSTEM_ALERTS_FILES_FOLDER), fileHandler, factory);

		ZalmerioFileReadRequest request = new ZalmerioFileReadRequest();
		// The id, range and count from the filter map directly onto the block read request. Only
		// headers are read unless the filter asks for data.
		request.setBlockId(filter.getAlertId());
		request.setFromBlockId(filter.getFromAlertId());
		request.setToBlockId(filter.getToAlertId());

		int numberOfAlertsToRead = filter.getNumberOfAlerts();
		request.setNumberOfBlocksToRead(numberOfAlertsToRead);
		request.setHeadersOnly(!filter.isReadData());
		// Only one direction is applied, checked in the order next, previous, first, last.
		if (filter.isReadNext())
		{
			request.setNextBlock();
		} else if (filter.isReadPrevious())
		{
			request.setPreviousBlock();
		} else if (filter.isReadFirst())
		{
			request.setFirstBlock();
		} else if (filter.isReadLast())
		{
			request.setLastBlock();
		}

		// Type, need-to-send, sent, policy and date criteria go into a block filter created on
		// first use. A value of -1, null or an empty type set turns a criterion off, and when none
		// is set the request carries no block filter.
		SystemAlertBlockFilter blockFilter = null;
		if (filter.getAlertTypes() != null && filter.getAlertTypes().size() > 0)
		{
			if (blockFilter == null)
			{
				blockFilter = new SystemAlertBlockFilter();
			}
			blockFilter.setAlertTypes(filter.getAlertTypes());
		}
		
		if (filter.getNeedToSend() != -1)
		{
			if (blockFilter == null)
			{
				blockFilter = new SystemAlertBlockFilter();
			}
			blockFilter.setNeedToSend(filter.getNeedToSend());
		}
		if (filter.getSent() != -1)
		{
			if (blockFilter == null)
			{
				blockFilter = new SystemAlertBlockFilter();
			}
			blockFilter.setSent(filter.getSent());
		}

		if (filter.getAlertsPolicyIdInt() != -1)
		{
			if (blockFilter == null)
			{
				blockFilter = new SystemAlertBlockFilter();
			}
			blockFilter.setAlertsPolicyIdInt(filter.getAlertsPolicyIdInt());
		}
		if (filter.getDateFilter() != null)
		{
			if (blockFilter == null)
			{
				blockFilter = new SystemAlertBlockFilter();
			}
			blockFilter.setBlockDateFilter(filter.getDateFilter());
		}

		if (blockFilter != null)
		{
			request.setBlockFilter(blockFilter);
		}

		request.setDataViewMode(6);

		List<SystemAlert> systemAlerts = null;

		long minAlertId = -1;
		long maxAlertId = -1;
		long minAlertTimestamp = -1;
		long maxAlertTimestamp = -1;
		
		int numberOfAlertsRead = 0;

		ZalmerioFileReadResponse blockResponse = null;
		boolean needToRead = true;
		boolean excludeClosedAlerts = filter.isExcludeClosedAlerts();
		boolean excludeIgnoredAlerts = filter.isExcludeIgnoredAlerts();
		SystemAlertsManager systemAlertsManager = SystemAlertsManager.getInstance();
		// The reader does not move the request on, so a further batch is asked for past the blocks
		// read so far: before the lowest when reading backward, after the highest when reading
		// forward. Blocks read before are skipped, and a batch with no new block ends the read.
		boolean readBackward = request.isPreviousBlock() || request.isLastBlock();
		boolean readForward = request.isNextBlock() || request.isFirstBlock();
		long lowestBlockIdRead = -1;
		long highestBlockIdRead = -1;

		// Each pass reads one batch; a null response or a null block list ends the loop.
		while (needToRead && (blockResponse = reader.read(request)) != null)
		{

			List<Block> blocks = blockResponse.getBlocks();
			if (blocks == null)
			{
				needToRead = false;
				continue;
			}
			long blockId;
			int size = blocks.size();
			long latestAlertTimestamp ;
			SystemAlertsPoliciesManager policiesManager = SystemAlertsPoliciesManager.getInstance();
			// Bounds from earlier batches. Example: after a batch with ids 10 to 19, a block 15
			// returned again lies inside 10..19 and is skipped.
			long lowestBefore = lowestBlockIdRead;
			long highestBefore = highestBlockIdRead;
			for (int i = 0; i < size; i++)
			{
				Block block = blocks.get(i);
				blockId = block.getBlockId();
				if (lowestBefore != -1 && blockId >= lowestBefore && blockId <= highestBefore)
				{
					continue;
				}
				lowestBlockIdRead = (lowestBlockIdRead == -1) ? blockId : Math.min(lowestBlockIdRead, blockId);
				highestBlockIdRead = Math.max(highestBlockIdRead, blockId);
				SystemAlertBlockHeader systemAlertHeader = (SystemAlertBlockHeader) block.getHeader();

				// The checks below run after the block is read, so a batch can keep fewer alerts
				// than it has blocks, while skipped blocks still widen the read bounds.
				SystemAlert systemAlert = new SystemAlert(systemAlertHeader.getType(), systemAlertHeader.getKey(), systemAlertHeader.getAlertsPolicyId(),
						systemAlertHeader.getAlertsTemplateId(), systemAlertHeader.getLevel(), systemAlertHeader.getSource(), systemAlertHeader.getMessage());
				systemAlert.setPositive(systemAlertHeader.isPositive());
				systemAlert.setMachineNameUid(systemAlertHeader.getMachineNameUid());
				
				// exclude closed system alerts
				if (excludeClosedAlerts)
				{
					// The alert is dropped when the manager has no latest timestamp (-1) for its
					// type and key.
					if ((latestAlertTimestamp = systemAlertsManager.getLatestAlertTimestamp(systemAlert.getType(), systemAlert.getKey()))== -1)
					{
						continue;
					} 
				}
				// exclude ignored system alerts
				if (excludeIgnoredAlerts)
				{
					if (systemAlertsManager.shouldIgnoreAlert(systemAlert.getType(), systemAlert.getKey()))
					{
						continue;
					} 
				}
				
				// -1 means any level is accepted.
				int level = filter.getLevel();
				if (level != -1 && level != systemAlert.getLevel())
				{
					continue;
				}
				
				// 1 keeps only positive alerts, 0 keeps only non-positive ones
				int positiveType = filter.getPositiveType();
				if (positiveType != -1 )
				{
					if (positiveType == 1 && !systemAlert.isPositive())
					{
						continue;
					}
					else if (positiveType == 0 && systemAlert.isPositive())
					{
						continue;
					}
				}
				
				String subject = systemAlertHeader.getSubject();
				
				Pattern filterSubjectPattern = filter.getSubjectPattern();
				
				// The subject is lowercased before matching, and find() matches anywhere in it, so
				// a pattern with upper-case letters matches only if it was compiled
				// case-insensitive.
				if (filterSubjectPattern == null || filterSubjectPattern.matcher(subject.toLowerCase()).find())
				{
					systemAlert.setId(blockId);
					systemAlert.setCreatedTimestamp(systemAlertHeader.getCreatedTimestamp());
					systemAlert.setSent(systemAlertHeader.isSent());
					systemAlert.setSentTimestamp(systemAlertHeader.getSentTimestamp());
					
					// The policy id stored as an int in the header is mapped back to its string
					// id; when that gives null or empty, the id passed to the constructor is kept.
					String alertsPolicyId = policiesManager.getSystemAlertsPolicyId(systemAlertHeader.getAlertsPolicyIdInt());
					if (alertsPolicyId != null && alertsPolicyId.length() > 0){
						systemAlert.setAlertsPolicyId(alertsPolicyId);
					}
					systemAlert.setSubject(systemAlertHeader.getSubject());
					systemAlert.setSendAlert(systemAlertHeader.isSendAlert());
					systemAlert.setWriteToLog(systemAlertHeader.isWriteToLog());
					systemAlert.setSendEmail(systemAlertHeader.isSendEmail());
					systemAlert.setSendToAdmin(systemAlertHeader.isSendToAdmin());
					systemAlert.setCount(systemAlertHeader.getCount());
					systemAlert.setMinTimestamp(systemAlertHeader.getMinTimestamp());
					systemAlert.setMaxTimestamp(systemAlertHeader.getMaxTimestamp());

					if (filter.isReadData())
					{
						SystemAlertDataPersistable systemAlertDataPersistable = (SystemAlertDataPersistable) block.getData();
						if (systemAlertDataPersistable != null)
						{
							systemAlert.setExtraData(systemAlertDataPersistable.getExtraData());
						}
					}
					if (systemAlerts == null)
					{
						systemAlerts = new ArrayList<SystemAlert>();
					}
					systemAlerts.add(systemAlert);
					numberOfAlertsRead++;
					
					// The id and created-timestamp bounds cover only kept alerts, not skipped
					// blocks; -1 marks a bound that is not yet set.
					if (minAlertId == -1 || minAlertId > blockId)
					{
						minAlertId = blockId;
					}
					if (maxAlertId == -1 || maxAlertId < blockId)
					{
						maxAlertId = blockId;
					}
					
					long createdTimestamp = systemAlert.getCreatedTimestamp();
					if (minAlertTimestamp == -1 || minAlertTimestamp > createdTimestamp)
					{
						minAlertTimestamp = createdTimestamp;
					}
					if (maxAlertTimestamp == -1 || maxAlertTimestamp < createdTimestamp)
					{
						maxAlertTimestamp = createdTimestamp;
					}				
				}
				
			}
			// Paging goes on only for directional reads of more than one alert that still lack
			// alerts and whose last batch added a new block id. Example: asking for 20 with 12
			// kept makes the next request ask for 8 blocks, which may again be filtered down.
			needToRead = numberOfAlertsToRead > 1 && numberOfAlertsRead < numberOfAlertsToRead && (readBackward || readForward)
					&& (lowestBlockIdRead != lowestBefore || highestBlockIdRead != highestBefore);
			if (needToRead)
			{
				if (readBackward)
				{
					request.setPreviousBlock();
					request.setBlockId(lowestBlockIdRead);
				}
				else
				{
					request.setNextBlock();
					request.setBlockId(highestBlockIdRead);
				}
				request.setNumberOfBlocksToRead(numberOfAlertsToRead - numberOfAlertsRead);
			}
		}
		
		SystemAlertsRepositoryResponse response = null;
		if (systemAlerts != null)
		{
			response = new SystemAlertsRepositoryResponse();
			// Sorting is needed only with two or more alerts.
			if (systemAlerts.size() > 1)
			{
				comparator.setReverse(filter.isReverse());
				Collections.sort(systemAlerts, comparator);
			}
			response.setSystemAlerts(systemAlerts);
			response.setMinAlertId(minAlertId);
			response.setMaxAlertId(maxAlertId);
			response.setMinAlertTimestamp(minAlertTimestamp);
			response.setMaxAlertTimestamp(maxAlertTimestamp);
			// The types echo what the filter asked for, not the types actually found.
			response.setTypes(filter.getAlertTypes());
		} 
		return response;
		
	}

	public synchronized void deleteAlerts(long timeToKeep)
	{
		if (timeToKeep == -1)
		{
			return;
		}
	}

}
