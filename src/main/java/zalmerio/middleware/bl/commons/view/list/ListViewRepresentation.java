/*
 * Builds a ListView of ListItem entries from a ListDataModel. createListView first reads the model
 * configuration to set field names and header cells, and attaches actions. The model's list is
 * then walked: fields are resolved on the first non-null object, and each object supplies an id,
 * name, tooltip and cell preferences. isColsInit and the field infos are instance state, so a
 * reused instance keeps the fields it resolved on its first object.
 */
package zalmerio.middleware.bl.commons.view.list;

import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ObjectFieldInfo;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class ListViewRepresentation extends AbstractViewRepresentation {
	protected boolean isColsInit = false;
	protected ObjectFieldInfo[] cellsInfo = null;
	/**
	 * Fixed slots: 0 is the id, 1 the name and 2 the tooltip, and updateDataFromModel reads them
	 * by these indexes.
	 */
	protected ObjectFieldInfo[] fieldsInfo = new ObjectFieldInfo[3];
	
	public ListViewRepresentation() {
		fieldsInfo[0] = new ObjectFieldInfo("id");
		fieldsInfo[1] = new ObjectFieldInfo("name");
		fieldsInfo[2] = new ObjectFieldInfo("tooltip");
	}
	
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		try {
			ListView view = createListView();
			if (view != null) {
				// The cast throws ClassCastException for any other model type, which the catch
				// below turns into a logged null. A null model casts without error and yields an
				// empty view.
				updateDataFromModel(view, (ListDataModel) model, query);
			}
			return view;
		}
		catch (Exception e) {
			log.error("Failed to build table view model representation", e);
		}
		return null;
	}

	protected void updateDataFromModel(ListView view, 
			ListDataModel dataModel, LoadingQuery query) {
		if (dataModel == null) {
			return;
		}
		List<Object> list = dataModel.getList();
		if (list != null) {
			Set<String> selectedIds = dataModel.getSelectedIds();
			for (Object obj : list) {
				// Null entries before the first real object are skipped, because initFields leaves
				// the flag false for them.
				if (!isColsInit) {
					initFields(obj);
				}
				if (isColsInit) {
					ListItem cell = new ListItem();
					if (fieldsInfo[0] != null && fieldsInfo[0].getMethod() != null) {
						Object value = getObjectForMethod(obj, fieldsInfo[0].getMethod());
						if (value != null) {
							String id = value.toString();
							// Ids are compared as strings, so an id method returning the Integer 7
							// matches a selected id "7".
							if (selectedIds != null && selectedIds.contains(id)) {
								cell.setSelected(true);
							}
							cell.setId(id);
						}
					}
					if (fieldsInfo[1] != null && fieldsInfo[1].getMethod() != null) {
						Object value = getObjectForMethod(obj, fieldsInfo[1].getMethod());
						if (value != null) {
							String name = value.toString();
							cell.setName(name);
						}
					}
					if (fieldsInfo[2] != null && fieldsInfo[2].getMethod() != null) {
						Object value = getObjectForMethod(obj, fieldsInfo[2].getMethod());
						if (value != null) {
							String name = value.toString();
							cell.setTooltip(name);
						}
					}
					// Only the first header cell supplies preferences; later cellsInfo entries are
					// not read here.
					if (cellsInfo != null && cellsInfo.length > 0) {
						ObjectFieldInfo info = cellsInfo[0];
						Map<String, Object> cellPrefs = getUiPrefsData(info, obj);
						if (cellPrefs != null) {
							cell.setPrefs(cellPrefs);
						}	
					}
					// Items without an id, whether from a missing method or a null value, are
					// dropped.
					if (cell.getId() != null) {
						view.addItem(cell);
					}
				}
			}
		}
	}
	
	protected void initFields(Object obj) {
		if (obj == null) {
			return;
		}
		// The flag is set before resolving, so resolution happens once even if some methods stay
		// null.
		isColsInit = true;
		if (fieldsInfo != null) {
			updateFieldsInfos(fieldsInfo, obj);
		}
		if (cellsInfo != null) {
			updateFieldsInfos(cellsInfo, obj);
		}
	}

	protected ListView createListView() throws Exception {
		ListView result = createDefaultListView();
		// updateInfo must run first, because it fills cellsInfo and the id field name before any
		// item is read.
		updateInfo();
		updateActions(result);
		return result;
	}

	protected void updateInfo() throws Exception {
		if (modelConfKey != null && modelConfKey.length() > 0) {
			ModelConfiguration modelConf = getModelConfiguration();
			if (modelConf != null) {
				updateFieldsNames(fieldsInfo, modelConf);
				Header[] headers = modelConf.getHeaders();
				if (headers != null) {
					for (int i = 0; i < headers.length; i++) {
						for (int j = 0; j < fieldsInfo.length; j++) {
							if (fieldsInfo[j].getFieldName() == null 
									&& headers[i].getDisplayName().equalsIgnoreCase(fieldsInfo[j].getFieldName())) {
								fieldsInfo[j].setFieldName(headers[i].getDisplayName().toLowerCase());
								break;
							}
						}
					}
				}
				// An empty header array leaves cellsInfo as it was, which is null on a fresh
				// instance, so items then get no preferences.
				if (headers != null && headers.length > 0) {
					cellsInfo = getFieldsInfos(headers);
				}
				// Runs after updateFieldsNames, so a configured id field name takes precedence for
				// slot 0.
				if (modelConf.getIdFieldName() != null 
						&& modelConf.getIdFieldName().length() > 0) {
					fieldsInfo[0].setFieldName(modelConf.getIdFieldName());
				}
			}
		}
	}
	
	protected ListView createDefaultListView() {
		return new ListView();
	}

	@Override
	public ViewType getViewType() {
		return ViewType.List;
	}
}
