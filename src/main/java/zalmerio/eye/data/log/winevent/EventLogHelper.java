/*
 * Fills in the message text, category name and user name of Windows event-log records by finding
 * the message files each event source registers and formatting messages from them through JNA.
 * updateExtraInfo drives the flow: updateDlls collects message-file paths from the EventLog
 * registry key (local, then remote) and from external directories, formatMessage reads a .prop
 * file or a module opened once through kernel32Util, and the results are cached. Module paths,
 * handles and properties are cached per instance, while SID and category names are cached in
 * static maps shared by all instances. The log type from setLogType is part of every cache key and
 * registry path. closeAll releases the cached module handles.
 */
package zalmerio.eye.data.log.winevent;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class EventLogHelper {

	/**
	 * Read once when the class loads; when false, finalize leaves the cached module handles open.
	 */
	public static boolean USE_FINALIZE = Configuration.getInstance().
		getPropertiesManager().getPropertyAsBoolean("winevent.use.finalize",true);

	/**
	 * Target length for insert-string arrays passed to the formatter; a negative value turns
	 * padding off.
	 */
	public static int PARAMETERS_PADDING_SIZE = Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("winevent.parameters.padding.size",40);

	protected Logger log = Logger.getLogger(getClass());

	protected String logType = null;

	protected String server = null;

	/**
	 * Maps a message-file path to its opened module handle; a null value records a path whose open
	 * returned null, so it is not opened again.
	 */
	public HashMap dllsMap = new HashMap();
	/**
	 * Maps a .prop file path to its loaded Properties; only successful loads are stored.
	 */
	public HashMap propertiesMap = new HashMap();
	/**
	 * Maps "source_logType_registryEntry" to the ordered message-file paths for that source; an
	 * empty array records that nothing was found.
	 */
	public HashMap dllsNamesMap = new HashMap();

	protected String[] externalDllsPath = null;

	public Map<String, Object> librariesMap = new HashMap();

	/**
	 * Static SID and category caches are shared by every helper, so the category key also carries
	 * the machine name.
	 */
	protected static HashMap sidToNamesMap = new HashMap();
	protected static HashMap categoryToNamesMap = new HashMap();

	protected boolean lookForDlls = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("winevent.checkForDlls",true);

	protected boolean useExternalDllsSet = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("winevent.useExternalDllsSet",true);

	protected boolean loadingDllFromRemote = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("winevent.loadingDllFromRemote",true);

	protected boolean readDlls = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("winevent.readDlls",true);

	protected String dllsToInclude = Configuration.getInstance().getPropertiesManager().
	getProperty("winevent.dllsToInclude","dll,exe");

	protected boolean printMissingDlls = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("winevent.printMissingDlls",false);

	protected boolean showMessageWasNotFound = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("winevent.showMessageWasNotFound",true);

	/**
	 * Each of these flags limits an error to a single log entry per helper instance.
	 */
	protected boolean isMessageErrorWrote = false;

	protected boolean isMessageErrorWrote0 = false;

	protected ZalmeRioAdvapi32 Advapi32_INSTANCE = null;
	protected ZalmeRioKernel32 Kernel32_INSTANCE = null;
	protected boolean isInit = false;

	protected ZalmeRioKernel32Util kernel32Util = null;

	public EventLogHelper(){
		// Makes JNA turn native memory faults into Java errors instead of crashing the VM.
		Native.setProtected(true);

		kernel32Util = new ZalmeRioKernel32Util();

	}

	/**
	 * isInit is set before anything is loaded, so later calls return at once and the libraries are
	 * loaded at most once per helper.
	 */
	protected synchronized void initInstances() throws Exception{
		if (isInit) return;

		isInit = true;

		Advapi32_INSTANCE = Native.loadLibrary("Advapi32",
				ZalmeRioAdvapi32.class, W32APIOptions.UNICODE_OPTIONS);
		if(Advapi32_INSTANCE != null) {
			// Wrapping serializes all calls through this proxy on one lock.
			Advapi32_INSTANCE = (ZalmeRioAdvapi32) Native.synchronizedLibrary(Advapi32_INSTANCE);
		}

		Kernel32_INSTANCE = Native.loadLibrary("kernel32",
				ZalmeRioKernel32.class, W32APIOptions.UNICODE_OPTIONS);
		if(Kernel32_INSTANCE != null) {
			Kernel32_INSTANCE = (ZalmeRioKernel32) Native.synchronizedLibrary(Kernel32_INSTANCE);
		}

    	// kernel32Util does the module open and format work, so it needs the loaded Kernel32
    	// before formatMessage can be used.
    	kernel32Util.setKernel32(Kernel32_INSTANCE);

	}

	/**
	 * Lazily triggers initInstances and turns a failed load into an exception naming the library.
	 */
	protected ZalmeRioAdvapi32 getAdvapi32() throws Exception{
		if (Advapi32_INSTANCE == null) {

			initInstances();

			if (Advapi32_INSTANCE == null){
				throw new Exception("Unable to load Advapi32");
			}
		}
		return Advapi32_INSTANCE;
	}

	protected Kernel32 getKernel32() throws Exception{
		if (Kernel32_INSTANCE == null) {

			initInstances();

			if (Kernel32_INSTANCE == null){
				throw new Exception("Unable to load Kernel32");
			}
		}
		return Kernel32_INSTANCE;
	}

	/**
	 * Resolves message files for all three registry entries; any failure is logged once and
	 * swallowed, so message formatting still runs with whatever is cached.
	 */
	protected void updateDlls(EventLogRecord rec) {

        if (!readDlls) return;

		try{
            updateDlls("EventMessageFile", rec);
            updateDlls("ParameterMessageFile", rec);
            updateDlls("CategoryMessageFile", rec);
		}catch (Throwable e){
			if (!isMessageErrorWrote0) {
				log.error("Failed to update dlls", e);
				isMessageErrorWrote0 = true;
			}
		}
	}

	/**
	 * Runs in a fixed order: message files first, because parameter substitution, message
	 * formatting and category lookup all read dllsNamesMap.
	 */
	public void updateExtraInfo(EventLogRecord event){
		String message = null;

		updateDlls(event);

		try{

			String[] parameters = event.getStrings();
			if (parameters != null && parameters.length > 0){

				// Replaces "%%N" insert strings before formatting, so the final message contains
				// their text instead of the raw reference.
				parameters = updateParameters(event, parameters);
			}

			message = formatMessageByKey(event, "EventMessageFile", event.getRealEventId(), parameters, null);

		}catch (Throwable e){
			// After the first failure only debug logging repeats the detailed report, which lists
			// the cached message files of all three kinds for this source.
			if (!isMessageErrorWrote || log.isDebugEnabled()) {
				String msg = "Failed to get message for machine " + getServer() + " with log name " + getLogType() + ", result is: " + event;

				String source_name = event.getSourceName();

				String mapKey = source_name+"_" + getEventLogType() + "_" +"EventMessageFile";
				String[] dlls = (String[])dllsNamesMap.get(mapKey);
				if (dlls != null && dlls.length > 0) {
					msg += ", " + mapKey + " dlls are " + Arrays.asList(dlls);
				}
				
				mapKey = source_name+"_" + getEventLogType() + "_" + "ParameterMessageFile";
				dlls = (String[])dllsNamesMap.get(mapKey);
				if (dlls != null && dlls.length > 0) {
					msg += ", " + mapKey + " dlls are " + Arrays.asList(dlls);
				}

                mapKey = source_name+"_" + getEventLogType() + "_" + "CategoryMessageFile";
                dlls = (String[])dllsNamesMap.get(mapKey);
                if (dlls != null && dlls.length > 0) {
                    msg += ", " + mapKey + " dlls are " + Arrays.asList(dlls);
                }
				
				msg += " eventId = " + event.getRealEventId() + " event params = " + (event.getStrings() == null ? "" : Arrays.toString(event.getStrings()));

				log.error(msg, e);

				isMessageErrorWrote = true;
			}
		}

		// Fallback text: each insert string followed by a newline, plus a not-found marker with
		// the event id when that id is non-zero and the option is on.
		if (message == null){
			StringBuffer buffer = new StringBuffer();
			String[] strings = event.getStrings();
			if (strings != null){

				for(int i=0;i<strings.length;i++){
					String text = strings[i];
					buffer.append(text).append("\n");
				}
			}
			if (event.getEventId() != 0 && showMessageWasNotFound){
				buffer.append("(Message was not found:")
				      .append(event.getEventId()).append(")");
			}

			message = buffer.toString();
		}

		event.setMessage(message == null ? "" : message);

		try{
			int categoryId = event.getCategory();

			String key = getUsedMachineName()+"_"+event.getSourceName() +"_"+ logType + "_" + categoryId;

			// Category 0 is always shown as "None" without a lookup; any other id is looked up in
			// the shared cache first.
			String cat = categoryId == 0 ? "None" : (String)categoryToNamesMap.get(key);

			if (cat == null){

                cat = formatMessageByKey(event, "CategoryMessageFile", categoryId, null, null);

                if (cat == null){
                    // When no message file knows the category, its number is cached as the name,
                    // so the lookup is not repeated.
                    cat = String.valueOf(categoryId);
                }

                if (cat != null){
                    synchronized (categoryToNamesMap) {
                        categoryToNamesMap.put(key, cat);
                    }
                }
			}

			event.setCategoryName(cat);
			
		}catch (Throwable e){
			if (log.isDebugEnabled()) {
				log.debug("Failed to get category for machine " + getServer() + " with log name " + logType, e);
			}
		}

		// Runs even when message or category lookup failed; getAccountNameBySid never throws.
		event.setUserName(getAccountNameBySid(event.getUser()));

	}

	/**
	 * Returns a new array, leaving the event's own strings unchanged; only entries of the form
	 * "%%<integer>" are replaced, e.g. "%%1936" becomes message 1936 from the first parameter file
	 * that yields text.
	 */
	protected String[] updateParameters(EventLogRecord event, String[] parameters)
	throws Exception {

		String mapKey = event.getSourceName()+"_" + getEventLogType() + "_" +"ParameterMessageFile";
		String[] dlls = (String[])dllsNamesMap.get(mapKey);
		if(dlls == null || dlls.length == 0) {
			// no parameter file known, fall back to a system lookup (null module)
			dlls = new String[]{null};
		}

		if (dlls != null && dlls.length > 0){

			String[] params = new String[parameters.length];

			for(int i=0;i<parameters.length;i++){
				params[i] = parameters[i];

				String param = parameters[i];
				param = param.trim();

				if (param.startsWith("%%")){

				   param = param.substring(2);
				   int messageId = -1;

				   try{
					   messageId = Integer.parseInt(param.trim());
				   }catch (Exception e){
					   // Text after "%%" that is not an integer is kept as written.
					   continue;
				   }

				   String newParam = null;
				   for(int j=0;j<dlls.length;j++){
					   String dll = dlls[j];

					   newParam = formatMessage(dll, messageId, messageId, null);

					   if (newParam != null) break;
				   }

				   if (newParam != null) params[i] = newParam;

				}
			}

			return params;
		}

		return parameters;
	}

	/**
	 * Tries each cached file for the source in order and returns the first non-null message,
	 * trimmed; with no files or no match the caller's default is returned.
	 */
	protected String formatMessageByKey(EventLogRecord event,
                                        String messageKey,
			int messageId, String[] parameters, String defaultValue) throws Exception{

		String mapKey = event.getSourceName()+"_" + getEventLogType() + "_" +messageKey;
		String[] dlls = (String[])dllsNamesMap.get(mapKey);

		if (dlls != null){
			for(int i=0;i<dlls.length;i++){
				String dll = dlls[i];

				// For categories the same id is used for both lookups; otherwise the event id keys
				// .prop files while messageId keys module lookups.
				String message = formatMessage(dll, "CategoryMessageFile".equals(messageKey) ? messageId : event.getEventId(),  messageId, parameters);
				if (message != null) {
					return message.trim();
				}
			}
		}
		return defaultValue;
	}

	 /**
	  * Handles three kinds of source: a .prop file keyed by eventId, a null dll meaning the system
	  * lookup, or a module path; null means no message was found.
	  */
	 public String formatMessage(String dll, int eventId, int messageId, String parameters[]) throws Exception {

		String result = null;

		WinDef.HMODULE module = null;
		if (dll != null && dll.endsWith(".prop")){

			Properties prop = null;
			// Loading happens under the map lock so concurrent callers parse each file only once;
			// a failed load is not stored and is tried again on the next call.
			synchronized (propertiesMap) {
				prop = (Properties)propertiesMap.get(dll);
				if (prop == null){

					FileInputStream in = null;
					try{
						in = new FileInputStream(new File(dll));
						prop = new Properties();
						prop.load(in);
						propertiesMap.put(dll, prop);
					}catch (Exception e){
						log.error("Failed to load properties file " + dll, e);
					}finally{
						if (in != null){
							try{in.close();}catch (Exception e){}
						}
					}
				}
			}
			if (prop != null){
				String message = prop.getProperty(String.valueOf(eventId));
				if (message != null){
					if (parameters != null){
						int i = parameters.length;
						// Substitutes from the last index down, so with twelve parameters "%12" is
						// replaced before "%1" could match its first two characters; null
						// parameters become empty text.
						while(--i >= 0){
							String param = parameters[i];
							message = ZalmerioUtil.replaceAll(message, "%"+(i+1), param == null ? "" : param);
						}
					}
					return message;
				}
			}
			return null;
		}

		if (dll == null){

	        parameters = padParameters(parameters);

			return kernel32Util.formatMessage(null,  messageId, parameters);

		}else{

			synchronized (dllsMap) {

				module = (WinDef.HMODULE)dllsMap.get(dll);

				if (module == null){
	                // A key holding null means an earlier open returned null, so the path is not
	                // opened again.
	                if (dllsMap.containsKey(dll)) return null;
					module = kernel32Util.openDllFile(dll);
					// The handle is cached even when null; closeAll later closes every non-null
					// handle.
					dllsMap.put(dll, module);

				}

				if (module != null) {

		            parameters = padParameters(parameters);

					result = kernel32Util.formatMessage(module, messageId, parameters);

				}

			}
		}

		 return result;
     }

	/**
	 * Example: with size 40 and three parameters the result has 40 entries, entries 3 to 39 being
	 * empty strings; null input or arrays already at least that long come back unchanged.
	 */
	public static String[] padParameters(String[] parameters) {
		try {
            if (parameters == null || PARAMETERS_PADDING_SIZE < 0) return parameters;
            if (parameters.length >= PARAMETERS_PADDING_SIZE) return parameters;

            String[] paddedParams = new String[PARAMETERS_PADDING_SIZE];
            int i = 0;
            while (i < parameters.length) {
                paddedParams[i] = parameters[i];
                i++;
            }
            while (i < PARAMETERS_PADDING_SIZE) {
                paddedParams[i] = "";
                i++;
            }

            return paddedParams;
        }catch (Throwable t){
            // ignore exception, return the original parameters in case of error
            return parameters;
        }
	}

	protected void updateDlls(String registry_entry, EventLogRecord rec) throws Exception,IOException {

		// results are cached per event source, log type and registry key,
		// so each registry key is read only once

       String hostname = "";

       String source_name = rec.getSourceName();

       String mapKey = source_name + "_" + getEventLogType() + "_" + registry_entry;
       String[] result = (String[])dllsNamesMap.get(mapKey);

        // Any cached array, including an empty one from an earlier miss, ends the work, so each
        // source and entry is resolved once until closeAll clears the cache.
        if (result != null) return;

		File[] externaDlls = null;
		// For each external directory, looks for source.dll, then source.exe, and if neither
		// exists takes every file in a "source/registryEntry" directory or else a "source"
		// directory; source.prop and logType.prop ("all.prop" when no log type) are added in every
		// case.
		if (externalDllsPath != null && externalDllsPath.length > 0){

			ArrayList list = new ArrayList();

			for(int i=0;i<externalDllsPath.length;i++){
				File externaDll = new File(externalDllsPath[i], source_name+".dll");
				if (!externaDll.exists()){
					externaDll = new File(externalDllsPath[i], source_name+".exe");		
				}

				if (!externaDll.exists()){
					externaDll = new File(externalDllsPath[i], source_name+"/"+registry_entry);
					if (!externaDll.exists() || !externaDll.isDirectory()){
						externaDll = new File(externalDllsPath[i], source_name);
					}
					if (externaDll.exists() && externaDll.isDirectory()){
						File[] files = externaDll.listFiles();
						
						if (files != null){
							for(int j=0;j<files.length;j++){
								list.add(files[j]);
							}
						}
					}
				}else if (externaDll.exists() && externaDll.isFile()){
					list.add(externaDll);
				}

				externaDll = new File(externalDllsPath[i], source_name+".prop");
				if (externaDll.exists() && externaDll.isFile()){
					list.add(externaDll);
				}

				externaDll = new File(externalDllsPath[i], (getLogType() == null ? "all" : getLogType()) + ".prop");
				if (externaDll.exists() && externaDll.isFile()){
					list.add(externaDll);
				}

			}

			if (list.size() > 0){

				externaDlls = (File[])list.toArray(new File[list.size()]);
			}
		}

        // The local registry is tried first; the remote one only when no value was found, a server
        // is set and remote loading is enabled.
        ZalmeRioRegistry reg = new ZalmeRioRegistry(getAdvapi32());

        String dlls = null;
        Exception e1 = null;
        try {
            dlls = reg.getRegistryValue(WinReg.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\EventLog\\" + getEventLogType() + "\\" + source_name, registry_entry);
        }catch (Exception e){

            if (externaDlls == null){
                // Lookup errors are logged only when no external files exist, and after the first
                // message only if printMissingDlls is set.
                if (printMissingDlls || !isMessageErrorWrote0){

                    log.error("Failed to get local registry dll from key SYSTEM\\CurrentControlSet\\Services\\EventLog\\" + getEventLogType() + "\\" + source_name + " - " + registry_entry, e);

                    isMessageErrorWrote0 = true;
                }
            }
        }

        try {

            if (dlls == null && StringUtil.isNotEmpty(getServer()) && loadingDllFromRemote){
                reg = new ZalmeRioRegistry(getAdvapi32(), getServer());
                dlls = reg.getRegistryValue(WinReg.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\EventLog\\" + getEventLogType() + "\\" + source_name, registry_entry);
            }

        }catch (Exception e){
            if (externaDlls == null){
                if (printMissingDlls || !isMessageErrorWrote0){

                    log.error("Failed to get remote registry dll from server " + getServer() + " and key SYSTEM\\CurrentControlSet\\Services\\EventLog\\" + getEventLogType() + "\\" + source_name + " - " + registry_entry, e);

                    isMessageErrorWrote0 = true;
                }
            }
        }

		// With no registry value, the external files alone are cached, or an empty array so the
		// miss is not looked up again.
		if (dlls == null){

			if (externaDlls != null){
				result = new String[externaDlls.length];
				for (int i = 0; i < result.length; i++) {
					result[i] = externaDlls[i].getAbsolutePath();
				}
				synchronized (dllsMap) {
					dllsNamesMap.put(mapKey, result);
				}
				return;
			}

            if (lookForDlls && StringUtil.isNotEmpty(getUsedMachineName())){

            }

			synchronized (dllsMap) {
				dllsNamesMap.put(mapKey, new String[0]);
			}

			if (printMissingDlls){
				log.error("No extrenal dlls for key SYSTEM\\CurrentControlSet\\Services\\EventLog\\" + getEventLogType() + "\\" + source_name + " - " + registry_entry);
			}
			return;
		}

		if (dlls == null)
			throw new Exception(registry_entry + " was not specified.");

		int semi = dlls.indexOf(';');

		if (dlls.length() == 0)
			throw new Exception(registry_entry + " is empty.");

		HashSet externalDllsNames = null;
		
		// Lower-cased names of the external files; a registry entry with the same file name is
		// skipped, because the external copy is appended below instead.
		if (externaDlls != null && useExternalDllsSet){
			externalDllsNames = new HashSet();
			for(int i=0;i<externaDlls.length;i++){
				externalDllsNames.add(externaDlls[i].getName().toLowerCase());
			}
		}

		Vector vdlls = new Vector();
		String[] includeDlls = dllsToInclude == null ? new String[0] : dllsToInclude.split(",");

		// The registry value is a semicolon-separated list; each trimmed path is kept only if it
		// exists as a file.
		StringTokenizer st = new StringTokenizer(dlls, ";");
		while (st.hasMoreElements()) {
			String dll = (String) st.nextElement();
            dll = dll.trim();

			File file = new File(dll);
			if (file.exists() && !file.isDirectory()){
				String lower = file.getName().toLowerCase();

				if (externalDllsNames != null && externalDllsNames.contains(lower)) continue;

				boolean found = false;

				if (!found){
					found = kernel32Util != null || includeDlls.length == 0;

					for(int i=0;i<includeDlls.length;i++){
						if (lower.endsWith("."+includeDlls[i])){
							found = true;
							break;
						}
					}
				}

				if (found) {
					vdlls.addElement(dll);
				}
			}
		}

		// External files go after the registry files, so formatMessageByKey tries registered files
		// first.
		if (externaDlls != null){
			for(int i=0;i<externaDlls.length;i++){
				vdlls.addElement(externaDlls[i].getAbsolutePath());
			}
		}

		int dll_count = vdlls.size();
		String[] adlls = new String[dll_count];
		for (int i = 0; i < dll_count; i++) {
			adlls[i] = (String) vdlls.elementAt(i);
		}

		// Writes to dllsNamesMap take the dllsMap lock, the same one closeAll holds while
		// clearing.
		synchronized (dllsMap) {
			dllsNamesMap.put(mapKey, adlls);
		}

	}

	/**
	 * A failure closing one module is logged and the rest are still closed; afterwards the path
	 * and handle caches are empty, so the next record re-reads the registry and reopens modules,
	 * while loaded .prop files stay cached.
	 */
	public void closeAll(){
		if (dllsMap == null) return;

		synchronized (dllsMap){
			Iterator<WinDef.HMODULE> iter = dllsMap.values().iterator();
			while(iter.hasNext()){
				WinDef.HMODULE element = iter.next();
				if (element == null) continue;
				try{
					closeEventDll(element);
				}catch (Throwable t){
					log.error("could not close event dll",t);
				}
			}
			dllsMap.clear();
			dllsNamesMap.clear();
			librariesMap.clear();
		}
	}

	/**
	 * Releases the module through kernel32Util first, then closes its handle through Kernel32.
	 */
	protected void closeEventDll(WinDef.HMODULE module) throws Exception{

		kernel32Util.closeDllFile(module);

		getKernel32().CloseHandle(module);
	}

	public String getLogType() {
		return logType;
	}

	/**
	 * Hook for the log name used in registry paths and file-cache keys; here it is just the
	 * configured log type.
	 */
	protected String getEventLogType(){
		return getLogType();
	}

	public void setLogType(String logType){
		this.logType = logType;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {

		this.server = server;
	}

    /**
     * Hook for the machine name used in category cache keys; here it is the configured server.
     */
    protected String getUsedMachineName() {
        return getServer();
    }

    /**
     * Opens the key read-only, reads the value's type and always closes the key; a close failure
     * throws from the finally block and replaces the result or any earlier exception.
     */
    public static synchronized int registryGetKeyType(WinReg.HKEY root, String key, String value) throws Exception{
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        int rc = Advapi32.INSTANCE.RegOpenKeyEx(root, key, 0, WinNT.KEY_READ, phkKey);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Exception("Failed to open registry key " + key + " with value " + value + ", cause by windows error code " + rc);

        }
        try{
            return registryGetKeyType(phkKey.getValue(), value);
        }finally{
            rc = Advapi32.INSTANCE.RegCloseKey(phkKey.getValue());
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new Exception("Failed to get registry key " + key + " with value " + value + ", cause by windows error code " + rc);

            }
        }
    }

    public static int registryGetKeyType(WinReg.HKEY hKey, String value) throws Exception{
        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        // Queries with no data buffer, so only the type and size are filled in; return code 122 is
        // accepted alongside success because only the type is used.
        int rc = Advapi32.INSTANCE.RegQueryValueEx(hKey, value, 0, lpType, (char[]) null, lpcbData);
        if (rc != W32Errors.ERROR_SUCCESS && rc != 122) {
            throw new Win32Exception(rc);
        }
        return lpType.getValue();
    }

	/**
	 * The log-type directory is listed before the general one, so its files are found first; when
	 * neither exists the previous paths are kept.
	 */
	public void updateExternalDirs(){
		ArrayList externalList = new ArrayList();

		File f = null;

		// With no log type set the concatenation yields a directory named "null".
		f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/dlls/"+this.logType);
		if (f.exists()) externalList.add(f.getAbsolutePath());

		f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/dlls/");
		if (f.exists()) externalList.add(f.getAbsolutePath());
		
		if (externalList.size() > 0){
			setExternalDllsPath((String[])externalList.toArray(new String[externalList.size()]));
		}
		
	}

	public String[] getExternalDllsPath() {
		return externalDllsPath;
	}

	public void setExternalDllsPath(String[] externalDllsPath) {
		this.externalDllsPath = externalDllsPath;
	}

	/**
	 * Every lookup result is cached in the shared map: an unresolved SID as empty text, and a SID
	 * whose lookup throws as the SID itself, so neither is looked up again.
	 */
	public static String getAccountNameBySid(String sid){

		try{

			String name = (String)sidToNamesMap.get(sid);

			if (name == null){
				name = getAccountNameBySid0(sid);
				if (name == null){
					name = "";
				}
				synchronized (sidToNamesMap) {
					sidToNamesMap.put(sid, name);
				}
			}

			return name;

		}catch (Exception e){
			synchronized (sidToNamesMap) {
				sidToNamesMap.put(sid, sid);
			}

			return sid;
		}
	}

	private static String getAccountNameBySid0(String sid) {

		// Returns the account name, or the SID itself when no account object comes back.
		Advapi32Util.Account acc = Advapi32Util.getAccountBySid(sid);
		if (acc != null){
			return acc.name;
		}

		return sid;
	}

	@Override
	protected void finalize() throws Throwable{

		// Only closes handles when some are cached; errors are logged so super.finalize still
		// runs.
		if (USE_FINALIZE){
			try{
				if (dllsMap != null && !dllsMap.isEmpty()){
					closeAll();
				}
			}catch (Throwable t){
				log.error("Could not close resources in finalize", t);
			}
		}
		super.finalize();
	}

}
