package zalmerio.logic.transaction.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.rules.AdminRule;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.rules.RuleListener;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.TransactionTimeStatusLogic;

/** The transaction life-cycle rule fails an open transaction once its life cycle is used up. */
public class TransactionTimeRuleTest {

	@Test
	public void openTransactionFailsWhenLifeCycleIsUsedUpAndClosedOneNever() {
		final List<RuleEvent> events = new ArrayList<RuleEvent>();
		TransactionTimeRule rule = new TransactionTimeRule();
		rule.setLifeCycle(5000);
		rule.addExecutionStatusListener(new RuleListener() {
			public void ruleExecutionStatus(RuleEvent event) {
				events.add(event);
			}
		});
		Transaction trans = new Transaction();
		trans.setCreatedTimeStamp(1000);

		assertEquals(2000, rule.calculateNextActivationInterval(trans, 4000));
		rule.execute(trans, 5999);
		assertEquals(0, events.size());
		rule.execute(trans, 6000);
		assertEquals(1, events.size());
		assertEquals(2, events.get(0).getResult().getStatus());
		assertSame(trans, events.get(0).getResult().getContextSource());

		trans.setStatusForType("1", new TransactionStatus(2));
		rule.execute(trans, 9000);
		assertEquals(1, events.size());
	}

	@Test
	public void transactionFinishedWithinItsLifeCycleIsNotFailed() {
		TransactionTimeRule rule = new TransactionTimeRule();
		rule.setRuleType(TransactionTimeRule.TRANSACTION_LIFE_CYCLE_TYPE);
		rule.setLifeCycle(5000);
		TransactionRuleCollection rules = new TransactionRuleCollection();
		rules.setRules(new TransactionRule[] { rule });
		TransactionParadigm paradigm = new TransactionParadigm();
		paradigm.setId("1");
		paradigm.setRules(rules);
		Transaction trans = new Transaction();
		trans.setId("7");
		trans.setTransactionParadigm(paradigm);
		trans.setCreatedTimeStamp(1000);
		BrainSessionDataRepository dataRep = new BrainSessionDataRepository(null, null) {
			protected void initHandlers() {
			}
		};
		dataRep.addVertex(trans);
		AdminRule finished = new AdminRule();
		finished.setAdminType(AdminRule.FINISHED_TYPE);
		finished.setTimestamp(3000);

		assertEquals(0, new TransactionTimeStatusLogic().updateTransactionStatusByRule(trans, new RuleEvent(finished), dataRep, null));
		assertNull(trans.getStatusByType("2"));
	}
}
