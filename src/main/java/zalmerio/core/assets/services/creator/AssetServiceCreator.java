/*
 * Creates assets for a service and chooses the asset class on first creation. The first
 * createAsset call runs verifyDefaultAssetFactory. It builds one DefaultAssetFactory either from
 * an implementation class named in the service data and loaded by register, or from the
 * definition's basic asset class. That factory is kept for all later calls. If neither source
 * yields a factory, creation fails with a RuntimeException.
 */
package zalmerio.core.assets.services.creator;

import java.io.InputStream;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetException;
import zalmerio.common.assets.definition.AssetFactory;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.core.assets.defaults.DefaultAssetFactory;

public class AssetServiceCreator<A extends Asset<?>>  extends AssetService<A, AssetServiceCreatorData> implements  AssetFactory<A> {
    /**
     * Built once by verifyDefaultAssetFactory; it is null until the first createAsset call.
     */
    protected DefaultAssetFactory<A> defaultFactory =null;
    /**
     * Class loaded by register; while it is null, getAssetClass falls back to the definition's
     * basic asset class.
     */
    protected Class<A> clazz =null;
    private static final long serialVersionUID = -3005696049539909876L;



    /**
     * Loads the class named by data's implClass through the thread's context class loader, stores
     * it in clazz and returns true. It returns false when only an implName is set. The implName
     * argument appears only in the error message.
     */
    public boolean register(String implName) throws Exception {
        String implClass = null;
        if (data!=null) {
            implClass= data.getImplClass();
        }

        if(implClass==null && data.getImplName()==null)
            throw new AssetException("No implClass or implNames was defined for implemntation name "+implName);



        if(implClass!=null){
            clazz  =(Class<A>) Thread.currentThread().getContextClassLoader().loadClass(implClass);
            if(clazz==null){
                throw new AssetException("Unable to load class asset class "+implClass);
            }
            return true;
        }
        return false;
    }

    protected Class<A> getAssetClass(){

            if(clazz==null){
                return getDefinition().getBasicAssetClass();
            }
            return clazz;

    }

    protected void verifyDefaultAssetFactory() throws Exception {
        if(defaultFactory==null) {
            synchronized (this) {
                if(defaultFactory==null) {
                    // The implementation branch needs both implClass and implName; with only one
                    // of them set, the definition's basic asset class is used instead.
                    if (data.getImplClass() != null && data.getImplName()!=null) {
                        // register reads implClass from data again, so with implClass set here it
                        // either loads the class and returns true or throws.
                        if (register(data.getImplName())) {
                            // use the implementation class loaded by register
                            DefaultAssetFactory<A> tmpFactory = new DefaultAssetFactory<A>(getAssetClass(), getDefinition().getAssetType());
                            defaultFactory = tmpFactory;
                        }
                    } else if (getDefinition() != null) {
                        DefaultAssetFactory<A> tmpFactory = new DefaultAssetFactory<A>(getDefinition().getBasicAssetClass(), getDefinition().getAssetType());
                        defaultFactory = tmpFactory;
                    }

                    // Reached when the data does not name both an implClass and an implName and
                    // the service has no definition.
                    if (defaultFactory == null) {
                        throw new RuntimeException("Unknown class for create asset service for class " + data.getImplClass());
                    }
                }
            }

        }
    }
        @Override
    public A createAsset() throws Exception {
            // Must come before each use of defaultFactory, because the factory is only created on
            // demand.
            verifyDefaultAssetFactory();
            return  defaultFactory.createAsset();


    }

    @Override
    public A createAsset(InputStream inputStream) throws Exception {
        verifyDefaultAssetFactory();
        return  defaultFactory.createAsset(inputStream);
    }
}
