/*
 * Static factories for grid cells, columns and filters. The integer action-type codes select both
 * the icon and label of an action cell and the data, column, sort and alignment types of a column.
 * addActionsGridColumn uses them to lay out a spanned block of action columns. Every factory
 * builds a new object per call and keeps no state.
 */
package zalmerio.eye.site.ui.grid;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.grid.filters.ContainGridColumnFilter;
import zalmerio.eye.site.ui.grid.filters.EqualsGridColumnFilter;
import zalmerio.eye.site.ui.grid.types.ActionGridValue;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class GridTableHelper {

	/**
	 * Type codes shared by the action-cell and column factories; a code outside 1 to 8 gives no
	 * action cell and a default column.
	 */
	public static final int EDIT_ACTION_TYPE		= 1;
	public static final int DUPLICATE_ACTION_TYPE	= 2;
	public static final int VERIFIER_ACTION_TYPE	= 3;
	public static final int DELETE_ACTION_TYPE		= 4;
	public static final int PERMISSIONS_ACTION_TYPE	= 5;
	public static final int EXECUTE_ACTION_TYPE		= 6;
	public static final int VIEW_RESULT_TYPE		= 7;
	public static final int ACTIVATE_ACTION_TYPE	= 8;
	
	/**
	 * Header name given to each action column after the first, so those cells span under the
	 * single "Actions" header.
	 */
	public static final String COLUMN_SPAN_STR = "#cspan";
	
	public static ActionGridValue createActionGridValue(String baseDirectory, int type, String link) {
		return createActionGridValue(baseDirectory, type, link, "_self");
	}
	
	public static ActionGridValue createActionGridValue(String baseDirectory, int type, String link, String target) {
		// Icon path and label are picked by type, and baseDirectory is prepended as-is, so it
		// needs its own trailing separator. For example, "/app/" with DELETE_ACTION_TYPE yields
		// "/app/images/grid/remove.gif" labelled "delete".
		String src = "", desc = "";
		switch (type) {
		case EDIT_ACTION_TYPE		: src = "images/grid/edit.gif"; 		desc = "edit"; 			break;
		case DUPLICATE_ACTION_TYPE	: src = "images/grid/duplicate.gif"; 	desc = "duplicate"; 	break;
		case VERIFIER_ACTION_TYPE	: src = "images/grid/verifier.gif"; 	desc = "verifier"; 		break;
		case DELETE_ACTION_TYPE		: src = "images/grid/remove.gif"; 		desc = "delete"; 		break;
		case PERMISSIONS_ACTION_TYPE: src = "images/grid/edit.gif"; 		desc = "view result";	break;
		case EXECUTE_ACTION_TYPE	: src = "images/grid/edit.gif"; 		desc = "execute"; 		break;
		case VIEW_RESULT_TYPE		: src = "images/grid/edit.gif"; 		desc = "view result"; 	break;
		case ACTIVATE_ACTION_TYPE	: src = "images/grid/activate.gif"; 	desc = "activate/suspend"; 	break;
		// An unknown type returns null rather than an empty action, so callers must check the
		// result.
		default:
			return null; 
		}
		src = baseDirectory + src;
		return new ActionGridValue(src, desc, link, target);
	}
	
	public static LinkGridValue createLinkGridValue(String name, String desc, String link) {
		return createLinkGridValue(name, desc, link, "_self");
	}
	
	public static LinkGridValue createLinkGridValue(String name, String desc, String link, String target) {
		return new LinkGridValue(name, desc, link, target);
	}
	
	public static GridColumn createGridColumn(int type, String name, int width) {
		// Defaults for an unknown type: a read-only string column with string sort, left aligned.
		String dataType 	= "ro";		// read only string data type
		String columnType 	= "str";	// column type "str", "number"
		String sortType 	= "str";	// sort type "str", "int", "na"
		String align 		= "left";
		
		// The action-type codes are reused here as column kinds. For instance, DELETE_ACTION_TYPE
		// gives a centered, unsortable image column and VIEW_RESULT_TYPE gives a tree column.
		switch (type) {
		case EDIT_ACTION_TYPE: 		 {  dataType = "ro"; columnType = "str";    sortType = "str"; break; }
		case DUPLICATE_ACTION_TYPE:  {  dataType = "ro"; columnType = "number"; sortType = "int"; break; }
		case ACTIVATE_ACTION_TYPE: 	 {  dataType = "volume"; columnType = "number"; sortType = "int"; break; }
		case VERIFIER_ACTION_TYPE: 	 {  dataType = "link"; columnType = "str"; sortType = "str"; break; }
		case DELETE_ACTION_TYPE: 		 {  dataType = "img"; columnType = "str"; sortType = "na"; align = "center"; break; }
		case PERMISSIONS_ACTION_TYPE: {  dataType = "ch"; columnType = "str"; sortType = "na"; align = "center"; break; }
		case EXECUTE_ACTION_TYPE: 	 {  dataType = "img"; columnType = "str"; sortType = "na"; align = "center"; break; }
		case VIEW_RESULT_TYPE: 		 {  dataType = "tree"; columnType = "str"; sortType = "str"; align = "left"; break; }
		default:
			break;
		}
		
		return createGridColumn(type, name, width, dataType, columnType, sortType, align);
	}
	
	public static GridColumn createGridColumn(int type, String name, int width, String dataType, String columnType, String sortType, String align) {
		// A width of -1 becomes "*"; any other value is written as its decimal text, so 120
		// becomes "120".
		String w = width == -1 ? "*" : String.valueOf(width);
		GridColumn result = new GridColumn();
		result.setType(type);			
		result.setName(name);
		result.setWidth(w);			
		result.setDataType(dataType);	
		result.setColumnType(columnType);
		result.setSortType(sortType);
		result.setAlign(align);
		return result;
	}

	
	/**
	 * The column index picks which cell the filter tests; case sensitivity is passed straight to
	 * the filter.
	 */
	public static GridColumnFilter createContainFilter(int column, boolean caseSensitive) {
		ContainGridColumnFilter filter = new ContainGridColumnFilter();
		filter.setColumn(column);
		filter.setCaseSensitive(caseSensitive);
		return filter;
	}

	public static GridColumnFilter createEqualsFilter(int column, boolean caseSensitive) {
		EqualsGridColumnFilter filter = new EqualsGridColumnFilter();
		filter.setColumn(column);
		filter.setCaseSensitive(caseSensitive);
		return filter;
	}

	
	/**
	 * Returns the same columns addActionsGridColumn would add, as a new array.
	 */
	public static GridColumn[] createActionsGridColumn(int numColumns, int width) {
		ArrayList list = new ArrayList();
		addActionsGridColumn(numColumns, width, list);
		return (GridColumn[]) list.toArray(new GridColumn[list.size()]);
	}
	
	/**
	 * Adds numColumns centered image columns of the same width: the first headed "Actions", the
	 * rest headed COLUMN_SPAN_STR. For numColumns 3 this gives "Actions", "#cspan", "#cspan"; zero
	 * or a negative count adds nothing.
	 */
	public static void addActionsGridColumn(int numColumns, int width, List columnsList) {

		// on purpose duplicate columns (span cells)
		for (int i = 0; i < numColumns; i++) {
			if (i == 0) {
				columnsList.add(createGridColumn(DELETE_ACTION_TYPE, "Actions", width));
			} else {
				columnsList.add(createGridColumn(DELETE_ACTION_TYPE, COLUMN_SPAN_STR, width));
			}
		}
	}
	
	/**
	 * Creates a tree grid value
	 */
	public static TreeGridValue createTreeGridValue(String name, boolean isLeaf, String type, String image) {
		TreeGridValue result = new TreeGridValue();
		result.setValue(name);
		result.setLeaf(isLeaf);
		result.setType(type);
		result.setImage(image);
		return result;
	}
}
