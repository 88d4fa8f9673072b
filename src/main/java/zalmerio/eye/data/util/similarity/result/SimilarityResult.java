package zalmerio.eye.data.util.similarity.result;

import java.io.Serializable;
import java.util.Comparator;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

/**
 * Objects of this class encapsulate the result of two objects similarity check.
 * Subclasses add additional information about the object.<br>
 * {@link #createFilterCollection}, {@link #getSimilarityKey} , {@link #getSimilarityObject} are abstract methods.
 *
 */
public abstract
    class
        SimilarityResult implements Cloneable
{
    /** This field stores the first object which similarity was checked. */
    protected SimilarityResultObject obj1;
    /** This field stores the second object which similarity was checked. */
    protected SimilarityResultObject obj2;
    /** This field stores the similarity between two objects that was calculated. */
    protected double similarity = 0.0;
    /**
     * During the analysis it is determined which object has to be considered as more enrich than the other (using the threshold setting).
     * The most enriched one is returned by {@link #getSimilarityObjectForObj1 } and {@link #getSimilarityObjectForObj2 }.
     */
    protected double threshold = 0.3;
    
    /**
     * The similarity query used for similarity production.
     */
    protected zalmerio.eye.data.util.similarity.admin.SimilarityQuery query;
    
    /** This comparator allows to sort similarity results in ascending order, depending on the similarity. */
    public static final SimilarityResultComparator similarityResultComparator = new SimilarityResultComparator();

    /** Creates empty instance of this class. */
    public SimilarityResult()
    {
    }
    
/**
 * Creates instance of this class with provided parameters.
 * @param obj1 - the first object which was used in similarity check.
 * @param obj2 - the second object which was used in similarity check.
 * @param similarity - the similarity that was calculated using provided object.
 */
    public SimilarityResult(SimilarityResultObject obj1, SimilarityResultObject obj2, double similarity)
    {
        // The constructor stores both objects as given, so results built on shared objects stay
        // linked to them.
        this.obj1 = obj1;
        this.obj2 = obj2;
            this.similarity = similarity;
    }

/**
 * Gets the first object which was used to calculate similarity.
 * @return the first object which was used to calculate similarity.
 */
    public SimilarityResultObject getObj1()
    {
        return obj1;
    }

/**
 * Sets the first object which was used to calculate similarity.
 * @param obj1 - the first object which was used to calculate similarity.
 */
    public void setObj1(SimilarityResultObject obj1)
    {
        this.obj1 = obj1;
    }

/**
 * Gets the second object (see {@link #obj2 }) that was used to calculate similarity.
 * @return - the second object (see {@link #obj2 }) that was used to calculate similarity.
 */
    public SimilarityResultObject getObj2()
    {
        return obj2;
    }

/**
 * Sets the second object (see {@link #obj2 }) that was used to calculate similarity.
 * @param obj2 - the second object (see {@link #obj2 }) that was used to calculate similarity.
 */
    public void setObj2(SimilarityResultObject obj2)
    {
        this.obj2 = obj2;
    }

/**
 * Gets the similarity between two objects.
 * @return the similarity between two objects.
 */
    public double getSimilarity()
    {
        return similarity;
    }

/**
 * Sets the similarity between two objects.
 * @param similarity - the similarity between two objects.
 */
    public void setSimilarity(double similarity)
    {
        this.similarity = similarity;
    }

/**
 * Checks if two objects, used for similarity calculation, match. Match means that similarity is equal to 1.
 * @return - true value means that two objects, used for similarity calculation, matches; false otherwise.
 */
    public boolean objectsMatch()
    {
        // This is an exact double comparison: a similarity of 0.9999999 from floating arithmetic
        // does not count as a match.
        return similarity == 1;
    }

/**
 * Creates clone of this object.
 * @return clone of this object.
 * @see java.lang.Object#clone()
 */
    public Object clone()
    {
        SimilarityResult result = null;
        try
        {
            // The clone is shallow, so obj1, obj2 and query stay shared with the original result.
            result = (SimilarityResult) super.clone();
        }
        catch(CloneNotSupportedException e)
        {
        }
        // Null is returned only if super.clone throws, which cannot happen here because the class
        // implements Cloneable.
        return result;
    }

/**
 * This is abstract method that should be implemented by subclasses.
 * @param mask - the filters that will restict the filter collection created in this method.
 * @return an object of class {@link FilterCollection} that is dependent on object of this class and on filters included in provided <code>mask</code> parameter.
 */
    public abstract
    FilterCollection createFilterCollection(RecordMask mask);

    /**
     * This is abstract method that should be implemented by subclasses.
     * It should return key of the similarity result.
     * @return key of the similarity result. It can not be null.
     */
    public abstract
    String getSimilarityKey();


/**
 * This is abstract method that should be implemented by subclasses.
 * Some of the similarity profiles checkes similarity between several objects. The similarity of such profile is calculated using objects resulting from results of similarity check between objects.
 * Each of those object will have similarity value assigned to them.
 * If similarity result consists of just one object then that object is returned here.
 * @return abstract base class that has similarity value assigned to it. It can not be null.
 */
    public abstract
    SimilarityResultObject getSimilarityObject();

/**
 * This class implements comparator that compares similarity results depending on the similarity value and sorts them in ascending order.
 *
 */
    private static
    class
        SimilarityResultComparator implements
                                   Comparator,
                                   Serializable
    {
        private static final long serialVersionUID = -932026469623113024L;

        public int compare(Object o1, Object o2)
        {
            SimilarityResult sr1 = (SimilarityResult) o1;
            SimilarityResult sr2 = (SimilarityResult) o2;

            // Sorting is by the result's own similarity and ignores the similarity stored on the
            // result objects.
            double sim1 = sr1.getSimilarity();
            double sim2 = sr2.getSimilarity();
            // The explicit comparisons mean NaN compares equal to every value instead of throwing.
            if(sim1 < sim2)
                return -1;
            if(sim1 > sim2)
                return 1;
            return 0;
        }
    }

    /**
     * During the analysis it is determined which object has to be considered as more enrich than the other (using the threshold setting).
     * This method returns which object was considered as most enriched one when getting object with Id <code>obj2.getKey()</code>.
     * 
     * @return which object was considered as most enriched one when getting object with Id <code>obj2.getKey()</code>
     */
    public SimilarityResultObject getSimilarityObjectForObj2()
    {
        // At or above the threshold (0.3 by default), both getters return the shared similarity
        // object. Below it, each returns the other side, so the value for obj2 is obj1.
        if(getSimilarity() >= getThreshold())
            return getSimilarityObject();
        else
            return obj1;
    }
    /**
     * During the analysis it is determined which object has to be considered as more enrich than the other (using the threshold setting).
     * This method returns which object was considered as most enriched one when getting object with Id <code>obj1.getKey()</code>.
     * 
     * @return which object was considered as most enriched one when getting object with Id <code>obj1.getKey()</code>
     */
    public SimilarityResultObject getSimilarityObjectForObj1()
    {
        // This mirrors the getter for obj2: below the threshold, the value for obj1 is obj2.
        if(getSimilarity() >= getThreshold())
            return getSimilarityObject();
        else
            return obj2;
    }

    /**
     * During the analysis it is determined which object has to be considered as more enrich than the other (using the threshold setting).
     * The most enriched one is returned by {@link #getSimilarityObjectForObj1} and {@link #getSimilarityObjectForObj2}.
     * 
     * @return the threshold setting
     */
    public double getThreshold()
    {
        return threshold;
    }

    /**
     * During the analysis it is determined which object has to be considered as more enrich than the other (using the threshold setting).
     * The most enriched one is returned by {@link #getSimilarityObjectForObj1} and {@link #getSimilarityObjectForObj2}.
     * 
     * @param threshold - set the threshold setting
     */
    public void setThreshold(double threshold)
    {
        this.threshold = threshold;
    }

    /**
     * @return the similarity query used for this similarity profile
     */
    public
    SimilarityQuery
        getQuery()
    {
        return query;
    }

    /**
     * @param query set the similarity query used for this similarity profile
     */
    public
    void
        setQuery(SimilarityQuery query)
    {
        this.query = query;
    }
}
