/*
 * Holds one extra string, userOrSystemTemplateType, alongside the id, name, description and type
 * fields kept by PlainModelType.
 */
package zalmerio.middleware.bl.manager.administration.Templates.pojo;

import zalmerio.middleware.bl.commons.PlainModelType;

public class TemplateModelType extends PlainModelType {
    String userOrSystemTemplateType;

    public TemplateModelType(String id, String name, String description, String type) {
        super(id, name, description, type);
    }

    public TemplateModelType(String id, String name, String type) {
        super(id, name, type);
    }

    public String getUserOrSystemTemplateType() {
        return userOrSystemTemplateType;
    }

    public void setUserOrSystemTemplateType(String userOrSystemTemplateType) {
        this.userOrSystemTemplateType = userOrSystemTemplateType;
    }

    /**
     * Only this constructor and the setter fill the extra field; the constructors that pass values
     * to the parent leave it null.
     */
    public TemplateModelType(String userOrSystemTemplateType) {
        this.userOrSystemTemplateType = userOrSystemTemplateType;
    }

    public TemplateModelType() {
    }

}
