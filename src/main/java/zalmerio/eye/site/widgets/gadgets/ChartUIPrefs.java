/*
 * Holds a chart layout together with a list of chart UI options for a gadget.
 */
package zalmerio.eye.site.widgets.gadgets;

import java.util.List;

import zalmerio.eye.site.ui.charts.view.ChartLayout;
import zalmerio.eye.site.ui.charts.view.ChartUIOption;

public class ChartUIPrefs
{
	protected ChartLayout chartLayout ;
	protected List<ChartUIOption> uiOptions ;
}
