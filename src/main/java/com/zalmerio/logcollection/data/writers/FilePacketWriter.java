/*
 * Writes data packets as bytes into files chosen through a file location info, can frame each
 * packet with a delimiter and a line feed, rotates to a new file by size or by a dynamic file-name
 * pattern, and gzips the log files of the target directory after a rotation. setConfiguration (or
 * setLocationInfo) supplies the location; init resolves the path, the size limit and, for a fixed
 * name, the first file. update then picks the target for each writer info, either resuming the
 * file recorded in writer meta data or building a new name from the query, checks or computes
 * checksums, and reopens streams when the target changes. writePacket frames the bytes and calls
 * update itself once fileSize reaches maxFileSize. Because it replays lastFileWriterInfo, size
 * rotation only starts after update has run with a FileWriterInfo.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.FileLocationInfoWrapper;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;
import com.zalmerio.logcollection.locations.files.FileLocations;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.security.LogCollectionSecurityHelper;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * File packet writer.
 * Writes data packets into files.
 * The file location is specified by the location info.
 *
 */
public class FilePacketWriter extends PacketWriter implements Cloneable {

	

	/**
	 * PacketWriter type.
	 */
	public static final String FILE_PACKET_WRITER_TYPE = "FilePacketWriter";
	
	/**
	 * Default id.
	 */
	public static final String DEFAULT_ID = "systemPacketWriter";
	/** Default file writer name */
	public static final String DEFAULT_NAME = "Default file writer";
	public static final String DIR_PATH_ATT = "dir";
	/** File name */
	public static final String FILE_NAME = "fileName";
	/** Append */
	public static final String APPEND_ATT = "append";
	
	/**
	 * Attribute names that setConfiguration reads and getConfiguration writes for the line-feed
	 * and packet-delimiter options.
	 */
	public static final String ADD_LINE_FEED_ATT = "addLineFeed";
	public static final String ADD_PACKET_DELIMITER_ATT = "addPacketDelimiter";
	/** Write packet data to initial target file (specified for this wrtiter) */
	public static final String WRITE_TO_INITIAL_TARGET = "writeToInitialTarget";
	/** Packets must be compressed */
	public static final String COMPRESSED_ATT = "compressed";
	/** Key of the current sequence id in the writer info key */
	public static final String CURR_SEQ_ID_INFO = "currSeqId";
	
	/**
	 * Packet delimiter.
	 */
	public static final String PACKET_DELIMITER = "@XPLG@";
	
	/**
	 * Compressed file suffix.
	 */
	public static final String COMPRESSED_FILE_SUFFIX = ".log.gz";
	
	/**
	 * Suffix of temporary files used during compression.
	 */
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	
	/**
	 * File.
	 */
	protected File file;
	/**
	 * Holds the target that was in use before update last switched files; getLocationInfoWrapper
	 * returns a wrapper for as long as file differs from it.
	 */
	protected File prevFile = null;
	/**
	 * Flag that shows whether this writer must append
	 * data to file or not.
	 */
	protected boolean append = true;
	/**
	 * File output stream.
	 */
	protected FileOutputStream fos;
	
	/**
	 * Writer obtained from locationInfo in append mode; fos is used instead when append is off,
	 * and writePacket and close use fos first when both are set.
	 */
	protected CollectionFileWriter fileWriter;
	/**
	 * Used to add line feed at the end of each written packet (if packet does not end with line feed yet).
	 */
	protected boolean addLineFeed = false;
	/**
	 * Used to mark packet start and end with packet delimiter.
	 */
	protected boolean addPacketDelimiter = false;
	/** Used to disable the packet-delimiter option */
	protected boolean canAddPacketDelimiter = true;
	
	protected long rotationInterval = -1;
	/**
	 * Location info object.
	 */
	protected FileLocationInfo locationInfo;

	/**
	 * Last sequence number put into generated file names; -1 means none yet, so the first
	 * increasing update sets it to 0. getWriterInfoKey and initFromInfoKey carry it across
	 * restarts.
	 */
	protected int currSeqId = -1;
	
	/** Flag indicating whether this writer continues writing to the target file recorded in meta data */
	protected boolean writeToInitialTarget = true;
	
	/** Size of the target file */
	protected long fileSize = 0;
	/** maximum allowed size for target file */
	protected long maxFileSize = 0l;
	
	/**
	 * Writer info from the most recent update. writePacket replays it to rotate by size, so while
	 * it is null no size rotation happens.
	 */
	protected FileWriterInfo lastFileWriterInfo = null;
	
	/** Flag indicating if this writer must compress files */
	protected boolean compressed = false;
	/** Compression interval */
	protected long compressionInterval = -1l;
	
	/**
	 * Lifecycle of the output stream: 0 before any stream exists, 1 after updateStreams opened
	 * one, 2 after close shut one; update reopens when the status is 2.
	 */
	protected int streamStatus = 0;
	protected final static int STREAM_STATUS_NA = 0;
	protected final static int STREAM_OPEN = 1;
	protected final static int STREAM_CLOSED = 2;
	
	
	/**
	 * Initializes this file writer. 
	 * Creates file based on location info.
	 */
	public PacketWriterStatus init(WriterInfo winfo) {
		// Status 1 is returned on the normal paths, including when no location info is set; status
		// 2 marks a failed location init.
		PacketWriterStatus result =  new PacketWriterStatus(getWriterKey(), 1);

		String dirPath = null, fileName;

		// The digest is prepared before any early return, so checksum tracking is available even
		// when init stops early.
		initMessageDigest();
		
		if (locationInfo == null) {
			return result;
		}
		// The path is adjusted before locationInfo.init runs, so init checks the final path rather
		// than the configured one.
		updateOnInit(winfo);
		locationInfo.init();
		if (locationInfo.isStatusOk() == false) {
			result.setStatus(2);
			result.addMessage(locationInfo.getStatusMessage());
			
			return result;
		}
		FileRotationPolicy rp = locationInfo.getRotationPolicy();
		if (rp != null && rp.isSizeRotation()) {
			// For compressed output with both size and date rotation, the limit comes from fixed
			// constants instead of the policy's own size and unit; with no size rotation
			// maxFileSize stays 0 and writePacket never rotates by size.
			if (isCompressed() && rp.isDateRotation()) {
				maxFileSize = ZalmerioUtil.getSizeInBytes(FileRotationPolicy.AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES, FileRotationPolicy.AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES);
			}
			else {
				maxFileSize = ZalmerioUtil.getSizeInBytes(rp.getFileSize(), rp.getFileSizeUnit());
			}
		}
		// A dynamic pattern makes the name depend on each query, so the file is chosen later in
		// update and no stream is opened here.
		if (useDynamicPattern()) {
			return result;
		}
		fileName = locationInfo.getFileName();
		dirPath = locationInfo.getPath();
		FileLocationFileRequest fileReq = new FileLocationFileRequest(dirPath, fileName, result);
		// The location may resolve the file itself; otherwise the file is built from the directory
		// and name, or from the name alone when there is no directory.
		FileLocationResponse fileResp = locationInfo.getFile(fileReq);
		file = fileResp.getFile();
		if (file == null) {
			if (dirPath != null) {
				file = new File(dirPath, fileName);
			}
			else {
				file = new File(fileName);
			}
		}
		if (file != null) {
			// Starting from the existing length makes data already on disk count toward
			// maxFileSize.
			fileSize = file.length();
		}
		// This one-argument form is a no-op in this class, so init leaves the stream status
		// unchanged.
		updateStreams(dirPath);
		
		return result;
	}
	
	/**
	 * Rewrites the location path from the writer info ids. With both a path prefix and an adapter
	 * id, the default path gets the child/adapter form and the location path gets the prefix/child
	 * form. With an adapter id and a child id but no prefix, only the child/adapter form is
	 * applied. Otherwise the path is kept. A null writer info, location or path leaves everything
	 * untouched.
	 */
	protected void updateOnInit(WriterInfo winfo) {
		if (winfo == null || locationInfo == null) {
			return;
		}
		String collectionAdapterId = winfo.getCaId();
		String childId = winfo.getChId();
		String pathPrefix = winfo.getPathPrefix();
		String path = locationInfo.getPath();
		if (path == null) {
			return;
		}
		// set default path (i.e. during configuration) if path prefix set
		if (StringUtil.isAllNotEmpty(pathPrefix, collectionAdapterId)) {
			setDefaultPath(FileLocationInfo.getActualPath(childId, collectionAdapterId, path));
			path = FileLocationInfo.getActualPath(pathPrefix, childId, path);
		}
		else if (StringUtil.isAllNotEmpty(collectionAdapterId, childId)) {
			path = FileLocationInfo.getActualPath(childId, collectionAdapterId, path);
		}
		locationInfo.setPath(path);
	}
	
	/**
	 * Hook with an empty body here; updateOnInit calls it with the child/adapter form of the path.
	 */
	public void setDefaultPath(String path) {
	}
	
	/**
	 * Updates packet info/data such as target/source file from passed packet writer meta data
	 * and writer info object. 
	 * <p>Describes how and where the packet writer has written packets.
	 * 
	 * @param winfo object encapsulating target/source information and packet data.
	 * @return packet wrtier meta data
	 */
	public PacketWriterMetaData update(WriterInfo winfo) throws Exception {
		// Starts with fresh meta data, which is returned as is when neither the resume branch nor
		// the new-name branch below replaces it.
		FileWriterMetaData fileWMD = newMetadataInstance();
		File newFile = null;
		File orgFile = null;
		long orgFileSize = -1;
		String dirPath = null;
		FileLocationInfoQuery q = null;
		HashMap writersMetaData = winfo != null ? winfo.getWritersMetaData() : null;
		FileWriterInfo fwi;
		String mdFileName = null, mdDirPath = null;
		String checkSum = null;
		MetaDataFileWrapper mdfw = null;
		
		// With stored meta data, either recover the file name, directory and byte size recorded
		// under this writer's key, or, when not writing to the initial target, drop this writer's
		// entry so nothing resumes it.
		if (writersMetaData != null && !writersMetaData.isEmpty()) {
			if (isWriteToInitialTarget()) {
				mdfw = updateFileFromMetaData(writersMetaData);
				mdFileName = mdfw.fileName;
				mdDirPath = mdfw.path;
				if (mdFileName != null) {
					FileLocationFileRequest mdFileReq = new FileLocationFileRequest(mdDirPath, mdFileName, null);
					FileLocationResponse mdFileResp = locationInfo.getFile(mdFileReq);
					orgFile = mdFileResp.getFile();
					if (orgFile == null) {
						if (mdDirPath != null) {
							orgFile = new File(mdDirPath, mdFileName);
						}
						else {
							orgFile = new File(mdFileName);
						}
					}
				}
				// Stays -1 when there is no entry for this writer, which later disables the seek
				// to the recorded size and the cropping.
				orgFileSize = mdfw.size;
			}
			else {
				writersMetaData.remove(getWriterKey());
			}
		}
		
		// check input info at first
		fwi = null;
		String fileName;
		// Only a FileWriterInfo with a dynamic pattern chooses a file; in every other case newFile
		// stays null and the open stream is kept.
		if (winfo != null && winfo instanceof FileWriterInfo && useDynamicPattern()) {
			fwi = (FileWriterInfo) winfo;
			if (fwi != null) {
				q = fwi.getFileLocInfoQuery();
			}
			FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();
			// The sequence advances only when the query asks for it, the pattern uses fileSeqId,
			// and there is no rotation policy, rotation is forced, or no number has been used yet.
			// For example currSeqId -1 becomes 0; with a policy, no forcing and currSeqId 3 the
			// query gets 3 again.
			if (q.isIncreaseSeq() && locationInfo.usesFileLocationInfoPattern("fileSeqId") && (rotationPolicy == null || q.isForceRotation() || currSeqId == -1)) {
				q.setSeq(++currSeqId);
			}
			else {
				q.setSeq(currSeqId);
			}

			boolean updateFromMetaData = false;
			// When the info asks to read meta data, the recorded file is resumed and the stored
			// meta data object is returned instead of a new one.
			if (isWriteToInitialTarget() && writersMetaData != null && !writersMetaData.isEmpty() && winfo.isReadMetaData()) {
				if (mdFileName != null) {
					FileLocationFileRequest mdFileReq = new FileLocationFileRequest(mdDirPath, mdFileName, null);
					FileLocationResponse mdFileResp = locationInfo.getFile(mdFileReq);
					newFile = mdFileResp.getFile();
					if (newFile == null) {
						if (mdDirPath != null) {
							newFile = new File(mdDirPath, mdFileName);
						}
						else {
							newFile = new File(mdFileName);
						}
					}
				}
				if (newFile != null) {
					updateFromMetaData = true;
					dirPath = newFile.getParentFile().getPath();
					
				}
				if (updateFromMetaData) {
					fileWMD = (FileWriterMetaData) writersMetaData.get(getWriterKey());
				}
			}
			
			// Otherwise a new name is built from the query, passed through updateFile, its parent
			// directories are created, and source and target descriptions are filled in.
			if (!updateFromMetaData) {
				fileName = locationInfo.getFileName(q);
				dirPath = locationInfo.getPath();
				FileLocationFileRequest fileReq = new FileLocationFileRequest(dirPath, fileName, null);
				FileLocationResponse fileResp = locationInfo.getFile(fileReq);
				newFile = fileResp.getFile();
				if (newFile == null) {
					if (dirPath != null) {
						newFile = new File(dirPath, fileName);
					}
					else {
						newFile = new File(fileName);
					}
				}
				newFile = updateFile(newFile);
				fileName = newFile.getName();

				File dir = newFile.getParentFile();
				if (!dir.exists()) {
					boolean bDirsCreated = dir.mkdirs();
					if (!bDirsCreated && log.isDebugEnabled()) {
						log.debug("Failed to create parent directories for file " + fileName);
					}
				}
				// The digest is reset because it must cover only the content of the file now being
				// opened.
				if (messageDigest != null) {
					messageDigest.reset();
				}
				FileLocationInfo source = new FileLocationInfo();
				source.setPath(q.getDirPath());
				source.setFileNamePattern(q.getFileName());

				FileLocationInfo target = new FileLocationInfo();
				// Length taken before any writing, so it is 0 for a file that does not exist yet.
				long fs = newFile.length();
				target.setPath(newFile.getParentFile().getAbsolutePath());
				target.setFileNamePattern(fileName);

				if (fileWMD == null) {
					fileWMD = new FileWriterMetaData();
				}
				fileWMD.setSource(source);
				fileWMD.setTarget(target);
				fileWMD.setFileSize(fs);
			}
		}

		// The recorded file and the chosen file are compared: the same path and name means the
		// writer resumes the recorded file; anything else is treated as a rotation.
		if (orgFile != null && newFile != null) {
			if (orgFile.getAbsolutePath().equals(newFile.getAbsolutePath()) && orgFile.getName().equals(newFile.getName())) {
				// Resuming while the checksum is tracked on the open file. If the query says the
				// previous file is not reused, that file gets an error name and its stored
				// checksum is attached as previous meta data. Otherwise the digest is rebuilt over
				// its first orgFileSize bytes and compared with the stored checksum.
				if (isUpdateChecksumOfOpenFile()) {
					if (q.isUnusePreviousFile()) {
						// file has been closed along with stream, must mark it as 'error' and generate checksum
						String fileNameNew = renameFile(orgFile.getName());
						File newFile2 = new File(orgFile.getParentFile(), fileNameNew);
						if (orgFile.exists()) {
							try {
								FileUtil.rename(orgFile, newFile2, true);
							}
							catch(Exception e) {
								log.error("Failed to rename file " + newFile2, e);
							}
						}
						FileWriterMetaData prevMD = createMetaData(fileWMD, fileNameNew);
						FileWriterMetaData mdMD = writersMetaData != null ? (FileWriterMetaData) writersMetaData.get(getWriterKey()) : null;
						if (mdMD != null) {
							prevMD.setCheckSum(mdMD.getCheckSum());
						}
						fileWMD.setPreviousMetaData(prevMD);
					}
					if (!q.isUnusePreviousFile() && messageDigest != null) {
						checkSum = LogCollectionSecurityHelper.updateMessageDigestFromFile(orgFile, orgFileSize, messageDigest);
						FileWriterMetaData mdMD = writersMetaData != null ? (FileWriterMetaData) writersMetaData.get(getWriterKey()) : null;
						if (mdMD != null) {
							String mdCheckSum = mdMD.getCheckSum();
							// A mismatch is any difference: one side null and the other not, or
							// two unequal strings.
							if ((checkSum == null && mdCheckSum != null) || (checkSum != null && mdCheckSum == null) || 
									(checkSum != null && !checkSum.equals(mdCheckSum))) {
								boolean throwException = true;
								String cuId = winfo.getChId();
								String caId = winfo.getCaId();
								// A one-time ignore entry registered under the child id followed
								// by the adapter id suppresses the exception; removing it uses it
								// up, so the next mismatch throws again.
								if (cuId != null && caId != null) {
									LogCollectionSecurityManager securityMgr = LogCollectionManager.getInstance().getSystemMgr().getSecurityManager();
									String csIdToIgnore = securityMgr.removeCuChecksumToIgnore(cuId+caId);
									if (csIdToIgnore != null) {
										throwException = false;
									}
								}
								if (throwException) {
									String errorMessage = "Wrong checksum for file " + orgFile.getPath() + ". File exists = " + orgFile.exists() + ", file length = " + orgFile.length() + ", meta data file length = " + orgFileSize + ", message digest = " + (messageDigest != null ? messageDigest : "NULL") + ", computed checksum = " + (checkSum != null ? checkSum : "NULL") + ", meta data checksum = " + (mdCheckSum != null ? mdCheckSum : "NULL");
									// Error code 2 is thrown, so the resumed stream is never
									// reopened on a checksum mismatch.
									throw new PacketWriterException(errorMessage, 2);
								}
							}
						}
					}
				}
			}
			else {
				// file has been rotated
				// need to generate checksum and add previous md info to fileWMD
				if (hasCheckSumAlgorithm() && !isUpdateChecksumOfOpenFile() && !isWriteChecksumUponCompletion()) {
					// On rotation, when the checksum is neither tracked on the open file nor
					// written on completion, the whole old file is hashed with the configured
					// algorithm and attached as previous meta data with its current length.
					FileWriterMetaData prevMD = createMetaData(fileWMD, orgFile.getName());
					checkSum = LogCollectionSecurityHelper.updateMessageDigestFromFile(orgFile, -1, getCheckSumAlgorithm());
					prevMD.setFileSize(orgFile.length());
					prevMD.setCheckSum(checkSum);
					fileWMD.setPreviousMetaData(prevMD);
				}
			}
		}
		
		// The stream is reopened when a new target was chosen and it differs from the current
		// file, or when the stream was closed.
		if (newFile != null && (file == null || !file.equals(newFile) || streamClosed())) {
			// Going by the status rather than the closed flag avoids a second close of a stream
			// already shut.
			if (streamClosed() == false) {
				close();
			}
			
			if (isCompressed()) {
				// we may compress files only when file has been actually be rotated
				// (e.g. when orgFile name has been changed)
				if (orgFile == null || (newFile != null && !orgFile.getAbsolutePath().equals(newFile.getAbsolutePath()) && !orgFile.getName().equals(newFile.getName()))) {
					HashMap compressedFilesMdMap = compressFiles(newFile.getParentFile());
					fileWMD.setWritersMetaData(compressedFilesMdMap);
				}
			}
			
			
			// The old target is kept in prevFile so getLocationInfoWrapper reports the new one.
			prevFile = file;
			file = newFile;
			fileSize = file.length();
			boolean writeToMdFile = false;
			if (orgFile != null && orgFile.getAbsolutePath().equals(file.getAbsolutePath())) {
				writeToMdFile = true;
			}
			
			// When resuming the recorded file and the disk copy is longer, counting restarts at
			// the recorded size because updateStreams seeks there; for example a recorded 1000
			// with 1200 on disk gives fileSize 1000.
			if (orgFileSize > -1 && fileSize > orgFileSize && writeToMdFile) {
				fileSize = orgFileSize;
			}
			
			updateStreams(dirPath, orgFile, orgFileSize);
		}

		// Saved for writePacket's size rotation; it becomes null when the info was not a
		// FileWriterInfo or no dynamic pattern is used.
		lastFileWriterInfo = fwi;
		
		return fileWMD;
	}
	
	protected void initMessageDigest() {
		// A digest is only kept when an algorithm is set and the checksum is tracked on the open
		// file or written on completion; an unknown algorithm is logged and messageDigest is left
		// unchanged.
		if (hasCheckSumAlgorithm() && (isUpdateChecksumOfOpenFile() || isWriteChecksumUponCompletion())) {
			try {
				messageDigest = MessageDigest.getInstance(checkSumAlgorithm);
			}
			catch(NoSuchAlgorithmException e) {
				log.error("Erroneuous check sum algorithm " + checkSumAlgorithm, e);
			}
		}
	}
	
	protected void updateStreams(String dirPath) {
	}
	
	/**
	 * Hook that lets the chosen file be replaced before use; here it returns the file as given.
	 */
	protected File updateFile(File file) {
		return file;
	}
	
	/**
	 * In append mode, a writer with existing content is positioned at the recorded size when
	 * resuming the recorded file and that size does not exceed its length; otherwise it goes to
	 * the end. Example: recorded 500, same file 800 bytes long, so writing starts at 500. A
	 * non-append stream starts the file over.
	 */
	protected void updateStreams(String dirPath, File orgFile, long orgFileSize) throws Exception {
		boolean writeToMdFile = false;
		if (orgFile != null && orgFile.getAbsolutePath().equals(file.getAbsolutePath())) {
			writeToMdFile = true;
		}
		if (isAppend()) {
			fileWriter = locationInfo.createCollectionFileWriter(file);
			if (fileWriter.length() > 0) {
				if (orgFileSize > -1 && orgFileSize <= fileWriter.length() && writeToMdFile) {
					fileWriter.seek(orgFileSize);
					if (log.isDebugEnabled()) {
						log.debug("Writing to file " + file.getAbsolutePath() + " (length = " + fileWriter.length() + ") at position " + orgFileSize);
					}
				}
				else {
					fileWriter.seek(fileWriter.length());
					if (log.isDebugEnabled()) {
						log.debug("Writing to file " + file.getAbsolutePath() + " at end position " + fileWriter.length());
					}
					// When writing at the end and the recorded file has grown past its recorded
					// size, that file is cut back to the recorded size and the cut is written to
					// the audit log.
					if (orgFileSize > -1 && orgFile != null && orgFile.exists() && orgFile.length() > orgFileSize) {
						locationInfo.cropFile(orgFile, orgFileSize);
						
						AuditManager.getInstance().write(
								AuditConstants.BASIC_AUDIT_LEVEL, 
								SystemUserConext.getSystemUserContext(),
								"CHANGE", "log collection",
								"LOG_COLLECTION", "Cropping file " + orgFile.getAbsolutePath() + " to size " + orgFileSize);
						
						if (log.isDebugEnabled()) {
							log.debug("Cropping file " + orgFile.getAbsolutePath() + " to size " + orgFileSize);
						}
					}
				}
			}
		}
		else {
			// FileOutputStream without an append flag truncates an existing file, so non-append
			// mode drops earlier content.
			fos = new FileOutputStream(file);
		}
		// Both modes mark the writer open, so the next close acts again.
		closed = false;
		setStreamStatus(STREAM_OPEN);
	}
	
	/**
	 * After the base update, stores the current writer length in this writer's entry so a restart
	 * can resume at that offset; the length is -1 when there is no fileWriter (non-append mode) or
	 * reading it fails.
	 */
	public PacketWriterStatus updateWritersMetaData(WriterInfo winfo) {
		if (winfo == null) {
			return new PacketWriterStatus(getWriterKey());
		}
		super.updateWritersMetaData(winfo);
		HashMap writersMetaData = winfo.getWritersMetaData();
		long length = -1;
		try {
			length = fileWriter != null ? fileWriter.length() : -1;
		}
		catch(IOException e) {
			log.error("Failed to get length of file " + file, e);
		}
		if (writersMetaData != null && file != null) {
			PacketWriterMetaData md = (PacketWriterMetaData) writersMetaData.get(getWriterKey());
			if (md != null && md instanceof FileWriterMetaData) {
				((FileWriterMetaData) md).setFileSize(length);
				if (log.isDebugEnabled()) {
					log.debug("Writing packet writer meta data " + md.getTarget() + ". File length = " + length + " and fileWriter.length = " + length);
				}
			}
		}
		
		return new PacketWriterStatus(getWriterKey(), 1);
	}
	
	protected void digest() {
		// Closing first makes the whole file's content readable on disk before it is hashed from
		// start to end.
		close();
		LogCollectionSecurityHelper.updateMessageDigestFromFile(file, -1, messageDigest);
	}
	
	/**
	 * Reads the target directory, name and size recorded under this writer's key; all three stay
	 * null, null and -1 when there is no entry or no target.
	 */
	protected MetaDataFileWrapper updateFileFromMetaData(HashMap writersMetaData) {
		long size = -1;
		String fileName = null;
		String dirPath = null;
		if (writersMetaData != null) {
			PacketWriterMetaData md = (PacketWriterMetaData) writersMetaData.get(getWriterKey());
			if (md != null && md instanceof FileWriterMetaData) {
				FileLocationInfo info = ((FileWriterMetaData)md).getFileLocationInfoTarget();
				if (info != null) {
					fileName = info.getFileNamePattern();
					dirPath = info.getPath();
					size = ((FileWriterMetaData)md).getFileSize();
				}
			}
		}

		return new MetaDataFileWrapper(dirPath, fileName, size);
	}
	
	/**
	 * Simple wrapper class intended to hold pth, file name and size as returned by <i>updateFileFromMetaData</i> method.
	 *
	 */
	protected static class MetaDataFileWrapper {
		
		String path;
		String fileName;
		long size;
		
		public MetaDataFileWrapper(String path, String fileName, long size) {
			this.path = path;
			this.fileName = fileName;
			this.size = size;
		}
	}
	
	/**
	 * Returns true if file name contains some pattern to be replaced during actual writing.
	 * 
	 * @return
	 */
	protected boolean useDynamicPattern() {
		return locationInfo != null && locationInfo.useDynamicPattern();
	}

	/**
	 * Writes packet data to the target file, rotating the file first if its maximum size has been reached.
	 * @return meta data of the rotated file, or null if no rotation occurred
	 */
	public PacketWriterMetaData writePacket(DataPacket packet) throws Exception {
		PacketWriterMetaData md = null;
		if (packet == null) {
			return null;
		}
		// Rotation happens before writing, and only when a size limit exists, it has been reached
		// and an earlier update left writer info to replay. Example: limit 1000, fileSize 990 and
		// a 50-byte packet gives 1040, so the next packet rotates.
		if (maxFileSize > 0 && fileSize >= maxFileSize && lastFileWriterInfo != null) {
			// The current length is stored first, so the entry captured as prevMd describes the
			// finished file.
			updateWritersMetaData(lastFileWriterInfo);
			HashMap writersMetaData = lastFileWriterInfo.getWritersMetaData();
			PacketWriterMetaData prevMd = (PacketWriterMetaData) writersMetaData.get(getWriterKey());
			FileLocationInfoQuery q = lastFileWriterInfo.getFileLocInfoQuery();
			// Forcing both flags makes update advance currSeqId even when a rotation policy
			// exists, so a new name is produced.
			q.setIncreaseSeq(true);
			q.setForceRotation(true);
			md = update(lastFileWriterInfo);
			// If update attached no previous meta data, the entry of the finished file is attached
			// instead.
			if (md != null && md.getPreviousMetaData() == null && prevMd != null) {
				md.setPreviousMetaData(prevMd);
			}
		}
		
		byte[] bytes = getBytesToWrite(packet);
		
		if (bytes != null) {
			// The digest takes the framed bytes, delimiters and line feed included, and only when
			// packet data goes to the digest and the checksum is tracked on the open file.
			if (messageDigest != null && isWritePacketDataToMessageDigest() && isUpdateChecksumOfOpenFile()) {
				messageDigest.update(bytes);
			}
			try {
				if (fos != null) {
					fos.write(bytes);
				}
				else if (fileWriter != null) {
					fileWriter.write(bytes);
				}
			}
			catch(Exception e) {
				// Any write failure is rethrown as a PacketWriterException carrying the original
				// cause; fileSize is then not increased.
				PacketWriterException pwe = new PacketWriterException(e.getMessage(), e);
				throw pwe;
			}
			// fileSize counts the framed bytes, so added delimiters and line feeds count toward
			// the size limit.
			fileSize += bytes.length;
		}

		return md;
	}
	
	protected byte[] getBytesToWrite(DataPacket packet) {
		byte[] bytes = packet.getBytes();
		if (bytes != null) {
			boolean packetDelimiterAdded = false;
			if (isAddLineFeed()) {
				boolean addLineFeed = true;
				if (bytes.length != 0 && bytes[bytes.length-1] == '\n') {
					addLineFeed = false;
				}
				if (addLineFeed) {
					if (isAddPacketDelimiter() && isCanAddPacketDelimiter()) {
						// if packet delimiter option set and line feed is added
						// the delimiters are added before the line feed is appended
						byte[] delBytes = PACKET_DELIMITER.getBytes();
						byte[] tmp = new byte[bytes.length + 2*delBytes.length];
						System.arraycopy(delBytes, 0, tmp, 0, delBytes.length);
						System.arraycopy(bytes, 0, tmp, delBytes.length, bytes.length);
						System.arraycopy(delBytes, 0, tmp, delBytes.length+bytes.length, delBytes.length);
						bytes = tmp;
						packetDelimiterAdded = true;
					}
					byte[] tmp = new byte[bytes.length + 1];
					System.arraycopy(bytes, 0, tmp, 0, bytes.length);
					tmp[bytes.length] = '\n';
					bytes = tmp;
				}
			}
			if (isAddPacketDelimiter() && isCanAddPacketDelimiter() && !packetDelimiterAdded) {
				byte[] delBytes = PACKET_DELIMITER.getBytes();
				byte[] tmp = new byte[bytes.length + 2*delBytes.length];
				System.arraycopy(delBytes, 0, tmp, 0, delBytes.length);
				System.arraycopy(bytes, 0, tmp, delBytes.length, bytes.length);
				System.arraycopy(delBytes, 0, tmp, delBytes.length+bytes.length, delBytes.length);
				bytes = tmp;
				packetDelimiterAdded = true;
			}
		}

		return bytes;
	}
	
	/**
	 * Closes output stream.
	 */
	public void close() {
		// The inherited closed flag makes repeated calls no-ops; it is set even when closing
		// fails, and the stream status changes only if a stream existed.
		if (closed) {
			return;
		}
		try {
			if (fos != null) {
				fos.close();
				setStreamStatus(STREAM_CLOSED);
			}
			else if (fileWriter != null) {
				fileWriter.close();
				setStreamStatus(STREAM_CLOSED);
			}
		}
		catch(IOException e) {
			log.error("Failed to close file " + file.getName(), e);
		}
		closed = true;
	}
	
	/**
	 * Sets writer options and location info from configuration.
	 * 
	 * @param elem 
	 *    Xml element specifying location info.
	 */
	public void setConfiguration(Element elem) {
		// A log collection policy overrides the XML attributes; without one the defaults are
		// append true, writeToInitialTarget true and the other flags false.
		super.setConfiguration(elem);
		Element e;
		if (logCollectionPolicy == null) {
			setAppend(XMLUtil.getAttribute(elem, APPEND_ATT, true));
			setAddLineFeed(XMLUtil.getAttribute(elem, ADD_LINE_FEED_ATT, false));
			setAddPacketDelimiter(XMLUtil.getAttribute(elem, ADD_PACKET_DELIMITER_ATT, false));
			setWriteToInitialTarget(XMLUtil.getAttribute(elem, WRITE_TO_INITIAL_TARGET, true));
			setCompressed(XMLUtil.getAttribute(elem, COMPRESSED_ATT, false));
		}
		else {
			// log collection policy exists, set attributes from it
			setAppend(logCollectionPolicy.isAppend());
			setAddLineFeed(logCollectionPolicy.isAddLineFeed());
			setAddPacketDelimiter(logCollectionPolicy.isAddPacketDelimiter());
			setWriteToInitialTarget(logCollectionPolicy.isWriteToInitialTarget());
			setCompressed(logCollectionPolicy.isCompressed());
		}
		// The LocationInfo child is built by Configurator, gets the policy and then its own
		// configuration, so its settings can depend on the policy.
		e = XMLUtil.getFirstElementByTagName(elem, "LocationInfo");
		if (e != null) {
			locationInfo = (FileLocationInfo) Configurator.createInstance(e);
			if (locationInfo != null) {
				locationInfo.setLogCollectionPolicy(logCollectionPolicy);
				locationInfo.setConfiguration(e);
			}
		}
	}
	
	/**
	 * Returns configuration object.
	 *
	 * @param doc
	 *    Document to be passed to util methods that create xml elements.
	 *    
	 * @return configuration xml element object
	 */
	public Element getConfiguration(Document doc) {
		// The flags are written from the fields, so values taken from a policy are written out as
		// attributes too.
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(APPEND_ATT, String.valueOf(append));
		elem.setAttribute(ADD_LINE_FEED_ATT, String.valueOf(addLineFeed));
		elem.setAttribute(ADD_PACKET_DELIMITER_ATT, String.valueOf(addPacketDelimiter));
		elem.setAttribute(WRITE_TO_INITIAL_TARGET, String.valueOf(writeToInitialTarget));
		elem.setAttribute(COMPRESSED_ATT, String.valueOf(isCompressed()));
		
		if (locationInfo != null) {
			Element e = locationInfo.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}

	/**
	 * Retrieves wrapper object containing writer's location information.
	 * If packet writer is able to write packet data to different locations, then wrapper will be a group of
	 * similar objects (i.e. for example file locations).
	 * It is assumed that real listener (i.e. client) will be able to use passed data to access location data.
	 * 
	 * @return location info wrapper, or null if the file has not changed
	 */
	public LocationInfoWrapper getLocationInfoWrapper() {
		// Right after init prevFile is null, so the first call returns a wrapper for the current
		// file; null is returned when there is no file or it equals prevFile.
		if (file != null && (prevFile == null || !prevFile.equals(file))) {
			FileLocationInfoWrapper w = new FileLocationInfoWrapper();
			w.setAction("read");
			w.setLocationInfo(locationInfo);
			FileLocations fileLocs = new FileLocations();
			fileLocs.addFile(file);
			w.setLocations(fileLocs);
			
			return w;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns key from this writer's internal info. Key is created in a specific way
	 * so that related registry can recreate writer from it (by initializing it using this key).
	 * Method returns concatenation of the key/value pairs:
	 * <ul>
	 * <li>currSeqId=[current sequence number]
	 * </ul>
	 * 
	 * @return writer info key string
	 */
	public String getWriterInfoKey() {
		// For example currSeqId 5 gives "currSeqId=5", which initFromInfoKey reads back with
		// Properties.
		return CURR_SEQ_ID_INFO + "=" + String.valueOf(currSeqId);
	}
	
	/**
	 * Sets inner writer info parameters based on passed string key.
	 */
	public void initFromInfoKey(String key) {
		// A key without the entry leaves currSeqId unchanged; a non-numeric value is logged and
		// also leaves it unchanged.
		if (key != null) {
			Properties prop = new Properties();
			ByteArrayInputStream in = null;
			try {
				in = new ByteArrayInputStream(key.getBytes());
				prop.load(in);
				String seqIdStr = prop.getProperty(CURR_SEQ_ID_INFO);
				if (seqIdStr != null) {
					currSeqId = Integer.parseInt(seqIdStr);
				}
			}
			catch(Exception e) {
				log.error("Failed to init from key " + key, e);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch(IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing for this writer.
	 * 
	 * @return false
	 */
	public boolean commit() throws Exception {
		return false;
	}

	
	/**
	 * Creates clone of this object.
	 * Duplicates cloneable inner components.
	 */
	public Object clone() {
		FilePacketWriter writer = null;
		writer = (FilePacketWriter) super.clone();
		// The copy gets its own location info object from locationInfo.clone() instead of sharing
		// this writer's.
		writer.locationInfo = (FileLocationInfo) locationInfo.clone();
		
		return writer;
	}

	public String getWriterKey() {
		// Key under which this writer's entry is stored in writer meta data maps, for example the
		// type, a colon and the location key; with no location it ends in the colon.
		return getType() + ":" + (locationInfo != null ? locationInfo.getKey() : "");
	}
	
	public String getType() {
		return FILE_PACKET_WRITER_TYPE;
	}
	
	protected String renameFile(String fileName) {
		// Inserts an error marker and the current time before the last ".log"; for example
		// "app.log" becomes "app.CSError_" plus the milliseconds plus ".log", while "app.log.1"
		// also loses its ".1". A name without ".log" is returned unchanged.
		int ind = fileName.lastIndexOf(".log");
		if (ind != -1) {
			fileName = fileName.substring(0, ind) + ".CSError_" + System.currentTimeMillis() + ".log";
		}
		return fileName;
	}
	
	public static String renameFileNamePattern(String fileNamePattern) {
		// Same rewrite for a name pattern, with the literal placeholder "[FILE_NAME]" in place of
		// the time.
		int ind = fileNamePattern.lastIndexOf(".log");
		if (ind != -1) {
			fileNamePattern = fileNamePattern.substring(0, ind) + ".CSError_[FILE_NAME].log";
		}
		return fileNamePattern;
	}
	
	protected String getFileSuffix() {
		return "log";
	}
	
	protected File getNextFile(File file, String seqSeperator, String suffix) {
		// An unused name is returned unchanged; otherwise the next name is the highest number
		// after the stem and the separator among the siblings, plus one, for example
		// "app_3.log" giving "app_4.log".
		if (isFileWeAboutToCreateExists(file) == false) {
			return file;
		}
		
		// An existing file is passed to locationInfo before the sequence search.
		locationInfo.handleFile(file);
		
		String fileName = file.getName();
		// The suffix is cut at its last occurrence so the stem can be matched against siblings.
		int ind = fileName.lastIndexOf(suffix);
		if (ind != -1) {
			fileName = fileName.substring(0, ind);
		}
		
		String fnf = fileName;			// file name final (for anonymous class)
		File parent = file.getParentFile();
		List<File> files = getFilesToLookForMaxSequence(fnf, parent);

		int lastSeq = 0;
		if (files != null) {
			for (int i=0; i<files.size(); i++) {
				String fn = files.get(i).getName();
				ind = fn.lastIndexOf(suffix);
				if (ind != -1) {
					fn = fn.substring(0, ind);
					// Only siblings named stem, separator, number and suffix count; with no such
					// sibling the result is the stem followed by the separator and 1.
					if (fn.startsWith(fileName + seqSeperator)) {
						String suff = fn.substring(fileName.length() + seqSeperator.length());
						if (suff.length() > 0 && Character.isDefined(suff.charAt(0))) {
							// Character.isDefined does not ensure digits, so a non-numeric suffix
							// is skipped.
							try {
								int seq = Integer.parseInt(suff);
								if (seq > lastSeq) {
									lastSeq = seq;
								}
							}
							catch(NumberFormatException e) {
							}
						}
					}
				}
			}
		}
		String nextFileName = fileName + seqSeperator + (lastSeq + 1) + suffix;
		
		return new File(parent, nextFileName);
		
	}

	protected List<File> getFilesToLookForMaxSequence(String fnf, File parent) {
		// Lists siblings whose names start with the stem; null is returned when the parent cannot
		// be listed, for example when it is not a directory.
		File[] files = parent.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(fnf);
			}
		});
		
		if (files != null) {
			return Arrays.asList(files);
		}
		
		return null;
		
	}
	
	/**
	 * Creates file writer meta data object that describes rotated file.
	 * Assumes that source is not changed and that target name is replace by old file name
	 * 
	 * @param prevFileName
	 * @return rotated file writer meta data
	 */
	protected FileWriterMetaData createMetaData(FileWriterMetaData fileWMD, String prevFileName) {
		// Returns null for null input; the clone keeps the target's path but takes the given name,
		// and the source is set from the same source object.
		if (fileWMD == null) {
			return null;
		}
		FileWriterMetaData prevWMD = new FileWriterMetaData();
		prevWMD.setSource(fileWMD.getSource());
		FileLocationInfo target = (FileLocationInfo) fileWMD.getTarget();
		if (target != null) {
			target = (FileLocationInfo) target.clone();
			target.setFileNamePattern(prevFileName);
			prevWMD.setTarget(target);
		}
		
		return prevWMD;
	}
	
	/**
	 * Compresses all files in the passed directory whose names end with "log".
	 *  
	 * @param dir parent path of files to be compressed
	 * @return map of original file paths to meta data of the compressed files
	 */
	protected HashMap compressFiles(File dir) {
		// Each file whose name ends with "log" is compressed; finished ".log.gz" files and ".tmp"
		// files do not match. Meta data is produced only when an algorithm is set and a checksum
		// was computed, keyed by the original file's full path.
		HashMap compressedFiles = new HashMap();
		if (dir != null && dir.exists()) {
			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith("log");
				}
			});
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					File file = files[i];
					String fileName = file.getName();

					File compressedFile = compressFile(file, fileName);

					if (compressedFile != null && checkSumAlgorithm != null && checkSumAlgorithm.length() > 0) {
						String compressedFileCheckSum = getChecksumForFile(compressedFile);
						if (compressedFileCheckSum != null) {
							FileWriterMetaData fileWriterMetaData = new FileWriterMetaData();
							FileLocationInfo prevTarget = new FileLocationInfo();
							prevTarget.setPath(file.getParentFile().getAbsolutePath());
							prevTarget.setFileNamePattern(fileName);

							FileLocationInfo target = new FileLocationInfo();
							target.setPath(compressedFile.getParentFile().getAbsolutePath());
							target.setFileNamePattern(compressedFile.getName());

							fileWriterMetaData.setTarget(target);
							fileWriterMetaData.setCheckSum(compressedFileCheckSum);

							compressedFiles.put(prevTarget.getFullPath(), fileWriterMetaData);
						}
					}
				}
			}
		}
		
		return compressedFiles;
	}
	
	/**
	 * Returns null for a missing file, no algorithm or an unknown one. The hex string is lower
	 * case with no leading zeros, since it comes from a positive BigInteger; for example digest
	 * bytes 0x0A 0xFF give "aff".
	 */
	protected String getChecksumForFile(File file) {
		if (!file.exists()) {
			return null;
		}
		MessageDigest messageDigest = null;
		if (checkSumAlgorithm != null && checkSumAlgorithm.length() > 0) {
			try {
				messageDigest = MessageDigest.getInstance(checkSumAlgorithm);
			}
			catch(NoSuchAlgorithmException e) {
				log.error("Erroneuous check sum algorithm " + checkSumAlgorithm, e);
				
				return null;
			}
		}
		if (messageDigest == null) {
			return null;
		}
		LogCollectionSecurityHelper.updateMessageDigestFromFile(file, -1, messageDigest);
		byte[] checkSumBytes = messageDigest.digest();
		BigInteger bigInt = new BigInteger(1,checkSumBytes);
		return bigInt.toString(16);
	}
	
	/**
	 * Temporary file names are constructed as: {file name[without extension]}.log.gz.tmp
	 * After gzipping temp file is renamed to {file name[without extension]}.log.gz
	 * 
	 * @param file file to be compressed
	 * @param fileName
	 * @return compressed file, or null if the file could not be renamed
	 */
	protected File compressFile(File file, String fileName) {
		// Example: "app.log" is renamed to "app.log.tmp", gzipped into "app.log.gz.tmp" and
		// finally renamed to "app.log.gz". The rename first takes the source out of the "log" name
		// filter while it is read.
		long lastModified = file.lastModified();
		int ind = fileName.lastIndexOf(".log");
		if (ind != -1) {
			fileName = fileName.substring(0, ind);
		}
		String compressedFileName = fileName + COMPRESSED_FILE_SUFFIX + TEMP_FILE_SUFFIX;
		File target = new File(file.getParentFile(), compressedFileName);
		
		String tempFileName = file.getName() + TEMP_FILE_SUFFIX;
		File tempFile = new File(file.getParentFile(), tempFileName);
		// If the source cannot be moved aside, nothing is compressed and null is returned.
		if (!FileUtil.rename(file, tempFile, true)) {
			log.error("Failed to rename " + file.getAbsolutePath());
			
			return null;
		}
		
		List createdGzips = new LinkedList();
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		boolean compressionFailed = false;
		try {
			long bytesReadForCurrentGzip = 0;
			fis = new FileInputStream(tempFile);
			fos = new FileOutputStream(target);
			
			gzos = new GZIPOutputStream(fos);
			byte [] buf = new byte[1024];
			int len = 0;

			if (gzos != null && fis != null) {
				while ((len = fis.read(buf)) > 0) {
					gzos.write(buf, 0, len);
					bytesReadForCurrentGzip += len;
				}
				// Only a gzip that received at least one byte is queued for the final rename.
				if (bytesReadForCurrentGzip > 0) {
					if (!createdGzips.contains(target)) {
						createdGzips.add(target);
					}
				}
			}
			
		}
		catch(Exception e) {
			log.error("Failed to compress file " + file, e);
			compressionFailed = true;
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch(IOException e) {
					log.error("Failed to close input stream " + (file != null ? file.getName() : ""), e);
				}
			}
			try {
				if (gzos != null) {
					gzos.close();
					// The compressed file keeps the source's modification time.
					target.setLastModified(lastModified);
				}
				else if (fos != null) {
					fos.close();
				}
				for (int i=0; i<createdGzips.size(); i++) {
					File f = (File) createdGzips.get(i);
					String fName = f.getName();
					// The ".tmp" ending is removed, and any existing file with the final name is
					// deleted first; each queued file i gets the source time plus i seconds.
					if (fName != null && fName.indexOf(TEMP_FILE_SUFFIX) != -1) {
						fName = fName.substring(0, fName.indexOf(TEMP_FILE_SUFFIX));
						target = new File(f.getParentFile(), fName);
						if (target.exists()) {
							FileUtil.deleteFile(target);
						}
						FileUtil.rename(f, target);
						target.setLastModified(lastModified+i*1000);
					}
				}
			}
			catch(IOException e) {
				// If closing or renaming fails, the source is moved back from its temporary name
				// and the queued gzips are deleted.
				log.error("Failed to close gzip output stream " + (target != null ? target.getName() : ""), e);
				try {
					FileUtil.rename(tempFile, file);
					for (int i=0; i<createdGzips.size(); i++) {
						File f = (File) createdGzips.get(i);
						FileUtil.deleteFile(f);
					}
				}
				catch(IOException e1) {
					log.error("Failed to delete gzip output stream " + (target != null ? target.getName() : ""), e);
				}
			}
			// The renamed source is restored when reading or writing threw, and removed otherwise.
			if (compressionFailed && tempFile.exists()) {
				FileUtil.rename(tempFile, file, true);
			}
			else if (tempFile != null && tempFile.exists()) {
				try {
					FileUtil.deleteFile(tempFile);
				}
				catch(IOException e1) {
					log.error("Failed to remove file " + tempFile, e1);
				}
			}
		}
		
		// After a successful rename this is the final ".log.gz" file; when no gzip was queued it
		// is still the ".gz.tmp" path.
		return target;
	}
	
	protected boolean streamStatusNa() {
		return streamStatus == STREAM_STATUS_NA;
	}
	
	protected boolean streamOpen() {
		return streamStatus == STREAM_OPEN;
	}
	
	protected boolean streamClosed() {
		return streamStatus == STREAM_CLOSED;
	}
	
	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	public boolean isAddLineFeed() {
		return addLineFeed;
	}

	public void setAddLineFeed(boolean addLineFeed) {
		this.addLineFeed = addLineFeed;
	}
		
	public boolean isAddPacketDelimiter() {
		return addPacketDelimiter;
	}

	public void setAddPacketDelimiter(boolean addPacketDelimiter) {
		this.addPacketDelimiter = addPacketDelimiter;
	}

	public boolean isCanAddPacketDelimiter() {
		return canAddPacketDelimiter;
	}

	public void setCanAddPacketDelimiter(boolean canAddPacketDelimiter) {
		this.canAddPacketDelimiter = canAddPacketDelimiter;
	}
	
	public FileLocationInfo getFileLocationInfo() {
		return locationInfo;
	}
	
	public LocationInfo getLocationInfo() {
		return getFileLocationInfo();
	}

	public void setLocationInfo(FileLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	public int getCurrSeqId() {
		return currSeqId;
	}

	public void setCurrSeqId(int currSeqId) {
		this.currSeqId = currSeqId;
	}

	public boolean isWriteToInitialTarget() {
		return writeToInitialTarget;
	}

	public void setWriteToInitialTarget(boolean writeToInitialTarget) {
		this.writeToInitialTarget = writeToInitialTarget;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public int getStreamStatus() {
		return streamStatus;
	}

	public void setStreamStatus(int streamStatus) {
		this.streamStatus = streamStatus;
	}
	
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		// The policy is also handed to the location info, so both use the same settings after a
		// later change.
		super.setLogCollectionPolicy(logCollectionPolicy);
		if (locationInfo != null) {
			locationInfo.setLogCollectionPolicy(logCollectionPolicy);
		}
	}
	
	public FileWriterMetaData newMetadataInstance() {
		return new FileWriterMetaData();
	}
	
	/**
	 * Existence test used by getNextFile before it searches for the next sequence number.
	 */
	protected boolean isFileWeAboutToCreateExists(File file) {
		return file.exists();
	}
	
}
