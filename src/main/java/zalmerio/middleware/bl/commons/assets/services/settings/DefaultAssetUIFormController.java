/*
 * Builds a data form for an asset and writes submitted form values back into it. Both getForm and
 * updateAsset load the form definition from the JSON config of a uiForm asset whose id is the
 * asset type, falling back to the default uiForm asset. When a definition is present, both work on
 * the asset's rendered view rather than on the asset itself. Reading gathers the view, the asset
 * and the asset's data as candidate objects. Fields with a class are resolved by reflection on the
 * view, and all other fields through BEUtil by field name or as extra data. Writing hands the same
 * candidate objects to FormUtil.updateFormValues.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.config.Configuration;
import zalmerio.core.assets.generic.GenericAsset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.core.assets.util.AssetUtil;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.assets.UIAssetsConstants;
import zalmerio.middleware.bl.commons.assets.services.UIAssetServicesUtil;
import zalmerio.middleware.bl.commons.assets.services.view.AssetZalmeRioView;
import zalmerio.middleware.bl.commons.forms.executers.FormUtil;
import zalmerio.middleware.bl.commons.forms.pojo.DataForm;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.commons.forms.pojo.FormSection;
import zalmerio.middleware.bl.commons.util.BEUtil;

public class DefaultAssetUIFormController<A extends Asset<?>> implements AssetUIFormController<A> {
	protected AssetUIFormServiceData data = null;
	/**
	 * May be null when the one-argument constructor is used; then loadForm goes straight to the
	 * default form, and the asset itself, not its view, supplies and receives the values.
	 */
	protected AssetDefinition<A> assetDefinition;

	public DefaultAssetUIFormController(AssetUIFormServiceData data) {
		this.data = data;
	}

	public DefaultAssetUIFormController(AssetUIFormServiceData data, AssetDefinition<A> assetDefinition) {
		this.data = data;
		this.assetDefinition = assetDefinition;
	}

	@Override
	public AssetUIFormResponse getForm(A asset) {
		// The response's DataForm stays null when no form loads; any failure while reading values
		// is rethrown wrapped in a RuntimeException.
		AssetUIFormResponse result = new AssetUIFormResponse();
		Form form = loadForm();
		if (form != null) {
			DataForm dataForm = new DataForm();
			dataForm.setForm(form);
			try {
				Object obj = asset;
				// Form values are read from the asset's view
				if(assetDefinition != null && asset != null) {
					obj = UIAssetServicesUtil.convertAssetToView(asset);
				}

				// When the view service yields no view, obj is null and getFormValues returns
				// null, so the DataForm carries null values.
				Map<String, Object> formValues = getFormValues(form, obj);
				dataForm.setValues(formValues);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			result.setDataForm(dataForm);
		}
		return result;
	}

	@Override
	public A updateAsset(A asset, AssetUIFormData formData) {

		if (formData == null)
			// No form values sent to server
			return asset;

		Form form = loadForm();

		Object obj = asset;
		// Form values are written to the asset's view
		if(assetDefinition != null ) {
			obj = UIAssetServicesUtil.convertAssetToView(asset);
		}
		try {
			// For a view this adds the view's asset and that asset's data as further targets for
			// the submitted values.
			Collection<Object> objects = getAssetCollectionObj(obj);
			FormUtil.updateFormValues(form, formData.getValues(), objects);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The asset passed in is returned, not a copy; any change is whatever FormUtil made to the
		// collected objects.
		return asset;
	}

	/**
	 * Returns null when neither the type-specific nor the default uiForm asset exists, or when the
	 * asset found has no config; the config node is serialised to a string and then parsed into a
	 * Form.
	 */
	protected Form loadForm() {

		AssetsActionsAPI<GenericAsset> api = new AssetsActionsAPI<>();
		GenericAsset genericAsset = null;
		// Try the form defined for this asset type, otherwise fall back to the default form
		genericAsset = (assetDefinition == null) ? null : api.getAsset(AssetIdBuilder.newBuilder().type(UIAssetsConstants.UI_FORM_ASSET_TYPE).id(this.assetDefinition.getAssetType()).build());
		if (genericAsset == null)
			genericAsset = api.getAsset(AssetIdBuilder.newBuilder().type(UIAssetsConstants.UI_FORM_ASSET_TYPE).defaultId().build());

		if (genericAsset != null) {
			JsonNode config = genericAsset.data().getConfig();
			if(config != null) {
				String configAsJsonStr = config.toString();
				return JSONUtil.parseJSONFromString(Form.class, configAsJsonStr);
			}
		}
		return null;
	}

	protected Form loadFormFile() {
		List<String> paths = data.getFormPaths();
		if (paths == null)
			return null;

		return null;
	}

	protected Form loadFormFile(String path) throws Exception {
		if (StringUtil.isEmpty(path))
			return null;

		// Placeholders in the path are filled from the asset definition; the result is then
		// resolved against the working directory, and a missing file gives null instead of an
		// error.
		path = AssetUtil.updateTextPlaceholders(path, assetDefinition);
		File f = new File(path).getAbsoluteFile();
		if (!f.exists()) {
			return null;
		}
		return JSONUtil.parseJSON(Form.class, f.getAbsolutePath());
	}

	/**
	 * With the security manager disabled, this drops sections marked show-in-security-only and,
	 * inside the kept sections, fields whose named property is false; with security enabled the
	 * form is returned unfiltered.
	 */
	protected Form getFormInfo() throws Exception {
		Form form = loadFormFile();
		if (!ZalmerioSecurityManager.getInstance().isEnabled()) {
			List<FormSection> filteredSections = new ArrayList<>();
			if (form != null) {
				for (FormSection formSection : form.getSections()) {
					if (!formSection.isShowInSecurityOnly()) {
						filteredSections.add(formSection);

						FormField[] fields = formSection.getFields();
						if (fields != null) {
							List<FormField> newFields = new ArrayList<>();
							for (FormField field : fields) {
								if (StringUtil.isNotEmpty(field.getShowIfPropertyIsOn())) {
									// True is passed as the default value, e.g. a field naming
									// property X is dropped only when X reads as false.
									boolean property = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(field.getShowIfPropertyIsOn(), true);
									if (property)
										newFields.add(field);
								} else {
									newFields.add(field);
								}
							}
							// The section object is modified in place, so the loaded Form itself
							// changes.
							formSection.setFields(newFields.toArray(new FormField[0]));
						}
					}
				}
				form.setSections(filteredSections.toArray(new FormSection[filteredSections.size()]));
			}
		}
		return form;
	}

	/* Collects the object, and for asset views also the asset and its data */
	protected Collection<Object> getAssetCollectionObj(Object assetObj) {
		Collection<Object> objects = new ArrayList<>();
		objects.add(assetObj);
		// Only an AssetZalmeRioView adds more targets, e.g. a view gives [view, asset, asset
		// data], any other object gives [object], and null gives [null].
		if (assetObj instanceof AssetZalmeRioView) {
			AssetZalmeRioView<?> assetView = (AssetZalmeRioView<?>) assetObj;
			Asset<?> asset = assetView.getAsset();
			objects.add(asset);
			objects.add(asset.data());
		}
		return objects;
	}

	/**
	 * Returns null when assetObj is null or the form has no field map; class fields are keyed by
	 * field name, and the keys for the other fields come from BEUtil.
	 */
	protected Map<String, Object> getFormValues(Form form, Object assetObj) throws Exception {
		Map<String, Object> formValues = new HashMap<String, Object>();
		Collection<Object> objects = getAssetCollectionObj(assetObj);

		if (assetObj == null)
			return null;
		
		Map<String, FormField> map = form.getAllFormFields();

		if (map == null)
			return null;

		Map<String, String> fieldsNamesToIds = new HashMap<String, String>();
		List<String> extraDataFieldsNames = new ArrayList<String>();
		String extraDataFieldName = null;
		List<String> fieldsNames = new ArrayList<String>();

		// Fields with a class get their values by class
		for (FormField field : map.values()) {

			// A class field is read only from assetObj itself, never from the asset or its data,
			// and a null value leaves its key out.
			if (field.getClazz() != null && !field.getClazz().isEmpty()) {
				Object value = getValueByClass(assetObj, field);
				if (value != null)
					formValues.put(field.getFieldName(), value);
			} else {
				if (field.isExtraData()) {
					// The first non-empty name among the extra-data fields, in map iteration
					// order, is used for all of them, while their ids are collected.
					if (extraDataFieldName == null && field.getFieldName() != null && field.getFieldName().length() > 0) {
						extraDataFieldName = field.getFieldName();
					}
					extraDataFieldsNames.add(field.getId());
				} else {
					// Fields that are constant values or have no name are skipped, so they get no
					// value from the asset.
					if (field.getFieldName() != null && field.getFieldName().length() > 0 && !field.isConstValue()) {
						fieldsNames.add(field.getFieldName());
						// If two fields share a name, the name is listed twice and the later
						// field's id replaces the earlier one.
						fieldsNamesToIds.put(field.getFieldName(), field.getId());
					}
				}
			}
		}
		if (fieldsNames.size() > 0) {
			// All candidate objects are passed, so a plain field can be served by the view, the
			// asset or its data.
			Map<String, Object> values = BEUtil.getAssetsValuesForFieldsNames(fieldsNames, objects, fieldsNamesToIds);
			formValues.putAll(values);
		}
		if (extraDataFieldsNames.size() > 0) {
			formValues.putAll(BEUtil.getAssetsValuesForExtraDataFields(objects, extraDataFieldsNames, extraDataFieldName));
		}
		return formValues;
	}
	
	
	/* Calls the getter in the view for the property named in a form field. */
	private Object getValueByClass(Object result, FormField field) throws Exception {
		/* If the object is of the field's class, the whole object is converted to a JSON value. */
		if (result != null && result.getClass().toString().equals("class " + field.getClazz())) { 
			String strValue = JSONUtil.stringify(result);
			return JSONUtil.objectify(strValue);
		} else {
			Method method = BEUtil.getMethodForFieldName(field.getFieldName(), result, true);
			return BEUtil.getObjectForMethod(result, method);
		}
	}
}
