/*
 * Static helpers for a Windows syslog daemon: they turn HTTP form parameters into rule parts, save
 * rules, control the daemon process and prune old log files. createRule calls the log-to-file,
 * priority and IP builders with one request and one ErrorModel, so an error from any builder is
 * seen by the others and by the caller. saveRule gives the rule a sequence number and a name,
 * saves it, then calls restartKiwi, which runs the configured stop command and then the start
 * command. installDaemonService downloads the installer only when the setup file is missing.
 * initDefaultWindowsSyslogConfiguration acts only when the service query finds the daemon running.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogRule;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.util.Executable;
import com.zalmerio.logcollection.util.ExecutionResult;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class KiwiHelper {
	public static final String KIWI_REG_PATH= "HKEY_LOCAL_MACHINE\\SOFTWARE\\Kiwi Enterprises\\Syslogd";
	/**
	 * Registry key for rules, formed by adding a RULES subkey to the daemon's base key.
	 */
	public static final String KIWI_RULES_REG_PATH = KIWI_REG_PATH+"\\RULES";	
	
	/**
	 * Keys of the map built by getListValues, one per list of choices.
	 */
	public static final String FILE_FORMAT_TYPE = "FileFormat";
	public static final String FILE_SIZE_TYPE = "FileSize";
	public static final String FILE_AGE_TYPE = "FileAge";
	
	protected static final Logger log = Logger.getLogger(KiwiHelper.class);
	
	public static ServiceConfiguration getSyslogConfiguration(){
		 return null;
	}

	
	/**
	 * Parses the XML file at the configured rules path and reads three lists from its root element
	 * through KiwiKeysConfiguration. Returns null when the file does not exist. If parsing yields
	 * null or throws, the error is logged and the map comes back empty or holding only the lists
	 * read so far, so callers must check each key.
	 */
	public static HashMap getListValues(){
			File f= new File(KiwiConfigurationManager.getInstance().getKiwiRulesRegPath()); 
			if (!f.exists()) return null;
			FileInputStream fi=null;
			HashMap lists = new HashMap();
			try {
				fi = new FileInputStream(KiwiConfigurationManager.getInstance().getKiwiRulesRegPath());
			    Document doc=XMLUtil.parseXML(fi);
			    if (doc!=null)
			    {
			    	// The document's first child must be an element; otherwise the cast throws,
			    	// the catch logs it, and the map stays empty.
			    	Element e = (Element)doc.getFirstChild();
			    	KiwiKeysConfiguration conf = new KiwiKeysConfiguration();
			    	lists.put(FILE_FORMAT_TYPE, conf.getLogFileFormats(e));
			    	lists.put(FILE_SIZE_TYPE, conf.getLogFileSizeUnits(e));
			    	lists.put(FILE_AGE_TYPE, conf.getLogFileAgeUnits(e));
			    }
			}
			catch (Exception e)
			{
				log.error("Failed to read kiwi log file formats", e);
			}
			finally{
				// Closing in finally releases the file even when parsing fails; errors from close
				// are ignored.
				try {
					if (fi!=null) fi.close();
				} catch (Exception e) {} 	
			}
			return lists;
	}
		

	/**
	 * Builds a log-to-file action from request parameters. Each parameter name carries the
	 * request's "suffix" value, so one form can hold fields for several entries. Numeric fields
	 * fall back to the manager's defaults when missing or not integers. Returns null when errModel
	 * holds any error, including errors added before this call.
	 */
	public static KiwiLogToFileAction createLogToFileAction(HttpServletRequest request, ErrorModel errModel){
		String suffix = request.getParameter("suffix");		
		if  (suffix==null) suffix = "";
		String prefix = request.getParameter("prefix");		
		if  (prefix==null) prefix = "";		
		
		KiwiConfigurationManager mgr =  KiwiConfigurationManager.getInstance();
		
		String actionSeq = request.getParameter("actionSeq"+suffix);
		String name = request.getParameter("name"+suffix);
		String logFilePath = request.getParameter("logFilePath"+suffix);
		if (logFilePath==null|| logFilePath.length()==0){
			errModel.addError("No syslog file path entered");	
		}else{
			// indexOf matches anywhere in the path, so with a suffix S the path "logs\a" becomes
			// "logs\aS", while "logs\aSx" is left as it is.
			if (mgr.DEFAULT_FILE_NAME_SUFFIX!=null && logFilePath.indexOf(mgr.DEFAULT_FILE_NAME_SUFFIX)==-1)
				logFilePath+=mgr.DEFAULT_FILE_NAME_SUFFIX;
		}
		String logFileFormatStr = request.getParameter("logFileFormat"+suffix);
		int logFileFormat = mgr.DEFAULT_LOG_FILE_FORMAT;
		// A missing parameter makes parseInt throw NumberFormatException, so null also ends in the
		// default.
		try{
			logFileFormat = Integer.parseInt(logFileFormatStr);
		}catch (Exception e){
			logFileFormat = mgr.DEFAULT_LOG_FILE_FORMAT;			
		}
		
		// Rotation on or off comes only from the manager default; no request parameter changes it.
		boolean enableLogFileRotation = mgr.DEFAULT_ENABLE_LOG_FILE_ROTATION;
		
		String totalNumberOfLogFilesStr = request.getParameter("totalNumberOfLogFiles"+suffix);
		int totalNumberOfLogFiles = mgr.DEFAULT_TOTAL_NUMBER_OF_LOG_FILES;
		if (totalNumberOfLogFilesStr!=null && totalNumberOfLogFilesStr.length()>0){
			try{
				totalNumberOfLogFiles = Integer.parseInt(totalNumberOfLogFilesStr);
			}catch (Exception e){
				totalNumberOfLogFiles = mgr.DEFAULT_TOTAL_NUMBER_OF_LOG_FILES;			
			}			
		}
		
		String rotateByFileSizeStr = request.getParameter("maximumType"+suffix);
		// A missing maximumType or the value "size" selects size-based rotation; any other value
		// selects age-based rotation.
		boolean rotateByFileSize = rotateByFileSizeStr==null || rotateByFileSizeStr.equals("size");
		
	
		String maxLogFileSizeStr = request.getParameter("maxLogFileSize"+suffix);
		int maxLogFileSize =mgr.DEFAULT_MAXIMUM_LOG_FILE_SIZE;

		if (maxLogFileSizeStr!=null && maxLogFileSizeStr.length()>0){
			try{
				maxLogFileSize = Integer.parseInt(maxLogFileSizeStr);
			}catch (Exception e){
				maxLogFileSize = mgr.DEFAULT_MAXIMUM_LOG_FILE_SIZE;			
			}			
		}
		
		String maxLogFileSizeUnitTypeStr = request.getParameter("maxLogFileSizeUnit"+suffix);
		int maxLogFileSizeUnitType = mgr.DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE;
		
		if (maxLogFileSizeUnitTypeStr!=null && maxLogFileSizeUnitTypeStr.length()>0){
			try{
				maxLogFileSizeUnitType = Integer.parseInt(maxLogFileSizeUnitTypeStr);
			}catch (Exception e){
				maxLogFileSizeUnitType = mgr.DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE;			
			}			
		}
		
		String maxLogFileAgeStr = request.getParameter("maxLogFileAge"+suffix);
		int maxLogFileAge =mgr.DEFAULT_MAXIMUM_LOG_FILE_AGE;

		if (maxLogFileAgeStr!=null && maxLogFileAgeStr.length()>0){
			try{
				maxLogFileAge = Integer.parseInt(maxLogFileAgeStr);
			}catch (Exception e){
				maxLogFileAge = mgr.DEFAULT_MAXIMUM_LOG_FILE_AGE;			
			}			
		}
		
		String maxLogFileAgeUnitTypeStr = request.getParameter("maxLogFileAgeUnit"+suffix);
		int maxLogFileAgeUnitType = mgr.DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE;
		
		if (maxLogFileAgeUnitTypeStr!=null && maxLogFileAgeUnitTypeStr.length()>0){
			try{
				maxLogFileAgeUnitType = Integer.parseInt(maxLogFileAgeUnitTypeStr);
			}catch (Exception e){
				maxLogFileAgeUnitType = mgr.DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE;			
			}			
		}
		
		if (name==null||name.equals(""))
			name = String.valueOf("Action "+System.currentTimeMillis());
		
		// Only the limits of the chosen rotation mode are checked, and only against -1, which a
		// request can also send directly; any other number is accepted.
		if (enableLogFileRotation){
			if (rotateByFileSize){
				if (maxLogFileSize==-1 ||maxLogFileSizeUnitType==-1) 
					errModel.addError("Wrong maximum log file size settings");	
			}else if (maxLogFileAge==-1 ||maxLogFileAgeUnitType==-1) 
				errModel.addError("Wrong maximum log file age settings");					
		}
		
		// ErrorModel is shared with the other builders, so an earlier error also makes this method
		// return null.
		if (errModel.getErrorCount()!=0) return null;
		
		KiwiLogToFileAction action = new KiwiLogToFileAction();
		action.setEntryName(name);
		action.setSeq(actionSeq);
		action.setLogFilePath(logFilePath);
		action.setLogFileFormat(logFileFormat);
		action.setEnableLogFileRotation(enableLogFileRotation);
		action.setTotalNumberOfLogFiles(totalNumberOfLogFiles);
		action.setRotateByFileSize(rotateByFileSize);
		action.setMaxLogFileSize(maxLogFileSize);		
		action.setMaxLogFileSizeUnitType(maxLogFileSizeUnitType);		
		action.setMaxLogFileAge(maxLogFileAge);
		action.setMaxLogFileAgeUnitType(maxLogFileAgeUnitType);		
		return action;		

	}
	
	/**
	 * Builds a priority filter from a grid of checkboxes. Parameter "i-j" plus the suffix stands
	 * for facility index i and priority index j. With an empty suffix, "2-5=true" adds
	 * facilities[2] with priorities[5]. The form must use the same order as getFacilities and
	 * getPrioritiesOrdered. When nothing is checked, an error is recorded but the empty filter is
	 * still returned.
	 */
	public static KiwiPriorityFilter createPriorityFilter(HttpServletRequest request, ErrorModel errModel){
		String suffix = request.getParameter("suffix");		
		if  (suffix==null) suffix = "";
		String prefix = request.getParameter("prefix");		
		if  (prefix==null) prefix = "";		
		
		String filterSeq= request.getParameter("filterSeq"+suffix);
		String name = request.getParameter("name"+suffix);
		if (name==null||name.equals("")){
			try {
				// The 10 ms pause makes names generated one after another carry different
				// millisecond stamps; if interrupted, the pause is logged and the name is still
				// made.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				log.error("Sleep interrupted", e);}				
			name = String.valueOf("Priority Filter "+System.currentTimeMillis());
		}
		KiwiPriorityFilter filter = new KiwiPriorityFilter();
		filter.setEntryName(name);
		filter.setSeq(filterSeq);
		Facility[] facilities = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
		Priority[] priorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
		boolean hasPriority = false;
		for (int i = 0; i< facilities.length;i++){
			for (int j = 0; j< priorities.length;j++){				
				String v = request.getParameter(i+"-"+j+suffix);
				if (v!=null && v.equals("true")){
					hasPriority = true;
					filter.add(facilities[i],priorities[j]);
				}
			}
		}
		if (!hasPriority)
			errModel.addError("No Facility/Priority selected");
		
		return filter;

	}	
	
	/**
	 * Parses ipRange in one of three forms. "a - b" sets both bounds from getHexFromIp. "a,b"
	 * makes a KiwiSimpleIpFilter holding a list of quoted addresses. A single address becomes both
	 * bounds. A missing ipRange gives a KiwiIpFilter with null bounds. In every case a filter is
	 * returned.
	 */
	public static KiwiFilter createIpFilter(HttpServletRequest request, ErrorModel errModel){
		String suffix = request.getParameter("suffix");		
		if  (suffix==null) suffix = "";
		String prefix = request.getParameter("prefix");		
		if  (prefix==null) prefix = "";		
		

		String filterSeq= request.getParameter("filterSeq"+suffix);
		String name = request.getParameter("name"+suffix);
		if (name==null||name.equals("")){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				log.error("Sleep interrupted", e);}				
			name = String.valueOf("IP Filter "+System.currentTimeMillis());
		}		
		String  fromIp = null;
		String toIp = null;
		String ipRange = request.getParameter("ipRange"+suffix);
		boolean descreteIps = false;
		String ipsList = null;
		if (ipRange!=null){
			// If the value has both a hyphen and a comma, the error is recorded but parsing goes
			// on as a hyphen range.
			if (ipRange.indexOf("-")!=-1 && ipRange.indexOf(",")!=-1)
				errModel.addError("Cannot use both comma and hyphen in IPs filter");
			int index = ipRange.indexOf("-");
			if (index!=-1){
				String from = ipRange.substring(0,index).trim();
				String to = ipRange.substring(index+1).trim();
				fromIp =  KiwiIpFilter.getHexFromIp(from);
				toIp =  KiwiIpFilter.getHexFromIp(to);
			}else{
				 index = ipRange.indexOf(",");
				 if (index!=-1){
					descreteIps = true;
					String[] ips = ipRange.split(",");
					StringBuffer sb = new StringBuffer();
					for (int i=0;i< ips.length; i++){
						if (sb.length()>0)
							sb.append(" ");
						sb.append("\""+ips[i]+"\"");
					}
					ipsList = sb.toString();
				 }else{
				 	fromIp =  KiwiIpFilter.getHexFromIp(ipRange.trim());
					toIp =  fromIp;
				 }
			}
		}
		if (descreteIps){
			KiwiSimpleIpFilter filter = new KiwiSimpleIpFilter();
			filter.setEntryName(name);
			filter.setSeq(filterSeq);
			filter.setIpsList(ipsList);
			return filter;
		}else{
			KiwiIpFilter filter = new KiwiIpFilter();
			filter.setEntryName(name);
			filter.setSeq(filterSeq);
			filter.setIncludeRangeStart(fromIp);
			filter.setIncludeRangeEnd(toIp);
			return filter;
		}	
	}
				
	
	/**
	 * Ignores a null rule. The rule's own name comes first, and the "ruleName" parameter is used
	 * only when that is null. request may be null, as in initDefaultWindowsSyslogConfiguration. A
	 * name with special characters records an error and returns without saving or restarting.
	 * Every successful save restarts the daemon.
	 */
	public static void saveRule(KiwiRule rule,  HttpServletRequest request, ErrorModel errModel){
		if (rule!=null){
			String ruleName  = rule.getRuleName();
			if (ruleName==null&&request!=null){
				ruleName = request.getParameter("ruleName");
			}
			
			if (ruleName!=null && WebUtil.isContainSpecialCharecter(ruleName)){
				errModel.addError("The following charecters are prohibited in the name field: "+ WebUtil.doHTMLEncoding(WebUtil.getSpecialCharectersList()));
				errModel.addErrorParam("ruleName");
				return;
			}
				
			// The sequence number must exist before the fallback name is built, so a new rule with
			// sequence 7 and no name becomes "Rule 7".
			if (rule.getSeq()==null){
				KiwiConfiguration kiwiConfiguration =KiwiConfigurationManager.getInstance().getKiwiConf(); 
				rule.updateSeq(kiwiConfiguration.getNextSeq());
			}
			
			if (ruleName ==null|| ruleName.length()==0)
				ruleName = "Rule "+rule.getSeq();
			
			rule.setRuleName(ruleName);
			rule.save();
			restartKiwi();
		}
	}
	
	/**
	 * Builds all three parts even after an error, so every problem in the form is reported at
	 * once; the action is null when any error has been recorded. A non-empty confEntryKey marks an
	 * edit: the rule keeps that sequence number and takes the stored rule's name, so the name is
	 * not lost.
	 */
	public static KiwiRule createRule(Syslog syslog, HttpServletRequest request, ErrorModel errModel){
		String suffix = request.getParameter("suffix");		
		if  (suffix==null) suffix = "";
		
		KiwiRule rule = new KiwiRule();
		
		SyslogAction action =  createLogToFileAction(request, errModel);
		SyslogSelector selector = createPriorityFilter(request, errModel);
		
		KiwiFilter ipFilter = createIpFilter(request, errModel);
		
		String seq = request.getParameter("confEntryKey"+suffix);
		
		if (seq!=null && seq.length()>0){
			rule.setSeq(seq);
			if (syslog!=null){
				SyslogsManager syslogsMgr = SyslogsManager.getInstance();
				SyslogConfiguration syslogConfiguration = syslogsMgr.getSyslogConfiguration(syslog.getId());
				SyslogConfData  syslogConfData = (syslogConfiguration!=null)? syslogConfiguration.getSyslogConfData():null;
				if (syslogConfData!=null ){
					SyslogConfEntry entry = syslogConfData.getEntry(seq);
					Object data = (entry!=null)?entry.getData():null;
					if (data!=null && data instanceof KiwiRule){
						KiwiRule orgRule =(KiwiRule)data;
						rule.setRuleName(orgRule.getRuleName());
					}
				}
			}
		}
		
		rule.addAction(action);
		rule.addSelector(selector);
		if (ipFilter!=null)
			rule.addSelector(ipFilter);
		
		return rule;
		
		
	}

	/**
	 * Synchronized so that two restarts run their stop and start pairs one after the other;
	 * stopKiwi and startKiwi on their own are not locked.
	 */
	public static synchronized void restartKiwi(){
		stopKiwi();
		startKiwi();
	}	
	
	/**
	 * Runs the configured run command at the configured location; a null or empty command does
	 * nothing, and the result of the run is not examined.
	 */
	public static void startKiwi(){
		KiwiConfiguration kiwiConfiguration =KiwiConfigurationManager.getInstance().getKiwiConf(); 
		LocationInfo execLocation = kiwiConfiguration.getExecLocation();
		String command = kiwiConfiguration.getRunCommand();
		if (command!=null && command.length()>0){
			Executable  exec = new Executable();
			exec.setLocation(execLocation);
			exec.setExePath(command);
			exec.run();
		}
	}
	
	/**
	 * Same as startKiwi but runs the stop command.
	 */
	public static void stopKiwi(){
		KiwiConfiguration kiwiConfiguration =KiwiConfigurationManager.getInstance().getKiwiConf(); 
		LocationInfo execLocation = kiwiConfiguration.getExecLocation();
		String command = kiwiConfiguration.getStopCommand();
		if (command!=null && command.length()>0){
			Executable  exec = new Executable();
			exec.setLocation(execLocation);
			exec.setExePath(command);
			exec.run();
		}
	}	

	public static String getDownloadPath(){
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();		
		// Null when the property is not set.
		return keysConf.getProperty("kiwiSyslogDeamonDownloadPath", null);
	}
	
	/**
	 * Downloads the installer only when both the install command and the download URL are
	 * configured. The file is written to a fixed name under the temp folder of ZALMERIO_ROOT_PATH.
	 * Progress goes to jobStatus after each buffer read. Returns true after the whole stream is
	 * copied and false on any setup or I/O failure.
	 */
	public static boolean downloadDaemonInstallation(JobStatus jobStatus){
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();		
		String installationPath = keysConf.getProperty("installKiwiSyslogDeamonService", null); 
		if (installationPath==null) return false;
		String urlPath = keysConf.getProperty("kiwiSyslogDeamonDownloadPath", null); 
		if (urlPath==null) return false;
		
		String saveToPath = Configuration.ZALMERIO_ROOT_PATH+"temp/Kiwi_Syslogd_8.3.30.setup.exe"; 		
		InputStream in=null;
		FileOutputStream out = null;
		
		try{
			out = new FileOutputStream(new File(saveToPath));
		}catch (FileNotFoundException e){
			log.error("path: "+saveToPath+" does not exist and cannot be created", e);
			return false;
		}	
		
		URL url=null;
		try {
			url = new URL(urlPath);
		} catch (MalformedURLException e) {
			log.error("Failed to parse url path "+urlPath, e);
			// The output file is already open at this point, so it is closed before the early
			// return.
			try { out.close(); } catch (IOException io) { /* ignore */ }
			return false;
		}
		if (jobStatus!=null)
			jobStatus.setCurrentStatus("Downloading Windows Syslog Daemon");
		
		// The default of -1 takes the first branch and shows as "-1 Bytes".
		int downloadSize = keysConf.getPropertyAsInt("kiwiSyslogDeamonDownloadSize",  -1); 
		String fromTotal = null;
		// Integer division truncates: 5000 bytes is shown as 5000/1024 = 4 KB.
		if (downloadSize<1024){
			fromTotal = downloadSize+" Bytes";
		} else if (downloadSize<1024*1024*1024){
			fromTotal = downloadSize/1024+" KB";
		}		
		else{
			fromTotal = downloadSize/(1024*1024)+" MB";
		}
		
		try {
			URLConnection urlCon = url.openConnection();
			in = urlCon.getInputStream();					
			  // Transfer bytes from in to out
			  byte[] buffer = new byte[4096];
			  int bytes_read;
			  int total_bytes_read = 0;
			  String downloaded ="";
			  // read returns -1 at end of stream and may fill less than the 4096-byte buffer, so
			  // only bytes_read bytes are written.
			  while ((bytes_read = in.read(buffer)) != -1) {
			      out.write(buffer, 0, bytes_read);	
			      total_bytes_read+=bytes_read;
				  if (total_bytes_read<1024){
					downloaded = total_bytes_read+" Bytes";
				} else if (total_bytes_read<1024*1024*1024){
					downloaded = total_bytes_read/1024+" KB";
				}		
				else{
					downloaded = total_bytes_read/(1024*1024)+" MB";
				}
				
				if (fromTotal!=null)
					downloaded+=" from "+fromTotal;
				
				if (jobStatus!=null)
					jobStatus.setCurrentStatus("Downloading Windows Syslog Daemon. dowloaded so far "+downloaded);
			  }
			  if (jobStatus!=null)
				jobStatus.setCurrentStatus("Downloading Windows Syslog Daemon completed");
			return true;
		} catch (IOException e) {
			log.error("Failed to open connection to "+urlPath, e);
			return false;
		}finally{
			// The finally block also runs after "return true", so both streams are closed on
			// success and on failure.
			if (in != null){
				try {in.close();	} catch (IOException ie) { /* ignore */ }
			}
			try {out.flush();out.close();	} catch (IOException io) { /* ignore */ }					
		}

	}
	
		
	
	
	/**
	 * Returns true at once when the manager reports the daemon as installed. The install property
	 * may hold a command with arguments; the text before the first space is taken as the setup
	 * file, so "setup.exe /S" checks for "setup.exe". The result of running the installer is not
	 * examined, so every path past the download returns true.
	 */
	public static boolean installDaemonService(JobStatus jobStatus){
		KiwiConfigurationManager confMgr = KiwiConfigurationManager.getInstance();
		boolean isInstalled = confMgr.isSyslogDaemonInstalled();
		if (isInstalled)
			return true;		
		KiwiKeysConfiguration keysConf = confMgr.getKiwiKeysConf();
		String installationPath = keysConf.getProperty("installKiwiSyslogDeamonService", null); 
		String installationFile = installationPath;
		if (installationPath!=null){
			int index = installationPath.indexOf(" ");
			if (index!=-1) 
				installationFile = installationPath.substring(0, index);
		}
		
		File setupFile = new File(installationFile);
		// Short-circuit: the download runs only when the setup file is missing, and a failed
		// download stops the install.
		if (!setupFile.exists() && !downloadDaemonInstallation(jobStatus))
			return false;
			
		if (jobStatus!=null)
			jobStatus.setCurrentStatus("Installing Windows Syslog Daemon");
		if (installationPath!=null){
			Executable  exec = new Executable();
			exec.setExePath(installationPath);
			exec.run();
		}
		
		if (jobStatus!=null)
			jobStatus.setCurrentStatus("Windows Syslog Daemon intallation completed successfully");
		
		return true;
		
	}
	
	/**
	 * Runs the configured query command and reports true when any output line contains the service
	 * name, which comes from a property with a built-in default. Returns false when the daemon is
	 * not installed, no query command is set or nothing matches.
	 */
	public static boolean isDaemonServiceRunning(){
		KiwiConfigurationManager confMgr = KiwiConfigurationManager.getInstance();
		boolean isInstalled = confMgr.isSyslogDaemonInstalled();
		if (!isInstalled)
			return false;
		KiwiKeysConfiguration keysConf = confMgr.getKiwiKeysConf();
		String installationPath = keysConf.getProperty("queryKiwiSyslogDeamonService", null); 
		if (installationPath!=null){
			Executable  exec = new Executable();
			exec.setExePath(installationPath);
			ExecutionResult result = exec.run();
			List list  = result.getOutput();
			if (list!=null){
				String serviceName = keysConf.getProperty("kiwiSyslogDeamonServiceName", "Kiwi Syslog Daemon");
				for (int i=0; i< list.size(); i++){
					String line = (String)list.get(i);
					if (line.indexOf(serviceName) !=-1)
						return true;						
				}
			}
		}
		return false;
		
	}
	
	/**
	 * Returns false only when the daemon is not running. Otherwise it looks for the first rule
	 * named "Default" whose default action writes to a file. It gives that action the default
	 * entry id and file format, adds the file suffix if missing, then saves the rule, which also
	 * restarts the daemon. Returns true even when no such rule is found.
	 */
	public static boolean initDefaultWindowsSyslogConfiguration(){
		if (isDaemonServiceRunning()){
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			KiwiConfiguration configuration =KiwiConfigurationManager.getInstance().getKiwiConf(); 
			KiwiRule[] rules = configuration.getRules();
			if (rules!=null){
				for (int i=0; i<rules.length; i++){
					KiwiRule rule = rules[i];
					if (rule.getRuleName()!=null && rule.getRuleName().equals("Default")){
						SyslogAction action = rule.getDefaultSyslogAction();
						if (action!=null && action instanceof KiwiLogToFileAction){
							KiwiLogToFileAction logToFile = ((KiwiLogToFileAction)action);
							logToFile.setEntryId(mgr.DEFAULT_LOG_TO_FILE_ACTION_ID);
							String logFilePath = logToFile.getLogFilePath();
							if (logFilePath!=null && mgr.DEFAULT_FILE_NAME_SUFFIX!=null && logFilePath.indexOf(mgr.DEFAULT_FILE_NAME_SUFFIX)==-1){
								logFilePath+= mgr.DEFAULT_FILE_NAME_SUFFIX;
								logToFile.setLogFilePath(logFilePath);								
							}							
							logToFile.setLogFileFormat(mgr.DEFAULT_LOG_FILE_FORMAT);
							// A new ErrorModel is used and its errors are not read; a null request
							// means the name is taken from the rule only.
							saveRule(rule, null, new ErrorModel());
							return true;
						}
						
					}
				}
			}
			return true;	
		}
		return false;
	}
	
	public static void removeSyslogLogs(){
		KiwiConfigurationManager mgr =  KiwiConfigurationManager.getInstance();
		// Uses the manager's default age, in milliseconds, as the removeSyslogLogs(String, long)
		// comparison shows.
		removeSyslogLogs(mgr.DEFAULT_DELETE_FILES_AGE);
	}
	
	/**
	 * Only collection units whose ext key splits on "@" into exactly three parts starting with
	 * "Syslog" are handled: "Syslog@s1@3" gives syslog id "s1" and rule key "3". Configurations
	 * are cached per syslog id for this call only; a null lookup is not cached and is fetched
	 * again for the next unit. The rule's default action is cast to KiwiLogToFileAction.
	 */
	public static void removeSyslogLogs(long maxAge){
		CollectionUnit[] cu=LogCollectionManager.getInstance().getCollectionUnitsManager().getAllCollectionUnits();
		HashMap configurations = new HashMap();
		SyslogsManager syslogsMgr = SyslogsManager.getInstance();
		if (cu!=null)
			for (int i=0;i<cu.length;i++){
				String extKey = cu[i].getExtKey();
				if (extKey!=null){
					String keys[] = extKey.split("@");
					if (keys!=null && keys.length==3 && keys[0].equals("Syslog")){
						String syslogId = keys[1];
						SyslogConfiguration syslogConf = (SyslogConfiguration)configurations.get(syslogId);
						if (syslogConf==null){
							syslogConf = syslogsMgr.getSyslogConfiguration(syslogId);
							if (syslogConf!=null)
								configurations.put(syslogId, syslogConf);
						}
						if (syslogConf!=null && syslogConf instanceof KiwiConfiguration){
							String ruleKey = keys[2];
							KiwiConfiguration kiwiConf = (KiwiConfiguration)syslogConf;
							SyslogRule rule= kiwiConf.getRule(ruleKey);
							if (rule!=null){
								KiwiLogToFileAction action =(KiwiLogToFileAction)rule.getDefaultSyslogAction();
								if (action!=null){
									String path = action.getLogFilePath();
									if (path!=null){
										removeSyslogLogs(path,maxAge);
									}
								}
							}												
						}
					}
				}
			}
	}
	
	/**
	 * Turns forward slashes into backslashes and takes the folder part of the path. It deletes
	 * every entry in that folder last modified more than maxAge milliseconds ago, not just files
	 * named like the log file. With maxAge 86400000, anything untouched for over a day is deleted.
	 * A path with no separator does nothing, and a failed delete is logged before going on to the
	 * next file.
	 */
	protected static void removeSyslogLogs(String path,final long maxAge){
		path = ZalmerioUtil.replaceAll(path, "/", "\\");
		int index = path.lastIndexOf("\\");
		if (index!=-1){
			File dir = new File(path.substring(0,index));
			if (dir.exists()&& dir.isDirectory()){
				File[] files = dir.listFiles(
						new FileFilter(){
							 public boolean accept(File pathname) {
								if (System.currentTimeMillis()-pathname.lastModified()>maxAge){
									return true;
								}
								return false;
							}
						}
				);
				
				if (files!=null){
					for (int i=0;i<files.length;i++){
						try {
							FileUtil.deleteFile(files[i]);
						} catch (IOException e) {
							log.error("Failed to syslog file "+files[i],e);
						}
					}
				}
			}			
		}
	}
	
	/**
	 * Runs the install job, then prints whether the service query finds the daemon running.
	 */
	public static void main(String[] args){
		installDaemonService(new JobStatus());
		System.out.println("Windows daemon running: "+ isDaemonServiceRunning());
	}
}
