/*
 * Maps widget ids to SearchPanelBEExecuter subclasses read from a JSON file. The file is loaded
 * once, when getInstance first triggers the InstanceHolder class. Afterwards getClazz only reads
 * the map. Load failures are swallowed: an entry whose class cannot be loaded is skipped, and an
 * unreadable file leaves the map empty.
 */
package zalmerio.middleware.bl.search.executers.trix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.search.executers.SearchPanelBEExecuter;

/**
 * Lazily loaded singleton that maps widget ids to SearchPanelBEExecuter subclasses, as listed in
 * proxyClasses.json under the ZalmeRio root.
 */
public class ProxyClassHelper {

    /**
     * Fixed location under Configuration.ZALMERIO_ROOT_PATH; it is read once, in the constructor.
     */
    public static final String pathToProxyClassesConf = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/trix/proxyClasses.json";
    /**
     * Filled only in the constructor and only read afterwards. JVM class initialization of
     * InstanceHolder makes the filled map visible to every thread that calls getInstance.
     */
    private Map<String, Class<? extends SearchPanelBEExecuter>> widgetIdToClass = new HashMap<>();

    /**
     * One JSON entry: a widget id and the fully qualified name of the class to load for it.
     */
    private static class ProxyClassWrapper {
        private String widgetId;
        private String className;

        public String getWidgetId() {
            return widgetId;
        }

        public void setWidgetId(String widgetId) {
            this.widgetId = widgetId;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }
    }
    /**
     * Root of the JSON document: a single proxyClasses array of entries.
     */
    private static class ProxyClasses {

        private List<ProxyClassWrapper> proxyClasses;

        public List<ProxyClassWrapper> getProxyClasses() {
            return proxyClasses;
        }

        public void setProxyClasses(List<ProxyClassWrapper> proxyClasses) {
            this.proxyClasses = proxyClasses;
        }
    }

    private ProxyClassHelper() {
        try {
            ProxyClasses proxyClasses = (ProxyClasses) JSONUtil.parseJSONWithMapper(ProxyClasses.class, pathToProxyClassesConf);
            if (proxyClasses != null && CollectionUtils.isNotEmpty(proxyClasses.getProxyClasses())) {
                for (ProxyClassWrapper proxyClassWrapper : proxyClasses.getProxyClasses()) {
                    try {
                        // A name that cannot be loaded throws here, and only that entry is
                        // skipped.
                        Class<? extends SearchPanelBEExecuter> clazz = (Class<? extends SearchPanelBEExecuter>) Class.forName(proxyClassWrapper.getClassName());
                        // When widget ids repeat, the later entry replaces the earlier one.
                        widgetIdToClass.put(proxyClassWrapper.getWidgetId(), clazz);
                    } catch (Exception e) {
                        //TODO: need to log properly
                    }
                }
            }
        } catch (Throwable e) {
            //TODO: need to log properly
        }
    }

    /**
     * Returns null for an id that is not in the file or whose class failed to load.
     */
    public Class<? extends SearchPanelBEExecuter> getClazz(String widgetId) {
        return widgetIdToClass.get(widgetId);
    }


    /**
     * Holder idiom: the instance is created the first time getInstance touches InstanceHolder, and
     * class initialization ensures this happens once.
     */
    private static class InstanceHolder
    {
        private static ProxyClassHelper instance = new ProxyClassHelper();
    }

    public static ProxyClassHelper getInstance()
    {
        return InstanceHolder.instance;
    }
}
