/*
 * Maps widget ids to SearchPanelBEExecuter subclasses listed in three JSON files. A singleton is
 * created lazily on first request, and its constructor reads each file in turn. It resolves each
 * listed class name by reflection and stores the class under its widget id. getClazz then answers
 * lookups from that map and returns null for an id that was never registered.
 */
package zalmerio.middleware.bl.search.executers.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.search.executers.v1_0.SearchPanelBEExecuter;

public class ProxyClassHelper {

	/**
	 * The files are read in this order, so a widget id listed in a later file replaces the class
	 * registered for it by an earlier one.
	 */
	public static final String[] pathsToProxyClassesConfs = {
			Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/proxyClasses.json",
			Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/trix/proxyClasses.json",
			Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/trix/proxyCepClasses.json"
	};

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

	private static class ProxyClasses {
		private List<ProxyClassWrapper> proxyClasses;

		public List<ProxyClassWrapper> getProxyClasses() {
			return proxyClasses;
		}

		public void setProxyClasses(List<ProxyClassWrapper> proxyClasses) {
			this.proxyClasses = proxyClasses;
		}
	}

	private Map<String, Class<? extends SearchPanelBEExecuter>> widgetIdToClass = new HashMap<>();

	private ProxyClassHelper() {
		// If anything outside the per-entry catch throws, the remaining files are not read, while
		// the entries already stored stay in the map.
		try {
			for (String pathToProxyClassesConf : pathsToProxyClassesConfs) {

				ProxyClasses proxyClasses = JSONUtil.parseJSON(ProxyClasses.class, pathToProxyClassesConf);
				// A file that parses to null or has an empty list adds nothing.
				if (proxyClasses != null && CollectionUtils.isNotEmpty(proxyClasses.getProxyClasses())) {
					for (ProxyClassWrapper proxyClassWrapper : proxyClasses.getProxyClasses()) {
						try {
							// The cast is unchecked, since Class.forName does not check the class
							// against SearchPanelBEExecuter; a name that fails to load is skipped
							// without affecting the other entries.
							Class<? extends SearchPanelBEExecuter> clazz = (Class<? extends SearchPanelBEExecuter>) Class.forName(proxyClassWrapper.getClassName());
							widgetIdToClass.put(proxyClassWrapper.getWidgetId(), clazz);
						} catch (Exception e) {
							// ignore
						}
					}
				}

			}
		} catch (Throwable e) {
			// ignore
		}
	}

	public Class<? extends SearchPanelBEExecuter> getClazz(String widgetId) {
		return widgetIdToClass.get(widgetId);
	}

	/**
	 * The JVM initialises instance only when getInstance first touches InstanceHolder, so the
	 * files are read once, lazily, under class-initialisation guarantees.
	 */
	private static class InstanceHolder {
		private static ProxyClassHelper instance = new ProxyClassHelper();
	}

	public static ProxyClassHelper getInstance() {
		return ProxyClassHelper.InstanceHolder.instance;
	}
}
