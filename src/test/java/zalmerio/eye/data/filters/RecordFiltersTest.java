package zalmerio.eye.data.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import zalmerio.eye.data.Record;

/** Filters of a log's settings, read from their XML, applied to records. */
public class RecordFiltersTest {

	@Test
	public void caseSensitiveChoiceMatchesItsValueAsWritten() throws Exception {
		Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<Filter colIndex=\"0\" caseSensitive=\"true\"><ChoiceFilterValue ChoiceValue=\"ERROR\"/></Filter>".getBytes())).getDocumentElement();
		ChoiceFilter filter = new ChoiceFilter();
		filter.setConfiguration(elem, (rec, col) -> col, null);
		assertTrue(filter.isRecordAccepted(new Record(new Object[] { "ERROR" })));
		assertFalse(filter.isRecordAccepted(new Record(new Object[] { "error" })));
	}

	@Test
	public void timeRangeTellsWhetherATimeFallsInItsHours() {
		TimeRangeFilter filter = new TimeRangeFilter(null, "08-17", Calendar.HOUR_OF_DAY);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 10);
		assertTrue(filter.inRange(cal.getTimeInMillis(), true));
		cal.set(Calendar.HOUR_OF_DAY, 20);
		assertFalse(filter.inRange(cal.getTimeInMillis(), true));
	}
}
