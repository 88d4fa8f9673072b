/*
 * Holds the live state of one displayed dashboard: the widgets view, a data filter, and per-key
 * maps of gadget runtimes and UI input runtimes. Gadget runtimes are created here and keyed by
 * gadget id, and input runtimes are put in by key from outside. The collection getters return the
 * maps' live value views.
 */
package zalmerio.eye.apps.runtime;

import java.util.Collection;
import java.util.HashMap;

import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;

public class DashboardRuntime {
	
	public final static String DEFAULT_RUNTIME = "default";
	
	protected String runtimeKey = null;
	protected WidgetsView dashboard = null;
	protected HashMap<String, GadgetRuntime> gadgetsMap = new HashMap<>();
	protected HashMap<String, UiInputRuntime> inputsMap = new HashMap<>();
	protected WidgetDataFilter dataFilter = null;
	
	public DashboardRuntime() {
		// Keys come from the current time in milliseconds, so two runtimes created in the same
		// millisecond get equal keys.
		runtimeKey = String.valueOf(System.currentTimeMillis());
	}
	
	public DashboardRuntime(WidgetsView dashboard) {
		this();
		this.dashboard = dashboard;
	}

	public WidgetsView getDashboard() {
		return dashboard;
	}

	public void setDashboard(WidgetsView dashboard) {
		this.dashboard = dashboard;
	}

	public String getRuntimeKey() {
		return runtimeKey;
	}
	
	public void setRuntimeKey(String runtimeKey) {
		this.runtimeKey = runtimeKey;
	}
	
	public WidgetDataFilter getDataFilter() {
		return dataFilter;
	}

	public void setDataFilter(WidgetDataFilter dataFilter) {
		this.dataFilter = dataFilter;
	}

	/**
	 * Keyed by the gadget's id, so a second call for the same id replaces the earlier runtime; a
	 * null gadget throws.
	 */
	public GadgetRuntime createGadgetRuntime(PortalGadget gadget) {
		GadgetRuntime runtime = new GadgetRuntime();
		runtime.setGadget(gadget);
		gadgetsMap.put(gadget.getId(), runtime);
		
		return runtime;
	}
	
	public GadgetRuntime getGadgetRuntime(String key) {
		return gadgetsMap.get(key);
	}
	
	/**
	 * Despite the name, returns the UI input runtime stored under this key in the inputs map.
	 */
	public UiInputRuntime getWidgetView(String key) {
		return inputsMap.get(key);
	}
	
	public void setWidgetView(String key, UiInputRuntime uiInputRuntime) {
		inputsMap.put(key, uiInputRuntime);
	}
	
	/**
	 * True only after the key has been set to DEFAULT_RUNTIME, because the constructor always
	 * assigns a timestamp key.
	 */
	public boolean isDedault() {
		return runtimeKey != null && runtimeKey.equals(DEFAULT_RUNTIME);
	}
	
	public Collection<GadgetRuntime> getGadgetsRuntime() {
		return gadgetsMap.values();
	}
	
	public Collection<UiInputRuntime> getUiInputsRuntime() {
		return inputsMap.values();
	}

	public void removeInputRuntime(String key) {
		inputsMap.remove(key);
	}
	
	public HashMap<String, UiInputRuntime> getInputsMap() {
		return inputsMap;
	}
	
	public void setInputsMap(HashMap<String, UiInputRuntime> inputsMap) {
		this.inputsMap = inputsMap;
	}
}
