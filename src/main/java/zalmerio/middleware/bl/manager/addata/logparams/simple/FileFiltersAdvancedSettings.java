/*
 * Holds the file-filter part of the advanced settings and copies it to and from a
 * SimpleLogBrowserBuilder. updateBuilder writes the time unit, from-the type and range taken from
 * dateFilter, the ordinal of fileSizeOperation, and a FileFilterConfiguration built by
 * createFileFilterConfiguration. updateFromBuilder reads the builder's FileFilterConfiguration
 * back when there is one, and otherwise falls back to the builder's separate time fields. The
 * dateFilter object is shared: the time-range, from-the and time-unit accessors read and write it
 * directly. Unset counts and ranges are null in this class but are sent as -1 (or any value ≤ 0)
 * to the builder side.
 */
package zalmerio.middleware.bl.manager.addata.logparams.simple;

import java.util.Arrays;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.addata.logic.AddLogParamsHelper;
import zalmerio.middleware.bl.manager.addata.logparams.advanced.AbstractLogAdvancedSection;
import zalmerio.middleware.bl.manager.addata.pojo.AddDataDateFilter;
import zalmerio.middleware.bl.manager.addata.pojo.enums.FileSizeOperation;
import zalmerio.middleware.bl.manager.addata.pojo.enums.TimeUnitType;
import zalmerio.middleware.bl.manager.addata.pojo.enums.TimeUnits;

public class FileFiltersAdvancedSettings extends AbstractLogAdvancedSection {
    
    public static final String ADVANCED_SETTINGS_KEY = "fileFilters";
    private static final long serialVersionUID = -5689315404305794919L;

    /**
     * Null means unset; written to the configuration's files limit as -1, and any value ≤ 0 read
     * back becomes null.
     */
    protected Integer incldLast;
    /**
     * Same null/-1 convention as incldLast, mapped to the configuration's exclude-last value.
     */
    protected Integer xcldLast;

    /**
     * Null when no number filter exists; only a value ≥ 0 produces a NumberFilter.
     */
    protected Long bytes;
    protected String excldNamePtrn;

    /**
     * Its ordinal is the numeric operation code passed to the builder and to NumberFilter; null is
     * sent as -1.
     */
    protected FileSizeOperation fileSizeOperation = FileSizeOperation.GREATER_THAN;

    /**
     * Shared by the time accessors and the builder methods, which read it without creating a new
     * one.
     */
    protected AddDataDateFilter dateFilter = new AddDataDateFilter();


    public FileFiltersAdvancedSettings() {
        super();
    }
    
    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder)
            throws Exception {
        builder.setTimeUnit(getTimeUnit().toString());
        builder.setFromThe(dateFilter.getTimeUnitType().toString());
        // Negative ranges, such as the -1 stored by setTimeRange(null), are sent as 0.
        builder.setTimeRange(dateFilter.getTimeRange() < 0 ? 0 : dateFilter.getTimeRange());
        // -1 marks "no operation" when fileSizeOperation is null.
        int fileSizeOp = -1;
        if (fileSizeOperation != null) {
            fileSizeOp = fileSizeOperation.ordinal();
        }
        builder.setFileSizeOp(fileSizeOp);
        builder.setFileFilterConfiguration(createFileFilterConfiguration());
    }

    
    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder)
            throws Exception {
        FileFilterConfiguration fileFilterConfiguration = builder.getFileFilterConfiguration();
        if (fileFilterConfiguration != null) {
            // сначала заполняем размеры файлов. Если в строке лежит строка-фильтр, то она приоритетнее операции с байтами
            if (fileFilterConfiguration.getNumberFilter() != null) {
                // A stored number filter wins over the builder's separate size operation; the byte
                // count and the operation (its names follow the FileSizeOperation order) come from
                // it.
                bytes = Long.parseLong(fileFilterConfiguration.getNumberFilter().getStringValue());
                // indexOf gives -1 for an operation not in the supported list; the bounds check
                // then keeps the previous fileSizeOperation. Example: an operation at index 2 of
                // the supported list selects FileSizeOperation.values()[2].
                int filterOp = Arrays.asList(NumberFilter.getSupportedOperations()).indexOf(fileFilterConfiguration.getNumberFilter().getOperation());
                if (filterOp >= 0 && filterOp < FileSizeOperation.values().length) {
                    fileSizeOperation = FileSizeOperation.values()[filterOp];
                }
            } else {
                int op = builder.getFileSizeOp();
                // Reset first so that a negative code, or one with no matching ordinal, ends as
                // GREATER_THAN; for example op = -1 skips the loop.
                fileSizeOperation = FileSizeOperation.GREATER_THAN;
                if (op>=0) {
                    FileSizeOperation[] ops = FileSizeOperation.values();
                    if (ops != null) {
                        for (FileSizeOperation fileOp : ops) {
                            if (fileOp.ordinal() == op) {
                                fileSizeOperation = fileOp;
                                break;
                            }
                        }
                    }
                }
                // Without a number filter there is no byte count, so the old value is cleared.
                bytes = null;
            }
            // Values ≤ 0 become null, matching the -1 that createFileFilterConfiguration writes
            // for unset counts.
            xcldLast = fileFilterConfiguration.getExcludeLast() > 0 ? fileFilterConfiguration.getExcludeLast() : null;
            incldLast = fileFilterConfiguration.getFilesLimit() > 0 ? fileFilterConfiguration.getFilesLimit() : null;
            excldNamePtrn = fileFilterConfiguration.getFilesToExclude();
            // A date filter stored in the configuration is preferred over the builder's separate
            // time unit, from-the and range fields.
            if (fileFilterConfiguration.getDateFilter() != null) {
                DateFilter df = fileFilterConfiguration.getDateFilter();
                dateFilter = AddLogParamsHelper.createDateFilter(df);
            } else {
                updateTimeFilter(builder);
            }
        } else {
            // Without a configuration only the date filter is refreshed; bytes, counts and the
            // name pattern keep their previous values.
            updateTimeFilter(builder);
        }
    }
    
    /**
     * Rebuilds dateFilter from the builder's time unit, from-the and range values; used whenever
     * the configuration has no date filter.
     */
    protected void updateTimeFilter(SimpleLogBrowserBuilder builder) {
        dateFilter = AddLogParamsHelper.createDateFilter(builder.getTimeUnit(), builder.getFromThe(), builder.getTimeRange());
    }

    
    /**
     * Builds the configuration sent by updateBuilder; a date filter that cannot be converted
     * causes a MiddlewareIllegalArgumentException.
     */
    protected FileFilterConfiguration createFileFilterConfiguration() throws Exception {
        FileFilterConfiguration fileFilterConfiguration = new FileFilterConfiguration();
        // проверяем размеры файлов
        int fileSizeOp = -1;
        if (fileSizeOperation != null) {
            fileSizeOp = fileSizeOperation.ordinal();
        }
        NumberFilter numberFilter = null;
        DateFilter df = null;
        
        try {
            // Example: bytes = 1024 with an operation set gives a NumberFilter on "1024" with that
            // operation's ordinal; null bytes, negative bytes or a null operation give no number
            // filter.
            if (fileSizeOp > -1 && bytes != null && bytes >= 0l) {
                numberFilter = new NumberFilter(String.valueOf(bytes), fileSizeOp, 0);
            }
        } catch (NumberFormatException e) {
            // When NumberFilter rejects the value, a message about the file size is thrown only if
            // bytes is not positive; otherwise the configuration is built without a number filter.
            if (bytes <= 0) throw new NumberFormatException("A numeric file size must be specified.");
        }

        // проверяем возможный диапазон дат
        if (dateFilter != null) {
            // Conversion failures are wrapped with the original exception as cause.
            try {
                df = AddLogParamsHelper.createDateFilter(dateFilter);
            } catch (Exception e) {
                throw new MiddlewareIllegalArgumentException("Invalid File Filters parameters", e);
            }
            fileFilterConfiguration.setDateFilter(df);
        } else {
            fileFilterConfiguration.setDateFilter(null);
        }
        
        fileFilterConfiguration.setNumberFilter(numberFilter);
        // Null counts are written as -1, which updateFromBuilder turns back into null.
        fileFilterConfiguration.setFilesLimit(incldLast == null ? -1 : incldLast);
        fileFilterConfiguration.setExcludeLast(xcldLast == null ? -1 : xcldLast);
        fileFilterConfiguration.setFilesToExclude(excldNamePtrn);
        return fileFilterConfiguration;
    }


    @Override
    public String getKey() {
        return ADVANCED_SETTINGS_KEY;
    }

    
    public Integer getIncldLast() {
        return incldLast;
    }




    public void setIncldLast(Integer incldLast) {
        this.incldLast = incldLast;
    }




    public Integer getXcldLast() {
        return xcldLast;
    }




    public void setXcldLast(Integer xcldLast) {
        this.xcldLast = xcldLast;
    }


    public Long getBytes() {
        return bytes;
    }


    public void setBytes(Long bytes) {
        this.bytes = bytes;
    }


    public String getExcldNamePtrn() {
        return excldNamePtrn;
    }

    public void setExcldNamePtrn(String excldNamePtrn) {
        this.excldNamePtrn = excldNamePtrn;
    }

    /**
     * A range ≤ 0 is reported as null, so the -1 stored by setTimeRange(null) reads back as null.
     */
    public Long getTimeRange() {
        return dateFilter.getTimeRange() <= 0 ? null : dateFilter.getTimeRange();
    }


    public void setTimeRange(Long timeRange) {
        // Null is stored as -1 because the filter's range is a primitive number.
        dateFilter.setTimeRange(timeRange == null ? -1 : timeRange);
    }


    public FileSizeOperation getFileSizeOperation() {
        return fileSizeOperation;
    }


    public void setFileSizeOperation(FileSizeOperation fileSizeOperation) {
        this.fileSizeOperation = fileSizeOperation;
    }


    public String getFromThe() {
        return dateFilter.getTimeUnitType().toString();
    }


    /**
     * Null or empty leaves the type unchanged; any other string must match a TimeUnitType name
     * exactly, or valueOf throws IllegalArgumentException.
     */
    public void setFromThe(String fromThe) {
        if (null != fromThe && fromThe.length()>0)
            dateFilter.setTimeUnitType(TimeUnitType.valueOf(fromThe));
    }


    public String getTimeUnit() {
        return dateFilter.getTimeUnit().toString();
    }


    /**
     * Same rule as setFromThe, with the name checked against TimeUnits.
     */
    public void setTimeUnit(String timeUnit) {
        if (null != timeUnit && timeUnit.length()>0)
            dateFilter.setTimeUnit(TimeUnits.valueOf(timeUnit));
    }

   


}
