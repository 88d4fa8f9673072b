package zalmerio.logic.brain.computation;

import java.util.ArrayList;
import java.util.List;

import zalmerio.logic.routine.data.NodeKeyHandler;

/**
 * Splits composite keys of the form out[...],in[...] into their comma separated parts plus the
 * full key, so a node can be looked up by any single part.
 */
public class FunctionsKeysRoutineHandler implements NodeKeyHandler {

	@Override
	public String[] createKeysFromKey(String key) {
		if (key == null) {
			return null;
		}
		ArrayList list = new ArrayList();
		String outKey = null;
		String inKey = null;
		boolean fullKeyAdded = false;
		if (key.startsWith("in[")) {
			// Strips "in[" and the closing bracket, e.g. "in[a,b]" gives "a,b".
			inKey = key.substring(3, key.length() - 1);
		} else if (key.startsWith("out[")) {
			// A match at index 0 would mean no out part, so only index > 0 counts as a split
			// point.
			int index = key.indexOf(",in[");
			if (index > 0) {
				inKey = key.substring(index + 4, key.length() - 1);
				// index - 1 drops the "]" that closes the out part, e.g. "out[a],in[b]" gives out
				// "a" and in "b".
				outKey = key.substring(4, index - 1);
			} else {
				outKey = key.substring(4, key.length() - 1);
			}
		} else {
			// it does not start with in[ or out[ - so lets split it - this can
			// be a group key or a plain key
			String[] keys = key.split(",");
			// A key without a comma is added once as a part, and the flag stops it being added
			// again as the full key.
			if (keys.length == 1 && keys[0].equals(key)) {
				addKeysFromKey(list, key);
				fullKeyAdded = true;
			} else {
				addKeysFromKey(list, key);
			}
		}
		if (outKey != null) {
			addKeysFromKey(list, outKey);
		}
		if (inKey != null) {
			addKeysFromKey(list, inKey);
		}
		// The full key is appended last, after all its parts.
		if (!fullKeyAdded) {// add the full key
			list.add(key);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Appends each comma separated part of key to list; an empty key adds one empty string.
	 */
	protected void addKeysFromKey(List list, String key) {
		String[] keys = key.split(",");
		for (int i = 0; i < keys.length; i++) {
			list.add(keys[i]);
		}
	}

	/**
	 * Rebuilds the key so that, in every comma separated part that contains a
	 * "[", the paradigm id between the "[" and the first "_" is replaced with
	 * nodeParadigmId2. Parts without a "[" contribute nothing but their
	 * separator.
	 * 
	 * @param key
	 * @param nodeParadigmId1
	 * @param nodeParadigmId2
	 * @return the updated key, or null if it is empty
	 */
	@Override
	public String updateKey(String key, String nodeParadigmId1,
			String nodeParadigmId2) {
		String[] keys = key.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			int index = keys[i].indexOf("[");
			if (index == -1) {
				// The separator was already appended, so a skipped part leaves an empty slot
				// between commas.
				continue;
			}
			sb.append(keys[i].substring(0, index + 1));
			// now get the first
			int index2 = keys[i].indexOf("_");
			// A part with "[" but no "_" keeps only its text up to and including "[".
			if (index2 == -1) {
				continue;
			}
			sb.append(nodeParadigmId2);
			// The text from the first "_" onward is kept, e.g. "out[p1_e2_v" with id "p9" becomes
			// "out[p9_e2_v". The first "_" may come before "[", and nodeParadigmId1 is not used.
			sb.append(keys[i].substring(index2));
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
