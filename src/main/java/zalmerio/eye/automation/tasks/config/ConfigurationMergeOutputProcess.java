/*
 * Runs one backup pass: it registers a process entry with the system manager, prunes older
 * confBackup zips in the output directory, zips the two configuration folders into a new
 * timestamped zip there, and audits a successful write. The shared JobStatus is handed to the
 * registered entry. The entry is removed in a finally block, so it is dropped on every exit path.
 */
package zalmerio.eye.automation.tasks.config;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

/**
 * Backs up the conf and collection/conf folders into a timestamped zip in the output directory,
 * keeping only the newest backup zips there, and registers itself as a system process while it runs.
 */
public class ConfigurationMergeOutputProcess  implements ZalmeRioSystemProcess{
	protected Logger log = Logger.getLogger(this.getClass());
	protected ConfigurationMergeOutputInfo outputInfo = null;
	protected boolean isCancel = false;
	protected ZalmeRioSystemProcessInfo processInfo = null;
	/**
	 * Passed into the process info on registration, so the manager sees this task's status object.
	 */
	protected JobStatus status = new JobStatus();
	
	public ConfigurationMergeOutputProcess(){
		
	}
	
	public ConfigurationMergeOutputProcess(ConfigurationMergeOutputInfo outputInfo){
		this.outputInfo = outputInfo;
	}

	public ConfigurationMergeOutputInfo getOutputInfo() {
		return outputInfo;
	}

	public void setOutputInfo(ConfigurationMergeOutputInfo outputInfo) {
		this.outputInfo = outputInfo;
	}

	public void stop(){
		setCancel(true);
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	/**
	 * Takes a fresh id from the system manager and adds the entry only when creation returned one,
	 * so removeProcessInfo has something to remove.
	 */
	public void addProcessInfo(){
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, "Configuration Merge Output", "Configuration Merge Output", this, SystemUserConext.getSystemUserContext(), this.status, null, "Task", "", "", "");
		if(processInfo != null){
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	/**
	 * Does nothing when no entry was created, which keeps the finally in execute harmless.
	 */
	public void removeProcessInfo(){
		if(processInfo != null){
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}
	public void execute(){
		try{
			addProcessInfo();
			// Returning here still runs the finally block, so the process entry is removed.
			if(outputInfo == null || outputInfo.getOutputPath() == null)return;
			File outputDir = outputInfo.getOutputPath();
			if(!outputDir.exists()){
				log.error("Merge Configuration output path not exists "+outputDir);
				return;
			}
			// Listing, pruning and the new zip all use the directory returned by the file-system
			// factory, not the configured path.
			outputDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createOptimizeFile(outputDir);
			// delete old files
			File files[] = outputDir.listFiles(new FileFilter(){
				public boolean accept(File f){
					// Only plain files named confBackup_*.zip are candidates, so other files in
					// the output directory are never deleted.
					return f.isFile() && f.getName().startsWith("confBackup_") && f.getName().endsWith(".zip");
				}
			});
			if(files != null && files.length > 1){
				// sort from newest to oldest
				Arrays.sort(files, 
					new Comparator<File>(){
				          public int compare(File f1, File f2)
				          {
				             // Compares f2 to f1, so the order is descending by modification time
				             // with the newest file at index 0.
				             return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				          } 
				      } );
			}
			// Pruning runs before the new zip is written. For example, with a keep count of 3 and
			// 5 zips, indices 3 and 4 (the two oldest) are deleted, and after this run 4 zips
			// remain. The boolean result of delete is ignored.
			if(files != null && files.length > this.outputInfo.getNumberOfFilesToKeep()){
				for(int i=this.outputInfo.getNumberOfFilesToKeep(); i<files.length; i++){
					files[i].delete();
				}
			}
			// Each source folder is paired by index with a base folder, and both bases are the
			// root path.
			File fromFiles[] = { new File(Configuration.ZALMERIO_ROOT_PATH + "conf/"),
								    new File(Configuration.ZALMERIO_ROOT_PATH + "collection/conf")
								};
			File fromBaseFiles[] = { new File(Configuration.ZALMERIO_ROOT_PATH),
					new File(Configuration.ZALMERIO_ROOT_PATH)
				};
			// The 14-digit stamp runs from year to second, so two runs within the same second
			// produce the same target name.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			File targetFile = new File(outputDir, "confBackup_"+format.format(new Date())+".zip");
			try{
				boolean res = FileUtil.zipDirectory(fromFiles, fromBaseFiles, targetFile);
				// An audit event is written only on a true result, and a false result is not
				// logged.
				if(res){
					AuditManager.getInstance().write(
							new SystemAuditEvent(
									AuditConstants.BASIC_AUDIT_LEVEL,
									SystemUserConext.getSystemUserContext(),
									"CHANGE",
									"Configuration Merge output", 
									"TASKS", "write configuration merge output to file "+targetFile));
				}
			
			}catch(Exception e2){
				log.error("Failed to write configuration merge output file to path "+outputDir, e2);
			}
		}catch(Throwable t){
			log.error("Failed to execute configuration merge output", t);
		}finally{
			removeProcessInfo();
		}
	}
}
