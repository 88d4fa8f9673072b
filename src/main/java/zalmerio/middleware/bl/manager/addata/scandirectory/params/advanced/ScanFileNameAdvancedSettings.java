/*
 * Chooses how scanned file names are matched, stores the choice as a FileNamePattern and writes it
 * to the configuration as a number. The constructor takes its default from a configuration
 * property. updateConfiguration maps the enum to the same numbers the constructor reads: 0 None, 1
 * Auto, 2 Suffix.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params.advanced;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.middleware.bl.manager.addata.scandirectory.pojo.enums.FileNamePattern;

/**
 * Настройки шаблона имен файлов для сканирования
 *
 */

public class ScanFileNameAdvancedSettings extends AbstractDirectoryAdvancedSection
{
    private static final long serialVersionUID = -5420583968400548540L;
    
    public static final String ADVANCED_SETTINGS_KEY = "fileNamePattern";
    
    protected FileNamePattern fileNamePattern = FileNamePattern.Auto;
    
    /**
     * Конструктор
     * 
     */
    public ScanFileNameAdvancedSettings()
    {
        super();
        
        // A property value of 2 selects Suffix and 0 selects None. 1, the default argument here,
        // and any other value keep Auto; for example, 5 leaves Auto, which is later written as 1.
        int namePattern = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsInt("zalmerio.eye.admin.wizards.common.scanner.namePatternLogicDefault", 1);
        if (namePattern == 2) {
            fileNamePattern = FileNamePattern.Suffix;
        }
        else if (namePattern == 0) {
            fileNamePattern = FileNamePattern.None;
        }
    }

    /**
     * Обновить конфиг.
     */
    @Override
    protected void updateConfiguration(ScanConfiguration config) throws Exception
    {
        if (getFileNamePattern() != null) {
            int type = -1;
            if (getFileNamePattern() == FileNamePattern.Suffix) {
                type = 2;
            }
            else if (getFileNamePattern() == FileNamePattern.None) {
                type = 0;
            }
            else if (getFileNamePattern() == FileNamePattern.Auto) {
                type = 1;
            }
            // A constant other than the three mapped ones leaves type at -1 and writes nothing. A
            // null pattern also leaves the configuration unchanged.
            if (type >= 0) {
                config.setNamePatternLogic(type);
            }
        }
    }

    @Override
    public String getKey()
    {
        return ADVANCED_SETTINGS_KEY;
    }

    /**
     * @return the fileNamePattern
     */
    public FileNamePattern getFileNamePattern()
    {
        return fileNamePattern;
    }

    /**
     * @param fileNamePattern the fileNamePattern to set
     */
    public void setFileNamePattern(FileNamePattern fileNamePattern)
    {
        this.fileNamePattern = fileNamePattern;
    }

}
