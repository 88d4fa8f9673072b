/*
 * Recycles the running server from a scheduled or manual job. execute writes an audit entry, skips
 * everything while a migration is running, winds down jobs (scheduled runs only) and listeners,
 * then launches an OS restart script. If this process is still running after the validation wait,
 * it stops the system processes, may launch the script once more, and finally reinitializes the
 * jobs manager. The manual flag, set through setManual, picks the path, and userDir is filled in
 * by execute before either recycle helper runs.
 */
package zalmerio.eye.scheduler;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.tools.ZalmerioSystemInfo;

public class RestartZalmeRioJob extends XpoJob{
	
	
	/**
	 * Working directory with a trailing separator, or empty; set in execute and read by
	 * recycleWindowsService to locate the batch file.
	 */
	private String userDir = null;	
  /**
   * Not read from XML (setConfiguration is empty), so only setManual changes it.
   */
  private boolean manual = false;
	
 
	@Override
	public void execute() {
		
		  boolean isMigrating = false;
		  String message = "ZalmeRio is recycling gracefully";
		    if (isManual()) {
		      message = "ZalmeRio is recycling manually";
		    } else {
		      // Migration is checked only for scheduled recycles; a manual recycle goes ahead even
		      // during a migration.
		      isMigrating = Configuration.isMigrating();
		      if (isMigrating) {
		        message = "ZalmeRio is migrating and will not recycle";
		      }
		    }

		    AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
		            "CHANGE", "Recycle ZalmeRio", "JOBS", message));
		    // The audit entry is written first, so a skipped recycle still leaves a record, but
		    // nothing is shut down.
		    if (isMigrating) {
		      return;
		    }
		    if ( ! isManual()) {
		        // Defaults are 900000 ms (15 minutes) and true; manual recycles skip the graceful
		        // job close entirely.
		        long recycleGracefullTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("recycleGracefullTimeout", 15 * 60 * 1000);
		        boolean recycleLastJobsOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("recycleLastJobsOnly", true);
		        ZalmeRioJobsManager.getInstance().gracefullClose(recycleLastJobsOnly, recycleGracefullTimeout);
		    }
		    ListenersManager.getInstance().shutdown();
		    try {
		      // One-second pause after the listener shutdown; an interrupt only ends the pause
		      // early.
		      Thread.sleep(1000);
		    } catch (InterruptedException e) {
		    } 
		    // Normalized so "bin\\restartService.bat" can be appended directly: "C:\app" becomes
		    // "C:\app\", while a null or empty value leaves a path relative to the working
		    // directory.
		    userDir = System.getProperty("user.dir");
        if (userDir == null) {
          userDir = "";
        } else if (userDir.length() > 0) {
          if ( ! userDir.endsWith(File.separator)) {
            userDir = userDir + File.separator;
          }
        }
		    
        // Throwable is caught so a failed launch still falls through to the validation wait below.
        try { 
          if (ZalmerioSystemInfo.isWindows()) {
            recycleWindowsService();
          } else {
            recycleLinux();
          }
        } catch (Throwable t) {
          log.error("Failed during recycle", t);
        }
        // if this process is still alive after the validation interval, the recycle did not take effect
        long recycleValidationSleepInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("recycleValidationSleepInterval", 2 * 60 * 1000);
        // A value of zero or less disables validation, the process stop, the retry and reInit;
        // execute then returns right after launching the script.
        if (recycleValidationSleepInterval > 0) {
            try {
              Thread.sleep(recycleValidationSleepInterval);
            } catch (InterruptedException e) {
            }
            AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
                "CHANGE", "Recycle ZalmeRio", "JOBS", "ZalmeRio recycle failed"));
            // stop the currently running system processes
            try {
              ZalmeRioSystemProcessInfo[] processes = ZalmeRioSystemMnager.getInstance().getProcesses();
              if (processes != null) {
                ZalmeRioSystemProcess process = null;
                for (int i = 0; i < processes.length; i++) {
                  process = processes[i].getProcess();
                  // Each stop is guarded separately, so one failing process does not keep the rest
                  // from being stopped.
                  try {
                    process.stop();
                    process = null;
                  } catch (Throwable t) {
                  }
                }
              }
            } catch (Throwable t1) {
            }
            boolean recycleTaskRetryEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("recycleTaskRetryEnabled", true);
            if (recycleTaskRetryEnabled) {
              AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
                  "CHANGE", "Recycle ZalmeRio", "JOBS", "ZalmeRio recycle will retry in 60 seconds"));
              try {
                // Fixed at 60000 ms, whatever the configuration, to match the 60 seconds in the
                // audit text.
                Thread.sleep(1 * 60 * 1000);
              } catch (InterruptedException e) {
              }
              try {
                if (ZalmerioSystemInfo.isWindows()) {
                  recycleWindowsService();
                } else {
                  recycleLinux();
                }
              } catch (Throwable t) {
                log.error("Failed during recycle retry", t);
              }   
              
              try {
                // The retry is checked with the same configured interval as the first attempt.
                Thread.sleep(recycleValidationSleepInterval);
              } catch (InterruptedException e) {
              }
              AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
                  "CHANGE", "Recycle ZalmeRio", "JOBS", "ZalmeRio recycle retry failed"));
            }
            // Reached only when this process outlived the validation wait, and the retry wait as
            // well when retry is enabled.
            ZalmeRioJobsManager.reInit();
        }
	}
	
	
	
	/**
	 * Runs the batch file under cmd; with userDir "C:\app\" and service "svc" the command is cmd
	 * /C ""C:\app\bin\restartService.bat" "-D...=svc"", the outer quote pair letting cmd keep the
	 * inner quotes. A null service name runs nothing; a blank one omits the argument.
	 */
	private void recycleWindowsService() {
	    String zalmeRioServiceName = Configuration.getInstance().getZalmeRioServiceName(true, true, true);
	      if (zalmeRioServiceName != null) {
	            
	            String exePath = null;
	            
	            exePath = "cmd /C \"\"" + userDir + "bin\\restartService.bat\"";
	            
	            if (zalmeRioServiceName.trim().length() > 0) {
	              
	              exePath += " \"-DxpologServiceName="+ zalmeRioServiceName +"\"";
	            } 
	            exePath += "\"";
	            ExeTask recycleTask = new ExeTask(true);
	          recycleTask.setExePath(exePath);
	          recycleTask.execute();
	          
	      }  
	}
	
	/**
	 * The script path is relative to the process working directory, not userDir, and the variable
	 * is passed in the script's environment.
	 */
	private void recycleLinux() {
	    ExeTask recycleTask = new ExeTask(true);
	    recycleTask.setExePath("sh restart.sh");
	    recycleTask.setExeEnvp("ZALMERIO_ENVP=ZALMERIO_ENVP");
	    recycleTask.execute();
	}

	@Override
	public void setConfiguration(Element element) {
	}


  
  public boolean isManual() {
    return manual;
  }

  public void setManual(boolean manual) {
    this.manual = manual;
  }

	
}
