/*
 * Names the kinds of data: folders, single or multiple logs, browse entries.
 */
package zalmerio.middleware.bl.commons.data;

public enum DataType {
	
	Folder,
	Log,
	MultiLogs,
	BrowseFolder,
	BrowseFile;
}
