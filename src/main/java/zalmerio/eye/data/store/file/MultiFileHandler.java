/*
 * Routes file operations to child ZalmerioFileHandler instances held in a map by string key. init
 * loads the stored data commits, or only the last one when read-only, and hands each child its own
 * commit and files info taken from a MultiDataCommit. Reads go to the request's key and then to
 * each comma-separated extra key, merging the responses; writes and unused-file bookkeeping go
 * only to the handler for the request's key. Commits are built by asking every child for one and
 * gathering them into a MultiDataCommit. Children must be in the map before init, since init only
 * updates existing entries.
 */
package zalmerio.eye.data.store.file;

import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.MultiDataCommit;

/**
 * Delegates reads and writes to several keyed {@link ZalmerioFileHandler} file handlers
 */
public class MultiFileHandler extends ZalmerioFileHandler
{
	/**
	 * Filled by createFileHandlers or addFileHandler; HashMap iteration means children are visited
	 * in no fixed order.
	 */
	HashMap<String, ZalmerioFileHandler> fileHandlers = new HashMap<String, ZalmerioFileHandler>();
	
	@Override
	public synchronized boolean init(ZalmerioFileHandlerInitRequest initRequest)
	{
		//
		// if was already initialized, shouldn't need to call it again.
		//
		if (initialized)
		{
			// A repeated call returns true without reloading any commits.
			return true;
		}

		// something failed
		if (!initDataMgr(initRequest))
		{
			// initialized stays false on this path, so a later init call tries again.
			return false;
		}


		this.maxBlockTimeSpan           = initRequest.getMaxBlockTimeSpan();
		this.cal                        = Calendar.getInstance();
		//
		// initialize data commits from our directory
		//
		try 
		{
			if (!isReadOnly())
			{
				// In writable mode the whole commit history is kept in dataCommits; when none is
				// stored, every child starts from a fresh files info from its factory.
				dataCommits = dataMgr.loadDataCommits();
				if (dataCommits == null)
				{
					dataCommits = new DataCommits();
					updateFileHandlers(initRequest, null);
				}
				else
				{
					DataCommit lastCommit = dataCommits.getLastDataCommit();
					this.lastCommit = lastCommit;
					updateFileHandlers(initRequest, lastCommit);
				}
				
				setDataCommits(dataCommits);
			}
			else
			{
				// Read-only mode loads only the last commit and does not assign dataCommits.
				this.lastCommit = dataMgr.loadLastDataCommit();
				//
				// set sub files info
				//
				updateFileHandlers(initRequest, this.lastCommit);
			}
		}
		catch (Exception ex)
		{
			// A load failure is logged, yet init still marks itself initialized and returns true,
			// with the children left as far as they were updated.
			log.error("Failed to initialize file handler " + getDirectory(), ex);
			if (print && printLog.isDebugEnabled())
			{
				printLog.error(getObjectId() + " - Failed to initialize file handler " + getDirectory(), ex);
			}
		}

        initialized = true;
		        
		return true;

	}
	
	/**
	 * Creates one plain ZalmerioFileHandler per requested key, sharing this handler's directory
	 * and factory; an existing key is replaced. A null request or a null or empty key set records
	 * an init error message and returns false.
	 */
	protected boolean createFileHandlers(ZalmerioFileHandlerInitRequest initRequest)
	{
		if (initRequest != null)
		{
			HashSet<String> handlerKeys = initRequest.getHandlerKeys();
			if (handlerKeys != null && handlerKeys.size() > 0)
			{
				Iterator<String> it = handlerKeys.iterator();
				while (it.hasNext())
				{
					String key = it.next();
					ZalmerioFileHandler fileHandler = new ZalmerioFileHandler();
					fileHandler.setDirectory(this.directory);
					fileHandler.setFactory(this.factory);
					this.addFileHandler(key, fileHandler);
				}
				
				return true;
			}
			else
			{
				this.setInitErrorMessage("Failed to initialized MultiFileHandler - no handler keys supplied");
			}
		}
		else
		{
			this.setInitErrorMessage("Failed to initialized MultiFileHandler - init request is null");
		}
		
		return false;
	}
	
	public void addFileHandler(String key, ZalmerioFileHandler zalmerioFileHandler)
	{
		this.fileHandlers.put(key, zalmerioFileHandler);
	}
	
	public ZalmerioFileHandler getFileHandler(String key)
	{
		return this.fileHandlers.get(key);
	}
	
	/**
	 * Reapplies the last commit this handler holds, for example to children added after init.
	 */
	public boolean updateFileHandlers(ZalmerioFileHandlerInitRequest initRequest)
	{
		return updateFileHandlers(initRequest, lastCommit);
	}
	
	protected boolean updateFileHandlers(ZalmerioFileHandlerInitRequest initRequest, DataCommit dataCommit)
	{
		Iterator<Map.Entry<String, ZalmerioFileHandler>> it = fileHandlers.entrySet().iterator();
		MultiDataCommit multiDataCommit = null;
		if (dataCommit instanceof MultiDataCommit)
		{
			multiDataCommit = (MultiDataCommit)dataCommit;
		}
			
		// Called without a null check, so initRequest must not be null; a null key set means every
		// child is updated.
		HashSet<String> handlerKeys = initRequest.getHandlerKeys();
		while (it.hasNext())
		{
			Map.Entry<String, ZalmerioFileHandler> entry = it.next();
			String key = entry.getKey();
			
			// if this is a specific list of a subset of handlers 
			// requested to be updated
			if (handlerKeys != null && !handlerKeys.contains(key))
			{
				continue;
			}
			
			ZalmerioFileHandler fileHandler = entry.getValue();
			
			// A null commit, a commit that is not a MultiDataCommit, or one with no entry for this
			// key sends the child to the else branch, where it starts with empty files info.
			DataCommit fileHandlerDataCommit = (multiDataCommit != null ? multiDataCommit.getDataCommit(key) : null);
			
			if (fileHandlerDataCommit != null)
			{
				//
				// this commit was obtained from the last stored data commit
				//
				fileHandler.setLastCommit(fileHandlerDataCommit);
				// The per-key commit's data info is cast to ZalmerioFilesInfo, so each stored
				// per-key commit must hold one.
				fileHandler.setFilesInfo((ZalmerioFilesInfo)fileHandlerDataCommit.getDataInfo());
				
				// The child's current main file is updated only when the request asks for it.
				if(initRequest.isInitCurrentMainFile())
				{
					fileHandler.updateCurrentMainFile();
				}
			}
			else
			{
				//
				// the data was never stored for this part yet
				//
				fileHandler.setFilesInfo(fileHandler.getFactory().getFilesInfo());
			}
		}
		
		return true;
	}

	@Override
	public ZalmerioFileReadResponse read(FileHandlerRequest request)
	{
		ZalmerioFileReadResponse response = null;
		// The primary handler is read only if it exists and has files info; otherwise reading
		// moves straight on to the extra keys.
		String key = request.getKey();
		if (key != null)
		{
			// first read default/head file
			ZalmerioFileHandler fileHandler = getFileHandler(key);
			if (fileHandler != null)
			{
				ZalmerioFilesInfo zalmerioFilesInfo = fileHandler.getFilesInfo(); 
				if (zalmerioFilesInfo != null)
				{
					response = fileHandler.read(request);
				}
			}
		}
		
		FilenameFilter extraKeysFilenameFilter = request.getExtraKeysFilenameFilter();
		FilenameFilter filenameFilter          = request.getFilenameFilter();
		// Keys are split on commas without trimming, so "a,b" reads handlers a and b, while "a, b"
		// looks up " b" and skips it if absent.
		String extraKeys = request.getExtraKeys(); // get extra keys to process
		if (extraKeys != null)
		{
			String extraKeysArr [] = extraKeys.split(",");
			for (int i=0;i<extraKeysArr.length; ++i)
			{
				ZalmerioFileHandler fileHandler = getFileHandler(extraKeysArr [i]);
				if (fileHandler != null)
				{
					//
					// use the extra files filename filter if exists
					//
					request.setFilenameFilter(extraKeysFilenameFilter);
					ZalmerioFileReadResponse r = fileHandler.read(request);
					if (r != null)
					{
						if (response == null)
						{
							response = r;
						}
						else
						{
							// Later responses are merged into the first non-null one, which is the
							// object returned.
							response.add(r);
						}
					}
				}
			}
		}
		
		request.setFilenameFilter(filenameFilter);
		
		return response;
	}

	@Override
	public FileHandlerResponse writePersistableData(FileHandlerRequest request)
	{
		FileHandlerResponse response = null;
		String key = request.getKey();
		// A null or unknown key gives an error response and no write.
		if (key == null)
		{
			response = new FileHandlerResponse();
			response.setErrorMessage("No file handler key was supplied in request of " + request.getDirectory());
			return response;
		}
		
		ZalmerioFileHandler fileHandler = fileHandlers.get(key);
		if (fileHandler == null)
		{
			response = new FileHandlerResponse();
			response.setErrorMessage("No file handler found for key " + key + " in request of " + request.getDirectory());
			return response;
		}
		
		return fileHandler.writePersistableData(request);
	}

	@Override
	public DeletionResponse delete(FileHandlerRequest fileHandlerRequest)
	{
		return super.delete(fileHandlerRequest);
	}


	@Override
	protected DataCommit createDataCommit(DataCommit.DataCommitRequest commitRequest)
	{
		Iterator<Map.Entry<String, ZalmerioFileHandler>> it = fileHandlers.entrySet().iterator();

		MultiDataCommit multiDataCommit = null;
		DataCommit dataCommit         = null;
		
		while (it.hasNext())
		{
			Map.Entry<String, ZalmerioFileHandler> entry = it.next();
			String key = entry.getKey();
			ZalmerioFileHandler fileHandler = entry.getValue();
			// Every child builds its own commit from the same request, and only non-null ones are
			// collected under their keys.
			dataCommit = fileHandler.createDataCommit(commitRequest);
			if (dataCommit != null)
			{
				if (multiDataCommit == null)
				{
					multiDataCommit = new MultiDataCommit();
				}
				
				multiDataCommit.addDataCommit(key, dataCommit);
			}
		}

		dataCommit = multiDataCommit;
		// No child produced a commit: a copy of the last commit is reused, or an empty DataCommit
		// when there is none. With two children of which one returns a commit, the result is
		// instead a MultiDataCommit with a single entry.
		if (dataCommit == null)
		{
			//
			// just copy the last data commit, if it
			// is null then create a new one
			//
			if (lastCommit != null)
			{
				dataCommit = lastCommit.copyDataCommit();
			}
			else
			{
				dataCommit = new DataCommit();
			}
		}
		
		// The chosen commit is marked new and stamped with the current time; the children prepare
		// their files info before it is appended to dataCommits, which init assigns only in
		// writable mode.
		dataCommit.setNew();
		dataCommit.setTime(System.currentTimeMillis());

		prepareFilesInfoToCommit();
		dataCommits.addDataCommit(dataCommit);
		
		return dataCommit;
	}
	
	@Override
	protected void prepareFilesInfoToCommit()
	{
		// Each child prepares its own files info so the combined commit reflects all of them.
		Iterator<ZalmerioFileHandler> it = fileHandlers.values().iterator();
		while (it.hasNext())
		{
			ZalmerioFileHandler fileHandler = it.next();
			fileHandler.prepareFilesInfoToCommit();
		}	
	}
	
	@Override
	protected void addUnusedFileName(String fileNameToRemove, FileHandlerRequest request)
	{
		// Only the child named by the request records the file name; a null or unknown key drops
		// it silently.
		String key = request.getKey();
		if (key != null)
		{
			ZalmerioFileHandler fileHandler = fileHandlers.get(key);
			if (fileHandler != null)
			{
				fileHandler.addUnusedFileName(fileNameToRemove, request);
			}
		}
	}
	
	/**
	 * @return the fileHandlers
	 */
	public HashMap<String, ZalmerioFileHandler> getFileHandlers()
	{
		return this.fileHandlers;
	}

	/**
	 * @param fileHandlers the fileHandlers to set
	 */
	public void setFileHandlers(HashMap<String, ZalmerioFileHandler> fileHandlers)
	{
		// Children in a replacement map do not receive commits until updateFileHandlers is called.
		this.fileHandlers = fileHandlers;
	}

}
