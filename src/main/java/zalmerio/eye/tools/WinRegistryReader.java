/*
 * Reads, writes and deletes Windows registry entries by building command lines for the reg tool,
 * running them through ExeTask and parsing the captured text. The three public read methods all go
 * through readRegistryKeyData. It queries one key and turns the output into a RegistryKeyData
 * holding the key's values by name and its direct subkeys as RegistryKey objects. Writes and
 * deletes take the same process path with reg add or reg delete, each ending in /f. An optional
 * machine name turns any command into a remote one.
 */
package zalmerio.eye.tools;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.exe.ExeTask;

public class WinRegistryReader {
	static Logger log = Logger.getLogger(WinRegistryReader.class);

	static final String REG_QUERY_COMMAND = "reg query";
	static final String REG_ADD_COMMAND = "reg add";
	static final String REG_DELETE_COMMAND = "reg delete";
	
	
	/**
	 * Only non-indented output lines starting with this prefix are taken as subkeys.
	 */
	static final String ROOT_KEYS_PREFIX = "HKEY_";

	/**
	 * Passed to ExeTask as its write-to-event flag for every command; defaults to true and affects
	 * commands started after it is changed.
	 */
	protected boolean logRegistryCalls = true;

	
	/**
	 * Returns null when the key is null, when the command produced no output, or when the key has
	 * no value of that name. Names are trimmed before lookup, and matching is case-sensitive.
	 */
	public String readRegistryValue(String machine, String registryKey, String registryDataName){
		String registryValue = null;
		RegistryKeyData registryKeyData = null;
		
		registryKeyData = readRegistryKeyData(machine, registryKey);
		if(registryKeyData != null)
			registryValue = registryKeyData.getDataValue(registryDataName);
		
		
		return registryValue;
	}

	/**
	 * Returns the live list of RegistryKey objects for the key's direct subkeys, empty when reg
	 * printed none, or null when the query gave no output.
	 */
	public ArrayList getRegitrySubKeys(String machine, String registryKey){
		ArrayList subKeys = null;
		RegistryKeyData registryKeyData = null;
		
		registryKeyData = readRegistryKeyData(machine, registryKey);
		if(registryKeyData != null)
			subKeys = registryKeyData.getSubKeys();
		
		
		return subKeys;
	}

	/**
	 * Returns the live name-to-data map of the parsed key; data strings are kept as printed by
	 * reg, without the REG_ type.
	 */
	public HashMap readAllRegistryKeyDatas(String machine, String registryKey){
		RegistryKeyData registryKeyData = null;
		
		registryKeyData = readRegistryKeyData(machine, registryKey);
		if(registryKeyData != null)
			return registryKeyData.getAllDatas();
		
		return null;
	}
	
	private RegistryKeyData readRegistryKeyData(String machine, String registryKey) {
		// A null key returns null before any process is started.
		if(registryKey == null)
			return null;
		
		String processCommand = null;
		String processOutput = null;
		RegistryKeyData registryKeyData = null;
		
		processCommand = constructRegistryQueryCommand(machine, registryKey);
		// Error text is not logged here because writeErrorToLog is false.
		processOutput = executeLocalProcess(processCommand, false, isLogRegistryCalls());

		if (processOutput != null)
			registryKeyData = parseProcessOutput(processOutput, registryKey);
		return registryKeyData;
	}

	public void writeRegistryKeyData(String registryKey, String valueName, String data) {
		// Local machine, and no data type, so the /t switch is left out of the command.
		writeRegistryKeyData(null, registryKey, valueName, null, data);
	}
	
	public void writeRegistryKeyData(String machine, String registryKey, String valueName, String dataType, String data) {
		String processCommand = null;
		String processOutput = null;
		
		processCommand = constructRegistryAddCommand(machine, registryKey, valueName, dataType, data);
		processOutput = executeLocalProcess(processCommand, false, isLogRegistryCalls());

		if (processOutput != null)
			parseProcessOutput(processOutput, registryKey);
		return;
	}
	
	
	public void removeRegistryKey(String registryKey, String valueName) {
		
		// Local-machine variant; a null or empty value name leaves out /v.
		removeRegistryKey(null, registryKey, valueName);
	}
	/**
	 * Without /v, reg delete targets the whole key rather than a single value.
	 */
	public void removeRegistryKey(String machine, String registryKey, String valueName) {
		String processCommand = null;
		String processOutput = null;
		
		processCommand = constructRegistryDeleteCommand(machine, registryKey, valueName);
		processOutput = executeLocalProcess(processCommand, false, isLogRegistryCalls());

		if (processOutput != null)
			parseProcessOutput(processOutput, registryKey);
		return;
	}
	
	private String constructRegistryQueryCommand(String machine, 
												 String registryKey) {
		StringBuffer processCommand = new StringBuffer();
		processCommand.append(REG_QUERY_COMMAND);
		processCommand.append(" ");
		processCommand.append("\"");
		
		// Example: machine srv1 and key HKEY_LOCAL_MACHINE\SOFTWARE\App give reg query
		// "\\srv1\HKEY_LOCAL_MACHINE\SOFTWARE\App"; null, empty or exactly "localhost"
		// (case-sensitive) leave the prefix off for a local query.
		if(machine != null && !machine.equals("") && !machine.equals("localhost")){
			processCommand.append("\\\\");
			processCommand.append(machine);
			processCommand.append("\\");
		}
		processCommand.append(registryKey);
		processCommand.append("\"");
		
		return processCommand.toString();
	}
	
	private String constructRegistryAddCommand(String machine, 
			 String registryKey, 
			 String valueName,
			 String dataType,
			 String data
			 ) {
		StringBuffer processCommand = new StringBuffer();
		processCommand.append(REG_ADD_COMMAND);
		processCommand.append(" ");
		processCommand.append("\"");
		
		if(machine != null && !machine.equals("") && !machine.equals("localhost")){
			processCommand.append("\\\\");
			processCommand.append(machine);
			processCommand.append("\\");
		}
		processCommand.append(registryKey);
		processCommand.append("\"");
		// Each switch is added only for a non-null, non-empty argument, e.g. valueName Path,
		// dataType REG_SZ and data C:\Tools give /v "Path" /t REG_SZ /d "C:\Tools" /f after the
		// quoted key.
		if(valueName != null && valueName.length() > 0){
			processCommand.append(" /v ");
			processCommand.append(quoteArgument(valueName));
		}
		if(dataType != null && dataType.length() > 0){
			processCommand.append(" /t ");
			processCommand.append(dataType);
		}
		if(data != null && data.length() > 0){
			processCommand.append(" /d ");
			processCommand.append(quoteArgument(data));
		}
		// /f makes reg overwrite without asking for confirmation.
		processCommand.append(" /f");		
		return processCommand.toString();
	}
	
	private String constructRegistryDeleteCommand(String machine, 
			 String registryKey, 
			 String valueName
			) {
		StringBuffer processCommand = new StringBuffer();
		processCommand.append(REG_DELETE_COMMAND);
		processCommand.append(" ");
		processCommand.append("\"");
		
		if(machine != null && !machine.equals("") && !machine.equals("localhost")){
			processCommand.append("\\\\");
			processCommand.append(machine);
			processCommand.append("\\");
		}
		processCommand.append(registryKey);
		processCommand.append("\"");
		if(valueName != null && valueName.length() > 0){
			processCommand.append(" /v ");
			processCommand.append(quoteArgument(valueName));
		}
		// For deletes, /f skips reg's confirmation prompt.
		processCommand.append(" /f");		
		return processCommand.toString();
	}
	
	/**
	 * Wraps the argument in quotes, doubling trailing backslashes so they stay literal.
	 */
	private static String quoteArgument(String argument) {
		// Example: C:\Temp\ becomes "C:\Temp\\", so the final backslash pair no longer escapes the
		// closing quote; inner backslashes stay single.
		return "\"" + argument.replaceAll("(\\\\+)$", "$1$1") + "\"";
	}
	
	private static String executeLocalProcess(String processCommand, boolean writeErrorToLog, boolean logExecution){
		// Each call builds a new ExeTask set to capture output, not register itself, and write to
		// event only when logExecution is set; the returned string is whatever the task captured
		// as output.
		ExeTask exe = new ExeTask(true);
		exe.setRetriveOutput(true);
		exe.setExePath(processCommand);
		exe.setDoRegister(false);
		exe.setWriteToEvent(logExecution);
		exe.execute();
		String result = exe.getOutput();
		String error = exe.getError();
		// The error text is logged only when the caller asks for it; every caller in this class
		// passes false.
		if(writeErrorToLog)
			log.error("Failed to execute process " + processCommand + ", error was " + error);
		return result;
	}
	
	private RegistryKeyData parseProcessOutput(String processOutput, 
											String registryKey) {
		RegistryKeyData registryKeyData = new RegistryKeyData();
		

		// Output is split on \n only; the trim calls below also strip a trailing \r from each
		// line.
		StringTokenizer lines = new StringTokenizer(processOutput, "\n");
		String currentLine = null;
		String currentSubKey = null;
		while (lines.hasMoreTokens()) {
			currentLine = lines.nextToken();
			if(currentLine.startsWith(" ")){
				
				// indented lines hold values: name, REG_ type, data
				currentLine = currentLine.trim();
			    // The first group is greedy, so the last REG_ token on the line is taken as the
			    // type; e.g. "Path    REG_SZ    C:\Tools" gives name "Path" with trailing spaces
			    // (trimmed in addData) and data C:\Tools. A value with empty data has no third
			    // group, fails the match and is skipped.
			    Pattern p =Pattern.compile("(.+)\\s+(REG_\\w+)\\s+(.+)");  
			    Matcher m = p.matcher(currentLine);  
			    String name = null;
			    String data = null;
			    if(m.matches()){  
			    	name = m.group(1);
			    	data = m.group(3);
			    	if(name != null && data != null)
			    		registryKeyData.addData(name, data);
			    }
			}else{
				currentLine = currentLine.trim();
				// Blank lines and the header line echoing the queried key are skipped; the echo
				// only matches when registryKey is spelled exactly as reg prints it.
				if(currentLine.equals("") || currentLine.equals(registryKey)) 
	    			continue;
				currentSubKey = currentLine.trim();
				// Any other non-indented line starting with HKEY_ is a subkey; other lines, such
				// as status messages, are ignored.
				if(currentSubKey.startsWith(ROOT_KEYS_PREFIX))
	    			registryKeyData.addSubKey(new RegistryKey(currentSubKey));
			}
			
		}
		

		
		return registryKeyData;
	}

	/**
	 * Command-line check that reads one value from the local machine and prints it, or null.
	 */
	public static void main(String[] args) {
		WinRegistryReader reader = new WinRegistryReader();
		String value = reader.readRegistryValue(null, "HKEY_LOCAL_MACHINE\\SOFTWARE\\SolarWinds\\Syslogd", "instpath");
		System.out.println(value);

	}
	
	/**
	 * Wraps a full key path; index is the last backslash, so getName returns the final segment,
	 * e.g. Foo for HKEY_LOCAL_MACHINE\SOFTWARE\Foo, or the whole path when it has no backslash
	 * (index -1).
	 */
	public class RegistryKey{
		String key;
		int index;
		RegistryKey(String key){
			this.key = key;
			index = key.lastIndexOf("\\");
		}
		
		public String getPath(){
			return key;
		}
		
		public String getName(){
			return key.substring(index + 1);
		}
	}
	
	/**
	 * Parsed result of one query: subkeys in output order and a map from trimmed value name to
	 * data, where a repeated name keeps the last data seen.
	 */
	class RegistryKeyData{
		
		private ArrayList subKeys;
		private HashMap datas;
		
		RegistryKeyData(){
			subKeys = new ArrayList();
			datas = new HashMap();
		}
		
		void addSubKey(RegistryKey subKey){
			if(subKey != null)
				subKeys.add(subKey);
		}
		
		/**
		 * Returns the internal list itself, so changes made by callers show up here.
		 */
		ArrayList getSubKeys(){
			return subKeys;
		}
		
		void addData(String name, String data){
			if(name == null || data == null)
				return;
			
			datas.put(name.trim(), data);
		}
		String getDataValue(String registryDataName){
			if(registryDataName == null)
				return null;
			
			return (String)datas.get(registryDataName.trim());
		}

		public HashMap getAllDatas() {
			return datas;
		}
		
		
	}
	
	/**
	 * Drains an InputStream on its own thread into a buffer, one byte per char, so multi-byte text
	 * is not decoded. Appends and the getters synchronize on this object. dispose sets a flag
	 * checked only between reads, so a blocked read finishes first.
	 */
	class InputConsumer implements Runnable {
		InputStream is = null;

		StringBuffer prompt = null;

		boolean isStopped = false;

		public InputConsumer(InputStream is) {
			this.is = is;
		}

		public void run() {
			prompt = new StringBuffer();
			BufferedInputStream bis = new BufferedInputStream(is);
			int read = 0;
			while (!isStopped && read > -1) {
				try {
					read = bis.read();
					if (read > -1) {
						synchronized (this) {
							prompt.append((char) read);
						}
					}
				} catch (Exception e) {
					// After a caught failure read keeps its last value, so the loop carries on
					// until end of stream or dispose.
					if (!(e instanceof InterruptedException)) {
						log.error("Failed to consume input", e);
					}
				}
			}
		}

		/**
		 * Returns null rather than an empty string when nothing is buffered, including before run
		 * has created the buffer.
		 */
		public synchronized String getPrompt() {
			if (hasPrompt())
				return prompt.toString();
			else
				return null;
		}

		public synchronized boolean hasPrompt() {
			return prompt != null && prompt.length() > 0;
		}

		/**
		 * Drops buffered text; bytes read afterwards start a fresh prompt.
		 */
		public synchronized void clearPrompt() {
			prompt = new StringBuffer();
		}

		public void dispose() {
			isStopped = true;
		}
	}

	public boolean isLogRegistryCalls() {
		return logRegistryCalls;
	}

	public void setLogRegistryCalls(boolean logRegistryCalls) {
		this.logRegistryCalls = logRegistryCalls;
	}
	
}
