/*
 * Adds no state or behaviour of its own; it only passes the enrichment value wrapper to
 * CepTimeEnrichmentInfo's constructor.
 */
package zalmerio.middleware.bl.search.executers.trix.flow;

import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.middleware.bl.search.executers.trix.cep.CepTimeEnrichmentInfo;

public class NodeInfo extends CepTimeEnrichmentInfo {
  public NodeInfo(EnrichmentAbstractValueWrapper<?> wrapper) {
    super(wrapper);
  }
}
