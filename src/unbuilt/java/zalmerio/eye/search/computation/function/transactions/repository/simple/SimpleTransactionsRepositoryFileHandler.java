/*
 * Stores transaction segments as records in ".db" files inside a repository directory and loads
 * them back. On the write path, writeTransactions checks or creates the directory and then calls
 * writeTransactionsSegments. That method picks the segments to write, deletes stale db files and
 * patches the state of deleted segments in place. It then rewrites or appends the rest through
 * writeTransactionsSegment, after which maintenance prunes ".list" files in an "events"
 * subdirectory. Each record is a 12-byte header (full length, segment object length, state), then
 * a gzipped serialized segment, gzipped transactions bytes and gzipped data bytes. On the read
 * path, readTransactions either scans every db file through readTransactionsSegment and
 * fillTransactionsSegment, or reads only the segments the request names, using the file path and
 * positions stored on each segment.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;

/**
 * The Class SimpleTransactionsRepositoryFileHandler - repository of  SimpleTransactionsSegment as multi segments , file handler
 * manage transactions repository as files , allow read and save multi segments.
 */
public class SimpleTransactionsRepositoryFileHandler {
	
	/** The Constant NULL_STRING - marker string made of the bytes 1 and 2. */
	protected static final String NULL_STRING = new String(new byte[] {1,2});

	/** The Constant HEADER_LENGTH - number of header bytes of each segment in the db file */
	protected static final int HEADER_LENGTH = 12;
	
	/** The Constant REPOSITORY_FILES_FILTER - filter to accept the repository db files (files with ext db)*/
	protected static FileFilter REPOSITORY_FILES_FILTER = new FileFilter() {
		
		@Override
		public boolean accept(File pathname) {
			// The suffix test is case sensitive, so a name ending in ".DB" is not treated as a
			// repository file.
			return pathname.getName().endsWith(".db");
		}
	};
	
	
	
	/** The Constant SEGMENTS_COMP - comparator to compare segments by time created */
	protected static Comparator<SimpleTransactionsSegment> SEGMENTS_COMP = (first, second) -> {
            // Sorting with this comparator puts the oldest segments first;
            // readTransactionsSegments uses it to order its result.
            long time0 = first.getCreatedTime();
            long time1 = second.getCreatedTime();
            return Long.compare(time0, time1);
    };
	
	/** The Constant doPrint, debug flag. */
	protected static final boolean doPrint = false;
	
	/** The log. */
	protected Logger log = Logger.getLogger(getClass());
	
	/** The copy of clean segment, if true and segment clean (no transaction data) when reading specified segments a copy of the segment is filled 
	 *  and the orig segment is stored on the copy */
	protected boolean copyOfCleanSegment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.simple.copyOfCleanSegment", true);
	
	/** The deleted percent in file , if x percent of file segments are deleted , handler create new file and copy to it only the needed segments. */
	protected double deletedPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.transaction.repository.simple.fileDeletedPercent", 0.20);
	
	/** The deleted time from last change (ms), a non empty db file not used by the current segments is deleted only if
	 *  it was not modified within this time */
	protected long deletedTimeFromLastChange = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.transaction.repository.simple.deletedTimeFromLastChange", 1000*60*60*24);
	
	
	/** The version of handler */
	protected int version = 1;
	
	
	
	/**
	 * Instantiates a new simple transactions repository file handler.
	 */
	public SimpleTransactionsRepositoryFileHandler() {
		super();
	}



	/**
	 * Write transactions segments by the specified write request
	 * @param request the transaction write request.
	 * @return the simple transactions repository write response.
	 * @throws Exception the exception
	 */
	public SimpleTransactionsRepositoryWriteResponse writeTransactions(SimpleTransactionsRepositoryWriteRequest request) throws Exception {
		// This method sets nothing on the response; any failure inside writeTransactionsSegments's
		// main try block is only logged there.
		SimpleTransactionsRepositoryWriteResponse response = new SimpleTransactionsRepositoryWriteResponse();

		String baseDirectory = request.getBaseDirectory();
		// Both a null and an empty base directory are rejected before any file is touched.
		if (baseDirectory == null || baseDirectory.length() == 0) {
			throw new Exception("Transaction repository handler missing base directory " + baseDirectory);
		}

		File dir = new File(baseDirectory).getAbsoluteFile();
		// mkdir creates only the last directory level, so a missing parent directory makes this
		// throw.
		if (!dir.exists() && !dir.mkdir()) {
			throw new IOException("Transaction repository handler cann't  create directory " + baseDirectory);
		}
		// Segments are written before maintenance runs, so an exception thrown outside the
		// writer's try block (such as a failed file delete) skips maintenance.
		writeTransactionsSegments(request, dir);
		
		maintenance(request, dir);
		
		
		return response;
	}
	
	
	
	/**
	 * Maintenance , delete old events files.
	 *
	 * @param request the request
	 * @param dir the main dir
	 * @throws Exception the exception
	 */
	protected void maintenance(SimpleTransactionsRepositoryWriteRequest request,  File dir) throws Exception {
		// Maintenance runs only when the request carries a clear value and the events subdirectory
		// already exists.
		if (request.getClearBeforeFirstTransaction() != null) {
			File eventsDir = new File(dir, "events");
			if (eventsDir.exists()) {
				String clearBeforeFirstTransaction = request.getClearBeforeFirstTransaction();
				long firstTran = -1;
				try {
					// A value that is not a number leaves firstTran at -1, and a zero or negative
					// number is also ignored, so no file is deleted in those cases.
					firstTran = Long.parseLong(request.getClearBeforeFirstTransaction());
				} catch (Exception e) {
					
				}
				if (firstTran > 0) {
					final long finalFirstTran = firstTran;
					File[] files = eventsDir.listFiles(new FileFilter() {
						
						@Override
						public boolean accept(File pathname) {
							String name = pathname.getName();
							int index = name.indexOf(".list");
							
							// The name needs at least one character before ".list"; for example,
							// with firstTran 2000, "1500.list" is selected for deletion while
							// "2000.list" and "abc.list" are kept.
							if (index > 0) {
								try {
									String filenameTran = name.substring(0, index);
									long l = Long.parseLong(filenameTran);
									if (l >= finalFirstTran) {
										return false;
									}
									return true;
								} catch (Exception e) {
									
								}
							}
							return false;
						}
					});
					if (files != null) {
						for (File file: files) {
							file.delete();
						}
					}
				}
			}
		}
	}



	/**
	 * Write transactions segments.
	 *
	 * @param request the request
	 * @param dir the dir
	 * @throws Exception the exception
	 */
	protected void writeTransactionsSegments(SimpleTransactionsRepositoryWriteRequest request, File dir) throws Exception {
		
		// This snapshot of the existing db files decides whether a repository already exists, and
		// later which files are candidates for deletion.
		File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);
		HashSet<String> oldFilesSet = new HashSet<String>();
		if (files != null) {
			for (File file: files) {
				oldFilesSet.add(file.getAbsolutePath());
			}
		}
		
		ArrayList<SimpleTransactionsSegment> list = new ArrayList<SimpleTransactionsSegment>();
		long startPos = 0;
		String lastPath = null;
		HashSet<String> usedFilesSet = new HashSet<String>();
		// Starts true so that a request with no multi segments but an empty list still has a
		// defined value; both branches below overwrite it.
		boolean createNew = true;
		
		boolean exists = oldFilesSet.size() > 0;
		
		// Multi-segment mode: the segments are compared with what is already on disk, and only the
		// tail starting at the first changed segment is rewritten.
		if (request.getMultiSegments() != null) {
			SimpleTransactionsMultiSegment multiSegments = request.getMultiSegments();
			List<SimpleTransactionsSegment> segmentsList = multiSegments.getSegmentsList();
			
			boolean changed = false;
			double totalSegments = 0;
			double deletedSegments = 0; 
			for (SimpleTransactionsSegment seg: segmentsList) {
				String currentPath = seg.getFilePath();
				
				// A segment with no path counts as part of the current file when one is known, so
				// fresh segments join the run of the last stored file.
				boolean sameAsPrev = (lastPath == null && currentPath == null) || (lastPath != null && (currentPath == null || lastPath.equalsIgnoreCase(currentPath)));
				
				// The counters are reset on each change of file, so after the loop they describe
				// only the last file. For example, 10 segments there with 3 deleted gives 0.3,
				// which is above the default 0.20, so a new file is started.
				if (!sameAsPrev) {
					totalSegments = 0;
					deletedSegments = 0;
				}
				
				totalSegments ++;
				
				// Deleted segments are kept only while nothing before them has changed; they are
				// patched in place later. Deleted segments that come after a change are dropped,
				// because the rewritten tail simply leaves them out.
				if (seg.isDeleted()) {
					deletedSegments ++;
					if (exists && !changed) {
						list.add(seg);
					}
				} else if (!exists) {
					list.add(seg);
					usedFilesSet.add(currentPath);
				} else {
					// The first changed segment fixes startPos, the offset where rewriting begins;
					// every live segment after it is rewritten too, since its record will be
					// overwritten.
					if (changed || seg.isChanged()) {
						usedFilesSet.add(currentPath);
						if (!changed) {
							startPos = seg.getStartSegmentPosition();
						}
						changed = true;
						
						list.add(seg);
					} else {
						// Unchanged segments before the first change stay where they are; marking
						// their file as used only protects it from deletion.
						usedFilesSet.add(currentPath);
					}
				}
				// A null path does not reset lastPath, so after the loop lastPath holds the last
				// non-null path seen.
				if (currentPath != null) {
					lastPath = currentPath;
				}
			}
			
			//create a new db file when the share of deleted segments in the last db file passes deletedPercent
			createNew = (totalSegments == 0 || (deletedSegments / totalSegments) > deletedPercent);
		} else {
			list.addAll(request.getSegmentsList());
			// Plain list mode writes the given segments from position 0 of the last listed db file
			// (startPos stays 0), and the file is truncated after them.
			createNew = false;
			
			if (files != null && files.length > 0) {
				// With no db files, lastPath stays null and a new timestamp-named file is created
				// further down.
				lastPath = files[files.length -1].getAbsolutePath();
			}
		}
		
		SimpleTransactionsSegment[] segments = list.toArray(new SimpleTransactionsSegment[list.size()]);
		
		//files to delete = old files - the file used by current segments
		Iterator iterator = oldFilesSet.iterator();
		// Any old db file that no current segment uses is a candidate for deletion.
		while (iterator.hasNext()) {
			
		    String path = (String)iterator.next();
			
			if (!usedFilesSet.contains(path)) {
				File pathFile = new File(path);
				long modified = pathFile.lastModified();
				// With the default of one day, a non-empty file modified two hours ago is kept,
				// while an empty file, or one whose modification time reads as 0, is deleted at
				// once.
				if (modified > 0 && (System.currentTimeMillis() - modified < this.deletedTimeFromLastChange) && pathFile.length() > 0) {
					continue;
				}
				boolean deleted = pathFile.delete();
				if (!deleted) {
					// This throw happens outside the try block below, so it reaches the caller and
					// nothing is written.
					throw new Exception("Unable to delete transaction repository file " + pathFile);
				}
			}
		}
		
		// Nothing to patch or write, but unused old files have already been removed.
		if (segments.length == 0) {
			return;
		}
		
		RandomAccessFile out = null;
		try {
			
			long start = System.currentTimeMillis();
			int deletedSegs = 0;
			
			String path = null;
			int i=0;
			// This first pass handles only the leading deleted segments; i stops at the first live
			// segment so the write pass can continue from there.
			for ( ;i <segments.length; i++) {
				SimpleTransactionsSegment simpleTransactionsSegment = segments[i];
				if (!simpleTransactionsSegment.isDeleted()) {
					break;
				}
				String currentPath = simpleTransactionsSegment.getFilePath();
				// A deleted segment that was never stored has no record to patch.
				if (currentPath == null) {
					continue;
				}
				if (path == null ||  !path.equals(currentPath)) {
					if (out != null) {
						out.close();
						out = null;
					}
					File currFile = new File(currentPath);
					// A file that is gone, or that no live segment uses, is not patched; resetting
					// path makes the next segment of that file check again.
					if (!currFile.exists() || !usedFilesSet.contains(currentPath)) {
						path = null;
						continue;
					}
					out = new RandomAccessFile(currFile, "rw");
				}
				FileChannel channel = out.getChannel();
						
				path = currentPath;
				
				if (simpleTransactionsSegment.isDeleted()) {
					// A negative start position means the segment has no record yet. The state
					// sits at offset 8, after the two length ints of the header.
					if (simpleTransactionsSegment.getStartSegmentPosition() >= 0) {
						//overwrite the state field of the segment header
						channel.position(simpleTransactionsSegment.getStartSegmentPosition() + 8);
						// ByteBuffer is big-endian by default, matching the getInt calls that read
						// the header.
						ByteBuffer buffer = ByteBuffer.allocate(4);
						buffer.putInt(simpleTransactionsSegment.getState());
						buffer.flip();
						channel.write(buffer);
						
						deletedSegs++;
					}
					
					
				}
				
			}
			
			if (out != null) {
				out.close();
				out = null;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("wrote deleted segments " + deletedSegs + " to " + dir + " in time "  + (System.currentTimeMillis() - start));
			}
			
			// Every segment was a deleted one, so there is nothing left to serialize.
			if (i == segments.length) {
				return;
			}
			
			String truncatePath = null;
			long truncatePos = -1;
			// A new file is used when the deleted share passed the limit or when no target file is
			// known at all.
			if (createNew || lastPath == null) {
				// When a new file is started, the old last file is cut at the first changed
				// segment once those segments are written again into the new file.
				if (lastPath != null && startPos >= 0) {
					// Only the cut position is taken here; the old file is cut after the new file
					// has been written, so a failed write leaves the old records whole.
					out = new RandomAccessFile(new File(lastPath), "rw");
					FileChannel channel = out.getChannel();
					channel.position(startPos);
					truncatePath = lastPath;
					// channel.position() just returns startPos, the offset of the first changed
					// segment in the old last file.
					truncatePos = channel.position();
					
					out.close();
					out = null;
				}
				

 				// New files are named by the current time in milliseconds, which gives them the
 				// ".db" suffix the filter expects.
 				File currFile = new File(dir, System.currentTimeMillis() + ".db");
 				lastPath = currFile.getAbsolutePath();
			
 				out = new RandomAccessFile(currFile, "rw");
			
				// A new file is written from its beginning.
				startPos = 0;				
			} else {
	
				// Existing last file: rewriting starts at the first changed segment's offset, or
				// at 0 in plain list mode.
				out = new RandomAccessFile(new File(lastPath), "rw");
			}
			
			FileChannel channel = out.getChannel();
			// For a new, empty file this is position 0.
			channel.position(startPos);
			
			for ( ;i <segments.length; i++) {
				start = System.currentTimeMillis();
				SimpleTransactionsSegment simpleTransactionsSegment = segments[i];
				// Each call leaves the channel just past the record it wrote or skipped, so
				// records follow each other with no gap.
				writeTransactionsSegment(request, simpleTransactionsSegment, channel, lastPath);
			}
			if (!createNew) {
				// Truncating removes leftovers of a longer old tail; for example, an old tail of
				// 5000 bytes rewritten as 4200 bytes leaves 800 stale bytes that are cut here.
				channel.truncate(channel.position());
			}
			if (truncatePath != null) {
				out.close();
				// This second handle replaces out, so the finally block closes it.
				out = new RandomAccessFile(new File(truncatePath), "rw");
				out.getChannel().truncate(truncatePos);
			}
		} catch (Exception e) {
			// Errors from patching or writing are logged here and are not passed to the caller.
			log.error("Failed to write transactions file handler to " + (lastPath == null ? dir.getAbsolutePath():lastPath), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					
				}
			}
		}
		
	}

	
	
	/**
	 * Write transactions segment.
	 *
	 * @param request the request of writing the segment 
	 * @param segment the segment
	 * @param channel the output channel
	 * @param path the path of repository file
	 * @throws Exception the exception
	 */
	protected void writeTransactionsSegment(SimpleTransactionsRepositoryWriteRequest request, SimpleTransactionsSegment segment, FileChannel channel, String path) throws Exception {
		ObjectOutputStream bytesObjectOut = null;
		
		try {
			// pos is where this segment's record begins in the target file.
			long pos = channel.position();
			
			// A segment with no transactions in memory but with a stored record is not serialized
			// again; its existing bytes are reused.
			if (segment.getTransactionsWrapper() == null && segment.getFullSegmentLength() > 0) {
				if (segment.getFilePath() != null && !segment.getFilePath().equalsIgnoreCase(path)) {
					//segment stored in another file, copy its stored bytes here first
					RandomAccessFile storedIn = new RandomAccessFile(new File(segment.getFilePath()), "r");
					try {
						// The full length excludes the header, so HEADER_LENGTH is added to copy
						// the whole record.
						ByteBuffer stored = ByteBuffer.allocate(HEADER_LENGTH + (int) segment.getFullSegmentLength());
						storedIn.getChannel().read(stored, segment.getStartSegmentPosition());
						stored.flip();
						channel.write(stored);
					} finally {
						storedIn.close();
					}
					// The data offset keeps its distance from the record start; for example, a
					// record at 1000 with data at 1150 copied to position 0 gets data at 150.
					segment.setStartDataPosition(pos + segment.getStartDataPosition() - segment.getStartSegmentPosition());
					segment.setStartSegmentPosition(pos);
					segment.setFilePath(path);
				}
				//segment already stored, only update its state and skip it
				channel.position(pos + 8);
				ByteBuffer buffer = ByteBuffer.allocate(4);
				buffer.putInt(segment.getState());
				buffer.flip();
				channel.write(buffer);
				
				// Skips past the reused record so that the next segment is written after it.
				channel.position(pos + HEADER_LENGTH + segment.getFullSegmentLength());
				
				segment.setChanged(false);
				return;
			}
			
			ByteArrayOutputStream bytesOut = new  ByteArrayOutputStream();
			
			// The path is set before the segment object is serialized, so it is stored along with
			// it.
			segment.setFilePath(path);
			
			
			// Without a wrapper, both byte parts stay empty and the record holds only the segment
			// object.
			byte[] transactionBytes  = new byte[0];
			byte[] dataBytes  = new byte[0];
			
			if (segment.getTransactionsWrapper() != null) {
				// Transactions and data go into two separate gzip streams, so a reader can load
				// the basic part and skip the data.
				bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
				SimpleSegementTransactionsWrapper wrapper = segment.getTransactionsWrapper();
				
	
				wrapper.setWritePolicy(request.getWritePolicy());
				
				wrapper.writeTransactionsObjectBasic(bytesObjectOut);
				bytesObjectOut.close();
				bytesObjectOut = null;
				
				transactionBytes = bytesOut.toByteArray();
				
				// The lengths are set on the segment before it is serialized below, so the stored
				// object carries them and readTransactionsSegment can size its reads from them.
				segment.setTransactionsBytesLength(transactionBytes.length);
				bytesOut = new  ByteArrayOutputStream();
				bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
				wrapper.writeTransactionsObjectData(bytesObjectOut);
				bytesObjectOut.close();
				bytesObjectOut = null;
				
				
				dataBytes = bytesOut.toByteArray();
				segment.setDataBytesLength(dataBytes.length);
				
			}

			
			
			// The segment object is serialized last, after both byte lengths have been set on it.
			bytesOut = new  ByteArrayOutputStream();
			bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
			bytesObjectOut.writeObject(segment);
			bytesObjectOut.close();
			bytesObjectOut = null;
			byte[] segmentBytes = bytesOut.toByteArray();
			//header: full length, segment object length, state; then segment, transactions and data bytes
			ByteBuffer buffer = ByteBuffer.allocate(transactionBytes.length + dataBytes.length + segmentBytes.length + HEADER_LENGTH);
			// The full length excludes the 12-byte header; for example, with 300 segment bytes,
			// 2000 transactions bytes and 5000 data bytes, it is 7300, the buffer is 7312, and the
			// data begins at pos + 12 + 300.
			buffer.putInt(segmentBytes.length + transactionBytes.length + dataBytes.length);
			buffer.putInt(segmentBytes.length);
			buffer.putInt(segment.getState());
			buffer.put(segmentBytes);
			buffer.put(transactionBytes);
			buffer.put(dataBytes);
			
			buffer.flip();
			channel.write(buffer);
			segment.setStartSegmentPosition(pos);
			segment.setStartDataPosition(pos + HEADER_LENGTH + segmentBytes.length);
			segment.setFullSegmentLength(transactionBytes.length + dataBytes.length + segmentBytes.length);
			segment.setChanged(false);
			// The positions, length and flags are set only after a successful write, so the next
			// write can reuse or patch this record.
			segment.setTimesUpdated(true);
		} finally {
			if (bytesObjectOut != null) {
				try {
					bytesObjectOut.close();
				} catch (IOException e) {
				}
			}
		}
	}



	/**
	 * Read transactions.
	 *
	 * @param request the read transactions request
	 * @return the simple transactions repository read response
	 * @throws Exception the exception
	 */
	public SimpleTransactionsRepositoryReadResponse readTransactions(SimpleTransactionsRepositoryReadRequest request) throws Exception {
		SimpleTransactionsRepositoryReadResponse response = new SimpleTransactionsRepositoryReadResponse();

		String baseDirectory = request.getBaseDirectory();
		if (baseDirectory == null || baseDirectory.length() == 0) {
			throw new Exception("Transaction read repository handler missing base directory " + baseDirectory);
		}

		File dir = new File(baseDirectory).getAbsoluteFile();
		if (!dir.exists() && !dir.mkdir()) {
			throw new IOException("Transaction read repository handler cann't create directory " + baseDirectory);
		}
		// The request's multi segments are handed back unchanged next to the segments read.
		response.setMultiSegment(request.getMultiSegments());
		
		// A non-empty list of named segments is read directly from its stored positions; otherwise
		// every db file is scanned.
		if (CollectionUtils.isNotEmpty(request.getSpecifiedSegments())) {
			readSpecifiedTransactionsSegments(request, dir, response);
		} else {
			readTransactionsSegments(request, dir, response);
		}
		return response;
	}
	
	

	/**
	 * Read transactions segments.
	 *
	 * @param request the read request the segments
	 * @param dir the directory of repository
	 * @param response the read response
	 */
	protected void readTransactionsSegments(SimpleTransactionsRepositoryReadRequest request, File dir, SimpleTransactionsRepositoryReadResponse response) {
		File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);
	
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// read.
		if (files == null) {
			return;
		}
		
		RandomAccessFile in = null;
		try {
			
			long start = System.currentTimeMillis();
			
			for (int k=0; k  <files.length; k++) {
				if (in != null) {
					in.close();
					in = null;
				}
				File f = files[k];
				in = new RandomAccessFile(f, "r");
				// A newly opened file starts at position 0.
				long pos = in.getFilePointer();
				String path = f.getAbsolutePath();
				// The file pointer and the channel share one position, so getFilePointer reflects
				// the reads that readTransactionsSegment makes through the channel.
				while (pos < in.length()) {
					
					SimpleTransactionsSegment seg = null;
					try {
						seg = readTransactionsSegment(request, path, in);
					} catch (Exception segExc) {
						log.error("Failed to read transactions segment from " + path, segExc);
						// A record that cannot be read ends the scan of this file; segments read
						// before it are kept.
						break;
					}
					
					if (seg != null) {
						response.addSegment(seg);
					}
					long newPos = in.getFilePointer();
					if (newPos > pos) {
						pos = newPos;
					} else {
						// If a read did not move forward, the loop stops instead of spinning on
						// the same bytes.
						break;
					}

				}
				
				// Segments from every file read so far are in the list, so these limits apply to
				// that whole list. The fill loop then reads data only for kept segments of the
				// current file, through the current file's channel.
				if (request.getMaxSegments() > 0 || request.getMaxSegmentsTransactionsData() > 0) {
					List<SimpleTransactionsSegment> segmentsList = response.getSegmentsList();
					
					// j is the first segment kept at all; for example, with 50 segments and a
					// maximum of 20, j is 30.
					int j = 0;
					if (request.getMaxSegments() > 0) {
						if (segmentsList.size() > request.getMaxSegments()) {
							j = segmentsList.size() - request.getMaxSegments();
						}
					}
					
					// startTransData is the first segment that gets its full data, counted from
					// the end in the same way.
					int startTransData = 0;
					if (request.getMaxSegmentsTransactionsData() > 0) {
						if (segmentsList.size() > request.getMaxSegmentsTransactionsData()) {
							startTransData = segmentsList.size() - request.getMaxSegmentsTransactionsData();
						}
					}
					
					// Time limits move startTransData forward past segments older than the
					// thresholds; it stops on the last old segment, so that segment and all later
					// ones get full data.
					if (request.getMinSegmentsStartTime() > 0 || request.getMinSegmentsUpdateTime() > 0) {
						long minStartTime = -1;
						if (request.getMinSegmentsStartTime() != -1) {
							// For example, a value of 3600000 puts the threshold one hour before
							// now.
							minStartTime = System.currentTimeMillis() - request.getMinSegmentsStartTime();
						} 
						long minAccessTime = -1;
						if (request.getMinSegmentsUpdateTime() != -1) {
							minAccessTime = System.currentTimeMillis() - request.getMinSegmentsUpdateTime();
						} 
						for (int i = startTransData; i < segmentsList.size(); i++) {
							SimpleTransactionsSegment seg = segmentsList.get(i);
							boolean stopSegment = false;
							if (minStartTime > 0) {
								if (seg.getFromTime() >= minStartTime) {
									stopSegment = true;
								}
							}
							if (minAccessTime > 0) {
								if (seg.getLastModified() >= minAccessTime) {
									stopSegment = true;
								}
							}
							if (stopSegment) {
								break;
							}
							startTransData = i;
						}
					} 
					// Counting from the newest segment backwards, startTransData moves to the
					// index where the totals first reach a limit. For example, transaction counts
					// 500, 300, 400 (oldest to newest) with a maximum of 600 reach 700 at the
					// middle one.
					if (request.getMaxTransactionsCount() > 0 || request.getMaxObjectsCount() > 0) {
						int maxTransactionsCount = 0;
						int maxObjectsCount = 0;
						for (int i = segmentsList.size(); --i >= startTransData; ) {
							SimpleTransactionsSegment seg = segmentsList.get(i);
							maxTransactionsCount += seg.getTransactionsCount();
							if (request.getMaxTransactionsCount() > 0) {
								if (maxTransactionsCount >= request.getMaxTransactionsCount()) {
									startTransData = i;
									break;
								}
							}
							maxObjectsCount += seg.getObjectsCount();
							if (request.getMaxObjectsCount() > 0) {
								if (maxObjectsCount >= request.getMaxObjectsCount()) {
									startTransData = i;
									break;
								}
							}
						}
					}
					FileChannel channel = in.getChannel();
					for (;j < segmentsList.size(); j++ ) {
						SimpleTransactionsSegment seg = segmentsList.get(j);
						// Only segments of the file that is currently open can be filled through
						// its channel.
						if (!path.equals(seg.getFilePath())) {
							continue;
						}
						// The data position recorded by readTransactionsSegment points at the
						// transactions bytes, just after the segment object.
						channel.position(seg.getStartDataPosition());
						// Segments before startTransData get only their basic transactions part.
						fillTransactionsSegment(request, channel, seg, j >= startTransData);
					}
				}
			}
			
			if (in != null) {
				in.close();
				in = null;
			}
			
			// Files can be read in any order, so the combined list is sorted by created time.
			List<SimpleTransactionsSegment> list = response.getSegmentsList();
			if (list.size() > 1) {
				SimpleTransactionsSegment[] segments = (SimpleTransactionsSegment[]) list.toArray(new SimpleTransactionsSegment[0]);
				Arrays.sort(segments, SEGMENTS_COMP);
				ArrayList<SimpleTransactionsSegment> segmentsList = new ArrayList<SimpleTransactionsSegment>(Arrays.asList(segments));
				response.setSegmentsList(segmentsList);	
			}
		} catch (Exception e) {
			log.error("Failed to write transactions file handler to " + Arrays.asList(files), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		

	}
	
	/**
	 * Read specified transactions segments.
	 *
	 * @param request the read request
	 * @param dir the repository dir
	 * @param response the response
	 */
	protected void readSpecifiedTransactionsSegments(SimpleTransactionsRepositoryReadRequest request, File dir, SimpleTransactionsRepositoryReadResponse response) {
		
		List<SimpleTransactionsSegment> specifiedList = request.getSpecifiedSegments();
	
		
		
		// A null list reads nothing.
		if (specifiedList == null) {
			return;
		}
		
		RandomAccessFile in = null;
		try {
			
			long start = System.currentTimeMillis();
			String lastPath = null;
			for (int i = 0; i  <specifiedList.size(); i++) {
				SimpleTransactionsSegment seg = specifiedList.get(i);
				String path = seg.getFilePath();
				// A segment with no file path has no record to read and is left out of the
				// response.
				if (path == null) {
					continue;
				}
				File f = new File(path);
				
				// Consecutive segments from the same file share one open handle; the file is
				// reopened only when the path changes.
				if (lastPath == null || !lastPath.equals(path)) {
					if (in != null) {
						in.close();
						in = null;
					}
				
					in = new RandomAccessFile(f, "r");
				}
				lastPath = path;
				FileChannel channel = in.getChannel();
				channel.position(seg.getStartDataPosition());
				
				// With copying enabled, a clean segment is cloned and the clone is filled and
				// returned, linked to the original, so the original stays without transactions.
				if (copyOfCleanSegment && seg.getTransactionsWrapper() == null) {
					try {
						SimpleTransactionsSegment cloneSeg = (SimpleTransactionsSegment)seg.clone();
						if (cloneSeg != null) {
							cloneSeg.setOrigSegment(seg);
							seg = cloneSeg;
						}
					} catch (Exception cloneExc) {
						// If cloning fails, the original segment itself is filled.
						log.error("Failed to clone seg " + seg);
					}
				}
				
				// The data part is read unless the request asks for basic transactions only.
				boolean readTransactionsData = !request.isReadTransactionsBasicOnly();
				fillTransactionsSegment(request, channel, seg, readTransactionsData);
				response.addSegment(seg);
			}
		} catch (Exception e) {
			log.error("Failed to write transactions file handler to " + specifiedList, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		

	}
	
	
	/**
	 * Read transactions segment.
	 *
	 * @param request the read request
	 * @param path the repository path
	 * @param in the input channel
	 * @return the simple transactions segment
	 * @throws Exception the exception
	 */
	protected SimpleTransactionsSegment readTransactionsSegment(SimpleTransactionsRepositoryReadRequest request,  String path, RandomAccessFile in) throws Exception {
		ObjectInputStream inBytes = null;
		SimpleTransactionsSegment result = null;
		
		FileChannel channel = in.getChannel();
		try {
			// pos marks the record start and is stored as its start position below.
			long pos = channel.position();
			ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH);
			int read = channel.read(buffer);
			buffer.flip();
			int fullSegLen = buffer.getInt();
			int segLength = buffer.getInt();
			int state = buffer.getInt();
			
			// The header's second int gives the exact size of the gzipped segment object.
			buffer = ByteBuffer.allocate(segLength);
			channel.read(buffer);

			byte[] bytes  = buffer.array();	
			
			inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
			
			try {
				result = (SimpleTransactionsSegment)inBytes.readObject();
				// The state from the header replaces the serialized one, because deletion patches
				// only the header bytes.
				result.setState(state);
				result.setChanged(false);
			} finally {
				if (inBytes != null) {
					inBytes.close();
					inBytes = null;
				}
			}
			// The path is set to the file actually being read, whatever path was serialized in the
			// object.
			result.setFilePath(path);
			// Both lengths come from the deserialized object, which the writer filled in before
			// serializing it.
			int bytesLength = result.getTransactionsBytesLength() + result.getDataBytesLength();
			
			// The transactions bytes start right after the segment object.
			result.setStartDataPosition(channel.position());
			
			// When a limit is in force the data is skipped for now, so that
			// readTransactionsSegments can decide later; it is also skipped for deleted segments
			// and for records with no data.
			if (request.getMaxSegments() != -1 || request.getMaxSegmentsTransactionsData() != -1 || result.isDeleted() || bytesLength <= 0) {
				if (bytesLength > 0) {
					channel.position(channel.position() + bytesLength);
					if (request.getMaxSegments() == -1) {
						// With maxSegments at -1, a skipped segment still gets an empty wrapper,
						// so it is not mistaken for a clean segment.
						result.setTransactionsWrapper(result.createSegmentTransactionsWrapper());
					}
				}
				
			} else {
				if (bytesLength > 0) {
					// With both limits at -1, each live segment is filled with its full data while
					// the file is scanned.
					fillTransactionsSegment(request, channel, result, true);
				}
			}
			
			result.setStartSegmentPosition(pos);
			result.setChanged(false);
			result.setTimesUpdated(true);
			// The full length excludes the header, as on the write side.
			result.setFullSegmentLength(segLength + bytesLength);
		} finally {
			if (inBytes != null) {
				try {
					inBytes.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 * Fill transactions segment with repository segment data - transactions.
	 *
	 * @param request the read request
	 * @param channel the repository file channel
	 * @param segment the segment
	 * @param readTransactionsData the read transactions data
	 * @throws Exception the exception
	 */
	protected void fillTransactionsSegment(SimpleTransactionsRepositoryReadRequest request, FileChannel channel, SimpleTransactionsSegment segment,   boolean readTransactionsData) throws Exception {
		// The channel must be at the segment's data start; the transactions part is read first,
		// sized by the stored length.
		ByteBuffer buffer = ByteBuffer.allocate(segment.getTransactionsBytesLength());
		channel.read(buffer);
		byte[] bytes  = buffer.array();
		ObjectInputStream inBytes = null;
		// A new wrapper is created, so any transactions already held by the segment are replaced.
		SimpleSegementTransactionsWrapper wrapper = segment.createSegmentTransactionsWrapper();
		try {
			wrapper.setReadPolicy(request.getReadTransactionPolicy());
			inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
			try {
				wrapper.readTransactionsObjectBasic(inBytes);
			} finally {
				if (inBytes != null) {
					inBytes.close();
					inBytes = null;
				}
			}
			
			// The original segment (null unless this is a clone) is passed along with the wrapper.
			segment.setTransactionsWrapper(wrapper, segment.getOrigSegment());
			
			if (!readTransactionsData) {

				// Skipping the data still moves the channel to the end of the record, which the
				// scan in readTransactionsSegments relies on.
				channel.position(channel.position() + segment.getDataBytesLength());
				wrapper.setReadTransactionsData(false);
			} else {
				buffer = ByteBuffer.allocate(segment.getDataBytesLength());
				channel.read(buffer);
				bytes  = buffer.array();
				inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
				try {
					// The data is read only after the basic part has been read into the same
					// wrapper.
					wrapper.readTransactionsObjectData(inBytes);
				} finally {
					inBytes.close();
					inBytes = null;
				}
				
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so callers go on with the segment as it is.
			log.error("Failed to fillTransactionsSegment " + request.getBaseDirectory() + ", " + segment, e);
		} finally {
			if (inBytes != null) {
				try {
					inBytes.close();
				} catch (IOException e) {
				}
			}
		}
	}



	/**
	 * Readwrite.
	 *
	 * @param dir the dir
	 * @throws Exception the exception
	 */
	private static void readwrite(String dir) throws Exception {
		SimpleTransactionsRepositoryFileHandler handler = new SimpleTransactionsRepositoryFileHandler();
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir);
		SimpleTransactionsRepositoryReadResponse response = handler.readTransactions(request);
		ArrayList<SimpleTransactionsSegment> list = new ArrayList<SimpleTransactionsSegment>(response.getSegmentsList());
		ArrayList<SimpleTransactionsSegment> tmpList = new ArrayList<SimpleTransactionsSegment>();
		
		for (int i = 0; i <list.size(); i++) {
			SimpleTransactionsSegment seg = list.get(i);
			if (i >= list.size() - 1) {
				seg.setChanged(true);
			}
			if (i < 2) {
				seg.setDeleted();
			}
		}
		
		if (tmpList.size() > 0) {
			list = tmpList;
		}
		
		if (list.size() > 0) {
			SimpleTransactionsRepositoryWriteRequest writerequest = new SimpleTransactionsRepositoryWriteRequest(dir);
	
			SimpleTransactionsMultiSegment multiSegment = new SimpleTransactionsMultiSegment();
			multiSegment.setSegmentsList(list);
			writerequest.setMultiSegments(multiSegment);
			writerequest.setWritePolicy(new SimpleTransactionsRepositoryWritePolicy());
			handler.writeTransactions(writerequest);
		}
		
	}
	
	/**
	 * Readnew.
	 *
	 * @param dir the dir
	 * @throws Exception the exception
	 */
	private static void readnew(String dir) throws Exception {
		SimpleTransactionsRepositoryFileHandler handler = new SimpleTransactionsRepositoryFileHandler();
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir);
		// Setting both limits to -1 makes the scan fill every live segment with its full data.
		request.setMaxSegments(-1);
		request.setMaxSegmentsTransactionsData(-1);
		SimpleTransactionsRepositoryReadResponse response = handler.readTransactions(request);
				
	}
	
	
	
	
	/**
	 * The main method for test.
	 *
	 * @param args the arguments
	 * @throws Exception the exception
	 */
	public static void main(String[] args)throws Exception {
		try {
			System.out.println("start");
			// The site management instance is obtained before the read runs.
			SiteManagment siteManagment = SiteManagment.getInstance();
			
			String dir = "C:\\workspace\\dev\\current\\XpoLog\\platform\\gadgets\\data\\1307512478230\\computation";
			readnew(dir);
			
			
			System.out.println("end");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The JVM exits even if other non-daemon threads are still running.
		System.exit(0);
		
	}
}
