/*
 * Base for aggregation functions that keep a map of named parameters, replaced whole by setParams
 * or emptied by reset, and read by subclasses through a typed lookup.
 */
package zalmerio.eye.graph.aggregation;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.util.StringUtil;

public abstract class GraphAggregationFunction {

    protected Map<String, Object> params;
    protected Logger log = Logger.getLogger(this.getClass());

    public GraphAggregationFunction() {
        params = new HashMap<String, Object>();
    }

    public void reset() {
        params = new HashMap<String, Object>();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Returns the stored value only if it is an instance of the default's class, so default 5 with
     * a stored "7" gives 5. defaultValue must be non-null.
     */
    protected <T> T getParamOrDefault(String paramKey, T defaultValue) {
        T result = defaultValue;
        if ((params != null) && StringUtil.isNotEmpty(paramKey)) {
            Object obj = params.get(paramKey);
            if (defaultValue.getClass().isInstance(obj)) {
                result = (T)obj;
            }
        }
        return result;
    }

}
