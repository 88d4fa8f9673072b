/*
 * Rules-based transaction status logic whose two update methods both return 0 without reading or
 * changing the transaction, the repositories or the event. It also publishes three shared status
 * constants, with codes 0, 1 and 2, for other code to compare against.
 */
package zalmerio.logic.transaction.status;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;

public class RulesStatusLogic extends TransactionStatusLogic
{

	public static final TransactionStatus UNKNOWN_STATUS = new TransactionStatus(0);
	public static final TransactionStatus SUCCESS_STATUS = new TransactionStatus(1);
	public static final TransactionStatus FAILED_STATUS = new TransactionStatus(2);

	@Override
	public int updateTransactionStatusByRule(Transaction entity, RuleEvent event,
			BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep)
	{

		return 0;
	}

	@Override
	public int updateTransactionStatus(Transaction entity, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep)
	{

		return 0;
	}

}
