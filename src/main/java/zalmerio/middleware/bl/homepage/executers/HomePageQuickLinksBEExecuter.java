package zalmerio.middleware.bl.homepage.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.homepage.pojo.HomePageLink;
import zalmerio.middleware.bl.homepage.pojo.HomePageQuickLinks;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Returns the quick links from homepage/quickLinks.json, without those meant for the other
 * platform.
 */
public class HomePageQuickLinksBEExecuter extends BEExecuter {

    protected List<HomePageLink> quickLinks;

    protected boolean isWindows = false;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Get home page quick links", AuditActionType.VIEW, AuditActionContext.GENERAL);
    }

    /**
     * This method loads the quick links and filters them for the current platform
     *
     * @throws Exception
     */
    protected void initSources() throws Exception {
        isWindows = ZalmerioSystemInfo.isWindows();
        // If the file yields nothing, quickLinks stays as it was, null on a fresh instance.
        HomePageQuickLinks quickLinksGroup = loadFile("homepage/quickLinks.json", HomePageQuickLinks.class, false);

        if (quickLinksGroup != null) {
            List<HomePageLink> list = quickLinksGroup.getLinks();
            if (list != null)
                quickLinks = filterLinks(list);
        }

    }

    /**
     * checks whether a link with the given filter key should be hidden on the current platform
     *
     * @return
     */
    protected boolean isFilter(String filter) {
        // Returns true when a link must be hidden: "windows" links off Windows, "unix" links on
        // Windows. Other keys never hide a link.
        if (filter.equalsIgnoreCase("windows") && !isWindows)
            return true;
        else if (filter.equalsIgnoreCase("unix") && isWindows)
            return true;

        return false;
    }

    /**
     * Returns the input list itself when nothing is filtered out, and a new list only once the
     * first link is dropped.
     */
    protected List<HomePageLink> filterLinks(List<HomePageLink> list) {
        if (list == null)
            return null;
        List<HomePageLink> result = list;
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            HomePageLink source = list.get(i);
            boolean addItem = true;
            if (source.getFilter() != null && source.getFilter().length() > 0) {
                // A filter holds comma-separated keys; a link is hidden if any key matches. Keys
                // are not trimmed, so " unix" does not match.
                String[] filters = source.getFilter().split(",");
                if (filters != null) {
                    for (String filter : filters) {
                        if (isFilter(filter)) {
                            found = true;
                            addItem = false;
                            break;
                        }
                    }
                }
            }

            // At the first dropped link the earlier links are copied into a new list, so the input
            // list is never modified.
            if (found && result == list) {//create a new list, and add the lists sub list until this index
                result = new ArrayList<HomePageLink>();
                if (i > 0)
                    result.addAll(list.subList(0, i));
            }
            // Before any link is dropped, result is the input list and already holds the link, so
            // it is added only once filtering has begun.
            if (addItem && found) {//link was already found once, and this is not a filtered item - add it
                result.add(source);
            }
        }

        return result;

    }

    @Override
    protected Object executeProcess() throws Exception {
        HomePageQuickLinks result = new HomePageQuickLinks();
        initSources();
        result.setLinks(quickLinks);
        return result;
    }
}
