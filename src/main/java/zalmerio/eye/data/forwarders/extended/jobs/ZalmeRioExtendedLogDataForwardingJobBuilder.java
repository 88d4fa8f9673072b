/*
 * Builds a single queue job that forwards one log through one extended forwarder. It checks that
 * the log id is given, that the log exists and that the forwarder exists, then works out a display
 * name and fills the job details with the log's identifiers. It packs an
 * ExtendedDataForwarderExecuterRequest holding the log id, forwarder id, reload flag and the
 * forwarder's output protocols into the details' extra data, and names
 * ExtendedDataForwarderJobExecuter as the executer class. logId and extendedDataForwardingId must
 * be set before createZalmeRioQueueJob is called.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioExtendedLogDataForwardingJobBuilder extends ZalmeRioJobBuilder {

    protected String logId = null;
    protected String extendedDataForwardingId;
    /**
     * Copied into the request; false unless the caller sets it.
     */
    protected boolean forceReload = false;

    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {

        if (logId == null || logId.length() == 0) {
            throw new IllegalArgumentException("No log id was supplied");
        }

        //LogInfo
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
        // A log id that is given but unknown is also rejected with IllegalArgumentException.
        if (logInfo == null) {
            throw new IllegalArgumentException("Log doesn't exists for id " + logId);
        }

        // Unlike logId, this id is not checked for null or empty here; the build only fails if the
        // lookup returns no forwarder.
        ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(extendedDataForwardingId);
        if (extendedForwarder == null) {
            throw new IllegalArgumentException("ExtendedForwarder doesn't exist for id " + extendedDataForwardingId);
        }

        //build basic
        String name = logInfo.getLbmName();
        String pathToRoot = logInfo.getPathToRoot();
        // The path to root wins over the LBM name when it is non-empty; for example a path "a/b"
        // replaces the name in both the long and the short job name.
        if (pathToRoot != null && pathToRoot.length() > 0) {
            name = pathToRoot;
        }

        // Example: log "L1" with forwarder "f7" gives the key "dataForwarding_L1_f7", so there is
        // one key per pair of log and forwarder.
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataForwarding" + "_" + logId + "_" + extendedDataForwardingId,
                "dataForwarding", "Data forwarding: " + extendedForwarder.getName() + " (" + extendedDataForwardingId + ") for log " + name +
                " (" + logId +")");

        details.setShortJobName(name);
        details.setObjectId(logId);
        details.setObjectType("Log");
        // Inherited helper that adds further log-related fields to the details.
        updateDetailsWithLog(details, logId);


        // extra data
        ExtendedDataForwarderExecuterRequest request = new ExtendedDataForwarderExecuterRequest();
        request.setLogId(logId);
        request.setExternalDataForwarderId(extendedDataForwardingId);
        request.setForceReload(forceReload);

        List<DataForwarderWrapper> forwarderProtocols = new ArrayList<>();
        // With no outputs the request still gets an empty list rather than null.
        if (extendedForwarder.getOutputs() != null) {


           forwarderProtocols = extendedForwarder.getOutputs().stream().map(output -> {
                // Each output is cast without a check, so an output of any other type makes the
                // build fail with ClassCastException.
                ExtendedDataForwarderOutputDataForwarderWrapper dataForwarderOutput = (ExtendedDataForwarderOutputDataForwarderWrapper) output;
                DataForwarderWrapper dataForwarderWrapper = dataForwarderOutput.getDataForwarderWrapper();
                return dataForwarderWrapper;
            }).collect(Collectors.toList());
        }
        request.setProtocols(forwarderProtocols);

        // The request travels inside the job details under the key "request", so code that reads
        // it back depends on this exact key.
        details.setExtraData("request", request);

        details.setExecuterClass(ExtendedDataForwarderJobExecuter.class.getName());
        // When this builder is called from the multi-job builder, this is the group job's id,
        // which nests the job under it.
        details.setGroupJobId(getGroupId());
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);

        updateJobDefaults(job);

        return job;

    }


    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }


    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getExtendedDataForwardingId() {
        return extendedDataForwardingId;
    }

    public void setExtendedDataForwardingId(String extendedDataForwardingId) {
        this.extendedDataForwardingId = extendedDataForwardingId;
    }
}
