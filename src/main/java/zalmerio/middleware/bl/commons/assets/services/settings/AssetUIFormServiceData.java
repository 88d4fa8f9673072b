/*
 * Service data for the form service, adding a list of form file paths, which
 * DefaultAssetUIFormController keeps as its data.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import java.util.List;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

public class AssetUIFormServiceData extends AssetDefinitionServiceData{
	private static final long serialVersionUID = -4873231515199992161L;
	protected List<String> formPaths;

	/* Setter method */
	public void setFormPaths(List<String> formPaths) {
		this.formPaths = formPaths;
	}

	/* Getter method */
	public List<String> getFormPaths() {
		return formPaths;
	}
}
