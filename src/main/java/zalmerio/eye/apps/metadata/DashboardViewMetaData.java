/*
 * Keeps the UI state of one dashboard view: its columns, an optional pinned top column, the raw
 * layout JSON and each gadget's UI inputs keyed by gadget id. The state is filled in three ways:
 * parsing a client JSON object in updateFromUserObject, per-gadget input arrays in
 * updateFromGadgetUiInputs, or copying from another view in populate. The column setter, the
 * pinned-column setter and the input map setter store copies, while setLayout and
 * updateFromUserObject keep the caller's JSON object itself. After the view is copied,
 * updateViewMetadataGadetIds rewrites gadget ids by position from a live portal container.
 */
package zalmerio.eye.apps.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsLayout;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

/**	Holds the UI details of a dashboard view (columns, pinned top column, layout
 * and the UI inputs of its gadgets).
 */
public class DashboardViewMetaData implements Serializable {
	
	private static final long serialVersionUID = 4772772000804183696L;
	
	/**
	 * Not read or changed by any method here.
	 */
	protected int version = 1;
	protected String id = null;
	/**
	 * Null when the posted layout has no "pinTopColumn" entry.
	 */
	protected DashboardViewColumnMetaData pinTopMeta = null;
	protected DashboardViewColumnMetaData[] columns = null;
	/**
	 * The whole JSON object last given to updateFromUserObject or setLayout, including its
	 * "columns" and "pinTopColumn" entries.
	 */
	protected JSONObject layout = null;
	/**
	 * Created lazily by addGadgetUIInptsMetaData, so it stays null until the first gadget's inputs
	 * are stored.
	 */
	protected HashMap<String, GadgetUIInputsMetaData> gadgetsUiInputsMetaData = null;

	public DashboardViewMetaData() {
	}
	
	public DashboardViewMetaData(String id) {
		this.id = id; 
	}
	
	public DashboardViewColumnMetaData[] getColumns() {
		return columns;
	}
	
	/**
	 * Each column is cloned, so later changes to the caller's array or columns do not reach this
	 * view; a null array throws a NullPointerException.
	 */
	public void setColumns(DashboardViewColumnMetaData[] columns) {
		this.columns = new DashboardViewColumnMetaData[columns.length];
		
		for (int i = 0; i < columns.length; ++i) {
			this.columns[i] = columns[i].clone();
		}
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@SuppressWarnings("unchecked")
	public void updateFromUserObject(JSONObject object) {
		JSONArray arr = (JSONArray) object.get("columns");
		
		if (arr != null) {
			columns = new DashboardViewColumnMetaData[arr.size()];
			
			for (int i = 0; i < columns.length; ++i) {
				columns[i] = new DashboardViewColumnMetaData();
				JSONObject colObject = (JSONObject) arr.get(i);
				
				if (colObject != null) {
					columns[i].updateFromUserObject(colObject);
				}
			}
		}
		
		JSONObject pinTopObject = (JSONObject) object.get("pinTopColumn");
		
		if (pinTopObject != null) {
			pinTopMeta = new DashboardViewColumnMetaData();
			pinTopMeta.updateFromUserObject(pinTopObject);
		}
		else {
			pinTopMeta = null;
		}
		
		layout = object;
	}

	@SuppressWarnings("unchecked")
	public void updateFromGadgetUiInputs(String gadgetId, JSONArray uiInputsJsonArr) {
		if (uiInputsJsonArr != null) {
			GadgetUIInputsMetaData gadgetUIInputsMetaData = 
				new GadgetUIInputsMetaData();
			
			for (int i = 0; i < uiInputsJsonArr.size(); ++i) {
				JSONObject jsonObj = (JSONObject) uiInputsJsonArr.get(i);
				
				if (jsonObj != null) {
					String key = (String)jsonObj.get("key");
					
					if (key != null) {
						JSONObject data = (JSONObject) jsonObj.get("data");
						JSONArray jsonListObj = (data != null)
							? (JSONArray)data.get("listEntries")
							: null;
						
						if (jsonListObj != null) {
							for (int j = 0; j < jsonListObj.size(); ++j) {
								JSONObject listEntryObj = (JSONObject) jsonListObj.get(j);
								
								if (listEntryObj != null) {
									// Ghost property that clutters our JSON and we don't need
									listEntryObj.remove("$$hashKey");	
								}
							}
							
							UIInputMetaData uiInputMetaData = new UIInputMetaData(key, jsonObj);
							gadgetUIInputsMetaData.addUIInputMetaData(key, uiInputMetaData);
						}
					}
				}
			}
			
			addGadgetUIInptsMetaData(gadgetId, gadgetUIInputsMetaData);
		}
	}
	
	public GadgetUIInputsMetaData getGadgetUIInputsMetaData(String gadgetId) {
		if (gadgetsUiInputsMetaData != null) {
			return gadgetsUiInputsMetaData.get(gadgetId);
		}
		else {
			return null;		
		}
	}
	
	public void addGadgetUIInptsMetaData(String gadgetId, GadgetUIInputsMetaData uiInputsMetaData) {
		if (gadgetsUiInputsMetaData == null) {
			gadgetsUiInputsMetaData = new HashMap<>();
		}
		
		gadgetsUiInputsMetaData.put(gadgetId, uiInputsMetaData);
	}
	
	public void removeGadgetUIInputsMetaData(String gadgetId) {
		if (gadgetsUiInputsMetaData != null) {
			gadgetsUiInputsMetaData.remove(gadgetId);
		}
	}
	
	public DashboardViewColumnMetaData getPinTopMeta() {
		return pinTopMeta;
	}
	
	public void setPinTopMeta(DashboardViewColumnMetaData pinTopMeta) {
		if (pinTopMeta != null) {
			pinTopMeta = pinTopMeta.clone();
		}
		
		this.pinTopMeta = pinTopMeta;
	}
	
	public HashMap<String, GadgetUIInputsMetaData> getGadgetsUiInputsMetaData() {
		return gadgetsUiInputsMetaData;
	}
	
	public void setGadgetsUiInputsMetaData(HashMap<String, GadgetUIInputsMetaData> gadgetsUiInputsMetaData) {
		// Copies the map but not its values, so both views share the same GadgetUIInputsMetaData
		// objects; a null argument throws.
		this.gadgetsUiInputsMetaData = new HashMap<>(gadgetsUiInputsMetaData);
	}
	
	/**
	 * Flattens the gadgets column by column in order, skipping null columns. It returns null when
	 * there are no columns and an empty array when the columns hold no gadgets.
	 */
	public DashboardViewGadgetMetaData[] getGadgets() {
		if (columns != null && columns.length != 0) {
			ArrayList<DashboardViewGadgetMetaData> gadgets = new ArrayList<>();
			
			for (int i = 0; i < columns.length; ++i) {
				DashboardViewGadgetMetaData[] colGadgets = (columns[i] != null)
					? columns[i].getGadgets()
					: null;
				
				if (colGadgets == null) {
					continue;
				}
				
				for (int j = 0; j < colGadgets.length; ++j)
					gadgets.add(colGadgets[j]);
			}
			
			return gadgets.toArray(new DashboardViewGadgetMetaData[gadgets.size()]);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Copies only the parts that are non-null in the origin, so the id and any part the origin
	 * lacks keep their current values. The layout clone is a shallow HashMap copy, so its nested
	 * JSON objects are still shared.
	 */
	public void populate(DashboardViewMetaData originDashViewMetaData) {
		if (originDashViewMetaData.getColumns() != null) {
			setColumns(originDashViewMetaData.getColumns());
		}
		
		if (originDashViewMetaData.getGadgetsUiInputsMetaData() != null) {
			setGadgetsUiInputsMetaData(originDashViewMetaData.getGadgetsUiInputsMetaData());
		}
		
		if (originDashViewMetaData.getPinTopMeta() != null) {
			setPinTopMeta(originDashViewMetaData.getPinTopMeta());
		}
		
		if (originDashViewMetaData.getLayout() != null) {
			JSONObject newLayout = (JSONObject)originDashViewMetaData.getLayout().clone();
			setLayout(newLayout);
		}
	}
	
	/**
	 * Matches origin and destination by index, column i to column i and gadget j to gadget j. The
	 * destination must therefore have at least as many columns, and as many gadgets per column, as
	 * the portal container, or the array access fails.
	 */
	public void updateViewMetadataGadetIds(AppsAdminHelper.WidgetsViewWrapper dashboardWrapper) {
		PortalWidgetsViewContainer originColumnsContainer = 
			(PortalWidgetsViewContainer)dashboardWrapper.getDashboard().getContainer();
		
		if (originColumnsContainer != null) {
			PortalWidgetsLayout[] originColumns = originColumnsContainer.getLayouts();
			DashboardViewColumnMetaData[] destinationColumns = getColumns();
			
			if (originColumns != null && destinationColumns != null) {
				for (int i = 0; i < originColumns.length; ++i) {
					PortalGadget[] originGadgets = originColumns[i].getGadgets();
					DashboardViewGadgetMetaData[] destinationGadgets = destinationColumns[i].getGadgets();
					
					for (int j = 0; j < originGadgets.length; ++j) {
						destinationGadgets[j].setId(originGadgets[j].getId());
					}
				}
			}
		}
	}

	public JSONObject getLayout() {
		return layout;
	}

	public void setLayout(JSONObject layout) {
		this.layout = layout;
	}
}
