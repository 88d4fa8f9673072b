/*
 * Decides which Lucene index commits to delete, both when the index is opened and after each new
 * commit, since onInit just delegates to onCommit. onCommit walks the commits oldest first,
 * skipping the newest numberOfCommitsToKeep. Without an age limit it deletes every one it reaches;
 * otherwise it deletes only those older than maxCommitAgeToKeep. Commit age comes from the
 * last-modified time of the commit's segments file. The commitsDeleted flag carries over between
 * calls, so it can stop all deletion once anything has been deleted.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import zalmerio.config.Configuration;

/**
 * Deletion policy that keeps the last numberOfCommitsToKeep commits (by default only
 * the last one); with a maxCommitAgeToKeep set, older commits are deleted only when
 * they exceed that age.
 */
public final class KeepLastNCommitsDeletionPolicy implements IndexDeletionPolicy
{

	protected final static Logger log = Logger.getLogger(KeepLastNCommitsDeletionPolicy.class);
	
	/**
	 * Milliseconds, compared with the current time minus a commit's timestamp; -1 turns age checks
	 * off, so every surplus commit is deleted.
	 */
	protected long maxCommitAgeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxCommitAgeToKeep", -1);

	/** How many of the last commits are kept */
	protected int numberOfCommitsToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.numberOfCommitsToKeep", 1);

    protected boolean allowMutlipleCommitsDeletions = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.allowMutlipleCommitsDeletions", true);

	protected boolean writeToLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.printCommits", false);
    
    protected boolean commitsDeleted = false;

	public void onInit(List commits) {
		onCommit(commits);
	}

	@SuppressWarnings("unchecked")
	public void onCommit(List commits) 
	{
                
		// This guard only applies when more than one commit is kept or an age limit is set. With
		// the defaults (keep 1, no age limit), deletion runs on every call.
		if(!allowMutlipleCommitsDeletions && (numberOfCommitsToKeep > 1 || maxCommitAgeToKeep != -1) && commitsDeleted)
		{
			return;
	    }
                
                
		long current, ts;
		int size = commits.size();
		current = System.currentTimeMillis();

		// debugging only
		if( size > 0 )
		{
			IndexCommit commit = (IndexCommit)commits.get(0);
			ts = getCommitTimestamp(commit);
			Directory dir = commit.getDirectory();
			if(writeToLog)
			{
				log.error("Commit: dir = "+dir+" from time "+new Date(ts)+", number of commits = "+size+", numberOfCommitsToKeep = "+numberOfCommitsToKeep+", maxCommitAgeToKeep = "+maxCommitAgeToKeep);
			}
		}
		else
		{
			if(writeToLog)
			{
				log.error("Commit: number of commits = "+size+", numberOfCommitsToKeep = "+numberOfCommitsToKeep+", maxCommitAgeToKeep = "+maxCommitAgeToKeep);
			}
		}
                
		// Note that here { c[0] <= ... <= c[N-2] <= c[N-1]=the latest commit}
		for(int i=0;i<size-numberOfCommitsToKeep;i++) {
			// The loop stops before the newest numberOfCommitsToKeep entries, e.g. 5 commits with
			// 2 kept visits indices 0 to 2; when size is at most the kept count, nothing is
			// deleted.
			IndexCommit commit = (IndexCommit)commits.get(i);
			if (maxCommitAgeToKeep == -1) {
				if(writeToLog)
				{
					printIndexCommit(commit);
				}
				commit.delete();
				commitsDeleted = true;
			} else {
				ts = getCommitTimestamp(commit);

				// A timestamp of -1 means the age is unknown, so that commit is kept; e.g. with a
				// limit of 3600000, a commit last modified two hours ago is deleted.
				if (ts != -1 && current - ts > maxCommitAgeToKeep) {
					if(writeToLog)
					{
						printIndexCommit(commit);
					}
					commit.delete();
					commitsDeleted = true;
				}
			}
		}
	}

	/**
	 * Only an FSDirectory exposes a real file, so any other directory yields -1. File.lastModified
	 * gives 0 for a missing file, which makes that commit look very old.
	 */
	protected long getCommitTimestamp(IndexCommit commit) {
		Directory directory = commit.getDirectory();
		if (directory instanceof FSDirectory) {
			FSDirectory fsDir = (FSDirectory)directory;
			String fileName = commit.getSegmentsFileName();
			File file = new File(fsDir.getDirectory(), fileName);
			return file.lastModified();
		}
		return -1;
	}
	
	protected void printIndexCommit(IndexCommit indexCommit)
	{
		long ts = 0;
		Collection fileNames = null;
		ts = getCommitTimestamp(indexCommit);
		try
		{
			// On an IOException fileNames stays null, and the message prints "NA" in its place.
			fileNames = indexCommit.getFileNames();
		}
		catch(IOException ex)
		{
			// ignored
		}
		Directory dir = indexCommit.getDirectory();
		String segFileName = indexCommit.getSegmentsFileName();
		String message = "Segment file = "+segFileName+" in directory "+dir+", last modified = "+new Date(ts)+", files = "+(fileNames!=null?fileNames:"NA");
		log.error(message);
	}
	
	public long getMaxCommitAgeToKeep()
	{
		return maxCommitAgeToKeep;
	}
	
	public int getNumberOfCommitsToKeep()
	{
		return numberOfCommitsToKeep;
	}
	
	public void setNumberOfCommitsToKeep(int numberOfCommitsToKeep)
	{
		// The new count is used from the next onCommit call; a value of 0 or below lets the loop
		// reach the newest commit too.
		this.numberOfCommitsToKeep = numberOfCommitsToKeep;
	}
	
}
