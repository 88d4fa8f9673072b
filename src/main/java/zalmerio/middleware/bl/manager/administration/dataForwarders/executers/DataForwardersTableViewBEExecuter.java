/*
 * Supplies the flat list of data forwarders for a table view, fetched from DataForwarderHandler
 * with getDataForwarders(true).
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;

public class DataForwardersTableViewBEExecuter extends ListViewBEExecuter {

    private boolean detailed;

    @Override
    protected List<Object> getListModel() throws Exception {
        DataForwarderHandler handler = new DataForwarderHandler(getUserData());
        List<DataForwardingModel> dataForwardersListWithoutChildren = handler.getDataForwarders(true);
        // Copied into a List<Object> because a List<DataForwardingModel> cannot be returned where
        // List<Object> is declared; the copy holds the same model objects.
        return new ArrayList<Object>(dataForwardersListWithoutChildren);
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

}
