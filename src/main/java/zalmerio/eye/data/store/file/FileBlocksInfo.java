package zalmerio.eye.data.store.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * Represents all FileBlockInfos of all blocks of a store file.
 * 
 */
public class FileBlocksInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 815861529030312375L;
	
	protected HashMap<Long, FileBlockInfo> map = new HashMap<Long, FileBlockInfo>();

	protected long baseTime;
	
	/**
	 * the min blockId
	 */
	protected long minBlockId = -1;
	
	/**
	 * the max blockId
	 */
	protected long maxBlockId;
	
	/**
	 * the number of removed blocks that are being waited
	 * for the next save operation to be removed
	 */
	protected int numberOfDeletedBlocks = 0;
	
	/**
	 * The max saved block id
	 */
	protected long maxSavedBlockId = -1;
	
	/**
	 * file end position
	 */
	protected long endPosition = 0;
	
	/**
	 * StoreFileInfo file end position
	 */
	protected long storeFileInfoEndPosition = 0;
	
	/**
	 * Version of this file blocks info
	 */
	protected byte version = 0;
	
	public static final String BLOCKS_INFO_FILE_SUFFIX = ".fbi";
	
	/**
	 * the length of a FileBlockInfo in bytes
	 */
	protected final static int FILE_BLOCK_INFO_LENGTH = 16;
	
	/**
	 * Version 1 of FileBlockInfo 
	 */
	public final static byte FILE_BLOCK_INFO_VERSION_1 = 1;
	
	/**
	 * Version 2 of FileBlockInfo
	 */
	public final static byte FILE_BLOCK_INFO_VERSION_2 = 2;
	
	/**
	 * the length of a version 1 FileBlockInfo in bytes (blockId mapped to int + position + time boundaries)
	 */
	public final static int FILE_BLOCK_INFO_LENGTH_VERSION_1 = 4 + 4 + 8 + 8;
	
	/**
	 * the length of a version 2 FileBlockInfo in bytes (blockId mapped to int + position + time boundaries
	 * + data size + data count + data count2 + read time)
	 */
	public final static int FILE_BLOCK_INFO_LENGTH_VERSION_2 = 4 + 4 + 8 + 8 + 4 + 4 + 4 + 8;
	
	/**
	 * Current version for FileBlockInfo
	 */
	public final static byte FILE_BLOCK_INFO_CURRENT_VERSION = FILE_BLOCK_INFO_VERSION_2;
	
	/**
	 * the current length of a FileBlockInfo in bytes
	 */
	public final static int FILE_BLOCK_INFO_CURRENT_LENGTH = FILE_BLOCK_INFO_LENGTH_VERSION_2;
	
	/**
	 * Buffer size for reading this file block
	 */
	protected int BUFFER_SIZE = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("data.store.fileBlockInfoReadBufferSize", 511984);
	
	/**
	 * Indicates if error should be reported when saving
	 * a FileBlockInfos file while its end position is not at
	 * the end of the file itself
	 */
	protected boolean writeErrorByEndPositionMismatch = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("data.store.fileBlocksInfo.writeErrorByEndPositionMismatch", false);
	
	/**
	 *  the comparator
	 */
	protected static transient FileBlockInfosComparator fileBlockInfosComp = new FileBlockInfosComparator();

	protected static final transient Logger log = Logger.getLogger(FileBlocksInfo.class);
	
	/**
	 * Constructor.
	 */
	public FileBlocksInfo() {
		version = FILE_BLOCK_INFO_CURRENT_VERSION;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param version Version of this file blocks info
	 */
	public FileBlocksInfo(byte version) {
		this.version = version;
	}
	
	/**
	 * Get a file block by its id
	 * @param blockId
	 * @return
	 */
	public FileBlockInfo getFileBlockInfo(long blockId) {
		return map.get(Long.valueOf(blockId));
	}

	/**
	 * Returns <code>true</code> if the blockId is already
	 * present in this file
	 * 
	 * @param blockId
	 * @return
	 */
	public boolean blockIdExists(int blockId) {
		return map.containsKey(Long.valueOf(blockId));
	}
	
	/**
	 * Get the size of this FileBlocksInfo, meaning the number of FileBlockInfoS in this FileBlocksInfo
	 * @return
	 */
	public int getSize() {
		return map.size();
	}
	
	/**
	 * Add FileBlockInfo and return the previous file block for this key
	 * 
	 * @param blockId
	 * @param fileBlockInfo
	 * @return
	 */
	public FileBlockInfo addFileBlockInfo(long blockId, FileBlockInfo fileBlockInfo) {
		FileBlockInfo previousBlock = null;
		if (fileBlockInfo != null) {
			previousBlock = map.put(Long.valueOf(blockId), fileBlockInfo);
			
			long startTime = fileBlockInfo.getStartTime();
			if (startTime > 0) {
				// A baseTime of 0 means it is not set yet. A start time of 0 or less never becomes
				// the base time.
				if (baseTime == 0 || startTime < baseTime) {
					baseTime = startTime;
				}
			}
			
			// A minBlockId of -1 marks an empty set. maxBlockId starts at 0, so negative ids never
			// raise it.
			if (minBlockId == -1 || blockId < minBlockId) {
				minBlockId = blockId;
			}
			if (blockId > maxBlockId) {
				maxBlockId = blockId;
			}
		}
		return previousBlock;
	}
	
	/**
	 * Get the FileBlockInfos which start and end time is within a given interval.
	 * All the retrieved FileBlockInfos will be part of a range
	 * of consecutive blocks. If only blocks 10, 11, 12 have time intersection with
	 * the given time interval, only block 10 and block 12 will be returned.
	 * 
	 * @param minTime intervals minimum time
	 * @param maxTime intervals maximum time
	 * 
	 * @return List of FileBlockInfos with start and end time within the given interval
	 */
	public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime) {
		return getFileBlockInfosByTime(minTime, maxTime, true);
	}
	
	/**
	 * Get the FileBlockInfos which start and end time is within a given interval.
	 * If retrieveAll parameter is false, only the first
	 * and last FileBlockInfos will be returned (this is used when only the size of a 
	 * store file inside an interval is needed).
	 * If retrieveAll is true, all the retrieved FileBlockInfos will be part of a range
	 * of consecutive blocks. If only blocks 10, 11, 12 have time intersection with
	 * the given time interval, only block 10 and block 12 will be returned.
	 * 
	 * @param minTime intervals minimum time
	 * @param maxTime intervals maximum time
	 * @param retrieveAll If <code>false</code>, only the first
	 * and last FileBlockInfos will be returned (this is used when only the size of a 
	 * store file inside an interval is needed)
	 * 
	 * @return List of FileBlockInfos with start and end time within the given interval
	 */
	public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, boolean retrieveAll) {
		List<FileBlockInfo> list = new ArrayList<FileBlockInfo>();
		
		Iterator<FileBlockInfo> it = map.values().iterator();
		
		FileBlockInfo prev = null;
		FileBlockInfo fbi = null;
		FileBlockInfo minFbi = null;
		FileBlockInfo maxFbi = null;
		long startTime;
		long endTime;
		
		while (it.hasNext()) {
			fbi = it.next();
			startTime = fbi.getStartTime();
			endTime = fbi.getEndTime();
			
			// A minTime or maxTime of -1 leaves that side of the interval open. A block is kept
			// when its time span overlaps the interval.
			if ((minTime != -1 && endTime < minTime) || (maxTime != -1 && startTime > maxTime)) {
				continue;
			}
			
			if (retrieveAll) {
				// Consecutive block ids are merged into a single FileBlockInfoRange. Merging
				// assumes the map values come out in id order, which HashMap does not guarantee.
				if (prev != null) {
					// Once prev has been set to the plain fbi, this branch is reached only if a
					// range object was stored as prev, so ranges only grow when that happens.
					if (prev instanceof FileBlockInfoRange fbir) {
						if (fbir.getToFileBlockInfo().getBlockId() == (fbi.getBlockId() - 1)) {
							fbir.setToFileBlockInfo(fbi);
						} else {
							list.add(fbi);
						}
					} else {
						if (prev.getBlockId() == (fbi.getBlockId() - 1)) {
							FileBlockInfoRange fbir = new FileBlockInfoRange(prev, fbi);
							list.remove(list.size() - 1);
							list.add(fbir);
						} else {
							list.add(fbi);
						}
					}
				} else {
					list.add(fbi);
				}
				prev = list.get(list.size() - 1);
			} else {
				if (minFbi == null || fbi.getBlockId() < minFbi.getBlockId()) {
					minFbi = fbi;
				}
				if (maxFbi == null || fbi.getBlockId() > maxFbi.getBlockId()) {
					maxFbi = fbi;
				}
			}
		}
		
		// When not retrieving everything, the result holds exactly two entries, the lowest and
		// highest matching ids. It holds the same entry twice when only one block matches, and it
		// is empty when none match.
		if (!retrieveAll && minFbi != null) {
			list.add(minFbi);
			if (maxFbi != null) {
				list.add(maxFbi);
			} else {
				list.add(minFbi);
			}
		}
		return list;
	}

	/**
	 * Get a list of all the FileBlockInfos ordered by
	 * their blockId
	 * 
	 * @return
	 */
	public List<FileBlockInfo> getSortedBlockInfosList() {
		return getSortedBlockInfosList(fileBlockInfosComp);
	}
	
	/**
	 * Get a list of all the FileBlockInfos sorted by using
	 * a given comparator
	 * @param comparator
	 * @return
	 */
	public List<FileBlockInfo> getSortedBlockInfosList(Comparator<FileBlockInfo> comparator) {
		List<FileBlockInfo> sortedBlockInfosList = new ArrayList<FileBlockInfo>(map.values());
		Collections.sort(sortedBlockInfosList, comparator);
		
		return sortedBlockInfosList;
	}
	
	/**
	 * Saves all the <code>DetailedFileBlockInfos</code> into the indicated file.
	 * 
	 * @param file  the file
	 * @return StoreFileInfoSaveResponse 
	 */
	protected StoreFileInfo.StoreFileInfoSaveResponse save(File file) {
		StoreFileInfo.StoreFileInfoSaveResponse response = new StoreFileInfo.StoreFileInfoSaveResponse();
		
		int bytesWritten = -1;
		
		if (map != null && map.size() > 0) {
			List<FileBlockInfo> sortedBlockInfosList = new ArrayList<FileBlockInfo>(map.values());
			Collections.sort(sortedBlockInfosList, fileBlockInfosComp);
			
			int blockInfosListSize = sortedBlockInfosList.size();
			
			long firstBlockId = sortedBlockInfosList.get(0).getBlockId();
			long lastBlockId = sortedBlockInfosList.get(blockInfosListSize - 1).getBlockId();
			
			FileBlockInfo detailedFileBlockInfo = null;
			
			int start = 0;
			if (maxSavedBlockId > firstBlockId) {
				// Saved blocks are assumed to be a contiguous prefix of the sorted list, so the
				// unsaved tail has (lastBlockId - maxSavedBlockId) entries. Example: 10 blocks
				// with ids 100..109 and maxSavedBlockId 104 give start = 10 - 5 = 5, the index of
				// block 105.
				start = (int)(blockInfosListSize - (lastBlockId - maxSavedBlockId));
			} else if (maxSavedBlockId == firstBlockId) {
				start = 1;
			}
			
			// If every block is already saved and the file exists, nothing is written, and the
			// current end position is reported.
			if (maxSavedBlockId == lastBlockId && file.exists()) {
				response.setEndPosition(endPosition);
				return response;
			}
			
			final FileBlocksInfo savedBlocksInfo = new FileBlocksInfo();
			savedBlocksInfo.minBlockId = minBlockId;
			savedBlocksInfo.maxBlockId = maxBlockId;
			savedBlocksInfo.numberOfDeletedBlocks = numberOfDeletedBlocks;
			
			RandomAccessFile out = null;
			
			try {
				out = new RandomAccessFile(file, "rw");
				final FileChannel channel = out.getChannel();
				
				final long size = endPosition;
				
				if (writeErrorByEndPositionMismatch) {
					long channelSize = channel.size();
					if (size != channelSize) {
						log.error("Error while writing file blocks info to file " + file 
								+ ": end position = " + size + ", file size = " + channelSize);
					}
				}
				// Appending starts at the recorded end position rather than the file length, so
				// bytes past endPosition, for example from a write that failed, are overwritten.
				channel.position(size);
				
				DataOutputStream bytesObjectOut = null;
				int s;
				
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				
				FileBlockInfo siblingBlock;
				long newMaxSavedBlockId = maxSavedBlockId;
				
				try {
					bytesObjectOut = new DataOutputStream(bytesOut);
					
					// A new file begins with an 8-byte minBlockId header. Each record stores its
					// block id as an int offset from this value, so minBlockId must not change
					// once the file has content.
					if (size == 0) {
						bytesObjectOut.writeLong(minBlockId);
					}
					
					// When ids have gaps the computed start can be off, so the entry just before
					// start is checked against maxSavedBlockId and the start index is moved until
					// it directly follows the last saved block.
					if (start > 0) {
						s = start - 1;
						siblingBlock = sortedBlockInfosList.get(s);
						if (siblingBlock != null) {
							//we may have found a sibling fileBlock block so
							//let's try to detect if blocks are being tried to be saved 
							//multiple of times
							if (siblingBlock.getBlockId() < maxSavedBlockId) {
								while (s < sortedBlockInfosList.size()) {
									s++;
									siblingBlock = sortedBlockInfosList.get(s);
									if (siblingBlock.getBlockId() == maxSavedBlockId) {
										start = s + 1;
										break;
									}
								}
							} else if (siblingBlock.getBlockId() > maxSavedBlockId) {
								while (s >= 0) {
									s--;
									siblingBlock = sortedBlockInfosList.get(s);
									if (siblingBlock.getBlockId() == maxSavedBlockId) {
										start = s + 1;
										break;
									}
								}
							}
						}
					}
					
	
					//let's save only blocks after the
					//maximum saved block id
					long blockId;
					int blockOffset;
					for (int i = start; i < sortedBlockInfosList.size(); i++) {
						FileBlockInfo fileBlockInfo = sortedBlockInfosList.get(i);
						
						// Only DetailedFileBlockInfo entries are written. Entries already replaced
						// by a simple FileBlockInfo after an earlier save are skipped.
						if (fileBlockInfo instanceof DetailedFileBlockInfo fbi) {
							blockId = fbi.getBlockId();
							// The offset is cast to int, so blocks in one file must stay within
							// the int range of minBlockId.
							blockOffset = (int)(blockId - minBlockId);
							
							// The record layout is int offset, int position, long start, long end,
							// int dataSize, int dataCount, int dataCount2 and long readTime, 40
							// bytes in all, matching FILE_BLOCK_INFO_LENGTH_VERSION_2. load()
							// reads the fields in the same order.
							bytesObjectOut.writeInt(blockOffset);
							bytesObjectOut.writeInt(fbi.getPosition());
							
							bytesObjectOut.writeLong(fbi.getStartTime());
							bytesObjectOut.writeLong(fbi.getEndTime());
							
							bytesObjectOut.writeInt(fbi.getDataSize());
							bytesObjectOut.writeInt(fbi.getDataCount());
							bytesObjectOut.writeInt(fbi.getDataCount2());
							bytesObjectOut.writeLong(fbi.getReadTime());
							
							if (blockId > newMaxSavedBlockId) {
								newMaxSavedBlockId = blockId;
							}
							
							detailedFileBlockInfo = fbi.createSimpleFileBlockInfo();
							
							savedBlocksInfo.addFileBlockInfo(blockId, fbi);
							
						}
					}
					savedBlocksInfo.setMaxSavedBlockId(newMaxSavedBlockId);
					response.setFileBlocksInfo(savedBlocksInfo);
				} catch (Exception e) {
					log.error("Failed to save file blocks info to file " + file, e);
					response.addErrorMessage("Failed to save file blocks info to file " + file);
					return response;
					
				} finally {
					if (bytesObjectOut != null) {
						try {
							bytesObjectOut.close();
						} catch (Exception e) {
							log.error("Failed to save file blocks info to file " + file, e);
							response.addErrorMessage("Failed to save file blocks info to file " + file);
							return response;
						}
					}
				}
				
				byte[] bytes = bytesOut.toByteArray();
				
				int bufferSize = bytes.length;
				ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
				buffer.put(bytes);
				buffer.flip();
				
				channel.write(buffer);
				
				maxSavedBlockId = newMaxSavedBlockId;
				
				//let's replace the DetailedFileBlockInfo with a simple FileBlockInfo
				for (FileBlockInfo savedFbi : savedBlocksInfo.map.values()) {
					detailedFileBlockInfo = ((DetailedFileBlockInfo)savedFbi).createSimpleFileBlockInfo();
					map.put(detailedFileBlockInfo.getBlockId(), detailedFileBlockInfo);
				}
				
				bytesWritten = bufferSize;
				
				// endPosition only advances after a successful channel write. On failure it stays
				// put, so the next save rewrites from the same offset.
				endPosition += bytesWritten;
				
				response.setNumberOfBytesWritten(bytesWritten);
				response.setEndPosition(endPosition);
				
			} catch (Exception e) {
				log.error("Failed to save file blocks info to file " + file, e);
				response.addErrorMessage("Failed to save file blocks info to file " + file);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						log.error("Failed to close output stream for file blocks info of file " + file, e);
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Load file blocks information from a file
	 * 
	 * @param file
	 * @return
	 */
	public boolean load(File file) {
		return load(file, false);
	}
	
	/**
	 * Load file blocks information from a file. If detailed flag is <code>true</code>,
	 * detailed information will be loaded, otherwise simple.
	 * 
	 * @param file
	 * @param detailed If <code>true</code>,
	 * detailed information will be loaded, otherwise simple.
	 * @return
	 */
	public boolean load(File file, boolean detailed) {
		RandomAccessFile in = null;
		
		int pos;
		long size;
		
		boolean verifyMainPosition = false;
		
		try {
			in = new RandomAccessFile(file, "r");
			FileChannel channel = in.getChannel();
			
			size = channel.size();
			
			if (size == 0L) {
				return false;
			}
			
			// A known endPosition limits reading to data that was saved. Otherwise, if the
			// StoreFileInfo end position is known, each record's position is checked against it
			// and endPosition is rebuilt from the records that are accepted.
			if (endPosition > 0 && endPosition <= size) {
				size = endPosition;
			} else {
				if (storeFileInfoEndPosition > 0) {
					verifyMainPosition = true;
				}
			}
			
			//the first 8 bytes are for the minBlockId
			//let's read a set of file block infos
			int length = BUFFER_SIZE + 8;
			
			// The read buffer is trimmed to a whole number of records plus the 8-byte header.
			// Example: a buffer of 511984 with 40-byte records gives 12799 records, so 511960 + 8
			// = 511968 bytes.
			if (version == 0 || version == 1) { //earlier version have been created with FileBlockInfos version 1
				//let's adjust BUFFER_SIZE to match an integer number of FILE_BLOCK_INFO_LENGTH blocks
				int result = BUFFER_SIZE / FILE_BLOCK_INFO_LENGTH_VERSION_1;
				length = result * FILE_BLOCK_INFO_LENGTH_VERSION_1 + 8;
			} else if (version == 2) {
				//let's adjust BUFFER_SIZE to match an integer number of FILE_BLOCK_INFO_LENGTH blocks
				int result = BUFFER_SIZE / FILE_BLOCK_INFO_LENGTH_VERSION_2;
				length = result * FILE_BLOCK_INFO_LENGTH_VERSION_2 + 8;
			}
				
			byte[] bytes = new byte[length];
			
			//let's fill the byte array with the block information
			int len = in.read(bytes);
			if (len <= 0) {
				return false;
			}
			
			int bytesRead = 0;
			pos = 0;
			
			DataInputStream inBytes = null;
			
			int blockIdInt = 0;
			long blockId;
			
			int position;
			long startTime = 0;
			long endTime = 0;
			int dataSize = 0;
			int dataCount = 0;
			int dataCount2 = 0;
			long readTime = 0;
			
			
			FileBlockInfo fileBlockInfo;
			long maxBlockId = 0;
			boolean updateBufferSize;
			
			try {
				inBytes = new DataInputStream(new ByteArrayInputStream(bytes));
				long minBlockId = inBytes.readLong();
				
				bytesRead += 8;
				pos += 8;
				updateBufferSize = true;
				
				while (bytesRead < size) {
					// Once the first buffer is used up, later reads drop the 8 header bytes, so
					// each refill still holds a whole number of records.
					if (pos == length) {
						if (updateBufferSize) {
							length = length - 8;
							bytes = new byte[length];
							updateBufferSize = false;
						}
						len = in.read(bytes);
						
						pos = 0;
						inBytes.close();
						inBytes = new DataInputStream(new ByteArrayInputStream(bytes));
					}
					
					blockIdInt = inBytes.readInt(); 
					blockId = minBlockId + blockIdInt;
					position = inBytes.readInt();
					startTime = inBytes.readLong();
					endTime = inBytes.readLong();
					
					fileBlockInfo = null;
					
					// Version 0 and 1 files hold 24-byte records. Their blocks are still built as
					// version 2 objects, so the next save writes 40-byte records.
					if (version <= FILE_BLOCK_INFO_VERSION_1) {
						if (detailed) {
							fileBlockInfo = new DetailedFileBlockInfo(blockId, position, startTime, endTime, FILE_BLOCK_INFO_VERSION_2);
						} else {
							fileBlockInfo = new FileBlockInfo(blockId, position, startTime, endTime, FILE_BLOCK_INFO_VERSION_2);
						}
						
						bytesRead += FILE_BLOCK_INFO_LENGTH_VERSION_1;
						pos += FILE_BLOCK_INFO_LENGTH_VERSION_1;
					} else if (version == FILE_BLOCK_INFO_VERSION_2) {
						if (detailed) {
							dataSize = inBytes.readInt();
							dataCount = inBytes.readInt();
							dataCount2 = inBytes.readInt();
							readTime = inBytes.readLong();
							
							DetailedFileBlockInfo detailedFileBlockInfo = new DetailedFileBlockInfo(blockId, position, startTime, endTime, FILE_BLOCK_INFO_VERSION_2);
							detailedFileBlockInfo.setDataSize(dataSize);
							detailedFileBlockInfo.setDataCount(dataCount);
							detailedFileBlockInfo.setDataCount2(dataCount2);
							detailedFileBlockInfo.setReadTime(readTime);
							
							fileBlockInfo = detailedFileBlockInfo;
						} else {
							// A simple load skips the 20 bytes of size, count and read-time fields
							// in each version 2 record.
							inBytes.skip(20);
							
							fileBlockInfo = new FileBlockInfo(blockId, position, startTime, endTime, FILE_BLOCK_INFO_VERSION_2);
						}
						
						bytesRead += FILE_BLOCK_INFO_LENGTH_VERSION_2;
						pos += FILE_BLOCK_INFO_LENGTH_VERSION_2;
					}
					
					// A record whose position is at or beyond the StoreFileInfo end position, and
					// everything after it, is ignored.
					if (verifyMainPosition) {
						if (position >= storeFileInfoEndPosition) {
							//the last added block is the one that defines
							//the real end position of the block in the StoreFileInfo
							break;
						}
					}
					
					addFileBlockInfo(blockId, fileBlockInfo);
					if (blockId > maxBlockId) {
						maxBlockId = blockId;
					}
					
					if (verifyMainPosition) {
						endPosition = bytesRead;
					}
					
					maxSavedBlockId = maxBlockId;
				}
				
				maxSavedBlockId = maxBlockId;
				
				return true;
			} catch (Exception e2) {
				log.error("Failed to load file blocks info from file " + file, e2);
				
				// After a partial read that was checked against the StoreFileInfo, the blocks read
				// so far still count as a successful load.
				if (verifyMainPosition) {
					if (endPosition > 0) {
						return true;
					}
				}
				
				return false;
			} finally {
				if (inBytes != null) {
					try {
						inBytes.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load file blocks info from file " + file, e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for file blocks info file " + file, e);
				}
			}
		}
	}
	
	/**
	 * Merges fileBlocksInfo with this FileBlocksInfo
	 * @param fileBlocksInfo
	 */
	public void merge(FileBlocksInfo fileBlocksInfo) {
		// The map is copied rather than modified in place, so readers that still hold the old map
		// are unaffected. Entries from the argument replace those with the same id.
		HashMap<Long, FileBlockInfo> newMap = null;
		if (map != null) {
			newMap = (HashMap<Long, FileBlockInfo>)map.clone();
		}
		if (newMap == null) {
			newMap = new HashMap<Long, FileBlockInfo>();
		}
		
		//Let's update the previous map with the entries of the new one
		newMap.putAll(fileBlocksInfo.map);
		
		map = newMap;
		
		if (fileBlocksInfo.minBlockId != -1) {
			if (minBlockId == -1 || fileBlocksInfo.minBlockId < minBlockId) {
				minBlockId = fileBlocksInfo.minBlockId;
			}
		}

		if (fileBlocksInfo.maxBlockId != -1) {
			if (fileBlocksInfo.maxBlockId > maxBlockId) {
				maxBlockId = fileBlocksInfo.maxBlockId;
			}
		}
		
		if (fileBlocksInfo.maxSavedBlockId != -1) {
			if (fileBlocksInfo.maxSavedBlockId > maxSavedBlockId) {
				maxSavedBlockId = fileBlocksInfo.maxSavedBlockId;
			}
		}
	}
	
	/**
	 * Create and replace simple FileBlockInfo for
	 * all the DetailedFileBlockInfos in this class
	 */
	public void replaceDetailedFileBlockInfos() {
		if (map != null && map.size() > 0) {
			HashMap<Long, FileBlockInfo> simpleBlockInfosMap = new HashMap<Long, FileBlockInfo>();
			
			Iterator<FileBlockInfo> it = map.values().iterator();
			FileBlockInfo fbi = null;
			while (it.hasNext()) {
				fbi = it.next();
				if (fbi instanceof DetailedFileBlockInfo) {
					fbi = ((DetailedFileBlockInfo)fbi).createSimpleFileBlockInfo();
				}
				simpleBlockInfosMap.put(fbi.getBlockId(), fbi);
			}
			
			map = simpleBlockInfosMap;
		}
	}
	
	/**
	 * Reset data. This method should be called only
	 * when a file gets deleted.
	 */
	public void reset() {
		// The map and baseTime are left unchanged here.
		minBlockId = -1;
		maxBlockId = -1;
		
		numberOfDeletedBlocks = 0;
		
		maxSavedBlockId = -1;
		
		endPosition = 0;
		
		storeFileInfoEndPosition = 0;
		
		version = 0;
	}
	
	/**
	 * FileBlockInfo comparator
	 *
	 */
	static class FileBlockInfosComparator implements Comparator<FileBlockInfo> {

		/**
		 * @return 1 if block info o1 blockId is greater than block info o2 blockId; -1 otherwise; 0 if equals
		 */
		public int compare(FileBlockInfo o1, FileBlockInfo o2) {
			long blockId1 = o1.getBlockId();
			long blockId2 = o2.getBlockId();
			if (blockId1 > blockId2) {
				return 1;
			} else if (blockId2 > blockId1) {
				return -1;
			} else {
				return 0;
			}
		}
		
	}
	
	/**
	 * Clone
	 */
	public Object clone() {
		FileBlocksInfo result = null;
		try {
			result = (FileBlocksInfo)super.clone();
			
			if (map != null) {
				// The map is copied shallowly, so the clone shares the FileBlockInfo objects with
				// this instance.
				result.map = (HashMap<Long, FileBlockInfo>)map.clone();
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone file blocks info " + this, e);
		}
		return result;
	}
	
	/**
	 * Return the number of blocks used in this file
	 * @return
	 */
	public int getNumberOfBlocks() {
		return map.size();
	}
	
	public int getNumberOfDeletedBlocks() {
		return numberOfDeletedBlocks;
	}

	public void setNumberOfDeletedBlocks(int numberOfDeletedBlocks) {
		this.numberOfDeletedBlocks = numberOfDeletedBlocks;
	}

	public long getMaxSavedBlockId() {
		return maxSavedBlockId;
	}

	public void setMaxSavedBlockId(long maxSavedBlockId) {
		this.maxSavedBlockId = maxSavedBlockId;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}
	
	public long getStoreFileInfoEndPosition() {
		return storeFileInfoEndPosition;
	}

	public void setStoreFileInfoEndPosition(long storeFileInfoEndPosition) {
		this.storeFileInfoEndPosition = storeFileInfoEndPosition;
	}
	
	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}
}
