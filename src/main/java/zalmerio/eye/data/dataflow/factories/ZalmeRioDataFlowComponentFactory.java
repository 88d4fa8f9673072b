/*
 * Creates data-flow components by reflection: the constructor resolves a class by name once, and
 * each createDataFlowComponent call builds a fresh instance through its no-argument constructor.
 * Failures never propagate out of this class; both methods swallow them.
 */
package zalmerio.eye.data.dataflow.factories;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentFactory;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ZalmeRioDataFlowComponentFactory implements DataFlowComponentFactory {

    protected String name;
    protected String className;
    protected Class<DataFlowComponent> clazz;
    protected final Logger log = Logger.getLogger(this.getClass());

    @SuppressWarnings("unchecked")
    public ZalmeRioDataFlowComponentFactory(String name, String className) {
        this.name = name;
        this.className = className;
        try {
            // The class is resolved through the current thread's context class loader at
            // construction time; on failure the error is logged and clazz stays null.
            this.clazz = (Class<DataFlowComponent>) Thread.currentThread().getContextClassLoader().loadClass(className);
        } catch (Throwable t) {
            log.error("Could not initialize data flow component, name = " + name + " className = " + className, t);
        }
    }

    @Override
    public DataFlowComponent createDataFlowComponent(JSONObject conf) {
        DataFlowComponent dataFlowComponent = null;
        try {
            // conf is not used. If clazz is null, the NullPointerException is caught like any
            // other failure, and null is returned.
            dataFlowComponent = clazz.newInstance();
        } catch (Throwable t) {
            dataFlowComponent = null;
        }
        return dataFlowComponent;
    }

    @Override
    public String getName() {
        return name;
    }
}
