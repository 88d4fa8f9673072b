/*
 * A process-wide singleton that keeps every repository found in the repository folder's
 * subfolders, keyed by folder name, plus a root repository whose elements are merged into each
 * lookup result. getInstance builds a new instance whenever a watcher sees the update marker file
 * change; every saving update touches that file, so later callers reload from disk. An update goes
 * either to an object's repository, keyed "type-id", or to the root, and is then saved, or its
 * folder is deleted if it became empty.
 */
package zalmerio.eye.data.aggregate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;

//load, save, update and query data in the dashboard problems repository folder
public class DashboardProblemsRepositoryManager
{
  private static Logger log = Logger.getLogger(DashboardProblemsRepositoryManager.class); 
  
  /**
   * The cached instance, replaced under getInstance's lock.
   */
  private static DashboardProblemsRepositoryManager current = null;
  
  public static final String DASHBOARD_PROBLEMS_REPOSITORY_FOLDER  = Configuration.ZALMERIO_ROOT_PATH + "conf/dashboard/problemsReposiroty";

  protected File repositoryFolder = new File(DASHBOARD_PROBLEMS_REPOSITORY_FOLDER);
  private final String DASHBOARD_PROBLEMS_REPOSITORY_UPDATE_FILE_NAME = "dashboardProblemsRepositoryUpdateFile";
  
  /**
   * An empty marker file; only its modification time carries information, which is whether a
   * change was saved.
   */
  private File dashboardProblemsRepositoryUpdateFile =
        new File(DASHBOARD_PROBLEMS_REPOSITORY_FOLDER,
                 DASHBOARD_PROBLEMS_REPOSITORY_UPDATE_FILE_NAME);
  
  private FileWatcher watcher = new FileWatcher(dashboardProblemsRepositoryUpdateFile);
 
  
  protected final String ROOT_REPOSITORY_ID = "rootRepository";
  
  /**
   * Maps a repository key to its repository; the root is stored here under ROOT_REPOSITORY_ID and
   * is also kept in rootRepository.
   */
  protected HashMap problemsRepositories = new HashMap();
  protected DashboardProblemsRepository rootRepository;
  

  /**
   * Creates the folder and the marker file if they are missing, logging any failure without
   * throwing, and then loads every repository.
   */
  private DashboardProblemsRepositoryManager()
  {
    
    if (!dashboardProblemsRepositoryUpdateFile.exists())
    {
      try
      {
        File dir = new File(DASHBOARD_PROBLEMS_REPOSITORY_FOLDER).getAbsoluteFile();
        if (!dir.exists()) dir.mkdirs();
        dashboardProblemsRepositoryUpdateFile.createNewFile();
      }
      catch (IOException e)
      {
        log.error("Failed to create dashboard problems repository update file "
                       + dashboardProblemsRepositoryUpdateFile,
                  e);
      }
    }
    loadProblemsRepositories();
  }
  
  /**
   * When the marker file has changed, this returns a fresh manager loaded from disk; callers that
   * kept the old instance still see the old data.
   */
  public static synchronized DashboardProblemsRepositoryManager getInstance()
  {
    if(current == null || current.needToReload())
    {
      current = new DashboardProblemsRepositoryManager();
    }
    return current;
  }
  
  private boolean needToReload()
  {
    return watcher.isFileChanged(true);
  }
  
  /**
   * Each subfolder becomes a repository keyed by its name. doSave is false, so loading neither
   * rewrites files nor touches the marker. A folder that fails to load is skipped silently.
   */
  public void loadProblemsRepositories()
  {
    if(!repositoryFolder.exists() && !repositoryFolder.mkdirs())
    {
      log.error("Failed to create dashboard problems repository folder "+repositoryFolder);
      return;
    }
    DashboardProblemsRepository problemsRepository = null;
    File[] files = repositoryFolder.listFiles();
    if(files != null)
    {
      File f = null;
      for(int i = 0; i < files.length; i++)
      {
        f = files[i];
        if(f.isDirectory())
        {
          try
          {
            problemsRepository = new DashboardProblemsRepository();
            problemsRepository.loadProblemsRepository(f);
            updateProblemsRepository(problemsRepository,false);
          }
          catch(Exception e)
          {
            
          }    
        }   
      }
    }
    watcher.setDefaultCheckForChangePeriod();
  }
  
  public void updateProblemsRepository(DashboardProblemsRepository problemsRepository)
  {
    updateProblemsRepository(problemsRepository,true);
  }

  /**
   * With doSave set and an empty repository, this deletes the folder, drops the key, and clears
   * rootRepository if the key is the root's. Otherwise it saves first when doSave is set and
   * registers the repository only if the save worked. The marker is touched after every doSave
   * call, even one that failed.
   */
  public void updateProblemsRepository(DashboardProblemsRepository problemsRepository,
      boolean doSave)
  {
    String key = problemsRepository.getKey();
    File repositoryFileParent = new File(repositoryFolder,key);
    if(doSave && problemsRepository.isEmpty())
    {
      try
      {
        FileUtil.deleteFile(repositoryFileParent);
        problemsRepositories.remove(key);
        if(key.equals(ROOT_REPOSITORY_ID))
        {
          rootRepository = null;
        }
      }
      catch(IOException e)
      {
        log.error("Failed to delete problems repository "+repositoryFileParent,e);
      }
    }
    else
    {
      try
      {
        if(doSave) problemsRepository.saveProblemsRepository(repositoryFileParent);
        problemsRepositories.put(key,problemsRepository); 
        if(key.equals(ROOT_REPOSITORY_ID))
        {
          rootRepository = problemsRepository;
        }
      }
      catch(Exception e)
      {
        log.error("Failed to save problems repository "+repositoryFileParent,e);
      }
    }
    if(doSave)
    {
      dashboardProblemsRepositoryUpdateFile.setLastModified(System.currentTimeMillis());
    }
  }
  
  /**
   * Returns a new repository that holds the object's elements followed by the root elements not
   * equal to any of them. Its key is the object repository's key, or null when the object has
   * none. Without a root, it returns the cached repository itself, or null.
   */
  public DashboardProblemsRepository getDashboardProblemsRepository(DashboardProblemsRepositoryRequest request)
  {
    String type = request.getType();
    String id = request.getId();
    DashboardProblemsRepository response = getDashboardProblemsRepository(type,id);
    if(type.equals("Log"))
    {
     
    }
    if(this.rootRepository != null)
    {
      // Merging into a new repository leaves the cached repository without the root elements.
      DashboardProblemsRepository merged = new DashboardProblemsRepository();
      if(response != null)
      {
        merged.setKey(response.getKey());
        merged.merge(response);
      }
      merged.merge(this.rootRepository);
      response = merged;
    }
    return response;
  }
  
  private DashboardProblemsRepository getDashboardProblemsRepository(String type, String id)
  {
    DashboardProblemsRepository repository = null;
    if(type != null && id != null)
    {
      // Type "Log" with id "a1" gives key "Log-a1", which is also the subfolder name.
      String key = type + "-" +id;
      repository = (DashboardProblemsRepository)
                     problemsRepositories.get(key);
    
    }
    return repository;   
  }
  
  public HashMap getDashboardProblemsRepositories()
  {
    return problemsRepositories;
  }
  
  /**
   * When a type and id are given, only an existing repository for them is updated; if none is
   * cached, nothing happens and nothing is saved. Otherwise the root is the target and is created
   * on demand. The changed repository is then saved and the marker is touched.
   */
  public void updateProblemsRepository(DashboardProblemsRepositoryUpdateRequest updateRequest)
  {
    DashboardProblemsRepository repository = null;
    if(updateRequest.getObjectType() != null && updateRequest.getObjectId() != null)
    {
      repository = getDashboardProblemsRepository(updateRequest.getObjectType(),updateRequest.getObjectId());
    }
    else
    {
      if(rootRepository == null)
      {
        rootRepository = new DashboardProblemsRepository();
        rootRepository.setKey(ROOT_REPOSITORY_ID);
      }
      repository = rootRepository;
    }
    if(repository != null)
    {
      repository.updateProblemsRepository(updateRequest);
      updateProblemsRepository(repository);
    }
  }
  
  /**
   * Fetches the merged repository for one sample log id and throws the result away.
   */
  public static void main(String args[])
  {
   
    DashboardProblemsRepositoryManager manager = getInstance();
    DashboardProblemsRepositoryRequest request = new DashboardProblemsRepositoryRequest();
    request.setType("Log");
    request.setId("messages_1270562695093");
    manager.getDashboardProblemsRepository(request);

  }
}
