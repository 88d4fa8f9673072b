/*
 * Searches a text file for principals by reusing the log-browsing machinery. The configured file
 * path and record pattern build a simple log browser. Its record mask must expose a column named
 * "name", and may also expose "displayname", "groups" or "group" plus digits. A string filter
 * matching the search term against the name and display-name columns is registered. Rows are then
 * read in pages of 100, and each non-empty name becomes a result carrying an optional display name
 * and comma-split groups. The only state is the configuration, which must be set through setConf
 * before search is called.
 */
package zalmerio.eye.jaas.fs;

import java.io.File;
import java.util.ArrayList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.jaas.search.PrincipalSearchResult;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.util.ZalmerioUtil;

public class FilePrincipalSearcher implements PrincipalSearcher
{
    public static final String NAME_COLUMN_KEY = "name";
    public static final String DISPLAY_NAME_COLUMN_KEY = "displayname";
    public static final String DESC_COLUMN_KEY = "desc";
    public static final String GROUPS_KEY = "groups";
    public static final String GROUP_KEY = "group";
    
    /**
     * Left null until setConf is called; while it is null, search returns null instead of an empty
     * result set.
     */
    protected FilePrincipalSearcherConfiguration conf = null;
    
    public PrincipalSearchResults search(String searchTerm)
    {
        PrincipalSearchResults results = new PrincipalSearchResults();
        // This is the only path that returns null; every other early exit returns the empty
        // results object created above.
        if (conf == null)
            return null;
        
        String filePath = conf.getFilePath();
        String zalmerioPattern = conf.getZalmerioPattern();
        // A missing or empty file path or record pattern means there is nothing to parse, so an
        // empty result set is returned.
        if (filePath == null || filePath.length() == 0 || zalmerioPattern == null || zalmerioPattern.length() == 0)
            return results;
        // replace env variable if any in filePath
        String path = ZalmerioUtil.replaceWithEnvVariables(filePath);
        
        // creating LogBrowsingManager
        File f = new File(path);
        LogBrowsingManager lbm = null;
        try
        {
            // Any exception while building the browser, including a failed cast, is printed and
            // leaves lbm null, which the check below turns into an empty result.
            SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
            builder.setName("fileSearcher");
            // For a bare file name such as "users.txt", getParentFile is null and the directory is
            // empty; otherwise the parent's absolute path is used, and the file name itself
            // becomes the file-name pattern.
            builder.setLogsDirectory(f.getParentFile() == null ? "" : f.getParentFile().getAbsolutePath());
            builder.setLogsFileNamePattern(f.getName());
            builder.setRecordPattern(zalmerioPattern);
            builder.setLogDescription("");
            builder.setTimeZoneId("default");
            builder.updateBuilder();
            lbm = builder.getLogBrowserManager();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (lbm == null)
            return results;
        
        try
        {
            int nameColumn = -1;
            int displayNameColumn = -1;
            int[] groupsColumn = null;

            // Column indexes found here address the same columns in the table model read below.
            RecordMask mask = lbm.getRecordMask();
            MaskColumn[] columns = (mask == null)?null:mask.getMaskColumns(); 
            if (columns != null)
            {
                // Group columns are collected in mask order, so group values appear in the results
                // in that order.
                ArrayList groupsColumnsList = new ArrayList();
                for (int i = 0; i < columns.length; i++)
                {
                    String name = columns[i].getName();
                    if (name != null)
                    {
                        // Lowercasing is needed for the regex test below, which is case-sensitive,
                        // unlike equalsIgnoreCase: "Group2" becomes "group2" and matches
                        // "group\d+". If several columns carry the same name, the last one wins
                        // for name and display name.
                        name = name.toLowerCase();
                        if (name.equalsIgnoreCase(NAME_COLUMN_KEY))
                            nameColumn = i;
                        else if (name.equalsIgnoreCase(DISPLAY_NAME_COLUMN_KEY))
                            displayNameColumn = i;
                        else if (name.equalsIgnoreCase(GROUPS_KEY))
                            groupsColumnsList.add(new Integer(i));
                        else if (name.matches(GROUP_KEY+"\\d+"))
                            groupsColumnsList.add(new Integer(i));
                    }
                }                
                // groupsColumn stays null when the mask has no columns, and is an empty array when
                // none of them are group columns; both cases skip group handling below.
                groupsColumn = new int[groupsColumnsList.size()];
                for (int i = 0; i < groupsColumnsList.size(); i++)
                    groupsColumn[i] = ((Integer)groupsColumnsList.get(i)).intValue();
            }
            
            // Without a name column no principal can be reported. The return sits inside the try,
            // so the finally block still disposes the manager.
            if (nameColumn == -1)
                return results;
            
            // applying the filter
            StringFilter filter = new StringFilter(mask);
            // The display-name column is filtered only when it exists, so a term can match either
            // the name or the display name.
            int[] filterCols = displayNameColumn == -1 ? new int[]{nameColumn} : new int[]{nameColumn,displayNameColumn};
            filter.setForColumns(filterCols);
            // A "*" wildcard becomes the regex ".*", so "jo*" becomes "jo.*". The third
            // FilterField argument is true only when the original term contained "*". A null
            // searchTerm throws here at the latest, and the catch below leaves the results empty.
            String term = ZalmerioUtil.replaceAll(searchTerm,"*",".*");
            FilterField field = new FilterField(term, false, searchTerm.indexOf("*")>=0);
            filter.addField(field);
            filter.setOperation("equals");
            FilterCollection fc = new FilterCollection();
            fc.setId("fileSearchFC");
            fc.setName("fileSearchFC");
            fc.addFilter(filter);
            
            // The collection is registered before the first page is fetched.
            lbm.getFilterManager().addFilterCollection(fc);

            // get the results
            int leap = 100;
            // Reading starts with up to 100 rows. Each loop pass then asks for the next rows until
            // the model is null or has no rows.
            RecordsMaskTableModel model = lbm.getFirstEntries(leap);
            ArrayList principals = new ArrayList();
            while (model != null && model.getRowCount() > 0)
            {
                for (int i = 0; i < model.getRowCount(); i++)
                {
                    Record r = model.getRecordAt(i);
                    // skip records of special type 2
                    if(!r.isSpecialType(2))
                    {
                        // Rows whose name is empty are skipped and produce no result.
                        String principalName = model.getValueAt(i,nameColumn).toString();
                        if (principalName == null || principalName.length() == 0)
                            continue;
                        PrincipalSearchResult principal = new PrincipalSearchResult(principalName);
                        if (displayNameColumn >= 0)
                        {
                            String principalDisplayName = model.getValueAt(i,displayNameColumn).toString();
                            if (principalDisplayName != null && principalDisplayName.length() > 0)
                                principal.setDisplayName(principalDisplayName);
                        }
                        if (groupsColumn != null && groupsColumn.length > 0)
                        {
                            ArrayList groupsList = new ArrayList();
                            for (int j = 0; j < groupsColumn.length; j++)
                            {
                                String groupName = model.getValueAt(i,groupsColumn[j]).toString();
                                if (groupName != null && groupName.length() > 0)
                                {
                                    // Each group cell is split on commas without trimming, so
                                    // "admins,users" gives two groups and "a, b" gives "a" and "
                                    // b". Values from all group columns are appended to one list.
                                    String[] groups = groupName.split(",");
                                    for (int k = 0; k < groups.length; k++)
                                        groupsList.add(groups[k]);
                                }
                            }
                            // When group columns exist, the groups array is set even if every cell
                            // was empty, giving an empty array.
                            principal.setAssociatedGroups((String[])groupsList.toArray(new String[groupsList.size()]));
                        }
                        principals.add(principal);
                    }
                }
                
                model = lbm.getNewEntries(leap);
            }

            // Results are added only once, after all pages are read. An exception part-way through
            // therefore discards every principal collected so far.
            results.addResults((PrincipalSearchResult[])principals.toArray(new PrincipalSearchResult[principals.size()]));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Disposal runs once a manager exists, on normal completion, early return or
            // exception.
            lbm.dispose();
        }
        return results;
    }

    public FilePrincipalSearcherConfiguration getConf()
    {
        return conf;
    }

    public void setConf(FilePrincipalSearcherConfiguration conf)
    {
        this.conf = conf;
    }
}
