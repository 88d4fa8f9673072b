/*
 * Table display settings bound to JSON by Jackson, extending Config with paging, selection,
 * sorting, layout and header options. Primitive fields start with the defaults shown, so any
 * property missing from the JSON keeps its default. On output, null fields are left out; on input,
 * unknown properties are ignored instead of failing.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Only the object-typed fields, gridLines and infiniteScrollOptions, can be null and so be
 * omitted.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableConfig extends Config {

	@JsonIgnore
	public static final String TYPE = "table";

	/**
	 * By default ten results per page with paging on, while selection, sorting, dragging,
	 * resizing, reordering, merging and hover stay off.
	 */
	protected int resultPerPage = 10;
	protected boolean allowSelection = false;
	protected boolean allowSorting = false;
	protected boolean allowPaging = true;
	protected boolean allowRowDragAndDrop = false;
	protected boolean allowResizing = false;
	protected boolean allowReordering = false;
	protected boolean allowMerge = false;
	protected boolean enableHover = false;
	/**
	 * The sticky header is on by default.
	 */
	protected boolean enableStickyHeader = true;
	/**
	 * A free string with no check against allowed values; it defaults to "None".
	 */
	protected String gridLines = "None";
	protected boolean showHeader = true;
	
	/**
	 * Stays null until set, and is then left out of the JSON.
	 */
	protected InfiniteScrollOptions infiniteScrollOptions; 
	
	protected boolean simplifiedTable = false;
	/**
	 * Defaults to 16 columns; nothing in this class enforces the limit or checks for zero or
	 * negative values.
	 */
	protected int maxSchemesColumns = 16;

	public int getResultPerPage() {
		return resultPerPage;
	}

	public void setResultPerPage(int resultPerPage) {
		this.resultPerPage = resultPerPage;
	}

	public boolean isAllowSelection() {
		return allowSelection;
	}

	public void setAllowSelection(boolean allowSelection) {
		this.allowSelection = allowSelection;
	}

	public boolean isAllowSorting() {
		return allowSorting;
	}

	public void setAllowSorting(boolean allowSorting) {
		this.allowSorting = allowSorting;
	}

	public boolean isAllowPaging() {
		return allowPaging;
	}

	public void setAllowPaging(boolean allowPaging) {
		this.allowPaging = allowPaging;
	}

	public boolean isAllowRowDragAndDrop() {
		return allowRowDragAndDrop;
	}

	public void setAllowRowDragAndDrop(boolean allowRowDragAndDrop) {
		this.allowRowDragAndDrop = allowRowDragAndDrop;
	}

	public boolean isAllowResizing() {
		return allowResizing;
	}

	public void setAllowResizing(boolean allowResizing) {
		this.allowResizing = allowResizing;
	}

	public boolean isAllowReordering() {
		return allowReordering;
	}

	public void setAllowReordering(boolean allowReordering) {
		this.allowReordering = allowReordering;
	}

	public boolean isAllowMerge() {
		return allowMerge;
	}

	public void setAllowMerge(boolean allowMerge) {
		this.allowMerge = allowMerge;
	}

	public boolean isEnableHover() {
		return enableHover;
	}

	public void setEnableHover(boolean enableHover) {
		this.enableHover = enableHover;
	}

	public boolean isEnableStickyHeader() {
		return enableStickyHeader;
	}

	public void setEnableStickyHeader(boolean enableStickyHeader) {
		this.enableStickyHeader = enableStickyHeader;
	}

	public String getGridLines() {
		return gridLines;
	}

	public void setGridLines(String gridLines) {
		this.gridLines = gridLines;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public InfiniteScrollOptions getInfiniteScrollOptions() {
		return infiniteScrollOptions;
	}

	public void setInfiniteScrollOptions(InfiniteScrollOptions infiniteScrollOptions) {
		this.infiniteScrollOptions = infiniteScrollOptions;
	}

	public int getMaxSchemesColumns() {
		return maxSchemesColumns;
	}

	public void setMaxSchemesColumns(int maxSchemesColumns) {
		this.maxSchemesColumns = maxSchemesColumns;
	}

	public boolean isSimplifiedTable() {
		return simplifiedTable;
	}

	public void setSimplifiedTable(boolean simplifiedTable) {
		this.simplifiedTable = simplifiedTable;
	}

}
