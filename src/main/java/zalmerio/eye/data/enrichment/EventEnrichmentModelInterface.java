/*
 * Contract for a data model that answers a MetaQuery with a result object.
 */
package zalmerio.eye.data.enrichment;

public interface EventEnrichmentModelInterface {

    public Object getResult(MetaQuery metaQuery);

}
