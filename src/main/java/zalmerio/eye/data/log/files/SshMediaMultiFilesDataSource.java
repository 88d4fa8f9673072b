/*
 * Provides a multi-file log source whose files live on a remote host, reached through a
 * TelShManager media bound to a TelnetAccount. update() drives the work under a lock: connect()
 * obtains or reuses the media and reads the terminal and listing properties, then initSession()
 * builds the SshFileHandler that child SshMediaFileDataSource instances share along with the
 * media. getFileList0 calls getDirList0 to expand directory patterns into concrete directories and
 * lists each one through updateLocationFileList. It then corrects the lengths of gzip, tar and
 * tar.gz files and merges, de-duplicates, sorts and trims the result. The session, the handler,
 * the media and the permission message in sshMessage are shared state: createDataSource and update
 * push them into children, and dispose() releases them and resets the connection flags.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.DirPaternFilter;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.agent.AgentSshFileHandler;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogFilesSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

/**
 * Implements Status by reporting sshStatus while the media is connected and the media's own status
 * otherwise; failures during connect, listing or child creation are recorded both here and through
 * setFailedStatus.
 */
public class SshMediaMultiFilesDataSource extends MultiFilesDataSource implements Status {
	
   private static final long serialVersionUID = 8723798556270605654L;
   public static final String DOWNLOAD_FILES_ATT = "downloadFiles";
   public static final String AUTO_UPDATE_ATT = "autoUpdate";
	
   // SSH Session properties
   protected int terminalCols;
   /**
    * Both terminal sizes are filled by updateFromSshUtil and passed to createSshhandler each time
    * initSession builds a handler, so they must be read before the first session is initialised.
    */
   protected int terminalRows;
   /**
    * When true, updateLocationFileList derives a narrowed name pattern through
    * getNamePatternForLsCommand, and namePatternInLsCommand is the regular expression replaced by
    * "*" in that pattern.
    */
   protected boolean useNamePatternInLsCommand;
   protected String namePatternInLsCommand;
   
   /**
    * Set by setAccount, setConfiguration or cloneFromDSAccountInfoCache; connect() uses it to look
    * up the media when none was supplied.
    */
   protected TelnetAccount account = null;
   /**
    * Created lazily in connect() from MediaManager when still null; dispose() closes it and clears
    * the reference only if it is connected at that moment.
    */
   protected TelShManager media = null;
   protected String mediaType = null;
   
   /**
    * These three lists hold "true" or "false" strings per accepted location and are read back by
    * location index in getFileList0 to decide which length corrections run on that location's
    * files.
    */
   private ArrayList foundGzipList = new ArrayList();
   private ArrayList foundTarList = new ArrayList();
   private ArrayList foundTarGzipList = new ArrayList();
   
   /**
    * True only while setConfiguration runs, so that an update() arriving during configuration does
    * nothing rather than connecting with a half-built account.
    */
   protected boolean isInitConfiguration = false;
   /**
    * Set after a listing that produced no failed status; while false, update() calls connect()
    * first, and dispose() resets it.
    */
   protected boolean isUpdated = false;
   /**
    * Only fetched from the media when it does not support forwarding; with forwarding it stays
    * null and the handler works without a session.
    */
   protected TelShSession session;
   protected SshFileHandler handler;
   /**
    * Result of the most recent initSession; update() only lists files when it is true and the
    * media has a view mode.
    */
   protected boolean isInitialized = false;
   protected JobStatus sshStatus;
   /**
    * Set after the first empty-location permission check in getFileList0, so that check runs at
    * most once for this instance.
    */
   protected boolean sshMessageHandled = false;
   /**
    * Holds the permission message from getFileList0; when non-null, canRead() returns false,
    * update() turns it into a failed status, and createDataSource marks new children as not
    * dynamic.
    */
   protected String sshMessage = null;
   
   /**
    * The factory creates children by class name; createDataSource relies on them being
    * SshMediaFileDataSource and records a failed status otherwise.
    */
   public SshMediaMultiFilesDataSource() {
      super();
      dataSourceFactory = new SimpleDataSourceFactory("zalmerio.eye.data.log.files.SshMediaFileDataSource");
      sshStatus = new JobStatus();
   }
   
   @Override
   public String getID() {
      return "SshMediaMultiFileDataSource";
   }
   
   @Override
   public String getName() {
      return "Ssh Media Multi File Data Source";
   }
   
   @Override
   protected String getInstanceKey() {
      return SshMediaMultiFilesDataSource.class.getName();
   }
   
   /**
    * The cast means an account that is not a TelnetAccount fails with ClassCastException here
    * rather than later in connect().
    */
   public void setAccount(Account _account) {
      this.account = (TelnetAccount) _account;
   }
   
   public Account getAccount() {
      return account;      
   }

   /**
    * Hands the current account to the media, so setAccount must be called first. Media of any
    * other type is rejected with a logged stack trace and the previous media is kept.
    */
   public void setMedia(Media media) {
      if (media instanceof TelShManager) {
         this.media = (TelShManager) media;
         this.media.setAccount(account);
      } else {
         log.error("Cannot set media if not instanceof TelShManager, media is " + media, new Throwable());
      }
   }
   
   public Media getMedia() {
      return media;
   }
   
   @Override
   protected void connect() {
      if (log.isDebugEnabled()) {
         log.debug("start connect");
      }
      // Clears any failure left from an earlier attempt so the status reflects only this
      // connection attempt.
      clearStatus();
      boolean isConnected = false;
      if (media == null) {
         media = (TelShManager) MediaManager.newInstace().getMediaByAccount(account);
         if (media != null) {
            media.setAccount(account);
         }else{
            log.error("Media was not created successfully", new Throwable());
         }
      }
      if (media != null) {
         // A media that is already connected skips media.connect() and only needs a session, which
         // is covered by the else branch below.
         isConnected = media.isConnected();
         if (!isConnected) {
            if (log.isDebugEnabled()) {
               log.debug("Started media.connect() in connect()");
            }
            isConnected = media.connect();   
            if (log.isDebugEnabled()) {
               log.debug("Finished media.connect() in connect(), isConnected = " + isConnected);
            }
            if (isConnected) {
               // Properties are read before initSession because createSshhandler uses the terminal
               // sizes; connected becomes true only if the session also initialises.
               updateFromSshUtil();
               sshStatus.setCurrentStatus("Finalizing connection");
               isInitialized = initSession();
               if (isInitialized) {
                  this.connected = true;
               }
            }else{
               log.error("Cannot connect to account " + media.getAccount().getAccountName(), new Throwable());
               // Sub-status 2 is passed with the message, so the stored DataStatus carries both;
               // connected stays false and update() logs "couldn't connect".
               setFailedStatus("Failed to connect to account " + media.getAccount().getAccountName(), 2);
            }
         }else {
            // Re-initialises only when no session was set up yet, which lets a shared, already
            // connected media be reused without opening a second handler.
            if (!isInitialized) {
               updateFromSshUtil();
               isInitialized = initSession();
            }
            if (isInitialized) {
               this.connected = true;
            }
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("finish connect, connected=" + connected);
      }
   }
   
   protected void updateFromSshUtil() {
      // Defaults apply when the SSH utility has no value: 5000 columns, 51 rows, no name pattern
      // in the listing, and an empty replacement pattern, which makes getNamePatternForLsCommand
      // return null.
      terminalCols = media.getSshUtil().getPropertyAsInt("terminalCols", 5000);
      terminalRows = media.getSshUtil().getPropertyAsInt("terminalAdminRows", 51);
      useNamePatternInLsCommand = media.getSshUtil().getPropertyAsBoolean("useNamePatternInLsCommand", false);
      namePatternInLsCommand = media.getSshUtil().getProperty("namePatternInLsCommand", "");
      
   }
   
   /**
    * Returns true only when a handler was created and its initSession succeeded; every failure
    * path records a status with sub-status 4 and returns false.
    */
   private boolean initSession() {
      if (log.isDebugEnabled()) {
         log.debug("start initSession");
      }
      clearStatus();
      boolean result = false;
      if (!media.isSupportForward()) {
         session = media.getSession();
      }
      boolean isNeedInitSsh = true;
      
      // The initial true is overwritten: initialisation counts as impossible only when the media
      // has no forwarding and returned no session.
      isNeedInitSsh = (session == null && !media.isSupportForward());
      
      if (isNeedInitSsh) {
         
         // A pool-exhausted media also writes a user-facing message into sshStatus, which
         // getCurrentStatus shows while the media is connected.
         if (media.isPoolExhausted()) {
        	 sshStatus.setFailed(true);
        	 sshStatus.setCurrentStatus("Too many logs are open to the remote machine. Please try again later or contact the administrator");
         }
         
         log.error("Cannot initialize session to account " + media.getAccount().getAccountName() + " when it is null", new Throwable());
         setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
      }else{
         // Any previous handler is disposed before a replacement is built, so a re-initialisation
         // from update() does not leave the old handler open.
         if (handler != null) {
            handler.dispose();
         }
         handler = media.createSshhandler(session, false, terminalCols, terminalRows, 1000);
         try {
            result = handler.initSession(media);
            if (!result) {
               log.error("Failed to initialize session for account " + media.getAccount().getAccountName(), new Throwable());
               setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
            }
         } catch (IOException e) {
            log.error("Failed to initialize offline session", e);
            setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("finish initSession");
      }
      return result;
   }
   
   /**
    * Resolves each location's root path against f and writes the result back into both the name
    * expression and the location. Example: f "/data" with root "logs/app" gives "/data/logs/app";
    * on a system using backslashes the replaceAll turns "\data\logs\app" into "/data/logs/app".
    */
   @Override
   public void setRootDirectory(File f) {
      MultiFileLocationInfo locationInfo = null;
      File dir = null;
      String path = null;
      for (int i=0; locationsInfoList != null && i<locationsInfoList.size(); i++) {
         locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
         if (locationInfo != null) {
            dir = new File(f, locationInfo.getNexpr().getRootPath());
            path = dir.getPath();
            if (path != null) {
               path = path.replaceAll("\\\\", "/");
            }
            locationInfo.getNexpr().setDirectory(path);
            locationInfo.setDir(dir);
            locationsInfoList.set(i, locationInfo);
         }
      }
   }
      
   @Override
   public void setConfiguration(Element elem, LbmRequest lbmRequest) {
      // The flag is raised before super.setConfiguration so update() stays idle for the whole
      // configuration pass, and it is lowered only after the account is resolved.
      isInitConfiguration = true;
      super.setConfiguration(elem, lbmRequest);
      Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
      if (e != null) {
         String id = e.getAttribute("id");
         if (id != null && id.length() > 0) {
            // An id found in the AddressBook wins; a found account of another type is ignored here
            // and falls through to the checks below.
            Account a = AddressBook.getInstance().getAccountById(id);
            if (a != null && a instanceof TelnetAccount) {
               account = (TelnetAccount) a;
            }
         }      
         // The element itself builds an account only when the field is still null, so an account
         // set earlier stays in place when the id lookup fails.
         if (account == null) {
            account = (TelnetAccount) Configurator.createInstance(e);
            account.setConfiguration(e);
         }
         setAccount(account);
      }
      isInitConfiguration = false;
   }

   @Override
   public Element getConfiguration(Document doc) {
      // The account's own configuration element is appended to the inherited one, so
      // setConfiguration can rebuild the account from the element when the id is not in the
      // AddressBook.
      Element elem = super.getConfiguration(doc);
      if (account != null) {
         elem.appendChild(account.getConfiguration(doc));
      }
      return elem;
   }
   
   @Override
   public void dispose() {
      clearStatus();
      if (log.isDebugEnabled()) {
         log.debug("Started dispose");
      }
      // The inherited cleanup runs first, then the handler is disposed, then the session is
      // closed, and finally the media; connected and the other flags are reset last.
      super.dispose();
      if (handler != null) {
         if (log.isDebugEnabled()) {
            log.debug("Started disposing offlineHandler");
         }
         handler.dispose();
         if (log.isDebugEnabled()) {
            log.debug("Finished disposing offlineHandler");
         }
         handler = null;
      }
      if (session != null) {
         try {
            media.closeSession(session);
         } catch (IOException e) {
            log.error("Failed to close offline session", e);
         }
         session = null;
      }
      // A media that is no longer connected keeps its reference, so the next connect() reuses it
      // instead of creating a new one.
      if (media != null) {
         if (media.isConnected()) {
            media.close();      
            media = null;
         }
      }
      isInitialized = false;
      connected = false;
      isUpdated = false;
      if (log.isDebugEnabled()) {
         log.debug("Finished dispose");
      }
   }
    
   @Override
   public void update() throws Exception {
      if (log.isDebugEnabled()) {
         log.debug("start update");
      }
      // The whole update runs under the instance lock, so concurrent callers cannot interleave
      // connect, session re-initialisation and listing.
      synchronized (this) {
         clearStatus();
         if (!isInitConfiguration) {
            if (!isUpdated) {
               connect();               
            }
            if (connected) {
               if (isInitialized && media.hasViewMode()) {
                  boolean isInitSession = true;
                  // The session is rebuilt when it is closed or no longer usable by the media, or,
                  // for a forwarding media, when the handler cannot be used.
                  if ((session != null && (!session.isOpen() || !media.isSessionCanBeUsed(session))) ||
                        (media.isSupportForward() && !handler.canBeUsed())) {
                     isInitSession = initSession();
                     if (isInitSession) {
                        DataSource ds = null;
                        // A successful re-initialisation replaces the handler, so every existing
                        // SshMediaFileDataSource child receives the new handler and the media;
                        // otherwise children would keep a disposed handler.
                        for (int i=0; i<manager.getDataSourceCount(); i++) {
                           ds = manager.getDataSourceAt(i);
                           if (ds instanceof SshMediaFileDataSource) {
                              ((SshMediaFileDataSource)ds).setOfflineHandler(handler);
                              ((SshMediaFileDataSource)ds).setMedia(media);
                           }
                        }
                     }
                  }
                  // Listing proceeds only with a session or a forwarding media, and only if the
                  // re-initialisation above did not fail.
                  if (session != null || media.isSupportForward()) {
                     if (isInitSession) {
                        sshStatus.setCurrentStatus("Processing files list");
                        populateFileList();

                        // The permission message found during listing becomes a failed status with
                        // sub-status 3, which in turn keeps isUpdated false so the next update()
                        // calls connect() again.
                        String msg = sshMessage;
                        if (msg != null) {
                           setFailedStatus(msg, 3);
                        }
                        
                        if (getStatus() == null || !getStatus().isFailed()) {
                           isUpdated = true;
                        }
                     }
                  }
               }else {
                  // This branch covers a connection without an initialised session or without a
                  // view mode; the first two messages use -1, so the DataStatus is built without a
                  // sub-status.
                  if ( !media.isHasLessCommand()) {
                     if(media.isOsTypeSupported()){
                        setFailedStatus("ZalmeRio was unable to detect the LESS program on the host. Please consider using ZalmeRio's LogAway agent or contact ZalmeRio support", -1);
                     }else{
                        setFailedStatus("Online mode is not supported when working against a Windows machine. Please contact ZalmeRio support",-1);
                     }
                  }else if (isUpdated || !isInitialized) {
                     // Reached only when a previous update succeeded or the session was never
                     // initialised; a pool-exhausted media gets a failed status, and otherwise
                     // only sshStatus records the failure.
                     if (media.isPoolExhausted()) {
                   	    sshStatus.setFailed(true);
                   	    setFailedStatus("Too many logs are open to the remote machine. Please try again later or contact the administrator", -1);
                     }else {
                        log.error("Cannot update when not connected to account " + media.getAccount().getAccountName(), new Throwable());
                        sshStatus.setFailed(true);
                        sshStatus.setCurrentStatus("Cannot connect to account: " + media.getAccount().getAccountName());
                     }
                  }
               }
            } else {
               sshStatus.setFailed(true);
               log.error("couldn't connect");
            }
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("finish update");
      }
   }

   @Override
   protected FileDataSource createDataSource(File f) throws Exception {
      clearStatus();
      // Each child created here shares this source's handler and media rather than opening its own
      // connection.
      FileDataSource fds = super.createDataSource(f);
      if (fds instanceof SshMediaFileDataSource) {
         // An AgentSshFileHandler is allowed to proxy only when dataViewMode is 7; handlers of
         // other types and other view modes are left unchanged.
         if ((handler instanceof AgentSshFileHandler) && (this.dataViewMode == 7)) {
            handler.setProxyAllowed(true);
         }
         ((SshMediaFileDataSource) fds).setOfflineHandler(handler);
         // Once a permission message exists, new children are marked non-dynamic.
         if (sshMessage != null) {
            ((SshMediaFileDataSource) fds).setDynamicFile(false);
         }
      
         ((SshMediaFileDataSource) fds).setMedia(media);         
      }else {
         log.error("FileDataSource is not instanceof SshMediaFileDataSource", new Throwable());
         setFailedStatus("An error occurred, please try again", 5);
      }
      return fds;
   }

   @Override
   protected ArrayList getDirList0() {
      if (log.isDebugEnabled()) {
         log.debug("start getDirList0");
      }
      // Without a connection an empty list is returned, so getFileList0 finds no locations and
      // returns an empty array.
      if (!connected) {
         return new ArrayList();
      }
      ArrayList acceptDir = null;
      ArrayList dirsToScan = null;
      ArrayList fullDirsList = new ArrayList();
      MultiFileLocationInfo locationInfo = null , _locationInfo = null;
      NameExpression expr = null;
      File tempDir = null;
      DirPaternFilter dfl = null;
      XFileInfo[] info = null;
      List list = null;
      
      for (int index=0; locationsInfoList != null && index<locationsInfoList.size(); index++) {
         locationInfo = (MultiFileLocationInfo) locationsInfoList.get(index);
         expr = locationInfo.getNexpr();
         dfl = new DirPaternFilter(expr);
         if (log.isDebugEnabled()) {
            log.debug("Getting directories for path " + expr.getDirectory());
         }
         // Only locations with a directory pattern are expanded here; a plain location is passed
         // through unchanged in the else branch.
         if (expr.isDirPatten()) {
            dirsToScan = new ArrayList();
            int lastIndex = 0;
            int last = 0;
            dirsToScan.add(new MediaFile(expr.getRootPath()));
            // The loop bound is re-read on each pass, so directories appended during the pass are
            // listed too, giving a breadth-first walk. Example: if root "/logs" yields accepted
            // entries "a" and "b", the list grows to three and "a" and "b" are then listed.
            for (int t=last; t<dirsToScan.size(); t++) {
               last = lastIndex;
               lastIndex = dirsToScan.size();
               tempDir = (File) dirsToScan.get(t);
               if (log.isDebugEnabled()) {
                  log.debug("Checking directory " + getUnixStylePath(tempDir));
               }
               // Each directory costs one remote listing; an empty or null reply adds nothing and
               // the walk continues with the next queued entry.
               info = media.getDirList(getUnixStylePath(tempDir));
               if (info != null && info.length > 0) {
                  list = new ArrayList();
                  MediaFile f = null;
                  for (int i = 0; i < info.length; i++) {
                     // Each remote entry becomes a MediaFile carrying type, size and modification
                     // time so that DirPaternFilter can decide on it.
                     f = new MediaFile(info[i].getDirectory(), info[i].getName());
                     f.setIsDirectory(info[i].isDirectory());
                     f.setLength(info[i].getSize());
                     f.setLastModified(info[i].getLastupdate());
                     if (dfl.accept(f)) {
                        list.add(f);
                     }
                  }
                  dirsToScan.addAll(list);
               }
            }
            // Since the root is always queued, this block runs for every patterned location; the
            // root itself appears in the final list only if the filter accepts it.
            if (dirsToScan != null && dirsToScan.size() > 0) {
               acceptDir = new ArrayList();               
               File f = null;
               dfl = new DirPaternFilter(expr);
               for (int i=0; i<dirsToScan.size(); i++) {
                  f = (File)dirsToScan.get(i);
                  if (dfl.accept(f)) {
                     if (log.isDebugEnabled()) {
                        log.debug("Adding directory " + f.getPath());
                     }
                     acceptDir.add(f);
                  }
               }
               // The location is cloned so the configured locationsInfoList keeps its pattern
               // form; the clone carries the concrete directory list and the root as its
               // directory.
               _locationInfo = (MultiFileLocationInfo) locationInfo.clone();
               _locationInfo.setMultiDirsList(acceptDir);
               _locationInfo.setDir(new File(locationInfo.getNexpr().getRootPath()));
               fullDirsList.add(_locationInfo);
            }
         }else{
            fullDirsList.add(locationInfo);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("finish getDirList0, size=" + fullDirsList.size());
      }
      return fullDirsList;
   }
   
   @Override
   protected File[] getFileList0() {
      if (log.isDebugEnabled()) {
         log.debug("start getFileList0");
      }
      
      if (!connected) {
         return new File[0];
      }
      
      // The expanded locations from getDirList0 drive both phases below: phase one lists files per
      // location, and phase two merges the per-location lists.
      ArrayList locationsList = getDirList0();
      
      HashMap filesMap = new HashMap();
      // Maps each name expression to the positional index used both for the flag lists and for
      // setLocationClsIndx on its files.
      HashMap locationIndxMap =  new HashMap();
      int locationIndx = 0;
      boolean foundGzip = false;
      boolean foundTar = false;
      boolean foundTarGzip = false;
      boolean locationErrorFound = false;
      ArrayList fileList = null;
      
      NameExpression nexpr = null;
      MultiFileLocationInfo locationInfo = null;
      UpdateLocationFilesListWrapper wrapper = null;
      String errorMsg = "";
      
      for (int i = 0; locationsList!= null && i < locationsList.size(); i++) {
         locationInfo = (MultiFileLocationInfo)locationsList.get(i);
         if (log.isDebugEnabled()) {
            log.debug("Checking files in directory  " + getUnixStylePath(locationInfo.getDir()));
         }
         
         // For expressions of dynamic type 4, once offlineFilesList has entries that list is
         // reused as the files without any remote listing.
         if (locationInfo.getNexpr().getLogDynamicType() == 4 && 
               offlineFilesList.size() != 0) {
            filesMap.put(locationInfo.getNexpr(), offlineFilesList);
            locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
            locationIndx++;
         } else {
            fileList = new ArrayList();
            // A patterned location lists every directory into one shared fileList, and each
            // found-flag can only turn true across its directories.
            if (locationInfo.getMultiDirsList().size()>0) {
               boolean hasAtLeastOneGoodWrapper = false, hasAtLeastOneWrapperWithNoError = false;

               List l = locationInfo.getMultiDirsList();

               String path = null;

               for (int j=0; j<l.size(); j++) {
                  path = ((MediaFile)l.get(j)).getPath();
                  wrapper = updateLocationFileList(i, path, locationInfo.getNexpr(), locationInfo.getLogfilt(), fileList);
                  if (wrapper != null) {
                     if (!hasAtLeastOneGoodWrapper) {
                        if (wrapper.errorMessage == null) {
                           hasAtLeastOneGoodWrapper = true;
                        }
                     }

                     if (!hasAtLeastOneWrapperWithNoError) {
                        if (!wrapper.isError) {
                           hasAtLeastOneWrapperWithNoError = true;
                        }
                     }

                     if (!foundGzip) {
                        foundGzip = wrapper.foundGzip;
                     }
                     if (!foundTar) {
                        foundTar = wrapper.foundTar;
                     }
                     if (!foundTarGzip) {
                        foundTarGzip = wrapper.foundTarGzip;
                     }

                     if (wrapper.errorMessage != null) {
                        errorMsg = errorMsg + wrapper.errorMessage;
                     }
                  }
               }

               // Example: two directories that exist but are empty each return "No files available
               // in path ..." with isError false, so no good wrapper exists, errorMsg holds both
               // messages, yet locationErrorFound stays false.
               if (!hasAtLeastOneGoodWrapper) {
                  //leave the error message in the wrapper
                  wrapper = new UpdateLocationFilesListWrapper();
                  wrapper.errorMessage = errorMsg; 
               }else{
                  //we found at least one good wrapper - use the 
                  //wrapper and not the error message because there were 
                  //some error messages created and concatenated to errorMsg
                  if (wrapper != null) {
                     wrapper.errorMessage = null;
                     wrapper.isError = false;
                  }
               }
               
               // A location counts as erroneous only when every directory reported isError, which
               // updateLocationFileList sets only for missing or unreadable directories.
               if (!hasAtLeastOneWrapperWithNoError) {
                  locationErrorFound = true;
               }
            } else {
               String path = locationInfo.getNexpr().getRootPath();
               wrapper = updateLocationFileList(i, path, locationInfo.getNexpr(), locationInfo.getLogfilt(), fileList);
               if (wrapper != null) {
                  if (wrapper.isError) {
                     locationErrorFound = true;
                  }
                  foundGzip = wrapper.foundGzip;
                  foundTar = wrapper.foundTar;
                  foundTarGzip = wrapper.foundTarGzip;
               }
            }
            
            if (wrapper.errorMessage == null) {
               // The flag lists are positional and inserted at locationIndx, the same index the
               // files are read back with.
               foundGzipList.add(locationIndx, Boolean.toString(foundGzip));
               foundTarGzipList.add(locationIndx, Boolean.toString(foundTarGzip));
               foundTarList.add(locationIndx, Boolean.toString(foundTar));
               filesMap.put(locationInfo.getNexpr(), fileList); 
               locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
               locationIndx++;
            }else{
               // A failed location is left out of both maps and indices, so it contributes no
               // files, and the accumulated text becomes the failure message in sshStatus.
               errorMsg = errorMsg + wrapper.errorMessage;
               sshStatus.setFailed(true);
               sshStatus.setCurrentStatus(errorMsg);
            }
         }
      }
      ArrayList allFiles = new ArrayList();
      Set entries = filesMap.entrySet();
      Iterator it = entries.iterator();
      Map.Entry entry = null;
      ArrayList _fileList = null;
      int indx = 0;
      HashSet filesExists = new HashSet();
      String sourcePattern = null, prefixDir = null;
      boolean isUseRootPath = false;
      int filesIndx = -1;
      String foundGzipStr = null, foundTarGzipStr = null, foundTarStr = null;
                  
      // HashMap order is arbitrary, so the order of files here does not matter; when there is more
      // than one file, the sort by dateCompare below sets the final order.
      while (it.hasNext()) {
         entry = (Map.Entry) it.next();
         nexpr = (NameExpression) entry.getKey();
         sourcePattern = nexpr != null ? nexpr.getSourcePattern() : null;
         // Names are prefixed when the location is a directory pattern or there are several
         // locations. The common prefix is used when one is known, else the root path; example:
         // root "/var/log" gives files named relative to "/var/log".
         isUseRootPath = nexpr != null && 
         (nexpr.isDirPatten() || (locationsList != null && locationsList.size()>1));
         prefixDir = isUseRootPath && commonDirPreffix != null ? commonDirPreffix : "";
         if (isUseRootPath && (prefixDir == null || prefixDir.length() == 0)) {
            prefixDir = nexpr.getRootPath();
         }
         
         filesIndx = locationIndxMap.containsKey(nexpr) ? ((Integer)locationIndxMap.get(nexpr)).intValue() : -1;
         _fileList = (ArrayList) entry.getValue();
         // Each correction runs only when that location's flag is "true" and the list has an entry
         // at its index.
         if (foundGzipList != null && foundGzipList.size() > filesIndx) {
            foundGzipStr = (String) foundGzipList.get(filesIndx);
            if (foundGzipStr != null && foundGzipStr.equals("true")) {
               updateGzipLength(_fileList);
            }
         }
         if (foundTarGzipList != null && foundTarGzipList.size() > filesIndx) {
            foundTarGzipStr = (String) foundTarGzipList.get(filesIndx);
            if (foundTarGzipStr != null && foundTarGzipStr.equals("true")) {
               updateTarGzipLength(_fileList);
            }
         }
         if (foundTarList != null && foundTarList.size() > filesIndx) {
            foundTarStr = (String) foundTarList.get(filesIndx);
            if (foundTarStr != null && foundTarStr.equals("true")) {
               updateTarLength(_fileList);
            }
         }
         
         // A location with no files triggers one permission check on its directory; a missing or
         // unreadable directory sets sshMessage, which update() and canRead() then report.
         if (_fileList.size() <= 0) {
            String path = new MediaFile(nexpr.getDirectory()).getPath();
            try {
               if (!sshMessageHandled) {
                  SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(path, true, true, false);
                  SSHFilePermissionsResult result = media.checkDirectoryPermissions(request);
                  if (result != null && (!result.exists() || !result.canRead())) {
                     sshMessage = result.getMessage() + "\n";
                  }
                  
                  if (sshMessage != null) {
                     log.error("Missing read permissions for directory " + path, new Throwable());
                  }
                  sshMessageHandled = true;
               }
            } catch (Exception e) {
               log.error("Failed to check read permissions for directory " + path, e);
            }
         }
         MediaFile f = null;
         for (int k = 0; k < _fileList.size(); k++) {
            f = (MediaFile)_fileList.get(k);
            // Files are de-duplicated by path across locations: the first location to supply a
            // path keeps it, and indx stays equal to its position in allFiles.
            if (!filesExists.contains(f.getPath())) {
               if (isUseRootPath) {
                  f.setPrefixDir(prefixDir);
                  f.updateName();
               }
               allFiles.add(f);
               if (f.getLogDynamicType() == 4) {
                  offlineFilesList.add(allFiles.get(indx));
               }
               f.setLocationClsIndx(filesIndx);
               filesExists.add(f.getPath());
               indx ++;
            }
            
            // The source type is resolved for every listed file that has a source pattern,
            // including a path already taken from an earlier location.
            if (nexpr != null && sourcePattern != null && sourcePattern.length() > 0) {
               String sourceType = nexpr.getFileSourceType(f);
               if (sourceType != null) {
                  f.setSourceType(sourceType);
               }
            }               
         }
      }
      
      if (allFiles.size() > 1) {
         Collections.sort(allFiles, dateCompare);
         // Trimming runs only when there are more files than filesLimit or excludeLast, and
         // filterFilesByFilesLimit works on the list already sorted by date.
         if (fileFilterConfiguration != null && 
               ((fileFilterConfiguration.getFilesLimit() > 0 && allFiles.size() > fileFilterConfiguration.getFilesLimit()) ||
                  (fileFilterConfiguration.getExcludeLast() > 0 && allFiles.size() > fileFilterConfiguration.getExcludeLast())) ) {
            allFiles = filterFilesByFilesLimit(allFiles);
         }        
      }
      
      if (log.isDebugEnabled()) {
         log.debug("finish getFileList0, size=" + allFiles.size());
      }
      
      if (allFiles.size() == 0) {
         // All locations are marked empty only when no location failed with an isError result, so
         // a permission failure is not reported as an empty location.
         if (!locationErrorFound) {
            setAllLocationsEmpty(true);
         }
      }
      
      return (File[]) allFiles.toArray(new File[allFiles.size()]);
   }
   
   /**
    * Appends accepted, non-empty files under path to fileList and returns a wrapper with
    * found-flags and an error. A null reply from media.getFileList returns a wrapper with no error
    * and adds nothing.
    */
   protected UpdateLocationFilesListWrapper updateLocationFileList(int index, String path, NameExpression nexp, LogFileFilter logFileFilter, ArrayList fileList) {
      if (log.isDebugEnabled()) {
         log.debug("start updateLocationFileList of path " + path);
      }
      UpdateLocationFilesListWrapper wrapper = new UpdateLocationFilesListWrapper();
      MediaFile tmp = null;
      XFileInfo[] info = null;
      XFileInfo currFile = null;
      String namePattern = null;
      
      // A null pattern, which is also the default, leaves the listing unnarrowed; the name filter
      // below still applies to every file.
      if (useNamePatternInLsCommand) {
         namePattern = getNamePatternForLsCommand(nexp.getZalmerioNamePatternsStr());
      }
         
      info = media.getFileList(path, namePattern);
      if (info != null) {
         // An empty listing is checked for permissions first; only a missing or unreadable
         // directory sets isError, otherwise the message just reports no files.
         if (info.length == 0) {
            //First check if there were read permission constraints
            SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(path, true, true, false);
            SSHFilePermissionsResult result = media.checkDirectoryPermissions(request);
            if (result != null && (!result.exists() || !result.canRead())) {
               wrapper.errorMessage = result.getMessage() + "\n";
               wrapper.isError = true;
            }
            if (wrapper.errorMessage == null || wrapper.errorMessage.length() == 0) {
               wrapper.errorMessage =  "No files available in path " + path;
            }
         }
         
         for (int k = 0; k < info.length; k++) {
            currFile = info[k];
            // Zero-length files are skipped before filtering, so an empty log never reaches
            // fileList.
            if (currFile.getSize() != 0) {
               if (log.isDebugEnabled()) {
                  log.debug("Checking file " + currFile.getDirectory() + currFile.getName());
               }
               tmp = new MediaFile(currFile.getDirectory(), currFile.getName());
               tmp.setIsDirectory(false);
               tmp.setLength(currFile.getSize());
               tmp.setLastModified(currFile.getLastupdate());
               tmp.setLogDynamicType(nexp.getLogDynamicType());
               
               if (logFileFilter.accept(tmp)) { // add file only if it matches the file pattern as well
                  
                  if (log.isDebugEnabled()) {
                     log.debug("Adding file " + currFile.getDirectory() + currFile.getName());
                  }
                  fileList.add(tmp);
                  // A name that both isGzip and isTar accept sets all three flags; each length
                  // correction later selects only its own combination, so no file is corrected
                  // twice.
                  if (media.getSshUtil().isGzip(currFile.getName())) {
                     wrapper.foundGzip = true;
                     if (media.getSshUtil().isTar(currFile.getName())) {
                        wrapper.foundTarGzip = true;
                     }
                  }
                  if (media.getSshUtil().isTar(currFile.getName())) {
                     wrapper.foundTar = true;
                  }
               } else {
                  if (log.isDebugEnabled()) {
                     log.debug("File " + tmp.getAbsolutePath() + " was not accepted by the log filter");
                  }
               }
            }
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("finish updateLocationFileList of path " + path);
      }
      
      return wrapper;
   }
   
   /**
    * Returns null, meaning no narrowing, unless a replacement pattern is configured and the name
    * pattern contains "{". Matches of the configured regular expression become "*"; for example
    * "\{date\}" turns "app_{date}.log" into "app_*.log", and an invalid expression also yields
    * null.
    */
   protected String getNamePatternForLsCommand(String namePattern) {
      String result = namePattern;
      if (namePatternInLsCommand != null && namePatternInLsCommand.length() > 0) {
         if (result != null && result.indexOf("{") != -1) {
            try {
               if (log.isDebugEnabled()) {
                  log.debug("trying to update name pattern " + result + " for ls command");               
               }
               result = result.replaceAll(namePatternInLsCommand, "*");
               if (log.isDebugEnabled()) {
                  log.debug("new name pattern is " + result + " for ls command");               
               }
            } catch (Exception e) {
               log.error("Failed to prepare file name pattern " + result + " for getFileList", e);
               result = null;
            }
         }else{
            result = null;
         }
      }else{
         result = null;
      }
      return result;
   }

   /**
    * Per-directory result of updateLocationFileList: a null errorMessage means files were found;
    * isError is set only for a missing or unreadable directory; the flags record which archive
    * kinds were accepted.
    */
   class UpdateLocationFilesListWrapper {
      String errorMessage = null;
      boolean isError = false;
      boolean foundGzip = false;
      boolean foundTarGzip = false;
      boolean foundTar = false;
   }

   /**
    * Line updates are reported as off, and the setter below ignores its argument so the value
    * cannot change.
    */
   @Override
   public boolean isUpdateLines() {
      return false;
   }
   
   @Override
   public void setUpdateLines(boolean updateLines) {
      //do nothing      
   }   

   /**
    * Corrects lengths of gzip files that are not tar archives with one remote call for all of
    * them, using the uncompressed length reported for each matching path.
    */
   private void updateGzipLength(ArrayList fileList) {
      if (log.isDebugEnabled()) {
         log.debug("start updateGzipLength");
      }
      ArrayList gzipFileList = new ArrayList();
      MediaFile tmp = null;
      StringBuffer buffer = new StringBuffer("");
      int index = 0;
      ListIterator iterator = fileList.listIterator(); 
      String suffixlessPath = null;
      ArrayList gzipDatas = null;
      TelShManager.GZipData data = null;
      long uncompressedLength = 0l;
      
      while (iterator.hasNext()) {        
         tmp = (MediaFile) iterator.next();
         if (!media.getSshUtil().isTar(tmp.getPath()) && media.getSshUtil().isGzip(tmp.getPath())) {
            // Paths are joined with the literal token "XPLG_SPACE" after each one, and
            // getGzipDatas receives the joined string together with the file count.
            buffer.append(tmp.getPath());
            buffer.append("XPLG_SPACE");
            // index follows the iterator's position, so fileList.get(index) is the same element as
            // tmp.
            gzipFileList.add(fileList.get(index));
            if (log.isDebugEnabled()) {
               log.debug("added file " + tmp.getPath() + " to gzip files list");
            }
         }
         index++;
      }
      index = 0;
      if (buffer.toString().length() > 0) {
         if (log.isDebugEnabled()) {
            log.debug("start media.getGzipDatas of " + buffer.toString());
         }
         gzipDatas = media.getGzipDatas(buffer.toString(), gzipFileList.size());
         if (log.isDebugEnabled()) {
            log.debug("finish media.getGzipDatas of " + buffer.toString());
         }
         if (gzipDatas != null) {
         for (int i=0; i<gzipFileList.size(); i++) {
            data = null;
            tmp = (MediaFile) gzipFileList.get(i);
            suffixlessPath = tmp.getPath();
            // The path is cut at its first ".gz" to compare with the uncompressed path, e.g.
            // "/logs/a.log.gz" becomes "/logs/a.log"; files with no matching entry keep their
            // compressed length.
            suffixlessPath = suffixlessPath.substring(0, suffixlessPath.indexOf(".gz"));
            index = 0;
            // A linear search over all returned entries runs per file; data stays null when none
            // matches.
            while (index++ < gzipDatas.size()) {
               data = (TelShManager.GZipData) gzipDatas.get(index - 1);
               if (data.getUncompressedPath().compareTo(suffixlessPath) == 0) {
                  break;
               }
               data = null;
            }
            if (data != null) {
               uncompressedLength = data.getUncompressedLength();
               tmp.setLength(uncompressedLength);
            }
         }
         }
      }
      
      
      if (log.isDebugEnabled()) {
         log.debug("finish updateGzipLength");
      }
   }
   
   /**
    * Tar archives that are not gzipped get their lengths through one media.getTarLength call per
    * file; a result below zero leaves the listed length unchanged.
    */
   private void updateTarLength(ArrayList fileList) {
      if (log.isDebugEnabled()) {
         log.debug("start updateTarLength");
      }
      ArrayList tarFileList = new ArrayList();
      MediaFile tmp = null;
      int index = 0;
      long uncompressedLength = 0l;
      ListIterator iterator = fileList.listIterator();
      while (iterator.hasNext()) {
         tmp = (MediaFile) iterator.next();
         if (media.getSshUtil().isTar(tmp.getName()) && !media.getSshUtil().isGzip(tmp.getName())) {
            tarFileList.add(fileList.get(index));
         }
         index++;
      }      
      for (int i=0; i<tarFileList.size(); i++) {
         tmp = (MediaFile) tarFileList.get(i);
         uncompressedLength = media.getTarLength(tmp);
         if (uncompressedLength > -1) {
            tmp.setLength(uncompressedLength);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("finish updateTarLength");
      }
   }
   
   /**
    * Gzipped tar archives get their lengths through one media.getTarGzipLength call per file; a
    * result below zero leaves the listed length unchanged.
    */
   private void updateTarGzipLength(ArrayList fileList) {
      if (log.isDebugEnabled()) {
         log.debug("start updateTarGzipLength");
      }
      ArrayList tarGzipFileList = new ArrayList();
      MediaFile tmp = null;
      int index = 0;
      long uncompressedLength = 0l;
      ListIterator iterator = fileList.listIterator();
      while (iterator.hasNext()) {
         tmp = (MediaFile) iterator.next();
         if (media.getSshUtil().isTar(tmp.getName()) && media.getSshUtil().isGzip(tmp.getName())) {
            tarGzipFileList.add(fileList.get(index));
         }
         index++;
      }      
      for (int i=0; i<tarGzipFileList.size(); i++) {
         tmp = (MediaFile) tarGzipFileList.get(i);
         uncompressedLength = media.getTarGzipLength(tmp);
         if (uncompressedLength > -1) {
            tmp.setLength(uncompressedLength);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("finish updateTarGzipLength");
      }
   }

   @Override
   public void updateDataSourceFileRef(File[] list) {
      int index = -1;
      DataSourceWrapper wrapper = null;
      FileDataSource fds = null;
      
      for (int i=0; i<list.length; i++) {
         // Children are found by the file's name as key; names with no matching child are skipped,
         // and matched children are assumed to be SshMediaFileDataSource.
         index = manager.getDataSourceIndexByKey(list[i].getName());
         if (index >= 0) {
            wrapper = manager.getDataSourceWrapperAt(index);
            fds = (FileDataSource) wrapper.getDataSource();
            ((SshMediaFileDataSource) fds).setFileRef(list[i]);
         }
      }
   }
   
   // Converts the path to forward slashes and makes it absolute unless it starts with '~' or '.'
   private String getUnixStylePath(File dir) {
      String path = null;
      if (dir != null) {
         // Example: a File from "var\log" becomes "var/log" here and "/var/log" below, "~/logs"
         // and "./logs" keep their form, and a null dir returns null.
         path = dir.getPath().replaceAll("\\\\", "/");
         if (!path.startsWith("/") && 
               !path.startsWith("~") && 
               !path.startsWith(".")) {
            path = "/" + path;
         }
      }
      return path;
   }
   
   @Override
   public String getCurrentStatus() {
      // While connected, the listing progress in sshStatus is shown; before that, the media
      // reports its own connection progress, and without a media there is nothing to report.
      if (media != null) {
         if(media.isConnected()){
            return sshStatus.getCurrentStatus();
         } else{
            return media.getCurrentStatus();
         }
      } else {   
         return null;
      }
   }
   
   @Override
   public String[] getAllStatus() {
      // No status history is kept, so callers receive null rather than an empty array.
      return null;
   }
   
   protected void setFailedStatus(String message, int subStatus){
      if (log.isDebugEnabled()) {
         log.debug("setFailedStatus: " + message);
      }
      // A negative subStatus, as passed by the view-mode and pool messages in update(), builds a
      // DataStatus without a sub-status; e.g. setFailedStatus(msg, 4) stores DataStatus(2, msg,
      // 4).
      if(subStatus > -1){
         setStatus(new DataStatus(2, message, subStatus));
      }
      else {
         setStatus(new DataStatus(2, message));
      }
   }
   
   @Override
   public boolean canRead() {
      // Becomes false once getFileList0 has stored a permission message for an empty location.
      return sshMessage == null;
   }
   
   /**
    * Returns the live status object, so callers see later updates to it without calling again.
    */
   public JobStatus getSshStatus() {
      return sshStatus;
   }
   
   @Override
   public boolean isClosed() {
      return isClosed;
   }
   
   @Override
   public void cloneFromDSAccountInfoCache(MultiFilesDataSource result, LogManagerInfoCache infoCache, LogFilesSourceInfoCache dsInfo) {
      String accId = dsInfo.getAccountId();
      if (accId != null && accId.length() > 0) {
         Account acc = AddressBook.getInstance().getAccountById(accId);
         ((SshMediaMultiFilesDataSource) result).account = (TelnetAccount) acc;
      }else {
         ((SshMediaMultiFilesDataSource) result).account = null;
      }
   }
   
   @Override
   protected void updateLogDataSourceInfoCache(LogManagerInfoCache logInfo, LogFilesSourceInfoCache dsInfo) {
      super.updateLogDataSourceInfoCache(logInfo, dsInfo);
      Account acc = getAccount();
      dsInfo.setAccountId(acc == null ? null : acc.getId());
   }      
}
