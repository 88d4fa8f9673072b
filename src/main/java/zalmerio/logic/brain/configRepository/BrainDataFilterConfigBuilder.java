/*
 * Persistence contract for transaction filter collections: saveTransactionFilter returns a String,
 * deleteTransactionFilter takes a String id, updates replace a collection, and a descriptor object
 * is built against a DOM Document.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.eye.data.filters.FilterCollection;

public interface BrainDataFilterConfigBuilder
{
	public String saveTransactionFilter(FilterCollection filterCollection);
	public void deleteTransactionFilter(String id);
	public void updateTransactionFilter(FilterCollection filterCollection);
	public Object getTransactionFilterDescriptor(Document doc, FilterCollection filterCollection);
}
