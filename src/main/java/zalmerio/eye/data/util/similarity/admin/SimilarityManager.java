/*
 * Dispatches similarity requests to a strategy chosen by the query's type string. A static map
 * links type keys to factory class names. Each call looks the key up, instantiates that factory by
 * name through ClassResourceManager, asks it for a computation and delegates to it. A missing
 * query, a null type or an unmapped type yields null rather than an exception.
 */
package zalmerio.eye.data.util.similarity.admin;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;

public class SimilarityManager {
    private static SimilarityManager current = new SimilarityManager();
    
    /**
     * Maps a type key to a fully qualified factory class name; the values are strings, so nothing
     * is loaded until a lookup needs it.
     */
    protected static HashMap factories = new HashMap();
    
    /**
     * Read once when the class loads, with 0.8 as the fallback when the property is absent.
     */
    public static double DEFAULT_THRESHOLD = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("similarity.defaultThreshold", 0.8);
    

    static {
        factories.put("LogRecords", "zalmerio.eye.data.util.similarity.records.LogRecordsSimilarityFactory");
        factories.put("StringsSimilarity", "zalmerio.eye.data.util.similarity.strings.StringsSimilarityFactory");
    }
    
    public static SimilarityManager getInstance()
    {
        return current;
    }
    
    private SimilarityManager()
    {
    }
    
    public SimilarityFactory  getSimilarityFactoryByType(String type)
    {
        String cls = (String) factories.get(type);
        if (cls == null)
            return null;
        // A new factory object is created on every lookup; nothing is cached between calls.
        return (SimilarityFactory) ClassResourceManager.createObject(cls);
    }

    public SimilarityResult computeSimilarity(SimilarityQuery query)
    {
        if (query == null || query.getSimilarityType() == null)
            return null;
        SimilarityFactory factory = getSimilarityFactoryByType(query.getSimilarityType());
        if (factory == null)
            return null;
        SimilarityComputation computation = factory.getSimilarityComputation();
        return computation.computeSimilarity(query);
    }
    
    
    public SimilarityResults computeSimilarities(SimilarityQuery query)
    {
        if (query == null || query.getSimilarityType() == null)
            return null;
        SimilarityFactory factory = getSimilarityFactoryByType(query.getSimilarityType());
        if (factory == null)
            return null;
        SimilarityComputation computation = factory.getSimilarityComputation();
        return computation.computeSimilarities(query);
    }
}
