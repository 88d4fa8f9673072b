package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

import java.util.List;

/**
 * Request body for changing the state of data forwarders: the forwarders' ids and the name of the
 * new state.
 */
public class ChangeStateInput {
    protected List<String> ids;
    protected String state;

    public List<String> getIds() {
	return ids;
    }
    public void setIds(List<String> ids) {
	this.ids = ids;
    }
    public String getState() {
	return state;
    }
    public void setState(String state) {
	this.state = state;
    }

}
