/*
 * Static helpers let admin code read and change the settings of a collection adapter's log data
 * source without doing the type checks itself. Each helper narrows the adapter to a
 * DataSourceCollectionAdapter, takes the linear data source from its location info and, in most
 * cases, narrows that to a MultiFilesDataSource through getMultiFilesDataSource. When a step of
 * that chain is missing or of another type, getters fall back to a default (null, an empty string,
 * an empty list, or true for a few flags) and setters do nothing.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.AuthenticationAccount;

public class DsColAdapterAdminHelper {
    /**
     * Shared logger; readLines reports the errors it catches through it.
     */
    static Logger log = Logger.getLogger(DsColAdapterAdminHelper.class);
    /**
     * Returns the adapter cast to DataSourceCollectionAdapter, or null for null or any other
     * adapter type; every other helper in this file reaches the data source through this.
     */
    public static DataSourceCollectionAdapter getDsColAdapter(CollectionAdapter ca){
        if(ca!=null&&ca instanceof DataSourceCollectionAdapter){
            return (DataSourceCollectionAdapter)ca;
        }
        return null;
    }
    /**
     * Follows adapter, then location info, then linear data source, and returns that source only
     * when it is a MultiFilesDataSource; null at any step, or another source type, gives null,
     * which the helpers below treat as having no file source.
     */
    public final static MultiFilesDataSource getMultiFilesDataSource(CollectionAdapter ca){
       DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
       if(dsca!=null){
          DataSourceLocationInfo dsci = dsca.getDsLocationInfo();
          if(dsci!=null){
              DataSource ds = dsci.getLds();
              if(ds!=null&&ds instanceof MultiFilesDataSource)       
                  return (MultiFilesDataSource)ds;
          }
       }
       return null; 
    }
    /**
     * Same chain as getMultiFilesDataSource, but the linear data source is returned whatever its
     * type.
     */
    public final static LinearDataSource getDataSource(CollectionAdapter ca){
       DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
       if(dsca!=null){
          DataSourceLocationInfo dsci = dsca.getDsLocationInfo();
          if(dsci!=null)
              return dsci.getLds();              
       }
       return null; 
    }
    /**
     * The instanceof test also rejects null, so a missing file source yields a new empty list.
     */
    public final static ArrayList getLogLocations(CollectionAdapter ca){
        LogDataSource ds = getMultiFilesDataSource(ca);
        if(ds instanceof MultiFilesDataSource)
            return ((MultiFilesDataSource)ds).getLocationsInfoList();
        return new ArrayList();
    }
    /**
     * Builds a new list holding each location's name expression in the same index order; it stays
     * empty when there is no file source or its location list is null.
     */
    public final static ArrayList getLogNerxprList(CollectionAdapter ca){
        ArrayList nexprList = new  ArrayList();
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
            ArrayList locationInfo = ds.getLocationsInfoList();
            for(int i=0;locationInfo!=null&&i<locationInfo.size();i++){
                nexprList.add(i, ((MultiFileLocationInfo)locationInfo.get(i)).getNexpr());
            }
            return nexprList;
        }
        return nexprList;
    }
    /**
     * Same effect as setLogDirectory: the directory is handed to the file source.
     */
    public final static void setLogLocations(CollectionAdapter ca,String directory){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
            ds.setDirectory(directory);
        }
    }    
    /**
     * A null name makes the three-argument form set only the directory and keep each expression's
     * patterns.
     */
    public final static void updateLogDirectory(CollectionAdapter ca,String directory){
        updateLogDirectory(ca,directory,null);
    }
    /**
     * Only the first location's name expression is read; an empty string comes back when there is
     * no file source, no location, or that expression is null.
     */
    public final static String getLogDirectory(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
          ArrayList locationList = ds.getLocationsInfoList();
          if(locationList!=null&&locationList.size()!=0){
             MultiFileLocationInfo locationInfo = (MultiFileLocationInfo)locationList.get(0);
             NameExpression nexpr = locationInfo.getNexpr();
             if(nexpr==null)
                 return "";
             return nexpr.getDirectory();
          }else{
             return "";
          }
        }else{
           return "";
        }
    }
    public final static void setLogDirectory(CollectionAdapter ca,String directory){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
            ds.setDirectory(directory);
        }
    }
    /**
     * Directories are assigned to name expressions by position, and only when both lists exist and
     * have the same size; for example three expressions with two directories leave all three
     * unchanged.
     */
    public final static void setLogDirectoryList(CollectionAdapter ca,ArrayList directoryList){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
            ArrayList nexprList = ds.getNameExpressionList();
            if(nexprList!=null&&directoryList!=null&&directoryList.size()==nexprList.size()){
            for(int i=0;i<nexprList.size();i++){
              ((NameExpression)nexprList.get(i)).setDirectory((String)directoryList.get(i));
            }}
        }
    }
    /**
     * Gathers each name expression's directory, in order, into a new list; empty when there is no
     * file source.
     */
    public final static ArrayList getLogDirectoryList(CollectionAdapter ca){
        ArrayList logDirectoryList = new ArrayList();
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
          ArrayList nexprList = ds.getNameExpressionList();
          for(int i=0;i<nexprList.size();i++){
          NameExpression nexpr = (NameExpression)nexprList.get(i);
          String dir = nexpr.getDirectory();
          logDirectoryList.add(i,dir);
          }
        }
        return logDirectoryList;
    }     
    /**
     * Every name expression gets the same directory and, when name is non-null, a new pattern list
     * holding just that name. The list is then passed back through setNameExpressionList so the
     * source receives the update through its setter as well as through the changed elements.
     */
    public final static void updateLogDirectory(CollectionAdapter ca,String directory,String name){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
           ArrayList nexprList = ds.getNameExpressionList();
           for(int i=0;nexprList!=null&&i<nexprList.size();i++){
              NameExpression nexp = (NameExpression)nexprList.get(i);              
              nexp.setDirectory(directory);
              if(name!=null){
                  java.util.List list = new LinkedList();
                  list.add(name);
                  nexp.setPatternList(list);
              }
              nexprList.set(i,nexp);
           }
           ds.setNameExpressionList(nexprList);
        }
    }
    /**
     * Replaces the whole name-expression list with a one-element list, so any earlier expressions
     * are dropped.
     */
    public final static void addNewLogNexpr(CollectionAdapter ca,NameExpression nexpr){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
            ArrayList nexprList = new ArrayList();
            nexprList.add(nexpr);
            ds.setNameExpressionList(nexprList);
        }       
    }
    /**
     * Collects the patterns of each name expression, skipping null expressions and empty lists,
     * and keeps only the first occurrence of each, in order; for example [a, b] and [b, c] give
     * [a, b, c].
     */
    public final static List getLogFilesPattern(CollectionAdapter ca){
        List patternsList = new ArrayList();
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
            ArrayList nexprList = ds.getNameExpressionList();
            for(int i=0;nexprList!=null&&i<nexprList.size();i++){
              NameExpression   nexp = (NameExpression)nexprList.get(i);
              if(nexp!=null&&nexp.getZalmerioPatternList()!=null&&nexp.getZalmerioPatternList().size()>0){
                  List list = nexp.getZalmerioPatternList();
                  for(int j=0;list!=null&&j<list.size();j++){
                     String pattern = (String)list.get(j);
                     if(!patternsList.contains(pattern))
                       patternsList.add(pattern);
                  }
              }
            }
            return patternsList;
        }else{
            return new ArrayList();
        }
    }
    /**
     * Empty string unless the file source is a ZipMultiFilesDataSource.
     */
    public final static String getZipPassword(CollectionAdapter ca){
        LogDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null&&ds instanceof ZipMultiFilesDataSource)
           return ((ZipMultiFilesDataSource)ds).getZipPassword();
        return "";
    }   
    /**
     * Reads up to number records from the start of the file source as text and then moves the
     * reader back, so the caller's read position is kept. A number of zero or less gives an empty
     * array. Any Throwable, including one raised when there is no file source, is logged and the
     * lines read so far are still returned.
     */
    public final static String[] readLines(CollectionAdapter ca,int number){
        ArrayList list = new ArrayList();
        try{        
           LogDataSource ds = getMultiFilesDataSource(ca);
           if(ds.canRead()){
           // The position is captured before goStart moves the reader; without it the source would
           // be left on the last record read.
           DataReference ref = ds.getRef();
           ds.goStart();
           for(int i=0;i<number;i++){
               DataSourceResult result =  ds.next();
               // A null result means the source has no more records, so fewer than number lines
               // may come back.
               if(result==null)
                  break;
                list.add(result.getValue().toString());
           }
           // Without a saved reference the source stays where the loop left it.
           if(ref!=null)
           ds.goToByRef(ref);
           }
        }catch(Throwable t){
          log.error(t);
        }
        return (String[])list.toArray(new String[list.size()]);
    }
    /**
     * True only when a file source exists and reports itself non-empty.
     */
    public final static boolean isFilesExists(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
           return !ds.isEmpty();
        }
        return false;
    }
    public static FileDSHeaderBuilder getHeaderBuilder(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
           return ds.getHeaderBuilder();
        }
        return null;
    }
    /**
     * Defaults to true when there is no file source, unlike most getters here, which fall back to
     * false, null or empty.
     */
    public static boolean isDynamicFiles(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
           return ds.isDynamicFile();
        }        
        return true;
    }
    /**
     * Also defaults to true without a file source.
     */
    public static boolean isSortByLastUpdate(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
           return ds.isSortByLastUpdate();
        }        
        return true;
    }  
    /**
     * Returns the size filter's operation, or an empty string when there is no file source, no
     * filter configuration or no number filter.
     */
    public static String getFileSizeOp(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
          String fileSizeOp = "";
          if(ds.getFileFilterConfiguration()!=null){
              NumberFilter numberFilter = ds.getFileFilterConfiguration().getNumberFilter();
              if(numberFilter!=null)
                fileSizeOp = numberFilter.getOperation();
          }
          return fileSizeOp;
        }        
        return "";
    }    
    /**
     * Same fallback chain as getFileSizeOp, but returns the filter's value as text.
     */
    public static String getFileSize(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
          String fileSize = "";
          if(ds.getFileFilterConfiguration()!=null){
              NumberFilter numberFilter = ds.getFileFilterConfiguration().getNumberFilter();
              if(numberFilter!=null)
                fileSize = numberFilter.getStringValue();
          }
          return fileSize;
        }        
        return "";
    }      
    /**
     * Null either when there is no file source or when it has no filter configuration.
     */
    public static DateFilter getDateFilter(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
          DateFilter dateFilter = null;
          if(ds.getFileFilterConfiguration()!=null)
              dateFilter = ds.getFileFilterConfiguration().getDateFilter();
          return dateFilter;
        }        
        return null;
    }   
    /**
     * A limit of -1 is rendered as an empty string and any other value as its decimal text, so 50
     * gives "50"; a missing configuration also gives an empty string.
     */
    public static String getFilesLimit(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
          String filesLimitStr = "";
          if(ds.getFileFilterConfiguration()!=null){
          int filesLimit = ds.getFileFilterConfiguration().getFilesLimit();
          if(filesLimit!=-1)
            filesLimitStr = Integer.toString(filesLimit);
          }
          return filesLimitStr;
        }        
        return "";
    }  
    /**
     * Defaults to true without a file source, like isDynamicFiles.
     */
    public final static boolean isUpdateLinesNumber(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
            return ds.isUpdateLines();
        }
        return true;
    }
    public final static DataSourceFactory dataSourceFactory(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null)
            return ds.getDataSourceFactory();
        return null;
    }
    /**
     * Ignored when there is no file source.
     */
    public static void setAuthenticationAccount(CollectionAdapter ca,AuthenticationAccount authAcc){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null)
            ds.setAuthAcc(authAcc);        
    }
    public static AuthenticationAccount getAuthenticationAccount(CollectionAdapter ca){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null){
           return  ds.getAuthAcc();
        }
        return null;
    }    
    public static void setDsUpdateLines(CollectionAdapter ca, boolean updateLines){
        MultiFilesDataSource ds = getMultiFilesDataSource(ca);
        if(ds!=null)
            ds.setUpdateLines(updateLines);        
    }    
    /**
     * Unlike the other helpers, this one chooses by the location info's type string: only
     * "onlineDB" is treated as an OnlineDBDataSource and its database account returned, while
     * other types or a null source give null. The cast expects the type string to match the
     * source's real class.
     */
    public static Account getAccount(CollectionAdapter ca){
        DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
        if(dsca!=null){
          DataSourceLocationInfo dsli = dsca.getDsLocationInfo();
          if(dsli!=null){
              String dsType = dsli.getDsType();
              LinearDataSource lds = dsli.getLds(); 
              if(dsType!=null&&dsType.equals("onlineDB")){
                  OnlineDBDataSource ds = (OnlineDBDataSource)lds;
                  if(ds!=null)
                     return ds.getDbAcc();
              }
          }
        }
        return null;        
    }
}
