/*
 * Buffers collected packets in a local gzip temp file and appends them to a remote file over SSH.
 * init connects in gzip mode and makes sure the remote directory path/chId/caId exists and is
 * writable; updateOnInit names the temp file, update picks the target name and opens the temp
 * stream, and writePacket fills it. commit0 closes the stream, rotates by remote size, uploads the
 * temp file, appends it remotely with cat or gunzip -c, deletes the remote copy and restarts the
 * temp file; it runs from commit, update, updateWritersMetaData and close. close also recompresses
 * a compressed target into one gzip stream.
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
 * Uses inherited state such as file, fileSize, maxFileSize, currSeqId, locationInfo and compressed
 * for the local temp file, sizes and rotation.
 */
public class SshPacketWriter extends FilePacketWriter {

	public static final String SSH_PACKET_WRITER_TYPE = "SshPacketWriter";
	public static final String PATH_PLACEHOLDER = "[PATH]";
	public static final String SOURCE_FILE_PLACEHOLDER = "[SOURCE_FILE]";
	public static final String TARGET_FILE_PLACEHOLDER = "[TARGET_FILE]";
	public static final String TEXT_PLACEHOLDER = "[TEXT]";
	public static final String GZIP_MODE = "gzip";
	public static final String ECHO_MODE = "echo";

	protected TelShManager sshMedia;
	protected TelShSession session;
	/**
	 * Read from sshPacketWriter.appendMode with gzip as default; any other value means init never
	 * connects and commit, update and close never write remotely.
	 */
	protected String appendMode = Configuration.getInstance().getPropertiesManager().getProperty("sshPacketWriter.appendMode", GZIP_MODE);
	protected FileLocationInfo tempFileInfo;
	protected GZIPOutputStream gzos;
	/**
	 * sshFilePath and sshTmpFilePath both become the location path plus chId/caId, so the uploaded
	 * temp file lands in the target directory.
	 */
	protected String sshFilePath;
	protected String sshFileName;
	protected String localTmpFilePath;
	protected String localTmpFileName;
	protected String sshTmpFilePath;
	protected String sshTmpFileName;
	protected int commitFileSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("sshPacketWriter.commitFileSize", 1024 * 1024);
	protected String gzipCmd;
	protected String gunzipCmd;
	protected String gunzipToFileCmd;
	protected String echoCmd;
	protected String catCmd;
	/**
	 * True only while commit0 re-runs update for rotation, which stops update from resetting the
	 * temp file whose content is about to be uploaded.
	 */
	protected boolean rotating;
	
	public SshPacketWriter () {
	}

	/**
	 * compressed selects a gzipped remote target, appended with cat and recompressed on close, or
	 * a plain one, appended through gunzip -c.
	 */
	public SshPacketWriter (boolean compressed) {
	      this.compressed = compressed;
	}

	/**
	 * Returns status 2 with messages when connecting, creating the directory or the write check
	 * fails; otherwise the fresh status comes back unchanged, also when the location is not an SSH
	 * location or has no account.
	 */
	@Override
	public PacketWriterStatus init(WriterInfo info) {
		PacketWriterStatus initResult = new PacketWriterStatus(getWriterKey());
		TelnetAccount acc = null;
		SSHLocationInfo sshLocation = getSshLocationInfo();
		if (sshLocation != null) {
			sshLocation.init();
	        FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();
	        // Only a size-based policy sets maxFileSize; commit0 compares it with the remote file
	        // size, so without one no size rotation happens.
	        if(rotationPolicy != null && rotationPolicy.isSizeRotation()) {
	           maxFileSize = ZalmerioUtil.getSizeInBytes(rotationPolicy.getFileSize(), rotationPolicy.getFileSizeUnit());
	        }
			sshFilePath = sshLocation.getPath();
			sshTmpFilePath = sshLocation.getPath();
			// For example path /var/logs, chId c1 and caId a7 give /var/logs/c1/a7; a slash is
			// inserted only when the path lacks a trailing one.
			String caDir = info.getChId()+"/"+info.getCaId();
			if (caDir != null && caDir.length() > 0 && sshFilePath != null) {
				sshFilePath = sshFilePath + ((sshFilePath.endsWith("/")) ? "" : "/") + caDir;
				sshTmpFilePath = sshTmpFilePath + ((sshTmpFilePath.endsWith("/")) ? "" : "/") + caDir;
			}
			acc = sshLocation.getTelnetAccount();
			if (acc != null) {
		        // Outside gzip mode no connection is made and sshMedia stays unset.
		        if (isGzipMode()) {
					sshMedia = (TelShManager) MediaManager.newInstace().getMediaByAccount(acc);
					if (sshMedia != null) {
						sshMedia.setAccount(acc);
						sshMedia.connect();
						if (!sshMedia.isConnected()) {
							initResult.setStatus(2);
							initResult.addMessage("Failed to connect to " + sshMedia.getAccount().getAccountName());
							if (sshMedia.getLastErrorMessage() != null) {
								initResult.addMessage(sshMedia.getLastErrorMessage());
						    }				
							return initResult;
						}
						// Checks existence and write access; a missing directory is created with
						// its parents, while an existing one without write access fails init.
						SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(sshFilePath);
						existsRequest.setCheckWritePermissions(true);
						SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
						if (existsResult == null || !existsResult.exists()) {
							SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs(sshFilePath);
							if (mkdirsResult == null || mkdirsResult.isError()) {
								initResult.setStatus(2);
								initResult.addMessage("Failed to create directory " + sshFilePath);
								if (sshMedia.getLastErrorMessage() != null) {
									initResult.addMessage(sshMedia.getLastErrorMessage());
								}
								if (mkdirsResult != null && mkdirsResult.getMessage() != null) {
									initResult.addMessage(mkdirsResult.getMessage());
								}				
								return initResult;
							}
						} else if (!existsResult.canWrite()) {
							initResult.setStatus(2);
							initResult.addMessage("Missing write permissions for " + sshFilePath);
							return initResult;
						}
						
						
						// Templates come from the SSH utility's properties with the shown
						// defaults; their bracketed placeholders are later replaced by quoted
						// paths in updateCmd and updateCmdsPath.
						gzipCmd = sshMedia.getSshUtil().getProperty("gzipCommand", "gzip [PATH]");
						gunzipCmd = sshMedia.getSshUtil().getProperty("gunzipCommand", "gunzip [PATH]");
						
						gunzipToFileCmd = sshMedia.getSshUtil().getProperty("logCollection."+"sshPacketWriter.gunzipToFileCmd", "gunzip -c [SOURCE_FILE] >> [TARGET_FILE]");
						echoCmd = sshMedia.getSshUtil().getProperty("logCollection."+"sshPacketWriter.echoCmd", "echo [TEXT] >> [TARGET_FILE]");
						catCmd = sshMedia.getSshUtil().getProperty("logCollection."+"sshPacketWriter.catCmd", "cat [SOURCE_FILE] >> [TARGET_FILE]");
					}
		        }
		        // Runs whenever the location has an account, in any append mode, so the local temp
		        // file is named before update opens it.
		        updateOnInit(info);
			}
		}
		return initResult;
	}
	
	/**
	 * The temp file is set only when both ids are non-empty; chId c1 and caId a7 give c1_a7.log.gz
	 * under the collection temp directory, and the same name is used for the remote temp copy.
	 */
	@Override
	protected void updateOnInit(WriterInfo info) {
		if (info != null) {
			String caId = info.getCaId();
			String chId = info.getChId();
			if (caId != null && caId.length() > 0 && chId != null && chId.length() > 0) {
				localTmpFilePath = Configuration.ZALMERIO_TEMP_PATH + "collection/";
				localTmpFileName = chId +"_"+ caId + ".log.gz";
				sshTmpFileName = localTmpFileName;
				file = new File(localTmpFilePath, localTmpFileName);	
			}
		}
	}
	
	/**
	 * Decides the remote target name and resets the temp file when that name changes; the returned
	 * metadata records source, target and current size so a later run can resume the same target.
	 */
	@Override
	public PacketWriterMetaData update(WriterInfo info) throws Exception {
	    FileWriterMetaData fileWriterMetaData = new FileWriterMetaData();
	    String newFilePath = null;
	    String newFileName = null;
	    FileLocationInfoQuery query = null;
		HashMap writersMetaData = info.getWritersMetaData();
		FileWriterInfo fwi = null;
		if(info instanceof FileWriterInfo && useDynamicPattern()) {
			fwi = (FileWriterInfo) info;
		    query = fwi.getFileLocInfoQuery();
	        FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();
	        // The sequence advances when the pattern uses fileSeqId and there is no rotation
	        // policy, rotation is forced, or no sequence was taken yet; currSeqId -1 becomes 0 on
	        // the first call, stays 0 under a rotation policy, and becomes 1 once commit0 forces
	        // rotation.
	        if(query.isIncreaseSeq() && 
				locationInfo.usesFileLocationInfoPattern("fileSeqId") &&
	        	(rotationPolicy == null || query.isForceRotation() || currSeqId == -1)) 
	        {
	            query.setSeq(++currSeqId);
	        }
	        else {
	        	query.setSeq(currSeqId);
	        }
	        boolean updateFromMetaData = false;
	        // Resuming from stored metadata keeps writing into the earlier target; if no file name
	        // is found there, the name is rebuilt from the location pattern below.
	        if(isWriteToInitialTarget() && writersMetaData != null && !writersMetaData.isEmpty() && info.isReadMetaData()) {
	        	//Read it from meta data
	        	MetaDataFileWrapper mdfw = updateFileFromMetaData(writersMetaData);
	        	newFilePath = mdfw != null ? mdfw.path : null;
	        	newFileName = mdfw != null ? mdfw.fileName : null;
	    		updateFromMetaData = newFileName != null;
	    		if (updateFromMetaData) {
	    			fileWriterMetaData = (FileWriterMetaData) writersMetaData.get(getWriterKey());
	    		}
	        }
	        if (!updateFromMetaData) {
		        newFilePath = locationInfo.getPath();
		        newFileName = locationInfo.getFileName(query);
		        FileLocationInfo source = new FileLocationInfo();
		        source.setPath(query.getDirPath());
		        source.setFileNamePattern(query.getFileName());
		        FileLocationInfo target = new FileLocationInfo();
		        target.setPath(newFilePath);
		        target.setFileNamePattern(newFileName);
		        if(fileWriterMetaData == null) {
		        	fileWriterMetaData = new FileWriterMetaData();
		        }
		        fileWriterMetaData.setSource(source);
		        fileWriterMetaData.setTarget(target);
	            fileWriterMetaData.setFileSize(fileSize);
			}
		}
        
		boolean switched = false;
		// A new or first name counts as a switch; with an earlier name in gzip mode the buffered
		// data is committed to the old target before the name changes.
		if(newFileName != null && (sshFileName == null || !sshFileName.equals(newFileName))) {
			switched = true;
			if (sshFileName != null && isGzipMode()) {
				try {
					commit0(); //force SSH write
				} catch (Exception e) {
					throw new PacketWriterException(e);
				}
			}
			sshFileName = newFileName;
		}
		// Kept so commit0 can re-run update with a forced rotation; it is null when info is not a
		// FileWriterInfo or no dynamic pattern is used, and then commit0 skips rotation.
		lastFileWriterInfo = fwi;
		// A fresh temp file only on a switch or when no stream is open, so buffered data is kept.
		if (!rotating && (switched || gzos == null)) {
			resetTmpFile();
		}
		return fileWriterMetaData;
	}

	/**
	 * A null info gives status 1 with nothing done; otherwise buffered data is pushed, and a
	 * failed push is logged and reported as status 2.
	 */
	@Override
	public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
		if (info == null) {
			return new PacketWriterStatus(getWriterKey(), 1);
		}
		super.updateWritersMetaData(info);
		if (isGzipMode()) {
			try {
				commit0(); //force SSH write
			} catch (Exception e) {
				log.error("Failed to write data over SSH", e);
				return new PacketWriterStatus(getWriterKey(), 2);
			}
		}
	    return new PacketWriterStatus(getWriterKey(), 1);
	}
	
	/**
	 * Needs update to have opened gzos first; fileSize counts uncompressed bytes, which is what
	 * commit compares with commitFileSize.
	 */
	@Override
	public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
		byte[] bytes = getBytesToWrite(dataPacket);
		if (bytes != null) {
			try {
				gzos.write(bytes);
			}
			catch (IOException e) {
				PacketWriterException pwe = new PacketWriterException(e.getMessage(), e);
				throw pwe;
			}
			fileSize += bytes.length;
		}
		return null; //no metadata for ssh case
	} 
	
	@Override
	public boolean commit() throws Exception {
		boolean committed = false;
		long fs = getFileSize();
		// Data is shipped only in gzip mode and once at least commitFileSize uncompressed bytes are
		// buffered; the default is 1 MiB. Smaller amounts wait for the next commit, an update or close.
		if (isGzipMode() && fs >= commitFileSize) {
			try {
				committed = commit0();
			}
			catch (SQLException e) {
				log.error("Failed to write collected data", e);
			}
		}
		return committed;
	}
	
	/**
	 * Returns false before closing anything when the connection is down, so the data stays in the
	 * open temp stream for a later attempt.
	 */
	public boolean commit0() throws Exception {
		boolean isCon = sshMedia.isConnected();
		if (!isCon) {
			return false;
		}
		// Closing writes the gzip trailer, so the uploaded file is a complete gzip member.
		closeTmpStream();
		long sshFileSize = getCurrentSSHFileSize();
		// The size is -1 when the target file is not listed yet, so a missing file never forces
		// rotation. Rotation goes through update() with sshFileName cleared, so update only takes
		// the new name and keeps the closed temp stream for the upload below.
		if (maxFileSize > 0 && sshFileSize >= maxFileSize && lastFileWriterInfo != null) {
			FileLocationInfoQuery q = lastFileWriterInfo.getFileLocInfoQuery();
			q.setForceRotation(true);
			sshFileName = null;
			rotating = true;
			try {
				update(lastFileWriterInfo);
			}
			finally {
				rotating = false;
			}
		}
	    if (file.exists()) {
	    	// Uploads to the remote temp directory, appends with the template chosen by
	    	// compressed, then deletes the remote temp copy; each command runs synchronously in
	    	// the shared session.
	    	sshMedia.send(sshMedia.getAccount(), file, sshTmpFilePath);
			// cat appends the gzip member as is to a compressed target, since concatenated gzip
			// members still decompress as one stream; gunzip -c appends plain text instead.
			String cmd = isCompressed() ? catCmd : gunzipToFileCmd;
			cmd = updateCmd(cmd);
			sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
			cmd = createDeleteCmd();
			sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
	    }
		// Deletes the local file, zeroes fileSize and opens a new stream, so the next packet
		// starts a new batch.
		resetTmpFile();
		return true;
	}
	
	/**
	 * Lists the target directory and takes the size of the entry named exactly sshFileName; -1
	 * when the listing is null or has no such entry.
	 */
	protected long getCurrentSSHFileSize() {
		XFileInfo[] files = sshMedia.getList(sshFilePath, 0);
		long size = -1;
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				if(files[i].getName().equals(sshFileName)) {
					size = files[i].getSize();
					break;
				}
			}
		}
		return size;
	}
	
	protected String updateCmd(String cmd) {
		// Without a temp path or name the template returns with its placeholders unreplaced. Temp
		// path /var/logs/c1/a7, temp name c1_a7.log.gz and target app.log give source
		// /var/logs/c1/a7/c1_a7.log.gz and target /var/logs/c1/a7/app.log.
		if (sshTmpFilePath == null || sshTmpFileName == null || sshTmpFileName.length() == 0) {
			return cmd;
		}
		String sshTmpFileFullPath = sshTmpFileName;
		if (sshTmpFilePath.endsWith("/")) {
			sshTmpFileFullPath = sshTmpFilePath + sshTmpFileFullPath;
		}
		else {
			sshTmpFileFullPath = sshTmpFilePath + "/" + sshTmpFileFullPath;
		}
		String sshFileFullPath = sshFileName;
		if (sshFilePath.endsWith("/")) {
			sshFileFullPath = sshFilePath + sshFileFullPath;
		}
		else {
			sshFileFullPath = sshFilePath + "/" + sshFileFullPath;
		}
		return updateCmdsSourceTaraget(cmd, sshTmpFileFullPath, sshFileFullPath);
	}
	
	protected String updateCmdsSourceTaraget(String cmd, String source, String target) {
		if (cmd != null) {
			cmd = ZalmerioUtil.replaceAll(cmd, SOURCE_FILE_PLACEHOLDER, shellQuote(source));
			cmd = ZalmerioUtil.replaceAll(cmd, TARGET_FILE_PLACEHOLDER, shellQuote(target));
		}
		return cmd;
	}
	
	protected String updateCmdsPath(String cmd, String path) {
		if (cmd != null) {
			cmd = ZalmerioUtil.replaceAll(cmd, PATH_PLACEHOLDER, shellQuote(path));
		}
		return cmd;
	}

	/**
	 * Values made only of letters, digits and _./:@%+=,- pass unchanged; others are wrapped in
	 * single quotes with each inner quote written as '\'' so my log becomes 'my log' and it's
	 * becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		if (value == null || value.matches("[A-Za-z0-9_./:@%+=,-]*")) {
			return value;
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Builds the same temp full path as updateCmd and asks the SSH utility for its delete command;
	 * null when the temp name is unknown.
	 */
	public String createDeleteCmd() {
		if (sshTmpFilePath == null || sshTmpFileName == null || sshTmpFileName.length() == 0) {
			return null;
		}
		String sshTmpFileFullPath = sshTmpFileName;
		if (sshTmpFilePath.endsWith("/")) {
			sshTmpFileFullPath = sshTmpFilePath + sshTmpFileFullPath;
		}
		else {
			sshTmpFileFullPath = sshTmpFilePath + "/" + sshTmpFileFullPath;
		}
		return sshMedia.getSshUtil().constructDeleteFileCommand(sshTmpFileFullPath);
	}

	/**
	 * Closes any open stream before deleting the file, then starts a new empty gzip file; nothing
	 * is reset when updateOnInit never set file.
	 */
	protected void resetTmpFile() {
		closeTmpStream();
		if (this.file != null) {
			File parent = file.getParentFile(); 
			if (!parent.exists() && !parent.mkdirs()) {
				log.error("Failed to create directory " + parent.getPath());
				return;
			}
			try {
				FileUtil.deleteFile(file);//reset file
				setFileSize(0L);
				gzos = new GZIPOutputStream(new FileOutputStream(file));
			}
			catch (IOException e) {
				log.error("Failed to reset temp file " + file.getName());
			}
		}
	}

	public void closeTmpStream() {
		try {
			if (gzos != null) {
				// Flushing before close pushes buffered compressed bytes to disk ahead of the
				// trailer.
				gzos.flush();
				gzos.close();
			}
		}
		catch (IOException e) {
			log.error("Failed to close file " + file.getName(), e);
		}
	}

	/**
	 * Pushes any remaining data and recompresses a compressed target, then in every case closes
	 * the temp stream and the connection; failures are only logged.
	 */
	@Override
	public void close() {
		try {
			//last writing to SSH and close
		    if (isGzipMode()) {
				commit0(); //force SSH write
				if (isCompressed()) {
					rezip();
				}
		    }
		}
		catch (Exception e) {
			log.error("Failed to write data over SSH", e);
		}
		finally {
			closeTmpStream();
			// Cleared so a later update opens a new stream instead of writing into the closed one.
			gzos = null;
			if (sshMedia != null) {
				sshMedia.close();
			}
		}
	}
	
	/**
	 * A target built by repeated cat appends holds many gzip members; gunzip expands it to the
	 * name without .gz and gzip packs that back into one member, so /var/logs/c1/a7/app.log.gz
	 * becomes app.log and then app.log.gz again.
	 */
	protected void rezip() throws Exception {
		String sshFileFullPath = sshFileName;
		if (sshFilePath.endsWith("/")) {
			sshFileFullPath = sshFilePath + sshFileFullPath;
		}
		else {
			sshFileFullPath = sshFilePath + "/" + sshFileFullPath;
		}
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
	 * Adds the compressed flag so setConfiguration, which defaults it to false, can restore it.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("compressed", String.valueOf(isCompressed()));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setCompressed(XMLUtil.getAttribute(elem, "compressed", false));
	}

	@Override
	public String getType() {
		return SSH_PACKET_WRITER_TYPE;
	}

	protected boolean isGzipMode() {
		return appendMode != null && appendMode.equals(GZIP_MODE);
	}

	protected boolean isEchoMode() {
		return appendMode != null && appendMode.equals(ECHO_MODE);
	}

	/**
	 * Returns null when the configured location is not an SSH location, which makes init skip all
	 * setup.
	 */
	public SSHLocationInfo getSshLocationInfo() {
	    FileLocationInfo fli = super.getFileLocationInfo();
		if (fli != null && fli instanceof SSHLocationInfo) {
			return (SSHLocationInfo) fli;
		}
		return null;
	}
	
	@Override
	public LocationInfo getLocationInfo() {
		return getSshLocationInfo();
	}

	public void setLocationInfo(SSHLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

}
