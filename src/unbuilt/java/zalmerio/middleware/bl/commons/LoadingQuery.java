/*
 * Carries depth and height counters, a text filter, a FilterStrategy and an arbitrary request
 * object through recursive model loading. stepForward and stepBackward shift both counters on this
 * same instance and return it for chaining. stepIntoDepth returns a new query, and stepIntoHeight
 * works in place.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

/**
 * The purpose of the query is to indicate the required depth and height of the model, a feature that is very useful for
 * recursive model building.
 */
public class LoadingQuery implements Serializable, Cloneable {

    private static final long serialVersionUID = 5733043818945017175L;

    private int depth;
    private int height;
    private String textFilter;

    private FilterStrategy strategy;
    private Object request;

    public LoadingQuery(int depth, int height) {
        this.depth = depth;
        this.height = height;
    }

    /**
     * Leaves depth and height at 0 and every reference field null.
     */
    public LoadingQuery() {
    }

    public Object getRequest() {
        return request;
    }

    public void setRequest(Object request) {
        this.request = request;
    }

    public LoadingQuery stepForward() {
        return stepForward(1);
    }

    /**
     * Neither counter has a floor, so both can go negative. Example: depth 2, height 3,
     * stepForward(2) gives depth 0, height 1.
     */
    public LoadingQuery stepForward(int steps) {
        height -= steps;
        depth -= steps;
        return this;
    }

    public LoadingQuery stepBackward() {
        return stepBackward(1);
    }

    public LoadingQuery stepBackward(int steps) {
        height += steps;
        depth += steps;
        return this;
    }

    public LoadingQuery stepIntoDepth() {
        LoadingQuery query = new LoadingQuery();
        // The pre-decrement also lowers this query's depth: with depth 3, both queries end at 2.
        // The copy does not carry over textFilter, strategy or request.
        query.setDepth(--depth);
        query.setHeight(height);
        return query;
    }

    public LoadingQuery stepIntoHeight() {
        setDepth(depth);
        // Lowers height on this instance and returns it, rather than returning a copy.
        setHeight(--height);
        return this;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTextFilter() {
        return textFilter;
    }

    public void setTextFilter(String textFilter) {
        this.textFilter = textFilter;
    }

    public FilterStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(FilterStrategy strategy) {
        this.strategy = strategy;
    }
}
