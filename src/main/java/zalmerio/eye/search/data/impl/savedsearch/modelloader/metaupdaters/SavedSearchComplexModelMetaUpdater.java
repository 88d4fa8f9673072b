/*
 * Copies summary statistics from a saved search's over-time result into a complex-events model.
 * updateSourceWithMeta checks that the source is a complex-events model.
 * updateComplexSourceWithMeta then unwraps the over-time meta model and the source's complex-event
 * statistics and runs three steps in order: updateStatistics fills the statistics from the first
 * row of the total slot, updateStatisticsOvertime attaches the over-time model, and an empty hook
 * runs last. Column names are mapped to statistic types through namesToTypes, which is filled from
 * configuration on first use and kept per instance. Both models must be set through the inherited
 * setters before the call.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader.metaupdaters;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMeta;
import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMetaStatistics;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMetaStatistics;
import zalmerio.eye.util.ZalmerioUtil;

public class SavedSearchComplexModelMetaUpdater extends SavedSearchModelMetaUpdater {

    /**
     * Maps a lower-cased column name to a lower-cased statistic type keyword. It stays empty until
     * buildNamesToTypes runs, and every later updateStatistics call on this instance reuses it.
     */
    protected Map<String, String> namesToTypes = new HashMap<>();

    @Override
    public void updateSourceWithMeta() {
        // Any other source type, or a missing model, leaves the source unchanged without error.
        if (sourceModel != null && metaModel != null && sourceModel instanceof SearchResultComplexEventsModel) {
            SearchResultComplexEventsModel complexModel = (SearchResultComplexEventsModel) sourceModel;
            updateComplexSourceWithMeta(complexModel);
        }
    }

    /**
     * Fills the map only while it is empty, so the configured property is normally read once per
     * instance. If configuration yields no entries, it is read again on each call.
     */
    protected void buildNamesToTypes() {
        if (namesToTypes.isEmpty()) {
            // Each pair is written as type=display name, and the loop below inverts it. With this
            // default, a column named "Total Duration Time" is looked up as "total duration time"
            // and resolves to "totaldurationtime".
            String defaultProp = "count=count,totalevents=total events,totaldurationtime=total duration time,mindurationtime=min duration time,maxdurationtime=max duration time,mineventscount=min events count,maxeventscount=max events count,totalclose=total close,totalclosedurationtime=total close duration time,groups=groups,type=type";
            String propStr = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.modelLoader.cep.meta.updater.columnNamesToTypes", defaultProp);
            java.util.Properties prop = ZalmerioUtil.getPropertiesFromString(propStr, ",", false);
            for (java.util.Map.Entry<Object, Object> entry : prop.entrySet()) {
                // Value and key are swapped and both are lower-cased, so lookups must lower-case
                // the column name. If two types share one display name, only the last one read is
                // kept.
                namesToTypes.put(entry.getValue().toString().toLowerCase(), entry.getKey().toString().toLowerCase());
            }

        }
    }

    /**
     * Runs only when the meta model is an over-time model and the source carries complex-event
     * meta with complex-event statistics; in every other case nothing changes.
     */
    protected void updateComplexSourceWithMeta(SearchResultComplexEventsModel complexModel) {
        if (metaModel instanceof SearchResultOverTimeDataModel) {
            SearchResultOverTimeDataModel overTimeModel = (SearchResultOverTimeDataModel) metaModel;
            SearchDataModelSlotEvent totalSlotEvent = overTimeModel.getTotalSlotEvent();
            overTimeModel.getSlots();

            SearchDataModelMeta metaData = complexModel.getMetaData();
            if (metaData instanceof SearchDataModelComplexEventMeta) {
                SearchDataModelComplexEventMeta complexMeta = (SearchDataModelComplexEventMeta) metaData;
                SearchDataModelTransactionsMetaStatistics statistics = complexMeta.getStatistics();
                if (statistics instanceof SearchDataModelComplexEventMetaStatistics) {
                    SearchDataModelComplexEventMetaStatistics complexStatistics = (SearchDataModelComplexEventMetaStatistics) statistics;
                    // Statistics are filled before the over-time model is attached and before the
                    // hook runs, so an override of either later step sees completed statistics.
                    updateStatistics(complexModel, complexStatistics, totalSlotEvent);
                    updateStatisticsOvertime(complexModel, statistics, overTimeModel);
                    updateComplexModelWithStatistics(complexModel, statistics);
                }
            }
        }
    }

    /**
     * Reads only row 0 of the total slot's table. A null slot, a null table, an empty table or
     * missing column meta ends the method with the statistics unchanged.
     */
    protected void updateStatistics(SearchResultComplexEventsModel complexModel, SearchDataModelTransactionsMetaStatistics statistics, SearchDataModelSlotEvent event) {
        if (event == null) {
            return;
        }
        SearchResultTableDataModel rowsModel = event.getRowsModel();
        if (rowsModel == null) {
            return;
        }

        SearchDataModelMeta metaData = rowsModel.getMetaData();
        if (rowsModel.eventsCount() > 0 && metaData != null && metaData.getColumns() != null) {
            SearchResultTableDataRow row = rowsModel.getRowAt(0);
            SearchDataMetaColumnInfo[] columns = metaData.getColumns();
            if (columns != null) {
                if (complexModel != null) {
                    // Cleared before any value is written. Callers without a complex model pass
                    // null and skip this step.
                    complexModel.setUpdateStatistics(false);
                }

                buildNamesToTypes();

                for (SearchDataMetaColumnInfo column : columns) {
                    SearchDataMetaQuery metaQuery = column.getMetaQuery();
                    Object dataByMeta = row.getDataByMeta(metaQuery);
                    if (dataByMeta != null) {
                        String colName = metaQuery.getColumnName();
                        // With the default map, a column "Max Events Count" holding 12 resolves to
                        // "maxeventscount" and sets the maximum events count to 12. A column
                        // "region" has no entry and falls into the branch below.
                        String type = namesToTypes.get(colName.toLowerCase());
                        if (type == null) {
                            if (statistics instanceof SearchDataModelComplexEventMetaStatistics) {
                                SearchDataModelComplexEventMetaStatistics complexStatistics = (SearchDataModelComplexEventMetaStatistics) statistics;
                                // Unmapped columns are kept as enrichment under their own column
                                // name, as typed and not lower-cased.
                                addEnrichment(colName, dataByMeta, statistics);
                            }
                        } else if (type.equalsIgnoreCase("count")) {
                            if (dataByMeta instanceof Number) {
                                // Numeric types are written only when the cell holds a Number, so
                                // a string such as "12" is ignored. Fractions are truncated by
                                // longValue.
                                statistics.setCount(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("totalevents")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setTotalEvents(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("totaldurationtime")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setTotalTime(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("mindurationtime")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setMinDuration(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("maxdurationtime")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setMaxDuration(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("mineventscount")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setEventsMin(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("maxeventscount")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setEventsMax(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("totalclose")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setTotalCloseCount(((Number) dataByMeta).longValue());
                            }
                        } else if (type.equalsIgnoreCase("totalclosedurationtime")) {
                            if (dataByMeta instanceof Number) {
                                statistics.setTotalCloseTime(((Number) dataByMeta).longValue());
                            }

                        } else if (type.equalsIgnoreCase("groups")) {
                            // Groups and type cells are recorded as enrichment under the type
                            // keyword rather than under the column name.
                            addEnrichment(type, dataByMeta, statistics);

                        } else if (type.equalsIgnoreCase("type")) {
                            addEnrichment(type, dataByMeta, statistics);
                        }

                    }
                }
                // Runs after all columns, so the average uses the total time and count written
                // above. It also runs when no column matched.
                statistics.updateAverageTime();
            }

        }
    }

    /**
     * Splits the value's string form on commas and adds each non-empty piece under key; for
     * example, "a,,b" adds "a" and "b". Statistics that are not complex-event statistics are
     * skipped.
     */
    protected void addEnrichment(String key, Object dataByMeta, SearchDataModelTransactionsMetaStatistics statistics) {
        if (statistics instanceof SearchDataModelComplexEventMetaStatistics) {
            SearchDataModelComplexEventMetaStatistics complexStatistics = (SearchDataModelComplexEventMetaStatistics) statistics;
            String str = dataByMeta.toString();
            if (StringUtils.isNotEmpty(str)) {
                String[] split = str.split(",");
                for (String s : split) {
                    if (StringUtils.isNotEmpty(s)) {
                        complexStatistics.addEnrichment(key, s);
                    }
                }
            }

        }
    }

    /**
     * Stores the over-time model as the source's meta data model; complexModel must be non-null
     * here.
     */
    protected void updateStatisticsOvertime(SearchResultComplexEventsModel complexModel, SearchDataModelTransactionsMetaStatistics statistics, SearchResultOverTimeDataModel overTimeModel) {
        complexModel.setMetaDataModel(overTimeModel);
    }

    /**
     * Empty here and called last by updateComplexSourceWithMeta, so an override runs after the
     * statistics are filled and the over-time model is attached.
     */
    protected void updateComplexModelWithStatistics(SearchResultComplexEventsModel complexModel, SearchDataModelTransactionsMetaStatistics statistics) {
    }

}
