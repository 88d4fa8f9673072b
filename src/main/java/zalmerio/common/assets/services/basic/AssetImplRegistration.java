/*
 * Names an implementation and its class. AssetService passes both strings to AssetsLoaderHelper to
 * register that class under the name.
 */
package zalmerio.common.assets.services.basic;

public class AssetImplRegistration {
    protected String implName;
    protected String implClass;

    public AssetImplRegistration() {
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
