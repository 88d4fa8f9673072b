package zalmerio.eye.data.aggregate;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;

/** Aggregation of data expressions: the main result and each time unit's result count the records on their own. */
public class ExpressionAggregatorTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void restoredUnitResultWithoutTheKeyKeepsTheMainCount() {
		DataExpressionAggConf one = new DataExpressionAggConf();
		one.setExpression("1");
		one.setResultKey("one");
		ExpressionAggregator aggregator = new ExpressionAggregator();
		aggregator.expressionConf = new ExpressionAggConf();
		aggregator.expressionConf.addDataExpressionConf(one);
		aggregator.createSimpleResult();
		Record record = new Record(new Object[] { "error" });

		aggregator.aggregateResult(record, null);
		// an older stored unit result, without an entry for "one"
		aggregator.resetToOldUnitResult(new ExpressionAggregationResult(), "hour");
		aggregator.aggregateResult(record, null);

		assertEquals(2L, aggregator.getFilterResult().getResultData("one").getResultParameter(ExpressionAggregator.TOTAL_MATCH_LONG));
		assertEquals(1L, aggregator.getFilterResult("hour").getResultData("one").getResultParameter(ExpressionAggregator.TOTAL_MATCH_LONG));
	}

	/** a remote log's aggregation sends its settings to the log's node by object stream, after they were used here */
	@Test
	public void usedExpressionSettingsTravelByObjectStream() throws Exception {
		DataExpressionAggConf one = new DataExpressionAggConf();
		one.setExpression("1");
		one.setResultKey("one");
		ExpressionAggregator aggregator = new ExpressionAggregator();
		aggregator.expressionConf = new ExpressionAggConf();
		aggregator.expressionConf.addDataExpressionConf(one);
		aggregator.createSimpleResult();
		aggregator.aggregateResult(new Record(new Object[] { "error" }), null);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(aggregator.expressionConf);
		}
		aggregator.expressionConf = (ExpressionAggConf) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		aggregator.createSimpleResult();
		aggregator.aggregateResult(new Record(new Object[] { "error" }), null);
		assertEquals(1L, aggregator.getFilterResult().getResultData("one").getResultParameter(ExpressionAggregator.TOTAL_MATCH_LONG));
	}
}
