/*
 * Abstract contract for transaction status passes: one method recomputes a status from the data
 * and configuration repositories, the other reacts to a rule event, and both return an int result
 * code.
 */
package zalmerio.logic.transaction.status;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.status.StatusLogic;
import zalmerio.logic.transaction.data.Transaction;

public abstract class TransactionStatusLogic extends StatusLogic {

public TransactionStatusLogic() { }

public abstract int updateTransactionStatus(Transaction transaction, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep);
public abstract int updateTransactionStatusByRule(Transaction transaction, RuleEvent event, BrainSessionDataRepository dataRep,  BrainSessionConfigurationRepository configRep);

}
