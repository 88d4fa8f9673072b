/*
 * Builds data-flow components that wrap a data forwarder. Each createDataFlowComponent call asks
 * the supplied DataForwarderFactory for a new forwarder from the given configuration, then wraps
 * it in a DataFlowDataForwardComponent named after this factory. With no forwarder factory it
 * returns null instead.
 */
package zalmerio.eye.data.dataflow.factories;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentFactory;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarderFactory;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.impl.forwarders.DataFlowDataForwardComponent;

public class ZalmeRioDataForwarderDataFlowComponentFactory implements DataFlowComponentFactory {

    protected final Logger log = Logger.getLogger(this.getClass());

    protected DataForwarderFactory dataForwarderFactory = null;
    protected String name = null;

    public ZalmeRioDataForwarderDataFlowComponentFactory(String name, DataForwarderFactory dataForwarderFactory) {
        this.dataForwarderFactory = dataForwarderFactory;
        this.name = name;
    }

    @Override
    public DataFlowComponent createDataFlowComponent(JSONObject conf) {
        if(dataForwarderFactory == null) {
            return null;
        }
        
        // conf goes unchanged to the forwarder factory, and the forwarder it returns is wrapped as
        // returned, so every component gets its own forwarder.
        DataForwarder dataForwarder = dataForwarderFactory.createDataForwarder(conf);
        
        DataFlowDataForwardComponent dataFlowDataForwardComponent = new DataFlowDataForwardComponent(name, dataForwarder);

        return dataFlowDataForwardComponent;
    }

    @Override
    public String getName() {
        return name;
    }
}
