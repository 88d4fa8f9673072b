package zalmerio.eye.data.source;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * DataReference built in "Hash" manner, containing references to some
 * underlying DataSources, the sources may be of the same or different
 * types.
 * 
 */

public class MappedMultiDataReference extends DataReference {
    
	private static final long serialVersionUID = 6759801041073324491L;
	
	/** Holds the <sourceKey,dataSRef> entries. */
	protected HashMap<String, DataReference> references = new HashMap<String, DataReference>();
	
	public static final String SOURCE_REFKEY_SEPERATOR = "::";

	/** Return the number of inner DataReference's */
	public int getDataReferenceCount() {
		return references.size();
	}

	/**
	 * Return the DataReference for the given DataSource key. If not existing,
	 * null is returned.
	 * @param key
	 * @return the DataReference, or null, if not existing
	 */
	public DataReference getDataReference(String key) {
		return references.get(key);
	}

	/** Set a new DataReference for the given DataSource key. 
	 * @param key - the source key for this DataReference.
	 * @param dataRef - set the DataReference object for the given key.
	 */
	public void setDataReference(String key, DataReference dataRef) {
		references.put(key, dataRef);
	}

	/**
	 * Return true if the a DataReference is associated with the given key.
	 * @param key
	 * @return true if the given sourceKey has an associated reference.
	 */
	public boolean containsKey(String key) {
		return references.containsKey(key);
	}

	@Override
	protected String getKeyParameters() {
		final StringBuffer result = new StringBuffer(super.getKeyParameters());
		addParameterToKey(result, getLocalParameters());
		addParameterToKey(result, getDataReferencesKeys());

		return result.toString();
	}

	/**
	 * Return String representing the local parameters from this object.
	 * If this class contains local information, this method should return
	 * a String that represent this data.
	 * Default implementation returns an empty String.
	 * @return
	 */
	protected String getLocalParameters() {		
		return "";
	}
	
	/**
	 * Get the references String of this MultiSourceKey object.
	 * In case it should also include some "header" information, it
	 * should be implemented in the same fashion as initDataReferences.
	 * @return
	 */
	protected String getDataReferencesKeys() {
		final StringBuffer buffer = new StringBuffer();
		final int count = getDataReferenceCount();
		addParameterToKey(buffer, String.valueOf(count));
		// HashMap iteration order is unspecified, so the same references may give keys with a
		// different entry order.
		for (Iterator<Map.Entry<String, DataReference>> it = references.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, DataReference> entry = it.next();
			final String source = entry.getKey();
			final DataReference ref = entry.getValue();
			// Entries with a null or empty source or a null reference are skipped, yet the count
			// written above includes them, so the count can exceed the entries that follow.
			if (source != null && source.length() > 0 
					&& ref != null) {
				final String param = source + getSeperator() + ref.getKey();
				addParameterToKey(buffer, param);
			}
		}

		return buffer.toString();
	}

	@Override
	public void initFromKey(StringTokenizer tokens) {
		super.initFromKey(tokens);
		initLocalParameters(tokens);
		initDataReferences(tokens);
	}

	/**
	 * Init the local parameters of this MultiSourceKey.<br>
	 * Default implementation does nothing - should be overrided if local
	 * parameters are used.
	 * @param tokens
	 */
	public void initLocalParameters(StringTokenizer tokens) {
		// NOP
	}
	
	/**
	 * Init the DataReferences from the tokens.
	 * In case that the data references keys includes some "header" data (like length, or
	 * extra parameters) it may be overriden, see getDataReferencesKeys.<p>
	 * This will set the whole list of DataReference.
	 * @param tokens - StringTokenizer object
	 */
	public void initDataReferences(StringTokenizer tokens) {
		final HashMap<String, DataReference> map = new HashMap<String, DataReference>();
		
		// The count token must come first; a non-numeric token throws NumberFormatException.
		final int count = Integer.parseInt(tokens.nextToken());
		int i = 0;
		// Reading stops at the count or when tokens run out, whichever comes first; the whole map
		// is then replaced.
		while (tokens.hasMoreTokens() && i++ < count) {			
			final String source = tokens.nextToken();
			final DataReference ref = DataReference
					.createInstanceFromKey(tokens);
			map.put(source, ref);
		}
		setReferences(map);
	}
	
	/**
	 * Merge the given keys into this MultiSource Key.
	 * @param multiSrcKey
	 * @param overwrite - if true will overwrite this MultiSourceKey data on the given
	 * 		key. if false will keep the data of this key (won't copy over data).
	 */
	public void merge(MappedMultiDataReference multiSrcKey, boolean overwrite) {
		final HashMap<String, DataReference> dataRefsMap = multiSrcKey.getReferences();
		if (dataRefsMap == null || dataRefsMap.size() <= 0)
			return;
		
		final Iterator<Map.Entry<String, DataReference>> it = dataRefsMap.entrySet().iterator();
		String sourceKey = null;
		DataReference ref = null;
		while (it.hasNext()) {
			final Map.Entry<String, DataReference> entry = it.next();
			sourceKey = entry.getKey();
			// With overwrite false, keys already present here are kept, including ones mapped to
			// null.
			if (!overwrite && containsKey(sourceKey))
				continue;
			
			ref = entry.getValue();
			setDataReference(sourceKey, ref);
		}
	}

	/**
	 * @return the references
	 */
	public HashMap<String, DataReference> getReferences() {
		// Returns the live map, so changes made by the caller affect this reference.
		return references;
	}

	/**
	 * @param references the references to set
	 */
	public void setReferences(HashMap<String, DataReference> references) {
		this.references = references;
	}
	
	public String toString() {
		if (references != null)
			return references.toString();
		return "No references";
	}
}
