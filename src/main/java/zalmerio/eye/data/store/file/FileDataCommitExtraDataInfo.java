/*
 * Carries extra details about one file-backed commit: its directory, the commit id and optional
 * info map held in inherited fields, and the temp, backup and basic-only-loading flags. The
 * constructors set the directory and id, and the three flags start false and change only through
 * their setters.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.util.HashMap;

import zalmerio.eye.data.store.DataCommitExtraDataInfo;

public class FileDataCommitExtraDataInfo extends DataCommitExtraDataInfo
{
	// Properties
	protected File directory;
	protected boolean isTemp = false;
	protected boolean isBackup = false;
	protected boolean basicOnlyLoading = false;
	
	public FileDataCommitExtraDataInfo(File directory, String dataCommitId)
	{
		super();
		
		this.directory = directory;
		this.dataCommitId = dataCommitId;
	}
	
	public FileDataCommitExtraDataInfo(File directory, String dataCommitId, HashMap infoMap)
	{
		super();
		
		this.directory = directory;
		this.dataCommitId = dataCommitId;
		// The map is kept by reference, so changes the caller later makes to it are seen here.
		this.infoMap = infoMap;
	}	

	// Getters / Setters
	public File getDirectory()
	{
		return directory;
	}
	public void setDirectory(File directory)
	{
		this.directory = directory;
	}
	public boolean isTemp()
	{
		return isTemp;
	}
	public void setTemp(boolean isTemp)
	{
		this.isTemp = isTemp;
	}
	public boolean isBackup()
	{
		return isBackup;
	}
	public void setBackup(boolean isBackup)
	{
		this.isBackup = isBackup;
	}
	/**
	 * @return the basicOnlyLoading
	 */
	public boolean isBasicOnlyLoading()
	{
		return basicOnlyLoading;
	}
	/**
	 * @param basicOnlyLoading the basicOnlyLoading to set
	 */
	public void setBasicOnlyLoading(boolean basicOnlyLoading)
	{
		this.basicOnlyLoading = basicOnlyLoading;
	}	

}
