/*
 * Lazily created singleton. It loads configMerge.xml and then configMerge.user.xml into one
 * ConfigurationMergeInfo, registers the schedule with the scheduler, and runs the merge process on
 * demand. A file watcher on the user file lets checkForChanged swap in a freshly loaded instance.
 */
package zalmerio.eye.automation.tasks.config;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ConfigurationMergeManager {

	protected Logger log = Logger.getLogger(getClass());

	protected static ConfigurationMergeManager current = null;

	protected ConfigurationMergeInfo info = null;

	protected ConfigurationMergeProcess process = null;

	/**
	 * Watches only the user file, so checkForChanged does not notice edits to the default file.
	 */
	protected FileWatcher watcher = new FileWatcher( new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/configMerge.user.xml"));

	public ConfigurationMergeManager() {
		try {
			// Load errors are logged, so construction still yields an instance, possibly with info
			// left null.
			load();
		} catch (Throwable e){
			log.error( "Failed to load", e);
		}
	}

	public static ConfigurationMergeManager getInstance(){
		if( current == null){
			synchronized(ConfigurationMergeManager.class){
				if( current == null){
					current = new ConfigurationMergeManager();
				}
			}
		}
		return current;
	}

	public void load(){

		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/configMerge.xml").getAbsoluteFile();
		// Without the default file neither file is read and info stays null; init still runs but
		// then does nothing.
		if (f.exists()) {
			load(f);
			// user settings are applied on top of the defaults
			f = new File( Configuration.ZALMERIO_ROOT_PATH + "conf/general/configMerge.user.xml").getAbsoluteFile();
			if (f.exists()) {
				load(f);
			}
			// Records the watched file's current change time, so the next check fires only on
			// later edits.
			watcher.updateLastChanged();

		}

		init();
	}
	
	public void init(){
		if( info != null && info.getSchedOp() != null){
			try{
				SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
				ArrayList<XpoScheduledOperation> list = new ArrayList<XpoScheduledOperation>();
				list.add(info.getSchedOp());
				// The schedule is registered under the group name configMerge as a one-item list.
				mgr.setScheduledOps("configMerge", list);
			} catch (Throwable e){
				log.error( "Failed to schedule configuration merge", e);
			}
		}
	}

	protected void load(File f) {

		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc != null) {
				Element elem = doc.getDocumentElement();
				if (elem != null) {
					if( info == null)
						info = new ConfigurationMergeInfo();
					info.setConfiguration(elem);
				}
			}
		} catch (Exception e) {
			log.error( "Failed to parse configuration merge xml " + f);
		}

	}
	
	public synchronized void execute(){
		// The process is built once from info and reused on every later call; synchronized stops
		// two merges on the same manager from overlapping.
		if( process == null && info != null){
			process = new ConfigurationMergeProcess(info);
		}
		if( process != null)
			process.execute();
	}
	
	public void checkForChanged(){
		if( watcher.isFileChanged(true)){
			synchronized (ConfigurationMergeManager.class) {
				// The new instance reloads both files and reschedules; callers that still hold the
				// old instance keep using it.
				current = new ConfigurationMergeManager();
			}
		}
	}


}
