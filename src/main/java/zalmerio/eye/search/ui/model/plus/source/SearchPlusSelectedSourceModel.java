/*
 * Wraps a source model as a selected search item, building a display label from the source's type
 * and name and comparing items by source type and id.
 */
package zalmerio.eye.search.ui.model.plus.source;

import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedModel;

public class SearchPlusSelectedSourceModel extends SearchPlusSelectedModel
		implements Cloneable {
	
	protected SearchPlusSourceModel model = null;

	public SearchPlusSelectedSourceModel(SearchPlusSourceModel model) {
		super();
		this.model = model;
	}

	public SearchPlusSourceModel getModel() {
		return model;
	}

	public void setModel(SearchPlusSourceModel model) {
		this.model = model;
	}
	
	/**
	 * Prefixes the name with a word chosen by source type, so type 1 with name "app" gives "Folder
	 * app"; any type outside 0 to 3 gives an empty string.
	 */
	public String getDisplayName() {
		StringBuffer buffer = new StringBuffer();
		int sourceType = this.model.getSourceType();
		// source types: 0 = log, 1 = folder, 2 = application tag, 3 = server
		if (sourceType == 0) {
			buffer.append("Log ");
			buffer.append(this.model.getName());
		} else if (sourceType == 1) {
			buffer.append("Folder ");
			buffer.append(this.model.getName());
		} else if (sourceType == 2) {
			buffer.append("AppTag ");
			buffer.append(this.model.getName());
		} else if (sourceType == 3) {
			buffer.append("Server ");
			buffer.append(this.model.getName());
		}
		
		return buffer.toString();
	}
	
	/**
	 * Two items are equal when their wrapped sources share both source type and id; other source
	 * fields are not compared.
	 */
	@Override
	public boolean equals(Object o) {
	    if (this == o)
	    	return true;
	    if (!(o instanceof SearchPlusSelectedSourceModel))
	    	return false;
	    SearchPlusSelectedSourceModel so = (SearchPlusSelectedSourceModel)o;
	    SearchPlusSourceModel om = so.getModel();
	    
	    return (this.getModel().getSourceType() == om.getSourceType()) 
	    		&& (this.getModel().getId().equals(om.getId()));
	}
	
	/**
	 * The copy gets its own cloned source rather than sharing this one's, and a null source stays
	 * null.
	 */
	public Object clone() {
		SearchPlusSelectedSourceModel result = null;
        try {
			result = (SearchPlusSelectedSourceModel) super.clone();
			if (this.model != null) {
				result.model = (SearchPlusSourceModel)this.model.clone();
			}
        } catch (CloneNotSupportedException e) {
        }
        return result;
	}

}
