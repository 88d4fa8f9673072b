/*
 * Tracks an ordered array of wizard pages and a current position in it, and answers which page id
 * lies forward or backward of that position. Whenever the array changes, setPages rebuilds two
 * lookup maps, id to page and page to index. addPage and removePageById build a new array, pass it
 * through setPages, then restore the position that setPages resets. Pages without an id stay in
 * the array but cannot be found by id.
 */
package zalmerio.eye.site;

import java.util.HashMap;

public class WizardUIController {
	protected String type = "unknown";
	protected String cancelUrl;
	protected WizardUIControllerPage[] pages;
	/**
	 * Keyed by the page object, so containsPageById, which looks up a page built from the id
	 * alone, depends on the page class's equals and hashCode.
	 */
	protected HashMap idsToPageIndex = new HashMap();
	protected HashMap idsToPage = new HashMap();
	protected int position = -1;
	
	
	public WizardUIController(){
		
	}

	public WizardUIController(WizardUIControllerPage[] pages){
		setPages(pages);
	}
	
	public WizardUIController(WizardUIControllerPage[] pages, String type){
		setPages(pages);
		setType(type);
	}
	
	public void reset(){
		this.type = "unknown";
		this.cancelUrl = null;
		this.pages = null;
		this.idsToPageIndex.clear();
		this.idsToPage.clear();
		this.position = -1;
	}
	
	public void setPages(WizardUIControllerPage[] pages) {
		this.pages = pages;
		idsToPageIndex.clear();
		idsToPage.clear();
		// A non-empty array always restarts at position 0, and an empty or null one at -1; callers
		// that keep their place set the position again afterwards.
		if(pages!=null&&pages.length>0){
			this.position = 0;
			for(int i=0;i<pages.length;i++){
				initPage(pages[i], i);
			}
		}else{
			position = -1;
		}
	}
	
	public void addPages(WizardUIControllerPage[] pages){
		if(this.pages==null||this.pages.length==0){
			setPages(pages);
			return;
		}
		// Walks the new pages from last to first because each addPage inserts right after the
		// unchanged current position: with position 1 in [A,B,C], adding [X,Y] gives [A,B,Y,C] and
		// then [A,B,X,Y,C].
		for(int i=pages.length;--i>=0;){
			addPage(pages[i]);
		}
	}
	
	protected void initPage(WizardUIControllerPage page, int index){
		String pageId = getPageId(page);
		if(pageId!=null&&pageId.length()>0){
			idsToPageIndex.put(page, Integer.valueOf(index));
			idsToPage.put(pageId, page);
		}
	}
	
	protected String getPageId(WizardUIControllerPage page){
		return page.getPageId();
	}
	
	public int getPagesCount(){
		return (pages==null)?0:pages.length;
	}
	
	public WizardUIControllerPage getPageAt(int index){
		if(pages==null||index<0||index>=pages.length)
			return null;
		return pages[index];
	}
	
	public int getCurrentPosition() {
		return position;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	public void updatePageId(String pageId){
		int pos = getPageIndex(pageId);
		if(pos>=0){
			setPosition(pos);
		}
	}
	
	public int getPageIndex(String pageId){
		WizardUIControllerPage page = (WizardUIControllerPage)idsToPage.get(pageId);
		if(page==null)
			return -1;
		
		Integer positionInt = (Integer)idsToPageIndex.get(page);
		if(positionInt!=null)
			return positionInt;
		
		return -1;
	}
	
	public boolean containsPageById(String pageId){
		return idsToPageIndex.containsKey(new WizardUIControllerPage(pageId));
	}
	
	public void addPage(WizardUIControllerPage page){
		String pageId = getPageId(page);
		if(pageId==null||containsPageById(pageId))
			return;
		
		// insert right after the current page
		int pos = 0;
		if(position>=0){
			pos = position + 1;
		}
		
		WizardUIControllerPage newPages[] = new WizardUIControllerPage[pages.length+1];
		System.arraycopy(pages, 0, newPages, 0, pos);
		newPages[pos] = page;
		System.arraycopy(pages, pos, newPages, pos+1, pages.length - pos);
		
		setPages(newPages);
		
		// pos-1 equals the position before the insert, undoing the reset to 0 done by setPages.
		setPosition(pos-1);
	}
	
	public void removePageById(String pageId){
		if(pageId==null||!containsPageById(pageId))
			return;
		int currPos = position;
		int pos = getPageIndex(pageId);
		if(pos>=0){
			WizardUIControllerPage newPages[] = new WizardUIControllerPage[pages.length-1];
			System.arraycopy(pages, 0, newPages, 0, pos);
			System.arraycopy(pages, pos+1, newPages, pos, pages.length - pos -1);
			setPages(newPages);
			
			// Keeps the same page selected when an earlier one is removed: position 2 in [A,B,C]
			// becomes 1 after removing B, still on C; removing the current page moves the position
			// back one.
			if(currPos>=pos&&currPos>0){
				setPosition(currPos-1);
			}else{
				setPosition(currPos);
			}
		}
	}
	
	public String getBackwardPage(){
		// Steps back from the page before the current one, skipping action pages; returns null at
		// position 0 or when every earlier page is an action.
		for(int i=1;i<=position;i++){
			WizardUIControllerPage p = getPageAt(position-i);
			if(p!=null&&!p.isAction())
				return p.getPageId();
		}
		return null;
	}
	
	public String getForwardPage(){
		// The next page is returned even if it is an action page; from position -1 this is the
		// first page.
		WizardUIControllerPage p = getPageAt(position+1);
		if(p!=null){
			return p.getPageId();
		}
		return null;
	}
	
	public String getCancelUrl() {
		return cancelUrl;
	}
	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
