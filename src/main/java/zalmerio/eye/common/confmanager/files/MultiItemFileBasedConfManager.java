package zalmerio.eye.common.confmanager.files;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.common.confmanager.ConfManager;

/**
 * Conf manager that keeps up to maxItemsPerFile objects in each file. A file holds a JSON object
 * that maps each object id to its object. All objects are held in memory; changed files are
 * written on persist (or at once when forced). Files of a later handler override the same ids of
 * an earlier one; new objects go to the first directory of the last handler, into a file that still
 * has room or else a new one.
 */
public class MultiItemFileBasedConfManager<O> implements ConfManager<String, O> {

	protected final Logger log = Logger.getLogger(getClass());

	/**
	 * Reads and writes the files; subclasses may set their own before init.
	 */
	protected JsonMapper mapper = null;

	protected String fileType = null;
	protected Class<O> clazz = null;
	protected int maxItemsPerFile = 1;
	protected List<FilesHandlerConf> handlerConfs = null;

	protected Map<String, O> objects = new HashMap<String, O>();
	protected Map<String, File> idToFile = new HashMap<String, File>();
	protected Map<File, Set<String>> fileToIds = new HashMap<File, Set<String>>();
	protected Map<File, Long> fileLastModified = new HashMap<File, Long>();
	protected Set<File> changedFiles = new HashSet<File>();

	protected synchronized void init(InitMultiFileConfManagerRequest<O> request) {
		this.fileType = request.getFileType();
		this.clazz = request.getClazz();
		this.maxItemsPerFile = Math.max(1, request.getMaxItemsPerFile());
		this.handlerConfs = request.getHandlerConfs();
		if (mapper == null) {
			mapper = JsonMapper.builder().build();
		}
		loadAll();
	}

	/**
	 * Drops what is held in memory and reads every file of every handler directory again.
	 */
	protected synchronized void loadAll() {
		objects.clear();
		idToFile.clear();
		fileToIds.clear();
		fileLastModified.clear();
		changedFiles.clear();
		if (handlerConfs == null) {
			return;
		}
		for (FilesHandlerConf handlerConf : handlerConfs) {
			if (handlerConf.getDirPathTemplates() == null) {
				continue;
			}
			for (String dirPath : handlerConf.getDirPathTemplates()) {
				File[] files = listFiles(new File(dirPath));
				for (File file : files) {
					loadFile(file);
				}
			}
		}
	}

	protected File[] listFiles(File dir) {
		File[] files = null;
		if (dir.isDirectory()) {
			files = dir.listFiles(f -> f.isFile() && f.getName().endsWith(fileType));
		}
		return files == null ? new File[0] : files;
	}

	protected synchronized void loadFile(File file) {
		Map<String, O> items = readFile(file);
		if (items == null) {
			return;
		}
		fileLastModified.put(file, file.lastModified());
		Set<String> ids = fileToIds.computeIfAbsent(file, f -> new HashSet<String>());
		for (String oldId : ids) {
			objects.remove(oldId);
			idToFile.remove(oldId);
		}
		ids.clear();
		for (Map.Entry<String, O> item : items.entrySet()) {
			String id = item.getKey();
			if (id == null || item.getValue() == null) {
				continue;
			}
			File previous = idToFile.get(id);
			if (previous != null && !previous.equals(file)) {
				if (handlerIndex(previous) > handlerIndex(file)) {
					continue;
				}
				fileToIds.get(previous).remove(id);
			}
			objects.put(id, item.getValue());
			idToFile.put(id, file);
			ids.add(id);
		}
	}

	private int handlerIndex(File file) {
		File dir = file.getParentFile();
		for (int i = handlerConfs.size() - 1; i >= 0; i--) {
			List<String> dirs = handlerConfs.get(i).getDirPathTemplates();
			if (dirs != null) {
				for (String dirPath : dirs) {
					if (new File(dirPath).equals(dir)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * The items of the file by id, or null when it cannot be read.
	 */
	protected Map<String, O> readFile(File file) {
		try {
			JavaType type = mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, clazz);
			return mapper.readValue(file, type);
		} catch (Exception e) {
			log.error("Failed to read items file " + file.getAbsolutePath(), e);
			return null;
		}
	}

	protected synchronized void writeFile(File file) {
		Set<String> ids = fileToIds.get(file);
		try {
			if (ids == null || ids.isEmpty()) {
				if (file.exists() && !file.delete()) {
					log.error("Failed to delete empty items file " + file.getAbsolutePath());
				}
				fileToIds.remove(file);
				fileLastModified.remove(file);
			} else {
				Map<String, O> items = new LinkedHashMap<String, O>();
				for (String id : ids) {
					items.put(id, objects.get(id));
				}
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				mapper.writeValue(file, items);
				fileLastModified.put(file, file.lastModified());
			}
			changedFiles.remove(file);
		} catch (Exception e) {
			log.error("Failed to write items file " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * A file of the default directory that still has room for one more object, or a new file
	 * there.
	 */
	protected File getFileForNewObject() {
		File dir = getDefaultDir();
		for (Map.Entry<File, Set<String>> entry : fileToIds.entrySet()) {
			if (dir.equals(entry.getKey().getParentFile()) && entry.getValue().size() < maxItemsPerFile) {
				return entry.getKey();
			}
		}
		String prefix = clazz == null ? "items" : clazz.getSimpleName();
		int index = 1;
		File file = new File(dir, prefix + "_" + index + fileType);
		while (file.exists() || fileToIds.containsKey(file)) {
			index++;
			file = new File(dir, prefix + "_" + index + fileType);
		}
		return file;
	}

	protected File getDefaultDir() {
		FilesHandlerConf handlerConf = handlerConfs.get(handlerConfs.size() - 1);
		return new File(handlerConf.getDirPathTemplates().get(0));
	}

	@Override
	public synchronized O getObjectById(String id) {
		return id == null ? null : objects.get(id);
	}

	@Override
	public synchronized void setObject(String id, O obj, boolean forcePersist) {
		if (id == null || obj == null) {
			return;
		}
		File file = idToFile.get(id);
		if (file == null) {
			file = getFileForNewObject();
			idToFile.put(id, file);
			fileToIds.computeIfAbsent(file, f -> new HashSet<String>()).add(id);
		}
		objects.put(id, obj);
		changedFiles.add(file);
		if (forcePersist) {
			writeFile(file);
		}
	}

	@Override
	public synchronized void removeObject(String id, boolean forcePersist) {
		File file = id == null ? null : idToFile.remove(id);
		if (file == null) {
			return;
		}
		objects.remove(id);
		Set<String> ids = fileToIds.get(file);
		if (ids != null) {
			ids.remove(id);
		}
		changedFiles.add(file);
		if (forcePersist) {
			writeFile(file);
		}
	}

	@Override
	public synchronized Map<String, O> getAll(boolean forceReload) {
		if (forceReload) {
			loadAll();
		}
		return new HashMap<String, O>(objects);
	}

	@Override
	public synchronized void persist() {
		for (File file : new HashSet<File>(changedFiles)) {
			writeFile(file);
		}
	}

	/**
	 * Reads again the files that changed on disk since they were last read or written, and the new
	 * ones.
	 */
	@Override
	public synchronized void checkForChanged() {
		if (handlerConfs == null) {
			return;
		}
		for (FilesHandlerConf handlerConf : handlerConfs) {
			if (handlerConf.getDirPathTemplates() == null) {
				continue;
			}
			for (String dirPath : handlerConf.getDirPathTemplates()) {
				for (File file : listFiles(new File(dirPath))) {
					Long lastModified = fileLastModified.get(file);
					if ((lastModified == null || file.lastModified() > lastModified) && !changedFiles.contains(file)) {
						loadFile(file);
					}
				}
			}
		}
	}
}
