package zalmerio.eye.data.source;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Ordered counterpart of the mapped reference: inner references are kept by index and serialized
 * as count followed by each key.
 */
public class MultiDataReference extends DataReference {
	
	private static final long serialVersionUID = -4753763825654220859L;
	

	protected DataReference[] references;	

	public MultiDataReference() {
		this(new DataReference[0]);
	}
	
	public MultiDataReference(DataReference[] references) {
		this.setDataReferences(references);		
	}
	
	public void setDataReferences(DataReference[] references) {
		this.references = references;		
	}
	
	public DataReference[] getDataReferences() {
		return references;
	}
	
	/** Return the number of inner DataReference's */
	public int getDataReferenceCount() {
		return references.length;
	}
	
	/**
	 * Return the DataReference at given index.
	 * @param index - the index of the requested DataReference
	 * @return the DataReference at given index, or null if failed to get the reference
	 */
	public DataReference getDataReferenceAt(int index) {
		// A negative index is not guarded and throws ArrayIndexOutOfBoundsException.
		if ( (references != null) && (references.length > index) )
			return references[index];
		
		return null;
	}
	
	public void setDataReferenceAt(DataReference ref, int index) {
		// Does not grow the array; the index must be in range, use addDataReference to append.
		this.references[index] = ref;		
	}
	
	public void addDataReference(DataReference ref) {
		final DataReference[] oldRefs = this.getDataReferences();
		// Copies into an array one longer on every call, so building n references this way costs
		// O(n²).
		final DataReference[] newRefs = new DataReference[oldRefs.length + 1];
		System.arraycopy(oldRefs, 0, newRefs, 0, oldRefs.length);
		
		newRefs[oldRefs.length] = ref;
		
		this.setDataReferences(newRefs);
	}
	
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
		
		for (int i = 0; i < count; i++) {
			addDataReferencesKeyAt(buffer, i);
		}
		
		return buffer.toString();
	}
	
	protected void addDataReferencesKeyAt(StringBuffer buffer, int index) {
		// A null slot is written as a single space so the token count still matches the reference
		// count.
		final String key = references[index] == null ? (" ") : references[index].getKey();
		addParameterToKey(buffer, key);
	}
	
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
		final ArrayList list = new ArrayList();
		
		final int count = Integer.parseInt(tokens.nextToken());
		int i = 0;
		// Stops at the count or when tokens run out, so a short key yields fewer references than
		// the count says.
		while (tokens.hasMoreTokens() && i++ < count) {			
			final DataReference ref = DataReference
					.createInstanceFromKey(tokens);
			list.add(ref);
		}
		
		final DataReference[] array = (DataReference[]) list
				.toArray(new DataReference[list.size()]);
		setDataReferences(array);		
	}

	
    /**
     * This method should update the startOfRecord of this data reference depending on the
     * data that it is build from.
     * If all the DataReferences of this object are marked as "Start-Of-Record",
     * this one will be also - otherwise - they won't.
     */
    public void updateStartOfRecordFromReferences() {
        // Every slot must be non-null or this throws NullPointerException; an empty array yields
        // true.
        for (int i = 0; i < references.length; i++) {
            if (!references[i].isStartOfRecordDataReference()) {
                this.setStartOfRecordDataReference(false);
                return;
            }
        }
        this.setStartOfRecordDataReference(true);
        return;
    }	
}
