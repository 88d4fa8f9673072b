package zalmerio.middleware.bl.manager.addata.logparams.simple;

import zalmerio.middleware.bl.manager.addata.logparams.advanced.BasicAdvancedLogSettings;

/**
 * Advanced parameters for adding Simple Log
 *
 * @see FileAttributesAdvancedSettings - Basic file Attributes
 * @see FileFiltersAdvancedSettings - File Filters (limits, filters etc.)
 * @see FileEolRepAdvancedSettings - Character replacement
 * @see BasicAdvancedLogSettings
 *
 */
public class SimpleAdvancedSettings extends BasicAdvancedLogSettings {
    
    private static final long serialVersionUID = 965090284282115400L;

    @Override
    public void init() {
        // Base sections are added first; these three follow in this order.
        super.init();
        addSection( new FileAttributesAdvancedSettings() );
        addSection( new FileFiltersAdvancedSettings() );
        addSection( new FileEolRepAdvancedSettings() );
    }

    /**
     * Always return 'simple'
     */
    @Override
    public String getAdvancedType() {
        return "simple";
    }

}
