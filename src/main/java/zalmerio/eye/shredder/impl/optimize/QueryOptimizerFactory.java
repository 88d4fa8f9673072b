/*
 * Static factory that builds the QueryOptimizer implementation named in configuration.
 */
package zalmerio.eye.shredder.impl.optimize;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;

public class QueryOptimizerFactory
{
    private QueryOptimizerFactory() {}
    
    /**
     * 
     * Find the configured QueryOptimizer implementation and initiates it.
     */
    public static QueryOptimizer getNewQueryOptimizer()
    {
        // Falls back to MultiQueryOptimizer when the property is unset; the cast throws
        // ClassCastException if the configured class is not a QueryOptimizer.
        String classNameToLoad = Configuration.getInstance().getPropertiesManager().getProperty("data.consumer.shredder.queryOptimizer.defaultImpl", "zalmerio.eye.shredder.impl.optimize.impl.MultiQueryOptimizer");
        return (QueryOptimizer) Configurator.createInstance(classNameToLoad);
    }
}
