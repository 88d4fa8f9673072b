/*
 * Merges configuration snapshots, delivered as zip archives, into the live installation under
 * Configuration.ZALMERIO_ROOT_PATH. For each input directory, the newest readable zip is compared
 * entry by entry with the newest readable zip in its "merged" subdirectory, which holds the
 * snapshot applied before. Each differing path is marked as new, changed or deleted in one map.
 * That map then goes to a fixed series of update methods, most selecting their paths by a
 * substring and updateBinary by its own patterns. Several of them do a three-way merge of
 * incoming, previous and live XML elements, so that live entries the snapshot did not touch are
 * kept. Finally the incoming zip is copied into "merged" as the baseline for the next run, and
 * archives beyond the configured count are deleted.
 */
package zalmerio.eye.automation.tasks.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleStorer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * Runs as a registered system process: execute() registers it with the system manager, walks the
 * input directories and unregisters it in a finally block, so the registration is removed even
 * when a run fails or returns early.
 */
public class ConfigurationMergeInputProcess implements ZalmeRioSystemProcess {

	protected Logger log = Logger.getLogger(this.getClass());

    /**
     * Per-path states stored as values of the map built by compareFiles, which the update methods
     * branch on. NEW means the entry is only in the incoming zip and no live file exists. CHANGED
     * means a live file exists with other content, or the entry differs between the two zips.
     * DELETED means the entry is only in the previous zip.
     */
    protected static final int NO_CHANGE_STATE = 1;
    protected static final int CHANGED_STATE = 2;
    protected static final int NEW_STATE = 3;
    protected static final int DELETED_STATE = 4;

    /**
     * Job status handed to the process record created in addProcessInfo.
     */
    protected JobStatus status = new JobStatus();

	/**
	 * Supplies the input path, include and exclude patterns, binary patterns and how many archives
	 * to keep; while it is null, execute() returns without doing anything.
	 */
	protected ConfigurationMergeInputInfo inputInfo = null;
	/**
	 * Set by stop() and readable through isCancel().
	 */
	protected boolean isCancel = false;

	/**
	 * Record registered with the system manager for the length of execute(); it is null until
	 * addProcessInfo runs, or if creating the record fails.
	 */
	protected ZalmeRioSystemProcessInfo processInfo = null;

    /**
     * Scratch directory under the root where zip entries are extracted so they can be parsed as
     * files; compareFiles creates it only when there are changes to apply.
     */
    protected File mergeTempDir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/merge");
    /**
     * Root of the live installation: changed paths are compared against files here, and merged
     * results are written back here.
     */
    protected File rootPath = new File(Configuration.ZALMERIO_ROOT_PATH);
    /**
     * When true, the change map and each applied change are logged; the setting is read once per
     * instance and the output is written at error level.
     */
    protected boolean doPrint = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("configMerge.inputs.printDebug", false);


    /**
     * No-arg form; setInputInfo must be called before execute(), which otherwise stops at its null
     * check.
     */
    public ConfigurationMergeInputProcess() {
	}

    public ConfigurationMergeInputProcess(ConfigurationMergeInputInfo inputInfo) {
    	this.inputInfo = inputInfo;
	}

    public ConfigurationMergeInputInfo getInputInfo() {
        return inputInfo;
    }

    public void setInputInfo(ConfigurationMergeInputInfo inputInfo) {
        this.inputInfo = inputInfo;
    }

	/**
	 * Only raises the cancel flag.
	 */
	@Override
	public void stop() {
		setCancel(true);
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	/**
	 * Takes a fresh id from the system manager and registers this process under the "TASKS"
	 * category with the system user context; registration is skipped if no record could be
	 * created.
	 */
	public void addProcessInfo() {
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, "Configuration Merge Input", "Configuration Merge Input", this, SystemUserConext.getSystemUserContext(), status, null, "Task", "", "", "");
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}

	/**
	 * Counterpart of addProcessInfo, called from execute()'s finally block.
	 */
	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	/**
	 * Entry point: each subdirectory of the input path other than "merged" is handled as its own
	 * input, and only when there is none is the input path itself handled. Errors are logged, not
	 * thrown.
	 */
	public void execute() {
		try {
			 addProcessInfo();
			 
			 // This return still runs the finally block, so the process record is removed.
			 if (inputInfo == null || inputInfo.getInputPath() == null) return;

			 File inputDir = inputInfo.getInputPath();
             if (!inputDir.exists()) {
            	 log.error("Merge Configuration input path not exists " + inputDir);
            	 return;
             }

             File[] files = inputDir.listFiles();
             // listFiles returns null when the path is not a readable directory.
             if (files == null) return;

             boolean foundSubDirs = false;
			 for (int i = 0; i < files.length; i++) {
                 File file = files[i];
                 // The name check ignores case, so "Merged" is skipped as well; the directory
                 // holding applied snapshots must not be treated as an input.
                 if (file.isDirectory() && !file.getName().equalsIgnoreCase("merged")) {
                 	foundSubDirs = true;
                 	execute(file);
				 }
			 }

			 if (!foundSubDirs) {
             	execute(inputDir);
			 }
		} catch (Throwable e) {
			log.error("Failed to execute configuration merge input process", e);
		} finally {
			 removeProcessInfo();
		}
	}

	/**
	 * Handles one input directory. It finds the newest readable incoming zip and the newest
	 * readable zip in "merged", and merges their differences into the live installation. It then
	 * records the incoming zip as applied and prunes old archives. Failures are logged and end the
	 * run for this directory only.
	 */
	public void execute(File inputDir) {
		try {
             // Created on first use; without it nothing could be recorded as applied, so the
             // directory is skipped.
             File inputMergedDir = new File(inputDir, "merged");
             if (!inputMergedDir.exists()) {
            	 if (!inputMergedDir.mkdirs()) {
            		 log.error("Failed to create mergedDir " + inputMergedDir);
            		 return;
            	 }
             }

             // Only .zip files count, matched regardless of case, e.g. "snap.ZIP".
             File[] files = inputDir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".zip");
				}});

             // Newest first by modification time: the comparator compares f2 to f1, so index 0 is
             // the most recent archive. Sorting is skipped for zero or one file.
             if (files != null && files.length > 1) {
				 Arrays.sort(files, new Comparator<File>() {
					 @Override
					 public int compare(File f1, File f2) {
						 return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
					 }
				 });
			 }

			 // Archives already applied, sorted the same way, so index 0 is the last snapshot
			 // merged.
			 File[] mergedFiles = inputMergedDir.listFiles(new FilenameFilter() {
				 @Override
				 public boolean accept(File dir, String name) {
					 return name.toLowerCase().endsWith(".zip");
				 }});
             if (mergedFiles != null && mergedFiles.length > 1) {
            	 Arrays.sort(mergedFiles, new Comparator<File>() {
					 @Override
					 public int compare(File f1, File f2) {
						 return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
					 }
				 });
			 }

			 File mergedFile = null;
			 boolean firstOK = false;
             // Picks the newest merged archive that opens as a zip, and deletes each newer one
             // that fails to open. firstOK records whether the archive picked was the newest one.
             for (int i = 0; i < mergedFiles.length; i++) {
                 ZipFile zipFile = null;
                 try {
                 	zipFile = new ZipFile(mergedFiles[i]);
                 	mergedFile = mergedFiles[i];
					if (i == 0) {
                 		firstOK = true;
					}
                 	break;
				 } catch (Exception e1) {
					 mergedFiles[i].delete();
				 } finally {
                 	if (zipFile != null) {
                 		try {zipFile.close();} catch (Exception e1) {}
					}
				 }
			 }

             // Pruning runs only when the newest merged archive was readable. With
             // getNumberOfFilesToKeep() of 3 and 5 archives, indexes 3 and 4, the two oldest, are
             // deleted.
             if (mergedFile != null && firstOK) {
             	for (int i = inputInfo.getNumberOfFilesToKeep(); i < mergedFiles.length; i++) {
             		mergedFiles[i].delete();
				}
			 }
             
             File sourceFile = null;
			 firstOK = false;
             // Same selection for incoming archives, but unreadable ones are left in place instead
             // of being deleted.
             for (int i = 0; i < files.length; i++) {
        		 ZipFile zipFile = null;
                 try {
                 	zipFile = new ZipFile(files[i]);
                 	sourceFile = files[i];
					if (i == 0) {
                 		firstOK = true;
					}
                 	break;
				 } catch (Exception e1) {
				 } finally {
                 	if (zipFile != null) {
                 		try {zipFile.close();} catch (Exception e1) {}
					}
				 }
			 }

             // With no merged archive yet, as on the first run, no comparison happens, and the
             // incoming zip simply becomes the baseline below.
             if (sourceFile != null && mergedFile != null) {
            	 compareFiles(sourceFile, mergedFile);
             }
             
             // set source as merged
             if (sourceFile != null && files != null && files.length > 0) {
            	// The copy is named after the newest incoming archive. If that name is already in
            	// "merged", the snapshot was applied before, so neither the copy nor the pruning
            	// of incoming archives happens.
            	File target = new File(inputMergedDir, files[0].getName());
            	if (!target.exists()) {
            		FileUtil.copy(sourceFile, target, true);
            		 // Incoming archives beyond the keep count are deleted, counted from the
            		 // newest, just as with the merged ones.
            		 for (int i = inputInfo.getNumberOfFilesToKeep(); i < files.length; i++) {
             			files[i].delete();
 					}
            		 
            	}
            }
		} catch (Throwable e) {
			log.error("Failed to execute configuration merge input process " + inputDir, e);
		}
	}
	
	protected Pattern convertToPattern(String str) {
		str = str.trim();
		if (str.startsWith("regexp:")) {
			str = str.substring("regexp:".length());
		} else {
			str = str.replaceAll("\\*", ".*");
		}
		
		try {
			return Pattern.compile(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    protected boolean isIgnore(String path, Pattern[] includePatterns, Pattern[] ignorePatterns) {
	    path = path.replaceAll("\\\\", "/").toLowerCase();

	    boolean ignore = includePatterns.length > 0;
	    for (int i = 0; includePatterns.length > 0 && i < includePatterns.length; i++) {
	        Pattern pattern = includePatterns[i];
	        if (pattern.matcher(path).matches()) {
	            ignore = false;
	            break;
            }
        }

        for (int i = 0; ignorePatterns.length > 0 && i < ignorePatterns.length; i++) {
	        Pattern pattern = ignorePatterns[i];
	        if (pattern.matcher(path).matches()) {
	            return true;
            }
        }


        return ignore;
    }

    /**
     * Matched like isIgnore, against the binary include and exclude lists. True means the path
     * matches a binary include pattern and no binary exclude pattern, and is handled by
     * updateBinary.
     */
    protected boolean isBinary(String path, Pattern[] includePatterns, Pattern[] ignorePatterns) {
        path = path.replaceAll("\\\\", "/").toLowerCase();

        // Unlike isIgnore, an empty include list means no path is binary.
        boolean binary = false;
        for (int i = 0; includePatterns.length > 0 && i < includePatterns.length; i++) {
            Pattern pattern = includePatterns[i];
            if (pattern.matcher(path).matches()) {
                binary = true;
                break;
            }
        }

        for (int i = 0; ignorePatterns.length > 0 && i < ignorePatterns.length; i++) {
            Pattern pattern = ignorePatterns[i];
            if (pattern.matcher(path).matches()) {
                return false;
            }
        }
        return binary;
    }
	
	/**
	 * Builds the change map from the incoming archive f and the previously applied archive f2,
	 * then passes it to the update methods. Both zips stay open until all update methods have read
	 * from them and are closed in the finally block. Exceptions propagate to execute(File).
	 */
	protected void compareFiles(File f, File f2) throws Exception {
     	ZipFile file = null;
     	ZipFile file2 = null;
		try {
			file = new ZipFile(f);
			file2 = new ZipFile(f2);

			Pattern[] ignorePatterns = new Pattern[0];
			Pattern[] includePatterns = new Pattern[0];

			// Patterns are rebuilt from inputInfo on each call; settings that fail to compile are
			// left out.
			if (inputInfo.getIncludes() != null) {
				ArrayList<Pattern> list = new ArrayList<Pattern>();
				
				String[] arr = inputInfo.getIncludes();
				if (arr != null) {
					for (int i = 0; i < arr.length; i++) {
						Pattern p = convertToPattern(arr[i]);
						if (p != null) {
							list.add(p);
						}
					}
				}
				
				includePatterns = list.toArray(new Pattern[list.size()]);
			}

			if (inputInfo.getExcludes() != null) {
				ArrayList<Pattern> list = new ArrayList<Pattern>();
				
				String[] arr = inputInfo.getExcludes();
				if (arr != null) {
					for (int i = 0; i < arr.length; i++) {
						Pattern p = convertToPattern(arr[i]);
						if (p != null) {
							list.add(p);
						}
					}
				}
				
				ignorePatterns = list.toArray(new Pattern[list.size()]);
			}


			Enumeration e = file.entries();
	        
			// Holds every incoming path that passed the filters, so the second pass can find paths
			// that exist only in the previous archive.
			HashSet<String> checkedSet = new HashSet<String>();
			HashMap<String,Integer> changedMap = new HashMap<String,Integer>();
	        while (e.hasMoreElements()) {
	        	ZipEntry e1 = (ZipEntry)e.nextElement();
	        	String path = e1.getName();
	        	
				// Entries whose name resolves outside the root, for example through "..", are not
				// compared at all.
				if (!isWithin(rootPath, path)) continue;
				if (isIgnore(path, includePatterns, ignorePatterns)) continue;
	        	
	        	ZipEntry e2 = file2.getEntry(path);
	        	checkedSet.add(path);
	        	// Not in the previous archive: the entry counts as a change unless the live file
	        	// already has the same bytes. Whether a live file exists decides between CHANGED
	        	// and NEW.
	        	if (e2 == null) {
	        		if (!isIdenticalFilesWithZalmerio(file, e1)) {
		        		File currF = new File(rootPath, path);
		        		if (currF.exists()) {
		        			changedMap.put(path, CHANGED_STATE);
		        		} else {
		        			changedMap.put(path, NEW_STATE);
		        		}
					}
	        	} else {
	        		// In both archives: time and size are a cheap first test, then the bytes are
	        		// compared. Finally a difference is dropped if the live file already matches
	        		// the incoming entry.
	        		if ((e1.getTime() != e2.getTime()) || (e1.getSize() != e2.getSize())) {
	        			if (!isIdenticalFiles(file, e1, file2, e2)) {
	        				if (!isIdenticalFilesWithZalmerio(file, e1)) {
	        					changedMap.put(path, CHANGED_STATE);
	        				}
	        			}
	        		}
	        	}
	        }

            // Second pass over the previous archive: paths it has that the incoming archive lacks
            // are marked DELETED after the same filters, whether or not a live copy still exists.
            // The update methods that act on deletions check the live file themselves.
            e = file2.entries();
            while (e.hasMoreElements()) {
                ZipEntry e1 = (ZipEntry)e.nextElement();
                String path = e1.getName();
				if (checkedSet.contains(path)) continue;

				if (!isWithin(rootPath, path)) continue;
				if (isIgnore(path, includePatterns, ignorePatterns)) continue;

                changedMap.put(path, DELETED_STATE);
            }
            
            // Debug output of the map and of the number of paths compared.
            if (doPrint) {
	            log.error("changes are " + changedMap.size() + " , " + checkedSet.size() + " , " + changedMap);
            }


            // The update methods run in a fixed order. Each scans the whole map and acts only on
            // the paths it recognises, so one path can be handled by more than one of them, e.g.
            // by updateBinary as well as by a content-specific method.
            if (!changedMap.isEmpty()) {
            	if (!mergeTempDir.exists()) {
            		mergeTempDir.mkdir();
				}

            	updateAddressBook(changedMap, file, file2);
            	updateCollectionPolicy(changedMap, file, file2);
            	updateFolderAndLogs(changedMap, file, file2);
            	updateMetaData(changedMap, file, file2);
            	updateMonitors(changedMap, file, file2);
            	updateApps(changedMap, file, file2);
            	updateTasks(changedMap, file, file2);
            	updateBinary(changedMap, file, file2);
            }
		} finally {
			if (file != null) {
				try {file.close();} catch (Exception e2) {}
			}
			if (file2 != null) {
				try {file2.close();} catch (Exception e2) {}
			}
		}
	}
	
	/**
	 * Byte comparison of two zip entries. Two empty entries are equal, and different declared
	 * sizes are unequal without any reading. Otherwise the streams are read in 1024-byte steps and
	 * each pair of buffers is compared in full. Both streams ending on the same step means equal;
	 * one ending first means unequal.
	 */
	protected boolean isIdenticalFiles(ZipFile file1, ZipEntry entry1, ZipFile file2, ZipEntry entry2) throws Exception {
		if (entry1.getSize() == 0 && entry2.getSize() == 0) return true;
		if (entry1.getSize() != entry2.getSize()) return false;
		InputStream in1 = null;
		InputStream in2 = null;
		try {
			in1 = file1.getInputStream(entry1);
			in2 = file2.getInputStream(entry2);
			byte[] bytes1 = new byte[1024];
			byte[] bytes2 = new byte[1024];
        	int result1 = 0;
        	int result2 = 0;
			while (true) {
				result1 = in1.read(bytes1);
				result2 = in2.read(bytes2);
				if (result1 > 0 && result2 > 0) {
					if (!Arrays.equals(bytes1, bytes2)) {
						return false;
					}
				} else if (result1 <= 0 && result2 <= 0) {
					return true;
				} else {
					return false;
				}
			}
		} finally {
			if (in1 != null) {
				try {in1.close();} catch (Exception e) {}
			}
			if (in2 != null) {
				try {in2.close();} catch (Exception e) {}
			}
		}
	}

	/**
	 * Same comparison, but between an archive entry and the live file at the same relative path
	 * under the root. A missing live file counts as different, which is how compareFiles
	 * recognises a new entry as a change.
	 */
	protected boolean isIdenticalFilesWithZalmerio(ZipFile file1, ZipEntry entry1) throws Exception {
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + entry1.getName());
		if (!f.exists()) return false;

		long len = f.length();
		if (entry1.getSize() == 0 && len == 0) return true;
		if (entry1.getSize() != len) return false;

		InputStream in1 = null;
		InputStream in2 = null;
		try {
			in1 = file1.getInputStream(entry1);
			in2 = new FileInputStream(f);
			byte[] bytes1 = new byte[1024];
			byte[] bytes2 = new byte[1024];
			int result1 = 0;
			int result2 = 0;
			while (true) {
				result1 = in1.read(bytes1);
				result2 = in2.read(bytes2);
				if (result1 > 0 && result2 > 0) {
					if (!Arrays.equals(bytes1, bytes2)) {
						return false;
					}
				} else if (result1 <= 0 && result2 <= 0) {
					return true;
				} else {
					return false;
				}
			}
		} finally {
			if (in1 != null) {
				try {in1.close();} catch (Exception e) {}
			}
			if (in2 != null) {
				try {in2.close();} catch (Exception e) {}
			}
		}
	}

	/**
	 * Applies changes to log definitions, whose paths contain "logsconf", and to folders, whose
	 * paths contain "modules" and are checked only when "logsconf" is absent. Paths are first
	 * sorted into lists. All file edits then run inside saveModuleTree's callback, under a module
	 * lock in cluster mode. The log managers are updated only after the module tree has been
	 * stored.
	 */
	public void updateFolderAndLogs(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {

		final HashSet<String> changedMembers = new HashSet<String>();
		final ArrayList<String> newLogsList = new ArrayList<String>();
		final ArrayList<String> deletedLogsList = new ArrayList<String>();
		final ArrayList<String> changedLogsList = new ArrayList<String>();
		final ArrayList<String> newFolderList = new ArrayList<String>();
		final ArrayList<String> deletedFolderList = new ArrayList<String>();
		final ArrayList<String> changedFolderList = new ArrayList<String>();

        boolean doRefresh = false;
        int index = 0;
		Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entry = iterator.next();
			String path = entry.getKey();
			int val = entry.getValue().intValue();

			// The id is the text after "logsconf/" without its four-character extension:
			// "conf/logsconf/abc.xml" gives index 5, start 14 and id "abc". Because index must be
			// above 0, a path that starts with the word does not match.
			index = path.indexOf("logsconf");
			if (index > 0) {
				doRefresh = true;
				String id = path.substring(index + "logsconf".length() + 1, path.length() - 4);
				changedMembers.add(id);
				// New logs are written only if no live file exists. Deleted and changed ones are
				// acted on only while the live file still exists, and deletions also need a
				// non-empty id.
				if (val == NEW_STATE) {
					File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
					if (!f.exists()) {
						newLogsList.add(path);
					}
				} else if (val == DELETED_STATE) {
					File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
					if (f.exists()) {
						if (id.length() > 0) {
							deletedLogsList.add(id);
						}
					}
				} else if (val == CHANGED_STATE) {
					File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
					if (f.exists()) {
						changedLogsList.add(path);
					}
				}
			} else  {
            	// Same rules for folders, with the id taken after "modules/".
            	index = path.indexOf("modules");
				if (index > 0) {
   					doRefresh = true;
					String id = path.substring(index + "modules".length() + 1, path.length() - 4);
					changedMembers.add(id);
					if (val == NEW_STATE) {
						File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
						if (!f.exists()) {
							newFolderList.add(path);
						}
					} else if (val == DELETED_STATE) {
						File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
						if (f.exists()) {
							if (id.length() > 0) {
								deletedFolderList.add(id);
							}
						}
					} else if (val == CHANGED_STATE) {
						File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
						if (f.exists()) {
							changedFolderList.add(path);
						}
					}
				}
			}
		}

		// The module tree is not touched unless a log or folder path was seen.
		if (doRefresh) {
			SiteManagment.getAdminInstance().saveModuleTree(null, new ModuleStorer() {
				@Override
				public void storeModuleTree(UserContext userContext) throws Exception {

					SiteAdministrator admin = SiteManagment.getAdminInstance();
					ZalmerioFileLock lock = null;
					try {
						// The lock is taken only in cluster mode and is released in the finally
						// block below.
						if (Configuration.getInstance().isCluster()) {
							lock = admin.lockModules("merge configuration lock");
						}

						// Deletions rebuild the live path from the id as conf/logsconf/<id>.xml or
						// conf/modules/<id>.xml. Each item has its own try, so one failure does
						// not stop the rest.
						for (int i = 0; i < deletedLogsList.size(); i++) {
							String id = deletedLogsList.get(i);
							try {
								File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logsconf" + "/" + id + ".xml");
								f.delete();
								if (doPrint) {
									log.error("delete log " + f);
								}
							} catch (Exception e) {
								log.error("Failed to delete log " + id, e);
							}
						}

						for (int i = 0; i < deletedFolderList.size(); i++) {
							String id = deletedFolderList.get(i);
							try {
								File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/modules" + "/" + id + ".xml");
								f.delete();
								if (doPrint) {
									log.error("delete folder " + f);
								}
							} catch (Exception e) {
								log.error("Failed to delete module " + id, e);
							}
						}


						// New logs and folders are copied from the incoming archive straight to
						// the live path.
						for (int i = 0; i < newLogsList.size(); i++) {
							String path = newLogsList.get(i);
							try {
								writeFile(rootPath, file1, path);
							} catch (Exception e) {
								log.error("Failed to add new log " + path, e);
							}
						}

						for (int i = 0; i < newFolderList.size(); i++) {
							String path = newFolderList.get(i);
							try {
								writeFile(rootPath, file1, path);
							} catch (Exception e) {
								log.error("Failed to add new folder " + path, e);
							}
						}

						// Changed folders are merged at member level. m is the incoming folder and
						// m2 the previously applied one, both extracted to the scratch directory
						// before parsing; m3 is the live folder.
						for (int i = 0; i < changedFolderList.size(); i++) {
							String path = changedFolderList.get(i);
							try {
								File f = writeFile(mergeTempDir, file1, path);
								Module m = getModuleFromFile(f, true);
								f = writeFile(mergeTempDir, file2, path);
								Module m2 = getModuleFromFile(f, true);
								f = new File(rootPath, path);
								Module m3 = getModuleFromFile(f, false);

								// add members of the target folder whose ids are neither in the incoming nor in the previous version
								List<ModuleMember> list = m == null ? null : m.getModuleMembers();
								HashSet<String> currentMembers = new HashSet<String>();
								if (list != null) {
									for (int j = 0; j < list.size(); j++) {
										ModuleMember member = list.get(j);
										currentMembers.add(member.getId());
									}
								}

								// Ids the previous snapshot had and the incoming one dropped; a
								// live member with such an id is treated as removed and is not
								// carried over.
								list = m2 == null ? null : m2.getModuleMembers();
								HashSet<String> deletedMembers = new HashSet<String>();
								if (list != null) {
									for (int j = 0; j < list.size(); j++) {
										ModuleMember member = list.get(j);
										if (!currentMembers.contains(member.getId())) {
											deletedMembers.add(member.getId());
										}
									}
								}

								// For incoming {a,b}, previous {a,c} and live {a,c,d}: c is in
								// deletedMembers, so only d is added to m, and a and b come from
								// the incoming folder.
								list = m3 == null ? null : m3.getModuleMembers();
								if (list != null) {
									for (int j = 0; j < list.size(); j++) {
										ModuleMember member = list.get(j);
										if (!currentMembers.contains(member.getId())) {
											if (!deletedMembers.contains(member.getId())) {
												// this meaning we have new member, lets add it.
												m.addMember(member);
											}
										}
									}
								}
								
								

								// The merged incoming folder replaces the live file, wrapped in a
								// "Zalmerio" root that carries the current version; f still points
								// at the live path set above.
								if (m != null) {
									try {
										Document doc = SiteManagment.getAdminInstance().buildXml();
										Element elem = doc.createElement("Zalmerio");
										elem.setAttribute("version", Configuration.getVersion());

										Element elemx = m.getConfiguration(doc);
										elem.appendChild(elemx);

										doc.appendChild(elem);
										SiteManagment.getAdminInstance().saveXml(doc, f.getAbsolutePath());
										if (doPrint) {
											log.error("save folder " + f);
										}
									} catch (Exception e) {
										log.error("Failed to save module "+ m + " to file " + f, e);
									}
								}
							} catch (Exception e) {
								log.error("Failed to add update folder " + path, e);
							}
						}

						// Changed logs: the incoming definition is loaded from a scratch copy, and
						// the live manager for the same id is fetched with doUpdate off. Both are
						// passed to saveOrgLbm before the incoming file overwrites the live one.
						// The scratch copy is deleted whether or not a manager could be loaded.
						for (int i = 0; i < changedLogsList.size(); i++) {
							String path = changedLogsList.get(i);
							try {
								File f = writeFile(mergeTempDir, file1, path);
								LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserFromFile(f, false, false);
								if (lbm != null) {
									LogBrowsingManager orgLbm = SiteManagment.getInstance().getLogBrowserManager(lbm.getId());

									LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
									lbmRequest.setDoUpdate(false);
									lbmRequest.setLbmId(lbm.getId());
									orgLbm = SiteManagment.getInstance().getLogBrowserManager(lbm.getId(), lbmRequest);

									SiteAdministrator.AddLogBrowserRequest addLbmRequest = new SiteAdministrator.AddLogBrowserRequest(false);
									SiteManagment.getAdminInstance().saveOrgLbm(lbm.getId(), orgLbm, lbm, addLbmRequest);

									writeFile(rootPath, file1, path);
									if (doPrint) {
										log.error("save log " + path);
									}
									
								}
								f.delete();
							} catch (Exception e) {
								log.error("Failed to update log " + path, e);
							}
						}

						if (!Configuration.getInstance().isCluster()) {
							File f = new File(rootPath, "conf/modules");
							f.setLastModified(f.lastModified() + 1);
						}

						// The reload follows every write and still runs inside the lock.
						SiteManagment.getInstance().refreshModules();

						for (int i = 0; i < newLogsList.size(); i++) {
							String s = newLogsList.get(i);
						}
					} finally {
						if (Configuration.getInstance().isCluster()) {
							if (lock != null) {
								admin.releaseLockModules(lock);
							}
						}
					}
				}
			});

			// After the tree is stored, the registered log info is updated for each new log. The
			// id assumes the path begins with "conf/logsconf/": "conf/logsconf/abc.xml" gives
			// characters 14 to length minus 4, i.e. "abc".
			for (int i = 0; i < newLogsList.size(); i++) {
				String path = newLogsList.get(i);
				String id = path.substring("conf/logsconf".length() + 1, path.length() - 4);
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(id);
				if (logInfo != null) {
					SiteManagment.getAdminInstance().updateLogInfo(logInfo, true);
				}
			}

			// Each changed log has its manager reset before its log info is updated, passing false
			// where new logs pass true.
			for (int i = 0; i < changedLogsList.size(); i++) {
				String path = changedLogsList.get(i);
				String id = path.substring("conf/logsconf".length() + 1, path.length() - 4);
				LogManager logManager = LogsManager.getInstance().getLogManager(id);
				if (logManager != null) {
					logManager.reset();

					LogInfo logInfo = logManager.getLogInfo();
					if (logInfo != null) {
						SiteManagment.getAdminInstance().updateLogInfo(logInfo, false);
					}
				}
			}
		}
	}
	
	/**
	 * Parses a module file into a Module, built from the first "Module" element under the root.
	 * Returns null for a missing file or for a file without that element. deleteFile removes the
	 * file only in that unparsed case, so a parsed scratch copy stays on disk.
	 */
	protected Module getModuleFromFile(File f, boolean deleteFile) throws Exception {
		if (f != null && f.exists()) {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc != null) {
				Element e = doc.getDocumentElement();
				if (e != null) {
					e = XMLUtil.getFirstElementByTagName(e, "Module");
				}
				if (e != null) {
					Module m = new Module();
					m.setConfiguration(e);
					return m;
				}
			}
			if (deleteFile) {
				f.delete();
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Applies changes to paths containing "verifiers". New and changed monitors are built from a
	 * scratch copy of the incoming file and added to the verifier manager. Deleted ones are
	 * removed by id, but only while the live file still exists. The id comes from the path as in
	 * updateFolderAndLogs, e.g. "conf/verifiers/v1.xml" gives "v1".
	 */
	public void updateMonitors(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {
		VerifierManager verMgr = VerifierManager.getInstance();
        int index = 0;

		Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,Integer> entry = iterator.next();
			String path = entry.getKey();
			int val = entry.getValue().intValue();

			index = path.indexOf("verifiers");
			if (index > 0) {
				String id = path.substring(index + "verifiers".length() + 1, path.length() - 4);
				if (val == NEW_STATE || val == CHANGED_STATE) {
					try {
						File f = writeFile(mergeTempDir, file1, path);
						if (f.exists()) {
							Verifier ver = verMgr.getVerifierFromFile(f);
							if (ver != null) {
								verMgr.addVerifier(ver);
								if (doPrint) {
									log.error("add/update monitor " + path);
								}
							}
						}
					} catch (Exception e) {
						log.error("Failed to add/update verifier " + id, e);
					}
				} else if (val == DELETED_STATE) {
					File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
					if (f.exists()) {
						if (id.length() > 0) {
							try {
								verMgr.removeVerifier(id);
								if (doPrint) {
									log.error("remove monitor " + path);
								}
							} catch (Exception e) {
								log.error("Failed to delete verifier " + id, e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Merges a changed address book at Account level, keyed by id: map1 comes from the incoming
	 * archive, map2 from the previous archive and map3 from the live file. For incoming {a,b},
	 * previous {a,c} and live {a,c,d}, c is removed from the live file, b is appended and d stays.
	 * a is replaced only if its incoming XML differs from its previous XML. New and deleted
	 * address books are not handled here.
	 */
	public void updateAddressBook(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {
		AddressBook.getInstance();
		String tagName = "Account";
		String keyName = "id";
        int index = 0;

		Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,Integer> entry = iterator.next();
			String path = entry.getKey();
			int val = entry.getValue().intValue();

			index = path.indexOf("addressBook.xml");
			if (index > 0) {
				if (val == CHANGED_STATE) {
					try {
						File f = writeFile(mergeTempDir, file1, path);
						Document doc = XMLUtil.parseXML(f.getAbsolutePath());
						HashMap<String, Element> map1 = createElementsMap(doc, tagName, keyName);
						f.delete();

						// When the previous archive lacks the file, writeFile returns null and
						// map2 is empty, so nothing is removed or replaced, and only accounts
						// absent from the live file are added.
						f = writeFile(mergeTempDir, file2, path);
						doc = f == null ? null : XMLUtil.parseXML(f.getAbsolutePath());
						HashMap<String, Element> map2 = f == null ? new HashMap<String, Element>() : createElementsMap(doc, tagName, keyName);
						if (f != null) {
							f.delete();
						}
						
						// A null map means a document without a root; this returns from the whole
						// method, not only from this entry.
						if (map1 == null || map2 == null) return;

						f = new File(rootPath, path);
						doc = XMLUtil.parseXML(f.getAbsolutePath());
						Element elem = doc.getDocumentElement();
						HashMap<String, Element> map3 = createElementsMap(doc, tagName, keyName);
						if (map3 == null) {
							throw new Exception("Failed to update address book");
						}

						Iterator iterator1 = map3.keySet().iterator();
						while (iterator1.hasNext()) {
							String id = (String) iterator1.next();
							if (map2.containsKey(id)) {
								if (!map1.containsKey(id)) {
									elem.removeChild(map3.get(id));
									if (doPrint) {
										log.error("remove account " + id);
									}
								}
							}
						}

						Iterator iterator2 = map1.keySet().iterator();
						while (iterator2.hasNext()) {
							String id = (String) iterator2.next();
							if (!map2.containsKey(id) && !map3.containsKey(id)) {
								Element e = map1.get(id);
								elem.appendChild(doc.importNode(e, true));
								if (doPrint) {
									log.error("add account " + id);
								}
							} else if (map2.containsKey(id)) {
								Element e1 = map1.get(id);
								Element e2 = map2.get(id);
								Element e3 = map3.get(id);
								String s1 = XMLUtil.getXml(e1, true);
								String s2 = XMLUtil.getXml(e2, true);
								if (!s1.equals(s2)) {
									Element importElem = (Element) doc.importNode(e1, true);
									if (e3 != null) {
										elem.removeChild(e3);
									}
									elem.appendChild(importElem);
									if (doPrint) {
										log.error("update account " + id);
									}
								}
							}
						}
						XMLUtil.saveXml(doc, f);
					} catch (Exception e) {
						log.error("Failed to update addressbook", e);
					}
				}
			}
		}
	}

	/**
	 * Handles paths containing "metadata". Files with "user" after that point are copied or
	 * deleted directly. The repository file is remembered and merged at the end, at two levels:
	 * MetaData elements keyed by id, and within each of them XplgObject children keyed by type and
	 * id.
	 */
	public void updateMetaData(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {
        int index = 0;

        String metaPath = null;
        Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,Integer> entry = iterator.next();
			String path = entry.getKey();
			int val = entry.getValue().intValue();

			index = path.indexOf("metadata");
			if (index > 0) {
				// If several paths end with the repository name, the last one seen is the one
				// merged.
				if (path.endsWith("xplgMetaDataRepository.xml")) {
					metaPath = path;
				} else if (path.indexOf("user", index) > 0) {
					if (val == NEW_STATE || val == CHANGED_STATE) {
						try {
							writeFile(rootPath, file1, path);
						} catch (Exception e) {
							log.error("Failed write meta file " + path, e);
						}
					} else if (val == DELETED_STATE) {
						File f = new File(Configuration.ZALMERIO_ROOT_PATH + path);
						if (f.exists()) {
							f.delete();
							if (doPrint) {
								log.error("delete meta " + f);
							}
						}
					}
				}
			}
		}

		if (metaPath != null) {
			String path = metaPath;
			try {
				File f = writeFile(mergeTempDir, file1, path);
				Document doc = f == null ? null : XMLUtil.parseXML(f.getAbsolutePath());
				HashMap<String, Element> map1 = createMetaMappingMap(doc);
				if (f != null) {
					f.delete();
				}

				f = writeFile(mergeTempDir, file2, path);
				doc = f == null ? null : XMLUtil.parseXML(f.getAbsolutePath());
				HashMap<String, Element> map2 = f == null ? new HashMap<String, Element>() : createMetaMappingMap(doc);
				if (f != null) {
					f.delete();
				}

				// As in the other merge methods, a missing root ends the method.
				if (map1 == null || map2 == null) return;

				f = new File(rootPath, path);
				doc = XMLUtil.parseXML(f.getAbsolutePath());
				Element elem = doc.getDocumentElement();
				HashMap<String, Element> map3 = createMetaMappingMap(doc);
				if (map3 == null) {
					throw new Exception("Failed to create meta data mapping");
				}

				// MetaData entries the snapshot dropped are removed from the live file before the
				// nested pass, so that pass does not revisit them.
				Iterator iterator1 = map3.keySet().iterator();
				while (iterator1.hasNext()) {
					String id = (String) iterator1.next();
					if (map2.containsKey(id)) {
						if (!map1.containsKey(id)) {
							elem.removeChild(map3.get(id));
							if (doPrint) {
								log.error("remove meta mapping meta " + id);
							}
						}
					}
				}

				// Nested pass over the live root's direct MetaData children that the incoming
				// archive also has. Objects the snapshot dropped are removed only when the
				// previous archive had this MetaData. Incoming objects missing from the live entry
				// are appended; existing objects are never replaced.
				List list = XMLUtil.getChildsElementsByTagName(elem, "MetaData");
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element)list.get(i);
					String metaDataId = e.getAttribute("id");
					if (metaDataId != null) {
						Element e1 = map1.get(metaDataId);
						Element e2 = map2.get(metaDataId);
						Element e3 = map3.get(metaDataId);
						if (e1 != null) {
							HashMap<String, Element> objMap1 = createMetaMappingMap1(e1);
							HashMap<String, Element> objMap2 = createMetaMappingMap1(e2);
							HashMap<String, Element> objMap3 = createMetaMappingMap1(e3);

							if (objMap2 != null) {
								Iterator iterator2 = objMap3.keySet().iterator();
								while (iterator2.hasNext()) {
									String id = (String) iterator2.next();
									if (objMap2.containsKey(id)) {
										if (!objMap1.containsKey(id)) {
											e3.removeChild(objMap3.get(id));
											if (doPrint) {
												log.error("remove mapping meta obj " + metaDataId + " , " + id);
											}
										}
									}
								}
							}

							Iterator iterator2 = objMap1.keySet().iterator();
							while (iterator2.hasNext()) {
								String id = (String) iterator2.next();
								if (!objMap3.containsKey(id)) {
									Element objE = objMap1.get(id);
									e3.appendChild(doc.importNode(objE, true));
									if (doPrint) {
										log.error("add meta mapping obj " + metaDataId + " , " + id);
									}
								}
							}
						}
					}
				}

				// Finally, MetaData entries that are new in the snapshot and absent from the live
				// file are appended whole; entries present in both archives are not compared at
				// this level.
				Iterator iterator2 = map1.keySet().iterator();
				while (iterator2.hasNext()) {
					String id = (String) iterator2.next();
					if (!map2.containsKey(id) && !map3.containsKey(id)) {
						Element e = map1.get(id);
						elem.appendChild(doc.importNode(e, true));
						if (doPrint) {
							log.error("add meta mapping meta " + id);
						}
					}
				}
				XMLUtil.saveXml(doc, f);
			} catch (Exception e) {
				log.error("Failed to update meta data mapping", e);
			}
		}

		SiteManagment.getInstance().getMetaDataMgr();
	}

	protected HashMap<String, Element> createMetaMappingMap(Document doc) {
		return createElementsMap(doc, "MetaData", "id");
	}

	/**
	 * Keys XplgObject children as type + "-" + id, so type "log" with id "7" becomes "log-7". A
	 * null element gives null, which updateMetaData reads as the previous archive lacking that
	 * MetaData.
	 */
	protected HashMap<String, Element> createMetaMappingMap1(Element e) {
		if (e == null) return null;
		HashMap<String, Element> result = new HashMap<String, Element>();
		List l = XMLUtil.getChildsElementsByTagName(e, "XplgObject");
		for (int j = 0; j < l.size(); j++) {
			Element xplgElem = (Element)l.get(j);
			String xplgObjectType = xplgElem.getAttribute("type");
			String xplgObjectId = xplgElem.getAttribute("id");
			xplgElem.getAttribute("childs");

			String xplgObj = xplgObjectType + "-" + xplgObjectId;
			result.put(xplgObj, xplgElem);
		}
		return result;
	}

	/**
	 * Merges a changed collection policy file, whose path contains "collection" and ends in
	 * "system.xml", at LogCollectionPolicy level, keyed by id, with the same three-way rules as
	 * updateAddressBook. Removals and additions happen under the live LogCollectionPolicies
	 * element.
	 */
	public void updateCollectionPolicy(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {
        int index = 0;

        Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,Integer> entry = iterator.next();
			String path = entry.getKey();
			int val = entry.getValue().intValue();

			index = path.indexOf("collection");
			if (index > 0) {
				if (path.endsWith("system.xml")) {
					if (val == CHANGED_STATE) {
						try {
							File f = writeFile(mergeTempDir, file1, path);
							Document doc = f == null ? null : XMLUtil.parseXML(f.getAbsolutePath());
							HashMap<String, Element> map1 = createPolicyElements(doc);
							if (f != null) {
								f.delete();
							}

							f = writeFile(mergeTempDir, file2, path);
							doc = f == null ? null : XMLUtil.parseXML(f.getAbsolutePath());
							HashMap<String, Element> map2 = f == null ? new HashMap<String, Element>() : createPolicyElements(doc);
							if (f != null) {
								f.delete();
							}

							if (map1 == null || map2 == null) return;

							f = new File(rootPath, path);
							doc = XMLUtil.parseXML(f.getAbsolutePath());
							Element elem = doc.getDocumentElement();
							HashMap<String, Element> map3 = createPolicyElements(doc);
							if (map3 == null) {
								throw new Exception("Failed to update collection policies");
							}

							elem = XMLUtil.getElementByTagName(elem, "LogCollectionPolicies");
							Iterator iterator1 = map3.keySet().iterator();
							while (iterator1.hasNext()) {
								String id = (String) iterator1.next();
								if (map2.containsKey(id)) {
									if (!map1.containsKey(id)) {
										elem.removeChild(map3.get(id));
										if (doPrint) {
											log.error("remove policy " + id);
										}
									}
								}
							}

							Iterator iterator2 = map1.keySet().iterator();
							while (iterator2.hasNext()) {
								String id = (String) iterator2.next();
								if (!map2.containsKey(id) && !map3.containsKey(id)) {
									Element e = map1.get(id);
									elem.appendChild(doc.importNode(e, true));
									if (doPrint) {
										log.error("add policy " + id);
									}
								} else if (map2.containsKey(id)) {
									Element e1 = map1.get(id);
									Element e2 = map2.get(id);
									Element e3 = map3.get(id);
									String s1 = XMLUtil.getXml(e1, true);
									String s2 = XMLUtil.getXml(e2, true);
									if (!s1.equals(s2)) {
										Element importElem = (Element) doc.importNode(e1, true);
										if (e3 != null) {
											elem.removeChild(e3);
										}
										elem.appendChild(importElem);
										if (doPrint) {
											log.error("update policy id");
										}
									}
								}
							}
							XMLUtil.saveXml(doc, f);
						} catch (Exception e) {
							log.error("Failed to update meta data mapping", e);
						}
					}
				}
			}
		}
	}

	protected HashMap<String, Element> createPolicyElements(Document doc) {
		return createElementsMap(doc, "LogCollectionPolicy", "id");
	}

	/**
	 * Handles paths containing both "apps" and "deploy". A changed app.xml is merged at
	 * WidgetsView level, keyed by path; other files under such paths are copied or deleted
	 * directly. Any such path makes the apps manager check for updates at the end.
	 */
	public void updateApps(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {
        int index = 0;
		boolean foundApp = false;

		Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,Integer> entry = iterator.next();
			String path = entry.getKey();
			int val = entry.getValue().intValue();

			index = path.indexOf("apps");
			if (index > 0 && path.indexOf("deploy") > 0) {
				foundApp = true;
				if (path.endsWith("app.xml")) {
					if (val == CHANGED_STATE) {
						try {
							File f = writeFile(mergeTempDir, file1, path);
							Document doc1 = XMLUtil.parseXML(f.getAbsolutePath());
							HashMap<String, Element> map1 = createAppElements(doc1);
							f.delete();
							Element e1 = doc1.getDocumentElement();
							Element e = XMLUtil.getFirstElementByTagName(e1, "App");
							// The incoming lastUpdateTime, or -1 when absent, later decides which
							// document becomes the base.
							long time = -1;
							if (e != null) {
								time = XMLUtil.getAttribute(e, "lastUpdateTime", -1L);
							}

							f = writeFile(mergeTempDir, file2, path);
							Document doc = f == null ? null : XMLUtil.parseXML(f.getAbsolutePath());
							HashMap<String, Element> map2 = f == null ? new HashMap<String, Element>() : createAppElements(doc);
							if (f != null) {
								f.delete();
							}

							// Unlike in the other merge methods, a failure here skips only this
							// entry.
							if (map1 == null || map2 == null) continue;

							f = new File(rootPath, path);
							// With no live app.xml, the incoming file is taken whole.
							if (!f.exists()) {
								writeFile(rootPath, file1, path);
								continue;
							}
							doc = XMLUtil.parseXML(f.getAbsolutePath());

							Element elem = doc.getDocumentElement();
							HashMap<String, Element> map3 = createAppElements(doc);
							if (map3 == null) {
								log.error("Failed to update app " + path);
								continue;
							}


							elem = XMLUtil.getFirstElementByTagName(elem, "App");
							long currtime = -1;
							if (e != null) {
								currtime = XMLUtil.getAttribute(elem, "lastUpdateTime", -1L);
							}

							// The newer document is the base. With incoming time 200 and live time
							// 100, the incoming document is edited and saved over the live file;
							// otherwise the live one is, including when both times are equal.
							if (time > currtime) {
								// Incoming base: dashboards the previous snapshot had but the live
								// app no longer lists are dropped, unless their file still exists
								// next to app.xml. Live-only dashboards are added.
								elem = e; doc = doc1;
								elem = XMLUtil.getElementByTagName(elem, "Dashboards");
								Iterator iterator1 = map1.keySet().iterator();
								while (iterator1.hasNext()) {
									String id = (String) iterator1.next();
									if (map2.containsKey(id)) {
										if (!map3.containsKey(id)) {
											if (!new File(f.getParentFile(), id).exists()) {
												elem.removeChild(map1.get(id));
												if (doPrint) {
													log.error("remove dashboard from merge app " + id + " , " + path);
												}
											}
										}
									}
								}

								Iterator iterator2 = map3.keySet().iterator();
								while (iterator2.hasNext()) {
									String id = (String) iterator2.next();
									if (!map2.containsKey(id) && !map1.containsKey(id)) {
										Element mapElem = map3.get(id);
										elem.appendChild(doc.importNode(mapElem, true));
										if (doPrint) {
											log.error("add dashboard to merge app " + id + " , " + path);
										}
									}
								}
							} else {
								// Live base: dashboards the snapshot dropped are removed, and
								// dashboards new in the snapshot are added.
								elem = XMLUtil.getElementByTagName(elem, "Dashboards");
								Iterator iterator1 = map3.keySet().iterator();
								while (iterator1.hasNext()) {
									String id = (String) iterator1.next();
									if (map2.containsKey(id)) {
										if (!map1.containsKey(id)) {
											elem.removeChild(map3.get(id));
											if (doPrint) {
												log.error("remove dashboard from current app " + id + " , " + path);
											}
										}
									}
								}

								Iterator iterator2 = map1.keySet().iterator();
								while (iterator2.hasNext()) {
									String id = (String) iterator2.next();
									if (!map2.containsKey(id) && !map3.containsKey(id)) {
										Element mapElem = map1.get(id);
										elem.appendChild(doc.importNode(mapElem, true));
										if (doPrint) {
											log.error("add dashboard to current app " + id + " , " + path);
										}
									}
								}
							}


							// doc is the base chosen above; in either case the result goes to the
							// live path.
							XMLUtil.saveXml(doc, f);
						} catch (Exception e) {
							log.error("Failed to update meta data mapping", e);
						}
					} else if (val == DELETED_STATE) {
						File f = new File(rootPath, path);
						if (f.exists()) {
							f.delete();
							if (doPrint) {
								log.error("delete app " + path);
							}
						}
					} else if (val == NEW_STATE) {
						try {
							writeFile(rootPath, file1, path);
						} catch (Exception e) {
							log.error("Failed to write dashboard " + path, e);
						}
					}
				} else  {
					// Other files under apps/deploy follow the incoming archive directly. After a
					// write, the parent directory's modification time is moved one millisecond
					// forward.
					if (val == DELETED_STATE) {
						File f = new File(rootPath, path);
						if (f.exists()) {
							f.delete();
							if (doPrint) {
								log.error("delete dashboard " + path);
							}
						}
					} else if (val == NEW_STATE || val == CHANGED_STATE) {
						try {
							File f = writeFile(rootPath, file1, path);
							if (f != null) {
								f = f.getParentFile();
								f.setLastModified(f.lastModified() + 1);
							}
						} catch (Exception e) {
							log.error("Failed to write dashboard " + path, e);
						}
					}
				}
			}
		}

		if (foundApp) {
			AppsManager.getInstance().checkForUpdate();
		}
	}

	protected HashMap<String, Element> createAppElements(Document doc) {
		return createElementsMap(doc, "WidgetsView", "path");
	}

	/**
	 * Copies or deletes changed paths that match the binary patterns, which are built from
	 * inputInfo like the patterns in compareFiles. A new or changed file is written only when
	 * there is no live copy or when the archive entry's time is later than the live file's, so a
	 * live file modified after the snapshot is kept.
	 */
	public void updateBinary(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {
		Pattern[] ignoreBinaryPatterns = new Pattern[0];
		Pattern[] includeBinaryPatterns = new Pattern[0];

		if (inputInfo.getBinaryIncludes() != null) {
			ArrayList<Pattern> list = new ArrayList<Pattern>();

			String[] arr = inputInfo.getBinaryIncludes();
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
					Pattern p = convertToPattern(arr[i]);
					if (p != null) {
						list.add(p);
					}
				}
			}

			includeBinaryPatterns = list.toArray(new Pattern[list.size()]);
		}

		if (inputInfo.getBinaryExcludes() != null) {
			ArrayList<Pattern> list = new ArrayList<Pattern>();

			String[] arr = inputInfo.getBinaryExcludes();
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
					Pattern p = convertToPattern(arr[i]);
					if (p != null) {
						list.add(p);
					}
				}
			}

			ignoreBinaryPatterns = list.toArray(new Pattern[list.size()]);
		}

        Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,Integer> entry = iterator.next();
			String path = entry.getKey();
			int val = entry.getValue().intValue();

			boolean isBinary = isBinary(path, includeBinaryPatterns, ignoreBinaryPatterns);
			if (isBinary) {
				if (val == NEW_STATE || val == CHANGED_STATE) {
					// NEW and CHANGED paths come only from the incoming archive's entries, so
					// file1 has this entry.
					ZipEntry zipEntry = file1.getEntry(path);
					File f = new File(rootPath, path);
					if (!f.exists() || zipEntry.getTime() > f.lastModified()) {
						try {
							writeFile(rootPath, file1, path);
						} catch (Exception e) {
							log.error("Failed to update binary path " + path, e);
						}
					}
				} else if (val == DELETED_STATE) {
					File f = new File(rootPath, path);
					if (f.exists()) {
						f.delete();
						if (doPrint) {
							log.error("delete binary path " + path);
						}
					}
				}
			}
		}
	}

    /**
     * Merges a changed task file, whose path contains "xpotasks.xml", at xpoTask level, keyed by
     * id, with the same three-way rules and null handling as updateAddressBook.
     */
    public void updateTasks(HashMap<String, Integer> changedMap, ZipFile file1, ZipFile file2) {
        AddressBook.getInstance();
        String tagName = "xpoTask";
        String keyName = "id";
        int index = 0;

        Iterator<Map.Entry<String,Integer>> iterator = changedMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,Integer> entry = iterator.next();
            String path = entry.getKey();
            int val = entry.getValue().intValue();

            index = path.indexOf("xpotasks.xml");
            if (index > 0) {
                if (val == CHANGED_STATE) {
                    try {
                        File f = writeFile(mergeTempDir, file1, path);
                        Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                        HashMap<String, Element> map1 = createElementsMap(doc, tagName, keyName);
                        f.delete();

                        f = writeFile(mergeTempDir, file2, path);
                        doc = f == null ? null : XMLUtil.parseXML(f.getAbsolutePath());
                        HashMap<String, Element> map2 = f == null ? new HashMap<String, Element>() : createElementsMap(doc, tagName, keyName);
                        if (f != null) {
                            f.delete();
                        }

                        if (map1 == null || map2 == null) return;

                        f = new File(rootPath, path);
                        doc = XMLUtil.parseXML(f.getAbsolutePath());
                        Element elem = doc.getDocumentElement();
                        HashMap<String, Element> map3 = createElementsMap(doc, tagName, keyName);
                        if (map3 == null) {
                            throw new Exception("Failed to update tasks");
                        }

                        Iterator iterator1 = map3.keySet().iterator();
                        while (iterator1.hasNext()) {
                            String id = (String) iterator1.next();
                            if (map2.containsKey(id)) {
                                if (!map1.containsKey(id)) {
                                    elem.removeChild(map3.get(id));
                                    if (doPrint) {
                                        log.error("remove task " + id);
                                    }
                                }
                            }
                        }

                        Iterator iterator2 = map1.keySet().iterator();
                        while (iterator2.hasNext()) {
                            String id = (String) iterator2.next();
                            if (!map2.containsKey(id) && !map3.containsKey(id)) {
                                Element e = map1.get(id);
                                elem.appendChild(doc.importNode(e, true));
                                if (doPrint) {
                                    log.error("add task " + id);
                                }
                            } else if (map2.containsKey(id)) {
                                Element e1 = map1.get(id);
                                Element e2 = map2.get(id);
                                Element e3 = map3.get(id);
                                String s1 = XMLUtil.getXml(e1, true);
                                String s2 = XMLUtil.getXml(e2, true);
                                if (!s1.equals(s2)) {
                                    Element importElem = (Element) doc.importNode(e1, true);
                                    if (e3 != null) {
                                        elem.removeChild(e3);
                                    }
                                    elem.appendChild(importElem);
                                    if (doPrint) {
                                        log.error("update task " + id);
                                    }
                                }
                            }
                        }
                        XMLUtil.saveXml(doc, f);
                    } catch (Exception e) {
                        log.error("Failed to update meta data mapping", e);
                    }
                }
            }
        }
    }

	/**
	 * Maps each element XMLUtil finds by tagName under the root to its attributeKey value; a later
	 * element with the same value replaces an earlier one. Returns null for a null document or one
	 * without a root, which the merge methods treat as a reason to stop.
	 */
	protected HashMap<String, Element> createElementsMap(Document doc, String tagName, String attributeKey) {
		HashMap<String, Element> result = new HashMap<String, Element>();
		if (doc != null) {
			Element elem = doc.getDocumentElement();
			if (elem != null) {
				List list = XMLUtil.getElementsByTagName(elem, tagName);
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element)list.get(i);
					String id = e.getAttribute(attributeKey);
					if (id != null) {
						result.put(id, e);
					}
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
        return result;
	}

	/**
	 * Extracts one archive entry to the same relative path under the given directory: the scratch
	 * directory for copies that are to be parsed, or the live root for applied changes. The target
	 * must resolve inside that directory, or an IOException is thrown. Returns null when the
	 * archive has no such entry, after the parent directories have already been made; an existing
	 * file is overwritten.
	 */
	protected File writeFile(File rootPath, ZipFile file1, String path) throws Exception {
		InputStream in = null;
		FileOutputStream out = null;

		File f = new File(rootPath, path);
		if (!isWithin(rootPath, path)) {
			throw new IOException("Entry path is outside of target directory: " + path);
		}
		if (doPrint) {
			log.error("write to file " + f);
		}
		try {
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}

			ZipEntry entry = file1.getEntry(path);
			if (entry == null) return null;
			in = file1.getInputStream(entry);

			out = new FileOutputStream(f);
			byte[] bytes1 = new byte[1024];
			int result1 = 0;
			// read returns -1 at the end of the stream, which ends the loop; only the bytes
			// actually read are written.
			while ((result1 = in.read(bytes1)) > 0) {
				out.write(bytes1, 0, result1);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return f;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
	 * separator is appended to the base so that a sibling such as "/opt/zalmerio2" does not pass as
	 * being inside "/opt/zalmerio".
	 */
	private boolean isWithin(File base, String path) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = new File(base, path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// A path resolving to the base itself, such as ".", is accepted too; "../etc/x" resolves
		// beside the base and fails the prefix test.
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
}
