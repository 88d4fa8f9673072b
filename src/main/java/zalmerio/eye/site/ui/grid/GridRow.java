/*
 * Describes one grid row: its id, whether it is a dynamic folder, and optional per-row properties.
 * Every field defaults to null or false until set.
 */
package zalmerio.eye.site.ui.grid;

import java.util.Properties;

public class GridRow {
	
	protected String id = null;
	
	protected boolean isDynamicFolder = false;

	protected Properties userData = null;
	
	public GridRow() {
		super();
	}
	
	public GridRow(String id) {
		setId(id);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isDynamicFolder() {
		return isDynamicFolder;
	}

	public void setDynamicFolder(boolean isDynamicFolder) {
		this.isDynamicFolder = isDynamicFolder;
	}

	public Properties getUserData() {
		return userData;
	}

	public void setUserData(Properties userData) {
		this.userData = userData;
	}
	
	
}
