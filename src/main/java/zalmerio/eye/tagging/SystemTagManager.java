/*
 * Singleton registry for typed system tags keyed "type:name". The add and remove entry points
 * parse a nested string format, split into groups on ';' with each group written
 * "type:name1,name2". They then register or drop each name against a source type and key in the
 * base TagManager.
 */
package zalmerio.eye.tagging;

import zalmerio.eye.tagging.tags.SystemZalmeRioTag;

public class SystemTagManager extends TagManager {
	private static SystemTagManager current = null;
	
	public static SystemTagManager getInstance() {
		if (current == null) {
			synchronized(SystemTagManager.class) {
				if (current == null) {
					current = new SystemTagManager();
					current.init();
				}
			}
		}
		
		return current;
	}
	
	public boolean addMultiSystemTags(String tagsNames, String sourceType, String sourceKey) throws Exception {
		if (tagsNames == null) {
			return false;
		}
		
		// Example: "env:prod,test;os:linux" becomes the groups "env:prod,test" and "os:linux"; the
		// result is true if any tag in any group was registered.
		String[] tags = tagsNames.split(";");
		boolean result = false;
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i].trim();
				if (addSystemTags(tag, sourceType, sourceKey)) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public boolean addSystemTags(String tagsNames, String sourceType, String sourceKey) throws Exception {
		if (tagsNames == null) {
			return false;
		}
		
		int typeIndex = tagsNames.indexOf(":");
		// Rejects input with no colon (index -1), a leading colon, or nothing after the colon.
		// Only the first colon splits, so "a:b:c" gives type "a" and the single name "b:c".
		if ((typeIndex <= 0) || (typeIndex == (tagsNames.length() - 1))) {
			return false;
		}
		
		String type = tagsNames.substring(0, typeIndex);
		tagsNames = tagsNames.substring(typeIndex + 1);
		
		// Each trimmed name becomes the lookup key type + ":" + name, e.g. "env:prod" and
		// "env:test"; addSystemTag drops empty names.
		String[] tags = tagsNames.split(",");
		boolean result = false;
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i].trim();
				if (addSystemTag(type, tag, sourceType, sourceKey)) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public boolean addSystemTag(String tagType, String tagName, String sourceType, String sourceKey) throws Exception {
		if ((tagName == null) || (tagName.length() == 0) || (tagType == null) || (tagType.length() == 0)) {
			return false;
		}
		
		String key = tagType + ":"+ tagName;
		// An existing tag under this key is reused, matched regardless of case, and only gains the
		// source.
		ZalmeRioTag tag = getZalmeRioTag(key);
		if (tag == null) {
			ZalmeRioTag systemTag = new SystemZalmeRioTag(tagType, tagName);
			// addZalmeRioTag rejects tags whose isSystem() is true, so the re-lookup below catches a
			// tag that was never stored.
			addZalmeRioTag(systemTag, false);
			
			tag = getZalmeRioTag(key);
			if (tag == null) {
				log.error("Unable to create tagName "+ key);
				return false;
			}
		}
		
		return addZalmeRioTagSource(tag, sourceType, sourceKey);
	}
	
	public void removeMultiSystemTags(String tagsNames, String sourceType, String sourceKey) throws Exception {
		if (tagsNames == null) {
			return;
		}
		
		String[] tags = tagsNames.split(";");
		
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i].trim();
				removeSystemTags(tag, sourceType, sourceKey);
			}
		}
	}
	
	public void removeSystemTags(String tagsNames, String sourceType, String sourceKey) throws Exception {
		if (tagsNames == null) {
			return;
		}
		
		// Same parsing and rejection rules as addSystemTags, so the same string removes exactly
		// the names it would have added.
		int typeIndex = tagsNames.indexOf(":");
		if ((typeIndex <= 0) || (typeIndex == (tagsNames.length() - 1))) {
			return;
		}
		
		String type = tagsNames.substring(0, typeIndex);
		tagsNames = tagsNames.substring(typeIndex + 1);
		
		String[] tags = tagsNames.split(",");
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i].trim();
				removeSystemTag(type, tag, sourceType, sourceKey);
			}
		}
	}
	
	public void removeSystemTag(String tagType, String tagName, String sourceType, String sourceKey) throws Exception {
		if ((tagName == null) || (tagName.length() == 0)|| (tagType == null) || (tagType.length() == 0)) {
			return;
		}
		
		String key = tagType + ":"+ tagName;
		// Drops this source from the tag and removes the tag's entry for the source type once no
		// source keys remain.
		removeZalmeRioTagSource(key, sourceType, sourceKey, true);
		
	}
	
}
