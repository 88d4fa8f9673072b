/*
 * Base for adapters that take one request item at a time and return an adapter response for it.
 */
package zalmerio.eye.knowledge.common;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;

public abstract class KnowledgeDataAdapter extends KnowledgeAdapter {
	
	
	public abstract KnowledgeAdapterResponse processKnowledgeRequest(KnowledgeRequestData data);

}
