/*
 * Contract for repositories that expose their content as a ListDataModel.
 */
package zalmerio.middleware.bl.commons.repositories;

import zalmerio.middleware.bl.commons.data.ListDataModel;

public interface RepositoryList {

	public ListDataModel getListDataModel();
}
