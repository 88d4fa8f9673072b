/*
 * Builds transaction writers: a FileTransactionWriter when the configured transaction builder is
 * an XMLTransactionsParadigmBuilder, otherwise a DBTransactionWriter. Each new writer is given the
 * repository set on the factory. If no repository is set, writers get null, and
 * DBTransactionWriter.writeTransaction then returns without writing.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.admin.xml.transaction.XMLTransactionsParadigmBuilder;
import zalmerio.logic.brain.repository.writers.files.FileTransactionWriter;

public class DefaultTransactionWriterFactory implements TransactionWriterFactory {

	protected BrainSessionDataRepository rep;

	public TransactionWriter createTransactionWriter() {
		TransactionWriter result = createSimpleTransactionWriter();
		if (result != null) {
			result.setRep(rep);
		}
		return result;
		
	}
	
	protected TransactionWriter createSimpleTransactionWriter() {
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		if(configRep.getTranConfigBuilder() instanceof XMLTransactionsParadigmBuilder){
			return new FileTransactionWriter();
		} else {
			return new DBTransactionWriter();
		}
	}

	public BrainSessionDataRepository getRep() {
		return rep;
	}

	public void setRep(BrainSessionDataRepository rep) {
		this.rep = rep;
	}

}
