package zalmerio.logic.transaction.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.rules.RuleListener;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;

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
}
