package zalmerio.eye.data.log.records;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import zalmerio.eye.data.Record;

/** Stepping backward through records held in memory, as after reading them forward or from the end. */
public class LogRecordsDataSourceTest {

	private final Record[] records = { new Record(new Object[] { "a" }), new Record(new Object[] { "b" }), new Record(new Object[] { "c" }) };

	@Test
	public void backwardAfterForwardReturnsTheRecordsReadDownToTheFirst() throws Exception {
		LogRecordsDataSource ds = new LogRecordsDataSource(records);
		while (ds.nextRecord() != null) {
		}
		assertSame(records[2], ds.prevRecord());
		assertSame(records[1], ds.prevRecord());
		assertSame(records[0], ds.prevRecord());
		assertNull(ds.prevRecord());
	}

	@Test
	public void backwardFromTheEndStartsAtTheLastRecord() throws Exception {
		LogRecordsDataSource ds = new LogRecordsDataSource(records);
		ds.goEnd();
		assertNull(ds.nextRecord());
		assertSame(records[2], ds.prevRecord());
	}
}
