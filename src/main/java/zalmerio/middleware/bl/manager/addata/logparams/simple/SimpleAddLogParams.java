/*
 * Extends the common add-log parameters with an AddFileLogParams part and forwards builder
 * synchronization to it. initDefaults creates that part after the base defaults. updateBuilder and
 * updateFromBuilder run the base class first and then the file part, if there is one. The advanced
 * settings are a SimpleAdvancedSettings.
 */
package zalmerio.middleware.bl.manager.addata.logparams.simple;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.advanced.AdvancedLogSettings;

/**
 * General parameters for adding a Simple log.
 * @see SimpleLogBrowserBuilder
 * 
 *
 */
public class SimpleAddLogParams extends AddLogParams {
    
    private static final long serialVersionUID = -4612725153933717366L;
    
    private AddFileLogParams addFileLogParams;
    
    @Override
    public void initDefaults() {
        super.initDefaults();
        // Created through an overridable factory so that subclasses can supply their own file
        // parameters.
        addFileLogParams = createAddFileLogParams();
    }
    
    
    @Override
    protected AdvancedLogSettings createAdvancedSettings() {
        // Supplies the section set holding the file attribute, file filter and character
        // replacement settings.
        return new SimpleAdvancedSettings();
    }
    
    protected AddFileLogParams createAddFileLogParams() {
        return new AddFileLogParams();
    }
    
    public AddFileLogParams getAddFileLogParams() {
        return addFileLogParams;
    }

    public void setAddFileLogParams(AddFileLogParams addFileLogParams) {
        this.addFileLogParams = addFileLogParams;
    }

    /**
     * Update SimpleLogBrowserBuilder from current params.
     * @throws Exception 
     */
    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        super.updateBuilder(builder);
        // The file part is null until initDefaults or the setter assigns it; in that case only the
        // base parameters are copied.
        if (addFileLogParams != null) {
            addFileLogParams.updateBuilder(builder);
        }
    }
    
    /**
     * Update current SimpleAddLogParams by SimpleLogBrowserBuilder.
     * @throws Exception 
     */
    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        super.updateFromBuilder(builder);
        if (addFileLogParams != null) {
            addFileLogParams.updateFromBuilder(builder);
        }
    }
    

}
