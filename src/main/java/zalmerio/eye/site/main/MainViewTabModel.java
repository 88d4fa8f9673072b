/*
 * Base model for a tab in the main view. It holds view URLs, an id, the id of the data it shows, a
 * view status, and a last-used time that MainViewModel relies on for selection, reuse and
 * eviction.
 */
package zalmerio.eye.site.main;

import zalmerio.eye.site.UserContext;

public class MainViewTabModel {
    /**
     * viewStatus holds one of these four values; updateUseStatus, updateOnlineStatus and
     * updateOfflineStatus set the last three.
     */
    public static final int NONE_VIEW_STATUS = 0;
    public static final int USE_VIEW_STATUS = 1;
    public static final int ONLINE_VIEW_STATUS = 2;
    public static final int OFFLINE_VIEW_STATUS = 3;    
    
    protected String topViewUrl;
    protected String mainViewUrl;
    protected String removeViewUrl;
    
    
    protected String id;
    /**
     * MainViewModel.showTab matches this value to find an open tab to reuse.
     */
    protected String dataId;
    protected String displayName;
    protected UserContext userContext;
    protected int viewStatus = NONE_VIEW_STATUS;

    protected int type;
    
    protected long lastUsed = -1;
    
    /**
     * The default id is the creation time in milliseconds, so tabs created in the same millisecond
     * share it unless setId is called. lastUsed also starts at creation.
     */
    public MainViewTabModel( ) {
        setId(String.valueOf(System.currentTimeMillis()));
        lastUsed = System.currentTimeMillis();
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    

    public String getMainViewUrl() {
        return mainViewUrl;
    }
    public void setMainViewUrl(String mainViewUrl) {
        this.mainViewUrl = mainViewUrl;
    }
    public String getTopViewUrl() {
        return topViewUrl;
    }
    public void setTopViewUrl(String topViewUrl) {
        this.topViewUrl = topViewUrl;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getViewStatus() {
        return viewStatus;
    }
    public void setViewStatus(int viewStatus) {
        this.viewStatus = viewStatus;
    }
    
    /**
     * Only this status change refreshes lastUsed; the online and offline updates leave it
     * untouched.
     */
    public void updateUseStatus(){
        setViewStatus(MainViewTabModel.USE_VIEW_STATUS);
        lastUsed = System.currentTimeMillis();
        
    }

    public void updateOnlineStatus(){
        setViewStatus(MainViewTabModel.ONLINE_VIEW_STATUS);
    }
    public void updateOfflineStatus(){
        setViewStatus(MainViewTabModel.OFFLINE_VIEW_STATUS);
    }    
    public String getDataId() {
        return dataId;
    }
    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    /**
     * Does nothing here. MainViewModel calls it after dropping a tab through eviction,
     * verification, override or its own dispose.
     */
    public void dispose(){
        
    }

    public String getRemoveViewUrl() {
        return removeViewUrl;
    }

    public void setRemoveViewUrl(String removeViewUrl) {
        this.removeViewUrl = removeViewUrl;
    }
    public UserContext getUserContext() {
        return userContext;
    }
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }
    public long getLastUsed() {
        return lastUsed;
    }
    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }
    
    
    /**
     * Returning false makes MainViewModel.verify remove and dispose the tab; this base version
     * always passes.
     */
    public boolean verify(){
        return true;
    }
}
