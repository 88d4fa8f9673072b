/*
 * Collects the log records of a consumer run into a handler and writes the handler's summary as
 * JSON through a file forwarder. init resolves the output directory as datastream/<key> under the
 * repository's current path. run builds the handler and forwarder lazily on the first non-empty
 * batch and feeds every record to the handler. postRun serializes the handler's wrapper, forwards
 * it as one message and closes the forwarder. The expected call order is init, any number of run
 * calls, then postRun; when the directory cannot be resolved or created, every run reports failure
 * and postRun forwards nothing.
 */
package zalmerio.eye.data.consumers.impl.datastreams.writer;

import java.io.File;
import java.util.List;

import zalmerio.eye.data.consumers.DataConsumerRunner;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.consumers.impl.datastreams.common.LogDataStreamConsumerInfo;
import zalmerio.eye.data.consumers.impl.datastreams.handlers.LogDataStreamHandler;
import zalmerio.eye.data.consumers.impl.datastreams.handlers.LogDataStreamSimpleHandler;
import zalmerio.eye.data.consumers.impl.datastreams.pojo.LogDataStreamWrapper;
import zalmerio.eye.data.consumers.repository.DataConsumerRepository;
import zalmerio.eye.data.consumers.requests.DataConsumerInitRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerPostRunRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerRunRequest;
import zalmerio.eye.data.consumers.responses.DataConsumerResponse;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class LogDataStreamConsumerRunner extends DataConsumerRunner {
    /**
     * Null until init succeeds; run treats null as "cannot write" and returns an unsuccessful
     * response.
     */
    protected File outputRep = null;
    protected LogDataStreamHandler handler = null;
    protected FileDataForwarder dataForwarder = null;

    @Override
    public void init(DataConsumerInitRequest dataConsumerInitRequest) throws DataConsumerException {
        super.init(dataConsumerInitRequest);

        // Used when there is no info or its key is empty, so the directory name is never blank.
        String key = "default";
        LogDataStreamConsumerInfo info = (LogDataStreamConsumerInfo) getInfo();

        if (info != null && StringUtil.isNotEmpty(info.getKey())) {
            key = info.getKey();
        }

        DataConsumerRepository globalRepository = dataConsumerInitRequest.getRepository();
        // Without a repository or a current path, outputRep stays null and the runner does
        // nothing.
        if (globalRepository != null) {
            File parentRep = globalRepository.getConsumerCurrentPath();
            if (parentRep != null) {
                // For key "web" and current path /data/c1/seg_2 this gives
                // /data/c1/seg_2/datastream/web; an existing directory is reused as is.
                outputRep = new File(parentRep, "datastream/" + key);
                if (!outputRep.exists()) {
                    boolean result = outputRep.mkdirs();
                    if (!result) {
                        log.error("Failed to create datatream repository " + outputRep);
                        outputRep = null;
                    }
                }
            }
        }
    }


    @Override
    public DataConsumerResponse run(DataConsumerRunRequest dataConsumerRunRequest) throws DataConsumerException {
        DataConsumerResponse response = new DataConsumerResponse();
        if (outputRep != null) {
            List<LogRecord> records = dataConsumerRunRequest.getRecords();
            if (records != null) {
                // The count is reported even for an empty list, while the handler is only touched
                // when there are records.
                response.setNumOfEvents(records.size());
                if (!records.isEmpty()) {

                    // Created once and then kept, so records from every run call reach the same
                    // handler, and processInit never runs if no run sees records.
                    if (handler == null)
                        processInit();

                    for (LogRecord record : records) {
                        handler.processEvent(record);
                    }

                }
            }

            response.setSuccessful(true);
        } else {
            response.setSuccessful(false);
        }

        return response;
    }

    /**
     * Requires outputRep to be non-null, which run checks before calling it.
     */
    protected void processInit() {
        handler = new LogDataStreamSimpleHandler();
        handler.setLogId(getLogId());
        handler.setConsumerInfo((LogDataStreamConsumerInfo) getInfo());

        dataForwarder = new FileDataForwarder();
        dataForwarder.setDirectory(outputRep.getAbsolutePath());
        dataForwarder.setUseMessagesQueue(false);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. one rotation per day.
        dataForwarder.setFileRotationInterval(1000 * 60 * 60 * 24);
        dataForwarder.init();
    }


    @Override
    public DataConsumerResponse postRun(DataConsumerPostRunRequest dataConsumerPostRunRequest) throws DataConsumerException {
        DataConsumerResponse response = new DataConsumerResponse();

        // handler is null when no run ever saw a record, and then nothing is forwarded; when it is
        // set, dataForwarder was set by the same processInit call.
        if (handler != null) {
            LogDataStreamWrapper wrapper = handler.getWrapper();
            if (wrapper != null) {
                String result = JSONUtil.stringify(wrapper, false);

                System.out.println(JSONUtil.stringify(wrapper, true));

                ZalmerioDataMessage msg = new ZalmerioDataMessage(0, "datastream", System.currentTimeMillis(), result);
                msg.setMessage(result);

                dataForwarder.forwardData(msg);
            }
        }

        // Success is reported whether or not anything was forwarded, and the forwarder is closed
        // in both cases.
        response.setSuccessful(true);

        dispose();
        return response;
    }

    protected void dispose() {
        if (dataForwarder != null) {
            dataForwarder.close();
        }
    }


}
