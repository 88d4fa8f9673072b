/*
 * Gathers the set of file names touched by a commit, together with a directory. Names arrive one
 * at a time, as whole sets, or by merging in another FileDataCommitDescriptor or a
 * ZalmerioFilesInfoDescriptor, and the HashSet drops duplicate names.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.util.HashSet;

import zalmerio.eye.data.store.DataCommitDescriptor;
import zalmerio.eye.data.store.ZalmerioDataInfoDescriptor;

public class FileDataCommitDescriptor extends DataCommitDescriptor
{
	protected File directory;
	protected HashSet<String> files = new HashSet<String>();
	
	public FileDataCommitDescriptor()
	{
		super();
	}

	
	public void addFile(String file)
	{
		files.add(file);
	}
	
	public void addFiles(HashSet<String> files)
	{
		// The argument must not be null, since HashSet.addAll throws NullPointerException on it;
		// both merge methods check for null before calling here.
		this.files.addAll(files);
	}
	
	public void merge(DataCommitDescriptor dataCommitDescriptor)
	{
		if (dataCommitDescriptor instanceof FileDataCommitDescriptor)
		{
			FileDataCommitDescriptor fileDataCommitDescriptor = (FileDataCommitDescriptor)dataCommitDescriptor;
			
			HashSet<String> files = fileDataCommitDescriptor.getFiles();
			
			if (files != null)
			{
				addFiles(files);
			}
		}
	}
	
	/**
	 * Returns true for every descriptor type; only a ZalmerioFilesInfoDescriptor contributes
	 * files, and any other type leaves the set unchanged.
	 */
	public boolean mergeZalmerioDataInfoDescriptor(ZalmerioDataInfoDescriptor zalmerioDataInfoDescriptor)
	{
		if (zalmerioDataInfoDescriptor instanceof ZalmerioFilesInfoDescriptor)
		{
			ZalmerioFilesInfoDescriptor zalmerioFilesInfoDescriptor = (ZalmerioFilesInfoDescriptor)zalmerioDataInfoDescriptor;
			HashSet<String> files = zalmerioFilesInfoDescriptor.getFiles();
			
			if (files != null)
			{
				addFiles(files);
			}
			return true;
		}
		else
		{
			return true;
		}
		
	}
	
	public File getDirectory() {
		return directory;
	}
	public void setDirectory(File directory) {
		this.directory = directory;
	}


	public HashSet<String> getFiles()
	{
		return files;
	}


	/**
	 * Keeps the given set itself, so later addFile and merge calls write into the caller's set.
	 */
	public void setFiles(HashSet<String> files)
	{
		this.files = files;
	}
}
