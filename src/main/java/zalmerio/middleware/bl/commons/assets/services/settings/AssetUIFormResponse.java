/*
 * Result of getForm, holding the DataForm, which stays null when no form definition could be
 * loaded.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import zalmerio.middleware.bl.commons.forms.pojo.DataForm;

public class AssetUIFormResponse {
	protected DataForm dataForm;

	/* Setter method */
	public void setDataForm(DataForm dataForm) {
		this.dataForm = dataForm;
	}

	/* Getter method */
	public DataForm getDataForm() {
		return dataForm;
	}

}
