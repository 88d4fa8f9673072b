/*
 * Writes transferred log file chunks into a local repository directory and keeps one file open
 * between calls. init resolves the root from the configuration plus an optional relativePath and
 * must run before writeFileResult. writeFileResult opens a RandomAccessFile for each new file
 * path. close releases the open file and stamps it with the source modification time.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SyncLogsRepository {
    protected SyncLogsRepositoryConfiguration config = null;
    protected File rootDirectory = null;
    protected String currentName = null;
    protected long   currentLength = -1;
    protected RandomAccessFile racf = null;
    
    protected long   currentTimestamp = -1;
    protected File currentFile = null;
    
    protected String relativePath = null;
	public SyncLogsRepositoryConfiguration getConfig() {
		return config;
	}
	public void setConfig(SyncLogsRepositoryConfiguration config) {
		this.config = config;
	}
	
	public void reinit() throws Exception
	{
	  rootDirectory = null;
	  init();
	}
	
	/**
	 * Acts only while rootDirectory is null, so later calls keep the resolved root; reinit clears
	 * it to force a new resolution. The configured base must already exist, but a missing
	 * relativePath subfolder is created.
	 */
	public void init() throws Exception
	{
		if(rootDirectory == null)
		{
			rootDirectory = new File(config.getRepositoryDiretory()).getAbsoluteFile(); 
		    if(!rootDirectory.exists())
		    {
		    	throw new FileNotFoundException("Repository directory does not exist " + rootDirectory);
		    }
		    if(relativePath != null && relativePath.length() > 0)
		    {
		    	rootDirectory  = new File(rootDirectory,relativePath);
		    	if(!rootDirectory.exists())
		    	{
		    		if(!rootDirectory.mkdirs())
		    		{
		    			throw new FileNotFoundException("Unable to create repository directory " + rootDirectory);
		    		}
		    	}
		    }
		}
	}
	
	public File getRepositoryFilePath(SyncLogsFileMeta meta)
	{
		if(meta == null)
		{
			return null;
		}
		String name = meta.getFilePath();
		if(name != null && name.length() > 0)
		{
		 try
		 {
			 return resolveInRepository(name);
		 }
		 catch(IOException e)
		 {
			 return null;
		 }
		}
		return null;
	}
	
	/**
	 * Returns null for a name that leaves the root after canonical resolution. For example, with
	 * root /r/repo and name ../repo2/f, the path becomes /r/repo2/f; it begins with /r/repo but
	 * not with the prefix /r/repo/, so it is refused. The added separator is what makes that
	 * distinction.
	 */
	private File resolveInRepository(String name) throws IOException
	{
		File base = rootDirectory == null ? new File("") : rootDirectory;
		File f = new File(rootDirectory,name);
		String basePath = base.getCanonicalPath();
		String filePath = f.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!filePath.equals(basePath) && !filePath.startsWith(prefix))
		{
			return null;
		}
		return f;
	}
	
	/**
	 * Returns the target File only when this call opened a new file, and null when it kept writing
	 * to the one already open. Before switching files, the previous handle is closed and its
	 * modification time is set.
	 */
	public File writeFileResult(SyncLogsFileResult fileResult) throws Exception
	{
		
		SyncLogsFileMeta meta = fileResult.getFileMeta();
		if(meta == null)
		{
		   return null;
		}
		
		String name = meta.getFilePath();
		File result = null;
		if(racf == null || currentName == null || !name.equals(currentName))
		{
		 File f = resolveInRepository(name);
		 if(f == null)
		 {
			 throw new FileNotFoundException("File path is outside the repository directory " + name);
		 }
		 result = f;
		 
		 File parent = f.getParentFile();
		 if(!parent.exists())
		 {
			 if(!parent.mkdirs())
			 {
				 throw new FileNotFoundException("Unable to create directory " + parent + " for result " + name);
			 }
		 }
		 if(racf != null)
		 {
			 try
			 {
				 racf.close();
			 }
			 catch(Exception e)
			 {
			 }
			 if(currentFile != null && currentTimestamp > 0)
		     {
		    	currentFile.setLastModified(currentTimestamp);  
		     }
			
		 }
		 racf = null;
		 racf = new RandomAccessFile(f,"rw");	 	 
		 currentLength = racf.length();
		 currentFile = f;
		 currentName = name;
		 currentTimestamp= -1;
		}
		if(racf != null && fileResult.getData() != null)
		{
			try
			{
				// Truncates before writing when the file is longer than the chunk's start. For
				// example, length 500 and start 200 cut the file to 200 bytes, so no stale tail is
				// left after the new chunk.
				if(currentLength > 0)
				{
				 if(currentLength > fileResult.getStartPos())
				 {
					 racf.setLength(fileResult.getStartPos());
				 }
				}
				 racf.seek(fileResult.getStartPos());
				 racf.write(fileResult.getData());
				 currentLength = racf.length();
				 currentTimestamp = meta.getLastModified(); // what was transfered
			}
			catch(Exception e)
			{
				if(racf != null)
				{
					try
					{
						racf.close();
					}
			 		catch(Exception e1)
			 		{
			 		}
					throw e;
				}
			}
		    
		}
		
		return result;
	}
	
	public void close()
	{
	 try
     {
	   if(racf != null)
	   {
	    racf.close();
	   }
     }
	 catch(Exception e)
	 {
	 }
	 // currentTimestamp stays -1 until a chunk is written, so a file that was opened but never
	 // written keeps its own time.
	 if(currentFile != null && currentTimestamp > 0)
     {
    	currentFile.setLastModified(currentTimestamp);  
     }
	 racf = null;
	 currentName = null;
	 currentFile = null;	
	 currentTimestamp = -1;
	}
	public String getRelativePath() {
		return relativePath;
	}
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
	public File getRootDirectory() {
		return rootDirectory;
	}
	public void setRootDirectory(File rootDirectory) {
		this.rootDirectory = rootDirectory;
	}
	
	
	
}
