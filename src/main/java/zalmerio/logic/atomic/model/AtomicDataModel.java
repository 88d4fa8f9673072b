/*
 * Marker type for the data part of an atomic model, adding nothing to DataModel.
 */
package zalmerio.logic.atomic.model;

import zalmerio.logic.common.DataModel;

public interface AtomicDataModel extends DataModel
{
}
