/*
 * A tree node whose children are key/builder pairs. setValue selects the child whose key equals
 * the value, while subclasses supply the resulting DataReference and a title. getDeepLength and
 * getBuilders walk the child builders recursively, skipping null entries.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DataReferenceBuilder is an abstract class that is used as a tree component that can
 * return a DataReference object from leaf to root. 
 *
 */
public abstract class DataReferenceBuilder implements Serializable {
	/**
	 * Parallel key/builder entries; empty until setDataReferences is called.
	 */
	protected DataReferenceInfo[] references;
	
	protected String value;
	/**
	 * Index of the entry whose key equals value, or -1 when value is null or nothing matches.
	 */
	protected int selectedIndex;
	
	protected boolean isVisible;
	
	public DataReferenceBuilder() {
		selectedIndex = -1;
		isVisible = true;
		this.references = new DataReferenceInfo[0];
	}
	
	/**
	 * The builders array must be at least as long as keys. selectedIndex is not recomputed here,
	 * so call setValue afterwards to refresh the selection.
	 */
	public void setDataReferences(String[] keys, DataReferenceBuilder[] builders) {
		this.references = new DataReferenceInfo[keys.length];
		for (int i = 0; i < keys.length; i++) {
			references[i] = new DataReferenceInfo();
			references[i].key = keys[i];
			references[i].builder = builders[i];
		}
	}
	
	public int getReferencesCount() {
		return references.length;
	}
		
	public String getReferenceKeyAt(int index) {
		return references[index].key;
	}
	
	public DataReferenceBuilder getDataReferenceBuilderAt(int index) {
	    return references[index].builder;
	}

	/**
	 * Returns null while no key matches the current value.
	 */
	public DataReferenceBuilder getSelectedtDataReferenceBuilder() {
	    if (selectedIndex >= 0) {
	        return references[selectedIndex].builder;
	    }
	    return null;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setValue(String value) {
		this.value = value;
		updateSelectedIndex();
	}

	public String getReferenceKey() {
		DataReference ref = getDataReference();
		if (ref != null) {
		    return ref.getKey();
		}
		return null;
	}
	
	protected void updateSelectedIndex() {
		int index = -1;
		if (value != null) {
			// Linear search where the first equal key wins; keys must be non-null because equals
			// is called on them.
			for (int i = 0; i < getReferencesCount(); i++) {
				if (getReferenceKeyAt(i).equals(value)) {
					index = i;
					break;
				}
			}
		}
		selectedIndex = index;
	}
	
    public abstract DataReference getDataReference();
    
    public abstract String getTitle();
	
    /**
     * Counts levels including this node: a leaf gives 1, and a node whose children report 1 and 2
     * gives 3.
     */
    public int getDeepLength() {
        int deep = 0;
        for (int i = 0; i < getReferencesCount(); i++) {
            DataReferenceBuilder builder = getDataReferenceBuilderAt(i);
            if (builder != null) {
                int currDeep = builder.getDeepLength();
                if (currDeep > deep) {
                    deep = currDeep;
                }
            }
        }
        return deep + 1;        
    }
    
    public void getBuilders(List list) {
        getBuilders(list, new HashSet());
    }
    
    /**
     * Builders are deduplicated by title rather than identity, so of two builders sharing a title
     * only the first in pre-order is added. The children of both are still visited.
     */
    protected void getBuilders(List list, Set existsBuilders) {
        if (existsBuilders.contains(getTitle()) == false) {
            list.add(this);
            existsBuilders.add(getTitle());
        }
        for (int i = 0; i < getReferencesCount(); i++) {
            DataReferenceBuilder builder = getDataReferenceBuilderAt(i);
            if (builder != null) {
                builder.getBuilders(list, existsBuilders);
            }
        }        
    }
	
    static protected class DataReferenceInfo implements Serializable {

		private static final long serialVersionUID = -5748873641205344017L;
		
        public String key;
        public DataReferenceBuilder builder;
        
    }

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
}
