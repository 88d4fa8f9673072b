/*
 * Keeps an ordered array of wizard pages and a current position, and works out back and forward
 * navigation targets from them. setPages alone rebuilds the two lookup maps and resets the
 * position to 0, or to -1 when there are no pages. addPage and removePageById build a new array,
 * pass it through setPages and then restore the position. A page is found by id through idsToPage,
 * which gives the page object, then through idsToPageIndex, which gives its index, so both maps
 * must be rebuilt together whenever the array changes.
 */
package zalmerio.eye.site;

import java.util.HashMap;

public class WizardUIController {
	
	/**
	 * Classe que controla os dados principais da UI
	 */
    protected String type = "unknown";		//tipo da página
    protected String cancelUrl;			//url para página de cancel
    protected WizardUIControllerPage[] pages;		//todas as páginas deste wizard
    /**
     * Keyed by the page object itself. WizardUIControllerPage does not override equals or
     * hashCode, so a lookup here only matches the same instance that was registered.
     */
    protected HashMap idsToPageIndex = new HashMap();	//mapa <pagina,indice>
    protected HashMap idsToPage = new HashMap();	//mapa <string,pagina>
    /**
     * -1 means there are no pages, so getPageAt(position) returns null.
     */
    protected int position = -1;	//indica posição da página atual; começa em 0
      
    public WizardUIController() {
    }
    
    public WizardUIController(WizardUIControllerPage[] pages) {
        setPages(pages);
    }
    
    public WizardUIController(WizardUIControllerPage[] pages, String type) {
        setPages(pages);
        setType(type);
    }
    
    public void reset() {
        type = "unknown";
        cancelUrl = null;
        pages = null;
        idsToPageIndex.clear();
        idsToPage.clear();
        position = -1;
    }
    
    public void setPages(WizardUIControllerPage[] pages) {
        this.pages = pages;
        idsToPageIndex.clear();
        idsToPage.clear();
        if(pages != null && pages.length > 0) {
            position = 0;
            for(int i = 0; i < pages.length; i++)
                initPage(pages[i], i);
        }
        else
            position = -1;
    }
    
    public void addPages(WizardUIControllerPage[] pages) {
        if(this.pages == null || this.pages.length == 0) {
            setPages(pages);
        } else {
            // Walking the new pages backwards leaves them in their given order, because each
            // addPage inserts right after the current page. With pages [A,B] at position 0, adding
            // [X,Y] first inserts Y to give [A,Y,B], then X to give [A,X,Y,B].
            for(int i = pages.length; --i >= 0; )
                addPage(pages[i]);
        }
    }
    
    /**
     * Inicializa objeto pagina de forma a encontra-la depois atraves de seu indice.
     * @param page pagina
     * @param index indice onde pagina esta situada
     */
    protected void initPage(WizardUIControllerPage page, int index) {
        String pageId = getPageId(page);
        
		// A page with a null or empty id stays in the array but cannot be found by id. When two
		// pages share an id, the later page overwrites the earlier one in idsToPage, so
		// getPageIndex returns the later index.
		if (pageId != null && pageId.length() > 0) {
			idsToPageIndex.put(page, new Integer(index));
			idsToPage.put(pageId, page);
		}
    }
    
    protected String getPageId(WizardUIControllerPage page) {
        return page.getPageId();
    }
    
    public int getPagesCount() {
        return pages == null ? 0 : pages.length;
    }
    
    public WizardUIControllerPage getPageAt(int index) {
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
        if(pos >= 0) {
            setPosition(pos);
        }
    }
    
    public int getPageIndex(String pageId) {
        // pageId is used exactly as given, so a trailing query string is not removed here, unlike
        // in containsPageById.
        WizardUIControllerPage page = (WizardUIControllerPage)idsToPage.get(pageId);
        if(page == null)
            return -1;
        Integer positionInt = (Integer)idsToPageIndex.get(page);
        if(positionInt != null)
            return positionInt.intValue();
        return -1;
    }
  
    public boolean containsPageById(String pageId) {
        // Wrapping the id in a page cuts it at its first "?", so "step2?x=1" is looked up as
        // "step2".
        return idsToPage.containsKey(new WizardUIControllerPage(pageId).getPageId());
    }
        
    public void addPage(WizardUIControllerPage page) {
        String pageId = getPageId(page);
        if(pageId != null && !containsPageById(pageId)) {
            // The new page goes right after the current one, or at index 0 when position is -1.
            int pos = 0;
            if(position >= 0)
                pos = position + 1;
            WizardUIControllerPage[] newPages = new WizardUIControllerPage[pages.length + 1];
            System.arraycopy(pages, 0, newPages, 0, pos);
            newPages[pos] = page;
            System.arraycopy(pages, pos, newPages, pos + 1, pages.length - pos);
            // setPages has just reset position to 0, so the old current page is restored as pos -
            // 1. The inserted page then becomes the forward page.
            setPages(newPages);
            setPosition(pos - 1);
        }
    }
    
    public void removePageById(String pageId) {
        if( pageId == null || !containsPageById(pageId))
            return;
        int currPos = position;
        int pos = getPageIndex(pageId);
        if(pos >= 0) {
            WizardUIControllerPage[] newPages = new WizardUIControllerPage[pages.length - 1];
            System.arraycopy(pages, 0, newPages, 0, pos);
            System.arraycopy(pages, pos + 1, newPages, pos, pages.length - pos - 1);
            setPages(newPages);
            // Keeps the same page current when an earlier page is removed: removing index 1 while
            // at position 3 moves the position to 2. Removing the current page itself moves back
            // one, except at index 0.
            if(currPos >= pos && currPos > 0)
                setPosition(currPos - 1);
            else
                setPosition(currPos);
        }
    }
    
    public String getBackwardPage() {
        // Steps back from the page just before the current one and skips action pages. With [A,
        // B(action), C] at position 2 it returns A. It returns null when position is 0 or -1, or
        // when every earlier page is an action.
        for(int i = 1; i <= position; i++) {
            WizardUIControllerPage p = getPageAt(position - i);
            if(p != null && !p.isAction())
                return p.getPageId();
        }
        return null;
    }
    
    public String getForwardPage() {
        // Unlike getBackwardPage, this does not skip action pages.
        WizardUIControllerPage p = getPageAt(position + 1);
        if(p != null)
            return p.getPageId();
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
