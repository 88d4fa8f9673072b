package zalmerio.middleware.bl.search.executers.trix.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

import zalmerio.middleware.bl.search.executers.trix.enums.State;

/**
 * Answer of a search panel to the UI: the panel data, the state of the search behind it, the
 * time the data was last updated (-1 when unknown) and an error message when the state is ERROR.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UIResponse<T> {

    protected T data;
    protected State state;
    protected String error;
    protected long lastUpdate = -1;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
