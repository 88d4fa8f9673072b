/*
 * A mutable holder for a list of FactoryConfig entries, with a no-argument constructor, a getter
 * and a setter; the list stays null until setFactories is called.
 */
package zalmerio.eye.data.dataflow.factories.configuration;

import java.util.List;

public class FactoriesConfig {
    protected List<FactoryConfig> factories;
    
    public FactoriesConfig() {
        
    }

    public List<FactoryConfig> getFactories() {
        return factories;
    }

    public void setFactories(List<FactoryConfig> factories) {
        this.factories = factories;
    }
}
