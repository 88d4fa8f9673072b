/*
 * Stores workspaces and data sessions as XML files under the repository config directory, and data
 * session runtimes as directory trees under the repository data directory. Workspaces go to
 * workspaces.xml (or a path given at construction) and data sessions to dataSessions.xml. Each
 * workspace or data session change reads the whole file through getWorkspaces or getDataSessions,
 * edits the resulting array in memory, and rewrites the whole file through saveWorkspaces or
 * saveDataSessions. A runtime lives at data/<paradigmId>/<runtimeId>/, holding sessionRuntime.xml
 * and a transactions folder with one subdirectory per transaction id. Runtime ids have the form
 * "<paradigmId>-<millis>", and getDataSessionRunimteDir recovers the paradigm part by splitting at
 * the last '-'.
 */
package zalmerio.logic.ui.ctrl.admin.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFilterBuilder;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.ctrl.admin.CtrlMgrPersistencyHandler;

public class CtrlMgrXMLHandler extends CtrlMgrPersistencyHandler
{
    /**
     * Built by string concatenation rather than File(parent, child), so the separator between
     * ZALMERIO_ROOT_PATH and "conf" must already be in the root path; getAbsoluteFile resolves a
     * relative root against the working directory.
     */
    protected File repositoryConfigDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/repository").getAbsoluteFile();
    /**
     * Root of all runtime directories; each data session paradigm gets a subfolder named by its
     * id, holding one folder per runtime.
     */
    protected File repositoryDataDir = new File(Configuration.ZALMERIO_ROOT_PATH + "logicRepository/data").getAbsoluteFile();

    public CtrlMgrXMLHandler(){}

    /**
     * The path overrides the workspaces file location; it is only read the first time
     * getWorkspacesFile runs, after which the resolved File is cached.
     */
    public CtrlMgrXMLHandler(String path)
    {
        this();
        this.path = path;
    }

    /**
     * The element is ignored; file locations come only from the constructor, setFilePath and the
     * fixed directories above.
     */
    @Override
    public void setConfiguration(Element elem)
    {
    }

    /**
     * Returns the repository config directory itself, which is the parent of the workspaces and
     * dataSessions files.
     */
    public File getBaseConfigFile()
    {
        return repositoryConfigDir;
    }

    /**
     * Raw workspaces path as given; null or empty selects the default location.
     */
    protected String path;
    /**
     * Cached result of getWorkspacesFile; once set, later changes to path have no effect.
     */
    protected File filePath;
    /**
     * Synchronized so the first caller resolves and caches the file and every later caller gets
     * the same File object.
     */
    protected synchronized File getWorkspacesFile()
    {
        if(filePath != null)
        {
            return filePath;
        }

        // With no path the default lands under repositoryConfigDir, which is already absolute; a
        // custom path is used as given.
        filePath = (path == null || path.length() == 0?
                    new File(repositoryConfigDir, "workspaces/workspaces.xml") :
                    new File(path));
        // A relative custom path such as "conf/ws.xml" becomes ZALMERIO_ROOT_PATH + "conf/ws.xml",
        // resolved to absolute form.
        if(!filePath.isAbsolute())
        {
            filePath  = new File(Configuration.ZALMERIO_ROOT_PATH + filePath.getPath()).getAbsoluteFile();
        }
        return filePath;
    }
    /**
     * Cached location of dataSessions.xml; unlike the workspaces file it is not affected by path.
     */
    protected File  dsFilePath;
    protected synchronized File getDataSessionsFile()
    {
        if(dsFilePath != null)
        {
            return dsFilePath;
        }

        dsFilePath = new File(repositoryConfigDir, "workspaces/dataSessions.xml");
        if(!dsFilePath.isAbsolute())
        {
            dsFilePath  = new File(Configuration.ZALMERIO_ROOT_PATH + dsFilePath.getPath()).getAbsoluteFile();
        }
        return dsFilePath;
    }


    /**
     * Returns an empty array when the file is missing, when parsing yields no document, or when no
     * Workspaces element is found under the document element; saved files use Root as that
     * element.
     */
    @Override
    public Workspace[] getWorkspaces()
    {
        File workspacesFile = getWorkspacesFile();
        if(!workspacesFile.exists())
        {
            return new Workspace[0];
        }
        Document doc = XMLUtil.parseXML(workspacesFile.getAbsolutePath());
        if (doc != null) {
            Element docElem = doc.getDocumentElement();
            Element e = XMLUtil.getElementByTagName(docElem, "Workspaces");
            if ( e != null)
            {
                return getWorkspaces(e);
            }
        }
        return new Workspace[0];
    }
    /**
     * getElementsByTagName searches all descendants in document order, so Workspace elements
     * nested at any depth under elem are read.
     */
    public Workspace[] getWorkspaces(Element elem)
    {
        List list = new LinkedList();
        NodeList nl = elem.getElementsByTagName("Workspace");
        for(int i=0; i<nl.getLength(); i++)
        {
            Element e = (Element)nl.item(i);
            Workspace ws = getWorkspaceFromDescriptor(e);
            if(ws != null)
            {
                list.add(ws);
            }
        }
        return (Workspace[])list.toArray(new Workspace[list.size()]);
    }

    /**
     * DOM getAttribute returns "" for an absent attribute, so a missing description becomes ""
     * rather than null. Data session membership is not read here; getDataSessionFromDescriptor
     * adds session ids to workspaces when it is given a CtrlMgr.
     */
    public Workspace getWorkspaceFromDescriptor(Element elem)
    {
        Workspace ws = new Workspace();
        ws.setId(elem.getAttribute("id"));
        ws.setName(elem.getAttribute("name"));
        ws.setDescription(elem.getAttribute("description"));

        ModuleMemberPermissions perms = getPermissions(elem);
        if(perms != null)
        {
            ws.setPermissions(perms);
        }
        return ws;
    }

    /**
     * Writes id, name, an optional description and a permissions child. Data session membership is
     * not written here, because each session stores its own parentWorkspaceId in dataSessions.xml.
     */
    protected Element getWorkspaceDescriptor(Document doc, Workspace ws, DataSession[] dataSessions)
    {
        Element elem = doc.createElement("Workspace");
        elem.setAttribute("id", ws.getId());
        elem.setAttribute("name", ws.getName());
        if(ws.getDescription() != null)
        {
            elem.setAttribute("description", ws.getDescription());
        }
        if(ws.getPermissions() != null)
        {
            Element e = getPermissionsElement(doc, ws.getId(), ws.getPermissions());
            if(e != null)
            {
                elem.appendChild(e);
            }
        }
        return elem;
    }

    /**
     * A missing id is generated from the name plus the current milliseconds. For example, "Sales -
     * EU" becomes "Sales_EU_<millis>", because the run " - " collapses into one underscore.
     * Returns null for a null workspace or a failed save, and otherwise the id that was stored.
     */
    @Override
    public String addWorkspace(Workspace wspace)
    {
        if(wspace == null)
        {
            return null;
        }
        if(wspace.getId() == null || wspace.getId().length() == 0)
        {
            String result = String.valueOf(System.currentTimeMillis());
            String name = wspace.getName();
            if(name == null)
            {
                name = "ws";
            }
            // A blank name such as "  " fails this test, so the id is just the millisecond
            // timestamp with no prefix.
            if(name != null && name.trim().length() > 0)
            {
                // prepare label as Id string, replace all spaces and characters '-' with '_'
                name = name.replaceAll("[\\s|\\-]+", "_");
                result = name + "_" + result;
            }
            wspace.setId(result);
        }
        if(saveWorkspace(wspace))
        {
            return wspace.getId();
        }
        return null;
    }

    /**
     * The && short-circuits, so if the workspaces file cannot be written, the data sessions file
     * is left untouched.
     */
    public boolean saveWorkspaces(Workspace[] workspaces, DataSession[] dataSessions)
    {
        return saveWorkspaces(workspaces) && saveDataSessions(dataSessions);
    }

    /**
     * Null means the current file is re-read and written back. Otherwise a fresh Root/Workspaces
     * document replaces the file completely, so any workspace missing from the array is dropped
     * from disk.
     */
    protected boolean saveWorkspaces(Workspace[] workspaces)
    {
        try
        {
            if(workspaces == null)
            {
                workspaces = getWorkspaces();
            }
            // Any exception from building, describing or saving is logged and reported as false.
            Document doc = XMLUtil.buildXml();
            if (doc != null)
            {
                Element elem = doc.createElement("Root");
                Element wsElem = doc.createElement("Workspaces");
                for(int i=0; i<workspaces.length; i++)
                {
                    Element el = getWorkspaceDescriptor(doc, workspaces[i], new DataSession[0]);
                    if(el != null)
                    {
                        wsElem.appendChild(el);
                    }
                }
                elem.appendChild(wsElem);

                doc.appendChild(elem);
                XMLUtil.saveXml(doc, getWorkspacesFile());
            }
            return true;
        }
        catch (Exception e)
        {
            log.error("Failed to save workspaces xml", e);
            return false;
        }
    }

    /**
     * Null means the sessions are reloaded through the current CtrlMgr and written back unchanged.
     * That reload also registers each session id on its parent workspace held by that CtrlMgr.
     */
    protected boolean saveDataSessions(DataSession[] dataSessions)
    {
        try
        {
            if(dataSessions == null)
            {
                dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
            }
            Document doc = XMLUtil.buildXml();
            if (doc != null)
            {
                Element elem = doc.createElement("Root");
                Element dataSessionsElem = doc.createElement("DataSessions");
                for(int i=0; i<dataSessions.length; i++) {
                    Element el = getDataSessionDescriptor(doc, dataSessions[i]);
                    if(el != null)
                    {
                        dataSessionsElem.appendChild(el);
                    }
                }
                elem.appendChild(dataSessionsElem);

                doc.appendChild(elem);
                XMLUtil.saveXml(doc, getDataSessionsFile());
            }
            return true;
        }
        catch (Exception e)
        {
            log.error("Failed to save data sessions xml", e);
            return false;
        }
    }


    /**
     * Upsert by id: a stored workspace with an equal id is replaced in place and keeps its
     * position, and a new one is appended at the end. The file is then rewritten as a whole.
     */
    @Override
    public boolean saveWorkspace(Workspace wspace)
    {
        Workspace[] workspaces = getWorkspaces();
        Workspace workspace;
        int index = -1;
        for(int i=0; i<workspaces.length; i++)
        {
            workspace = workspaces[i];
            if(workspace.getId().equals(wspace.getId()))
            {
                index = i;
                break;
            }
        }
        if(index == -1)
        {
            Workspace[] tmpWorkspaces = new Workspace[workspaces.length + 1];
            System.arraycopy(workspaces, 0, tmpWorkspaces, 0, workspaces.length);
            tmpWorkspaces[tmpWorkspaces.length - 1] = wspace;
            workspaces = tmpWorkspaces;
        }
        else
        {
            workspaces[index] = wspace;
        }
        return saveWorkspaces(workspaces);
    }

    /**
     * Removes the first workspace with a matching id and rewrites both files. Data sessions are
     * reloaded and saved unchanged, so a session whose parentWorkspaceId names the removed
     * workspace keeps that value. Returns true when the id is not found.
     */
    @Override
    public boolean removeWorkspace(String workspaceId)
    {
        Workspace[] workspaces = getWorkspaces();
        Workspace workspace;
        int index = -1;
        for(int i=0; i<workspaces.length; i++)
        {
            workspace = workspaces[i];
            if(workspace.getId().equals(workspaceId))
            {
                index = i;
                break;
            }
        }
        if(index >= 0)
        {
            if(workspaces.length == 1)
            {
                workspaces = new Workspace[0];
            }
            else
            {
                Workspace[] tmpWorkspaces = new Workspace[workspaces.length - 1];
                // Copies the elements before index; with index 0 there are none.
                if(index > 0)
                {
                    System.arraycopy(workspaces, 0, tmpWorkspaces, 0, index);
                }
                // Shifts the tail left by one. For 4 workspaces and index 1, tmp has length 3 and
                // 3 - 1 = 2 elements are copied from positions 2 and 3 into positions 1 and 2.
                if(index < workspaces.length - 1)
                {
                    System.arraycopy(workspaces, index + 1, tmpWorkspaces, index, tmpWorkspaces.length - index);
                }
                workspaces = tmpWorkspaces;
            }
            return saveWorkspaces(workspaces, null);
        }
        return true; // nothing to remove
    }

    /**
     * Reads the file fresh on every call, so the "updated" and plain variants return the same
     * data.
     */
    @Override
    public DataSession[] getUpdatedDataSessionsByWorkspace(String workspaceId)
    {
        return getDataSessionsByWorkspace(workspaceId);
    }

    /**
     * Passes no CtrlMgr, so loading the sessions does not add their ids to any workspace.
     */
    @Override
    public DataSession[] getDataSessionsByWorkspace(String workspaceId)
    {
        return getDataSessions(null, workspaceId);
    }

    /**
     * The cast selects the String overload; a bare null would be ambiguous between it and the
     * Element overload.
     */
    public DataSession[] getDataSessions(CtrlMgr ctrlMgr)
    {
        return getDataSessions(ctrlMgr, (String)null);
    }

    /**
     * With a null or empty workspaceId every session is returned. Otherwise only sessions whose
     * non-empty parentWorkspaceId equals it are returned, so detached sessions with "" never match
     * a filter.
     */
    protected DataSession[] getDataSessions(CtrlMgr ctrlMgr, String workspaceId)
    {
        File dataSessionsFile = getDataSessionsFile();
        if(!dataSessionsFile.exists())
        {
            return new DataSession[0];
        }
        List dsList = new ArrayList();
        Document doc = XMLUtil.parseXML(dataSessionsFile.getAbsolutePath());
        if (doc != null) {
            Element docElem = doc.getDocumentElement();
            List list = XMLUtil.getElementsByTagName(docElem, "DataSession");
            for(int i=0; i<list.size(); i++) {
                Element dsElem = (Element)list.get(i);
                String parentId = XMLUtil.getAttribute(dsElem, "parentWorkspaceId", null);
                if(workspaceId == null || workspaceId.length() <= 0 ||
                   (parentId != null && parentId.length() > 0 && workspaceId.equals(parentId))) {
                    DataSession dataSession = getDataSessionFromDescriptor(ctrlMgr, dsElem);
                    if(dataSession != null) {
                        dsList.add(dataSession);
                    }
                }
            }
        }
        return (DataSession[])dsList.toArray(new DataSession[dsList.size()]);
    }


    @Override
    public Workspace[] getUpdatedWorkspaces()
    {
        return getWorkspaces();
    }

    /**
     * Reads sessions from an element already in memory rather than from the file; a null element
     * yields an empty array.
     */
    public DataSession[] getDataSessions(CtrlMgr ctrlMgr, Element elem)
    {
        List list = new LinkedList();
        if(elem != null)
        {
            NodeList nl = elem.getElementsByTagName("DataSession");
            for(int i=0; i<nl.getLength(); i++)
            {
                Element e = (Element)nl.item(i);
                DataSession ds = getDataSessionFromDescriptor(ctrlMgr, e);
                if(ds != null)
                {
                    list.add(ds);
                }
            }
        }
        return (DataSession[])list.toArray(new DataSession[list.size()]);
    }

    /**
     * Builds a session and its execution policy from one DataSession element, and uses the session
     * id as the policy's paradigm id. Exceptions thrown while creating the filter builder
     * propagate to the caller, so one bad FilterManager entry stops the whole file load in
     * getDataSessions.
     */
    public DataSession getDataSessionFromDescriptor(CtrlMgr ctrlMgr, Element elem)
    {
        LogicExecutionPolicy logicExePolicy = new LogicExecutionPolicy();
        DataSession ds = new DataSession();
        String id = elem.getAttribute("id");
        ds.setId(id);
        ds.setName(elem.getAttribute("name"));
        ds.setDescription(elem.getAttribute("description"));
        String cronExp = elem.getAttribute("cronExp");
        // DOM getAttribute returns "" rather than null for an absent attribute, so this check
        // always passes and a missing cronExp is stored as "".
        if(cronExp != null)
        {
            ds.setCronExp(cronExp);
        }
        logicExePolicy.setDataSessionParadigmId(id);
        Element filterElem = XMLUtil.getElementByTagName(elem, "FilterManager");
        if(filterElem != null)
        {
            String className = filterElem.getAttribute("filterBuilderKey");
            if(className != null && className.length() > 0)
            {
                // The class named by filterBuilderKey is created through ClassResourceManager and
                // must be an XMLDataFilterBuilder, or the cast throws.
                XMLDataFilterBuilder builder = (XMLDataFilterBuilder)ClassResourceManager.createObject(className);
                FilterManager filterMan = builder.createFilterManager(filterElem);
                // Only the filter collection marked as active in the manager becomes the policy's
                // start/end rule.
                logicExePolicy.setCombineStartEndRule(filterMan.getFilterCollectionById(filterMan.getActiveFilterId()));
            }
        }

        ds.setLogicExePolicy(logicExePolicy);

        // Passes 0 as the default for a missing hoursToKeep attribute.
        ds.setHoursToKeep(XMLUtil.getAttribute(elem, "hoursToKeep", 0));

        ModuleMemberPermissions perms = getPermissions(elem);
        if(perms != null)
        {
            ds.setPermissions(perms);
        }
        String parentWsId = elem.getAttribute("parentWorkspaceId");
        // Because getAttribute never returns null, the parent id is always set, and is "" when
        // absent.
        if(parentWsId != null)
        {
            ds.setParentWorkspaceId(parentWsId);
            // When a CtrlMgr is given and knows this parent, the session id is added to that
            // workspace. This happens on every load that passes a CtrlMgr.
            Workspace parentWs = ctrlMgr == null? null : ctrlMgr.getWorkspaceById(parentWsId);
            if(parentWs != null)
            {
                parentWs.addDataSessionId(id);
            }
        }
        Element transElem = XMLUtil.getElementByTagName(elem, "DataSessionTransactions");
        if(transElem != null)
        {
            // Each DataSessionTransaction id, at any depth under the transactions element, is
            // added in document order.
            NodeList nl = transElem.getElementsByTagName("DataSessionTransaction");
            for(int i=0; i<nl.getLength(); i++)
            {
                Element e = (Element)nl.item(i);
                String tranId = e.getAttribute("id");
                ds.addTransParadigmId(tranId);
            }
        }
        return ds;
    }

    /**
     * Returns null when there is no Permissions element, or when it holds no edit, view or
     * execute entries. Unknown permission types are ignored,
     * and duplicate names collapse because sets are used.
     */
    protected ModuleMemberPermissions getPermissions(Element elem)
    {
        ModuleMemberPermissions permissions = new ModuleMemberPermissions();
        Set editMembers = new HashSet();
        Set viewMembers = new HashSet();
        Set executeMembers = new HashSet();
        Element permissionsElem = XMLUtil.getFirstElementByTagName(elem, "Permissions");
        if(permissionsElem == null)
        {
            return null;
        }
        // getElementsByTagName descends fully, so Permission elements nested deeper than one level
        // are also counted.
        NodeList nl = permissionsElem.getElementsByTagName("Permission");
        for(int i=0; i<nl.getLength(); i++)
        {
            Element el = (Element)nl.item(i);
            String type = el.getAttribute("permissionType");
            String name = el.getAttribute("entityName");
            if("edit".equals(type))
            {
                editMembers.add(name);
            }
            else if("view".equals(type))
            {
                viewMembers.add(name);
            }
            else if("execute".equals(type))
            {
                executeMembers.add(name);
            }
        }
        // Once any one set is non-empty, all three are assigned. A single view entry therefore
        // yields empty edit and execute sets, not nulls.
        if(editMembers.size() > 0 || viewMembers.size() > 0 || executeMembers.size() > 0)
        {
            permissions.setEditMembers(editMembers);
            permissions.setViewMembers(viewMembers);
            permissions.setExecuteMembers(executeMembers);
        }
        else
        {
            return null;
        }
        return permissions;
    }


    /**
     * saveDataSession must run first because it fills in a missing id. Its boolean result is
     * ignored, so the id is returned even when the file write failed.
     */
    @Override
    public String addDataSession(DataSession dses)
    {
        saveDataSession(dses);
        return dses.getId();
    }

    /**
     * Moving only overwrites parentWorkspaceId with the target, so the current workspace id plays
     * no part.
     */
    @Override
    public boolean moveDataSession(String sessionId, String currentWspaceId, String targetWspaceId)
    {
        return addSessionToWorkspace(sessionId, targetWspaceId);
    }

    /**
     * Returns false only for an unknown session id; the target workspace is not checked for
     * existence before the session is pointed at it.
     */
    @Override
    public boolean addSessionToWorkspace(String sessionId, String workspaceId)
    {
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        int index = -1;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(sessionId))
            {
                index = i;
                break;
            }
        }
        if(index == -1)
        {
            return false;
        }
        dataSessions[index].setParentWorkspaceId(workspaceId);

        return saveDataSessions(dataSessions);
    }

    /**
     * Detaches the session from its parent workspace whatever workspaceId is given; the workspace
     * argument is not consulted.
     */
    @Override
    public boolean removeSessionToWorkspace(String sessionId, String workspaceId)
    {
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        int index = -1;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(sessionId))
            {
                index = i;
                break;
            }
        }
        if(index >= 0)
        {
            // An empty parent id is how a detached session is stored; the workspace filter in
            // getDataSessions skips empty parents.
            dataSessions[index].setParentWorkspaceId("");
            return saveDataSessions(dataSessions);
        }
        return true; // nothing to remove
    }


    /**
     * Uses the same id scheme as addWorkspace, including the "ws" prefix for a null name. The
     * session is then upserted by id: it replaces a match in place or is appended, and the file is
     * rewritten.
     */
    @Override
    public boolean saveDataSession(DataSession dses)
    {
        if(dses.getId() == null || dses.getId().length() == 0)
        {
            String result = String.valueOf(System.currentTimeMillis());
            String name = dses.getName();
            if(name == null)
            {
                name = "ws";
            }
            if(name != null && name.trim().length() > 0)
            {
                // prepare label as Id string, replace all spaces and characters '-' with '_'
                name = name.replaceAll("[\\s|\\-]+", "_");
                result = name + "_" + result;
            }
            dses.setId(result);
        }
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        int index = -1;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(dses.getId()))
            {
                index = i;
                break;
            }
        }
        if(index == -1)
        {
            DataSession[] tmpDataSessions = new DataSession[dataSessions.length + 1];
            System.arraycopy(dataSessions, 0, tmpDataSessions, 0, dataSessions.length);
            tmpDataSessions[tmpDataSessions.length - 1] = dses;
            dataSessions = tmpDataSessions;
        }
        else
        {
            dataSessions[index] = dses;
        }
        return saveDataSessions(dataSessions);
    }

    /**
     * Drops the session from dataSessions.xml using the same array shrink as removeWorkspace. Its
     * runtime directories under repositoryDataDir are not deleted. Returns true when the id is not
     * found.
     */
    @Override
    public boolean removeDataSession(String sessionId)
    {
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        int index = -1;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(sessionId))
            {
                index = i;
                break;
            }
        }
        if(index >= 0)
        {
            if(dataSessions.length == 1)
            {
                dataSessions = new DataSession[0];
            }
            else
            {
                DataSession[] tmpDataSessions = new DataSession[dataSessions.length - 1];
                if(index > 0)
                {
                    System.arraycopy(dataSessions, 0, tmpDataSessions, 0, index);
                }
                if(index < dataSessions.length - 1)
                {
                    System.arraycopy(dataSessions, index + 1, tmpDataSessions, index, tmpDataSessions.length - index);
                }
                dataSessions = tmpDataSessions;
            }
            return saveDataSessions(dataSessions);
        }
        return true;
    }

    /**
     * The id is the paradigm id plus "-" plus the current milliseconds, for example
     * "orders-<millis>". getDataSessionRunimteDir later splits at the last '-', so paradigm ids
     * may themselves contain dashes. Returns null without saving when the paradigm id is missing.
     */
    @Override
    public synchronized String addRuntimeDataSession(DataSessionRuntime dsr)
    {
        if(dsr.getDataSesParadigmId() == null || dsr.getDataSesParadigmId().length() == 0)
        {
            return null;
        }
        String id = dsr.getDataSesParadigmId() + "-" + System.currentTimeMillis();
        dsr.setId(id);
        saveRuntimeDataSession(dsr);
        return dsr.getId();
    }

    /**
     * Writes dsr to data/<paradigmId>/<id>/sessionRuntime.xml and creates the directory tree on
     * the first save. Later saves overwrite the XML and leave existing directories alone.
     */
    @Override
    public boolean saveRuntimeDataSession(DataSessionRuntime dsr)
    {
        if(dsr.getDataSesParadigmId() == null || dsr.getDataSesParadigmId().length() == 0)
        {
            String id = dsr.getDataSesParadigmId() + "-" + System.currentTimeMillis();
            dsr.setId(id);
        }
        String id = dsr.getId();
        File dir = new File(repositoryDataDir, dsr.getDataSesParadigmId() + "/" +  id);
        if(!dir.exists())
        {
            // If the runtime directory cannot be created, nothing is written and false is
            // returned.
            if(!dir.mkdirs())
            {
                return false;
            }
            File transactionsDir = new File(dir, "transactions");
            // Transaction subfolders are prepared only when the runtime directory is first
            // created. They mirror the session paradigm's transaction ids as the CtrlMgr knows
            // them at that moment.
            if(transactionsDir.mkdirs())
            {
                // create in advance directories for transactions
                String paradigmId = dsr.getDataSesParadigmId();
                if(paradigmId != null && paradigmId.length() > 0)
                {
                    DataSession ds = ConfigMgr.getInstance().getCtrlMgr().getDataSessionById(paradigmId);
                    if(ds != null)
                    {
                        String[] transIds = ds.getTransParadigmIds();
                        if(transIds != null)
                        {
                            for(int i=0; i<transIds.length; i++)
                            {
                                File tranFile = new File(transactionsDir, transIds[i]);
                                tranFile.mkdirs();
                            }
                        }
                    }
                }
            }
        }
        File f =  new File(dir, "sessionRuntime.xml");
        try
        {
            Document doc = XMLUtil.buildXml();
            // The runtime serializes itself; a null element is treated as failure, and no file is
            // written.
            Element elem = dsr.getConfiguration(doc);
            if(elem == null)
            {
                return false;
            }
            doc.appendChild(elem);
            XMLUtil.saveXml(doc, f);
            return true;
        }
        catch (Exception e)
        {
            log.error("Failed to save data session runtime "  + f, e);
        }
        return false;
    }

    /**
     * Recovers the paradigm id from the runtime id. "orders-eu-42" splits at its last '-' into
     * "orders-eu", giving data/orders-eu/orders-eu-42. An id with no '-', or with '-' only at
     * position 0, yields null.
     */
    protected File getDataSessionRunimteDir(String dsrId)
    {
        int index = dsrId.lastIndexOf("-");
        if(index > 0)
        {
            String paradigmId = dsrId.substring(0, index);
            return new File(repositoryDataDir, paradigmId + "/" +  dsrId);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gives <runtime>/transactions/<tranId>, or null when the runtime id cannot be parsed.
     */
    protected File getTranDataSessionRunimteDir(String dsrId, String tranId)
    {
        File f = getDataSessionRunimteDir(dsrId);
        if(f != null)
        {
            f = new File(new File(f, "transactions"), tranId);
        }
        return f;
    }


    /**
     * Returns true only when the runtime directory existed and FileUtil.deleteFile did not throw.
     * An unparsable id, a missing directory or a failed deletion all give false.
     */
    @Override
    public boolean removeRuntimeDataSession(String dsrId)
    {
        File f = getDataSessionRunimteDir(dsrId);
        if(f != null && f.exists())
        {
            try
            {
                FileUtil.deleteFile(f, true);
                return true;
            }
            catch (Exception e)
            {
                log.error("Filed to delete data session runtime " + f, e);
            }
        }
        return false;
    }

    /**
     * Transaction ids are the names of subdirectories under <runtime>/transactions; plain files
     * are ignored. Returns an empty array when the runtime or folder is missing or cannot be
     * listed.
     */
    @Override
    public String[] getTransactionIdsForSessionRuntime(String sessionRuntimeId)
    {
        File f = getDataSessionRunimteDir(sessionRuntimeId);
        ArrayList  list = new ArrayList();
        if(f != null && f.exists())
        {
            f = new File(f, "transactions");
            try
            {
                File[] transFiles = f.listFiles();
                if(transFiles != null)
                {
                    for(int i=0; i<transFiles.length; i++)
                    {
                        File file = transFiles[i];
                        if(file.isDirectory())
                        {
                            list.add(file.getName());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Filed to get transactions ids data session runtime " + f, e);
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    @Override
    public boolean addTransactionToSessionRuntime(String sessionRunId, String transRunId)
    {
        // Returns true when the "<runtime>/transactions/<tranId>" directory exists or is created.
        File f = getTranDataSessionRunimteDir(sessionRunId, transRunId);
        if(f != null)
        {
            return f.isDirectory() || f.mkdirs();
        }
        return false;
    }

    @Override
    public boolean deleteTransactionFromSessionRuntime(String sessionRunId, String transRunId)
    {
        // The path is "<runtime>/transactions/<tranId>", the directories created at save time and
        // listed by getTransactionIdsForSessionRuntime.
        File f = getTranDataSessionRunimteDir(sessionRunId, transRunId);
        if(f != null && f.exists())
        {
            try
            {
                FileUtil.deleteFile(f, true);
                return true;
            }
            catch (Exception e)
            {
                log.error("Filed to delete transaction data session runtime " + f, e);
            }
        }
        return false;
    }

    @Override
    public boolean deleteAllTransactionFromSessionRuntime(String sessionRunId)
    {
        // Deletes the "transactions" directory of the runtime; sessionRuntime.xml is kept.
        File f = getDataSessionRunimteDir(sessionRunId);
        if(f != null)
        {
            f = new File(f, "transactions");
        }
        if(f != null && f.exists())
        {
            try
            {
                FileUtil.deleteFile(f, true);
                return true;
            }
            catch (Exception e)
            {
                log.error("Filed to delete all transaction from data session runtime " + f, e);
            }
        }
        return false;
    }

    @Override
    public boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRunId, long timeToKeep)
    {
        return false;
    }

    /**
     * Looks the session paradigm up by id in a fresh load of dataSessions.xml; an unknown id gives
     * an empty array.
     */
    @Override
    public String[] getTransactionParadigmForSessionPradigm(String sessionParadigmId)
    {
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        int index = -1;
        DataSession dsResult = null;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(sessionParadigmId))
            {
                dsResult = ds;
                break;
            }
        }
        if(dsResult != null)
        {
            return dsResult.getTransParadigmIds();
        }
        return new String[0];
    }

    @Override
    public String[] getSessionParadigmIdsForTransactionParadigm(String transactionParadigmId)
    {
        return new String[0];
    }

    /**
     * For runtimes, the transaction list is the set of directory names on disk, not the paradigm's
     * configured list.
     */
    @Override
    public String[] getTransactionParadigmForSessionRuntime(String sessionRuntimeId)
    {
        return getTransactionIdsForSessionRuntime(sessionRuntimeId);
    }


    /**
     * Appends the transaction id to the session paradigm and rewrites the file. An id that is
     * already present returns true without writing, and an unknown session returns false.
     */
    @Override
    public boolean addTransactionToSessionParadigm(String sessionPdgmId, String transPdgmId)
    {
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        int index = -1;
        DataSession dsResult = null;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(sessionPdgmId))
            {
                dsResult = ds;
                break;
            }
        }
        if(dsResult != null)
        {
            String[] trans = dsResult.getTransParadigmIds();
            String tran;
            for(int i=0; i<trans.length; i++)
            {
                tran = trans[i];
                if(tran.equals(transPdgmId))
                {
                    return true; // already present
                }
            }
            dsResult.addTransParadigmId(transPdgmId);
            return saveDataSessions(dataSessions);
        }
        return false;
    }

    /**
     * The file is rewritten even when the transaction id was not in the list; only an unknown
     * session gives false.
     */
    @Override
    public boolean deleteTransactionFromSessionParadigm(String sessionPdgmId, String transPdgmId)
    {
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        DataSession dsResult = null;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(sessionPdgmId))
            {
                dsResult = ds;
                break;
            }
        }
        if(dsResult != null)
        {
            dsResult.removeTransParadigmId(transPdgmId);
            return saveDataSessions(dataSessions);
        }
        return false;
    }

    /**
     * Empties the session's transaction list and rewrites the file; existing runtime transaction
     * folders on disk are left untouched.
     */
    @Override
    public boolean deleteAllTransactionsFromSessionParadigm(String sessionPdgmId)
    {
        DataSession[] dataSessions = getDataSessions(ConfigMgr.getInstance().getCtrlMgr());
        DataSession ds;
        DataSession dsResult = null;
        for(int i=0; i<dataSessions.length; i++)
        {
            ds = dataSessions[i];
            if(ds.getId().equals(sessionPdgmId))
            {
                dsResult = ds;
                break;
            }
        }
        if(dsResult != null)
        {
            dsResult.clearTransParadigmIds();
            return saveDataSessions(dataSessions);
        }
        return false;
    }

    @Override
    public ArrayList getUpdatedDataSessionRuntimeForSessionPgm(String sessionDsPdgmId)
    {
        return getDataSessionRuntimeForSessionPgm(sessionDsPdgmId);
    }

    /**
     * Loads every runtime under data/<paradigmId>/ by reading each child's sessionRuntime.xml.
     * Children without that file, including plain files, are skipped. A runtime that fails to load
     * is logged and skipped without stopping the rest. File.listFiles gives no guaranteed order,
     * so the list order can vary.
     */
    @Override
    public ArrayList getDataSessionRuntimeForSessionPgm(String sessionDsPdgmId)
    {
        ArrayList list = new ArrayList();
        File f = new File(repositoryDataDir, sessionDsPdgmId);
        if(f.exists())
        {
            File[] files = f.listFiles();
            if(files != null)
            {
                for(int i=0; i<files.length; i++)
                {
                    File dir = files[i];
                    File file = new File(dir, "sessionRuntime.xml");
                    Document doc;
                    DataSessionRuntime runtime;
                    if(file.exists())
                    {
                        try
                        {
                            doc = XMLUtil.parseXML(file.getAbsolutePath());
                            if(doc != null)
                            {
                                Element elem = doc.getDocumentElement();
                                runtime = new DataSessionRuntime();
                                runtime.setConfiguration(elem);
                                list.add(runtime);
                            }
                        }
                        catch (Exception e)
                        {
                            log.error("Failed to load data session runtime " + file, e);
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public boolean persistencyMediumOk()
    {
        return true;
    }

    @Override
    public void saveTransactionSessionFilter(String transParadigmId, String sessionId, FilterManager filterMan)
    {
    }

    /**
     * True only when the id parses to a paradigm prefix and that runtime directory exists.
     */
    @Override
    public boolean sessionRuntimeExists(String sessionRuntimeId)
    {
        File f = getDataSessionRunimteDir(sessionRuntimeId);
        return f != null && f.exists();
    }


    @Override
    public FilterManager getTransactionSessionFilter(String transParadigmId, String sessionId)
    {
        return null;
    }

    /**
     * Only takes effect before the first getWorkspacesFile call, because the resolved file is
     * cached in filePath.
     */
    public void setFilePath(String path)
    {
        this.path = path;
    }

    @Override
    public void reset()
    {
    }
}
