package zalmerio.eye.search.ui.helper;

import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.util.Calendar;

import org.jfree.chart.axis.DateTickUnitType;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.search.ui.SearchGraphQuery;
import zalmerio.eye.site.ui.charts.CustomDateAxis;

/** Charts: the time axis of a search chart takes its tick unit from the step and shows the date at midnight. */
public class SearchChartHelperTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final long HOUR = 60 * 60 * 1000L;

	private static CustomDateAxis axis(int width, long steps) {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		CustomDateAxis axis = SearchChartHelper.createTimeAxis0();
		SearchChartHelper.updateTimeAxis0(axis, 0, 48 * HOUR, new SearchGraphQuery(width, 300, "map"), steps);
		return axis;
	}

	@Test
	public void tickUnitFollowsStepAndChartWidth() {
		CustomDateAxis wide = axis(1000, 3 * HOUR);
		assertEquals(DateTickUnitType.HOUR, wide.getTickUnit().getUnitType());
		assertEquals(3, wide.getTickUnit().getMultiple());
		assertEquals(6, axis(600, 3 * HOUR).getTickUnit().getMultiple());
		assertEquals(DateTickUnitType.DAY, axis(1000, 48 * HOUR).getTickUnit().getUnitType());

		DateFormat labels = wide.getDateFormatOverride();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 5, 0, 0, 0);
		assertEquals("05-Mar 00:00", labels.format(c.getTime()));
		c.set(Calendar.HOUR_OF_DAY, 3);
		assertEquals("03:00", labels.format(c.getTime()));
	}
}
