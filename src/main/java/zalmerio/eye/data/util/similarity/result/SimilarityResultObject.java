package zalmerio.eye.data.util.similarity.result;

/**
 * Objects of this class encapsulate one object that will be added to result of objects similarity check. It is returned
 * by the result of the similarity analysis. It accepts any object through it's
 * {@link #SimilarityResultObject(Object value) "constructor"}. Methods like {@link #equals}, {@link #hashCode},
 * {@link #compareToResultObject} or {@link #toString} works on string representation of the value accepted by the
 * object. The {@link #similarity} field should be used in a way that must be described in the
 * {@link zalmerio.eye.data.util.similarity.result.SimilarityResult} object. To verify quantitative
 * significance of the object the amount of recurrence is encapsulated in {@link #occurrences} field.
 *
 */
public class SimilarityResultObject {
    /**
     * This field stores value for {@link zalmerio.eye.data.util.similarity.result.SimilarityResultObject}
     */
    protected Object value;
    /**
     * This field stores similarity. It makes sense when {@link zalmerio.eye.data.util.similarity.result.SimilarityResult} object
     * recognizes one object that has to be added to the result of the analysis. For example: if individually compared
     * objects are nuclear power plants then probably the similarity result for two nuclear power plants will be 0.8.
     * When we wish to differentiate situation between two nuclear plants and between two not nuclear power plants then
     * we have to create "Nuclear power plant" object and assign this object to both {@link zalmerio.eye.data.util.similarity.result.SimilarityResult#obj1} and
     * {@link zalmerio.eye.data.util.similarity.result.SimilarityResult#obj2} fields of {@link zalmerio.eye.data.util.similarity.result.SimilarityResult}.
     * The similarity of this object, when two nuclear power plants are compared, is defined in this field and does not
     * matter any more that individual plants are only 0.8 similar to each other.
     */
    protected double similarity = -1;

    /**
     * This field stores amount of recurrence of the object.
     */

    protected int occurrences = 1;

    /**
     * This filed can store additional information about the object
     */
    protected SimilarityResultInfo info;

    /**
     * Creates empty instance of this class.
     */
    public SimilarityResultObject() {
    }

    /**
     * Creates instance of similarity result object with one provided parameter.
     *
     * @param value - the value added to the object
     */
    public SimilarityResultObject(Object value) {
        // Passing null is accepted here. Later, getStringRepresentation, equals, hashCode, getKey
        // and toString throw NullPointerException.
        this.value = value;
    }

    /**
     * @return similarity of the object. Value, stored within
     * {@link zalmerio.eye.data.util.similarity.result.SimilarityResultObject#similarity} field.
     */
    public double getSimilarity() {
        return similarity;
    }

    /**
     * @param similarity the similarity that has to be stored within
     *                   {@link zalmerio.eye.data.util.similarity.result.SimilarityResultObject#similarity} field.
     */
    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }

    /**
     * Gets the value of the object.
     * 
     * @return the value of the object.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the value of the object.
     * 
     * @param value - the value of the object.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Gets the string representation of the value, for which this object was constructed.
     * 
     * @return the string representation of the value, for which this object was constructed.
     */
    public String getStringRepresentation() {
        // Equality, hashing, ordering and the key all come from this string, so two different
        // values that print the same are treated as one object.
        return value.toString();
    }

    /**
     * @param obj - the object for which it has to be checked if it equals to object of this class.
     * @return - true value means that provided object in it's string representation equals to string representation of
     * {@link #value} of this object; false value means otherwise.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj instanceof SimilarityResultObject o) {
            // Only the string forms are compared, so a subclass instance can equal a base instance
            // with the same string.
            return o.getStringRepresentation().equals(getStringRepresentation());
        }
        return false;
    }

    /**
     * Compares object of this class with provided object.
     * 
     * @param obj - the second object
     * @return negative value means that this object is less than provided object; positive value means that this
     * object is greater than provided object; and 0 means that both objects are equal.
     */
    public int compareToResultObject(Object obj) {
        // The argument must be a SimilarityResultObject. Anything else throws ClassCastException,
        // and null throws NullPointerException.
        return getStringRepresentation().compareTo(((SimilarityResultObject) obj).getStringRepresentation());
    }

    /**
     * Returns short description of the object.
     * 
     * @return short description of the object. May be null. Default implementation returns just
     * "getStringRepresentation()".
     */
    public String getDescription() {
        return getStringRepresentation();
    }

    /**
     * Returns short description of the object, using data from given <code>SimilarityResultInfo</code> object.
     * 
     * @param info - additional data
     * @return short description of the object. May be null. Default implementation simply calls "getDescription".
     */
    public String getDescription(SimilarityResultInfo info) {
        return getDescription();
    }

    /**
     * @return the hash code of an object equal the hash code of string representation of this object.
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // This stays consistent with equals because both use the same string representation.
        return getStringRepresentation().hashCode();
    }

    /**
     * @return the string representation of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // A similarity of -1 is the unset marker, so it is left out of the text. A real value of
        // -1 would be hidden too.
        return getStringRepresentation() + (similarity != -1 ? " (similarity:" + getSimilarity() + ")" : "");
    }

    /**
     * Asks the object to update its filter strings. Default implementation does nothing.
     */
    public void updateFilterStrings() {
    }

    /**
     * Asks the object to update its SimilarityResultInfo
     */
    public void updateSimilarityResultInfo() {
    }

    /**
     * Asks the object to update given SimilarityResultInfo
     */
    public void updateSimilarityResultInfo(SimilarityResultInfo similarityResultInfo) {
    }

    /**
     * Gets the filter strings of this object.
     * @return the filter strings of this object.
     */
    public String[] getFilterStrings() {
        // Null means there are no filters. SimilarityResultsBucket.updateFilters then leaves the
        // bucket with no filter list.
        return null;
    }

    /**
     * @return the amount of recurrence
     */
    public int getOccurrences() {
        return occurrences;
    }

    /**
     * @param occurrences set the amount of recurrence
     */
    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    /**
     * Get the key of the object. This implementation is using
     * {@link #getStringRepresentation()} method to get the key.
     *
     * @return the key of this object used for identification in the results of similarity analysis
     */
    public String getKey() {
        return getStringRepresentation();
    }

    /**
     * @return additional data about given similarity result object
     */
    public SimilarityResultInfo getInfo() {
        return info;
    }

    /**
     * This method allows to add to this object additional data that was retrieved after analysis of this object against similarity calculation
     *
     * @param info additional data about given similarity result object stored to this field
     */
    public void setInfo(SimilarityResultInfo info) {
        this.info = info;
    }
}
