/*
 * Builds the file-selection part of a scan: include and exclude patterns, subdirectory depth, and
 * an optional ScanFileFilter that limits files by age and by count. The time range and unit live
 * in an AddDataDateFilter, and the accessors translate between it and nullable values.
 * updateConfiguration writes every field on each call, using empty strings, a depth of 1000 or a
 * null filter for unset values, so it overwrites earlier settings rather than merging with them.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.params.advanced;

import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanFileFilter;
import zalmerio.middleware.bl.manager.addata.pojo.AddDataDateFilter;
import zalmerio.middleware.bl.manager.addata.pojo.enums.TimeUnits;

/**
 * Настройки файльтров сканирования файлов
 *
 */

public class ScanFileFiltersAdvancedSettings extends AbstractDirectoryAdvancedSection
{
    private static final long serialVersionUID = -9054126810453998682L;

    public static final String ADVANCED_SETTINGS_KEY = "fileFilters";
    
    /**
     * Maximum number of files to include; only values above zero produce a limit.
     */
    protected Integer incldLast;
    
    /**
     * Default depth. updateConfiguration also falls back to 1000 when this is set to null.
     */
    protected Integer subdirsScanLevel = 1000;
    
    /**
     * Date filters
     */
    protected AddDataDateFilter dateFilter = new AddDataDateFilter();
    
    protected String filesToInclude;
    
    protected String filesToExclude;
    
    
    /**
     * Конструктор
     * 
     */
    public ScanFileFiltersAdvancedSettings()
    {
        super();
    }

    /**
     * Обновить конфиг.
     */
    @Override
    protected void updateConfiguration(ScanConfiguration config) throws Exception
    {
        // A null pattern is written as an empty string, clearing whatever the configuration held.
        if (getFilesToInclude() != null) {
            config.setFilesToInclude(getFilesToInclude());
        }
        else {
            config.setFilesToInclude("");
        }
        
        if (getFilesToExclude() != null) {
            config.setFilesToExclude(getFilesToExclude());
        }
        else {
            config.setFilesToExclude("");
        }
        
        if (getSubdirsScanLevel() != null) {
            config.setSubdirsScanLevel(getSubdirsScanLevel());
        }
        else {
            config.setSubdirsScanLevel(1000);
        }
        
        // When no filter applies, the configuration's filter is set to null, removing one set
        // earlier.
        ScanFileFilter fileFilter = createScanFileFilter();
        
        if (fileFilter != null) {
            config.setScanFileFilter(fileFilter);
            
        }
        else {
            config.setScanFileFilter(null);
        }
        
    }
    
    
    /**
     * Создать фильтры по дате.
     * 
     * @return
     */
    protected ScanFileFilter createScanFileFilter()
    {
        ScanFileFilter scanFilter = null;
        
        // A time filter needs a positive range and a unit, and intValue narrows the range to an
        // int. For example, range 7 with a unit and incldLast null gives a filter with interval 7
        // and no file limit.
        if (getTimeRange() != null && getTimeRange().longValue() > 0 && getTimeUnit() != null) {
            scanFilter = new ScanFileFilter();
            scanFilter.setTimeInterval(getTimeRange().intValue());
            scanFilter.setTimeIntervalUnit(getTimeUnit());
        }
        // The count limit can stand alone or share the filter with the time interval. With the
        // range unset and incldLast 5, the filter holds only a maximum of 5 files; with both
        // unset, null is returned.
        if (getIncldLast() != null && getIncldLast().intValue() > 0) {
            if (scanFilter == null) {
                scanFilter = new ScanFileFilter();
            }
            scanFilter.setMaxNumberOfFiles(getIncldLast());
        }
        
        return scanFilter;
    }

    @Override
    public String getKey()
    {
        return ADVANCED_SETTINGS_KEY;
    }


    /**
     * @return the incldLast
     */
    public Integer getIncldLast()
    {
        return incldLast;
    }

    /**
     * @param incldLast the incldLast to set
     */
    public void setIncldLast(Integer incldLast)
    {
        this.incldLast = incldLast;
    }

    /**
     * @return the timeRange
     */
    public Long getTimeRange()
    {
        // Zero and negative stored ranges read back as null, including the -1 that setTimeRange
        // stores for null.
        return dateFilter.getTimeRange() <= 0 ? null : dateFilter.getTimeRange();
    }

    /**
     * @param timeRange the timeRange to set
     */
    public void setTimeRange(Long timeRange)
    {
        // Null is stored as -1, and setTimeRange(0L) stores 0; getTimeRange reports both as null.
        dateFilter.setTimeRange(timeRange == null ? -1 : timeRange);
    }

    /**
     * @return the timeUnit
     */
    public String getTimeUnit()
    {
        return dateFilter.getTimeUnit().toString();
    }

    /**
     * @param timeUnit the timeUnit to set
     */
    public void setTimeUnit(String timeUnit)
    {
        // Null or empty input keeps the current unit. Any other string must match a TimeUnits
        // constant name exactly, or Enum.valueOf throws IllegalArgumentException.
        if (timeUnit != null && timeUnit.length() > 0) {
            dateFilter.setTimeUnit(TimeUnits.valueOf(timeUnit));
        }
    }

    
    /**
     * @return the subdirsScanLevel
     */
    public Integer getSubdirsScanLevel()
    {
        return subdirsScanLevel;
    }

    
    /**
     * @param subdirsScanLevel the subdirsScanLevel to set
     */
    public void setSubdirsScanLevel(Integer subdirsScanLevel)
    {
        this.subdirsScanLevel = subdirsScanLevel;
    }

    
    /**
     * @return the filesToInclude
     */
    public String getFilesToInclude()
    {
        return filesToInclude;
    }

    
    /**
     * @param filesToInclude the filesToInclude to set
     */
    public void setFilesToInclude(String filesToInclude)
    {
        this.filesToInclude = filesToInclude;
    }

    
    /**
     * @return the filesToExclude
     */
    public String getFilesToExclude()
    {
        return filesToExclude;
    }

    
    /**
     * @param filesToExclude the filesToExclude to set
     */
    public void setFilesToExclude(String filesToExclude)
    {
        this.filesToExclude = filesToExclude;
    }

}
