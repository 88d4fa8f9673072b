/*
 * Turns the parameters of an admin form's HTTP request into log-collection configuration objects:
 * file, SSH, HDFS and external-media write locations, database locations, checksum locations,
 * storage and source-file handling policies, disk constraints and mail tasks. Each form section is
 * picked out by a suffix that is joined to fixed parameter names. Most names are built as name_ +
 * suffix, but the account list and checksum names put the suffix first. Validation problems go
 * into the caller's ErrorModel rather than being thrown. The storage and source-file builders
 * return null once an error is recorded, while the location builders still return a filled object.
 * File name patterns are assembled from tokens such as [FILE_NAME], [date,...] and [SEQ], and each
 * ends in a fixed extension.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoConstraints;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;
import com.zalmerio.logcollection.locations.ext.ExternalMediaLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.locations.hdfs.HdfsLocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.util.ZalmerioUtil;

public class LogCollectionAdminHelper {
	/**
	 * getFileLocationInfo and createFileLocationInfoFromDefault append this to every pattern they
	 * build, and createArchivingFileLocationInfo appends ZIP_FILE_NAME_SUFFIX instead.
	 */
	public static final String FILE_NAME_SUFFIX = ".log";
	public static final String COMPRESSED_FILE_NAME_SUFFIX = ".gz";
	public static final String ZIP_FILE_NAME_SUFFIX = ".zip";
	
	protected static final Logger log = Logger
			.getLogger(LogCollectionAdminHelper.class);

	/**
	 * Uses the [FILE_NAME] placeholder as the base file name and passes no writer type and no
	 * ErrorModel, so the location type is chosen from the selected account alone.
	 */
	public static FileLocationInfo getFileLocationInfo(HttpServletRequest request, String suffix) {
		return getFileLocationInfo(request, suffix, "[FILE_NAME]", null, null);
	}
	
	public static FileLocationInfo getFileLocationInfo(HttpServletRequest request, String suffix, String fileName, String writerType, ErrorModel errModel) {
		// Reuses the section suffix for the advanced settings, so the compression and rotation
		// parameters are read under the same suffix as the path.
		return getFileLocationInfo(request, suffix, suffix, fileName, writerType, errModel);
	}
	
	public static FileLocationInfo getFileLocationInfo(HttpServletRequest request, String suffix, String advancedSuffix, String fileName, String writerType, ErrorModel errModel) {
		// Passing no LogCollectionPolicy means the compression and rotation settings are read from
		// the request, which is the creation path.
		return getFileLocationInfo(request, suffix, advancedSuffix, fileName, writerType, errModel, null);
	}
		
	/**
	 * Chooses the concrete location class, checks the account and path, and builds a rotation
	 * policy and file name pattern. It then attaches the disk constraints and returns the object
	 * even when errors were recorded. Example: rotateBy=byDate, dateRotation=daily, compress off
	 * and fileName "app" give "app_[date,yyyyMMdd].log". Turning compress on gives
	 * "app_[date,yyyyMMdd]_[SEQ].log" with type byDateAndFileSize.
	 */
	public static FileLocationInfo getFileLocationInfo(HttpServletRequest request, String suffix, String advancedSuffix, String fileName, String writerType, ErrorModel errModel, LogCollectionPolicy logCollectionPolicy) {
		if(suffix == null)
			suffix = "";
		FileLocationInfo fileLocInfo = null; 
		boolean isSsh = false; 
		boolean isHdfs = false;
		boolean isExternalMedia = false;

		// The account parameter puts the suffix first, so suffix "storageSettings" reads
		// "storageSettingsAccountsList", whereas most other parameters use name_ + suffix.
		String accountId = request.getParameter(suffix + "AccountsList");
		Account acc = accountId != null ? AddressBook.getInstance().getAccountById(accountId) : null;
		
		// On this path the SSH, HDFS and external flags all stay false, so neither the account
		// checks nor the external-media directory creation run for an edited policy.
		if(logCollectionPolicy != null) {
			//We are not creating default info, copying info from default policy
			fileLocInfo = logCollectionPolicy.getDefaultFileLocationInfo();
		} else {
			// The writer type takes precedence over the account type. An SSH location is therefore
			// chosen even when no account was selected, and that case is caught by the check
			// below.
			if(writerType != null && writerType.equals("SshPacketWriter")) {
				fileLocInfo = new SSHLocationInfo();
				isSsh = true;
			} else if(acc != null) {
				final String type = acc.getType();

				if (type != null && type.equals("hdfs")){
					fileLocInfo = new HdfsLocationInfo();
					isSsh = false;
					isHdfs = true;
					isExternalMedia = false;
				}
				else
				if (type != null && type.equals("external")){
					fileLocInfo = new ExternalMediaLocationInfo();
					isSsh = false;
					isHdfs = false;
					isExternalMedia = true;
				}
			}
		}

		// This fallback covers plain accounts, requests with no account, and a policy whose
		// default file location is null.
		if(fileLocInfo == null)
			fileLocInfo = new FileLocationInfo(); 
				
		fileLocInfo.setAccount(acc);

		if (isSsh && acc == null) {
			errModel.addError("No SSH account selected");
		} else
		if (isHdfs && acc == null) {
			errModel.addError("No HDFS account selected");
		} else
		if (isExternalMedia && acc == null) {
			errModel.addError("No external media account selected");
		}

		// The default type replaces any typed path with the placeholder, which then passes the
		// empty-path check.
		final String type = request.getParameter("infoType_" + suffix);
		String path = request.getParameter("fullPath_" + suffix);
		
		if (type != null && type.equals("default"))
			path = "[DEFAULT_COLLECTION_PATH]";

		// Only the storageSettings and archiveSettings sections get a label in the message. Any
		// other suffix produces the generic "No  path specified" text, or "No SSH path specified"
		// for SSH.
		if (path == null || path.length() == 0) {
			String fileLocationType = "";
			if (suffix.equals("storageSettings")) {
				fileLocationType = "storage ";
			}else if (suffix.equals("archiveSettings")) {
				fileLocationType = "archive ";
			}

			if (errModel != null) errModel.addError("No " + (isSsh ? "SSH " : " ")+ fileLocationType + "path specified");
		}
		else
		{
			// Environment variables are expanded only to test for existence. The unexpanded path
			// is what gets stored by setPath further down.
			String tmpPath = ZalmerioUtil.replaceWithEnvVariables(path);
			File tmpFile = (new File(tmpPath)).getAbsoluteFile();

			// For external media the path is resolved through the media driver rather than the
			// local file system. A trailing slash is added first, and a missing target is created.
			// A creation failure is only logged, so the existence check below reports it.
			if(isExternalMedia && (acc instanceof ExternalAccount)){
				// When creating configuration
				final ExternalAccount externalAcc = (ExternalAccount) acc;
				final AbstractExternalMedia externalMedia = ExternalMediasManager.getInstance().createExternalMedia(externalAcc.getExternalAccountType());
				if (externalMedia != null) {
					externalMedia.connect(externalAcc);
					if (!tmpPath.endsWith("/")) {
						tmpPath = tmpPath + "/";
					}
					tmpFile = externalMedia.createFile(tmpPath);
					
					if(!tmpFile.exists()) {
						//Creating external directory
						try {
							tmpFile.createNewFile();
						} catch (IOException e) {
							//Can fail if there is no such directory or permissions are not granted
							log.error("Failed to create external media directory " + tmpFile, e);
						}
					}
				}				
			}
				
			// A missing archive path is an error only when archiving is enabled. That flag is read
			// from the enableArchiving_ parameter with no suffix appended.
			if ((!tmpFile.exists())) {
				boolean addError = true;
				String fileLocationType = "";
				if (suffix.equals("storageSettings")) {
					fileLocationType = "Storage ";
				}else if (suffix.equals("archiveSettings")) {
					fileLocationType = "Archive ";
					final String enableArchivingStr = request.getParameter("enableArchiving_");
					final boolean enableArchiving = enableArchivingStr != null && enableArchivingStr.equals("true");
					if (!enableArchiving) {
						addError = false;
					}
				}

				if (addError && errModel != null) {
					errModel.addError(fileLocationType + "path doesn't exist. Please specify an existing path");
				}
			}
			
		}

		boolean compress; 
		String compressStr;
		
		String fileNamePattern = "[FILE_NAME]"; 
		String rotateBy; 
		String dateRotation;
		String sizeRotationStr; 
		String sizeRotationUnitStr;
		
		// A null policy means creation, so the values come from the request. Otherwise they come
		// from the policy being edited.
		if(logCollectionPolicy == null) {
			//In case of creation we are getting all this params from request
			compressStr = request.getParameter("compress_" + advancedSuffix);
			compress = compressStr != null && compressStr.equals("true");
			
			fileNamePattern = "[FILE_NAME]";		
			rotateBy = request.getParameter("rotateBy_" + advancedSuffix);
			dateRotation = request.getParameter("dateRotation_" + advancedSuffix);
			sizeRotationStr = request.getParameter("sizeRotation_" + advancedSuffix);
			sizeRotationUnitStr = request.getParameter("sizeRotationUnit_" + advancedSuffix);
		} else {
			//In case of editing we are getting all this params from existing object
			compress = logCollectionPolicy.isCompressed();
			rotateBy = logCollectionPolicy.getRotationType();
			dateRotation = logCollectionPolicy.getDateRotationType();
			// The numeric size and unit are turned into strings here so that the byFileSize branch
			// can parse them the same way it parses request values.
			sizeRotationStr = String.valueOf(logCollectionPolicy.getFileSize());
			sizeRotationUnitStr = String.valueOf(logCollectionPolicy.getFileSizeUnit());
		}
		
		FileRotationPolicy rotationPolicy = null;
		boolean addSeqPattern = false;

		// With a null rotateBy no rotation policy is set and the pattern stays "[FILE_NAME]"
		// without [SEQ], giving "[FILE_NAME].log" whatever fileName is.
		if (rotateBy != null) {
			if (rotateBy.equals("byDate")) {
				fileNamePattern = fileName;
				rotationPolicy = new FileRotationPolicy(rotateBy);
				rotationPolicy.setDateRotationType(dateRotation);

				// dateRotation must be non-null whenever rotateBy is byDate. Values other than
				// hourly and daily add no date token.
				if (dateRotation.equals("hourly")) {
					fileNamePattern += "_[date,yyyyMMddHH]";

				} else if (dateRotation.equals("daily")) {
					fileNamePattern += "_[date,yyyyMMdd]";
				}
				// Compressed output gets a fixed size limit, so several files can share one date.
				// The [SEQ] token keeps their names distinct.
				if(compress) {
					addSeqPattern = true;
					//hardcoded size for compressed files for byDate option
					rotationPolicy.setRotationType("byDateAndFileSize");
					rotationPolicy.setFileSize(FileRotationPolicy.AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES);
					rotationPolicy.setFileSizeUnit(FileRotationPolicy.AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES);
				}
			} else if (rotateBy.equals("byFileSize") && sizeRotationStr != null) {
				addSeqPattern = true;
				fileNamePattern = fileName;
				rotationPolicy = new FileRotationPolicy(rotateBy);
				long sizeRotation = 0;
				int sizeRotationUnit = 0;

				try {
					sizeRotation = Long.parseLong(sizeRotationStr);
					sizeRotationUnit = Integer.parseInt(sizeRotationUnitStr);
				} catch (Exception e) {
					//Exception can happen
				}

				rotationPolicy.setFileSize(sizeRotation);
				rotationPolicy.setFileSizeUnit(sizeRotationUnit);
			} else if (rotateBy.equals("byDateAndFileSize")) {
				fileNamePattern = fileName;
				rotationPolicy = new FileRotationPolicy(rotateBy);
				rotationPolicy.setDateRotationType(dateRotation);

				if (dateRotation.equals("hourly")) {
					fileNamePattern += "_[date,yyyyMMddHH]";

				} else if (dateRotation.equals("daily")) {
					fileNamePattern += "_[date,yyyyMMdd]";
				}
				if(compress) {
					addSeqPattern = true;
					//hardcoded size for compressed files
					rotationPolicy.setRotationType("byDateAndFileSize");
					rotationPolicy.setFileSize(FileRotationPolicy.AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES);
					rotationPolicy.setFileSizeUnit(FileRotationPolicy.AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES);
				}
			} else if (rotateBy.equalsIgnoreCase("NONE")) {
				addSeqPattern = true;
			}

			// Any non-null rotateBy overwrites the location's rotation policy, with null for NONE
			// and for unrecognised values.
			fileLocInfo.setRotationPolicy(rotationPolicy);
		}

		String fileNameSuffix = FILE_NAME_SUFFIX;
		
		if(addSeqPattern)
			fileNamePattern += "_[SEQ]";
		
		fileNamePattern += fileNameSuffix;

		fileLocInfo.setCompress(compress);
		fileLocInfo.setPath(path);
		fileLocInfo.setFileNamePattern(fileNamePattern);

		// Constraints come from the plain section suffix, not from advancedSuffix, and may be null
		// when no limit was given.
		LocationInfoConstraints constraints = getLocationInfoConstraints(request, suffix, errModel);
		fileLocInfo.setConstraints(constraints);

		return fileLocInfo;
	}
	
	/**
	 * Parses the archiving and deletion ages and their time units, with empty ages left at 0. It
	 * returns null, with one or both errors recorded, when a number fails to parse or when
	 * updateValidRetantion rejects the result.
	 */
	public static StoragePolicy getStoragePolicy(HttpServletRequest request, String suffix, ErrorModel errModel) throws Exception{
		if(suffix == null)
			suffix = "";
		
		StoragePolicy policy = null;
		final String enableArchivingStr = request.getParameter("enableArchiving_" + suffix);
		final String archiveAllDataStr = request.getParameter("archiveAllData_" + suffix);
		final String archiveFilesAgeStr = request.getParameter("archiveFilesAge_" + suffix);
		final String archiveAgeTimeUnitTypeStr = request.getParameter("archiveAgeTimeUnitType_" + suffix);

		final String deleteFilesAgeStr = request.getParameter("deleteFilesAge_" + suffix);
		final String deleteAgeTimeUnitTypeStr = request.getParameter("deleteAgeTimeUnitType_" + suffix);

		boolean enableArchiving = enableArchivingStr != null && enableArchivingStr.equals("true");
		boolean archiveAllData = archiveAllDataStr != null && archiveAllDataStr.equals("true");
		long archiveFilesAge = 0;
		int archiveAgeTimeUnitType = 0;
		long deleteFilesAge = 0;
		int deleteAgeTimeUnitType = 0;

		boolean invalid = false;

		try {
			// An age given without a unit makes parseInt fail on null. That is reported as an
			// invalid archive period.
			if(archiveFilesAgeStr != null && archiveFilesAgeStr.length() > 0) {
				archiveFilesAge = Long.parseLong(archiveFilesAgeStr);
				archiveAgeTimeUnitType = Integer.parseInt(archiveAgeTimeUnitTypeStr);
			}
		} catch (Exception e) {
			errModel.addError("Invalid time period to archive files");
			invalid = true;
			
		}

		try {
			if(deleteFilesAgeStr != null && deleteFilesAgeStr.length() > 0) {
				deleteFilesAge = Long.parseLong(deleteFilesAgeStr);
				deleteAgeTimeUnitType = Integer.parseInt(deleteAgeTimeUnitTypeStr);
			}
		} catch (Exception e) {
			errModel.addError("Invalid time period to delete files");
			invalid = true;
		}

		
		if(!invalid) {
			policy = new StoragePolicy();
			policy.setEnableArchiving(enableArchiving);
			policy.setArchiveAllData(archiveAllData);
			policy.setArchiveFilesAge(archiveFilesAge);
			policy.setArchiveFilesTimeUnitType(archiveAgeTimeUnitType);
			policy.setDeleteFilesAge(deleteFilesAge);
			policy.setDeleteFilesTimeUnitType(deleteAgeTimeUnitType);
			
			// updateValidRetantion is called only on an otherwise valid policy. A false result
			// discards the policy and records the license-limit message.
			if(!policy.updateValidRetantion()){
				errModel.addError("Invalid time period to delete files according to license limitation");
				invalid = true;
				policy = null;
			}
		}		

		return policy;
	}
	
	/**
	 * Reads how source files are handled after collection, including the type, an age with its
	 * unit, the rename prefix and suffix, and a move directory. It returns null if any check
	 * fails.
	 */
	public static SourceFilesHandlingConfiguration getSourceFilesHandlingConfiguration(HttpServletRequest request, String suffix, ErrorModel errModel) throws Exception {
		if(suffix == null)
			suffix = "";

		SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = null;		
		// This parameter joins the suffix with no underscore, unlike the others in this method.
		final String sourceFilesHandlingTypeStr = request.getParameter("sourceFilesHandlingType" + suffix);
		final String sourceFilesHandlingAgeStr = request.getParameter("sourceFilesHandlingAge_" + suffix);
		final String sourceFileHandlingAgeTimeUnitTypeStr = request.getParameter("sourceFilesHandlingAgeTimeUnitType_" + suffix);
		final String renamedFilePrefix = request.getParameter("renamedFilePrefix_" + suffix);
		final String renamedFileSuffix = request.getParameter("renamedFileSuffix_" + suffix);
		final String moveDirectory = request.getParameter("moveDirectory_" + suffix);
		
		int sourceFilesHandlingType = 0;
		long sourceFilesHandlingAge = 0;
		int sourceFileHandlingAgeTimeUnitType = 0;

		boolean invalid = false;

		try {
			if(sourceFilesHandlingTypeStr != null && sourceFilesHandlingTypeStr.length() > 0) {
				sourceFilesHandlingType = Integer.parseInt(sourceFilesHandlingTypeStr);
			}
		} catch (Exception e) {
			errModel.addError("Wrong source time handling type");
			invalid = true;
		}
		
		try {
			if(sourceFilesHandlingAgeStr != null && sourceFilesHandlingAgeStr.length() > 0) {
				sourceFilesHandlingAge = Long.parseLong(sourceFilesHandlingAgeStr);
				sourceFileHandlingAgeTimeUnitType = Integer.parseInt(sourceFileHandlingAgeTimeUnitTypeStr);
			}
		} catch (Exception e) {
			errModel.addError("Invalid time period to handle source files");
			invalid = true;
		}

		// type 2: rename source files
		if(sourceFilesHandlingType == 2 
				&& (renamedFilePrefix == null || renamedFilePrefix.length() == 0) 
				&& (renamedFileSuffix == null || renamedFileSuffix.length() == 0)) {
			errModel.addError("No renamed files prefix of suffix supplied");
			invalid = true;
		}
		
		if(!invalid) {
			sourceFilesHandlingConfiguration = new SourceFilesHandlingConfiguration();

			sourceFilesHandlingConfiguration.setSourceFilesHandlingType(sourceFilesHandlingType);
			sourceFilesHandlingConfiguration.setHandleSourceFilesAge(sourceFilesHandlingAge);
			sourceFilesHandlingConfiguration.setHandleSourceFilesTimeUnitType(sourceFileHandlingAgeTimeUnitType);
			// Prefix, suffix and moveDirectory are stored exactly as received and may be null.
			sourceFilesHandlingConfiguration.setRenamedFilesPrefix(renamedFilePrefix);
			sourceFilesHandlingConfiguration.setRenamedFilesSuffix(renamedFileSuffix);
			sourceFilesHandlingConfiguration.setMoveDirectory(moveDirectory);
		}

		return sourceFilesHandlingConfiguration;
	}
	
	/**
	 * Reads the optional disk limits for a location. A value of -1 for size or percent means not
	 * given. Parse failures are recorded only when an ErrorModel is supplied.
	 */
	public static LocationInfoConstraints getLocationInfoConstraints(HttpServletRequest request, String suffix, ErrorModel errModel) {
		if(suffix == null)
			suffix = "";

		final String maxSizeStr = request.getParameter("maxSize_" + suffix);
		final String sizeUnitTypeStr = request.getParameter("sizeUnitType_" + suffix);
		final String maxPercentStr = request.getParameter("maxPercent" + suffix);

		long maxSize = -1;
		int unitType = 0;
		double maxPercent = -1;

		if (maxSizeStr != null && maxSizeStr.length() > 0) {
			try {
				maxSize = Long.parseLong(maxSizeStr);
				// A parsed size below 1 records an error but is still kept in maxSize.
				if (maxSize < 1 && errModel != null) {
					errModel.addError("Max disk space must be a positive number");
				}
			} catch (Exception e) {
				if (errModel != null) errModel.addError("Max disk space must be a positive number");
			}
		}

		if (sizeUnitTypeStr != null && sizeUnitTypeStr.length() > 0) {
			try {
				unitType = Integer.parseInt(sizeUnitTypeStr);
			} catch (Exception e) {
				if (errModel != null) errModel.addError("Invalid disk space unit");
			}
		}

		if (maxPercentStr != null && maxPercentStr.length() > 0) {
			try {
				maxPercent = Double.parseDouble(maxPercentStr);
			} catch (Exception e) {
				if (errModel != null) errModel.addError("Max disk percent must be a number");
			}
		}

		// An object is returned only when a size comes with a nonzero unit, or when a percent is
		// given. Example: maxSize=5 with no unit and no percent returns null, while maxPercent=80
		// alone returns constraints with size -1 and unit 0.
		if ((maxSize != -1 && unitType != 0) || maxPercent != -1) {
			LocationInfoConstraints constraints = new LocationInfoConstraints();
			constraints.setMaxSize(maxSize);
			constraints.setSizeType(unitType);
			constraints.setMaxPercent(maxPercent);
			return constraints;
		}

		return null;
	}
	
	/**
	 * Builds a database location from the selected account, table name and SQL statements. It
	 * records an error for each missing item and returns the object either way.
	 */
	public static DbLocationInfo getDbLocationInfo(HttpServletRequest request, String suffix, ErrorModel errModel) {
		if(suffix == null)
			suffix = "";
		DbLocationInfo dbLocInfo = new DbLocationInfo();

		final String accountId = request.getParameter(suffix + "AccountsList");

		// An account id of "none", in any case, is reported as no selection, but the lookup below
		// still runs with that id.
		if (accountId == null || accountId.length() == 0
				|| accountId.toLowerCase().equals("none")) {
			errModel.addError("No database account selected");
		}

		// The cast requires that the id refers to a database account.
		final DBAccount acc = accountId != null ? (DBAccount) AddressBook.getInstance().getAccountById(accountId) : null;

		String tableName = request.getParameter("tableName_" + suffix);
		String tableNameOrg = tableName;
		if (tableName == null || tableName.length() == 0) {
			errModel.addError("No database table entered");
		} else {
			// Spaces become underscores. Example: "my logs" becomes "my_logs".
			tableName = ZalmerioUtil.replaceAll(tableName, " ", "_");
		}

		String createStatement = request.getParameter("createStatement_" + suffix);
		if (createStatement == null || createStatement.length() == 0) {
			errModel.addError("No create statement entered");
		} else if(tableNameOrg != null) {
			// Occurrences of the typed table name in the statement are replaced with the
			// underscored name. Example: "CREATE TABLE my logs (...)" becomes "CREATE TABLE
			// my_logs (...)". String.replaceAll treats the typed name as a regular expression.
			createStatement = createStatement.replaceAll(tableNameOrg, tableName);
		}

		String insertStatement = request.getParameter("insertStatement_" + suffix);
		if (insertStatement == null || insertStatement.length() == 0) {
			errModel.addError("No insert statement entered");
		} else if(tableNameOrg != null) {
			insertStatement = insertStatement.replaceAll(tableNameOrg, tableName);
		}

		dbLocInfo.setTableName(tableName);
		dbLocInfo.setInsertStatement(insertStatement);
		dbLocInfo.setCreateStatement(createStatement);
		dbLocInfo.setAccount(acc);

		return dbLocInfo;
	}
	
	/**
	 * Calls the three-argument version with no ErrorModel.
	 */
	public static FileLocationInfo getChecksumFileLocationInfo(HttpServletRequest request, String suffix){
		return getChecksumFileLocationInfo(request, suffix, null);
	}

	/**
	 * Builds the location of a checksum log, or returns null when its log type is absent or
	 * "none". The SSH class is chosen from the account type "ssh" rather than from a writer type.
	 * The path is read from the suffix + "FullPath_0" parameter, and no rotation or file name
	 * pattern is set.
	 */
	public static FileLocationInfo getChecksumFileLocationInfo(HttpServletRequest request, String suffix, ErrorModel errModel){
		if(suffix == null)
			suffix = "";

		final String logType = request.getParameter(suffix + "LogType");
		if(logType == null || logType.equals("none")) {
			return null;
		} else {
			FileLocationInfo filelocInfo = null;

			boolean isSsh = false; 

			String accountId = request.getParameter(suffix + "AccountsList");
			Account acc = accountId != null ? AddressBook.getInstance().getAccountById(accountId) : null;

			if(acc != null) {
				final String type = acc.getType();

				if (type != null && type.equals("ssh")){
					isSsh = true;
				}
			}

			if(isSsh) {
				filelocInfo = new SSHLocationInfo();
			} else {
				filelocInfo = new FileLocationInfo();
			}

			filelocInfo.setAccount(acc);

			if (isSsh && acc == null) {
				errModel.addError("No SSH account selected");
			}

			String type = request.getParameter("infoType_" + suffix);
			String path = request.getParameter(suffix + "FullPath_0");
			if (type != null && type.equals("default"))
				path = "[DEFAULT_COLLECTION_PATH]";

			if (path == null || path.length() == 0) {
				if (errModel != null) errModel.addError("No " + (isSsh ? "SSH " : " ")+ "path specified");
			}

			filelocInfo.setPath(path);

			final LocationInfoConstraints constraints = getLocationInfoConstraints(request, suffix, errModel);
			filelocInfo.setConstraints(constraints);

			return filelocInfo;
		}
	}


	/**
	 * Reads the recipient from the standard mailTo parameter.
	 */
	public static ArrayList getTasksFromRequest(HttpServletRequest request, ErrorModel errmodel){
		return getTasksFromRequest(request,errmodel,"mailTo");
	}
	/**
	 * Returns a list holding at most one MailTask. The list is empty when no recipient was given,
	 * and also when the address is invalid, in which case an error is recorded as well.
	 */
	public static ArrayList getTasksFromRequest(HttpServletRequest request, ErrorModel errmodel, String mailToParam){		
	
		final String mailTo = request.getParameter(mailToParam);

		String mailSubject = request.getParameter("mailSubject");

		ArrayList tasks = new ArrayList();

		if (mailTo != null && mailTo.length() > 0) {
			if(ZalmerioUtil.isEmailAddressValid(mailTo)){
				MailTask task = new MailTask();
				task.setToId(mailTo);
				task.setFromId("systemAddress");

				// The CUSTOM subject choice takes its text from subjectCustom. An empty result
				// falls back to the subject placeholder.
				if (mailSubject != null && mailSubject.equals("CUSTOM")) {
					mailSubject = request.getParameter("subjectCustom");
				}

				if (mailSubject == null || mailSubject.length() == 0) {
					mailSubject = "[SECURITY_MANAGER_MAIL_SUBJECT]";
				}

				task.setSubject(mailSubject);
				task.setBody("[MESSAGE]");

				tasks.add(task);
			}else{
				errmodel.addError("Email address is not valid");
			}
		}

		return tasks;
	}
	
	/**
	 * Derives a new plain file location from a default one, using the default collection path
	 * placeholder and the default's rotation and compress setting. If the default has no rotation
	 * policy, daily byDateAndFileSize with the compressed-file size limit is used. Only the
	 * rotation policy, compress flag, path and pattern are set on the new object. Example: that
	 * fallback with fileName "app" gives "app_[date,yyyyMMdd]_[SEQ].log".
	 */
	public static FileLocationInfo createFileLocationInfoFromDefault(FileLocationInfo defaultLocationInfo,String fileName, ErrorModel errModel) 
	{
	
		FileLocationInfo fileLocInfo = null;
		boolean isSsh = false; 
		
		// Create common file location information
		fileLocInfo = new FileLocationInfo();
		
			final String path = "[DEFAULT_COLLECTION_PATH]";

		

			// Create rotation policy from default info
			FileRotationPolicy defaultRotationPolicy = defaultLocationInfo.getRotationPolicy();
			
			// If rotation policy is not set in default log, set our default policy
			if(defaultRotationPolicy == null)
			{
				defaultRotationPolicy = new FileRotationPolicy("byDateAndFileSize");
				defaultRotationPolicy.setFileSize(FileRotationPolicy.AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES);
				defaultRotationPolicy.setFileSizeUnit(FileRotationPolicy.AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES);
				defaultRotationPolicy.setDateRotationType("daily");
			}
			
			
			
			if (path == null || path.length() == 0) {
				errModel.addError("No " + (isSsh ? "SSH " : " ")+ "path specified");
			}

			String fileNamePattern = "[FILE_NAME]";		
			final String rotateBy = defaultRotationPolicy.getRotationType();
			final String dateRotation = defaultRotationPolicy.getDateRotationType();
			// Size and unit become strings so the branches below can parse them the same way
			// getFileLocationInfo does.
			final String sizeRotationStr = String.valueOf(defaultRotationPolicy.getFileSize());
			final String sizeRotationUnitStr = String.valueOf(defaultRotationPolicy.getFileSizeUnit());
			
			 // [SEQ] is added by default, and only the byDate branch removes it.
			 boolean addSeqPattern = true;
			
			FileRotationPolicy rotationPolicy = null;
			

			if (rotateBy != null) {
				if (rotateBy.equals("byDate")) {
					fileNamePattern = fileName;
					rotationPolicy = new FileRotationPolicy(rotateBy);
					rotationPolicy.setDateRotationType(dateRotation);

					if (dateRotation.equals("hourly")) {
						fileNamePattern += "_[date,yyyyMMddHH]";

					} else if (dateRotation.equals("daily")) {
						fileNamePattern += "_[date,yyyyMMdd]";
					}			
					addSeqPattern = false;		
				} else if (rotateBy.equals("byFileSize") && sizeRotationStr != null) {
					fileNamePattern = fileName;
					rotationPolicy = new FileRotationPolicy(rotateBy);
					long sizeRotation = 0;
					int sizeRotationUnit = 0;

					try {
						sizeRotation = Long.parseLong(sizeRotationStr);
						sizeRotationUnit = Integer.parseInt(sizeRotationUnitStr);
					} catch (Exception e) {}

					rotationPolicy.setFileSize(sizeRotation);
					rotationPolicy.setFileSizeUnit(sizeRotationUnit);
				} else if (rotateBy.equals("byDateAndFileSize") && sizeRotationStr != null) {
					fileNamePattern = fileName;
					rotationPolicy = new FileRotationPolicy(rotateBy);
					rotationPolicy.setDateRotationType(dateRotation);

					if (dateRotation.equals("hourly")) {
						fileNamePattern += "_[date,yyyyMMddHH]";

					} else if (dateRotation.equals("daily")) {
						fileNamePattern += "_[date,yyyyMMdd]";
					}

					long sizeRotation = 0;
					int sizeRotationUnit = 0;

					try {
						sizeRotation = Long.parseLong(sizeRotationStr);
						sizeRotationUnit = Integer.parseInt(sizeRotationUnitStr);
					} catch (Exception e) {}

					rotationPolicy.setFileSize(sizeRotation);
					rotationPolicy.setFileSizeUnit(sizeRotationUnit);					
					
				}	

				// A rotation type that none of the branches recognise stores a null rotation
				// policy, leaves the "[FILE_NAME]" base and still adds [SEQ].
				fileLocInfo.setRotationPolicy(rotationPolicy);
			}

			String fileNameSuffix = "";

			
				fileNameSuffix = FILE_NAME_SUFFIX;
			
			if(addSeqPattern)
				fileNamePattern += "_[SEQ]";
			
			fileNamePattern += fileNameSuffix;
			
			// Only the compress flag is copied from the default location, unlike
			// getFileLocationInfo, which reads it from the request or the policy.
			boolean compress = defaultLocationInfo.isCompress();
			
			fileLocInfo.setCompress(compress);
			fileLocInfo.setPath(path);
			fileLocInfo.setFileNamePattern(fileNamePattern);
			
		
		
		return fileLocInfo;
		
	}
	/**
	 * Builds the archive target from the storage policy's single write location. It returns null
	 * for a null policy, or when there is not exactly one write location or it is not a
	 * FileLocationInfo.
	 */
	public static FileLocationInfo createArchivingFileLocationInfo(String lbmId,LogCollectionPolicy logCollectionPolicy) {

		FileLocationInfo fileLocInfo = null;
		// Create common file location information
		if(logCollectionPolicy != null){
		 LocationInfo writeLocationInfos[] = logCollectionPolicy.getStoragePolicy().getInfosByType("write");
						if(writeLocationInfos!=null && writeLocationInfos.length==1)
							if(writeLocationInfos[0] instanceof FileLocationInfo)
								fileLocInfo=(FileLocationInfo)writeLocationInfos[0];
						if (fileLocInfo == null) {
							return null;
						}
					// The setters below act on the object returned by clone(), not on the entry
					// obtained from getInfosByType.
					fileLocInfo = (FileLocationInfo)fileLocInfo.clone();
		final String path =fileLocInfo.getPath();

		String fileNamePattern = "[FILE_NAME]";
		// The rotation type comes from the policy, but the date rotation is fixed at daily.
		final String rotateBy = logCollectionPolicy.getRotationType();
		final String dateRotation = "daily";

		boolean addSeqPattern = false;
		FileRotationPolicy rotationPolicy = null;
		fileNamePattern = "archive";

		{
			rotationPolicy = new FileRotationPolicy(rotateBy);
			rotationPolicy.setDateRotationType(dateRotation);

			// Since dateRotation is fixed at daily and no [SEQ] is added, the pattern is always
			// "archive_[date,yyyyMMdd].zip".
			if (dateRotation.equals("hourly")) { fileNamePattern+="_[date,yyyyMMddHH]"; }
			else if (dateRotation.equals("daily")) { fileNamePattern+="_[date,yyyyMMdd]"; }

			fileLocInfo.setRotationPolicy(rotationPolicy);
		}

		String fileNameSuffix = ZIP_FILE_NAME_SUFFIX;
		if(addSeqPattern) fileNamePattern += "_[SEQ]";
		fileNamePattern += fileNameSuffix;

		// Archives are always marked compressed, whatever the source write location had, and keep
		// that location's path.
		fileLocInfo.setCompress(true);
		fileLocInfo.setPath(path);
		fileLocInfo.setFileNamePattern(fileNamePattern);
		}

		return fileLocInfo;
	}
}
