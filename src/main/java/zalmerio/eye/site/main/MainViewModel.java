/*
 * Keeps a user's main-view tabs: an ordered list of online tabs, a map from tab id to tab, and the
 * selected tab id. showTab either reuses an open tab with the same data id or inserts the new one
 * at the front, then selects it and stamps its use time. Each add runs removeOldTabs, which drops
 * and disposes the least recently used online tabs beyond maxTabs.
 */
package zalmerio.eye.site.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;

public class MainViewModel{
    /**
     * Orders tabs by lastUsed, newest first, so after sorting the tail holds the tabs to evict.
     * Returning the sign of the long difference avoids the overflow a direct int cast could cause.
     */
    static class TabsDateComparator implements Comparator{

        public int compare(Object o1, Object o2) {
            MainViewTabModel tab1 = (MainViewTabModel)o1;
            MainViewTabModel tab2 = (MainViewTabModel)o2;
           
            long diff = tab1.lastUsed - tab2.lastUsed;
            return diff > 0 ? -1 : (diff < 0 ?  1 : 0);
        }
    }    
    protected static final Comparator tabsDateComp = new TabsDateComparator(); 
    
    
    
    protected ArrayList onlineTabs = new ArrayList();
    protected ArrayList offlineTabs = new ArrayList();
    protected HashMap idsToTabs = new HashMap();
    protected UserContext userContext;
    protected String selectedTabId;
    /**
     * The default -1, used when view.mainView.maxTabs is unset, turns off eviction in
     * removeOldTabs, as does any value of 1 or less.
     */
    protected int maxTabs = -1;
    protected static final Logger log = Logger.getLogger( MainViewModel.class);
    
    
    public MainViewModel() {
        maxTabs = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("view.mainView.maxTabs",-1);
    }
    public MainViewTabModel getSelectedTab(){
        return selectedTabId == null ? null : (MainViewTabModel)idsToTabs.get(selectedTabId);
    }
    
    public void setSelectedTab(MainViewTabModel tab){
        if ( tab!=null)
            setSelectedTabId(tab.getId());
    }
    
    /**
     * Selects the first online tab. With no online tabs the selection stays as it was, and that
     * tab, possibly null, is returned.
     */
    public synchronized MainViewTabModel updateFirstSelectedTab(){
        MainViewTabModel[] onlineTabs = getAllOnlineTabs();
        if ( onlineTabs != null && onlineTabs.length > 0 )
            setSelectedTab(onlineTabs[0]);
               
        return getSelectedTab();
    }
    public synchronized  MainViewTabModel[] getAllTabs() {
        ArrayList result = new ArrayList();
        result.addAll(onlineTabs);
        result.addAll(offlineTabs);
        return (MainViewTabModel[])result.toArray(new MainViewTabModel[result.size()]);
    }
    public synchronized MainViewTabModel[] getAllOnlineTabs() {
        return (MainViewTabModel[])onlineTabs.toArray(new MainViewTabModel[onlineTabs.size()]);
    }


    public MainViewTabModel[] getAllOfflineTabs() {
        return (MainViewTabModel[])offlineTabs.toArray(new MainViewTabModel[offlineTabs.size()]);
    }
    public String getSelectedTabId() {
        return selectedTabId;
    }
    public void setSelectedTabId(String selectedTabId) {
        this.selectedTabId = selectedTabId;
    }

    public void addTab(MainViewTabModel tab ){        
        addOnlineTab(tab);
    }
    
	public void addOnlineTab(MainViewTabModel tab ){        
	    addOnlineTab(tab, -1);
	}
    
	
	/**
	 * An index of -1 appends; any other index inserts and shifts later tabs. A tab added while
	 * nothing is selected becomes selected and is marked used. Eviction then runs, and can drop
	 * the new tab itself if its lastUsed is older than that of maxTabs other tabs.
	 */
	public synchronized void addOnlineTab(MainViewTabModel tab, int index){   
		if ( tab == null ) return ;
		if ( index == -1 )
			onlineTabs.add(tab);
		else
			onlineTabs.add(index,tab);
		
	    idsToTabs.put(tab.getId(), tab);
	    if ( selectedTabId==null || selectedTabId.length()==0) {
	        setSelectedTabId(tab.getId());
	        tab.updateUseStatus();
	    }
	        
	    removeOldTabs();
	}   
	
	/**
	 * Replaces the tab at the index rather than inserting. The replaced tab leaves the list but
	 * keeps its id in idsToTabs, which showTab removes itself beforehand.
	 */
	public void setOnlineTab(MainViewTabModel tab, int index){        
		if ( index == -1 )
			onlineTabs.add(tab);
		else
			onlineTabs.set(index,tab);
		
	    idsToTabs.put(tab.getId(), tab);
	    if ( selectedTabId==null || selectedTabId.length()==0) {
	        setSelectedTabId(tab.getId());
	        tab.updateUseStatus();
	    }
	        
	    removeOldTabs();
	}    

    public void removeOldTabs() {
        // Example: maxTabs 3 with 5 online tabs sorts them newest first, then removes and disposes
        // the two at positions 3 and 4.
        if ( maxTabs > 1 && onlineTabs.size() > maxTabs ){
            
            MainViewTabModel[] tabs = (MainViewTabModel[])onlineTabs.toArray(new MainViewTabModel[onlineTabs.size()]);
            if ( tabs.length > 1){
                Arrays.sort(tabs,tabsDateComp);
                
                for (int i=maxTabs;i<tabs.length;i++) {
                    removeTab(tabs[i]);
                    tabs[i].dispose();
                }
            }            
        }
    }
    
    /**
     * Each tab's failure is caught so the rest are still disposed; it is logged only when debug
     * logging is on.
     */
    public void dispose(){
       MainViewTabModel[] tabs = getAllTabs();
       if ( tabs != null ) {
           for (int i=0;i<tabs.length;i++) {
               try{
                   removeTab(tabs[i]);
                   tabs[i].dispose();
               }catch (Throwable t) {
                   if (log.isDebugEnabled() ){
                       log.error("Failed to dispose tab " + tabs[i].displayName,t);
                   }
               }
           }
       }
    }
    
    
    public int getOnlineTabsCount(){
        return onlineTabs.size();
    }
    public MainViewTabModel getOnlineTabAt(int index){
        if ( index >= 0 && index < getOnlineTabsCount()){
            return (MainViewTabModel)onlineTabs.get(index);
        }else 
            return null;
    }

    public int getOnlineTabIndexByDataId(String dataId){
        MainViewTabModel[] tabs = getAllOnlineTabs();
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != null && tabs[i].getDataId() != null && tabs[i].getDataId().equals(dataId)) {
                return i;
            }
        }
        return -1;
    }
    
    public MainViewTabModel getOnlineTabByDataId(String dataId){
        int index = getOnlineTabIndexByDataId(dataId);
        if ( index >= 0 )
            return getOnlineTabAt(index);
        else
            return null;
    }    

    public MainViewTabModel getTabById(String id){
        return (MainViewTabModel)idsToTabs.get(id);
    }    

    /**
     * Removes the tab only from the online list and the id map. It neither disposes it nor clears
     * selectedTabId, so a removed selected tab makes getSelectedTab return null.
     */
    public synchronized void removeTab(MainViewTabModel tab){
        if ( tab == null) return ;
        
        onlineTabs.remove(tab);
        idsToTabs.remove(tab.getId());
    }

    /**
     * A tab not already online is appended at the end through addOnlineTab, not placed at the
     * front.
     */
    public synchronized void moveTabToFirst(MainViewTabModel tab) {
        if ( tab == null )return ;
        int index = onlineTabs.indexOf(tab);
        
        if ( index == -1 )
            addOnlineTab(tab);
        else {
            if ( index > 0){
                onlineTabs.remove(index);
                onlineTabs.add(0,tab);;
            }
        }
        
        
    }

    /**
     * Unless makeNew is set, an open tab with the same data id is moved to the front and, with
     * override, replaced by the new tab. The returned tab is always selected.
     */
    public synchronized MainViewTabModel showTab(MainViewTabModel tab, boolean makeNew, boolean override) {
        if ( tab == null )
            return null;
        
        MainViewTabModel result = tab;
        tab.setUserContext(userContext);
        
        if ( !makeNew ){
            result = getOnlineTabByDataId(tab.getDataId());
            if ( result != null ) {
                moveTabToFirst(result);
                // The found tab has just been moved to index 0, so setOnlineTab at 0 puts the new
                // tab in its place. The old id is dropped from the map first, and the old tab is
                // disposed afterwards.
                if ( override && result != tab ){
                	idsToTabs.remove(result.getId());
                	setOnlineTab(tab, 0);    
                	result.dispose();
                	result = tab;
                }
            } else{
                result = tab;
                addOnlineTab(tab,0);
            }
        } else {
            addOnlineTab(tab,0);
        }
        setSelectedTab(result);
        // Refreshing lastUsed keeps the shown tab at the front of the eviction order.
        result.updateUseStatus();
        
        return result;
    }
    public UserContext getUserContext() {
        return userContext;
    }
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }
    public int getMaxTabs() {
        return maxTabs;
    }
    public void setMaxTabs(int maxTabs) {
        this.maxTabs = maxTabs;
    }
    /**
     * Loops over a snapshot so tabs can be removed mid-loop; any tab whose verify returns false is
     * removed and disposed.
     */
    public void verify() {
        MainViewTabModel[] tabs  = (MainViewTabModel[])onlineTabs.toArray(new MainViewTabModel[onlineTabs.size()]);
        for (int i=0;i<tabs.length;i++) {
            if ( !tabs[i].verify() ){
                removeTab(tabs[i]);
                tabs[i].dispose();
            }
        }
    }       
}
