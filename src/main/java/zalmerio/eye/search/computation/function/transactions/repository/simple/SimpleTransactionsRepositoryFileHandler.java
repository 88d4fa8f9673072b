/*
 * Stores transaction segments in .db files under a base directory and reads them back. Each record
 * is a 12-byte header of three ints (body length, serialized segment length, state), then the
 * gzip-serialized segment object, its gzip transactions block and its gzip data block.
 * writeTransactionsSegment produces this layout; readTransactionsSegment and
 * fillTransactionsSegment consume it. writeTransactions decides which segments stay in place,
 * patches the state of deleted ones in their headers, and rewrites or appends the rest into the
 * last file or a new timestamp-named file. A sibling ".del" marker flags a .db file as cleared:
 * readers skip it or mark its segments, and later writes remove old unused files.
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
import zalmerio.eye.util.StringUtil;

public class SimpleTransactionsRepositoryFileHandler {

	protected static final String NULL_STRING = new String(new byte[]{1, 2});

	/**
	 * Three big-endian ints precede every record: total body length, length of the serialized
	 * segment object, and the segment state. The state sits at offset 8 so it can be overwritten
	 * in place.
	 */
	protected static final int HEADER_LENGTH = 12;

	/**
	 * Only names ending in .db count as repository files, so ".del" markers and the events
	 * subdirectory never show up as segment files.
	 */
	protected static FileFilter REPOSITORY_FILES_FILTER = new FileFilter() {

		@Override
		public boolean accept(File pathname) {

			return pathname.getName().endsWith(".db");
		}
	};

	/**
	 * Ascending by creation time; Long.compare avoids the overflow that subtracting two longs
	 * could hit.
	 */
	protected static Comparator<SimpleTransactionsSegment> SEGMENTS_COMP = (first,
			second) ->
	{
		long time0 = first.getCreatedTime();
		long time1 = second.getCreatedTime();
		return Long.compare(time0, time1);
	};

	/**
	 * Receives messages when a print type is "debug".
	 */
	public static Logger printLog = Logger.getLogger("xpologdebug");

	/**
	 * These global print settings serve only the static helpers; an empty type disables
	 * printGlobal output.
	 */
	protected static final String doPrintTypeGlobal = Configuration
			.getInstance()
			.getPropertiesManager()
			.getProperty(
					"complexQuery.computation.search.transaction.repository.simple.global.printType",
					"");
	protected static final String printFilterGlobal = Configuration
			.getInstance()
			.getPropertiesManager()
			.getProperty(
					"complexQuery.computation.search.transaction.repository.simple.global.printFilter",
					"");
	protected static boolean doPrintGlobal = StringUtil
			.isNotEmpty(doPrintTypeGlobal);

	/**
	 * Per-instance print type: "debug" sends messages to printLog and "console" to standard
	 * output. Any non-empty value turns doPrint on, and printFilter, when set, lets through only
	 * messages containing it.
	 */
	protected String doPrintType = Configuration
			.getInstance()
			.getPropertiesManager()
			.getProperty(
					"complexQuery.computation.search.transaction.repository.simple.printType",
					"");
	protected String printFilter = Configuration
			.getInstance()
			.getPropertiesManager()
			.getProperty(
					"complexQuery.computation.search.transaction.repository.simple.printFilter",
					"");
	protected boolean doPrint = StringUtil.isNotEmpty(doPrintType);
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * When true, readSpecifiedTransactionsSegments fills a clone of a segment that has no wrapper,
	 * so the caller's segment stays without loaded transactions.
	 */
	protected boolean copyOfCleanSegment = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean(
					"complexQuery.computation.search.transaction.repository.simple.copyOfCleanSegment",
					true);

	/**
	 * Share of deleted segments in the last file above which writing moves to a new file. With the
	 * default 0.2, 3 deleted out of 10 (0.3) triggers a new file; 2 out of 10 does not.
	 */
	protected double deletedPercent = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsDouble(
					"complexQuery.computation.search.transaction.repository.simple.fileDeletedPercent",
					0.2D);

	/**
	 * Age in milliseconds (default one day) after which an unused repository file is deleted by
	 * writeTransactionsSegments; younger non-empty ones are kept and may only gain a ".del"
	 * marker.
	 */
	protected long deletedTimeFromLastChange = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsLong(
					"complexQuery.computation.search.transaction.repository.simple.deletedTimeFromLastChange",
					86400000L);

	/**
	 * Upper bound on segments in the last file before a new one is started; zero or negative, as
	 * by default, means no bound.
	 */
	protected long maxSegmentsInFile = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsLong(
					"complexQuery.computation.search.transaction.repository.simple.maxSegmentsInFile",
					-1L);

	protected int version = 1;

	/**
	 * Validates and creates the base directory, writes the segments, then prunes old event list
	 * files; the returned response carries nothing.
	 */
	public SimpleTransactionsRepositoryWriteResponse writeTransactions(
			SimpleTransactionsRepositoryWriteRequest params) throws Exception {
		SimpleTransactionsRepositoryWriteResponse result = new SimpleTransactionsRepositoryWriteResponse();

		String baseDirectory = params.getBaseDirectory();
		if ((baseDirectory == null) || (baseDirectory.length() <= 0)) {
			throw new Exception(
					"Transaction repository handler missing base directory "
							+ baseDirectory);
		}

		File dir = new File(baseDirectory).getAbsoluteFile();
		// mkdir creates only the last directory level, so a missing parent makes this throw.
		if ((!dir.exists()) && (!dir.mkdir())) {
			throw new IOException(
					"Transaction repository handler cann't  create directory "
							+ baseDirectory);
		}

		writeTransactionsSegments(params, dir);

		maintenance(params, dir);

		return result;
	}

	/**
	 * Deletes files named "<number>.list" in the events subdirectory whose number is below the
	 * request's clear value. A null, unparsable or non-positive value leaves everything in place.
	 */
	protected void maintenance(SimpleTransactionsRepositoryWriteRequest params,
			File dir) throws Exception {
		if (params.getClearBeforeFirstTransaction() == null) {
			return;
		}

		File eventsDir = new File(dir, "events");
		if (!eventsDir.exists()) {
			return;
		}

		String clear = params.getClearBeforeFirstTransaction();
		long firstTran = -1L;
		try {
			firstTran = Long.parseLong(params.getClearBeforeFirstTransaction());
		} catch (Exception e) {
		}
		if (firstTran <= 0L) {
			return;
		}

		final long finalFirstTran = firstTran;
		File[] files = eventsDir.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				String name = pathname.getName();
				// index > 0 needs at least one character before ".list", so a file named just
				// ".list" is kept, as are names whose prefix is not a number.
				int index = name.indexOf(".list");
				if (index > 0) {
					try {
						String filenameTran = name.substring(0, index);
						long l = Long.parseLong(filenameTran);

						// With clear value 500, "499.list" is deleted and "500.list" stays.
						if (l >= finalFirstTran) {
							return false;
						}
						return true;
					} catch (Exception e) {
						return false;
					}

				}
				return false;
			}

		});

		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}

	}

	/**
	 * Chooses which segments of the request must be written and where, and removes repository
	 * files no longer referenced. Then it writes: deleted segments get their state patched in
	 * place, and the remaining ones are written back to back from one start position in one file.
	 * Failures during the writing phase are logged, not rethrown.
	 */
	protected void writeTransactionsSegments(
			SimpleTransactionsRepositoryWriteRequest params, File dir)
			throws Exception {
		File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);

		HashSet<String> oldFilesSet = new HashSet();
		HashSet<String> deleteFilesSet = new HashSet();
		if (files != null) {
			for (File file : files) {
				oldFilesSet.add(file.getAbsolutePath());
			}
		}

		// list collects segments to write, in order. startPos is where rewriting begins in
		// lastPath, and usedFilesSet names the files that must survive the cleanup below.
		ArrayList<SimpleTransactionsSegment> list = new ArrayList();
		long startPos = -1L;
		String lastPath = null;
		HashSet<String> usedFilesSet = new HashSet();

		boolean createNew = true;

		// Without any .db file on disk, every non-deleted segment has to be written from scratch.
		boolean exists = oldFilesSet.size() > 0;
		// End offset of the last unchanged segment in the current file group (start + body + 12).
		// A new pathless segment that follows it can be written right after it; e.g. an unchanged
		// segment at 0 with a 100-byte body gives 112.
		long prevPos = -1L;
		if (params.getMultiSegments() != null) {
			SimpleTransactionsMultiSegment multiSegments = params
					.getMultiSegments();
			List<SimpleTransactionsSegment> segmentsList = multiSegments
					.getSegmentsList();

			// Turns true at the first segment that must be rewritten. Since records lie back to
			// back, every later live segment is then rewritten too. Deleted segments after that
			// point are not queued and so are not written again.
			boolean changed = false;
			double totalSegments = 0.0D;
			double deletedSegments = 0.0D;
			for (SimpleTransactionsSegment seg : segmentsList) {
				String currentPath = seg.getFilePath();

				// a segment without a path belongs to the file of the previous one
				boolean sameAsPrev = ((lastPath == null) && (currentPath == null))
						|| ((lastPath != null) && ((currentPath == null) || (lastPath
								.equalsIgnoreCase(currentPath))));

				// A new file group starts. If every segment of the previous group was deleted,
				// that file is queued for a ".del" marker. The counters restart, so only the last
				// group's numbers reach the createNew decision.
				if (!sameAsPrev) {
					if ((lastPath != null)
							&& (deletedSegments == totalSegments)
							&& (totalSegments > 0.0D)) {
						deleteFilesSet.add(lastPath);
					}
					totalSegments = 0.0D;
					deletedSegments = 0.0D;
					prevPos = -1L;

				}

				totalSegments += 1.0D;
				// A deleted segment is queued only while nothing is being rewritten yet and it is
				// flagged changed; its state is then patched in its existing header.
				if (seg.isDeleted()) {
					deletedSegments += 1.0D;
					if ((exists) && (!changed) && (seg.isChanged())) {
						list.add(seg);
					}
				} else if (!exists) {
					list.add(seg);
					if (currentPath != null) {
						usedFilesSet.add(currentPath);
					} else {
						changed = true;
					}
				} else if (changed || (seg.isChanged())) {
					if (currentPath != null) {
						usedFilesSet.add(currentPath);
						if (!changed) {
							startPos = seg.getStartSegmentPosition();
						}
					} else if ((!changed) && (prevPos > 0L)) {
						startPos = prevPos;
					}
					changed = true;
					list.add(seg);
				} else {
					if (currentPath != null) {
						if (!changed) {
							prevPos = seg.getStartSegmentPosition()
									+ seg.getFullSegmentLength() + HEADER_LENGTH;
						}
						usedFilesSet.add(currentPath);
					}
				}

				// A pathless segment leaves lastPath as it was, matching the grouping rule above.
				if (currentPath != null) {
					lastPath = currentPath;
				}

			}

			// Example: a last group of 10 segments with 3 deleted gives 0.3 > 0.2, so a new file
			// is created. A request with no segments also yields true.
			createNew = (totalSegments == 0.0D)
					|| (deletedSegments / totalSegments > this.deletedPercent);

			// A last file with more segments than the bound also forces a new file; e.g. with a
			// bound of 100, the 101st segment does.
			if ((totalSegments > 0.0D)
					&& (this.maxSegmentsInFile > 0L)
					&& (totalSegments > this.maxSegmentsInFile)) {
				createNew = true;
			}

			if (this.doPrint) {
				print("createNew = "
						+ createNew
						+ " , "
						+ totalSegments
						+ " , "
						+ deletedSegments
						+ " , "
						+ this.deletedPercent
						+ " , "
						+ (totalSegments == 0.0D ? 0.0D : deletedSegments
								/ totalSegments) + " , " + lastPath);
			}

		} else {
			// Plain list mode appends all given segments to the last file returned by the listing,
			// starting at its current length; no new file is forced.
			list.addAll(params.getSegmentsList());

			createNew = false;
			if ((files != null) && (files.length > 0)) {
				lastPath = files[(files.length - 1)].getAbsolutePath();
				startPos = files[(files.length - 1)].length();
				usedFilesSet.add(lastPath);
			}

		}

		SimpleTransactionsSegment[] segments = list
				.toArray(new SimpleTransactionsSegment[list.size()]);

		// An old file that no kept segment refers to is kept while it is young and non-empty, and
		// gets a ".del" marker if all its segments were deleted. Otherwise it is deleted together
		// with its marker, and a failed delete aborts the whole write.
		Iterator iterator = oldFilesSet.iterator();
		while (iterator.hasNext()) {
			String path = (String) iterator.next();
			if (!usedFilesSet.contains(path)) {
				File pathFile = new File(path);
				long modified = pathFile.lastModified();
				if ((modified > 0L)
						&& (System.currentTimeMillis() - modified < this.deletedTimeFromLastChange)
						&& (pathFile.length() > 0L)) {
					if ((deleteFilesSet.contains(path))) {
						pathFile = new File(path + ".del");
						if (!pathFile.exists()) {
							pathFile.createNewFile();
						}
					}

				} else {
					boolean fileDeleted = pathFile.delete();
					if (!fileDeleted) {
						throw new Exception(
								"Unable to delete transaction repository file "
										+ pathFile);
					}
					pathFile = new File(path + ".del");
					if (pathFile.exists()) {
						pathFile.delete();
					}
				}
			}
		}

		// Nothing queued means only the cleanup above had work to do.
		if (segments.length == 0) {
			return;
		}

		RandomAccessFile out = null;
		try {
			long start = System.currentTimeMillis();

			String path = null;
			String currentPath;
			int deletedSegs = 0;
			int i = 0;
			// leading deleted segments only get their state updated in place
			for (; i < segments.length; i++) {
				SimpleTransactionsSegment simpleTransactionsSegment = segments[i];
				if (!simpleTransactionsSegment.isDeleted()) {
					break;
				}
				currentPath = simpleTransactionsSegment.getFilePath();
				if (currentPath == null) {
					continue;
				}
				// The file is reopened only when the path changes. A missing file, or one not in
				// usedFilesSet, is skipped, and path goes back to null so the next segment tries
				// to open it again.
				if ((path == null) || (!path.equals(currentPath))) {
					if (out != null) {
						out.close();
						out = null;
					}

					File currFile = new File(currentPath);
					if ((!currFile.exists()) || (!usedFilesSet.contains(currentPath))) {
						path = null;
						continue;
					}
					out = new RandomAccessFile(currFile, "rw");
				}

				FileChannel channel = out.getChannel();
				path = currentPath;

				if (simpleTransactionsSegment.isDeleted()) {
					// A negative start position means the segment was never stored, so there is no
					// header to patch.
					if (simpleTransactionsSegment.getStartSegmentPosition() < 0L) {
						continue;
					}

					// the state is the third int of the segment header
					channel.position(simpleTransactionsSegment
							.getStartSegmentPosition() + 8L);

					ByteBuffer buffer = ByteBuffer.allocate(4);
					buffer.putInt(simpleTransactionsSegment.getState());
					buffer.flip();
					channel.write(buffer);
					deletedSegs++;
				}
			}

			if (out != null) {
				out.close();
				out = null;
			}

			if (this.doPrint) {
				print("wrote deleted segments " + deletedSegs + " to " + dir
						+ " in time " + (System.currentTimeMillis() - start));
			}
			if (this.log.isDebugEnabled()) {
				this.log.debug("wrote deleted segments " + deletedSegs + " to "
						+ dir + " in time "
						+ (System.currentTimeMillis() - start));
			}

			// i stopped at the first live segment; reaching the end means every queued segment was
			// a deleted one.
			if (i == segments.length) {
				if (this.doPrint) {
					print("return since no new segment need to write " + i
							+ " from " + segments.length + " in time "
							+ (System.currentTimeMillis() - start));
				}
				return;
			}

			// A new file is started when createNew is set or no file is known. The old file is
			// first cut at startPos, because the segments from there on are about to be written to
			// the new file instead.
			if ((createNew) || (lastPath == null)) {
				if ((lastPath != null) && (startPos >= 0L)) {
					if (this.doPrint) {
						print("truncate file " + lastPath + ", position "
								+ startPos);
					}

					out = new RandomAccessFile(new File(lastPath), "rw");
					FileChannel channel = out.getChannel();
					channel.position(startPos);
					channel.truncate(channel.position());
					out.close();
					out = null;
				}

				// The new file is named by the current time in milliseconds.
				File currFile = new File(dir, System.currentTimeMillis() + ".db");
				lastPath = currFile.getAbsolutePath();

				out = new RandomAccessFile(currFile, "rw");
				startPos = 0L;
			} else {
				// With no rewrite position found, writing starts at the beginning of lastPath.
				if (startPos == -1L) {
					startPos = 0L;
				}
				out = new RandomAccessFile(new File(lastPath), "rw");
			}

			FileChannel channel = out.getChannel();
			channel.position(startPos);

			// writeTransactionsSegment leaves the channel at the end of the record it wrote, which
			// becomes the next segment's start.
			for (; i < segments.length; i++) {
				start = System.currentTimeMillis();
				SimpleTransactionsSegment simpleTransactionsSegment = segments[i];

				writeTransactionsSegment(params, simpleTransactionsSegment,
						channel, lastPath);
				if (this.doPrint) {
					print("wrote segment "
							+ simpleTransactionsSegment
							+ " to "
							+ lastPath
							+ " in time "
							+ (System.currentTimeMillis() - start));
				}
			}
			// In a reused file, anything past the last written record is leftover from the
			// previous layout and is cut off.
			if (!createNew) {
				long position = channel.position();
				if (this.doPrint) {
					print("truncate channel " + position + " to " + lastPath);
				}
				channel.truncate(position);
			}
		} catch (Exception e) {
			this.log.error(
					"Failed to write transactions file handler to "
							+ (lastPath == null ? dir.getAbsolutePath()
									: lastPath), e);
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
	 * Writes one record at the channel's current position and leaves the channel just after it.
	 */
	protected void writeTransactionsSegment(
			SimpleTransactionsRepositoryWriteRequest params,
			SimpleTransactionsSegment segment, FileChannel channel, String path)
			throws Exception {
		ObjectOutputStream bytesObjectOut = null;
		try {
			long pos = channel.position();
			// A segment with no loaded transactions but a stored body is taken to sit at this very
			// position already. Only its state int at pos + 8 is rewritten, then the channel skips
			// header and body; e.g. pos 1000 with a 500-byte body moves it to 1512.
			if ((segment.getTransactionsWrapper() == null) && (segment.getFullSegmentLength() > 0L)) {
				channel.position(pos + 8L);
				ByteBuffer buffer = ByteBuffer.allocate(4);
				buffer.putInt(segment.getState());
				buffer.flip();
				channel.write(buffer);
				channel.position(pos + HEADER_LENGTH + segment.getFullSegmentLength());
				segment.setChanged(false);
				return;
			}

			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			// Path and block lengths are set before the segment object is serialized below, so the
			// stored copy carries them and readTransactionsSegment can size the blocks that
			// follow.
			segment.setFilePath(path);

			byte[] transactionBytes = new byte[0];
			byte[] dataBytes = new byte[0];

			if (segment.getTransactionsWrapper() != null) {
				SimpleSegementTransactionsWrapper wrapper = segment.getTransactionsWrapper();
				SimpleSegementTransactionsWrapperBytes bytes = wrapper.getBytes();
				// Raw bytes kept from a bytes-only read are reused as they are. Otherwise the
				// wrapper's basic part is gzip-serialized under the request's write policy.
				if (bytes != null) {
					transactionBytes = bytes.getTransactionsBytes();
				} else {
					bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));

					wrapper.setWritePolicy(params.getWritePolicy());
					wrapper.writeTransactionsObjectBasic(bytesObjectOut);

					bytesObjectOut.close();
					bytesObjectOut = null;
					transactionBytes = bytesOut.toByteArray();
				}

				segment.setTransactionsBytesLength(transactionBytes.length);

				// The data block follows the same rule but is serialized separately, so readers
				// can skip it.
				if (bytes != null) {
					dataBytes = bytes.getDataBytes();
				} else {
					bytesOut = new ByteArrayOutputStream();
					bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));

					wrapper.writeTransactionsObjectData(bytesObjectOut);

					bytesObjectOut.close();
					bytesObjectOut = null;
					dataBytes = bytesOut.toByteArray();
				}

				segment.setDataBytesLength(dataBytes.length);
			}

			bytesOut = new ByteArrayOutputStream();
			bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));

			bytesObjectOut.writeObject(segment);

			bytesObjectOut.close();
			bytesObjectOut = null;
			byte[] segmentBytes = bytesOut.toByteArray();

			if (this.doPrint) {
				print("write start in pos " + channel.position());
			}

			// Example: a 200-byte segment object with 1000 transaction and 500 data bytes, written
			// at position 0, gives a 1712-byte buffer with header 1700, 200, state. The data block
			// then starts at 212, and the next record at 1712.
			ByteBuffer buffer = ByteBuffer.allocate(
					transactionBytes.length + dataBytes.length
							+ segmentBytes.length + HEADER_LENGTH);

			// header: total body length, segment object length, state
			buffer.putInt(segmentBytes.length + transactionBytes.length + dataBytes.length);
			buffer.putInt(segmentBytes.length);
			buffer.putInt(segment.getState());

			buffer.put(segmentBytes);
			buffer.put(transactionBytes);
			buffer.put(dataBytes);
			buffer.flip();
			channel.write(buffer);

			// Offsets are set after serialization, so the stored copy holds the previous values;
			// readTransactionsSegment recomputes them from where the record is found.
			segment.setStartSegmentPosition(pos);
			segment.setStartDataPosition(pos + HEADER_LENGTH + segmentBytes.length);
			segment.setFullSegmentLength(transactionBytes.length + dataBytes.length + segmentBytes.length);
			segment.setChanged(false);
			segment.setTimesUpdated(true);

			if (this.doPrint)
				print("write end in pos "
						+ channel.position()
						+ " segmentBytes = "
						+ segmentBytes.length
						+ " , length "
						+ (segmentBytes.length + dataBytes.length));
		} finally {
			if (bytesObjectOut != null)
				try {
					bytesObjectOut.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Validates the base directory, creating it if absent. It then reads either the explicitly
	 * requested segments or the whole repository into one response.
	 */
	public SimpleTransactionsRepositoryReadResponse readTransactions(
			SimpleTransactionsRepositoryReadRequest params) throws Exception {
		SimpleTransactionsRepositoryReadResponse result = new SimpleTransactionsRepositoryReadResponse();

		if (params.getSegmentsLimit() > 0) {
			result.setMaxSegmentsLimit(params.getSegmentsLimit());
		}
		String baseDirectory = params.getBaseDirectory();

		if ((baseDirectory == null) || (baseDirectory.length() <= 0)) {
			throw new Exception(
					"Transaction read repository handler missing base directory "
							+ baseDirectory);
		}

		File dir = new File(baseDirectory).getAbsoluteFile();
		if ((!dir.exists()) && (!dir.mkdir())) {
			throw new IOException(
					"Transaction read repository handler cann't create directory "
							+ baseDirectory);
		}

		result.setMultiSegment(params.getMultiSegments());

		if (CollectionUtils.isNotEmpty(params.getSpecifiedSegments())) {
			readSpecifiedTransactionsSegments(params, dir, result);
		} else {
			readTransactionsSegments(params, dir, result);
		}

		return result;
	}

	/**
	 * Reads every record of every .db file, then loads transaction contents for the newest
	 * segments according to the request limits, and finally sorts all segments by creation time. A
	 * failure inside one file is logged and the next file is still read.
	 */
	protected void readTransactionsSegments(
			SimpleTransactionsRepositoryReadRequest params, File dir,
			SimpleTransactionsRepositoryReadResponse result) {
		File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);
		if (files == null) {
			return;
		}
		RandomAccessFile in = null;

		try {
			long start = System.currentTimeMillis();
			for (int k = 0; k < files.length; k++) {
				if (in != null) {
					in.close();
					in = null;
				}

				File f = files[k];
				try {
					boolean deleteSegments = false;
					// A file with a ".del" marker is skipped, except the last listed one: its
					// segments are still returned, but flagged deleted and without transactions.
					if (k < files.length - 1) {
						File delFile = new File(f.getAbsolutePath() + ".del");
						if (delFile.exists()) {
							continue;
						}
					} else {
						File delFile = new File(f.getAbsolutePath() + ".del");
						if (delFile.exists()) {
							deleteSegments = true;
						}
					}

					in = new RandomAccessFile(f, "r");
					long pos = in.getFilePointer();
					String path = f.getAbsolutePath();

					// The loop ends at the end of the file or when a record read leaves the file
					// pointer where it was.
					while (pos < in.length()) {
						SimpleTransactionsSegment seg = readTransactionsSegment(params, path, in);
						if (seg != null) {
							if (deleteSegments) {
								seg.setDeleted();
								seg.setTransactionsWrapper(null);
							}
							result.addSegment(seg);
						}

						long newPos = in.getFilePointer();
						if (this.doPrint) {
							print(f + " new pointer " + newPos + " , pos "
									+ pos);
						}
						if (newPos > pos) {
							pos = newPos;
						} else {
							break;
						}
					}
					// The limits apply to the list built so far. j is the first segment whose
					// transactions are loaded at all, keeping the newest getMaxSegments;
					// startTransData is the first whose data block is decoded too. Example: 10
					// segments, max segments 4, max data 2 give j = 6 and startTransData = 8, so
					// segments 6 and 7 get basic only and 8 and 9 also get data.
					if ((params.getMaxSegments() > 0)
							|| (params.getMaxSegmentsTransactionsData() > 0))
					{
						List<SimpleTransactionsSegment> segmentsList = result.getSegmentsList();

						int j = 0;
						if ((params.getMaxSegments() > 0)
								&& (segmentsList.size() > params.getMaxSegments())) {
							j = segmentsList.size() - params.getMaxSegments();

						}

						int startTransData = 0;
						if ((params.getMaxSegmentsTransactionsData() > 0)
								&& (segmentsList.size() > params.getMaxSegmentsTransactionsData())) {
							startTransData = segmentsList.size() - params.getMaxSegmentsTransactionsData();
						}

						// Both thresholds are durations back from now, and -1 turns one off.
						// startTransData moves forward over segments that started and were updated
						// before the cut-offs and stops at the first recent one, so data loading
						// begins at the last old segment of that run.
						if ((params.getMinSegmentsStartTime() > 0L)
								|| (params.getMinSegmentsUpdateTime() > 0L))
						{
							long minStartTime = params.getMinSegmentsStartTime() == -1L ? -1L : System.currentTimeMillis() - params.getMinSegmentsStartTime();

							long minAccessTime = params.getMinSegmentsUpdateTime() == -1L ? -1L : System.currentTimeMillis() - params.getMinSegmentsUpdateTime();

							for (int i = startTransData; i < segmentsList.size(); i++) {
								SimpleTransactionsSegment seg = segmentsList.get(i);

								boolean stopSegment = false;
								if ((minStartTime > 0L) && (seg.getFromTime() >= minStartTime)) {
									stopSegment = true;
								}
								if ((minAccessTime > 0L) && (seg.getLastModified() >= minAccessTime)) {
									stopSegment = true;
								}
								if (stopSegment) {
									break;
								}
								startTransData = i;
							}
						}

						// Walks back from the newest segment summing counts until a limit is
						// reached, and moves startTransData there. E.g. counts 5, 5, 5 with max
						// transactions 8 stop at the middle one (5 + 5 = 10 ≥ 8), so the last two
						// get data.
						if ((params.getMaxTransactionsCount() > 0)
								|| (params.getMaxObjectsCount() > 0)) {
							int maxTransactionsCount = 0;
							int maxObjectsCount = 0;
							for (int i = segmentsList.size(); --i >= startTransData; ) {
								SimpleTransactionsSegment seg = segmentsList.get(i);
								maxTransactionsCount += seg.getTransactionsCount();
								if ((params.getMaxTransactionsCount() > 0)
										&& (maxTransactionsCount >= params.getMaxTransactionsCount())) {
									startTransData = i;
									break;
								}
								maxObjectsCount += seg.getObjectsCount();
								if ((params.getMaxObjectsCount() > 0)
										&& (maxObjectsCount >= params.getMaxObjectsCount())) {
									startTransData = i;
									break;
								}
							}

						}

						// The list also holds segments of earlier files, so each segment is read
						// through its own file.
						for (; j < segmentsList.size(); j++) {
							SimpleTransactionsSegment seg = segmentsList.get(j);

							// Each segment gets its own handle positioned at its data start, since
							// offsets belong to that segment's file.
							try (RandomAccessFile segmentFile = new RandomAccessFile(seg.getFilePath(), "r")) {
								FileChannel channel = segmentFile.getChannel();
								channel.position(seg.getStartDataPosition());
								if (this.doPrint) {
									print("start fille transaction segment for file "
											+ seg.getFilePath()
											+ " and position "
											+ seg.getStartSegmentPosition());
								}
								fillTransactionsSegment(params, channel, seg, j >= startTransData);
							}
						}
					}
				} catch (Exception e) {
					if (this.doPrint) {
						print(e.getMessage()
								+ " - Failed to read transactions file handler to file "
								+ f);
					}
					this.log.error("Failed to read transactions file handler to file to file "
							+ f, e);
				}
			}

			if (in != null) {
				in.close();
				in = null;
			}
			List<SimpleTransactionsSegment> list = result.getSegmentsList();
			if (list.size() > 1) {

				// Files are read in listing order, which need not match creation order, so the
				// merged list is sorted here.
				SimpleTransactionsSegment[] segments = list
						.toArray(new SimpleTransactionsSegment[0]);

				Arrays.sort(segments, SEGMENTS_COMP);

				ArrayList<SimpleTransactionsSegment> segmentsList = new ArrayList(
						Arrays.asList(segments));

				result.setSegmentsList(segmentsList);
			}

			if (this.doPrint) {
				print("read segments "
						+ result.getSegmentsList().size()
						+ " - "
						+ result.getSegmentsList()
						+ " from "
						+ Arrays.asList(files)
						+ " in time "
						+ (System.currentTimeMillis() - start));
			}
		} catch (Exception e) {
			if (this.doPrint) {
				print(e.getMessage()
						+ " - Failed to read transactions file handler to "
						+ Arrays.asList(files));
			}
			this.log.error("Failed to read transactions file handler to "
					+ Arrays.asList(files), e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Reads only the segments the caller names, keeping one file open while consecutive segments
	 * share a path; segments without a path are left out of the result.
	 */
	protected void readSpecifiedTransactionsSegments(
			SimpleTransactionsRepositoryReadRequest params, File dir,
			SimpleTransactionsRepositoryReadResponse result) {
		List<SimpleTransactionsSegment> specifiedList = params.getSpecifiedSegments();
		if (specifiedList == null) {
			return;
		}
		RandomAccessFile in = null;
		try {
			long start = System.currentTimeMillis();

			String lastPath = null;
			for (int i = 0; i < specifiedList.size(); i++) {
				SimpleTransactionsSegment seg = specifiedList.get(i);
				String path = seg.getFilePath();
				if (path != null) {
					File f = new File(path);

					if ((lastPath == null) || (!lastPath.equals(path))) {
						if (in != null) {
							in.close();
							in = null;
						}
						in = new RandomAccessFile(f, "r");
					}

					lastPath = path;

					FileChannel channel = in.getChannel();

					// A created time of -1 marks a segment known only by position: the whole
					// record is read from its header and linked to the given segment. Otherwise
					// the given segment's metadata is used as is, and only its blocks are loaded
					// from its data offset.
					if (seg.getCreatedTime() == -1L) {
						channel.position(seg.getStartSegmentPosition());

						SimpleTransactionsSegment segment = readTransactionsSegment(
								params, path, in);
						segment.setOrigSegment(seg);
						result.addSegment(segment);
					} else {
						channel.position(seg.getStartDataPosition());

						if (this.doPrint) {
							print(lastPath + " seg position "
									+ seg.getStartSegmentPosition());
						}
						// A failed clone is only logged, and the original segment is filled
						// instead.
						if ((this.copyOfCleanSegment)
								&& (seg.getTransactionsWrapper() == null)) {
							try {
								SimpleTransactionsSegment cloneSeg = (SimpleTransactionsSegment) seg.clone();
								if (cloneSeg != null) {
									cloneSeg.setOrigSegment(seg);
									seg = cloneSeg;
								}
							} catch (Exception cloneExc) {
								this.log.error("Failed to clone seg " + seg);
							}
						}

						// In basic-only mode the data block is skipped and the wrapper is told its
						// data is absent.
						boolean readTransactionsData = !params.isReadTransactionsBasicOnly();

						fillTransactionsSegment(params, channel, seg,
								readTransactionsData);
						result.addSegment(seg);
					}
				}
			}
			if (this.doPrint) {
				print("read specified segments "
						+ result.getSegmentsList().size() + " - "
						+ result.getSegmentsList() + " in time "
						+ (System.currentTimeMillis() - start));
			}
		} catch (Exception e) {
			if (this.doPrint) {
				print("Failed to write transactions file handler to "
						+ specifiedList + " with error: " + e.getMessage());
			}

			this.log.error("Failed to write transactions file handler to "
					+ specifiedList, e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Reads one record at the channel's position and leaves the channel at the record's end. With
	 * both limits at -1 and a live segment that has a payload, the payload is decoded here.
	 * Otherwise it is skipped, and when getMaxSegments is -1 a wrapper created by the segment is
	 * attached without reading.
	 */
	protected SimpleTransactionsSegment readTransactionsSegment(
			SimpleTransactionsRepositoryReadRequest params, String path,
			RandomAccessFile in) throws Exception {
		ObjectInputStream inBytes = null;
		SimpleTransactionsSegment result = null;
		FileChannel channel = in.getChannel();
		try {
			long pos = channel.position();
			ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH);
			channel.read(buffer);
			buffer.flip();
			if (this.doPrint) {
				print(path + " buffer length = " + buffer.position() + " , "
						+ channel.size() + " , pos " + pos
						+ " , curr position " + channel.position());
			}

			// The first int, the total body length, is not needed: the block lengths come from the
			// deserialized object.
			int length = buffer.getInt();
			int segLength = buffer.getInt();
			int state = buffer.getInt();

			if (this.doPrint) {
				print(path + " channel position = 0 seg length " + segLength
						+ " , length " + length + " , state " + state);
			}

			buffer = ByteBuffer.allocate(segLength);
			channel.read(buffer);

			if (this.doPrint) {
				print(path + " channel position = " + channel.position());
			}

			byte[] bytes = buffer.array();

			inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));

			try {
				result = (SimpleTransactionsSegment) inBytes.readObject();
				// The header state overrides the serialized one, because deleted states are
				// patched into the header without rewriting the object.
				result.setState(state);
				result.setChanged(false);
			} finally {
				if (inBytes != null) {
					inBytes.close();
					inBytes = null;
				}

			}

			result.setFilePath(path);

			int bytesLength = result.getTransactionsBytesLength() + result.getDataBytesLength();

			// The channel now sits right after the segment object, which is where the transactions
			// block begins.
			result.setStartDataPosition(channel.position());
			if ((params.getMaxSegments() == -1)
					&& (params.getMaxSegmentsTransactionsData() == -1)
					&& (!result.isDeleted())
					&& (bytesLength > 0)) {
				fillTransactionsSegment(params, channel, result, true);
			} else if (bytesLength > 0) {
				channel.position(channel.position() + bytesLength);

				if (params.getMaxSegments() == -1) {
					result.setTransactionsWrapper(result
							.createSegmentTransactionsWrapper());
				}
			}

			result.setStartSegmentPosition(pos);
			result.setChanged(false);
			result.setTimesUpdated(true);

			// The full length excludes the 12-byte header, matching the header's first int and
			// what writeTransactionsSegment stores.
			result.setFullSegmentLength(segLength + bytesLength);

			if (this.doPrint) {
				print(path + " channel position = " + channel.position());
			}
		} finally {
			if (inBytes != null)
				try {
					inBytes.close();
				} catch (IOException e) {
				}
		}
		return result;
	}

	/**
	 * Loads a segment's blocks starting from the channel's current position, which must be the
	 * segment's data start. Errors are logged, not thrown.
	 */
	protected void fillTransactionsSegment(
			SimpleTransactionsRepositoryReadRequest params, FileChannel channel,
			SimpleTransactionsSegment seg, boolean readTransactionsData)
			throws Exception {
		if (this.doPrint) {
			print(seg.getFilePath() + " read length = "
					+ seg.getTransactionsBytesLength() + " , "
					+ seg.getDataBytesLength());
		}

		ObjectInputStream inBytes = null;
		try {
			// Bytes-only mode keeps both blocks compressed inside the wrapper, and
			// writeTransactionsSegment later writes these bytes back unchanged, so nothing is
			// decoded or re-encoded.
			if ((params != null)
					&& (params.getReadTransactionPolicy() != null)
					&& (params.getReadTransactionPolicy().isReadBytesOnly())) {
				SimpleSegementTransactionsWrapperBytes wrapperBytes = new SimpleSegementTransactionsWrapperBytes();
				ByteBuffer buffer = ByteBuffer.allocate(seg
						.getTransactionsBytesLength());
				channel.read(buffer);
				wrapperBytes.setTransactionsBytes(buffer.array());

				buffer = ByteBuffer.allocate(seg.getDataBytesLength());
				channel.read(buffer);
				wrapperBytes.setDataBytes(buffer.array());

				SimpleSegementTransactionsWrapper wrapper = seg.createSegmentTransactionsWrapper();

				wrapper.setBytes(wrapperBytes);
				seg.setTransactionsWrapper(wrapper, seg.getOrigSegment());
			} else {
				ByteBuffer buffer = ByteBuffer.allocate(seg
						.getTransactionsBytesLength());
				channel.read(buffer);
				byte[] bytes = buffer.array();

				SimpleSegementTransactionsWrapper wrapper = seg.createSegmentTransactionsWrapper();

				wrapper.setReadPolicy(params.getReadTransactionPolicy());
				inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));

				try {
					wrapper.readTransactionsObjectBasic(inBytes);
				} finally {
					if (inBytes != null) {
						inBytes.close();
						inBytes = null;
					}
				}

				seg.setTransactionsWrapper(wrapper, seg.getOrigSegment());

				// When data is not decoded, the channel still skips the block, so it ends after
				// the record either way.
				if (readTransactionsData) {
					buffer = ByteBuffer.allocate(seg.getDataBytesLength());
					channel.read(buffer);
					bytes = buffer.array();

					inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
					try {
						wrapper.readTransactionsObjectData(inBytes);
					} finally {
						inBytes.close();
						inBytes = null;
					}

				} else {
					channel.position(channel.position() + seg.getDataBytesLength());

					wrapper.setReadTransactionsData(false);
				}
			}
		} catch (Exception e) {
			if (this.doPrint) {
				print("Failed to fillTransactionsSegment "
						+ params.getBaseDirectory() + ", " + seg
						+ " with error: " + e.getMessage());
			}
			this.log.error("Failed to fillTransactionsSegment "
					+ params.getBaseDirectory() + ", " + seg, e);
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
	 * Puts a ".del" marker next to every .db file without deleting anything. Readers then skip
	 * those files, except the last listed, and a later write deletes them once no segment refers
	 * to them and they are old or empty. A blank base directory or a missing directory returns the
	 * empty response without error.
	 */
	public SimpleTransactionsRepositoryWriteResponse clearRepository(
			SimpleTransactionsRepositoryWriteRequest params) throws Exception {
		SimpleTransactionsRepositoryWriteResponse result = new SimpleTransactionsRepositoryWriteResponse();

		String baseDirectory = params.getBaseDirectory();
		if ((baseDirectory == null) || (baseDirectory.length() <= 0)) {
			return result;
		}

		File dir = new File(baseDirectory).getAbsoluteFile();
		if (!dir.exists()) {
			return result;
		}

		File[] files = dir.listFiles(REPOSITORY_FILES_FILTER);

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				File delFile = new File(f.getAbsolutePath() + ".del");
				if (!delFile.exists()) {
					delFile.createNewFile();
				}
			}
		}

		return result;
	}

	/**
	 * Reads all segments, marks the last one changed and the first two deleted, and writes them
	 * back as a multi-segment request. This runs both the in-place state patch and the rewrite
	 * path.
	 */
	private static void readwrite(String dir) throws Exception {
		SimpleTransactionsRepositoryFileHandler handler = new SimpleTransactionsRepositoryFileHandler();
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir);

		SimpleTransactionsRepositoryReadResponse response = handler.readTransactions(request);

		ArrayList<SimpleTransactionsSegment> list = new ArrayList(response
				.getSegmentsList());
		ArrayList<SimpleTransactionsSegment> tmpList = new ArrayList();

		for (int i = 0; i < list.size(); i++) {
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

		if (doPrintGlobal) {
			printGlobal("*****************************");
		}

		if (list.size() > 0) {
			SimpleTransactionsRepositoryWriteRequest writerequest = new SimpleTransactionsRepositoryWriteRequest(
					dir);
			SimpleTransactionsMultiSegment multiSegment = new SimpleTransactionsMultiSegment();
			multiSegment.setSegmentsList(list);
			writerequest.setMultiSegments(multiSegment);
			writerequest
					.setWritePolicy(new SimpleTransactionsRepositoryWritePolicy());
			handler.writeTransactions(writerequest);
		}
	}

	/**
	 * Reads with both limits at -1, so readTransactionsSegment decodes each live segment's payload
	 * as it goes.
	 */
	private static void readnew(String dir) throws Exception {
		SimpleTransactionsRepositoryFileHandler handler = new SimpleTransactionsRepositoryFileHandler();
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir);
		request.setMaxSegments(-1);
		request.setMaxSegmentsTransactionsData(-1);
		SimpleTransactionsRepositoryReadResponse response = handler.readTransactions(request);
		if (doPrintGlobal) {
			printGlobal("read new " + response.getSegmentsList().size());
		}
	}

	protected void print(String message) {
		print0(printFilter, doPrintType, message);
	}

	protected static void printGlobal(String message) {
		print0(printFilterGlobal, doPrintTypeGlobal, message);
	}

	/**
	 * A non-empty filter drops messages that do not contain it, null messages included. A print
	 * type other than "debug" or "console" prints nothing.
	 */
	protected static void print0(String printFilter, String doPrintType,
			String message) {
		if ((StringUtil.isNotEmpty(printFilter))
				&& ((message == null) || (!message.contains(printFilter)))) {
			return;
		}
		if (doPrintType.equalsIgnoreCase("debug"))
			printLog.debug(message);
		else if (doPrintType.equalsIgnoreCase("console"))
			System.out.println(message);
	}

	/**
	 * Initializes the site management singleton before reading a fixed directory; exits the JVM
	 * afterwards even when the read threw.
	 */
	public static void main(String[] args) throws Exception {
		try {
			System.out.println("start");
			SiteManagment.getInstance();
			String dir = "C:\\workspace\\dev\\current\\XpoLog\\platform\\gadgets\\data\\1307512478230\\computation";
			readnew(dir);
			System.out.println("end");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
