/*
 * Gathers packets in a local gzip temp file and ships them to a remote directory over SSH, where a
 * shell command appends them to the current target log. init connects, checks or creates the
 * remote directory and loads the command templates. update chooses the target name and starts a
 * new temp file whenever that name changes. writePacket compresses packet bytes into the temp
 * file, and commit sends the file once its counted size reaches commitFileSize. commit0 uploads
 * the file, appends it, deletes the uploaded copy, may rotate by size through update, and then
 * reopens the temp file; close does a final commit0 and, when compressed, recompresses the remote
 * target.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Writes packets over SSH.
 */
public class SshPacketWriter extends FilePacketWriter {

	
	public static final String SSH_PACKET_WRITER_TYPE = "SshPacketWriter";
	
	/**
	 * Placeholders in the command templates loaded by init. updateCmdsPath fills [PATH], and
	 * updateCmdsSourceTaraget fills [SOURCE_FILE] and [TARGET_FILE].
	 */
	public static final String PATH_PLACEHOLDER = "[PATH]";
	public static final String SOURCE_FILE_PLACEHOLDER = "[SOURCE_FILE]";
	public static final String TARGET_FILE_PLACEHOLDER = "[TARGET_FILE]";
	public static final String TEXT_PLACEHOLDER = "[TEXT]";
	
	/**
	 * Values for appendMode. Only GZIP_MODE makes init connect and makes updateWritersMetaData and
	 * close call commit0.
	 */
	public static final String GZIP_MODE = "gzip";
	public static final String ECHO_MODE = "echo";
	
	/**
	 * use echo or gzip to upload the data over SSH
	 */
	protected String appendMode = Configuration.getInstance().getPropertiesManager()
			.getProperty("sshPacketWriter.appendMode", GZIP_MODE);
	
	/**
	 * Set only by init in gzip mode. Every upload, listing and remote command goes through it.
	 */
	protected TelShManager sshMedia;
	protected TelShSession session;
	
	protected FileLocationInfo tempFileInfo;
	
	/**
	 * Stream into the local temp file. resetTmpFile replaces it, closeTmpStream closes it, and
	 * close sets it to null so that the next update opens a new one.
	 */
	protected GZIPOutputStream gzos;
		
	/**
	 * Remote directory and current target name. sshFileName changes only in update, and a change
	 * first commits pending data to the old name.
	 */
	protected String sshFilePath;
	protected String sshFileName;
	
	/**
	 * Built by updateOnInit. The local name is also used as sshTmpFileName, and updateCmd and
	 * createDeleteCmd address the uploaded copy under sshTmpFilePath by that name.
	 */
	protected String localTmpFilePath;
	protected String localTmpFileName;
	
	protected String sshTmpFilePath;
	protected String sshTmpFileName;
	
	
	/**
	 * Threshold checked by commit() against getFileSize(). writePacket raises that size by
	 * uncompressed bytes. The default is 1024 * 1024 = 1,048,576.
	 */
	protected int commitFileSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("sshPacketWriter.commitFileSize", 1024 * 1024);
	
	/**
	 * Templates read from the SSH utility's properties in init, using the shown defaults. They
	 * stay null unless init connected in gzip mode.
	 */
	protected String gzipCmd;
	protected String gunzipCmd;
	
	protected String gunzipToFileCmd;
	protected String echoCmd;
	protected String catCmd;
	
	public SshPacketWriter() {
	}
	
	/**
	 * When compressed, commit0 appends with catCmd, so the target keeps gzip data, and close runs
	 * rezip.
	 */
	public SshPacketWriter(boolean compressed) {
		this.compressed = compressed;
	}
	
	/**
	 * Initializes the Ssh Location
	 */
	public PacketWriterStatus init(WriterInfo info) {
		PacketWriterStatus initResult =
				new PacketWriterStatus(getWriterKey());
		
		TelnetAccount acc = null;
		
		// If the location is not an SSHLocationInfo this is null, and init returns the default
		// status 0 without connecting.
		SSHLocationInfo sshLocation = getSshLocationInfo();
		
		if (sshLocation != null) {
			sshLocation.init();
			
			// With size rotation, maxFileSize becomes the rotation size in bytes. commit0 compares
			// the remote target's size with it.
			FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();
			if (rotationPolicy != null && rotationPolicy.isSizeRotation())
				maxFileSize = ZalmerioUtil.getSizeInBytes(
						rotationPolicy.getFileSize(), 
							rotationPolicy.getFileSizeUnit());
			
			sshFilePath = sshLocation.getPath();
			sshTmpFilePath = sshLocation.getPath();
			
			// Both remote paths get chId/caId appended. For example, path /logs or /logs/ with ids
			// ch1 and ca7 both give /logs/ch1/ca7; the trailing-slash check prevents a doubled
			// separator.
			String caDir = info.getChId() + "/" + info.getCaId();
			
			if (caDir != null && caDir.length() > 0 && sshFilePath != null) {

				sshFilePath = sshFilePath
						+ (sshFilePath.endsWith("/") ? ""
								: "/")
						+ caDir;
				
				sshTmpFilePath = sshTmpFilePath 
						+ (sshTmpFilePath.endsWith("/") ? ""
								: "/")
								+ caDir;
			}
			
			acc = sshLocation.getTelnetAccount();
			
			if (acc != null) {
				
				// Only gzip mode opens a connection, but updateOnInit runs in every mode once an
				// account exists.
				if (isGzipMode()) {
					sshMedia = (TelShManager) MediaManager.newInstance()
							.getMediaByAccount(acc);
					
					if (sshMedia != null) {
						sshMedia.setAccount(acc);
					
						sshMedia.connect();

						// If the connection fails, init returns status 2 with the account name and
						// any last error, and skips the directory checks.
						if (!sshMedia.isConnected()) {
							initResult.setStatus(2);
							initResult
									.addMessage("Failed to connect to "
											+ sshMedia.getAccount()
													.getAccountName());
							if (sshMedia.getLastErrorMessage() != null)
								initResult.addMessage(sshMedia
										.getLastErrorMessage());

							return initResult;
						}

						// The target directory must exist and be writable. If it is missing, or
						// the check returns null, mkDirs creates it; a failed creation returns
						// status 2 with every available message.
						SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(
								sshFilePath);
						existsRequest.setCheckWritePermissions(true);

						SSHFilePermissionsResult existsResult = sshMedia
								.checkDirectoryPermissions(existsRequest);

						if (existsResult != null && existsResult.exists()) {
							if (!existsResult.canWrite()) {
								initResult
										.setStatus(2);
								initResult
										.addMessage("Missing write permissions for "
												+ sshFilePath);

								return initResult;
							}
						} else {
							SSHFilePermissionsResult mkdirsResult = sshMedia
									.mkDirs(sshFilePath);
							if (mkdirsResult == null || mkdirsResult.isError()) {
								initResult
										.setStatus(2);
								initResult
										.addMessage("Failed to create directory "
												+ sshFilePath);
								if (sshMedia.getLastErrorMessage() != null)
									initResult.addMessage(sshMedia
											.getLastErrorMessage());

								if (mkdirsResult != null
										&& mkdirsResult.getMessage() != null)
									initResult.addMessage(mkdirsResult
											.getMessage());

								return initResult;
							}
						}
						
						// Each command is read from the SSH utility's properties, so a host can
						// override it; the shown templates are the fallbacks.
						gzipCmd = sshMedia.getSshUtil()
								.getProperty("gzipCommand", "gzip [PATH]");
						gunzipCmd = sshMedia.getSshUtil()
								.getProperty("gunzipCommand", "gunzip [PATH]");
						
						gunzipToFileCmd = sshMedia.getSshUtil()
								.getProperty("logCollection.sshPacketWriter.gunzipToFileCmd", 
										"gunzip -c [SOURCE_FILE] >> [TARGET_FILE]");
						echoCmd = sshMedia.getSshUtil()
								.getProperty("logCollection.sshPacketWriter.echoCmd", 
										"echo [TEXT] >> [TARGET_FILE]");
						
						catCmd = sshMedia.getSshUtil()
								.getProperty("logCollection.sshPacketWriter.catCmd", 
										"cat [SOURCE_FILE] >> [TARGET_FILE]");
						
					}
				}
				updateOnInit(info);
			}
		}

		// Returned with the default status 0 unless a failure above set it to 2.
		return initResult;
	}
	
	
	/**
	 * Names the temp file chId_caId.log.gz under the configured temp path plus collection/, for
	 * example ch1_ca7.log.gz. If either id is missing or empty, file keeps its earlier value.
	 */
	protected void updateOnInit(WriterInfo info) {
		if (info != null) {
			String caId = info.getCaId();
			String chId = info.getChId();

			if (caId != null && caId.length() > 0 && chId != null
					&& chId.length() > 0) {

				localTmpFilePath = Configuration.ZALMERIO_TEMP_PATH
						+ "collection/";

				localTmpFileName = chId + "_" + caId
						+ ".log.gz";

				sshTmpFileName = localTmpFileName;

				file = new File(localTmpFilePath, localTmpFileName);
			}
		}
	}
	
	/**
	 * Calculates the default file to which the next commit
	 * should be called
	 */
	public PacketWriterMetaData update(WriterInfo info) throws Exception {
		FileWriterMetaData fileWriterMetaData = new FileWriterMetaData();

		String newFilePath = null;
		String newFileName = null;
		FileLocationInfoQuery query = null;
		
		HashMap writersMetaData = info.getWritersMetaData();
		
		FileWriterInfo fwi = null;
		
		// Names are computed only for a FileWriterInfo with a dynamic pattern. Otherwise
		// newFileName stays null, no switch happens and a fresh, unfilled FileWriterMetaData is
		// returned.
		if (info instanceof FileWriterInfo && useDynamicPattern()) {
			fwi = (FileWriterInfo)info;
			query = fwi.getFileLocInfoQuery();
			
			FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();
					
			// check if sequence number should be increased
			// when rotation occurs...
			if (query.isIncreaseSeq() &&
					locationInfo.usesFileLocationInfoPattern("fileSeqId") && 
					(rotationPolicy == null ||
										query.isForceRotation() || currSeqId == -1)) {
				// The sequence increases when the query asks for it, the pattern uses fileSeqId,
				// and there is no rotation policy, rotation is forced, or no sequence is set yet.
				// For example, a currSeqId of -1 becomes 0. Otherwise the current number is
				// reused.
				query.setSeq(++currSeqId);
			} else {
				query.setSeq(currSeqId);
			}
	
			boolean updateFromMetaData = false;
	
			// read directory,filename,sequence id
			// from the metadata file
			if (isWriteToInitialTarget()
					&& writersMetaData != null && !writersMetaData.isEmpty() &&
					info.isReadMetaData()) {
	
				// When writing to the initial target and metadata should be read, the path and
				// name saved earlier take precedence. In that case the metadata stored under this
				// writer's key is returned instead of the new object.
				MetaDataFileWrapper mdfw = updateFileFromMetaData(writersMetaData);
				newFilePath = mdfw != null ? mdfw.path : null;
				newFileName = mdfw != null ? mdfw.fileName : null;
				updateFromMetaData = newFileName != null;
				if (updateFromMetaData) // replace
					fileWriterMetaData = (FileWriterMetaData) writersMetaData
							.get(getWriterKey());
	
			}
	
			// calculate file name and directory using file location info
			// pattern
			if (!updateFromMetaData) {
	
				// Otherwise the name comes from the location pattern filled in by the query.
				// source records the query's directory and file name, target records the computed
				// ones, and the current fileSize is saved.
				newFilePath = locationInfo.getPath();
				newFileName = locationInfo.getFileName(query);
	
				FileLocationInfo source = new FileLocationInfo();
				source.setPath(query.getDirPath());
				source.setFileNamePattern(query.getFileName());
	
				FileLocationInfo target = new FileLocationInfo();
				target.setPath(newFilePath);
				target.setFileNamePattern(newFileName);
	
				if (fileWriterMetaData == null)
					fileWriterMetaData = new FileWriterMetaData();
	
				fileWriterMetaData.setSource(source);
				fileWriterMetaData.setTarget(target);
				
				fileWriterMetaData.setFileSize(fileSize);
			}
		}

		boolean switched = false;
		// A changed name commits pending data to the previous file before switching, while the
		// first name is simply set. A commit failure is wrapped in PacketWriterException and
		// leaves sshFileName unchanged.
		if (newFileName != null && (sshFileName == null ||
				!sshFileName.equals(newFileName))) {
			switched = true;
			if (sshFileName != null) {
				try {
					commit0();
				} catch (Exception e) {
					throw new PacketWriterException(e);
				}
			}

			sshFileName = newFileName;
		}
		
		// Kept so that commit0 can later force a size rotation through update. It is null when
		// info was not a dynamic FileWriterInfo.
		lastFileWriterInfo = fwi;

		// Starts a fresh temp file when switching files or when no stream is open yet.
		if (switched || gzos == null)
			resetTmpFile();

		return fileWriterMetaData;
	}
	
	/**
	 * Commits the changes and returns the status of this
	 * writer.
	 */
	public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
		// A null info skips the superclass and the commit, and reports status 1.
		if (info == null)
			return new PacketWriterStatus(getWriterKey(),
					1);
		
		// After the superclass records the metadata, gzip mode pushes pending data. An upload
		// failure is logged and reported as status 2, not thrown.
		super.updateWritersMetaData(info);

		if (isGzipMode()) {
			try {
				commit0();
			} catch (Exception e) {
				log.error("Failed to write data over SSH", e);
				return new PacketWriterStatus(getWriterKey(),
						2);
			}
		}

		return new PacketWriterStatus(getWriterKey(),
				1);
	}
	
	
	/**
	 * Writes a packet to the local temporary gzip file.
	 */
	public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
		
		// Bytes go only into the local gzip file; nothing reaches the remote side until a commit.
		// fileSize counts uncompressed bytes, so three 400-byte packets give 1200. null bytes are
		// skipped, and null is always returned.
		byte[] bytes = getBytesToWrite(dataPacket);

		if (bytes != null) {
			try {
				gzos.write(bytes);
			} catch (IOException e) {
				PacketWriterException pwe = new 
						PacketWriterException(e.getMessage(),
								e); 

				throw pwe;
			}
			// adds the file size
			fileSize += bytes.length;
		}

		return null;
	}
	

	/**
	 * Commits the collected data once it reaches the commit size
	 */
	public boolean commit() throws Exception {
		boolean committed = false;
		
		// Below commitFileSize nothing is sent and false is returned. Only an SQLException from
		// commit0 is caught here; other exceptions propagate.
		long fs = getFileSize();
		
		if (fs >= commitFileSize) {
			try {
				committed = commit0();
			} catch (SQLException e) {
				log.error("Failed to write collected data", e);
			}
		}

		return committed;
	}
	
	/**
	 * Sends the temporary file over SSH and appends it to the target file
	 */
	public boolean commit0() throws Exception {
		
		// Without a live connection nothing is sent and the temp file is left as it is, so its
		// data stays for a later commit.
		boolean isCon = sshMedia.isConnected();

		if (!isCon)
			return false;

		// Closing writes the gzip trailer, so the uploaded file is complete.
		closeTmpStream();
		
		// The size is -1 when the target is not listed, which never reaches a positive
		// maxFileSize.
		long sshFileSize = getCurrentSSHFileSize();
			
		// When the remote target has reached maxFileSize, an update with forced rotation moves to
		// the next name. That switch calls commit0 again, which sends pending data to the old
		// target and opens a new temp file. lastFileWriterInfo is cleared first so that the nested
		// commit0 does not rotate again.
		if (maxFileSize > 0 &&
				sshFileSize >= maxFileSize && lastFileWriterInfo != null) {
			// check if size rotation is required...
			FileWriterInfo rotateInfo = lastFileWriterInfo;
			FileLocationInfoQuery q = rotateInfo.getFileLocInfoQuery();
			q.setForceRotation(true);
			// update sets lastFileWriterInfo again once it has switched files
			lastFileWriterInfo = null;
			// triggering rotation and switch to a different file...
			update(rotateInfo);		
			// a switch committed the data and opened a new temp file: close it before it is sent
			closeTmpStream();
		}
		
		// The upload goes to the remote temp directory and is then appended to the target. catCmd
		// keeps raw gzip members when compressed; otherwise gunzipToFileCmd decompresses them. The
		// uploaded copy is then deleted.
		if (file.exists()) {
			sshMedia.send(sshMedia.getAccount(), file, sshTmpFilePath);

			String cmd = isCompressed() ? catCmd : gunzipToFileCmd; 
			
			cmd = updateCmd(cmd);
			
			sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);

			cmd = createDeleteCmd();
			
			sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
		}

		// A new empty temp file is started whether or not anything was sent, and this sets
		// fileSize back to 0.
		resetTmpFile();
		return true;
	}
	

	protected long getCurrentSSHFileSize() {
		// Searches a listing of sshFilePath for sshFileName. The result is -1 if the listing is
		// null or has no such entry.
		XFileInfo[] files = sshMedia.getList(sshFilePath, 0);
		long size = -1;
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				if (files[i].getName().equals(sshFileName)) {
					size = files[i].getSize();
					break;
				}
		}
		
		return size;
	}

	/**
	 * Fills [SOURCE_FILE] with the remote temp path and [TARGET_FILE] with the target path. For
	 * example, the default gunzip template becomes gunzip -c /logs/ch1/ca7/ch1_ca7.log.gz >>
	 * /logs/ch1/ca7/app.log. Without a temp name the template is returned unchanged.
	 */
	protected String updateCmd(String cmd) {
		if (sshTmpFilePath != null && sshTmpFileName != null
				&& sshTmpFileName.length() > 0) {

			String sshTmpFileFullPath = sshTmpFileName;
			if (sshTmpFilePath.endsWith("/"))
				sshTmpFileFullPath = sshTmpFilePath + sshTmpFileFullPath;
			else
				sshTmpFileFullPath = sshTmpFilePath
						+ "/" + sshTmpFileFullPath;
			
			String sshFileFullPath = sshFileName;
			if (sshFilePath.endsWith("/"))
				sshFileFullPath = sshFilePath + sshFileFullPath;
			else
				sshFileFullPath = sshFilePath
						+ "/" + sshFileFullPath;

			return updateCmdsSourceTaraget(cmd, sshTmpFileFullPath,
					sshFileFullPath);
			
		}
		return cmd;
	}
	
	protected String updateCmdsSourceTaraget(String cmd,
			String source, String target) {
		if (cmd != null) {
			cmd = ZalmerioUtil.replaceAll(cmd, SOURCE_FILE_PLACEHOLDER, source);
			cmd = ZalmerioUtil.replaceAll(cmd, TARGET_FILE_PLACEHOLDER, target);
		}
		return cmd;
	}
	
	protected String updateCmdsPath(String cmd, String path) {
		if (cmd != null)
			cmd = ZalmerioUtil.replaceAll(cmd, PATH_PLACEHOLDER, path);
		return cmd;
	}
	
	
	
	/**
	 * Builds the same remote temp path as updateCmd and lets the SSH utility form the delete
	 * command. Returns null if the temp path or name is missing.
	 */
	public String createDeleteCmd() {
		if (sshTmpFilePath != null && sshTmpFileName != null
				&& sshTmpFileName.length() > 0) {

			String sshTmpFileFullPath = sshTmpFileName;
			if (sshTmpFilePath.endsWith("/"))
				sshTmpFileFullPath = sshTmpFilePath + sshTmpFileFullPath;
			else
				sshTmpFileFullPath = sshTmpFilePath
						+ "/" + sshTmpFileFullPath;
			
			return sshMedia.getSshUtil().constructDeleteFileCommand(sshTmpFileFullPath);
		}
		
		return null;
	}
	
	/**
	 * Deletes any old temp file and opens a new gzip stream on it, setting fileSize to 0. If the
	 * directory cannot be created or the open fails, the error is only logged.
	 */
	protected void resetTmpFile() {

		closeTmpStream();
		
		if (file != null) {
			File parent = file.getParentFile();
			
			if(!parent.exists() && !parent.mkdirs()) {
				log.error("Failed to create directory " +
							parent.getPath());
				return;
			}
			
			try {
				FileUtil.deleteFile(file);
				
				setFileSize(0);
				gzos = new GZIPOutputStream(new FileOutputStream(file));
			} catch (IOException e) {
				log.error("Failed to reset temp file " + file.getName());
			}
		}
	}
	
	/**
	 * flush and close complete the gzip data on disk. gzos is not cleared here; callers replace it
	 * or set it to null.
	 */
	public void closeTmpStream() {
		try {
			if (gzos != null) {
				gzos.flush();
				gzos.close();
			}
		} catch (IOException e) {
			log.error("Failed to close file " + file.getName(), e);
		}
	}
	

	/**
	 * In gzip mode, sends what remains and, when compressed, rezips the remote target. Failures
	 * are logged, and the finally block still closes the stream, drops it and closes the
	 * connection.
	 */
	public void close() {
		try {
			if (isGzipMode()) {
				commit0();
				// rezip and append
				if (isCompressed()) {
					rezip();
				}
			}
		} catch (Exception e) {
			log.error("Failed to write data over SSH", e);
			return;
		} finally {			
			closeTmpStream();
			gzos = null;
			if (sshMedia != null) sshMedia.close();
		}
	}
	
	
	/**
	 * commit0 appends separate gzip members, so the target is gunzipped and then gzipped into a
	 * single stream. For example, /logs/app.log.gz is unzipped to /logs/app.log, and gzip turns
	 * that back into /logs/app.log.gz. Only a trailing .gz is dropped from the unzipped name.
	 */
	protected void rezip() throws Exception {
		
		String sshFileFullPath = sshFileName;
		if (sshFilePath.endsWith("/"))
			sshFileFullPath = sshFilePath + sshFileFullPath;
		else
			sshFileFullPath = sshFilePath
					+ "/" + sshFileFullPath;

		String sshFileFullPathUnzipped = sshFileFullPath;
		if (sshFileFullPathUnzipped != null && sshFileFullPathUnzipped.endsWith(".gz")) {
			int index = sshFileFullPathUnzipped.lastIndexOf(".gz");
			sshFileFullPathUnzipped = sshFileFullPathUnzipped.substring(0, index);
		}			
		
		String cmd = gunzipCmd; 
		cmd = updateCmdsPath(cmd, sshFileFullPath);
		sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
		
		cmd = gzipCmd; 
		cmd = updateCmdsPath(cmd, sshFileFullPathUnzipped);
		sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);		
	}

	/**
	 * Adds the compressed flag to the superclass element. setConfiguration reads it back and
	 * defaults to false.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("compressed", String.valueOf(isCompressed()));
		return elem;
	}
	public void  setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setCompressed(XMLUtil.getAttribute(elem, "compressed", false));
	}


	public String getType() {
		return SSH_PACKET_WRITER_TYPE;
	}

	/**
	 * An appendMode other than gzip or echo makes both checks false.
	 */
	protected boolean isGzipMode() {
		return appendMode != null && appendMode.equals(GZIP_MODE);
	}
	
	protected boolean isEchoMode() {
		return appendMode != null && appendMode.equals(ECHO_MODE);
	}

	
	/**
	 * Returns null when the configured location is not an SSHLocationInfo, so getLocationInfo also
	 * returns null.
	 */
	public SSHLocationInfo getSshLocationInfo() {
		FileLocationInfo fli = super.getFileLocationInfo();
		if (fli != null && fli instanceof SSHLocationInfo)
			return (SSHLocationInfo) fli;
		return null;
	}


	public LocationInfo getLocationInfo() {
		return getSshLocationInfo();
	}


	/**
	 * Stores the location in the inherited locationInfo field, where init reads the rotation
	 * policy.
	 */
	public void setLocationInfo(SSHLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}
	
}
