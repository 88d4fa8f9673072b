/*
 * Loads alert message templates from the files in conf/alerts/logic into Properties, keyed "[file
 * name without .txt]". It also groups file names ending _Data, _Time and _Flow in a static map.
 * The constructor lists the directory first, then loads, because loading walks the array built by
 * the listing. Calling loadMsgsProp again rereads only files whose modification time changed.
 */
package zalmerio.logic.alert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class AlertsTemplatesMgr {

	public static final String LOGIC_ALERTS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/logic/";
	public static AlertsTemplatesMgr curr = null;
	public static String [] msgsTemplatesFilesArr = null;
	/**
	 * Parallel to msgsTemplatesFilesArr by index and holds the last loaded modification time. It
	 * starts at 0, so the first pass reads every file.
	 */
	protected long[] lastMessageFileUpdateArr = null;
	/**
	 * Static, so it is shared by every instance. It maps "Data", "Time" or "Flow" to a set of
	 * names such as "Login_Data".
	 */
	protected static HashMap errorTagsFilesNames = new HashMap();
	
	public Properties prop = new Properties();
	
	protected static Logger log = Logger.getLogger(AlertsTemplatesMgr.class);
	
	public AlertsTemplatesMgr () {
		initFilesArr();
		loadMsgsProp();
	}
	
	public void loadMsgsProp (){

		// A null array, from a missing or empty directory, skips loading entirely.
		for (int i=0 ;msgsTemplatesFilesArr!=null && i < msgsTemplatesFilesArr.length; i++) {
			String msgsTemplatesFileName = msgsTemplatesFilesArr[i];
			
			File f = new File (LOGIC_ALERTS_DIR+msgsTemplatesFileName);
			
			// Both checks use break, which ends the whole loop, so later files are not examined on
			// this pass.
			if (!f.exists())
				break;

			if (lastMessageFileUpdateArr[i] == f.lastModified()) {
				break;
			}

			if (msgsTemplatesFileName.endsWith("_Data.txt")) {
				HashSet errorDataTags = (HashSet)errorTagsFilesNames.get("Data");
				if (errorDataTags == null)
					errorDataTags = new HashSet();
				
				errorDataTags.add(msgsTemplatesFileName.replaceAll(".txt", ""));				
				errorTagsFilesNames.put("Data", errorDataTags);
			}
			else if (msgsTemplatesFileName.endsWith("_Time.txt")) {
				HashSet errorTimeTags = (HashSet)errorTagsFilesNames.get("Time");
				if (errorTimeTags == null)
					errorTimeTags = new HashSet();
				
				errorTimeTags.add(msgsTemplatesFileName.replaceAll(".txt", ""));				
				errorTagsFilesNames.put("Time", errorTimeTags);
				
			}
			else if (msgsTemplatesFileName.endsWith("_Flow.txt")) {
				HashSet errorFlowTags = (HashSet)errorTagsFilesNames.get("Flow");
				if (errorFlowTags == null)
					errorFlowTags = new HashSet();
				
				errorFlowTags.add(msgsTemplatesFileName.replaceAll(".txt", ""));
				errorTagsFilesNames.put("Flow", errorFlowTags);				
				
			}
			
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(f);
				// Reads the file into a buffer sized to its length with one read call, and decodes
				// it with the platform default charset.
				byte[] b = new byte[(int)f.length()];
				fis.read(b);
				String str = new String(b);

				String propFileName = msgsTemplatesFilesArr[i].replaceAll(".txt", "");
				// The bracketed key matches the placeholder form that AlertFormatter.formatMessage
				// substitutes.
				prop.setProperty("["+propFileName+"]",str);
				// The time is recorded only after a successful read, so a file that failed to load
				// is tried again on the next call.
				lastMessageFileUpdateArr[i] = f.lastModified();
			}
			catch (Exception e) {

			}finally {
				if (fis!=null)
					try {
						fis.close();
					} catch (IOException e) {
					}
			}
		}
	}
	
	
	/**
	 * Both arrays are rebuilt to the size of the directory listing, in the order listFiles
	 * returns.
	 */
	public void initFilesArr()  {
		File dir = new File (LOGIC_ALERTS_DIR);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files!=null && files.length >0) {
				lastMessageFileUpdateArr = new long[files.length];
				
				msgsTemplatesFilesArr = new String[files.length];
				
				
				for (int i=0; i<files.length; i++) {
					msgsTemplatesFilesArr[i] = files[i].getName();
				}
			}
		}

	}
	
	static public AlertsTemplatesMgr getInstance() {
		// When curr is null a new manager is built, which rescans the directory and reloads the
		// files.
		if (curr == null)
			return new AlertsTemplatesMgr();
		return curr;
	}
	
	public Properties getProp() {
		return prop;
	}

	public HashMap getErrorTagsFilesNames() {
		return errorTagsFilesNames;
	}
	
}
