/*
 * Carries the values for saving a named list: a saveListType string, the name, the entries and a
 * file path, each stored as given with no checks.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

public class SavePredifinedListInput {

	protected String saveListType;
	
	protected String name;
	
	/**
	 * All entries travel in this single string, so splitting them is left to the reader.
	 */
	protected String listEntries;
	
	protected String filePath;
	

	public String getSaveListType() {
		return saveListType;
	}
	
	public void setSaveListType(String saveListType) {
		this.saveListType = saveListType;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getListEntries() {
		return listEntries;
	}
	
	public void setListEntries(String listEntries) {
		this.listEntries = listEntries;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	
}
