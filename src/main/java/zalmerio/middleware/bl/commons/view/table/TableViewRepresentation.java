/*
 * Turns a list data model into a TableView. createTableView builds the view, applies headers and
 * derives one ColumnInfo per header, then adds actions. updateDataFromModel walks the model's list
 * and emits one TableRow per object. Getters for each column and for the id and type fields are
 * looked up by name through BEUtil from the first non-null object and cached in colsInfo and
 * fieldsInfo. isColsInit records whether that cache matches the current columns, and any header or
 * id-field change clears it, so headers must be applied before rows are loaded.
 */
package zalmerio.middleware.bl.commons.view.table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.ActionHelper;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ObjectFieldInfo;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypesRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class TableViewRepresentation extends AbstractViewRepresentation {
	
	protected static final TableCell EMPTY_CELL = new TableCell("");
	
	/**
	 * False until initCols has found getters for the current colsInfo. Header updates reset it so
	 * the next load looks them up again.
	 */
	protected boolean isColsInit = false;
	/**
	 * One entry per header, in header order. While it is null, buildViewFromModel adds no rows.
	 */
	protected ColumnInfo[] colsInfo;
	/**
	 * Slot 0 names the row id field and slot 1 the row type field. Both are read by position, and
	 * a configured id field replaces slot 0.
	 */
	protected ObjectFieldInfo[] fieldsInfo = new ObjectFieldInfo[]{
			new ObjectFieldInfo("id"),
			new ObjectFieldInfo("type")};
	/**
	 * Extra configured fields copied into each row's values map under their key names.
	 */
	protected ObjectFieldInfo[] valuesInfo;
	
	protected Header[] headers;
	protected String subType;
	
	/**
	 * Per-column lookup state derived from one header.
	 */
	public static class ColumnInfo{
		public 	String 			fieldValue;
		/**
		 * Getter found by initCols for fieldValue. A column without one is left out of every row.
		 */
		Method 					method;
		/**
		 * True for headers with a non-empty header type. Such a column fills the row's variables
		 * map instead of adding a cell.
		 */
		public  boolean isRowValue = false;
		public ObjectFieldInfo objectFieldInfo;
	}

	/**
	 * Any exception is logged and gives a null view, including a model that is not a
	 * ListDataModel. Without headers, colsInfo is null and the view is returned with no rows.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		try{
			TableView view = createTableView();
			if(view != null && colsInfo != null){
				updateDataFromModel(view, (ListDataModel) model, query);
			}
			return view;
		}catch(Exception e){
			log.error("Failed to build table view model representation", e);
			return null;
		}
		
	}
	
	/**
	 * Adds one row per object of the data model's list and merges the model's action group
	 * into the view's table actions.
	 */
	protected void updateDataFromModel(TableView view,
			ListDataModel dataModel, LoadingQuery query) throws Exception {
		// A null model yields no rows and leaves table actions untouched.
		if(dataModel == null){
			return;
		}
		List<Object> list = dataModel.getList();
		// The action group merge further down also sits inside this check, so a null list skips it
		// too.
		if(list != null){
			Set<String> selectedIds = dataModel.getSelectedIds();
			for(Object obj : list){
				// Getters are found from the first non-null object and reused for later objects. A
				// null object leaves isColsInit false so the next object is tried.
				if(!isColsInit){
					initCols(obj);
				}

				if(this.colsInfo != null){
					TableRow row = new TableRow();
					// Example: headers name and owner, where owner has a non-empty header type,
					// give one cell with the name value, or "" if null, and variables {owner:
					// value}.
					for(ColumnInfo info : this.colsInfo){
						if(info.method != null){
							if(!info.isRowValue){
								Object value =  getObjectForMethod(obj, info.method);
								TableCell cell = new TableCell(value == null ? "" : value);
								// A cell gets UI preferences only when its header produced field
								// info and getUiPrefsData returns a map.
								if (info.objectFieldInfo != null){
									updateFieldInfo(info.objectFieldInfo, obj);
									Map<String, Object> uiPrefs = getUiPrefsData(info.objectFieldInfo, obj);
									if (uiPrefs != null){
										cell.setPrefs(uiPrefs);
									}
								}
								row.addCell(cell);
							}
							else if (info.isRowValue){
								Object value =  getObjectForMethod(obj, info.method);
								Map<String, Object> map = row.getVariables();
								map.put(info.fieldValue, value);
							}
						}
					}
					// The id is the string form of the id getter's value. A null value leaves the
					// row with no id, so it is neither selected nor given supported action types.
					if(fieldsInfo[0] != null && fieldsInfo[0].getMethod() != null){
						Object value =  getObjectForMethod(obj, fieldsInfo[0].getMethod());
						if(value != null){
							String id = value.toString();
							if(selectedIds != null && selectedIds.contains(id)){
								row.setSelected(true);
							}
							row.setId(id);
						}
					}
                    if(fieldsInfo[1] != null && fieldsInfo[1].getMethod() != null) {
                        Object value = getObjectForMethod(obj, fieldsInfo[1].getMethod());
                        if (value != null) {
                            String type = value.toString();
                            row.setType(type);
                        }
                    }
                    // Supported action types combine the row type, the source object and the
                    // model's roles for this row's id.
                    if (row.getId() != null) {
                        SupportedActionTypesRequest supportedActionTypesRequest = new SupportedActionTypesRequest();
                        supportedActionTypesRequest.setDataModelType(row.getType());
                        supportedActionTypesRequest.setDataModelObject(obj);
                        supportedActionTypesRequest.setPermissionRoles(dataModel.getRolesById(row.getId()));
                        row.setSupportedActionTypes(getSupportedTypes(supportedActionTypesRequest));
                    }

					// The values map is created on the first non-null value, so a row whose
					// configured values are all null gets no map.
					if(valuesInfo != null){
						Map<String, Object> values = null;
						updateFieldsInfos(valuesInfo, obj);
						for(ObjectFieldInfo info : valuesInfo){
							if(info.getMethod() != null){
								Object value =  getObjectForMethod(obj, info.getMethod());
								if (value != null){
									if(values == null){
										values = new HashMap<String, Object>();
										row.setValues(values);
									}
									values.put(info.getKeyName(), value);
								}
							}
						}
					}
					
					view.addChildView(row);
				}
			}
			// A model group whose display name matches an existing table action group is merged
			// into that group; otherwise it is appended as a new group.
			if(dataModel.getActionGroup() != null){
				ActionGroup viewActionGroup = ActionHelper.getActionGroupByDisplayName(view.getTableActionResponses(),
						dataModel.getActionGroup().getDisplayName());
				if(viewActionGroup != null){
					ActionGroup mergedGroup = mergeActionGroups(viewActionGroup, dataModel.getActionGroup());
					ActionHelper.updateActionGroup(view.getTableActionResponses(), mergedGroup);
				}
				else if(dataModel.getActionGroup() != null){
					view.addActionGroup(dataModel.getActionGroup());
				}
			}
		}
	}

	/**
	 * Builds one name list from every column plus the id and type slots, such as [name, owner, id,
	 * type] with the defaults, and looks up all the getters in a single BEUtil call.
	 */
	protected void initCols(Object obj) {
		if(obj == null){
			return;
		}
		isColsInit = true;
		
		if(this.colsInfo != null){
			obj.getClass().getMethods();
			List<String> list = new ArrayList<>();
			for(ColumnInfo info : this.colsInfo){
				String name = info.fieldValue;
                list.add(name);
			}
			list.add(fieldsInfo[0].getFieldName());
            list.add(fieldsInfo[1].getFieldName());
			Map<String, Method> map = BEUtil.getMethodsForFieldsNames(list, obj, true);
			
			if(map != null){
				for(ColumnInfo info : this.colsInfo){
					String name = info.fieldValue;
					// A name missing from the map leaves the column's getter null, which drops
					// that column from every row.
					info.method = map.get(name);
				}
			}

			// The id and type slots keep their earlier getter when no match is found.
			if(map.get(fieldsInfo[0].getFieldName()) != null){
				fieldsInfo[0].setMethod(map.get(fieldsInfo[0].getFieldName()));	
			}
            if(map.get(fieldsInfo[1].getFieldName()) != null){
                fieldsInfo[1].setMethod(map.get(fieldsInfo[1].getFieldName()));
            }
		}
	}
	
	protected String getIdFieldName(){
		return "id";
	}
	
	@Override
	public ViewType getViewType() {
		return ViewType.Table;
	}

	/**
	 * Headers are applied before actions. The sub type is copied only when one is set on this
	 * representation.
	 */
	protected TableView createTableView() throws Exception{
		TableView result = createDefaultTableView();
		if(this.subType != null){
			result.setSubType(subType);
		}
		updateHeaders(result);
		updateActions(result);
		return result;
	}
	
	protected TableView createDefaultTableView() {
		return new TableView();
	}

	protected void updateHeaders(TableView result)
			throws Exception {
		// With a configuration key, headers set on this representation take precedence over the
		// configuration's headers. Without a key, only this representation's headers are used.
		if(modelConfKey != null && modelConfKey.length() > 0){
			ModelConfiguration modelConf = getModelConfiguration();
			if(modelConf != null){
				Header[] headers = getHeaders() == null ? modelConf.getHeaders() : getHeaders();
				updateHeaders(result, headers);
				// A configured id field replaces slot 0 and forces the getters to be looked up
				// again.
				if(modelConf.getIdFieldName() != null && modelConf.getIdFieldName().length() > 0){
					this.fieldsInfo[0] = new ObjectFieldInfo();
					this.fieldsInfo[0].setFieldName(modelConf.getIdFieldName());
					isColsInit = false;
				}
				// Configured values are turned into field infos once here, and row building reads
				// them for every object.
				if (modelConf.getValues() != null){
					this.valuesInfo = getFieldsValues(modelConf.getValues());
				}
			}
		}
		else if(this.headers != null){
			updateHeaders(result, this.headers);
		}
	}
	
	/**
	 * Rebuilds colsInfo for the given headers and marks the getters as not yet found. A null array
	 * leaves the view's headers and colsInfo unchanged.
	 */
	protected void updateHeaders(TableView result, Header[] headers) throws Exception {
		if(headers != null){
			result.setHeaders(headers);
			this.colsInfo = new ColumnInfo[headers.length];
			isColsInit = false;
			for(int i = 0; i < headers.length; i++){
				this.colsInfo[i] = new ColumnInfo();
				this.colsInfo[i].fieldValue = headers[i].getFieldName(); 
				this.colsInfo[i].objectFieldInfo= getFiledInfo(headers[i]);
				if(headers[i].getHeaderType() != null && ! headers[i].getHeaderType().isEmpty())
					this.colsInfo[i].isRowValue = true;
			}
		}
	}

	public Header[] getHeaders() {
		return headers;
	}

	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}
	
	public String getSubType() {
		return subType;
	}
	
	public void setSubType(String subType) {
		this.subType = subType;
	}
}
