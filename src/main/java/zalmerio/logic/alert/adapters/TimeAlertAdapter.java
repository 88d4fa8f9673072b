/*
 * Common abstract base for time-based adapters; adds nothing to AlertAdapter.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.AlertAdapter;

public abstract class TimeAlertAdapter extends AlertAdapter
{
}
