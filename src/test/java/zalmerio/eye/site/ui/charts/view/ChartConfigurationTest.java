package zalmerio.eye.site.ui.charts.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Charts: merging a user configuration into the system one of the same id leaves the system one as it was. */
public class ChartConfigurationTest {

	@Test
	public void mergeKeepsTheBaseConfiguration() {
		ChartConfiguration base = new ChartConfiguration();
		base.getChartOptions().put("a", new ChartUIOption());
		base.getChartsLayouts().put("pie", new ChartLayout());
		ChartConfiguration user = new ChartConfiguration();
		user.getChartOptions().put("b", new ChartUIOption());
		user.getChartsLayouts().put("bar", new ChartLayout());

		ChartConfiguration merged = base.merge(user);

		assertEquals(2, merged.getChartOptions().size());
		assertEquals(2, merged.getChartsLayouts().size());
		assertEquals(1, base.getChartOptions().size());
		assertEquals(1, base.getChartsLayouts().size());
	}
}
