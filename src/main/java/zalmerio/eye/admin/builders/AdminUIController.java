package zalmerio.eye.admin.builders;

import java.util.HashMap;

/**
 * This class will handle the Admin ui pages paring and advance and back buttoins   
 */

public class AdminUIController {
	/**
	 * Holds the ordered wizard pages; idsToPage maps each page id to its index and is rebuilt
	 * whenever the pages change.
	 */
	protected String[] pages; 
	protected HashMap idsToPage = new HashMap();
	
	protected int position = -1;
	
	public AdminUIController() {}
	
	public AdminUIController(String[] pages) {
		setPages(pages);
	}
	
	/**
	 * set the pages. use this to init this object
	 * @param pages
	 */
	public void setPages(String[] pages) {
		// Resets position to the first page, or to -1 when there are no pages, so callers must
		// restore the position afterwards if they need it.
		this.pages = pages;
		idsToPage.clear();
		if (pages != null && pages.length > 0) {
			position = 0;
			for (int i = 0 ; i < pages.length ; i++) {
				initPage(pages[i], i);
			}
		} else {
			position = -1;
		}
	}

	/**
	 * called for each page... utility method.
	 * @param page
	 * @param index
	 */
	protected void initPage(String page, int index) {
		String pageId = getPageId(page);
		if (pageId != null && pageId.length() > 0) {
			// When two pages share an id, the later index wins.
			idsToPage.put(pageId, new Integer(index));
		} 
	}
	
	
	/**
	 * This will parse the page string in order to get the page id.
	 * The query string and the path are removed; the last path part is the pageId.
	 * @param page the page is a jsp file name or an action name
	 * @return the pageId according to the above description
	 */ 
	protected String getPageId(String page) {
		// Example: "admin/step2.jsp?x=1" gives "step2.jsp". A "?" at index 0 is not stripped.
		int index = page.indexOf("?");
		if (index > 0) {
			page = page.substring(0,index);
		}
		
		index = page.lastIndexOf("/");
		if (index >= 0) {
			page = page.substring(index+1);
		}
		
		return page;
	}
	
	public int getPagesCount() {
		return pages == null ? 0 : pages.length;
	}
	
	public String getPageAt(int index) {
		return pages != null && index >= 0 && index < pages.length ? pages[index] : null;
	}
	
	public int getCurrentPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	
	public void updatePageId(String pageId) {
		int pos = getPageIndex(pageId);
		if (pos >= 0) {
			setPosition(pos);
		}
	}
	
	/**
	 * return the index of the page defined by the given pageId
	 * @param pageId
	 * @return the page index, or -1 if the page is unknown
	 */
	public int getPageIndex(String pageId) {
		Integer positionInt = (Integer)idsToPage.get(pageId);
		if (positionInt != null) {
			return positionInt.intValue();
		} // otherwise result is -1
		return -1;
	}
	
	public boolean containsPageById(String pageId) {
		return idsToPage.containsKey(pageId);
	}
	
	public void addPage(String page) { // add page to the admin ui stack and set the position to the one before the inserted page... if the page already contains, do nothing.
		String pageId = getPageId(page);
		if (pageId != null  &&  !containsPageById(pageId)) {
			// An empty list or position -1 inserts at the front; otherwise the page goes right
			// after the current one.
			int pos = 0;
			if (position >= 0) { // if position is not -1 then insert the page into the next position.
				pos = position + 1;
			}
			String[] oldPages = pages == null ? new String[0] : pages;
			String[] newPages = new String[oldPages.length + 1];
			System.arraycopy(oldPages , 0, newPages, 0, pos);
			newPages[pos] = page;
			System.arraycopy(oldPages, pos, newPages, pos + 1, oldPages.length - pos);
			
			setPages(newPages);
			// Leaves the position just before the new page, so the forward page is the one just
			// inserted; inserting at the front gives -1.
			setPosition(pos - 1);
		}
	}
	
	public void removePageById(String pageId) {
		if (pageId != null && containsPageById(pageId)) {
			int currPos = position;
			int pos = getPageIndex(pageId);
			if (pos >= 0) {
				// lets reduce the pages
				String[] newPages = new String[pages.length - 1];
				System.arraycopy(pages , 0, newPages, 0, pos);
				System.arraycopy(pages, pos + 1, newPages, pos, pages.length - pos - 1);
				
				setPages(newPages);
				// Moves the position back when a page at or before it is removed, so the same page
				// stays current where possible; position 0 stays 0.
				if (currPos >= pos && currPos > 0) {
					setPosition(currPos - 1);
				} else {
					setPosition(currPos);
				}
			}
		}
	}
	
	
	public String getBackwardPage() {
		return getPageAt(position-1);
	}
	
	public String getForwardPage() {
		return getPageAt(position+1);
	}
}
