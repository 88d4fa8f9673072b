/*
 * Selects the file scanning method, defaulting to All, and writes it to the configuration as a
 * number under the section key scanMethod.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params.advanced;

import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.enums.ScanMethod;

/**
 * Настройки метода сканирования файлов
 *
 */

public class ScanMethodAdvancedSettings extends AbstractDirectoryAdvancedSection
{
    private static final long serialVersionUID = -2142437094001990115L;

    public static final String ADVANCED_SETTINGS_KEY = "scanMethod";
    
    protected ScanMethod scanMethod = ScanMethod.All;
    
    /**
     * Конструктор
     */
    public ScanMethodAdvancedSettings()
    {
        super();
    }

    
    /* (non-Javadoc)
     * @see zalmerio.middleware.bl.manager.addata.scandirectory.params.advanced.AbstractDirectoryAdvancedSection#updateConfiguration(zalmerio.eye.automation.tasks.scan.ScanConfiguration)
     */
    @Override
    protected void updateConfiguration(ScanConfiguration config) throws Exception
    {
        if (getScanMethod() != null) {
            // FileName maps to 2 and Templates to 1; All or any other constant maps to 0, so the
            // default All writes 0. A null method leaves the configuration untouched.
            int method = 0;
            if (getScanMethod() == ScanMethod.FileName) {
                method = 2;
            }
            else if (getScanMethod() == ScanMethod.Templates) {
                method = 1;
            }
            
            config.setScanMethod(method);
        }
    }


    
    /**
     * @param scanMethod the scanMethod to set
     */
    public void setScanMethod(ScanMethod scanMethod)
    {
        this.scanMethod = scanMethod;
    }


    
    /**
     * @return the scanMethod
     */
    public ScanMethod getScanMethod()
    {
        return scanMethod;
    }


    @Override
    public String getKey()
    {
        return ADVANCED_SETTINGS_KEY;
    }

}
