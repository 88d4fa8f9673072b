/*
 * Empty class with no fields or methods; it carries no data.
 */
package zalmerio.eye.data.enrichment;

public class FtypeEnrichmentResponse {
}
