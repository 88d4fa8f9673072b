/*
 * Loads and saves scheduler definitions from three XML files: the main scheduler file, a user
 * system file and a system file. One FileWatcher per file lets checkForFileChanged reload only
 * after an edit, while subclasses supply the actual state through the abstract setConfiguration,
 * setSystemConfiguration and getSystemConfiguration methods. Each load parses a file and passes
 * its first Scheduler element on; each save builds a new document from a configuration element and
 * writes it. Parse and save failures are printed and swallowed, so callers are never told about
 * them.
 */
package zalmerio.eye.scheduler;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public abstract class SchedulingMgr implements XmlCofingFile {
	
	public final String  SCHEDULER_TAG 		   = "Scheduler";
	/**
	 * Each path is ZALMERIO_ROOT_PATH followed by a "./conf/automation/" relative part.
	 */
	public final String  SCHEDULER_FILE 	   = Configuration.ZALMERIO_ROOT_PATH+"./conf/automation/scheduler.xml";
	public final String  SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH+"./conf/automation/systemScheduler.xml";
	public final String  USER_SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH+"./conf/automation/systemScheduler.user.xml";
	
	
	/**
	 * One watcher per file; the save methods resync them after writing so later checks can tell
	 * outside edits apart.
	 */
	protected FileWatcher fileWatcher;
	protected FileWatcher fileSystemWatcher;
	protected FileWatcher fileUserSystemWatcher;
	
	
	public SchedulingMgr() {
		super();
		
        fileWatcher = new FileWatcher(SCHEDULER_FILE);
        fileSystemWatcher = new FileWatcher(SYSTEM_SCHEDULER_FILE);
        fileUserSystemWatcher = new FileWatcher(USER_SYSTEM_SCHEDULER_FILE);
        
	}
	

	public abstract  List getXpoOpslByFilter(JobFilter filter, UserContext context);
	
	public abstract void setConfiguration(Element elem, boolean forceSched);
	
	public abstract void setSystemConfiguration(Element elem, boolean forceSched, boolean useOldTable);
    
    public abstract Element getSystemConfiguration(Document doc,
			boolean useOldTable);
    

    /**
     * Uses the first Scheduler element in the file; if there is none, null is passed to
     * setConfiguration. A parse failure means setConfiguration is not called at all.
     */
    public synchronized void loadScheduler(File source, boolean forceSched) {
    	try {  
	        Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(SCHEDULER_TAG);
	        setConfiguration((Element)nl.item(0), forceSched);
	        
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }
        
    public synchronized void checkForFileChanged(boolean doUpdate) {
    	
        // isFileChanged is evaluated before doUpdate, so every watcher is queried on each call,
        // even when doUpdate is false.
        if (fileWatcher.isFileChanged(true) && doUpdate) {
            loadScheduler(new File(SCHEDULER_FILE), false);
        }
        
        // With ||, a change in the user file stops the system watcher from being queried on this
        // call. Either change reloads both files, user file first, then the system file with
        // useOldTable true.
        if( (fileUserSystemWatcher.isFileChanged(true) || fileSystemWatcher.isFileChanged(true)) && doUpdate) {
            loadSystemScheduler(new File(USER_SYSTEM_SCHEDULER_FILE), false, false);
        	loadSystemScheduler(new File(SYSTEM_SCHEDULER_FILE), false, true);
        }
    }

	/**
	 * A missing file is a silent no-op. Unlike loadScheduler(File, boolean), this method is not
	 * synchronized.
	 */
	public void loadSystemScheduler(File source, boolean forceSched, boolean useOldTable) {
		
		if(!source.exists()) {
    		return;
    	}
		
		try {  
	        Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(SCHEDULER_TAG);
	        setSystemConfiguration((Element)nl.item(0), forceSched, useOldTable);
    	}catch (Exception e) {
    		e.printStackTrace();
		}
	}
    
    
    /**
     * Writes whatever getConfiguration returns; in this class that is an empty Scheduler element.
     */
    public void saveSchduleder (File source) {
        try {
            Document doc = XMLUtil.buildXml();
            
            Element elem =  getConfiguration(doc);
            doc.appendChild(elem);
            
            XMLUtil.saveXml(doc, source);
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    /**
     * isUserSystem is passed as getSystemConfiguration's useOldTable argument.
     */
    public void saveSystemSchduleder (File source, boolean isUserSystem) {
    	try {
            Document doc = XMLUtil.buildXml();
            
            Element elem =  getSystemConfiguration(doc, isUserSystem);
            doc.appendChild(elem);
            
            XMLUtil.saveXml(doc, source);
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }
        
    @Override
    public Element getConfiguration (Document doc) {
    	return doc.createElement(SCHEDULER_TAG);
    }
    
    
    public abstract void putXpoScheduledOp(XpoScheduledOperation op);
    
	public abstract void putXpoScheduledOp(XpoScheduledOperation op, UserContext context);
	
	public abstract void putXpoScheduledOp(XpoScheduledOperation xpoOp, UserContext context,
			boolean updateScheduledJobs);

	public void loadScheduler() {
		loadScheduler(false);
	}
	
	/**
	 * Fixed order: main file, then user system file (useOldTable false), then system file
	 * (useOldTable true).
	 */
	public void loadScheduler(boolean forceSched) {
		loadScheduler(new File(SCHEDULER_FILE), forceSched);
		loadSystemScheduler(new File(USER_SYSTEM_SCHEDULER_FILE), forceSched, false);
		loadSystemScheduler(new File(SYSTEM_SCHEDULER_FILE), forceSched, true);
	}
	
    public void saveSchduleder() {
    	saveSchduleder(false);
    }

	/**
	 * The main file is always saved; the user system file is saved only when isUserSystem is true.
	 * After each write its watcher is updated with updateLastChanged.
	 */
	public void saveSchduleder(boolean isUserSystem) {
		saveSchduleder (new File(SCHEDULER_FILE));
		fileWatcher.updateLastChanged();
		
		if(isUserSystem) {
			saveSystemSchduleder (new File(USER_SYSTEM_SCHEDULER_FILE), true);
			fileUserSystemWatcher.updateLastChanged();
		}
	}
    
    public abstract void scheduleXpoOp(XpoScheduledOperation xpoop);
    
    
	public abstract void unScheduleXpoOp(XpoScheduledOperation xop);

	public abstract void removeScheduleOp(String opid);
    
	public abstract void removeScheduleOp(String opid, UserContext context );
	
	public abstract XpoScheduledOperation getScheduedOp(String id);

	public abstract XpoScheduledOperation getScheduedOpByName(String name);


	public abstract  void setScheduledOps(String serial, List<XpoScheduledOperation> scsop);
	
	
	
}
