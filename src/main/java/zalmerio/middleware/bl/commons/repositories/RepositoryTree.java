/*
 * Contract for repositories that expose their content as a TreeDataModel.
 */
package zalmerio.middleware.bl.commons.repositories;

import zalmerio.middleware.bl.commons.data.TreeDataModel;

public interface RepositoryTree {

	public TreeDataModel getTreeDataModel();
}
