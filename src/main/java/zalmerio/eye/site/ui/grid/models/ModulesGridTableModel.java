/*
 * Builds the tree grid of folders and logs under a root module, with one row per member and
 * columns for name, tags, collection policy, size, last execution and type. init reads the edit
 * permission, then sets up columns, filters and data in that order, because filters and data index
 * into the columns array. initData fetches the root's members and hands them to a recursive
 * initData. That recursive call fills each row and, for a folder, builds the child grid inside the
 * folder's tree value. Each call returns a ModuleInfo summary, so a folder can show its children's
 * total size, latest execution time and shared policy.
 */
package zalmerio.eye.site.ui.grid.models;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class ModulesGridTableModel extends GridTableModel {

    protected zalmerio.eye.Module rootModule;
    protected boolean isEdit = true;
    protected boolean showSyslogsRootFolder = false;
    /**
     * The date pattern comes from the htmlInputDateFormat setting and falls back to month/day/year
     * with 24-hour time; every Last Execution cell is formatted with it.
     */
    protected String format = Configuration.getInstance().
    getPropertiesManager().
    getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);


    public ModulesGridTableModel() {
        super();
    }

    public void init() {
        initSecurity();
        initColumns();
        initFilters();
        initData();
    }

    protected void initSecurity() {
        WebSecurityManager securityManager = WebSecurityManager.getInstance();
        // Edit rights follow the editModule permission of the current user context.
        setEdit(securityManager.isHavePermission(userContext, "editModule"));
    }
    protected void initColumns() {
        ArrayList list = new ArrayList();
        list.add(GridTableHelper.createGridColumn(7,"Name",-1));
        list.add(GridTableHelper.createGridColumn(1,"AppTags",200));
        list.add(GridTableHelper.createGridColumn(1,"Collection Policy",130));
        list.add(GridTableHelper.createGridColumn(8,"Size",80));
        list.add(GridTableHelper.createGridColumn(1,"Last Execution",130));
        list.add(GridTableHelper.createGridColumn(1,"Type",70));


        // initFilters and the data[i][0..5] assignments in initData index by this column order.
        setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));

    }

    /**
     * Filters are set by position, so indexes 0 to 3 must stay Name, AppTags, Collection Policy
     * and Size; Last Execution and Type get no client filter.
     */
    protected void initFilters() {
        if (columns != null) {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("select");
            columns[2].setClientColumnFilter("select");
            columns[3].setClientColumnFilter("number");

        }
    }

    protected void initData() {
         MetaDataManager metaDataMgr = SiteManagment.getInstance().
    getMetaDataMgr();

        // rootModule must be set before init, since it is dereferenced here without a check.
        List list = rootModule.getModuleMembers(userContext);
        list = updateRootMembersList(list);

        GridValue[][] data = new GridValue[list.size()][columns.length];
        GridRow[] rows = new GridRow[data.length];
        // Top-level rows get the prefix rowmodel_ and are flagged as storage only when the root
        // itself is the storage root.
        initData(metaDataMgr,list,data,rows, "rowmodel_",rootModule.getId().equals("rootModule_STORAGE"));
        removeColumnsFiltersIfNeeded();
        setData(data);
        setRows(rows);

    }

    /**
     * Copies the members into a new LinkedList and turns a null list into an empty one, so the
     * arrays in initData are sized to zero instead of failing.
     */
    protected List updateRootMembersList(List list) {
        LinkedList result = new LinkedList();
        if (list != null) {
            for (int i=0;i<list.size();i++) {
                ModuleMember member = (ModuleMember)list.get(i);
                result.add(member);
            }
        }
        return result;
    }

    /**
     * Summary that one call of the recursive initData returns for its member list: the summed
     * size, the newest store timestamp, and whether every non-empty policy name seen matched.
     */
    static class ModuleInfo {

        long size = 0;
        long lastModified = 0;
        boolean policyOk = true;
        /**
         * Starts as null, so the first non-empty policy name met in initData is stored here.
         */
        String policyName = null;

    }

    /**
     * Fills data and rows for each member of list and recurses into folders; data and rows must
     * already be sized to list and columns. prefix gathers row indexes level by level, and
     * isStorage is passed down so every row under the storage root is flagged.
     */
    protected ModuleInfo initData(MetaDataManager metaDataMgr,List list,GridValue[][] data, GridRow[] rows, String prefix,
                          boolean isStorage) {
        UserContext userContext = getUserContext();
        LogsManager logsMgr = LogsManager.getInstance();
        LogCollectionSystemManager logCollectionSystemMgr = LogCollectionManager.getInstance().getSystemMgr();
        ModuleInfo moduleInfo = new ModuleInfo();

        for (int i=0;i<data.length;i++) {
            ModuleMember member = (ModuleMember)list.get(i);

            // create new row
            rows[i] = new GridRow(member.getId());
            increaseNumberOfElements();

            boolean isModule = member.getType().equals("Module");

            // Metadata names become the AppTags cell, joined with commas; an exception here only
            // prints a stack trace and keeps whatever names were already gathered.
            HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType(
                    isModule ? "Module":"Log",
            member.getId(),
            true);
            StringBuffer metaBuffer = new StringBuffer();
            try {


            if (set != null) {
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    MetaData meta = (MetaData)iter.next();
                    if (metaBuffer.length() > 0) {
                        metaBuffer.append(",");
                    }
                    String metaName = meta.getName();

                    if (MetaDataManager.SHOW_ID_FIELD) {
                    metaName += " (ID: "+meta.getId()+")";
                    }
                    metaBuffer.append(metaName);
                }
            }


            } catch (Exception e) {
                e.printStackTrace();
            }
            zalmerio.eye.Module childModule = null;

            try {
                // A lookup that throws means the member is a log, so childModule stays null and
                // the member is treated as having no children.
                childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
            } catch (Exception e){
                // not module
            }
            List childsList = childModule == null ? new ArrayList() :
            childModule.getModuleMembers(userContext);


            // The prefix grows by one index per level: for example, the third top-level row gets
            // rowmodel_2_ and its first child gets rowmodel_2_0_.
            String curPrefix = prefix+i+"_";

            boolean isLeaf = childsList.size() == 0;
            String type = isModule ? "module" : member.getLogType();
            String image = null;

            image = "images/grid/logicon.gif";
            if (isModule) {
                image = "images/grid/moduleclosed.gif";
            } else {
                if(type != null && type.equals("MergeLog")) {
                    image = "images/grid/mergelogicon.gif";
                }
            }



            TreeGridValue treeValue = null;
            String name = member.getName();

            // The two root ids get fixed display names in place of their stored names.
            if (member.getId().equals("rootModule")) {
                name = "Folders and Logs";
            } else
                if (member.getId().equals("rootModule_STORAGE")) {
                    name = "Storage";
                }


            String policyName = "";
            long dataSize = 0;
            String size = "";
            long lastModified = 0;
            String lastExecution = "";
            boolean recollecting = false;
            // Only logs carry their own policy, size and timestamp; a folder's values are filled
            // from its children further down.
            if (!isModule) {
                // get logs policy
                LogInfo logInfo = logsMgr.getLogInfo(member.getId());
                if (logInfo != null) {
                    // When the log needs its data verified, the Size cell shows Updating in place
                    // of the byte count.
                    recollecting = logInfo.isNeedToVerifyData();
                    String policyId = logInfo.getLogCollectionPolicyId();
                    if (policyId!=null && policyId.length()>0) {
                        LogCollectionPolicy policy =  logCollectionSystemMgr.getLogCollectionPolicy(policyId);
                        if (policy != null) {
                            policyName = policy.getName();
                        }
                    }
                    dataSize = logInfo.getSizeInStore();
                    size =  String.valueOf(dataSize);
                    lastModified = logInfo.getStoreLastModified();
                    if (lastModified > 0) {
                        lastExecution = dateFormat.format(
                            new Date(lastModified)
                        );
                    }
                }

            }

            treeValue = GridTableHelper.createTreeGridValue(name,
            isLeaf,
            type, image);

            // Every cell of this row, and the summary update, is written only inside this block,
            // so a null tree value leaves the row's data entries null.
            if (treeValue != null) {
                treeValue.setPrefix(curPrefix);

                Properties prop = new Properties();
                    prop.setProperty("name",name);
                    // Without a user context every member counts as editable, but the two root
                    // folders never are.
                    boolean editable = userContext == null ||
                    userContext.isModuleMemberEditable(member.getId());
                    if (member.getId().equals("rootModule") ||
                        member.getId().equals("rootModule_STORAGE")) {
                        editable = false;
                    }
                    prop.setProperty("editable",editable?"true":"false");
                    prop.setProperty("isStorage",isStorage?"true":"false");

                rows[i].setUserData(prop);

            if (isModule) {
                if (treeValue!=null && childModule != null) {

                    int logsCount = LogsManager.getInstance().getLogsCount();
                    int logsCountThreshold = getLogsCountThreshold();
                    boolean logsCountThresholdExceeded = logsCount > logsCountThreshold;
                    // above the threshold, non-empty folders are marked dynamic instead of being filled here
                    if (logsCountThresholdExceeded && !isLeaf) {
                        // A dynamic folder skips recursion, so its policy, size and last execution
                        // cells stay empty and it adds nothing to the parent's totals.
                        rows[i].setDynamicFolder(true);
                    } else {
                        GridValue[][] childsData = new GridValue[childsList.size()][columns.length];
                        GridRow[] childsRow = new GridRow[childsData.length];

                        // Children are storage rows if this folder is the storage root or already
                        // sits under it.
                        boolean childStorage = childModule.getId().equals("rootModule_STORAGE") ||
                        isStorage;

                        ModuleInfo modInfo = initData(metaDataMgr,childsList,childsData,childsRow,curPrefix,childStorage);
                        if (modInfo != null) {
                            // A folder shows a policy only when all its children agree: children
                            // on A and A give A, while A and B give an empty cell. A mismatch also
                            // marks this level's summary as not ok, so it reaches every ancestor.
                            policyName = modInfo.policyOk && modInfo.policyName != null ?
                                modInfo.policyName : "";
                            if (!modInfo.policyOk) moduleInfo.policyOk = false;
                            dataSize =  modInfo.size;
                            // A folder whose children total zero bytes keeps an empty Size cell
                            // instead of showing 0.
                            if (dataSize >0) {
                                size =  String.valueOf(dataSize);
                            }
                            lastModified = modInfo.lastModified;
                            if (lastModified > 0) {
                                lastExecution = dateFormat.format(
                                    new Date(lastModified)
                                );
                            }
                        }

                        treeValue.setData(childsData);
                        treeValue.setRows(childsRow);

                    }
                }
            }
                // Every row, log or folder, adds its own values here once they are known.
                if (policyName!=null && policyName.length()>0 && moduleInfo.policyOk) {
                    // The first policy seen is kept; a later, different one sets policyOk false,
                    // and after that further names are ignored.
                    if (moduleInfo.policyName==null) {
                        moduleInfo.policyName = policyName;
                    } else if (!moduleInfo.policyName.equals(policyName)) {
                        moduleInfo.policyOk = false;
                    }
                }

                // The summary keeps the newest timestamp among all rows at this level.
                if (lastModified > moduleInfo.lastModified) {
                    moduleInfo.lastModified = lastModified;
                }
                // Sizes add up: for example, logs of 100 and 250 bytes give their folder 350.
                moduleInfo.size += dataSize;
                data[i][0] = treeValue;
                data[i][1] = new GridValue(metaBuffer.toString());
                data[i][2] = new GridValue(policyName);
                data[i][3] = new GridValue(recollecting ? "Updating" : size);
                data[i][4] = new GridValue(lastExecution);
                data[i][5] = new GridValue(isModule ? "Folder":"Log");
            }
        }
        return moduleInfo;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public zalmerio.eye.Module getRootModule() {
        return rootModule;
    }

    public void setRootModule(zalmerio.eye.Module rootModule) {
        this.rootModule = rootModule;
    }

    /**
     * Reads ui.admin.folderAndLogs.logsCountThreshold from configuration on each call, with 5000
     * as the default.
     */
    public static int getLogsCountThreshold() {
        return Configuration.getInstance().getPropertiesManager().
        getPropertyAsInt("ui.admin.folderAndLogs.logsCountThreshold",
        5000);
    }

   
}
