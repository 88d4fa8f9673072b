/*
 * Serializable list of module registrations, each an implementation name plus a class name. The
 * list starts empty, so getAssets returns null only if setAssets was given null. clone() is
 * shallow, so a clone shares the same list.
 */
package zalmerio.common.assets.definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssetDefinitionRegistration implements Serializable, Cloneable {
    private static final long serialVersionUID = -2976272405951561215L;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    protected List<ModuleRegistration> assets = new ArrayList<>();

    public AssetDefinitionRegistration() {
        super();
    }

    public void setAssets(List<ModuleRegistration> assets) {
        this.assets = assets;
    }

    public List<ModuleRegistration> getAssets() {
        return assets;
    }
}
