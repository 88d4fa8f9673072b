/*
 * Removes logs older than an age limit from a tree of folder module XML files under a
 * configuration directory. Settings come from cscTask.properties on the classpath, then the same
 * file in the working directory, then command-line arguments. start turns the age setting into
 * milliseconds, and removeMembersByPath follows a "--" separated path down to one folder.
 * removeMembers then prunes that folder recursively, deleting old log files and any subfolder
 * emptied by the pruning. Each folder file that lost members is rewritten.
 */
package com.zalmerio.sdk.ext.csc;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CSCFolderTask {

	/**
	 * Merged settings read by start (confPath, path, days, hours, minutes); init fills it so that
	 * a later source overwrites the same key from an earlier one.
	 */
	protected Properties prop = new Properties();
	
	/**
	 * A missing source is skipped, and a load failure is only printed, so whatever was loaded
	 * before it is kept and start still runs with it.
	 */
	protected void init(Properties extProp) {
		try {
			
			InputStream in = this.getClass().getClassLoader().getResourceAsStream("cscTask.properties");
	        if (in != null) {
		        try{
		            prop.load(in);
		        } catch (Exception e1) {
		            e1.printStackTrace();
		        } finally {
		            if (in != null) {
		                in.close();
		            }
		        }
	        } 
	        
	        File f = new File("cscTask.properties");
	        if (f.exists()) {
	        	FileInputStream fin = null; 
		        try {
		        	fin = new FileInputStream(f);
		            prop.load(fin);
		        } catch (Exception e1) {
		            e1.printStackTrace();
		        } finally {
		            if (fin != null) {
		                fin.close();
		            }
		        }
	        	
	        }
	        
	        if (extProp != null) {
	        	prop.putAll(extProp);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	public void start() {
		try {
			String confPath = prop.getProperty("confPath");
			if (confPath == null || confPath.length() == 0) {
				System.out.println("no configuration path was defined");
				return;
			}
					
			// Module file paths are built by plain concatenation, so confPath must end in a
			// separator; either slash style is accepted.
			if (!confPath.endsWith("/") && !confPath.endsWith("\\")) {
				confPath += "/";
			}
			
			String path = prop.getProperty("path");
			if (path == null || path.length() == 0) {
				System.out.println("no path was defined");
				return;
			}
			
			String daysStr = prop.getProperty("days");
			String hoursStr = prop.getProperty("hours");
			String minutesStr = prop.getProperty("minutes");
			// At least one age setting is required; it is the age beyond which logs are removed.
			if ((daysStr == null || daysStr.length() == 0) && (hoursStr == null || hoursStr.length() == 0) && (minutesStr == null || minutesStr.length() == 0)) {
				System.out.println("no days or hours were defined");
				return;
			}
			
			
			// Only one unit is used, in the order days, hours, minutes; e.g. days=2 gives
			// 2*24*60*60*1000 = 172800000 ms, and any hours or minutes value is then ignored. A
			// non-numeric value throws and is reported by the catch below.
			long time = -1;
			if (daysStr != null && daysStr.length() > 0 ) {
				long d = Long.parseLong(daysStr);
				time = d * 24 * 60 * 60 * 1000;
			} else if (hoursStr != null && hoursStr.length() > 0) {
				long h = Long.parseLong(hoursStr);
				time = h * 60 * 60 * 1000;
			} else if (minutesStr != null && minutesStr.length() > 0) {
				long m = Long.parseLong(minutesStr);
				time = m * 60 * 1000;
			}
	
			removeMembersByPath(confPath, path, time);
			
			System.out.println("start removing members from path " + path + " older than from " + time);
		} catch (Exception e) {
			System.out.println("Failed to run CSC Folder Task " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Resolves the folder named by path one segment at a time. Each later segment is matched
	 * case-insensitively against the name attributes of the previous folder's ModuleMember
	 * elements, and the matching id names the next XML file. A segment that cannot be resolved
	 * ends the run without any change.
	 */
	protected void removeMembersByPath(String confPath, String path, long time) throws Exception {
		
		// path members are separated by "--", the first one is "root" or "storage"
		String pathMembers[] = path.split("--");
		Element elem = null;
		File f = null;
		for (int i = 0; i < pathMembers.length; i++) {
			String moduleId = null;
			String pathMem = pathMembers[i];
			
			if (i != 0) {
				List members = ZalmeRioSDKClientUtil.getElementsByTagName(elem, "ModuleMember");
				for (int j = 0; j < members.size(); j++) {
					Element e = (Element)members.get(j);
					String name = ZalmeRioSDKClientUtil.getAttribute(e, "name", "");
					if (name.equalsIgnoreCase(pathMem)) {
						moduleId = ZalmeRioSDKClientUtil.getAttribute(e, "id", (String)null);
						break;
					}
				}
				
				if (moduleId == null) {
					System.out.println("folder doesn't exists" + pathMem + " in path" + path);
					return;
				}
			} else if (pathMem.equalsIgnoreCase("root")) {
				moduleId = "rootModule";
			} else if (pathMem.equalsIgnoreCase("storage")) {
				moduleId = "rootModule_STORAGE";
			}
		
			f = new File(confPath + "conf/modules/" + moduleId + ".xml");
			if (!f.exists()) {
				System.out.println("folder doesn't exists " + pathMem);
				return;
			}
			
			elem = ZalmeRioSDKClientUtil.parseXML(f.getAbsolutePath()).getDocumentElement();
			if (elem == null) {
				System.out.println("folder elment doesn't exists " + pathMem + " in path " + path);
				return;				
			}
		}
		
		// elem is still null when the split gives no segments, e.g. path "--", since split drops
		// trailing empty strings.
		if (elem == null) {
			System.out.println("path doesn't exists " + path);
			return;
		}
		
		// f and elem are the last resolved folder; the boolean result is ignored, so the target
		// folder itself is never removed even if it ends up empty.
		removeMembers(confPath, elem, f, time);
		// task.file ends up absent in either branch: an existing one is deleted, and a new one is
		// deleted right after it is created.
		File newFile = new File(confPath + "conf/modules/task.file");
		if (!newFile.exists()) {
			if (newFile.createNewFile()) {
				newFile.delete();
			}
		} else {
			newFile.delete();
		}
	}

	/**
	 * Returns true when no member of the folder remains. A Log member is marked when its id
	 * timestamp is older than time ms. Any other member is treated as a subfolder: its own XML is
	 * pruned first, and it is marked if that left it empty. Marked members' files are then
	 * deleted, and the members are removed from this folder's XML.
	 */
	protected boolean removeMembers(String confPath, Element rootElem, File rootFile, long time) throws Exception {
		List members = ZalmeRioSDKClientUtil.getElementsByTagName(rootElem, "ModuleMember");
		List removeMembers = new ArrayList();
		// Counts members that stay; members skipped for a null id, an unreadable time or a missing
		// file stay counted and keep their folder from being reported empty.
		int membersCount = 0;
		for (int j = 0; j < members.size(); j++) {
			membersCount++;
			Element e = (Element)members.get(j);
			String type = ZalmeRioSDKClientUtil.getAttribute(e, "type", "");
			String id = ZalmeRioSDKClientUtil.getAttribute(e, "id", (String)null);
			
			if (id == null){
				continue;
			}
			
			if (type.equalsIgnoreCase("Log")) {	
				String currId = id;
				// the time is read from currId, without the storage suffix.
				if (currId.endsWith("_STORAGE")) {
					currId = currId.substring(0, currId.length() -  8);
				}
				// the log creation time is the id part after the last "_"
				int index = currId.lastIndexOf("_");
				if (index == -1){
				    continue; 
				}
				// e.g. id x_123456_STORAGE is cut to x_123456, giving timeStr 123456; an id with
				// no underscore was skipped just above.
				String timeStr = currId.substring(index + 1);
				
				long logTime = -1;
				try{
					// A non-numeric suffix leaves logTime at -1, which the next check reports and
					// skips.
					logTime = Long.parseLong(timeStr);
				}catch(Exception e1){
					
				}
				
				if (logTime == -1){
					System.out.println("log time cannot be parsed for log " + id);
					continue;
				}
                
                // A log is old when it was stamped more than time ms before now; e.g. with time
                // 60000, a log stamped 100000 is removed once the clock passes 160000.
                if (System.currentTimeMillis() - time > logTime){
                	removeMembers.add(e);
                	membersCount--;
                }
                
			} else {
				
				File f = new File(confPath + "conf/modules/" + id + ".xml");
				if (!f.exists()) {
					System.out.println("folder member file doesn't exists " + f);
					continue;
				}
				
				Element elem = ZalmeRioSDKClientUtil.parseXML(f.getAbsolutePath()).getDocumentElement();
				if (elem == null) {
					System.out.println("folder element doesn't exists for file "  + f);
					continue;
				}
				
				// Recursion follows member ids down the module tree; a subfolder is marked only
				// when its pruning left no members in it.
				boolean res = removeMembers(confPath, elem, f, time);
				if (res) {
					removeMembers.add(e);
					membersCount--;
				}
			}
		}
		
		
		// Only members whose file was deleted or was already missing go into list, so a member
		// whose delete fails stays in the XML.
		if (removeMembers.size() > 0) {
			List list = new ArrayList();
			for (int i = 0; i < removeMembers.size(); i++) {
				Element e = (Element)removeMembers.get(i);
				String type = ZalmeRioSDKClientUtil.getAttribute(e, "type", "");
				String memId = ZalmeRioSDKClientUtil.getAttribute(e, "id", (String)null);
				String name = ZalmeRioSDKClientUtil.getAttribute(e, "name", (String)null);
				File f = null;
				boolean isLog = false;
				if (type.equalsIgnoreCase("Log")) {
					f = new File(confPath + "conf/logsconf/" + memId + ".xml");
					System.out.println("remove log " + name + "(" + memId + ")");
					isLog = true;
				} else {
					f = new File(confPath + "conf/modules/" + memId + ".xml");
					System.out.println("remove folder " + name + "(" + memId + ")");
							
				}
				
				if (!f.exists()) {
					list.add(e);
					System.out.println("member to remove doesn't exists " + f);
					continue;
				}
				
				if (!f.delete()) {
					System.out.println("failed to delete member " + f);
					continue;
				}
				
				list.add(e);
				// For logs, the per-log index and computation report entries are deleted as well,
				// after the log's configuration file is gone.
				if (isLog){
					f = new File(confPath + "index/" + memId);
					if (f.exists()) {
						ZalmeRioSDKClientUtil.deleteFile(f);
					}
					f = new File(confPath + "reports/computation/logs/" + memId);
					if (f.exists()) {
						ZalmeRioSDKClientUtil.deleteFile(f);
					}
				}
			}
			
			//update
			Element moduleElem = ZalmeRioSDKClientUtil.getElementByTagName(rootElem, "Module");
			// Members are detached from the Module element, so they must be its direct children;
			// the whole document is then written back to this folder's own file.
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				moduleElem.removeChild(e);
			}
			
			Document doc = rootElem.getOwnerDocument();
			ZalmeRioSDKClientUtil.saveXml(doc, rootFile);
			System.out.println("save file " + rootFile);
		}
		
		// A folder that had no members at all also returns true, so an empty subfolder is removed
		// from its parent.
		return membersCount == 0;
	}

	/**
	 * Turns args like -days 3 -path root--A into days=3 and path=root--A; words after a key, up to
	 * the next word starting with -, are joined with spaces. Parsing stops at the first word not
	 * starting with -. A key followed directly by another key gets an empty value, and a trailing
	 * lone key is dropped because the loop needs one word after it. Returns null when there are no
	 * arguments.
	 */
	private static Properties getArgumentsAsProperties(String[] args){
		if (args == null || args.length == 0)return null;
		Properties prop = new Properties();
		for (int i=0;i<args.length-1;){
			String key = args[i];
			String value = "";
			if (key ==null || !key.startsWith("-")){
				break;
			}
			
			key = key.substring(1);
			
			++i;
			for (int j=i;j<args.length;j++){
				String val = args[j];
				if (val.startsWith("-")){
					break;
				}
				
				++i;
				
				if (value.length()>0){
					value +=" ";
				}
				value += val;
			}
			
			prop.setProperty(key, value);
		}
		return prop;
	}
	
	/**
	 * The command-line properties go to init last, so they override both properties files.
	 */
	public static void main(String[] args) {
	
		Properties prop = getArgumentsAsProperties(args);
		CSCFolderTask task = new CSCFolderTask();
		task.init(prop);
		task.start();
	}
}
