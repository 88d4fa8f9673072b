/*
 * Service data for AssetServiceCreator. implClass is the class name it loads, and implName must
 * also be set for that class to be used; both default to null.
 */
package zalmerio.core.assets.services.creator;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

public class AssetServiceCreatorData extends AssetDefinitionServiceData {
    private static final long serialVersionUID = 7770942399954737653L;

    protected String implClass =null;

    protected String implName =null;




    public void setImplClass(String implClass) {
        this.implClass = implClass;
    }

    public void setImplName(String implName) {
        this.implName = implName;
    }


    public String getImplClass() {
        return implClass;
    }

    public String getImplName() {
        return implName;
    }
}
