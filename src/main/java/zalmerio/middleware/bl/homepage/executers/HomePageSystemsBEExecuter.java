/*
 * Builds the home page list of systems from data-source and listener definitions loaded from two
 * JSON files. Entries whose comma-separated filter names the other operating system are dropped
 * first. Then each pattern-wizard system group without a plugin key gets its own copy of the
 * lists, narrowed by the group's supported data sources or the show-by-default flag. The
 * dataSources, listeners and isWindows fields are shared state set by initSources, so initSources
 * must run before createHomePageSystem. executeProcess returns the systems sorted by name together
 * with the host-filtered global lists.
 */
package zalmerio.middleware.bl.homepage.executers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.pojo.UILink;
import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystem;
import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystemDataSource;
import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystemDataSources;
import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystemListener;
import zalmerio.middleware.bl.homepage.pojo.systems.HomePageSystemListeners;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroup;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroups;
import zalmerio.tools.ZalmerioSystemInfo;

public class HomePageSystemsBEExecuter extends BEExecuter {

    /**
     * Filled by initSources with host-filtered entries; stays null when the file or its sources
     * list is absent, and filterDataSources then passes that null through.
     */
    protected List<HomePageSystemDataSource> dataSources;
    protected List<HomePageSystemListener> listeners;

    /**
     * Set in initSources; until then it reads false, so the filters act as on a non-Windows host.
     */
    protected boolean isWindows = false;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Get home page systems", AuditActionType.VIEW, AuditActionContext.GENERAL);
    }

    /**
     * Reassigns a field only when its file and list are present, so a missing file keeps the
     * earlier value. A null group applies just the operating-system filter and keeps the original
     * entry objects.
     */
    protected void initSources() throws Exception {
        isWindows = ZalmerioSystemInfo.isWindows();
        HomePageSystemDataSources dataSourcesGroup = loadFile("homepage/systemSources.json", HomePageSystemDataSources.class, false);
        if (dataSourcesGroup != null) {
            List<HomePageSystemDataSource> list = dataSourcesGroup.getSources();
            if (list != null) {
                dataSources = filterDataSources(list, null);
            }
        }

        HomePageSystemListeners listsenersGroup = loadFile("homepage/systemListeners.json", HomePageSystemListeners.class, false);
        if (listsenersGroup != null) {
            listeners = listsenersGroup.getListeners();
            if (listeners != null) {
                listeners = filterListeners(listeners, null);
            }
        }
    }

    /**
     * Only the presence of the source link matters: the result is a new link whose only param is
     * the group's systemId, and a null link stays null. It is called only with a non-null group.
     */
    protected UILink createSystemUILink(UILink link, PatternWizardSystemGroup group) {
        if (link == null) {
            return null;
        }

        UILink result = new UILink();
        result.setParams(new HashMap<>());
        result.getParams().put("systemId", group.getId());
        return result;
    }

    /**
     * Returns true when the entry must be removed. Each token is compared as is, ignoring case:
     * "Windows" on a Linux host gives true, "unix" there gives false, and any other token gives
     * false. The group argument is not used here.
     */
    protected boolean isFilter(String filter, PatternWizardSystemGroup group) {
        if (filter.equalsIgnoreCase("windows") && !isWindows) {
            return true;
        }
        if (filter.equalsIgnoreCase("unix") && isWindows) {
            return true;
        }

        return false;
    }

    /**
     * Copy-on-write: result stays the input list until an entry is dropped. With a non-null group,
     * found starts true, so a new list is always built and each kept entry becomes a copy. Example
     * with a null group: for [A,B,C] where B is filtered at i=1, the new list takes A, skips B and
     * adds C, giving [A,C]. If nothing is filtered, the same list object is returned.
     */
    protected List<HomePageSystemDataSource> filterDataSources(List<HomePageSystemDataSource> list, PatternWizardSystemGroup group) {
        if (list == null) {
            return null;
        }

        List<HomePageSystemDataSource> result = list;
        boolean found = (group != null);
        Set<String> supportedDataSources = (group == null ? null : group.getSupportedDataSources());

        for (int i = 0; i < list.size(); i++) {
            HomePageSystemDataSource source = list.get(i);

            boolean addItem = true;

            // A group with a non-empty supported set keeps only those types; a group without one
            // keeps only show-by-default entries; a null group skips both checks.
            if (supportedDataSources != null && !supportedDataSources.isEmpty()) {
                if (!supportedDataSources.contains(source.getType())) {
                    found = true;
                    addItem = false;
                }
            } else if (group != null && !source.isShowByDefault()) {
                found = true;
                addItem = false;
            }

            // The host filter is checked only for entries still kept.
            if (addItem && source.getFilter() != null && source.getFilter().length() > 0) {
                String[] filters = source.getFilter().split(",");
                if (filters != null) {
                    //Filter the item
                    for (String filter : filters) {
                        if (isFilter(filter, group)) {
                            found = true;
                            addItem = false;
                            break;
                        }
                    }
                }
            }
            // The copy is made once, at the first drop. All entries before i were kept, so
            // subList(0, i) is exactly them; with a group this happens at i=0 and copies nothing.
            if (found && result == list) {
                //Create new list
                result = new ArrayList<>();
                if (i > 0) {
                    result.addAll(list.subList(0, i));
                }
            }

            // Before the first drop, kept entries are already in the original list, so they are
            // added only once a new list exists.
            if (addItem && found) {
                if (group != null) {
                    // Only the type and a rebuilt link are set on the copy.
                    HomePageSystemDataSource ds = new HomePageSystemDataSource();
                    ds.setType(source.getType());
                    ds.setLink(createSystemUILink(source.getLink(), group));
                    source = ds;
                }

                result.add(source);
            }
        }

        return result;
    }

    /**
     * Same copy-on-write scheme as filterDataSources, but only the host filter applies; the group
     * does not narrow listeners by type.
     */
    protected List<HomePageSystemListener> filterListeners(List<HomePageSystemListener> list, PatternWizardSystemGroup group) {
        if (list == null) {
            return null;
        }

        List<HomePageSystemListener> result = list;
        boolean found = (group != null);

        for (int i = 0; i < list.size(); i++) {
            HomePageSystemListener listener = list.get(i);

            boolean addItem = true;

            if (listener.getFilter() != null && listener.getFilter().length() > 0) {
                String[] filters = listener.getFilter().split(",");
                if (filters != null) {
                    //Filter the item
                    for (String filter : filters) {
                        if (isFilter(filter, group)) {
                            found = true;
                            addItem = false;
                            break;
                        }
                    }
                }
            }

            if (found && result == list) {
                //Create new list
                result = new ArrayList<>();
                if (i > 0) {
                    result.addAll(list.subList(0, i));
                }
            }

            if (addItem && found) {
                if (group != null) {
                    // Both links are rebuilt to carry the group's systemId, and only the type is
                    // copied from the original.
                    HomePageSystemListener newListener = new HomePageSystemListener();
                    newListener.setType(listener.getType());
                    newListener.setAlreadyConnectedLink(createSystemUILink(listener.getAlreadyConnectedLink(), group));
                    newListener.setHowToSendLink(createSystemUILink(listener.getHowToSendLink(), group));
                    listener = newListener;
                }

                result.add(listener);
            }
        }

        return result;
    }

    @Override
    protected Object executeProcess() throws Exception {
        PatternWizardManager.getInstance().forceUpdate();//Make sure the pw data is updated

        HomePageSystems result = new HomePageSystems();

        PatternWizardBuilderHandler handler = new PatternWizardBuilderHandler();

        List<HomePageSystem> systems = new ArrayList<>();

        PatternWizardSystemGroups groups = handler.getPatternWizardsGroups();
        // Without groups, initSources is skipped, so the result has no systems and the listeners
        // and data sources are null on a new instance.
        if (groups != null && groups.getSystemGroups() != null) {
            initSources();

            //Except plugins
            for (PatternWizardSystemGroup group : groups.getSystemGroups()) {
                if (group.getPluginKey() == null) {
                    HomePageSystem system = createHomePageSystem(group);
                    // createHomePageSystem returns null only for a null group.
                    if (system != null) {
                        systems.add(system);
                    }
                }
            }
        }

        if (systems.size() > 0) {
            //Sort alphabetically
            systems.sort(new Comparator<HomePageSystem>() {
                @Override
                public int compare(HomePageSystem o1, HomePageSystem o2) {
                    String name = null;
                    if (o1 != null) {
                        name = o1.getName();
                        if (StringUtil.isEmpty(name)) {
                            name = o1.getId();
                        }
                    }
                    String name2 = null;
                    if (o2 != null) {
                        name2 = o2.getName();
                        if (StringUtil.isEmpty(name2)) {
                            name2 = o2.getId();
                        }
                    }

                    if (name == name2) {
                        return 0;
                    }
                    if (name == null) {
                        return 1;
                    }
                    if (name2 == null) {
                        return -1;
                    }

                    return (name.toLowerCase().compareTo(name2.toLowerCase()));
                }
            });
        }

        // The listeners and data sources returned here are the global host-filtered lists, not the
        // per-group copies.
        result.setSystems(systems);
        result.setListeners(listeners);
        result.setDataSources(dataSources);

        return result;
    }

    /**
     * Relies on initSources having filled dataSources and listeners; log types come straight from
     * the group.
     */
    protected HomePageSystem createHomePageSystem(PatternWizardSystemGroup group) throws Exception {
        if (group == null) {
            return null;
        }

        HomePageSystem result = new HomePageSystem();
        result.setId(group.getId());
        result.setName(group.getName());
        result.setImage(group.getImage());
        result.setDataSources(filterDataSources(dataSources, group));
        result.setListeners(filterListeners(listeners, group));
        result.setLogTypes(group.getAllLogTypes());

        return result;
    }

}
