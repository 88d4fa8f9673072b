/*
 * Persistence contract for transaction paradigms: save one from a UI builder, create or delete it,
 * and update its info, permissions and filters through separate calls. A descriptor object is
 * built against a DOM Document.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;

public interface BrainTransactionConfigBuilder
{
	public void save(UITransactionParadigmBuilder cfg, TransactionParadigm result);

	public void updateTransactionPermissions(TransactionParadigm result);

	public void updateTransactionFilters(TransactionParadigm transactionParadigm);

	public void createTransactionParadigm(TransactionParadigm result);

	public void deleteTransactionParadigm(TransactionParadigm result);

	public Object getTransactionParadigmDescriptor(Document doc, TransactionParadigm result);
	
	/**
	 * Returns the stored update time as a long, looked up by paradigm id.
	 */
	public long getTransactionUpdateTime(String id);
	public void updateTransactionInfo(TransactionParadigm result);
}
