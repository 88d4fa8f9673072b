/*
 * Serializable request that bundles a log id, a data flow, a collection of forwarder wrappers and
 * a meta directory name. dataflow and protocols are transient, so only logId and metaDirName
 * survive Java serialization. After deserialization the other two are null and must be set again.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

import java.io.Serializable;
import java.util.Collection;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;

public class ExtendedDataForwarderExecuterRequest implements Serializable {

    /**
     * Fixed so that serialized forms stay readable while the class remains compatible.
     */
    private static final long serialVersionUID = 8306712741489020720L;

    protected String logId;

    protected transient DataFlow dataflow;

    protected transient Collection<DataForwarderWrapper> protocols;

    protected String metaDirName;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public DataFlow getDataflow() {
        return dataflow;
    }

    public void setDataflow(DataFlow dataflow) {
        this.dataflow = dataflow;
    }

    public Collection<DataForwarderWrapper> getProtocols() {
        return protocols;
    }

    public void setProtocols(Collection<DataForwarderWrapper> protocols) {
        this.protocols = protocols;
    }

    public String getMetaDirName() {
        return metaDirName;
    }

    public void setMetaDirName(String metaDirName) {
        this.metaDirName = metaDirName;
    }

}
