package zalmerio.middleware.bl.commons;

import java.io.Serializable;

/**
 * Tracks how far a load may still go by counting depth and height down as it descends.
 */
public class LoadingQuery implements Serializable, Cloneable {

    private static final long serialVersionUID = 5733043818945017175L;

    private int depth;
    
    private int height;

    private String textFilter;

    private FilterStrategy strategy;

    private Object request;



    public LoadingQuery(int depth, int height){
        this.depth = depth;
        this.height = height;
    }

    public LoadingQuery(){
        
    }


    /**
     * Moving forward one step lowers both depth and height by one; for example, depth 3 and height
     * 2 become 2 and 1.
     */
    public LoadingQuery stepForward(){
        return stepForward(1);
    }

    /**
     * Mutates and returns this instance rather than a copy, so callers that share the query see
     * the change.
     */
    public LoadingQuery stepForward(int steps){
        height-=steps;
        depth-=steps;
        return this;
    }

    public LoadingQuery stepBackward(){
        return stepBackward(1);
    }


    /**
     * Undoes stepForward by the same count; for example, stepForward(2) followed by
     * stepBackward(2) restores the original values.
     */
    public LoadingQuery stepBackward(int steps){
        height+=steps;
        depth+=steps;
        return this;
    }

    /**
     * Lowers this query's own depth before copying it, so both this query and the returned one
     * hold the reduced depth. The text filter, strategy and request are not carried over.
     */
    public LoadingQuery stepIntoDepth(){
        LoadingQuery query = new LoadingQuery();
        query.setDepth(--depth);
        query.setHeight(height);
        return query;
    }

    /**
     * Lowers height in place; setting depth to itself leaves it unchanged.
     */
    public LoadingQuery stepIntoHeight(){
        setDepth(depth);
        setHeight(--height);
        return this;
    }

    /**
     * @param depth the depth to set
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @param textFilter the textFilter to set
     */
    public void setTextFilter(String textFilter) {
        this.textFilter = textFilter;
    }

    /**
     * @param strategy the strategy to set
     */
    public void setStrategy(FilterStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * @param request the request to set
     */
    public void setRequest(Object request) {
        this.request = request;
    }

    /**
     * @return the depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the textFilter
     */
    public String getTextFilter() {
        return textFilter;
    }

    /**
     * @return the strategy
     */
    public FilterStrategy getStrategy() {
        return strategy;
    }

    /**
     * @return the request
     */
    public Object getRequest() {
        return request;
    }
}
