/*
 * Resolves files in a jobs data directory under the configured root path, creating the directory
 * on first use. getJobsDataFile maps a name into it, and createJobsDataFile makes a new uniquely
 * named ".obj" file there.
 */
package zalmerio.eye.jobs.util;

import java.io.File;

import zalmerio.config.Configuration;

public class ZalmeRioJobsManagerHelper 
{
	public static final File PLATFORM_JOBS_DIR = new File(Configuration.ZALMERIO_ROOT_PATH+"temp/jobs/data/").getAbsoluteFile();
	
	public static File getJobsDataDir()
	{
		File f = PLATFORM_JOBS_DIR;
		if(!f.exists())
			f.mkdirs();
		
		return f;
	}
	
	public static File getJobsDataFile(String fileName)
	{
		// A null or empty name gives null.
		if(fileName != null && fileName.length() > 0)
		{
			File dir = getJobsDataDir();
			if(dir != null)
				return new File(dir,fileName);
		}
		
		return null;
		
		
	}
	
	public static File createJobsDataFile()throws Exception
	{
		File dir = getJobsDataDir();
		if(dir != null)
			return File.createTempFile("dataJobs", ".obj", dir);
		
		return null;
	}
}
