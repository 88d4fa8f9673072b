/*
 * Decides whether a data-flow event has to be copied and builds the copy. isCloneNeeded walks
 * every component tree of a flow through shouldClone and checkShouldClone, which share one
 * ShouldSkipCloningWrapper collecting two flags across the whole walk. cloneEvent deep-copies only
 * the parts a request flags and leaves the rest shared with the original. Boolean properties, read
 * from Configuration on each call, can turn these savings off.
 */
package zalmerio.eye.data.dataflow.impl.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentType;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.AbstractDataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowCloneUtil;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;

public class DefaultDataFlowEventCloner extends AbstractDataFlowEventCloner {
    
    public DataFlowComponentCloneResponse cloneEvent(DataFlowComponentCloneRequest request) {
        // With dataflow.optimizeEventCloning false, the request's flags are ignored and the whole
        // event is deep-copied.
        if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.optimizeEventCloning", true)) {
            return new DataFlowComponentCloneResponse(request.getOrigEvent(), (DataFlowEvent)DataFlowCloneUtil.cloneObj(request.getOrigEvent()));
        }
        
        DataFlowEvent origEvent = request.getOrigEvent();
        
        boolean cloneMeta = request.isCloneMeta();
        
        boolean cloneOrigData = request.isCloneOrigData();
        
        boolean cloneEventData = request.isCloneEventData();
        
        boolean cloneResult = request.isCloneResult();
        
        boolean cloneEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.cloneEnabled", true);
        
        // When cloning is disabled or nothing is requested, the original fills both halves of the
        // response, so no copy is made and later changes reach the caller's event.
        if(!cloneEnabled || (!cloneMeta && !cloneOrigData && !cloneEventData && !cloneResult)) {
            return new DataFlowComponentCloneResponse(origEvent, origEvent);
        }
        
        DataFlowEvent clonedEvent = null;
        try {
            // The clone's meta and result are replaced below. If clone() is unsupported, a default
            // event from DataFlowUtil is filled in the same way instead.
            clonedEvent = (DataFlowEvent)origEvent.clone();
        } catch (CloneNotSupportedException e) {
            clonedEvent = DataFlowUtil.getDefaultDataFlowEvent();
        }
        
        // Without cloneMeta the copy points at the original's meta, so edits made through either
        // event show in both.
        JSONObject clonedMeta = origEvent.getMeta();
        
        if(cloneMeta) {
            clonedMeta = (JSONObject)DataFlowCloneUtil.cloneObj(clonedMeta);
        }
        
        clonedEvent.setMeta(clonedMeta);
        
        // Without either data flag, the copy keeps the data object clone() gave it. When a flag is
        // set, a null data object becomes an empty one.
        if(cloneEventData || cloneOrigData) {
            JSONObject clonedData = clonedEvent.getData();
            if(clonedData == null) {
                clonedData = new JSONObject();
            } else {
                // cloneOrigData takes precedence and deep-copies the whole data object. With only
                // cloneEventData, a new object holds the extractor's origData by reference and a
                // deep copy of eventData, under those two keys; other keys of the data are not
                // carried over.
                if(cloneOrigData) {
                    clonedData = (JSONObject)DataFlowCloneUtil.cloneObj(clonedData);
                } else {
                    clonedData = new JSONObject();
                    DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
                    
                    JSONObject origData = dataExtractor.getOrigData(origEvent);
                    clonedData.put("origData", origData);
                    
                    JSONObject eventData = dataExtractor.getEventData(origEvent);
                    JSONObject clonedEventData = (JSONObject)DataFlowCloneUtil.cloneObj(eventData);
                    clonedData.put("eventData", clonedEventData);
                }
            }
            clonedEvent.setData(clonedData);
        }
        
        Object clonedResult = origEvent.getResult();
        if(cloneResult) {
            clonedResult = DataFlowCloneUtil.cloneObj(clonedResult);
        }
        clonedEvent.setResult(clonedResult);
        
        return new DataFlowComponentCloneResponse(origEvent, clonedEvent);
    }
    
    public boolean isCloneNeeded(DataFlow dataFlow) {
        // With dataflow.checkIfCloneIsNeeded false, every flow counts as needing a copy.
        if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.checkIfCloneIsNeeded", true)) {
            return shouldClone(dataFlow);
        } else {
            return true;
        }
    }
    
    /**
     * True once the walk has seen a branch and a transform component anywhere, not necessarily on
     * one path. Two top-level trees preset the branch flag, so the first transform in either tree
     * returns true. A single chain with a transform but no node with two or more children returns
     * false, as does a null flow or one without trees.
     */
    protected boolean shouldClone(DataFlow dataFlow) {
        if(dataFlow == null) {
            return false;
        } else {
            List<DataFlowTreeComponent> flowTreeComponents = dataFlow.getFlowTreeComponents();
            if(flowTreeComponents == null || flowTreeComponents.isEmpty()) {
                return false;
            } else {
                boolean hasMoreThanOne = (flowTreeComponents.size() > 1);
                
                ShouldSkipCloningWrapper wrapper = new ShouldSkipCloningWrapper(hasMoreThanOne);
                
                for(DataFlowTreeComponent flowTreeComponent : flowTreeComponents) {
                    checkShouldClone(flowTreeComponent, wrapper);
                    if(wrapper.shouldClone()) {
                        return true;
                    }
                }
                
                return false;
            }
        }
    }
    
    /**
     * Depth-first: a node's component is checked before its children, a node without a component
     * is still descended into, and each step returns as soon as the wrapper says to clone. Flags
     * are only ORed in, so they never reset during a walk.
     */
    protected void checkShouldClone(DataFlowTreeComponent flowTreeComponent, ShouldSkipCloningWrapper wrapper) {
        DataFlowComponent dataFlowComponent = flowTreeComponent.getDataFlowComponent();
        if(dataFlowComponent != null) {
            wrapper.hasTransformComponent |= (dataFlowComponent.getType() == DataFlowComponentType.transform);
            if(wrapper.shouldClone()) {
                return;
            }
        }
        List<DataFlowTreeComponent> childDataFlowTreeComponents = flowTreeComponent.getChildDataFlowTreeComponents();
        if(childDataFlowTreeComponents != null) {
            wrapper.hasMoreThanOneChild |= (childDataFlowTreeComponents.size() > 1);
            if(wrapper.shouldClone()) {
                return;
            } else {
                for(DataFlowTreeComponent childDataFlowTreeComponent : childDataFlowTreeComponents) {
                    checkShouldClone(childDataFlowTreeComponent, wrapper);
                    if(wrapper.shouldClone()) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Holds the accumulated state of the walk. shouldClone() true means cloning is needed.
     */
    protected static class ShouldSkipCloningWrapper {
        /**
         * Preset from whether there is more than one top-level tree, then set by any node with
         * more than one child.
         */
        boolean hasMoreThanOneChild = false;
        boolean hasTransformComponent = false;
        
        public ShouldSkipCloningWrapper(boolean hasMoreThanOneChild) {
            this.hasMoreThanOneChild = hasMoreThanOneChild;
        }
        
        boolean shouldClone() {
            return hasMoreThanOneChild && hasTransformComponent;
        }
    }
}
