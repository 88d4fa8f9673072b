/*
 * Builds the module tree a caller may see and returns it either as a map from module id to module
 * (result type null or "serialize") or as an XML string (result type "xml"). When a user is known,
 * each root is cloned and narrowed to that user's visible members. An optional "query" property
 * restricts the map to modules containing matching logs. messageArrived sets xmlUser, which
 * toXmlModule reads, so it must run before the XML helpers.
 */
package zalmerio.eye.messaging.consumers.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Gets module members and returns them in the message response
 *
 */
public class ModuleMembersMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    /**
     * Set true once a query parses; this class never resets it to false.
     */
    private boolean hasQuery = false;

    /**
     * User whose visible members toXmlModule lists; when null it lists all members of each module.
     */
    private UserSecurity xmlUser;

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        try {
            
            UserSecurity sec = getUser(message);
            xmlUser = sec;

            String query = message.getPropertyStr("query", "");
            Set<String> sourcesToQueries = null;

            if (StringUtil.isNotEmpty(query)) {
                try {
                    // The query is parsed as the text " * in " followed by it; for example, "a"
                    // becomes " * in a". The keys of the resulting sources-to-queries map are
                    // later matched against log member ids.
                    SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(null,
                            " * in " + query);
                    sourcesToQueries = parseResponse.getSourcesToQueries().keySet();

                    hasQuery = true;
                    responseMessage.setProperty("isFiltered", "true");

                } catch (Exception e) {
                    log.error("could not parse query "+query, e);
                }
            }

            HashMap modules = new HashMap();
            List<zalmerio.eye.Module> xmlModules = new ArrayList<>();
            zalmerio.eye.Module[] roots = SiteManagment.getInstance().getRoots();
            
            for (int i = 0; roots != null && i < roots.length; i++) {
                
                zalmerio.eye.Module mod = roots[i];

                if (sec != null) {
                    mod = (zalmerio.eye.Module) mod.clone();
                    mod.setMembers(mod.getModuleMembers(sec));
                }
                
                // The storage root is left out entirely when it has no children.
                if (mod.getId().equals("rootModule_STORAGE") && zalmerio.eye.Module.getChildrenCount("rootModule_STORAGE", false) == 0) {
                    continue;
                }

                String resultType = message.getResultType();
                if (resultType == null || resultType.equalsIgnoreCase("serialize")) {
                    if (hasQuery) {
                        if (sourcesToQueries != null && !sourcesToQueries.isEmpty()) {
                            addModulesWithSourceQuery(mod, modules, sec, sourcesToQueries);
                        }
                    } else {
                        addModules(mod, modules, sec);
                    }

                    // Data is set again on every root with the same growing map, so the final
                    // response holds entries from all roots processed; with no roots no data is
                    // set.
                    responseMessage.setData(modules);
                    
                } else if (resultType.equalsIgnoreCase("xml")) {                
                    // The XML string is rebuilt from the whole accumulated list on each pass, so
                    // the last one covers every kept root.
                    xmlModules.add(mod);
                    responseMessage.setData(toXml(xmlModules));
                }
                
            }
        } catch (Exception e) {
            log.error("Failed to process message ", e);
        }
    }

    /**
     * Wraps a single module in a ZalmeRioModules element; a null module yields the element with no
     * children.
     */
    protected String toXml(zalmerio.eye.Module module) throws Exception{

        Document doc = XMLUtil.buildXml();

        Element e = doc.createElement("ZalmeRioModules");
        if (module != null){
            e.appendChild(doc.createTextNode("\n"));
            e.appendChild(toXmlModule(module,doc, 0));
            e.appendChild(doc.createTextNode("\n"));
        }
        return XMLUtil.getXml(e,true);
    }

    private String toXml(List<zalmerio.eye.Module> modules) throws Exception {
        Document doc = XMLUtil.buildXml();
        Element e = doc.createElement("ZalmeRioModules");
        for (zalmerio.eye.Module module : modules) {
            e.appendChild(doc.createTextNode("\n"));
            e.appendChild(toXmlModule(module, doc, 0));
        }
        e.appendChild(doc.createTextNode("\n"));
        return XMLUtil.getXml(e, true);
    }

    /**
     * Recursively renders a module: members of type "Module" are looked up by id and rendered one
     * level deeper, and all others become Log elements. Children are prefixed with
     * getIndentation(deep), so members of a depth-0 module get no indentation and those of a
     * depth-2 module get four spaces.
     */
    protected Element toXmlModule(zalmerio.eye.Module mod,Document doc, int deep) throws Exception{
        String space = getIndentation(deep);
        Element e = doc.createElement("Module");
        e.setAttribute("id",mod.getId());
        e.setAttribute("name",mod.getName());
        e.setAttribute("description", mod.getDescription());

        e.appendChild(doc.createTextNode("\n"));
        List list = xmlUser != null ? mod.getModuleMembers(xmlUser) : mod.getModuleMembers();
        for (int i=0; i<list.size(); i++) {
            ModuleMember member = (ModuleMember) list.get(i);

            if (member.getType().equals("Module")){
                Element elem = toXmlModule(SiteManagment.getInstance().getModuleFromId(member.getId()),doc, deep +1);
                e.appendChild(doc.createTextNode(space));
                e.appendChild(elem);
                e.appendChild(doc.createTextNode("\n"));
            } else {
                Element elem = toXmlLog(member,doc);
                e.appendChild(doc.createTextNode(space));
                e.appendChild(elem);
                e.appendChild(doc.createTextNode("\n"));
            }
        }
        return e;

    }

    protected Element toXmlLog(ModuleMember mod, Document doc) throws Exception{
        Element e = doc.createElement("Log");
        e.setAttribute("id",mod.getId());
        e.setAttribute("name",mod.getName());
        e.setAttribute("description", mod.getDescription());
        return e;
    }

    /**
     * Two spaces per level; zero or a negative depth gives an empty string.
     */
    protected String getIndentation(int deep) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i<deep; i++) {
            result.append("  ");
        }
        return result.toString();
    }

    /**
     * Returns whether the module's subtree holds any log whose id is in sourcesToQueries. Only
     * matching logs, and child modules that themselves returned true, are kept, and the module is
     * stored in the map as a clone holding just those members. For example, root R with module M
     * (log L1 matching) and log L2 not matching stores M with [L1] and R with [M].
     */
    protected boolean addModulesWithSourceQuery(zalmerio.eye.Module mod, HashMap map, UserSecurity user,
                                             Set<String> sourcesToQueries) throws Exception {
        if (mod == null)
            return false;

        boolean globalResponse = false;
        List<ModuleMember> newModuleMembers = new ArrayList<>();
        for (ModuleMember moduleMember : (List<ModuleMember>)mod.getModuleMembers(user)) {
            boolean shouldInclude = false;
            if (moduleMember.getType().equals("Module")) {
                zalmerio.eye.Module innerModule = SiteManagment.getInstance().getModuleFromId(moduleMember.getId());
                shouldInclude = addModulesWithSourceQuery(innerModule, map, user, sourcesToQueries);
            } else if ("Log".equals(moduleMember.getType()) && sourcesToQueries != null
                    && sourcesToQueries.contains(moduleMember.getId())) {
                    shouldInclude = true;
            }

            if (shouldInclude) {
                newModuleMembers.add(moduleMember);
                globalResponse = true;
            }
        }

        if (globalResponse) {
            mod = (zalmerio.eye.Module) mod.clone();
            mod.setMembers(newModuleMembers);
            map.put(mod.getId(), mod);
        }

        return globalResponse;
    }

    /**
     * Puts the module under its id, then recurses into each child module visible to user. Logs are
     * not added, and a module reached twice overwrites its earlier entry.
     */
    protected void addModules(zalmerio.eye.Module mod, HashMap map, UserSecurity user) throws Exception {

        if (mod == null)
            return;
        map.put(mod.getId(), mod);
        List list = mod.getModuleMembers(user);
        for (int i=0; i<list.size(); i++) {

            ModuleMember member = (ModuleMember) list.get(i);

            if (member.getType().equals("Module")){
                addModules(SiteManagment.getInstance().getModuleFromId(member.getId()), map, user);
            }
        }
    }


}
