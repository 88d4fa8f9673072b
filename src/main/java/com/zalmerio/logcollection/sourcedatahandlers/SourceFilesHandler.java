/*
 * Applies a configured delete, rename or move action to local source files that collection has
 * moved past. handleSourceData walks the data sources of the request's manager backwards, starting
 * a fixed distance behind the current position. It passes each file older than the configured age
 * to purgeFile, renameFile or moveFile. Those three methods are protected so the SSH subclass can
 * carry out the same actions remotely.
 */
package com.zalmerio.logcollection.sourcedatahandlers;

import com.zalmerio.logcollection.SourceDataHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class SourceFilesHandler extends SourceDataHandler{
	
	public static final String SOURCE_FILES_HANDLER_TAG = "SourceFilesHandler";
	public static final String SOURCE_FILES_HANDLING_TYPE_ATT = "sourceFilesHandlingType";
	public static final String HANDLE_SOURCE_FILES_AGE_ATT = "handleSourceFilesAge";
	public static final String HANDLE_SOURCE_FILES_TIME_UNIT_ATT = "handleSourceFilesTimeUnit";
	public static final String RENAME_FILES_PREFIX_ATT = "renameFilesPrefix";
	public static final String RENAME_FILES_SUFFIX_ATT = "renameFilesSuffix";
	public static final String MOVEDIRECTORY_ATT = "moveDirectory";
	
	/**
	 * These numbers differ from the type values stored in SourceFilesHandlingConfiguration, where
	 * keep is 1. handleSourceData chooses an action through the configuration's predicates, not
	 * through these constants.
	 */
	public static final int KEEP_SOURCE_FILES_TYPE = 0;
	public static final int PURGE_SOURCE_FILES_TYPE = 1;
	public static final int RENAME_SOURCE_FILES_TYPE = 2;
	public static final int MOVE_SOURCE_FILES_TYPE = 3;
	
	/**
	 * This global switch is read from the properties for each instance. When it is false, or when
	 * no configuration was given, handleSourceData does nothing.
	 */
	protected boolean handleSourceFiles = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.handleSourceFiles", false);
	/**
	 * With the default of 2 and a current position of 5, the walk covers positions 3, 2, 1 and 0.
	 * Nothing runs until the current position is at least 3, because the start position must be
	 * above zero.
	 */
	protected int handleSourceFilesDistanceFromCurrent = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.handleSourceFilesDistanceFromCurrent", 2);
	protected boolean auditSourceFilesHandling = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.auditSourceFilesHandling", false);
	
	protected SourceFilesHandlingConfiguration configuration = null;
	
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	protected static final Logger log = Logger.getLogger(SourceFilesHandler.class);
	
	public SourceFilesHandler(){
	}
	
	public SourceFilesHandler(SourceFilesHandlingConfiguration configuration){
		this.configuration = configuration;
	}
	
	public void handleSourceData(SourceFilesHandlingRequest sourceFilesHandlingRequest){
		if (!handleSourceFiles || configuration == null)
			return;
		if (sourceFilesHandlingRequest != null){			
			LinearMultiDataSourceManager dataSourceManager = sourceFilesHandlingRequest.getLmdsm();
			long referenceTime = sourceFilesHandlingRequest.getRefrenceTime();
			int currPosition = sourceFilesHandlingRequest.getCurrDsPosition();
			int startPosition = (currPosition - handleSourceFilesDistanceFromCurrent);
			if (referenceTime > 0 && startPosition > 0){				
				long handledFilesAgeMs = getAgeInMS(configuration.getHandleSourceFilesTimeUnitType(), configuration.getHandleSourceFilesAge());
				// For example, an age of 2 in unit type 4 is 7,200,000 ms, so a file qualifies
				// only if it was last modified at or before referenceTime minus 7,200,000.
				long handledFilesMaxTimestamp = (referenceTime - handledFilesAgeMs);
				DataSource dataSource;
				for (int i=startPosition; i>=0; i--){					
					dataSource = dataSourceManager.getDataSourceAt(i);					
					if (dataSource instanceof FileDataSource){
						FileDataSource fileDataSource = (FileDataSource)dataSource;
						// Both the timestamp recorded on the data source and the file's current
						// timestamp must be positive and old enough. A file that is gone from disk
						// reports 0 and is skipped.
						if (fileDataSource.getLastModified() > 0 && fileDataSource.getLastModified() <= handledFilesMaxTimestamp){
							File file = fileDataSource.getFile();
							if (file.lastModified() > 0 
									&& file.lastModified() <= handledFilesMaxTimestamp){
								// Purge wins over rename, and rename wins over move. For keep, or
								// for a default type with no default configuration attached, no
								// predicate holds and the file stays where it is.
								if (configuration.isPurge())
									purgeFile(file);
								else if (configuration.isRename())
									renameFile(file);
								else if (configuration.isMove())
									moveFile(file, configuration.getMoveDirectory());
							}
						}						
					}
				}
			}			
		}
	}
	
	protected void purgeFile(File file){
		try{
			// The audit entry is written only when deleteFile reports true. An IOException is
			// logged and the walk continues with the next data source.
			boolean deleted = FileUtil.deleteFile(file);
			if (deleted && auditSourceFilesHandling)
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Collection", "LOG_COLLECTION", "Source file " + file + " deleted");
		}
		catch(IOException e){
			log.error("Failed to purge file " + file, e);
		}
	}
	
	protected void renameFile(File file){
		if (file != null){
			String fileName = file.getName();
			String prefix = configuration.getRenamedFilesPrefix();
			String suffix = configuration.getRenamedFilesSuffix();
			// For example, the prefix 'old_[DATE]_' turns 'app.log' into 'old_', then a 14-digit
			// timestamp, then '_app.log', in the same directory. The audit entry follows
			// FileUtil.rename's result.
			if (prefix != null && prefix.length() > 0){
				prefix = getFileNameAddition(prefix);
				fileName = prefix + fileName;
			}
			if (suffix != null && suffix.length() > 0){
				suffix = getFileNameAddition(suffix);
				fileName += suffix;
			}
			File digestedFile = new File(file.getParentFile(), fileName);
			boolean renamed = FileUtil.rename(file, digestedFile);
			if (renamed && auditSourceFilesHandling)
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Collection", "LOG_COLLECTION", "Source file " + file + " renamed to " + digestedFile);
		}
	}
	
	protected void moveFile(File file, String moveDirectoryName){
		if (file != null && moveDirectoryName != null && moveDirectoryName.length() > 0){
			File directory = file.getParentFile();
			// The target is a subdirectory of the file's own parent, and mkdir creates only that
			// one level. If mkdir fails, the file is left alone.
			File moveDirectory = new File(directory, moveDirectoryName);
			if (!moveDirectory.exists()){
				boolean created = moveDirectory.mkdir();
				if (!created){					
					return;
				}
			}
			File digestedFile = new File(moveDirectory, file.getName());
			try{
				// The move is a copy followed by a delete, and the source is removed only if the
				// copy exists afterwards. The audit entry is written whenever deleteFile returns
				// without throwing.
				FileUtil.copy(file, digestedFile, false);
				if (digestedFile.exists()){
					try{
						FileUtil.deleteFile(file);
						if (auditSourceFilesHandling)
							AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Collection", "LOG_COLLECTION", "Source file " + file + " moved to directory " + moveDirectory);
					}
					catch(IOException e){
						log.error("Failed to move file " + file, e);
					}
				}
			}
			catch(IOException e){
				log.error("Failed to move file " + file, e);
			}
		}
	}
	
	/**
	 * Only the first [DATE] is replaced, with the current time formatted as yyyyMMddHHmmss. A null
	 * addition, or one without the placeholder, comes back unchanged.
	 */
	protected String getFileNameAddition(String fileNameAddition){
		if (fileNameAddition != null){
			int index = fileNameAddition.indexOf(SourceFilesHandlingConfiguration.DATE_PLACEHOLDER);
			if (index != -1){
				String start = "";
				if (index > 0)
					start = fileNameAddition.substring(0, index);
				String date = sdf.format(new Date());
				String end = "";
				int placeholderEnd = index + SourceFilesHandlingConfiguration.DATE_PLACEHOLDER.length();
				if (placeholderEnd < fileNameAddition.length())
					end = fileNameAddition.substring(placeholderEnd);
				return start + date + end;
			}
		}
		return fileNameAddition;
	}
	
	// Each higher time unit type multiplies on top of the previous one
	protected long getAgeInMS(int type, long age){
		// Types 0 and 1 return the age as is. Type 5 with age 3 gives 3*1000*60*60*24 =
		// 259,200,000 ms. Type 8 takes the *30 branch rather than *7 and then *12, so age 1 gives
		// 31,104,000,000 ms.
		long result = age;
		if (type >= 2)
			result *= 1000;
		if (type >= 3)
			result *= 60;
		if (type >= 4)
			result *= 60;
		if (type >= 5)
			result *= 24;
		if (type >= 7)
			result *= 30;
		else if (type >= 6)
			result *= 7;
		if (type >= 8)
			result *= 12;
		return result;
	}
}
