/*
 * Gives the list view every data forwarder from a DataForwarderHandler built from the caller's
 * user data. The handler's result goes through the inherited convert with a fresh Object as its
 * second argument.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;

public class DataForwardersViewBEExecuter extends ListViewBEExecuter {
    private String filterType = null;

    private boolean detailed;

    @Override
    protected List<Object> getListModel() throws Exception {
	
	// A new handler is built on each call, so it always uses the current user data.
	DataForwarderHandler handler = new DataForwarderHandler(getUserData());
	// All forwarders, ad hoc ones included; the handler returns each in full.
	return convert(handler.getDataForwarders(false), new Object());
    }

    public void setFilterType(String filterType) {
	this.filterType = filterType;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

}
