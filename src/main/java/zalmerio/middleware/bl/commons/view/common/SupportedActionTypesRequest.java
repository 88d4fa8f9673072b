/*
 * Carries a data model type name, permission roles and a data model object. Its one piece of
 * logic, createObjectFieldInfoFromModel, pairs a field name with the Method that
 * BEUtil.getMethodForFieldName finds on the stored object. For that reason setDataModelObject must
 * be called before it.
 */
package zalmerio.middleware.bl.commons.view.common;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

public class SupportedActionTypesRequest {
	private static final Logger log = Logger.getLogger(SupportedActionTypesRequest.class);
	
	private String dataModelType;
	private PermissionRole[] permissionRoles;
	private Object dataModelObject;
	
	public String getDataModelType() {
		return dataModelType;
	}
	
	public void setDataModelType(String dataModelType) {
		this.dataModelType = dataModelType;
	}
	
	public PermissionRole[] getPermissionRoles() {
		return permissionRoles;
	}
	
	public void setPermissionRoles(PermissionRole[] permissionRoles) {
		this.permissionRoles = permissionRoles;
	}

	public Object getDataModelObject() {
		return dataModelObject;
	}

	public void setDataModelObject(Object dataModelObject) {
		this.dataModelObject = dataModelObject;
	}
	
	public ObjectFieldInfo createObjectFieldInfoFromModel(String fieldName) {
		ObjectFieldInfo result = null;
		// A null field name returns null quietly, unlike a missing model, which is logged.
		if (fieldName == null) {
			return null;
		}
		if (dataModelObject != null) {
			result = new ObjectFieldInfo();
			Method method = BEUtil.getMethodForFieldName(fieldName, dataModelObject, true);
			result.setFieldName(fieldName);
			result.setMethod(method);
		}
		else {
			// The method also returns null here, so callers can tell this case from a null field
			// name only through the log.
			log.error("Could not create object filed info object for (field name: " 
					+ fieldName + ") because data model is null");
		}
		return result;
	}
}
