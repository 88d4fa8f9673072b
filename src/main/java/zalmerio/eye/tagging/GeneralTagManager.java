/*
 * Singleton registry for general simple tags. Construction sets a watcher on the user tags file,
 * init() loads a comma list of default field types from a serialized file, and
 * addSimpleTags/removeSimpleTags turn comma-separated names into per-source registrations in the
 * base TagManager. A first-update handshake lets readers block: getTagsBySourceType(..., true)
 * waits on lockInit until completedUpdate() sets firstInit and wakes them, or until the configured
 * timeout elapses.
 */
package zalmerio.eye.tagging;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.tagging.tags.SimpleZalmeRioTag;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;

public class GeneralTagManager extends TagManager {
	private static volatile GeneralTagManager current = null;
	protected File userFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/tags.user.xml");
	protected File systemFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/tags.xml");
	protected File defaultSystemTagsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/defaultsystemtags.txt");
	protected FileWatcher userFileWatcher = null;
	protected boolean firstInit = false;
	/**
	 * Guards the set-and-notify of firstInit and the wait for it.
	 */
	protected Object lockInit = new Object();
	
	private GeneralTagManager() {
		userFileWatcher = new FileWatcher(userFile);
	}
	
	@Override
	public void init() {
		super.init();
		populateTagsFromFile();
	}

	private void populateTagsFromFile() {
		try {
			// The file holds a serialized String, not plain text, and a stored object of another
			// type fails the cast into the catch. Each name in the String is registered with both
			// source type and source key "SystemDefaultFieldTypes".
			String tags = (String)FileUtil.readFromSerializedFile(Configuration.ZALMERIO_ROOT_PATH + "conf/general/defaultsystemtags.txt");
			if(tags != null && tags.length() > 0){
				addSimpleTags(tags,"SystemDefaultFieldTypes","SystemDefaultFieldTypes");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static GeneralTagManager getInstance() {
		// Double-checked creation on a volatile field: the instance is published only after
		// init() finishes.
		if (current == null) {
			synchronized(GeneralTagManager.class) {
				if (current == null) {
					GeneralTagManager instance = new GeneralTagManager();
					instance.init();
					current = instance;
				}
			}
		}
		
		return current;
	}
	
	/**
	 * Only the first call flips firstInit and wakes waiters; later calls do nothing.
	 */
	public void completedUpdate() {
		synchronized(lockInit) {
			if (!firstInit) {
				firstInit = true;
				lockInit.notifyAll();
			}
		}
	}
	
	protected void updateTags(File f, boolean isSystem) {
				
	}
	
	public boolean addSimpleTags(String tagsNames, String sourceType, String sourceKey) throws Exception {
		if (tagsNames == null) {
			return false;
		}
		
		// Example: "a, b,,c" yields a, b, an empty name that addSimpleTag skips, and c. The result
		// is true if at least one name was registered.
		String[] tags = tagsNames.split(",");
		boolean result = false;
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i].trim();
				if (addSimpleTag(tag, sourceType, sourceKey)) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public boolean addSimpleTag(String tagName, String sourceType, String sourceKey) throws Exception {
		if ((tagName == null) || (tagName.length() == 0)) {
			return false;
		}
		
		// Reuses an existing tag of that name, since the lookup ignores case, and creates a
		// SimpleZalmeRioTag only when none exists. The re-lookup confirms the new tag was stored
		// under that name before sources are attached.
		ZalmeRioTag tag = getZalmeRioTag(tagName);
		if (tag == null) {
			ZalmeRioTag simpleTag = new SimpleZalmeRioTag(tagName);
			addZalmeRioTag(simpleTag, false);
			
			tag = getZalmeRioTag(tagName);
			if (tag == null) {
				log.error("Unable to create tagName "+ tagName);
				return false;
			}
		}
		
		return addZalmeRioTagSource(tag, sourceType, sourceKey);
	}
	
	public void removeSimpleTags(String tagsNames, String sourceType, String sourceKey) throws Exception {
		if (tagsNames == null) {
			return;
		}
		
		String[] tags = tagsNames.split(",");
		
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i].trim();
				removeSimpleTag(tag, sourceType, sourceKey);
			}
		}
	}
	
	public void removeSimpleTag(String tagName, String sourceType, String sourceKey) throws Exception {
		if ((tagName == null) || (tagName.length() == 0)) {
			return;
		}
		
		// Passing true drops the tag's entry for this source type once its last source key is
		// removed.
		removeZalmeRioTagSource(tagName, sourceType, sourceKey, true);
		
	}
	
	public void checkForChanged() {
	}

	public Map<String, ZalmeRioTag> getTagsBySourceType(String sourceType, boolean waitForInit) throws Exception {
		// The unlocked check skips locking once the first update has completed; without
		// waitForInit the current tags are returned at once.
		if ((!firstInit) && (waitForInit)) {
			SiteManagment.getInstance(); 
			
			synchronized (lockInit) {
				if (!firstInit) {
					// The default wait is 300000 ms (5 minutes). A negative value skips waiting,
					// and 0 makes wait() block until notified.
					long timeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerioTags.firstUpdateTimeout", 5 * 60 * 1000);
					if (timeout >= 0) {
						try {
							lockInit.wait(timeout);
							
							// If the flag is still unset when wait() returns, the caller gets a
							// TimeoutException; an interrupt is swallowed and falls through to the
							// lookup below.
							if (!firstInit) {
								throw new TimeoutException("Tags timeout error happened for source type " + sourceType + " after " + timeout + " milli seconds");
							}
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
		
		return super.getTagsBySourceType(sourceType);
	}
}
