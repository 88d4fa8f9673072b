package zalmerio.app.util;

import javax.swing.DefaultComboBoxModel;

import zalmerio.eye.Module;

/**
 * ModuleListModel.java
 * 
 * Represent list model for viewing modules 
 */
public class ModuleListModel extends DefaultComboBoxModel {

	Module[] mdarr;
	boolean showSelect;

	/**
	 * Creates Module List Model without the select item
	 */
	public ModuleListModel(Module[] mdarr) {
		this(mdarr, false);
	}
	
	/**
	 * Crates module model if showSelect flag
	 */
	public ModuleListModel(Module[] mdarr, boolean showSelect) {
		this.mdarr = mdarr;
		this.showSelect = showSelect;
		// Selects the first element, which is the prompt item when showSelect is true; an empty
		// array leaves nothing selected.
		if(mdarr.length > 0) setSelectedItem(getElementAt(0));
	}
	
	/**
	 * Call in base model
	 * 
	 * @param index 
	 * @return String select a module or name of selected module
	 */
	public Object getElementAt(int index) {
		if(showSelect) {
			// Index 0 is the prompt, so real modules are shifted by one in both lookups below.
			if(index == 0) return "--Select a module--";
			else index --;
		}
		return mdarr[index].getName();
	}

	/**
	 * Calls in base model
	 * 
	 * @return size of module elements
	 */
	public int getSize() {
		return showSelect ? (mdarr.length + 1) : mdarr.length;
	}
	
	/**
	 * @param index
	 * @return module at particular index
	 */
	public Module getModuleAt(int index) {
		if(showSelect) {
			// The prompt row has no module, so callers must handle null at index 0.
			if(index == 0) return null;
			else index --;
		}
		return mdarr[index];
	}

}
