/*
 * Static helpers that find the interval data source behind a log browsing manager and read or
 * change settings on its pumper manager. Every accessor starts with getIntervalDataSource, which
 * looks through an XML element wrapper or a multi-log wrapper. Many of the accessors then act only
 * when the pumper is a TimedPumperManager, and otherwise return a fallback such as -1, an empty
 * string, an empty list or null. updateLocationsChanges compares the source locations of an old
 * and a new manager, then deletes or renames the local target directories on disk so they match
 * the new layout. Temp directory lookups are handed to the user's history, keyed by log id.
 */
package zalmerio.eye.admin.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.PumperManager;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;
import zalmerio.eye.util.FileUtil;

public class IntervalAdminHelper {
    public static final String TEMP_DIRS = "TempDirs";

    protected static Logger log = Logger.getLogger(IntervalAdminHelper.class);

    /**
     * Looks only one level deep: the builder's data source itself, the source wrapped by an
     * XMLElementDataSource, or the online source of a MultiLogDataSource. Any other type, and a
     * null source, yields null.
     */
    public static final IntervalDataSource getIntervalDataSource(LogBrowsingManager manager) {
        DataSource ds = manager.getLinearDataBuilder().getDataSource();
        if (ds != null && ds instanceof IntervalDataSource) {
            return (IntervalDataSource) ds;
        } else if (ds != null && ds instanceof XMLElementDataSource) {
            DataSource dsx = ((XMLElementDataSource) ds).getDataSource();
            if (dsx != null && dsx instanceof IntervalDataSource) {
                return (IntervalDataSource) dsx;
            }
        } else if (ds != null && ds instanceof MultiLogDataSource) {
            DataSource dsx = ((MultiLogDataSource)ds).getOnlineDataSource();
            if (dsx instanceof IntervalDataSource) {
                return (IntervalDataSource) dsx;
            }
        }
        return null;
    }

    /**
     * Returns -1 when there is no interval source or its pumper is not timed.
     */
    public static long getIntervalRefresh(LogBrowsingManager manager, boolean transformToMinute){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            PumperManager pumper = ds.getPumperManager();
            if( pumper instanceof TimedPumperManager){
                long result = ((TimedPumperManager)pumper).getInterval();
                // The stored interval is treated as milliseconds and truncated to whole minutes,
                // so 150000 becomes 2; values of zero or below pass through unchanged.
                if( result > 0 &&  transformToMinute) result = result / 1000 / 60;
                return result;
            }
        }
        return -1;
    }

    public static String getSourceLocation(LogBrowsingManager manager){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            PumperManager pumper = ds.getPumperManager();
            if( pumper instanceof TimedPumperManager){
                return ((TimedPumperManager)pumper).getSourceLocation();
            }
        }
        return "";
    }

    public static ArrayList getSourceDirLocationList(LogBrowsingManager manager){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            PumperManager pumper = ds.getPumperManager();
            if( pumper instanceof TimedPumperManager){
                return ((TimedPumperManager)pumper).getSourceDirLocationList();
            }
        }
        return new ArrayList();
    }

    public static void setSourceDirLocationList(LogBrowsingManager manager, ArrayList directoryList){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            PumperManager pumper = ds.getPumperManager();
            if( pumper instanceof TimedPumperManager){
                ((TimedPumperManager)pumper).setSourceDirLocationList(directoryList);
            }
        }
    }

    /**
     * Copies the timed pumper's source directory list element by element into a new list, so
     * callers can change the result without changing the pumper's list. A null or empty list, a
     * missing interval source and a non-timed pumper all give an empty list.
     */
    public static ArrayList getNexprList(LogBrowsingManager manager) {
        ArrayList nexprList = new ArrayList();

        IntervalDataSource ds = getIntervalDataSource(manager);
        if (ds != null) {
            PumperManager pumper = ds.getPumperManager();
            if (pumper instanceof TimedPumperManager) {
                ArrayList locationList = ((TimedPumperManager) pumper).getSourceDirLocationList();
                if(locationList == null || locationList.size() == 0) return nexprList;
                for (int i = 0; locationList != null && i < locationList.size(); i++) {
                    nexprList.add(i,locationList.get(i));
                }
                return nexprList;
            }
        }
        return nexprList;
    }

    public static String getSourceDirLocation(LogBrowsingManager manager){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            PumperManager pumper = ds.getPumperManager();
            if( pumper instanceof TimedPumperManager){
                return ((TimedPumperManager)pumper).getSourceDirLocation();
            }
        }
        return "";
    }

    public static void setSourceDirLocation(LogBrowsingManager manager, String directory){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            PumperManager pumper = ds.getPumperManager();
            if( pumper instanceof TimedPumperManager){
                ((TimedPumperManager)pumper).setSourceDirLocation(directory);
            }
        }
    }

    /**
     * Unlike the directory accessors, this accepts any pumper type, not only timed ones.
     */
    public static Account getAccount(LogBrowsingManager manager) {
        IntervalDataSource ds = getIntervalDataSource(manager);
        if (ds != null) {
            PumperManager pumper = ds.getPumperManager();
            return pumper.getAccount();
        }
        return null;
    }

    public static Media getMedia(LogBrowsingManager manager) {
        IntervalDataSource ds = getIntervalDataSource(manager);
        if (ds != null) {
            PumperManager pumper = ds.getPumperManager();
            return pumper.getMedia();
        }
        return null;
    }

    /**
     * True whenever an interval source can be found, whatever its pumper or settings are.
     */
    public static boolean isDownloadFiles(LogBrowsingManager manager){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            return true;
        }
        return false;
    }

    public static boolean isAutoUpdate(LogBrowsingManager manager){
        IntervalDataSource ds = getIntervalDataSource(manager);
        if( ds != null){
            return ds.isAutoUpdate();
        }
        return false;
    }

    public static void setTempDirInEnv(UserEnvironment env, String logId, String tempDir){
        UserHistory hist = env.getHist();
        hist.setTempDirInEnv(logId, tempDir);
    }

    public static String getTempDirFromEnv(UserEnvironment env, String logId){
        UserHistory hist = env.getHist();
        return hist.getTempDirFromEnv(logId);
    }

    /**
     * Returns only the first line of the pumper's status file. It returns null when there is no
     * interval source, pumper or status file, when the file is empty, or when opening or reading
     * fails, because exceptions are swallowed.
     */
    public static String getStatus(LogBrowsingManager manager){
        IntervalDataSource ds = getIntervalDataSource(manager);
        File statusFile = null;
        if( ds != null){
            PumperManager pumper = ds.getPumperManager();
            if(pumper != null){
                statusFile = pumper.getStatusFile();
            }
        }
        String result = null;
        if( statusFile == null ) return result;
        BufferedReader br = null;
        try{
            br = new BufferedReader(new InputStreamReader(new FileInputStream(statusFile)));
            result =  br.readLine();
        } catch(Exception e){
        } finally{
            try{br.close();}catch(Exception e){}
        }
        return result;
    }

    /**
     * Keys each location of both managers by its source directory plus its name patterns, and maps
     * the key to the local target directory. Old keys missing from the new manager have their
     * target deleted. Kept keys have their old target renamed to the new location's last path
     * segment, first with a "_" prefix; a second pass then removes the prefix. Does nothing if
     * either manager is null.
     */
    public static void updateLocationsChanges(LogBrowsingManager oldLbm, LogBrowsingManager newLbm){

        if (oldLbm != null && newLbm != null) {
        ArrayList oldDirList = getSourceDirLocationList(oldLbm);
        ArrayList oldLocationList = LogAdminHelper.getLogLocations(oldLbm);
        HashMap oldFullPaths = new HashMap();

        ArrayList newDirList = getSourceDirLocationList(newLbm);
        ArrayList newLocationList = LogAdminHelper.getLogLocations(newLbm);
        HashMap newFullPaths = new HashMap();

        MultiFileLocationInfo locationInfo = null;
        List patternList = null;


        // Directory i is paired with location i, so the loop runs only when both lists have the
        // same length; otherwise no old paths are recorded and the later passes do nothing.
        for (int i = 0; oldDirList != null && i < oldDirList.size() && oldDirList.size() == oldLocationList.size(); i++) {
           locationInfo = (MultiFileLocationInfo) oldLocationList.get(i);
           patternList = locationInfo.getNexpr().getPatternList();
           String patternStr = "";
           for (int j = 0; patternList != null && j < patternList.size(); j++) {
              patternStr += (String) patternList.get(j);
           }
           // Patterns are joined with no separator: directory "/srv/logs" with patterns "app" and
           // ".log" gives the key "/srv/logsapp.log".
           oldFullPaths.put((String) oldDirList.get(i) + patternStr, locationInfo.getNexpr().getDirectory());
        }

        // Same keying as above, with the same equal-length requirement for the new manager.
        for (int i = 0; newDirList != null && i < newDirList.size() && newDirList.size() == newLocationList.size(); i++) {
           locationInfo = (MultiFileLocationInfo) newLocationList.get(i);
           patternList = locationInfo.getNexpr().getPatternList();
           String patternStr = "";
           for (int j = 0; patternList != null && j < patternList.size(); j++) {
              patternStr += (String) patternList.get(j);
           }
           newFullPaths.put((String) newDirList.get(i) + patternStr, locationInfo.getNexpr().getDirectory());
        }
        HashSet tempDirs = new HashSet();

        Iterator it = oldFullPaths.keySet().iterator();
        while (it.hasNext()) {
           String oldPath = (String) it.next();

           // An old key with no match in the new manager is a removed location, so its target
           // directory is deleted if it exists. Delete failures are ignored.
           if (!newFullPaths.containsKey(oldPath)) {
              String targetPathToDel = (String) oldFullPaths.get(oldPath);
              File f = new File(targetPathToDel);
              if (f.exists())
                 try {
                    FileUtil.deleteFile(f);
                 }
                 catch (IOException e) { }

              continue;
           }

           String newTargetPath = (String) newFullPaths.get(oldPath);
           String newLocationDir = "";

           String oldTargetPath = (String) oldFullPaths.get(oldPath);
           String oldLocationDir = "";

           // Takes the text after the last "/", so "/data/eye/Location3" gives "Location3"; a path
           // without "/" leaves the name empty.
           if (newTargetPath != null && newTargetPath.length() > 0) {
              int indx = newTargetPath.lastIndexOf("/");
              if (indx != -1)
                 newLocationDir = newTargetPath.substring(indx + 1, newTargetPath.length());
           }

           if (oldTargetPath != null && oldTargetPath.length() > 0) {
              int indx = oldTargetPath.lastIndexOf("/");
              if (indx != -1)
                 oldLocationDir = oldTargetPath.substring(indx + 1, oldTargetPath.length());
           }

           File f = new File(oldTargetPath);

           // kept locations are first renamed with a "_" prefix so they do not clash with each other
           String tmpDir = "_";
           tmpDir = tmpDir.concat(newLocationDir);

           // A kept location whose old target has no "/" segment is neither renamed nor recorded.
           if (oldLocationDir.length() == 0)
              continue;

           // replaceAll matches oldLocationDir as a regular expression anywhere in the path, not
           // only in the last segment. For example, "/data/Location1" with new name "Location2"
           // becomes "/data/_Location2".
           oldTargetPath = oldTargetPath.replaceAll(oldLocationDir, tmpDir);
           File newFile = new File(oldTargetPath);
           f.renameTo(newFile);

           // Remembers the prefixed path for the second pass; the set drops duplicate paths.
           tempDirs.add(oldTargetPath);
       }

        Iterator iter = tempDirs.iterator();
        while(iter.hasNext()){
           String path = (String)iter.next();
           File f = new File(path);
           if(f.exists()){
              // Removes the prefix only for names that start with "Location", so
              // "/data/_Location2" becomes "/data/Location2". The result of renameTo is not
              // checked.
              path = path.replaceAll("_Location","Location");
              f.renameTo(new File(path));
           }
        }
     }
    }

    /**
     * Replaces the pumper's file filter with one whose date filter has its minimum set to
     * lastModified, read by Date as epoch milliseconds. The name expression is a new default one.
     * A null source leaves everything unchanged.
     */
    public static void setFileFilter(IntervalDataSource ds, long lastModified, long size){
          if (ds != null) {
             PumperManager pumper = ds.getPumperManager();
             NameExpression nexp = new NameExpression();
             FileFilterConfiguration fileFilterConfiguration = new FileFilterConfiguration();
             DateFilter dateFilter = new DateFilter();
             dateFilter.setMinDate(new Date(lastModified));
             fileFilterConfiguration.setDateFilter(dateFilter);
             LogFileFilter logFileFilter = new LogFileFilter(nexp,fileFilterConfiguration);
             pumper.setFileFilter(logFileFilter);
          }
    }

}
