/*
 * Builds navigation trees of applications (metadata records), their modules and their logs, and
 * builds a log filter from a problem-view query. One output is a string of JavaScript statements
 * that call addNode on a named client-side tree object: the public entry points and protected
 * builders emit one node per application, then recurse through the private addChildsNodeDiv
 * overload for modules and logs, naming each node variable as the parent's name plus "_index". The
 * other output is an XML <tree> whose items come from a ModuleMemberRenderer, after updateModules
 * and updateLogs drop entries already nested under a listed module. All lookups go through the
 * SiteManagment singleton, and exceptions from them are caught and ignored. The only shared state
 * is the static showOther flag, which gates the XML "other" item.
 */
package zalmerio.eye.site.problem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.XMLUtil;

public class ProblemViewHelper {
    public static String getTreeDiv(UserContext userContext, Set members, boolean addTypeToId, String treeName, boolean disable){
        return "";
    }

    /**
     * Appends one addNode statement per system application, followed by its directly associated
     * modules and logs, then a trailing "other" node for members tied to no application. Node
     * variables are named from parentKey, so with parentKey "node" the third application becomes
     * "node_2", is attached to tree.root, and its first child becomes "node_2_0". A node counts as
     * selected when members contains its key, or "Application-" plus the key when addTypeToId is
     * set. A null members set selects nothing.
     */
    protected static void addChildsNodeDiv(StringBuffer buffer, String parentKey, UserContext userContext, Set members, boolean addTypeToId, String treeName){
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

       MetaData child = null;
       MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
        // Declared outside the loop because its final value, metaDatas.length, is the index that
        // names the trailing "other" node.
        int i = 0;
       for (i=0; i<metaDatas.length; ++i){
           child = metaDatas[i];
           String key = child.getId();
           String treeKey = parentKey+"_"+i;
           String parentNode = parentKey.equals("node")?"tree.root":parentKey;
           String type = addTypeToId?"Application-":"";
           String extraText = "";
           String desc = "";
           boolean selected = members == null?false:(addTypeToId?members.contains(type+key):members.contains(key));
           String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(key, "Module");
           // A throwaway container module, so the application's modules and logs can be walked by
           // the same recursive renderer used for real modules.
           zalmerio.eye.Module temp = new zalmerio.eye.Module();
           zalmerio.eye.Module mod = null;
           ModuleMember log = null;
           String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(key, "Log");
           String chkKey = "Application";
           buffer.append("\nvar "+treeKey+" = "+treeName+".addNode("+parentNode+",\""+chkKey+"\",\""+escapeJs(type+key)+"\",\""+escapeJs(child.getName())+"\",\""+desc+"\",\'"+extraText+"\',"+selected+",false,false);");
           for (int j=0; modules != null && j<modules.length; ++j){
               try {
                   mod = SiteManagment.getInstance().getModuleFromId(modules[j]);
               } catch (Exception e){

               }
               if (mod != null)
                   temp.addMember(mod);
           }
            for (int j=0; logs != null && j<logs.length; ++j){
                try {
                    log = SiteManagment.getInstance().getModuleMember(logs[j]);
                } catch (Exception e){
 
                }
               if (log != null)
                   temp.addMember(log);
           }
            // createLink is false here, so module and log nodes carry an empty link and keep their
            // type prefix.
            addChildsNodeDiv(temp, buffer, treeKey, userContext, members, addTypeToId, treeName, false, null);
       }
       // trailing node for members not associated with any application
       String key = "other";
       // Uses the loop's final index, so with three applications under "node" the "other" node
       // becomes "node_3", after the last application.
       String treeKey = parentKey+"_"+i;
       String parentNode = parentKey.equals("node")?"tree.root":parentKey;
       String chkKey = "Application";
       String type = addTypeToId?"Application-":"";
       String extraText = "";
       String desc = "";
       boolean selected = members == null?false:(addTypeToId?members.contains(type+key):members.contains(key));
       buffer.append("\nvar "+treeKey+" = "+treeName+".addNode("+parentNode+",\""+chkKey+"\",\""+type+key+"\",\"other\",\""+desc+"\",\'"+extraText+"\',"+selected+",false,false);");
       HashMap logs = new HashMap();
       HashMap modules = new HashMap();
       // Fills the two maps with modules and logs that have no application. The recursive call
       // below uses them as filters while it walks the root module.
       metaDataMgr.getNonAssociatedModuleMembers(null, modules, logs, false);
       zalmerio.eye.Module temp = null;
       try {
           temp = SiteManagment.getInstance().getModuleFromId("rootModule");
       } catch (Exception e){

       }
       // Passing the maps makes the walk skip any child absent from them. A skipped module is not
       // descended into, so its nested members are hidden as well.
       addChildsNodeDiv(temp, buffer, treeKey, userContext, members, addTypeToId, treeName, false, null, modules, logs);
    }

    private static void addChildsNodeDiv(ModuleMember node, StringBuffer buffer, String parentKey,
                                         UserContext userContext, Set members, boolean addTypeToId, String treeName, boolean createLink, String baseDir){
        addChildsNodeDiv(node, buffer, parentKey, userContext, members, addTypeToId, treeName, createLink, baseDir, null, null);
    }

    /**
     * Resolves node to a Module and emits one addNode per child, recursing into each child. A node
     * that is not a Module instance and whose type is not "Module" is a leaf and returns at once.
     * A module id that fails to resolve also stops the branch. When the modules or logs maps are
     * non-null, they act as allow-lists keyed by id. When they are null, every child is emitted.
     */
    private static void addChildsNodeDiv(ModuleMember node, StringBuffer buffer, String parentKey,
                                         UserContext userContext, Set members, boolean addTypeToId, String treeName, boolean createLink, String baseDir,
                                         HashMap modules, HashMap logs){
        List children = null;
        zalmerio.eye.Module mod = null;
        if (node instanceof zalmerio.eye.Module)
           mod = (zalmerio.eye.Module)node;
        else if (!node.getType().equals("Module"))
            return;
        else
            try {
                mod = SiteManagment.getInstance().getModuleFromId(node.getId());
            } catch (Exception e) {
                return;
            }
        children = mod.getModuleMembers();
       for (int i=0; i<children.size(); ++i){
           ModuleMember child = (ModuleMember)children.get(i);
           String key = child.getId();
           String treeKey = parentKey+"_"+i;
           String parentNode = parentKey.equals("node")?"tree.root":parentKey;
            // With addTypeToId the child's id gets its own type as a prefix, for example "Log-" or
            // "Module-". This is the same form updateRendrerMembers parses.
            String type = addTypeToId?child.getType()+"-":"";
           String extraText = "";
           boolean selected = members == null?false:(addTypeToId?members.contains(type+key):members.contains(key));
           String link = "";
           String chkKey = "logs";
           if (child.getType().equals("Module")){
                chkKey = "modules";
                if (modules != null && modules.get(key) == null)
                    continue;
           } else {
                if (logs != null && logs.get(key) == null)
                    continue;
                // For a log with createLink, the link is baseDir plus the result page. With
                // baseDir "/app/" and key "L1" it becomes
                // "/app/diagnostics/diagnosticsLogResultAction.jsp?logid=L1". The type prefix is
                // cleared, so the node id is the bare log id.
                if (createLink){
                    link = baseDir+"diagnostics/diagnosticsLogResultAction.jsp?logid="+key;
                    type = "";
                }

           }
           // The link is the tenth addNode argument. It is written inside single quotes, which
           // escapeJs handles just as it handles double quotes.
           buffer.append("\nvar "+treeKey+" = "+treeName+".addNode("+parentNode+",\""+chkKey+"\",\""+escapeJs(type+key)+"\",\""+escapeJs(child.getName())+"\",\""+escapeJs(child.getDescription())+"\",\'"+extraText+"\',"+selected+",false,false,\'"+escapeJs(link)+"\');");
            addChildsNodeDiv(child, buffer, treeKey, userContext, members, addTypeToId, treeName, createLink, baseDir, modules, logs);
       }
    }

    /**
     * Groups the given logs by the applications they belong to before rendering. A log linked to
     * several applications is listed under each of them. A log for which the lookup returns null
     * goes under the "other" key. A lookup that returns an empty set places the log under no key.
     */
    public static String getTreeDivForDiagnosticsResultLogs(UserContext userContext, zalmerio.eye.ModuleMember[] members, boolean addTypeToId, String treeName, boolean disable, String baseDir){
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        HashMap map = new HashMap();
        for (int i=0; i<members.length; ++i){
            HashSet set = metaDataMgr.getMetaDatasByXplgObject("Log", members[i].getId(), true);
            if (set != null){
                Iterator it = set.iterator();
                while (it.hasNext()){
                    MetaData md = (MetaData)it.next();
                    String mdId = md.getId();
                    List list = (List)map.get(mdId);
                    if (list == null){
                        list = new LinkedList();
                        map.put(mdId, list);
                    }
                    list.add(members[i]);
                }
            } else {
                List list = (List)map.get("other");
                if (list == null){
                    list = new LinkedList();
                    map.put("other", list);
                }
                list.add(members[i]);
            }
        }
        return addChildsNodeDiv2(userContext, map, addTypeToId, treeName, baseDir);
    }

    /**
     * Renders one top-level node "node_i" per key of appsAndLogs, each holding that application's
     * logs as linked leaves. Keys that are null, or that resolve to no MetaData, are dropped.
     * Nothing is selected, and no allow-list maps are passed, so every listed log appears.
     */
    protected static String addChildsNodeDiv2(UserContext userContext, HashMap appsAndLogs, boolean addTypeToId,
                                              String treeName, String baseDir){
        String mdId = null;
        MetaData child = null;
        // Placeholder application for the "other" key, which has no stored MetaData record.
        MetaData other = new MetaData();
        other.setId("other");
        other.setName("other");
        List metaDatasList = new LinkedList();
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        Iterator it = appsAndLogs.keySet().iterator();
        while (it.hasNext()){
            mdId = (String)it.next();
            if (mdId == null)
                continue;
            child = mdId.equals("other")?other:metaDataMgr.getMetaData(mdId);
            if (child == null)
                continue;
            metaDatasList.add(child);
        }
        // Orders applications by lowercased name. The comparator returns 1 whenever the first name
        // is "other", and otherwise compares names normally.
        Collections.sort(metaDatasList, new Comparator(){
            public int compare(Object o1, Object o2){
                MetaData md1 = (MetaData)o1;
                MetaData md2 = (MetaData)o2;
                if (md1.getName().equals("other"))
                    return 1;
                return md1.getName().toLowerCase().compareTo(md2.getName().toLowerCase());
            }
        });
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<metaDatasList.size(); ++i){
            child = (MetaData)metaDatasList.get(i);
            String key = child.getId();
            // Indices follow the sorted order, so variable names match the displayed order rather
            // than the map's iteration order.
            String treeKey = "node_"+i;
            String type = addTypeToId?"Application-":"";
            String extraText = "";
            boolean selected = false;
            String desc = "";
            String chkKey = "Application";
            buffer.append("\nvar "+treeKey+" = "+treeName+".addNode("+treeName+".root,\""+chkKey+"\",\""+escapeJs(type+key)+"\",\""+
                    escapeJs(child.getName())+"\",\""+desc+"\",\'"+extraText+"\',"+selected+",false,false);");
            zalmerio.eye.Module temp = new zalmerio.eye.Module();
            ModuleMember log = null;
            List logs = (List)appsAndLogs.get(child.getId());
            for (int j=0; logs != null && j<logs.size(); ++j){
                try {
                    log = (ModuleMember)logs.get(j);
                } catch (Exception e){
                }
               if (log != null)
                   temp.addMember(log);
           }
            // createLink is true, so each log leaf links to the diagnostics result page under
            // baseDir.
            addChildsNodeDiv(temp, buffer, treeKey, userContext, null, addTypeToId, treeName, true, baseDir);
        }
        return buffer.toString();
        
    }

    /**
     * Combines the query's time window and search terms into one transient FilterCollection. It
     * returns null when the query is null or when the query has neither a time filter nor any
     * search terms. The date filter is a new copy holding only the min and max dates. When lbm is
     * given, both filters are bound to its record mask.
     */
    public static FilterCollection getFilterForLog(ProblemViewQuery query, LogBrowsingManager lbm){
        if (query == null)
            return null;
        DateFilter timeFilter = query.getTimeFilter();
        FilterCollection col = null;
        DateFilter d = null;
        if (timeFilter != null){
            col = new FilterCollection();
            d = new DateFilter();
            d.setMinDate(timeFilter.getMinDate());
            d.setMaxDate(timeFilter.getMaxDate());
            col.addFilter(d);
        }
        StringFilter strFilter = null;
        List searchList = query.getSearchList();
        if (searchList != null && searchList.size() > 0){
            if (col == null)
                col = new FilterCollection();
            strFilter = new StringFilter();
            FilterField field = null;
            // A single term is passed as is with the third FilterField flag false. Several terms
            // are wrapped and joined with "|" with that flag true, so ["err","fail"] becomes
            // "(err)|(fail)".
            if (searchList.size() == 1){
                String str = (String)searchList.get(0);
                field = new FilterField(str, false, false);
                strFilter.addField(field);
            } else {
                StringBuffer buffer = new StringBuffer();
                String str = null;
                for (int i=0; i<searchList.size(); ++i){
                    str = (String)searchList.get(i);
                    if (i > 0)
                        buffer.append("|");
                    buffer.append("(").append(str).append(")");
                }
                field = new FilterField(buffer.toString(), false, true);
                strFilter.addField(field);
            }
            col.addFilter(strFilter);
        }
        if (col != null){
            col.setTransientFilter(true);
            col.setName("Problem Merge Filter");
            if (d != null && lbm != null){
                // The date filter needs to know which record column holds the date, and that comes
                // from the log's record mask.
                d.setColIndex(lbm.getRecordMask().getDateColumnIndex());
                d.setIndexing(lbm.getRecordMask());
            }
            if (strFilter != null && lbm != null)
                strFilter.setIndexing(lbm.getRecordMask());
        }
        return col;
    }

    public static String getTreeXML(UserContext userContext, Set members, boolean addTypeToId){
        return getTreeXML(userContext, members, addTypeToId, false, false);
    }

    /**
     * Returns the tree as an XML string whose root is <tree id="0">. Any exception while building
     * or serializing gives null instead of partial XML.
     */
    public static String getTreeXML(UserContext userContext, Set members, boolean addTypeToId, boolean appendAppId,
                                    boolean createWholeTree){
        Document doc = null;
        Element elem = null;
        try {
            doc = XMLUtil.buildXml();
            elem = doc.createElement("tree");
            elem.setAttribute("id", "0");
            renderChildsNodeDiv(userContext, members, addTypeToId, doc, elem, appendAppId, createWholeTree);
            return XMLUtil.getXml(elem, true);
        } catch (Exception e){

        }
        return null;
    }


    /**
     * Appends one <item> per application to parent, holding the rendered modules and logs. An
     * application is appended only if at least one member rendered to a non-null element. The
     * renderer is first loaded with the selected modules and logs parsed from members.
     */
    protected static void renderChildsNodeDiv(UserContext userContext, Set members, boolean addTypeToId, Document doc,
                                              Element parent, boolean appendAppId, boolean createWholeTree){
        ModuleMemberRenderer renderer = new ModuleMemberRenderer();
        renderer.setUserContext(userContext);
        renderer.setCreateWholeTree(createWholeTree);
        ProblemViewHelper.updateRendrerMembers(renderer, members);
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

        MetaData child = null;
        MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
        String closeImg = MenuUtil.imageFolderClose;
        String openImg = MenuUtil.imageFolderOpen;
        for (int i=0; i<metaDatas.length; ++i){
            boolean append = false;
            child = metaDatas[i];
            String name = child.getName();
            String type = "Application";
            String mdId = child.getId();
            // Gives the renderer the current application's id. It is also passed explicitly to
            // each renderModuleMember call below.
            renderer.setExtIdToAppend(mdId);
            String widgetId = child.getId();
            if (addTypeToId && type != null && type.length() > 0)
                widgetId = type + "-"+widgetId;
            // Double quotes become single quotes and each backslash is doubled by the regex
            // replacement, so a\b becomes a\\b. A null name becomes empty.
            name = name == null?"":name.replaceAll("\"", "'");
            name = name.replaceAll("\\\\", "\\\\\\\\");
            Element elem = doc.createElement("item");
            elem.setAttribute("text", name);
            elem.setAttribute("id", widgetId);
            elem.setAttribute("im0", closeImg);
            elem.setAttribute("im1", openImg);
            elem.setAttribute("im2", closeImg);

       
           String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(child.getId(), "Module");
           // Both trims keep a member out of the list when one of its ancestor modules is also
           // listed, because rendering that ancestor already covers it.
           modules = updateModules(modules);
            String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(child.getId(), "Log");
            logs = updateLogs(modules, logs);
           HashSet usedModules = new HashSet();

           zalmerio.eye.Module mod = null;
           for (int j=0; modules != null && j<modules.length; ++j){
               try {
                   mod = SiteManagment.getInstance().getModuleFromId(modules[j]);
               } catch (Exception e){

               }
               if (mod != null){
                   Element e = renderer.renderModuleMember(mod, doc, false, null, mdId);
                   if (e != null){
                       elem.appendChild(e);
                       append = true;
                       usedModules.add(mod.getId());
                   }
               }
           }
            ModuleMember log = null;
            for (int j=0; logs != null && j<logs.length; ++j){
                try {
                    log = SiteManagment.getInstance().getModuleMember(logs[j]);
                } catch (Exception e){
                }
               if (log != null){
                   Element e = renderer.renderModuleMember(log, doc, false, null, mdId);
                   if (e != null){
                       elem.appendChild(e);
                       append = true;
                   }
               }
            }
           if (append){
               // The "child" attribute is set only on items that actually received children.
               elem.setAttribute("child", "1");
               parent.appendChild(elem);
           }

        }
        // Controlled by the public static showOther flag. The id is always "Application-other",
        // whatever addTypeToId is, and members are rendered with "other" as the application id.
        if (showOther){
            boolean append = false;
            Element elem = doc.createElement("item");
            elem.setAttribute("text", "other");
            elem.setAttribute("id", "Application-other");
            elem.setAttribute("im0", closeImg);
            elem.setAttribute("im1", openImg);
            elem.setAttribute("im2", closeImg);
            elem.setAttribute("child", "1");
            HashMap logsMap = new HashMap();
            HashMap modulesMap = new HashMap();
            metaDataMgr.getNonAssociatedModuleMembers(null, modulesMap, logsMap, false);
            // The non-associated members come back as map keys and are turned into id arrays, so
            // they can go through the same loops as associated members.
            String[] modules = (String[])modulesMap.keySet().toArray(new String[modulesMap.size()]);
            String[] logs = (String[])logsMap.keySet().toArray(new String[logsMap.size()]);
            HashSet usedModules = new HashSet();
            zalmerio.eye.Module mod = null;
            for (int j=0; modules != null && j<modules.length; ++j){
                try {
                    mod = SiteManagment.getInstance().getModuleFromId(modules[j]);
                } catch (Exception e){

                }
                if (mod != null){
                    Element e = renderer.renderModuleMember(mod, doc, false, null, "other");
                    if (e != null){
                        elem.appendChild(e);
                        append = true;
                        usedModules.add(mod.getId());
                    }
                }
            }
            ModuleMember log = null;
            for (int j=0; logs != null && j<logs.length; ++j){
                try {
                    log = SiteManagment.getInstance().getModuleMember(logs[j]);
                } catch (Exception e){
                }
               if (log != null){
                   Element e = renderer.renderModuleMember(log, doc, false, null, "other");
                   if (e != null){
                       elem.appendChild(e);
                       append = true;
                   }
               }
            }
            if (append){
                elem.setAttribute("child", "1");
                parent.appendChild(elem);
            }
        }
    }

    // keeps only modules that have no ancestor module in the given list
    private static String[] updateModules(String[] mods){
        // Keys the map by each resolved module's own id, so unresolvable ids are dropped. Each
        // module's full parent chain is then walked until getParentModule returns null. For
        // example, if A is the parent of B and both are listed, only A is kept. The result comes
        // from a HashSet, so it has no order and no duplicates.
        if (mods == null)
            return null;
        HashMap map = new HashMap();
        zalmerio.eye.Module mod = null;
        for (int i=0; i<mods.length; ++i){
            try {
                mod = SiteManagment.getInstance().getModuleFromId(mods[i]);
                if (mod != null)
                    map.put(mod.getId(), mod);
            } catch (Exception e){

            }
        }
        HashSet modsToKeep = new HashSet();
        Iterator it = map.keySet().iterator();
        String modid = null;
        zalmerio.eye.Module temp = null;
        while (it.hasNext()){
            temp = null;
            modid = (String)it.next();
            boolean keepModule = true;
            while (true){
                String id = temp == null?modid:temp.getId();
                temp = getParentModule(id);
                if (temp == null)
                    break;
                if (map.containsKey(temp.getId()))
                    keepModule = false;
            }
            if (keepModule)
                modsToKeep.add(modid);
        }

        return (String[])modsToKeep.toArray(new String[modsToKeep.size()]);
    }

    // keeps only logs that have no ancestor module in the given module list
    private static String[] updateLogs(String[] mods, String[] logs){
        // Same ancestor walk as updateModules, starting from each log id. A log is dropped if any
        // module above it is in the module list. If either array is null, logs is returned
        // unchanged. Log ids are never resolved, so unknown logs are kept.
        if (mods == null || logs == null)
            return logs;
        HashMap map = new HashMap();
        zalmerio.eye.Module mod = null;
        for (int i=0; i<mods.length; ++i){
            try {
                mod = SiteManagment.getInstance().getModuleFromId(mods[i]);
                if (mod != null)
                    map.put(mod.getId(), mod);
            } catch (Exception e){

            }
        }
        HashSet logsToKeep = new HashSet();
        String logid = null;
        zalmerio.eye.Module temp = null;
        for (int i=0; i<logs.length; ++i){
            temp = null;
            logid = logs[i];
            boolean keepLog = true;
            while (true){
                String id = temp == null?logid:temp.getId();
                temp = getParentModule(id);
                if (temp == null)
                    break;
                if (map.containsKey(temp.getId()))
                    keepLog = false;
            }
            if (keepLog)
                logsToKeep.add(logid);
        }

        return (String[])logsToKeep.toArray(new String[logsToKeep.size()]);
    }

    /**
     * Read only by renderChildsNodeDiv, so it affects the XML tree and not the JavaScript tree.
     */
    public static boolean showOther = true;

    // encodes a value for use inside a quoted JavaScript string literal
    private static String escapeJs(String s){
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i=0; i<s.length(); ++i){
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029'){
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k=hex.length(); k<4; ++k)
                    sb.append('0');
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns lookup exceptions into null, which is also how the ancestor walks in updateModules and
     * updateLogs know they have reached the top.
     */
    private static zalmerio.eye.Module getParentModule(String id){
        try {
            return SiteManagment.getInstance().getParentModule(id);
        } catch (Exception e){

        }
        return null;
    }

    /**
     * Parses "Type-id" entries from members into id-to-id maps for logs and modules, then hands
     * them to the renderer. Entries are split at the first '-', so "Log-a-b" gives type "Log" and
     * id "a-b". Entries with no '-', with a trailing '-', or with another type such as
     * "Application" are ignored. Null renderer or members leaves the renderer untouched.
     */
    public static void updateRendrerMembers(ModuleMemberRenderer renderer, Set members){
        if (renderer == null || members == null)
            return;
        Iterator it = members.iterator();
        HashMap modules = new HashMap();
        HashMap logs = new HashMap();
        while (it.hasNext()){
            String s = (String)it.next();
            int index = s.indexOf("-");
            if (index == -1 || index == s.length()-1)
                continue;
            String type = s.substring(0, index);
            String id = s.substring(index+1);
            if (type.equals("Log")){
                logs.put(id, id);
            } else if (type.equals("Module")){
                modules.put(id, id);
            }
        }
        // Passes the selected modules to the renderer's addModuleMemberParents before the map is
        // set on the renderer.
        ModuleMemberRenderer.addModuleMemberParents(modules, null);
        renderer.setModules(modules);
        renderer.setLogs(logs);
    }

}
