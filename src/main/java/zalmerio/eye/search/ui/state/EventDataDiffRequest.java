/*
 * Abstract holder of the inputs shared by event data diff requests: a wrapped event, a base
 * directory, an index with a total size, and an embedded flag. It only stores values and checks
 * none. Until they are set, the ints read 0, the flag reads false and the references read null.
 */
package zalmerio.eye.search.ui.state;

import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;

public abstract class EventDataDiffRequest {

    private UISearchDataModelEventWrapper eventWrapper; 
    private String baseDirectory;
    /**
     * No check ties index to totalSize, and either may be negative.
     */
    private int index;
    private int totalSize;
    private boolean embeded;
    
    public EventDataDiffRequest(){
    }

    
    public UISearchDataModelEventWrapper getEventWrapper(){
        return eventWrapper;
    }
    public void setEventWrapper(UISearchDataModelEventWrapper eventWrapper){
        this.eventWrapper = eventWrapper;
    }
    public String getBaseDirectory(){
        return baseDirectory;
    }
    public void setBaseDirectory(String baseDirectory){
        this.baseDirectory = baseDirectory;
    }
    public int getIndex(){
        return index;
    }
    public void setIndex(int index){
        this.index = index;
    }
    public int getTotalSize(){
        return totalSize;
    }
    public void setTotalSize(int totalSize){
        this.totalSize = totalSize;
    }
    public boolean isEmbeded(){
        return embeded;
    }
    public void setEmbeded(boolean embeded){
        this.embeded = embeded;
    }
}
