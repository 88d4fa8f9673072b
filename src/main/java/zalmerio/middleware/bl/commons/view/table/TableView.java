/*
 * Holds a built table ready for serialization: its headers, rows, configuration, metadata, sub
 * type and three kinds of actions. TableViewRepresentation fills it by setting headers, then
 * actions, then appending one row per model object through addChildView. The action accessors
 * required by ActionSupport map directly onto the item, table and double-click fields.
 */
package zalmerio.middleware.bl.commons.view.table;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.Config;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.TableMeta;
import zalmerio.middleware.bl.commons.view.common.ActionSupport;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class TableView implements ZalmerioView, ActionSupport {

	protected Config	  config;
	protected TableMeta meta;
	protected Header[] headers;
	protected List<Action> itemActions;          //action items for all table cells or table rows
	protected Action[]	   tableActions;		 //only table controls(this usually are only action groups that will contain
												 //action items that will be applied for all rows)
	protected List<ZalmerioView> 	 	 data;
	protected Action[]		    doubleClickActions;
	protected String subType;
	@JsonIgnore
	private int index = 0;
	
	public TableView() {

	}
	
	public void addChildView(ZalmerioView row){
		if(data == null){
			data = new ArrayList<ZalmerioView>();
		}
		data.add(row);
	}


	public List<ZalmerioView> getData() {
		return data;
	}

	public void setData(List<ZalmerioView> data) {
		this.data = data;
	}


	public Header[] getHeaders() {
		return headers;
	}

	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}

	/**
	 * The item, table and double-click accessors below read and write their fields directly, with
	 * no copying.
	 */
	@Override
	public List<Action> getItemActionResponses() {
		return itemActions;
	}

	@Override
	public Action[] getTableActionResponses() {
		return tableActions;
	}

	@Override
	public void setItemActionResponses(List<Action> actionResponses) {
		itemActions = actionResponses;
	}

	@Override
	public void setTableActionResponses(Action[] actionResponses) {
		tableActions = actionResponses;
	}
	
	@Override
	public void setDoubleClickActionResponses(Action[] actionResponses) {
		doubleClickActions = actionResponses;
	}
	
	@Override
	public Action[] getDoubleClickActionResponses() {
		return doubleClickActions;
	}

	/**
	 * Copies the current table actions into a list, appends the group and builds a new array.
	 * tableActions is replaced rather than changed in place, and a null array becomes a
	 * one-element array.
	 */
	@Override
	public void addActionGroup(ActionGroup actionGroup) {
		List<Action> tableActionsList = new ArrayList<Action>();
		if(tableActions != null){
			tableActionsList.addAll(Arrays.asList(tableActions));
		}
		tableActionsList.add(actionGroup);
		tableActions = tableActionsList.toArray(new Action[tableActionsList.size()]);
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public TableMeta getMeta() {
		return meta;
	}

	public void setMeta(TableMeta meta) {
		this.meta = meta;
	}
}
