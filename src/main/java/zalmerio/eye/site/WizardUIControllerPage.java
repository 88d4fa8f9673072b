/*
 * Holds a wizard page id and an action flag. The constructors that take an id cut it at its first
 * "?", so ids compare without query strings, while setPageId stores its value unchanged.
 */
package zalmerio.eye.site;

public class WizardUIControllerPage {
    
    private String pageId;
    private boolean isAction = false;
    
    public WizardUIControllerPage() {
    }
    
    /**
     * Construtor
     * @param pageId id da página no wizard
     */
    public WizardUIControllerPage(String pageId) {
        this(pageId, false);
    }
    
    public WizardUIControllerPage(String pageId, boolean isAction) {
        this();
        this.pageId = pageId;
        this.isAction  = isAction;
        updatePageId();
    }
    
    private void updatePageId() {
        int index = getPageId().indexOf("?");
        // The test is index > 0, so an id that starts with "?" is kept whole.
        if(index > 0)
            setPageId(getPageId().substring(0,index));
    }
    
    public boolean isAction() {
        return isAction;
    }
    
    public void setAction(boolean isAction) {
        this.isAction = isAction;
    }
    
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

}
