/*
 * Table display settings as a Config subtype, with field initializers supplying the values an
 * instance starts with when the setters are not called.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Only null values are left out, and every field but gridLines is a primitive, so the numbers and
 * flags are written even when they hold their defaults; gridLines is omitted only if set to null.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TableConfig extends Config
{
	/**
	 * Static constant naming this config kind; being static, it is not part of any instance's
	 * JSON.
	 */
	@JsonIgnore
	public static final String TYPE = "table";

	/**
	 * Starts at 10; the setter applies no range check, so zero or negative values are stored as
	 * given.
	 */
	protected int resultPerPage = 10;
	protected boolean allowSelection = false;
	protected boolean allowSorting = false;
	/**
	 * Paging, the sticky header and the header row start enabled; selection, sorting, row
	 * dragging, resizing, reordering, merging and hover start disabled.
	 */
	protected boolean allowPaging = true;
	protected boolean allowRowDragAndDrop = false;
	protected boolean allowResizing = false;
	protected boolean allowReordering = false;
	protected boolean allowMerge = false;
	protected boolean enableHover = false;
	protected boolean enableStickyHeader = true;
	/**
	 * A free-form string starting at "None"; the setter accepts any value, including null.
	 */
	protected String gridLines = "None";
	protected boolean showHeader = true;

	public int getResultPerPage()
	{
		return resultPerPage;
	}

	public void setResultPerPage(int resultPerPage)
	{
		this.resultPerPage = resultPerPage;
	}

	public boolean isAllowSelection()
	{
		return allowSelection;
	}

	public void setAllowSelection(boolean allowSelection)
	{
		this.allowSelection = allowSelection;
	}

	public boolean isAllowSorting()
	{
		return allowSorting;
	}

	public void setAllowSorting(boolean allowSorting)
	{
		this.allowSorting = allowSorting;
	}

	public boolean isAllowPaging()
	{
		return allowPaging;
	}

	public void setAllowPaging(boolean allowPaging)
	{
		this.allowPaging = allowPaging;
	}

	public boolean isAllowRowDragAndDrop()
	{
		return allowRowDragAndDrop;
	}

	public void setAllowRowDragAndDrop(boolean allowRowDragAndDrop)
	{
		this.allowRowDragAndDrop = allowRowDragAndDrop;
	}

	public boolean isAllowResizing()
	{
		return allowResizing;
	}

	public void setAllowResizing(boolean allowResizing)
	{
		this.allowResizing = allowResizing;
	}

	public boolean isAllowReordering()
	{
		return allowReordering;
	}

	public void setAllowReordering(boolean allowReordering)
	{
		this.allowReordering = allowReordering;
	}

	public boolean isAllowMerge()
	{
		return allowMerge;
	}

	public void setAllowMerge(boolean allowMerge)
	{
		this.allowMerge = allowMerge;
	}

	public boolean isEnableHover()
	{
		return enableHover;
	}

	public void setEnableHover(boolean enableHover)
	{
		this.enableHover = enableHover;
	}

	public boolean isEnableStickyHeader()
	{
		return enableStickyHeader;
	}

	public void setEnableStickyHeader(boolean enableStickyHeader)
	{
		this.enableStickyHeader = enableStickyHeader;
	}

	public String getGridLines()
	{
		return gridLines;
	}

	public void setGridLines(String gridLines)
	{
		this.gridLines = gridLines;
	}

	public boolean isShowHeader()
	{
		return showHeader;
	}

	public void setShowHeader(boolean showHeader)
	{
		this.showHeader = showHeader;
	}

}
