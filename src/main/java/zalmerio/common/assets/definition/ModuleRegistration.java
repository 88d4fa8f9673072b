/*
 * Serializable pair of strings naming an implementation and its class, both null until they are
 * set; AssetDefinitionRegistration keeps a list of these. A shallow Object clone is enough here
 * because both fields are immutable Strings.
 */
package zalmerio.common.assets.definition;

import java.io.Serializable;

public class ModuleRegistration implements Serializable, Cloneable {
    private static final long serialVersionUID = 2555571042844779099L;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    protected String implName;
    protected String implClass;

    public ModuleRegistration() {
        super();
    }

    public void setImplName(String implName) {
        this.implName = implName;
    }

    public void setImplClass(String implClass) {
        this.implClass = implClass;
    }

    public String getImplName() {
        return implName;
    }

    public String getImplClass() {
        return implClass;
    }
}
