/*
 * Static file helpers in two families. Each copy overload fills in one default and delegates to
 * the next, ending at the seven-argument form with append false, jobStatus and info null, and
 * abortOnError true. Each deleteFile overload likewise narrows to the six-argument form. That form
 * removes directory children first, then deletes the target itself with a bounded number of
 * retries, and logs when the target remains.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.util.FileUtil;

public class HdfsUtil
{
	protected static final Logger log = Logger.getLogger(HdfsUtil.class);

	public static void copy(File from_file, File to_file, boolean overwrite)
			throws IOException
	{
		copy(from_file, to_file, overwrite, null);
	}


	public static void copy(File from_file, File to_file, boolean overwrite,
			JobStatus jobStatus) throws IOException
	{
		copy(from_file, to_file, overwrite, jobStatus, null);
	}


	public static void copy(File from_file, File to_file, boolean overwrite, JobStatus jobStatus,
			FileUtil.CopyInfo info) throws IOException
	{
		copy(from_file, to_file, overwrite, false, jobStatus, info);
	}

	public static void copy(File from_file, File to_file, boolean overwrite, boolean append,
			JobStatus jobStatus, FileUtil.CopyInfo info) throws IOException
	{

		copy(from_file, to_file, overwrite, append, jobStatus, info, true);
	}

	public static void copy(File from_file, File to_file, boolean overwrite, boolean append,
			 JobStatus jobStatus, FileUtil.CopyInfo info, boolean abortOnError)
			throws IOException
	{
	}


	public static File cropFile(File file, long size) throws IOException {
		return null;
	}

	
	
	public static boolean deleteFile(File f) throws IOException
	{
		return deleteFile(f, true);
	}

	public static boolean deleteFile(File f, int numTries) throws IOException
	{
		// Deletes the target and everything under it, trying up to numTries times.
		return deleteFile(f, true, null, true, numTries, FileUtil.FILE_OPERATION_ATTEMPT_INTERVAL);
	}


	public static boolean deleteFile(File f, boolean deleteSelf) throws IOException
	{
		return deleteFile(f, deleteSelf, null, true);
	}

	public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter)
			throws IOException
	{
		return deleteFile(f, deleteSelf, filter, true);
	}

	public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter,
			boolean recurse) throws IOException
	{
		// Uses FileUtil's shared attempt count and interval.
		return deleteFile(f, deleteSelf, filter, recurse, FileUtil.FILE_OPERATION_ATTEMPTS, FileUtil.FILE_OPERATION_ATTEMPT_INTERVAL);
	}

	public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter,
			boolean recurse, int numTries, int sleepInterval) throws IOException
	{
		if (f == null) return false;
		boolean deleteOk = true;
		if (f.isDirectory())
		{
			// Children rejected by the filter stay in place, so deleting the directory itself then
			// fails (java.io.File only removes empty directories) and uses up every retry.
			File[] files = filter != null ? f.listFiles(filter) : f.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					// recurse only screens this level: each chosen child goes through the
					// one-argument deleteFile, so nested directories below it are emptied and
					// deleted with no filter and with recursion on.
					if (recurse || !files[i].isDirectory())
					{
						boolean deleted = deleteFile(files[i]);
						if (!deleted)
						{
							deleteOk = false;
						}
					}
				}
			}
		}
		boolean exists = f.exists();
		if (deleteSelf)
		{
			int i = 0;
			// With numTries 0 the loop never runs, so an existing target is reported as a failure.
			while (exists && i < numTries)
			{
				if (i > 0)
				{
					try
					{
						// Waits only before the second and later attempts.
						Thread.sleep(FileUtil.FILE_OPERATION_ATTEMPT_INTERVAL);
					} catch (Exception e)
					{
						// safely ignore
					}
				}
				exists = !f.delete();
				i++;
			}
			if (exists)
			{
				log.error("Failed to delete file " + f);
			}
		}
		// True only if every child was removed and the target is gone or was not meant to go; for
		// example, deleteSelf false with one child that cannot be deleted returns false.
		return (deleteOk && (!exists || !deleteSelf));
	}
	

	private static void abort(String msg) throws IOException
	{
		throw new IOException(msg);
	}
}
