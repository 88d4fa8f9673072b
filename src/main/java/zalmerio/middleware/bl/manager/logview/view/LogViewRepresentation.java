/*
 * Renders a ListDataModel of LogViewEvents as a TableView. buildViewFromModel first scans for
 * unparsed events. When any exist, it adds an icon header in front. Every row then gets a leading
 * cell, the icon for unparsed events and EMPTY_CELL for the rest, so cells stay aligned with
 * headers. hasUnparsed is instance state written by updateExtraInfo and read by
 * updateDataFromModel, so they must run in that order.
 */
package zalmerio.middleware.bl.manager.logview.view;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.IconTableCell;
import zalmerio.middleware.bl.commons.view.table.TableCell;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.commons.view.table.TableViewRepresentation;
import zalmerio.middleware.bl.manager.logview.pojo.LogViewEvent;

public class LogViewRepresentation extends TableViewRepresentation {

	/**
	 * One shared cell instance is reused in every unparsed row.
	 */
	protected static final IconTableCell UNPARSED_ICON_CELL = new IconTableCell("unparsed", null, "Unparsed event");
	
	protected boolean hasUnparsed = false;
	
	
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		// A model that is not a ListDataModel, or any other failure, is logged and yields null.
		try {
			ListDataModel listModel = (ListDataModel)model;
			updateExtraInfo(listModel);
			
			TableView view = createTableView();
			
			if(view !=null)
				updateDataFromModel(view, listModel, query);
			
			return view;
		}catch(Exception e) {
			log.error("Failed to build table view model representation", e);
	}
		return null;
	}
	
	protected void updateExtraInfo(ListDataModel dataModel) {
		// Reset first so the result of an earlier build on this instance does not carry over.
		hasUnparsed = false;
		// Expects a non-null model whose elements are all LogViewEvents; other elements fail the
		// cast.
		List<Object> list = dataModel.getList();
		if(list != null) {
			for(Object obj:list) {
				LogViewEvent event = (LogViewEvent)obj;
				if(event.isUnparsed()) {
					hasUnparsed = true;
					// One unparsed event is enough to add the icon column for the whole table.
					break;
				}
			}
		}

		if(hasUnparsed && getHeaders() != null) {
			// For example, 5 existing headers become 6, with the icon header at index 0.
			List<Header> headersList = new ArrayList<>(getHeaders().length + 1);
			headersList.add(createIconHeader());
			for(Header header:getHeaders()) {
				headersList.add(header);
			}
			setHeaders(headersList.toArray(new Header[headersList.size()]));
		}
	}
	
	/**
	 * The icon header gets only a type, "icon", and no display name.
	 */
	protected Header createIconHeader() {
		Header result = new Header();
		result.setHeaderType("icon");
		return result;
	}
	
	@Override
	protected void updateDataFromModel(TableView view, ListDataModel dataModel, LoadingQuery query) {
		if(dataModel==null)
			return;
		List<Object> list = dataModel.getList();
		if(list==null)
			return;

		for(Object obj:list) {
			TableRow row = new TableRow();
			LogViewEvent event = (LogViewEvent)obj;
			Object[] data = event.getData();
			// An event with null data still produces a row with its id, but no cells are set on
			// it.
			if(data!=null) {
				List<TableCell> cells = new ArrayList<TableCell>();
				// With 5 data values and the icon column active, the row gets 6 cells.
				if(hasUnparsed){
					if(event.isUnparsed()) {
						cells.add(UNPARSED_ICON_CELL);
					}else {
						cells.add(EMPTY_CELL);
					}
				}
				for(Object dataObj:data) {
					TableCell cell = new TableCell(dataObj);
					cells.add(cell);
				}
				row.setCells(cells);
			}
			row.setId(event.getId());
			
			view.addChildView(row);
		}	
	}

	public boolean isHasUnparsed() {
		return hasUnparsed;
	}

	public void setHasUnparsed(boolean hasUnparsed) {
		this.hasUnparsed = hasUnparsed;
	}
}
