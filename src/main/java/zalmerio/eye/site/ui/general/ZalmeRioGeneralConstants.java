/*
 * String names of gadget kinds. SlotDataModel writes "slot" as its own literal, so SLOT_GADGET and
 * that literal must change together.
 */
package zalmerio.eye.site.ui.general;

public class ZalmeRioGeneralConstants
{
	public static final String SLOT_GADGET = "slot";
	public static final String HIGHLIGHTS_DATA_GADGET = "highlights";
	public static final String TREND_DATA_GADGET = "trend";
	public static final String MONITORS_DATA_GADGET = "monitors";
	public static final String MONITORS_ALERTS_DATA_GADGET = "monitorsAlerts";
	public static final String DUMMY_DATA_GADGET = "dummy";
}
