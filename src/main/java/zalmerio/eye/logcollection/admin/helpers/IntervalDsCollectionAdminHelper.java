/*
 * Extends the data-source helpers with ones for interval sources, whose data is fetched by a
 * pumper manager, plus a routine that reconciles local download directories when an adapter's
 * locations change. getIntervalDataSource finds the interval source either directly or inside an
 * XML element or multi-log source; most helpers then go to its pumper and, when that is a
 * TimedPumperManager, read or set its interval and source locations. Without an interval source or
 * a timed pumper, getters return a default (-1, an empty string, an empty list, null or false) and
 * setters do nothing. updateLocationsChanges compares an old and a new adapter and deletes or
 * renames directories on disk to match.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.PumperManager;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;
import zalmerio.eye.util.FileUtil;

public class IntervalDsCollectionAdminHelper extends DsColAdapterAdminHelper{
    /**
     * Hides the inherited static log field, so unqualified log references in this class use this
     * logger.
     */
    protected static Logger log = Logger.getLogger(IntervalAdminHelper.class);
    /**
     * Looks in three places, in order: the linear data source itself, the inner source of an
     * XMLElementDataSource, and the online source of a MultiLogDataSource. Null when none of these
     * is an interval source.
     */
    public final static IntervalDataSource getIntervalDataSource(CollectionAdapter ca){
       DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
       if(dsca!=null){
          DataSourceLocationInfo dsci = dsca.getDsLocationInfo();
          if(dsci!=null){
              DataSource ds = dsci.getLds();
              if(ds!=null&&ds instanceof IntervalDataSource)       
                  return (IntervalDataSource)ds;
              if(ds!=null&&ds instanceof XMLElementDataSource){
                  DataSource dsx = ((XMLElementDataSource)ds).getDataSource();
                  if(dsx!=null&&dsx instanceof IntervalDataSource)
                      return (IntervalDataSource)dsx;
              }else if(ds!=null&&ds instanceof MultiLogDataSource){
                  DataSource dsx = ((MultiLogDataSource)ds).getOnlineDataSource();
                  if(dsx instanceof IntervalDataSource)
                    return (IntervalDataSource)dsx;            
                  
              }
          }
       }
       return null; 
    }
    /**
     * Returns -1 without a timed pumper. The interval is divided by 1000 and then 60 only when it
     * is positive and minutes are asked for; for example 300000 becomes 5, and integer division
     * drops remainders, so 90000 becomes 1.
     */
    public static long getIntervalRefresh(CollectionAdapter ca,boolean transformToMinute){
        IntervalDataSource ds = getIntervalDataSource(ca);
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper instanceof TimedPumperManager){
               long result = ((TimedPumperManager)pumper).getInterval();
               if(result>0&&transformToMinute)
                  result = result/1000/60;// in minutes
               return result;                  
           }
        }
        return -1;
    }
    public static String getSourceLocation(CollectionAdapter ca){
        IntervalDataSource ds = getIntervalDataSource(ca);
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper instanceof TimedPumperManager){
              return ((TimedPumperManager)pumper).getSourceLocation();
           }
        }   
        return "";
    }
    /**
     * Falls back to a new empty list when there is no timed pumper.
     */
    public static ArrayList getSourceDirLocationList(CollectionAdapter ca){
        IntervalDataSource ds = getIntervalDataSource(ca);
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper instanceof TimedPumperManager){
              return ((TimedPumperManager)pumper).getSourceDirLocationList();
           }
        }   
        return new ArrayList();        
    }
    public static void setSourceDirLocationList(CollectionAdapter ca,ArrayList directoryList){
        IntervalDataSource ds = getIntervalDataSource(ca);
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper instanceof TimedPumperManager){
              ((TimedPumperManager)pumper).setSourceDirLocationList(directoryList);
           }
        }
    }    
    /**
     * Returns a new list with the timed pumper's source directory entries in the same order, so
     * changing it does not change the list held by the pumper; it stays empty otherwise.
     */
    public static ArrayList getNexprList(CollectionAdapter ca){
        ArrayList nexprList = new  ArrayList();
        IntervalDataSource ds = getIntervalDataSource(ca);
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper instanceof TimedPumperManager){
              ArrayList locationList = ((TimedPumperManager)pumper).getSourceDirLocationList();
              if(locationList!=null&&locationList.size()!=0){
                 for(int i=0;locationList!=null&&i<locationList.size();i++){
                    nexprList.add(i, locationList.get(i));
                 }
                 return nexprList;
              }else{
                  return nexprList;
              }
           }
        }
        return nexprList;        
    }
    public static String getSourceDirLocation(CollectionAdapter ca){
        IntervalDataSource ds = getIntervalDataSource(ca);
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper instanceof TimedPumperManager){
              return ((TimedPumperManager)pumper).getSourceDirLocation();
           }
        }      
        return "";
    }  
    public static void setSourceDirLocation(CollectionAdapter ca,String directory){
        IntervalDataSource ds = getIntervalDataSource(ca);
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper instanceof TimedPumperManager){
              ((TimedPumperManager)pumper).setSourceDirLocation(directory);
           }
        }
    }
    /**
     * Hides the parent's static getAccount, so the class named at the call decides which lookup
     * runs; this one expects the interval source to have a pumper.
     */
    public static Account getAccount(CollectionAdapter ca){
       IntervalDataSource ds = getIntervalDataSource(ca);
       if(ds!=null){
          PumperManager pumper = ds.getPumperManager();
          return pumper.getAccount();
       }
       return null;
    }
    public static Media getMedia(CollectionAdapter ca){
       IntervalDataSource ds = getIntervalDataSource(ca);
       if(ds!=null){
          PumperManager pumper = ds.getPumperManager();
          return pumper.getMedia();
       }
       return null;        
    }
    /**
     * True whenever an interval source is found; nothing about its pumper is checked.
     */
    public static boolean isDownloadFiles(CollectionAdapter ca){
       IntervalDataSource ds = getIntervalDataSource(ca);
       if(ds!=null){
          return true;
       }
       return false;
    }
    public static boolean isAutoUpdate(CollectionAdapter ca){
       IntervalDataSource ds = getIntervalDataSource(ca);
       if(ds!=null){
          return ds.isAutoUpdate();          
       }
       return false;
    }
    public static final String TEMP_DIRS = "TempDirs";
    /**
     * Delegates to the user history, keyed by log id; getTempDirFromEnv reads from the same
     * history.
     */
    public static void setTempDirInEnv(UserEnvironment env,String logId, String tempDir){
        UserHistory hist = env.getHist();
        hist.setTempDirInEnv(logId,tempDir);
    }
    public static String getTempDirFromEnv(UserEnvironment env,String logId){
        UserHistory hist = env.getHist();
        return hist.getTempDirFromEnv(logId);
    }
    /**
     * Returns the first line of the pumper's status file, or null when there is no interval
     * source, pumper or status file, or when the file is empty or cannot be read.
     */
    public static String getStatus(CollectionAdapter ca){
        IntervalDataSource ds = getIntervalDataSource(ca);
        File statusFile = null;
        if(ds!=null){
           PumperManager pumper = ds.getPumperManager();
           if(pumper!=null){           
             statusFile = pumper.getStatusFile();
           }
        }
        String result = null;
        if(statusFile==null)
            return result;
        BufferedReader br = null;
        try{
           br = new BufferedReader(new InputStreamReader(new FileInputStream(statusFile)));           
           result = br.readLine();
        }catch (Exception e){           
        } finally{
            try{
                // br is still null when opening the file failed; the exception this raises is
                // caught as well.
                br.close();
            }catch(Exception e){
                
            }
        }
        return result;
    }
    /**
     * Keys each location of the old and new adapter by its source directory followed by its
     * concatenated patterns, mapped to the local directory of its name expression. Local
     * directories whose key is gone from the new adapter are deleted; those whose key remains are
     * renamed to the new location's last path segment. Nothing happens when either adapter is
     * null.
     */
    public static void updateLocationsChanges(CollectionAdapter oldCa,CollectionAdapter newCa){
        if(oldCa==null||newCa==null)
            return;                    
        ArrayList oldDirList = getSourceDirLocationList(oldCa);
        ArrayList oldLocationList = getLogLocations(oldCa);
        HashMap oldFullPaths = new HashMap();
        
        ArrayList newDirList = getSourceDirLocationList(newCa);
        ArrayList newLocationList = getLogLocations(newCa);
        HashMap newFullPaths = new HashMap();
            MultiFileLocationInfo locationInfo = null;
            List patternList = null;
            
            // Source directories and log locations are paired by index, so the map is filled only
            // when both lists have the same size; otherwise it stays empty.
            for(int i=0;oldDirList!=null&&i<oldDirList.size()&&oldDirList.size() == oldLocationList.size();i++){
                 locationInfo = (MultiFileLocationInfo)oldLocationList.get(i);
                 patternList = locationInfo.getNexpr().getPatternList();
                 String patternStr = "";
                 for(int j = 0; patternList != null&&j<patternList.size();j++)
                    patternStr += (String)patternList.get(j);
                 oldFullPaths.put(((String)oldDirList.get(i)) + patternStr, locationInfo.getNexpr().getDirectory());
            }
            
            // Same keying for the new adapter, so matching keys mean the same source directory and
            // patterns.
            for(int i=0;newDirList!=null&&i<newDirList.size()&&newDirList.size() == newLocationList.size();i++){
                 locationInfo = (MultiFileLocationInfo)newLocationList.get(i);
                 patternList = locationInfo.getNexpr().getPatternList();
                 String patternStr = "";
                 for(int j = 0; patternList != null&&j<patternList.size();j++)
                    patternStr += (String)patternList.get(j);
                 newFullPaths.put(((String)newDirList.get(i)) + patternStr, locationInfo.getNexpr().getDirectory());
            }
            
            HashSet tempDirs = new HashSet();
            
            Iterator it = oldFullPaths.keySet().iterator();
            while(it.hasNext()){
                String oldPath = (String)it.next();
                // A key with no match in the new adapter means that location was removed, so its
                // local directory is deleted; deletion errors are ignored.
                if(!newFullPaths.containsKey(oldPath)){
                    String targetPathToDel = (String)oldFullPaths.get(oldPath);
                    File f = new File(targetPathToDel);
                    if(f.exists()){
                        try {
                            FileUtil.deleteFile(f);
                        } catch (IOException e) {                           
                        }
                    }
                } else {
                    String newTargetPath = (String)newFullPaths.get(oldPath);
                    String newLocationDir = "";
                    String oldTargetPath = (String)oldFullPaths.get(oldPath);
                    String oldLocationDir = "";
                    
                    // Takes the text after the last "/" of each local path as its location
                    // directory name; a path without "/" gives an empty name.
                    if(newTargetPath != null && newTargetPath.length() > 0) {
                        int indx = newTargetPath.lastIndexOf("/");
                        if(indx != -1)                         
                          newLocationDir = newTargetPath.substring(indx + 1, newTargetPath.length());
                    }
                    if(oldTargetPath != null && oldTargetPath.length() > 0) {
                        int indx = oldTargetPath.lastIndexOf("/");
                        if(indx != -1)                         
                          oldLocationDir = oldTargetPath.substring(indx + 1, oldTargetPath.length());
                    }                    

                    File f = new File(oldTargetPath);
                    String tmpDir = "_";
                    tmpDir = tmpDir.concat(newLocationDir);
                    // With no old directory name there is nothing to replace, so this entry is
                    // left as it is.
                    if(oldLocationDir.length() == 0)
                      continue;
                    // First renames into an underscore-prefixed name; for example "/d/Location1"
                    // whose new path ends in "Location2" becomes "/d/_Location2". Going through
                    // these temporary names lets two locations swap names without one rename
                    // landing on a directory that has not yet moved.
                    oldTargetPath = oldTargetPath.replaceAll(oldLocationDir, tmpDir);
                    File newFile = new File(oldTargetPath);
                    f.renameTo(newFile);
                    tempDirs.add(oldTargetPath);
                }
            }            
            
            // Second pass strips the temporary prefix, so "/d/_Location2" is renamed to
            // "/d/Location2"; only paths that exist are renamed.
            Iterator iter = tempDirs.iterator();
            while(iter.hasNext()){
                String path = (String)iter.next();
                File f = new File(path);
                if(f.exists()){
                  path = path.replaceAll("_Location", "Location");
                  f.renameTo(new File(path));
                }
            }            
       }
    
}
