/*
 * Groups the sections of a directory-scan request (connection, directory, basic, advanced and log
 * selection) and applies each one to a UIScanDirectoryRunner in a fixed order. The constructor
 * leaves every section null. initDefaults fills them through protected factory methods, which a
 * subclass can override to supply its own section types. When Jackson reads JSON, it picks the
 * class from the logSourceType property.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;
import zalmerio.middleware.bl.manager.addata.scandirectory.params.advanced.AdvancedScanDirectorySettings;

/**
 * Параметры добавления данных интеграции
 *
 */

@JsonTypeInfo(use= JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="logSourceType", defaultImpl = ScanDirectoryParams.class, visible = true)
@JsonSubTypes(
{
    // The names "simple", "SshLog" and "HdfsLog", and the default, all resolve to this same class.
    // With visible = true the name is also passed to setLogSourceType, so it only changes the
    // stored value, not the type built.
    @JsonSubTypes.Type(value = ScanDirectoryParams.class, name = "simple"), 
    @JsonSubTypes.Type(value = ScanDirectoryParams.class, name = "SshLog"),
    @JsonSubTypes.Type(value = ScanDirectoryParams.class, name = "HdfsLog") 
})
public class ScanDirectoryParams implements Serializable, DirectoryParamsSection
{
    private static final long serialVersionUID = -4634246528313501014L;
    
    protected String logSourceType;
    
    protected DirectoryParams directoryParams;
    
    protected ConnectionScanDirectoryParams connectionLogParams;
    
    protected BasicScanDirectoryParams basicLogParams;
    
    protected AdvancedScanDirectorySettings advancedSettings;
    
    protected ScanLogParams logsParams;

    
    
    /**
     * Конструктор
     */
    public ScanDirectoryParams()
    {
        // init does nothing here, so a new instance has no sections until initDefaults or the
        // setters supply them. A deserialized instance holds only the sections present in its
        // input.
        init();
        
    }
    
    /**
     * Инициализация.
     */
    protected void init()
    {
        
    }

    /**
     * Инициализировать значения по-умолчанию для секций.
     */
    public void initDefaults()
    {
        // Each call replaces every section with a fresh instance, discarding any values set
        // before.
        directoryParams = createDirectoryParams();
        connectionLogParams = createConnectionDataParams();
        advancedSettings = createAdvancedSettings();
        basicLogParams = createBasicParams();
        logsParams = createLogsParams();
        
        
    }
    
    protected DirectoryParams createDirectoryParams()
    {
        return new DirectoryParams();
    }
    
    protected ScanLogParams createLogsParams()
    {
        return new ScanLogParams();
    }

    protected BasicScanDirectoryParams createBasicParams()
    {
        return new BasicScanDirectoryParams();
    }

    protected ConnectionScanDirectoryParams createConnectionDataParams() 
    {
        return new ConnectionScanDirectoryParams();
    }
    
    // init registers the file filter, scan method and file name sections, so the default advanced
    // settings are never empty.
    protected AdvancedScanDirectorySettings createAdvancedSettings()
    {
        AdvancedScanDirectorySettings advanced = new AdvancedScanDirectorySettings();
        advanced.init();
        
        return advanced;
    }

    /**
     * @return the logSourceType
     */
    public String getLogSourceType()
    {
        return logSourceType;
    }

    /**
     * @param logSourceType the logSourceType to set
     */
    public void setLogSourceType(String logSourceType)
    {
        this.logSourceType = logSourceType;
    }
    
    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        // A null runner makes the whole call do nothing, and each null section is skipped.
        if (runner != null) {
            // Sections run in this order. The basic and advanced sections create the runner's
            // ScanConfiguration if it is missing. The log section runs last, so its selection is
            // the last one this method writes; when no logs were chosen, that selection is an
            // empty set.
            if (connectionLogParams != null) {
                connectionLogParams.updateConfiguration(runner);
            }

            if (directoryParams != null) {
                directoryParams.updateConfiguration(runner);
            }
            
            if (basicLogParams != null) {
                basicLogParams.updateConfiguration(runner);
            }
            if (advancedSettings != null) {
                advancedSettings.updateConfiguration(runner);
            }
            if (logsParams != null) {
                logsParams.updateConfiguration(runner);
            }
        }
         
    }

    
    /**
     * @return the connectionLogParams
     */
    public ConnectionScanDirectoryParams getConnectionLogParams()
    {
        return connectionLogParams;
    }

    
    /**
     * @param connectionLogParams the connectionLogParams to set
     */
    public void setConnectionLogParams(ConnectionScanDirectoryParams connectionLogParams)
    {
        this.connectionLogParams = connectionLogParams;
    }


    /**
     * @return the basicLogParams
     */
    public BasicScanDirectoryParams getBasicLogParams()
    {
        return basicLogParams;
    }

    /**
     * @param basicLogParams the basicLogParams to set
     */
    public void setBasicLogParams(BasicScanDirectoryParams basicLogParams)
    {
        this.basicLogParams = basicLogParams;
    }

    /**
     * @return the advancedSettings
     */
    public AdvancedScanDirectorySettings getAdvancedSettings()
    {
        return advancedSettings;
    }

    /**
     * @param advancedSettings the advancedSettings to set
     */
    public void setAdvancedSettings(AdvancedScanDirectorySettings advancedSettings)
    {
        this.advancedSettings = advancedSettings;
    }

    /**
     * @return the directoryParams
     */
    public DirectoryParams getDirectoryParams()
    {
        return directoryParams;
    }

    /**
     * @param directoryParams the directoryParams to set
     */
    public void setDirectoryParams(DirectoryParams directoryParams)
    {
        this.directoryParams = directoryParams;
    }


    
    /**
     * @return the logsParams
     */
    public ScanLogParams getLogsParams()
    {
        return logsParams;
    }


    
    /**
     * @param logsParams the logsParams to set
     */
    public void setLogsParams(ScanLogParams logsParams)
    {
        this.logsParams = logsParams;
    }

}
