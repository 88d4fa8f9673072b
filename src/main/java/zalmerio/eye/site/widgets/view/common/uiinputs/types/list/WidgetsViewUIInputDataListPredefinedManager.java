/*
 * Keeps an in-memory cache of named pick-lists for list inputs, each read from one file in the
 * predefined folder, and turns uploaded .properties, .csv, .scsv or .values files into JSON entry
 * arrays. The singleton loads every file on creation into a map keyed by list name, and
 * checkForUpdate rebuilds that map when the folder watcher reports a change.
 * getPredefinedListEntries also reloads a single list whose file is newer than its cached copy,
 * and drops lists whose file is gone. updatePredefinedListEntries writes a list as a "#name="
 * header plus value=displayValue lines, then reads it back into the cache through the same loader.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList.ListEntry;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;

public class WidgetsViewUIInputDataListPredefinedManager {

	private static final Logger log = Logger.getLogger(WidgetsViewUIInputDataListPredefinedManager.class);
	
	/**
	 * Created lazily by getInstance with double-checked locking on the class object.
	 */
	private static WidgetsViewUIInputDataListPredefinedManager current = null;
	
	public static final String PREDEFINED_ROOT_FOLDER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/apps/inputs/list/predefined/";
	
	private static final Pattern PROPERTIES_PATTERN = Pattern.compile("([^=]+)=(.*)");
	
	private static final String FILE_TYPE_PROPERTIES = ".properties";
	private static final String FILE_TYPE_CSV = ".csv";
	private static final String FILE_TYPE_SCSV = ".scsv";
	private static final String FILE_TYPE_VALUES = ".values";
	
	/**
	 * Replaced as a whole by loadPredefineds and changed in place by the lookup and update
	 * methods, always under the instance lock when written.
	 */
	private HashMap<String, PredefinedWrapper> wrappersByName = new HashMap<>();

	/**
	 * Watches the same root folder that init reads from; checkForUpdate polls it.
	 */
	private FileWatcher fileWatcher = new FileWatcher(PREDEFINED_ROOT_FOLDER_PATH);
	
	public static WidgetsViewUIInputDataListPredefinedManager getInstance() {
		if(current == null) {
			synchronized(WidgetsViewUIInputDataListPredefinedManager.class) {
				if(current == null) {
					current = new WidgetsViewUIInputDataListPredefinedManager();
				}
			}
		}
		return current;
	}
	
	private WidgetsViewUIInputDataListPredefinedManager() {
		init();
	}
	
	/**
	 * Leaves the current map untouched when the root folder does not exist, so lists loaded
	 * earlier stay listed after the folder disappears.
	 */
	private void init() {
		File predefinedRootFolder = new File(PREDEFINED_ROOT_FOLDER_PATH);
		if(predefinedRootFolder.exists()) {
			loadPredefineds(predefinedRootFolder);
		}
	}
	
	private void loadPredefineds(File parentFolder) {
		// Filled in a local map and swapped in at the end, so readers see either the old set of
		// lists or the new one, never a half-built map.
		HashMap<String, PredefinedWrapper> wrappersByName = new HashMap<>();
		File[] files = parentFolder.listFiles();
		if(files != null && files.length > 0) {
			for(int i = 0;i < files.length;i++) {
				PredefinedWrapper wrapper = loadPredefined(files[i]);
				if(wrapper != null) {
					// Keyed by the name from the file header, or the file name if the header has
					// none; when two files give the same name, the one later in listFiles order
					// wins.
					wrappersByName.put(wrapper.name, wrapper);
				}
			}
		}
		synchronized(this) {
			this.wrappersByName = wrappersByName;
		}
	}
	
	private PredefinedWrapper loadPredefined(File file) {
		PredefinedWrapper wrapper = new PredefinedWrapper();
		// The file name is only a default; loadPredefinedContent replaces it with a non-blank
		// header name.
		wrapper.name = file.getName();
		wrapper.file = file;
		// Kept so getPredefinedListEntries can spot a newer file by comparing timestamps.
		wrapper.lastModified = file.lastModified();
		loadPredefinedContent(wrapper);
		return wrapper;
	}
	
	/**
	 * Header lines start with "#" and hold comma-separated key=value pairs; only "name" is used,
	 * and a header starting with "name=" gives the rest of the line as the name.
	 * Every other line matching key=value becomes an entry, split at the first "=", so "a=b=c"
	 * gives key "a" and value "b=c". Lines without "=" or starting with "=" are dropped.
	 */
	private void loadPredefinedContent(PredefinedWrapper wrapper) {
		if(wrapper != null && wrapper.file != null) {
			List<EntryWrapper> entryWrappers = null;
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(wrapper.file));
				// Created only after the file opens, so a file that cannot be opened, such as a
				// subfolder, leaves listEntries null while the wrapper is still cached under its
				// file name.
				entryWrappers = new ArrayList<EntryWrapper>();
				String line = null;
				while((line = br.readLine()) != null) {
					if(line.startsWith("#")) {
						line = line.substring(1);
						// The saved header holds the whole name, commas and "=" included.
						if(line.startsWith("name=")) {
							if(line.substring(5).trim().length() > 0) {
								wrapper.name = line.substring(5).trim();
							}
							continue;
						}
						// Other headers are comma-separated pairs, so "#group=a,name=b" gives the
						// name "b"; a pair like "x=y=z" splits into three parts and is ignored.
						String[] tmp = line.split(",");
						if(tmp != null) {
							for(int i = 0;i < tmp.length;i++) {
								String str = tmp[i];
								String[] parts = str.split("=");
								if(parts != null && parts.length == 2) {
									String key = parts[0];
									String value = parts[1];
									if(key.equals("name")) {
										if(value.trim().length() > 0) {
											wrapper.name = value.trim();
										}
									}
								}
							}
						}
					}else {
						Matcher m = PROPERTIES_PATTERN.matcher(line);
						if(m.matches()) {
							String key = m.group(1);
							String value = m.group(2);
							EntryWrapper entryWrapper = new EntryWrapper();
							entryWrapper.key = key.trim();
							entryWrapper.value = value.trim();
							entryWrappers.add(entryWrapper);
						}
					}
				}
			}catch(Exception e) {
				log.error("Failed to load contents of properties file " + wrapper.file.getAbsolutePath(),e);
			}finally {
				if(br != null) {
					try {
						br.close();
					}catch(IOException ioe) {
						//IGNORE
					}
				}
			}
			if(entryWrappers != null) {
				updateWrapperListEntries(wrapper, entryWrappers);
			}
		}
	}
	
	private void updateWrapperListEntries(PredefinedWrapper wrapper, List<EntryWrapper> entryWrappers) {
		List<ListEntry> listEntries = new ArrayList<>();
		for(int i = 0;i < entryWrappers.size();i++) {
			EntryWrapper entryWrapper = entryWrappers.get(i);
			String key = entryWrapper.key;
			String value = entryWrapper.value;
			ListEntry entry = new ListEntry(key, value);
			listEntries.add(entry);
		}
		wrapper.listEntries = listEntries;
	}
	
	/**
	 * Reads the map without locking; returns names sorted alphabetically, or an empty list when
	 * nothing is loaded.
	 */
	public List<String> getPredefineds() {
		List<String> predefineds = new ArrayList<>();
		Iterator<PredefinedWrapper> it = wrappersByName.values().iterator();
		while(it.hasNext()) {
			predefineds.add(it.next().name);
		}
		if(predefineds.size() > 1) {
			Collections.sort(predefineds);
		}
		return predefineds;
	}
	
	/**
	 * Returns a new list in every case, empty for a null or unknown name, a missing file or a list
	 * without entries, so callers never receive the cached list itself.
	 */
	public List<ListEntry> getPredefinedListEntries(String name) {
		List<ListEntry> listEntries = new ArrayList<>();
		if(name != null) {
			PredefinedWrapper wrapper = wrappersByName.get(name);
			if(wrapper != null) {
				File file = wrapper.file;
				if(file.exists()) {
					long lastModified = file.lastModified();
					// Only a strictly newer timestamp triggers a reload; the reloaded list is
					// stored under the requested name even if its header now gives another.
					if(wrapper.lastModified < lastModified) {
						wrapper = loadPredefined(file);
						if(wrapper != null) {
							synchronized(this) {
								wrappersByName.put(name, wrapper);
							}
						}
					}
					if(wrapper != null && wrapper.listEntries != null && wrapper.listEntries.size() > 0) {
						listEntries = new ArrayList<ListEntry>();
						for(int i = 0;i < wrapper.listEntries.size();i++) {
							// Each cached entry is cloned, so callers can change what they get
							// back without touching the cache.
							listEntries.add((ListEntry)wrapper.listEntries.get(i).clone());
						}
					}
				}else {
					log.error("Failed to get file list entries, name=" + name + ", path=" + file.getAbsolutePath() + ", removing from list");
					synchronized(this) {
						// A list whose file was deleted is forgotten here, so it disappears from
						// getPredefineds after its next lookup.
						wrappersByName.remove(name);
					}
				}
			}
		}
		return listEntries;
	}
	
	/**
	 * Returns true when nothing was written, either because the array is null or because no entry
	 * had a non-blank value; false only when the file could not be saved.
	 */
	public boolean updatePredefinedListEntries(String name, boolean overwrite, JSONArray listEntriesArr) {
		boolean result = true;
		if(listEntriesArr != null) {
			List<ListEntry> listEntries = new ArrayList<>();
			for(int i = 0;i < listEntriesArr.size();i++) {
				JSONObject entryObj = (JSONObject)listEntriesArr.get(i);
				String value = (String)entryObj.get("value");
				String displayValue = (String)entryObj.get("displayValue");
				// A blank or missing displayValue falls back to the value, so {"value":"x"}
				// becomes the entry x=x.
				if(displayValue == null || displayValue.trim().length() == 0) {
					displayValue = value;
				}
				if(value != null && value.trim().length() > 0 && displayValue != null && displayValue.trim().length() > 0) {
					ListEntry entry = new ListEntry(value, displayValue);
					listEntries.add(entry);
				}
			}
			if(listEntries.size() > 0) {
				File file = savePredefinedFile(name, overwrite, listEntries);
				if(file == null) {
					result = false;
				}else {
					PredefinedWrapper wrapper = loadPredefined(file);
					if(wrapper != null) {
						synchronized(this) {
							// Keyed by the name passed in, so later lookups by that name find it
							// even when the header does not read back the same.
							wrapper.name = name;
							wrappersByName.put(name, wrapper);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the written file, or null when the folder cannot be made, the file exists and
	 * overwrite is false, deletion fails or writing throws.
	 */
	private File savePredefinedFile(String name, boolean overwrite, List<ListEntry> listEntries) {
		File result = null;
		
		boolean ok = true;
		
		File predefinedRootFolder = new File(PREDEFINED_ROOT_FOLDER_PATH);
		if(!predefinedRootFolder.exists() && !predefinedRootFolder.mkdirs()) {
			log.error("Failed to create folder for inputs predefined files " + predefinedRootFolder);
			ok = false;
		}
		
		if(predefinedRootFolder.exists()) {
			// Each run of non-word characters becomes one underscore, so "My List-2" is saved as
			// "My_List_2"; distinct names can therefore map to the same file.
			String fileName = name.replaceAll("\\W+", "_");
			//TODO ADD EXTENSION .properties?
			File file = new File(predefinedRootFolder, fileName);
			if(file.exists()) {
				if(overwrite) {
					try {
						ok = FileUtil.deleteFile(file);
					}catch(IOException ioe) {
						log.error("Failed to delete predefined file " + file,ioe);
						ok = false;
					}
				}else {
					ok = false;
				}
			}
			if(ok) {
				PrintWriter pw = null;
				try {
					pw = new PrintWriter(file);
					// Stores the full name in the header so loading restores it instead of the
					// sanitised file name.
					String line = "#name=" + name;
					pw.println(line);
					for(int i = 0;i < listEntries.size();i++) {
						ListEntry listEntry = listEntries.get(i);
						String value = listEntry.getValue();
						String displayValue = listEntry.getDisplayValue();
						if(displayValue == null) {
							displayValue = value;
						}
						if(value != null) {
							// A value containing "=" does not read back the same: value "a=b" with
							// display "c" is written as "a=b=c" and loads as value "a" and display
							// "b=c".
							line = value + "=" + displayValue;
							pw.println(line);
						}
					}
					result = file;
				}catch(Exception e) {
					log.error("An error occured while writing predefined file " + file,e);
				}finally {
					if(pw != null) {
						pw.flush();
						pw.close();
					}
				}
			}
		}else {
			ok = false;
		}
		
		return ok ? result : null;
	}
	
	public boolean isPredefinedListExist(String name) {
		return wrappersByName.containsKey(name);
	}
	
	/**
	 * Picks a parser by file extension only; returns null for a missing file or any other
	 * extension, and each parser returns null when the file yields no entries.
	 */
	public JSONArray getPredefinedFileAsJSONArray(File file) throws Exception {
		JSONArray arr = null;
		if(file.exists()) {
			String fileName = file.getName();
			if(fileName.endsWith(FILE_TYPE_PROPERTIES)) {
				arr = getPredefinedPropertiesFileAsJSONArray(file);
			}else if(fileName.endsWith(FILE_TYPE_CSV)) {
				arr = getPredefinedCsvFileAsJSONArray(file);
			}else if(fileName.endsWith(FILE_TYPE_SCSV)) {
				arr = getPredefinedScsvFileAsJSONArray(file);
			}else if(fileName.endsWith(FILE_TYPE_VALUES)) {
				arr = getPredefinedValuesFileAsJSONArray(file);
			}
		}
		return arr;
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray getPredefinedPropertiesFileAsJSONArray(File file) throws Exception {
		JSONArray arr = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = br.readLine()) != null) {
				// Unlike the cache loader, every "#" line is skipped here, including a "#name="
				// header.
				if(line.startsWith("#")) {
					// header/comment lines are skipped
				}else {
					Matcher m = PROPERTIES_PATTERN.matcher(line);
					if(m.matches()) {
						String key = m.group(1);
						String value = m.group(2);
						JSONObject obj = new JSONObject();
						obj.put("value", key.trim());
						obj.put("displayValue", value.trim());
						if(arr == null) {
							arr = new JSONArray();
						}
						arr.add(obj);
					}
				}
			}
		}catch(Throwable t) {
			log.error("Failed to get contents of properties file " + file.getAbsolutePath(),t);
			// The parser's own error is only logged; the caller gets a generic message.
			throw new Exception("Failed to save file");
		}finally {
			if(br != null) {
				try {
					br.close();
				}catch(IOException ioe) {
					//IGNORE
				}
			}
		}
		return arr;
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray getPredefinedCsvFileAsJSONArray(File file) throws Exception {
		JSONArray arr = null;
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(file));
			// Only the first record is read, and each of its fields becomes one entry whose value
			// and display value are equal, so "a,b,c" gives three entries.
			String[] values = reader.readNext();
			if(values != null) {
				for(int i = 0;i < values.length;i++) {
					JSONObject obj = new JSONObject();
					String value = values[i];
					obj.put("value", value);
					obj.put("displayValue", value);
					if(arr == null) {
						arr = new JSONArray();
					}
					arr.add(obj);
				}
			}
		}catch(Throwable t) {
			log.error("Failed to get contents of csv file " + file.getAbsolutePath(),t);
			throw new Exception("Failed to save file, please verify that it is a CSV file");
		}finally {
			if(reader != null) {
				reader.close();
			}
		}
		return arr;
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray getPredefinedScsvFileAsJSONArray(File file) throws Exception {
		JSONArray arr = null;
		CSVReader reader = null;
		try {
			// Same as the CSV parser but splits fields on ";", so "a;b" gives two entries.
			reader = new CSVReader(new FileReader(file), ';');
			String[] values = reader.readNext();
			if(values != null) {
				for(int i = 0;i < values.length;i++) {
					JSONObject obj = new JSONObject();
					String value = values[i];
					obj.put("value", value);
					obj.put("displayValue", value);
					if(arr == null) {
						arr = new JSONArray();
					}
					arr.add(obj);
				}
			}
		}catch(Throwable t) {
			log.error("Failed to get contents of scsv file " + file.getAbsolutePath(),t);
			throw new Exception("Failed to save file, please verify that it is a SCSV file");
		}finally {
			if(reader != null) {
				reader.close();
			}
		}
		return arr;
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray getPredefinedValuesFileAsJSONArray(File file) throws Exception {
		JSONArray arr = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;
			// Every line becomes an entry, blank lines included, with the trimmed text as both
			// value and display value.
			while((line = br.readLine()) != null) {
				JSONObject obj = new JSONObject();
				obj.put("value", line.trim());
				obj.put("displayValue", line.trim());
				if(arr == null) {
					arr = new JSONArray();
				}
				arr.add(obj);
			}
		}catch(Throwable t) {
			log.error("Failed to get contents of values file " + file.getAbsolutePath(),t);
			throw new Exception("Failed to save file");
		}finally {
			if(br != null) {
				try {
					br.close();
				}catch(IOException ioe) {
					//IGNORE
				}
			}
		}
		return arr;
	}
	
	/**
	 * Returns -1 for a name that is not cached, which no real file timestamp equals.
	 */
	public long getPredefinedLastModified(String name) {
		PredefinedWrapper wrapper = wrappersByName.get(name);
		if(wrapper != null) {
			return wrapper.lastModified;
		}else {
			return -1l;
		}
	}
	
	/**
	 * Synchronized so two callers cannot rebuild the map at the same time; the rebuild reads every
	 * file again rather than only the changed ones.
	 */
	public synchronized void checkForUpdate() {
		if(fileWatcher.isFileChanged(true)) {
			init();
		}
	}
	
	/**
	 * One cached list: its display name, source file, the file's timestamp when read, and the
	 * parsed entries, which stay null if the file could not be opened.
	 */
	static class PredefinedWrapper {
		String name;
		File file;
		long lastModified;
		List<ListEntry> listEntries;
	}
	
	/**
	 * One parsed key=value line, both sides trimmed, before it becomes a ListEntry.
	 */
	static class EntryWrapper {
		String key;
		String value;
	}
}
