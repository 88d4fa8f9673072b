/*
 * Holds the maskers found for a log so they can be cached; the array is transient, so a serialized
 * copy comes back with null transformers, which maskData treats as none.
 */
package zalmerio.eye.data.dataflow.impl.transformers.mask;

import java.io.Serializable;

import zalmerio.eye.data.util.transformers.MaskerDataTransformer;

public class DataFlowRecordMaskTransformerInfo implements Serializable{
    private static final long serialVersionUID = 5965603925202916052L;

    protected transient MaskerDataTransformer[] transformers;

    public MaskerDataTransformer[] getTransformers() {
        return transformers;
    }

    public void setTransformers(MaskerDataTransformer[] transformers) {
        this.transformers = transformers;
    }
}
