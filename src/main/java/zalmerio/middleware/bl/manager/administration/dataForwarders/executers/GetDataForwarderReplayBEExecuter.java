/*
 * Prepares the replay form input for an existing data forwarder. It loads the forwarder by id and
 * converts it to the middleware model. It then fills the replay form from the handler with the
 * forwarder's enabled outputs, its sources, its source query when it has one, and a name stamped
 * with the current time.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwarderFormInput;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class GetDataForwarderReplayBEExecuter extends BEExecuter{

    protected String forwarderId;

    public GetDataForwarderReplayBEExecuter(String forwarderId) {
        this.forwarderId = forwarderId;
    }

    @Override
    public Object executeProcess() throws Exception{
        DataForwarderHandler handler = new DataForwarderHandler(getUserData());
        ExtendedDataForwarder dataForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(forwarderId);
        DataForwardingModel dataForwardingModel = handler.convertToMiddleware(dataForwarder);
        List<Object> outputs = dataForwardingModel.getForwarders();
        DataForwarderFormInput replayFormDataForwarder = handler.getReplayFormDataForwarder();
        List<Object> targets = new ArrayList<>();
        // Only enabled outputs become replay targets, and every output must be a ForwarderModel
        // for the cast to work. With no outputs or none enabled, targets stays an empty list
        // rather than null.
        if (CollectionUtils.isNotEmpty(outputs)) {
            for (Object target : outputs) {
                boolean enabled = ((ForwarderModel) target).isEnabled();
                if (enabled) {
                    targets.add(target);
                }
            }
        }
        // An empty query leaves whatever source query the replay form already held.
        if (StringUtil.isNotEmpty(dataForwardingModel.getLogsSourcesQuery())) {
            replayFormDataForwarder.setSourceQuery(dataForwardingModel.getLogsSourcesQuery());
        }
        replayFormDataForwarder.setAdHocName("Replay (started at: " + DateUtil.formatDate(new Date().getTime()) + ")");
        // Points the replay at its source forwarder; in the tree view a forwarder with a template
        // id is listed under the forwarder of that id.
        replayFormDataForwarder.setTemplateId(forwarderId);
        replayFormDataForwarder.setTargets(targets);
        replayFormDataForwarder.setSelectSources(dataForwardingModel.getFoldersAndLogsIds());
        return replayFormDataForwarder;
    }
}
