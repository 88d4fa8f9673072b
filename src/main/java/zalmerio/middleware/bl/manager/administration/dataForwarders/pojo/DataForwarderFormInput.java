/*
 * Holds the replay form's input and turns loosely typed request values into typed objects.
 * setTimeFrameFilter rebuilds a TimeFrameFilterPojo from nested maps keyed "start" and "end".
 * setTargets turns each target map into a ForwarderModel with its configuration and data filter
 * wrappers. SaveReplayDataForwarderBEExecuter reads these fields to build its save request, and
 * DataForwardingModel.setForwarders reuses setTargets to convert single map entries.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class DataForwarderFormInput {

    protected String templateId;

    protected String adHocName;

    protected String description;


    /**
     * Null until setTimeFrameFilter runs; after that it is always a non-null pojo, even when the
     * setter got null.
     */
    protected TimeFrameFilterPojo timeFrameFilter;

    /**
     * Null until setTargets runs; afterwards it is always a list, possibly empty.
     */
    protected List<ForwarderModel> targets;

    /**
     * Starts empty rather than null; the executer also treats null as empty and trims the value.
     */
    protected String sourceQuery = "";

    /**
     * Stays null unless set; the executer accepts an empty merged query only when this list is
     * non-empty.
     */
    protected List<String> selectSources;

    /**
     * Get the time frame filter
     *
     * @return The time frame filter
     */
    public TimeFrameFilterPojo getTimeFrameFilter() {
        return timeFrameFilter;
    }

    /**
     * Set the time frame filter from its map representation
     *
     * @param timeFrameFilter Map with "start" and "end" parts
     */
    public void setTimeFrameFilter(Object timeFrameFilter) {
        TimeFrameFilterPojo timeFrameFilterPojo = new TimeFrameFilterPojo();
        // The argument must be a Map or the cast throws; a null argument leaves a pojo with
        // neither start nor end.
        Map<Object, Object> timeFrameMap = (Map<Object, Object>) timeFrameFilter;
        if (timeFrameMap != null) {
            for (Map.Entry<Object, Object> entry : timeFrameMap.entrySet()) {
                TimeFrameFilterPartPojo timeFrameFilterPartPojo = new TimeFrameFilterPartPojo();
                // Each part must be a LinkedHashMap; another Map type throws ClassCastException,
                // and a null part throws NullPointerException at entrySet.
                LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) entry.getValue();
                for (Map.Entry<String, Object> objectEntry : map.entrySet()) {
                    String key = objectEntry.getKey();
                    Object value = objectEntry.getValue();
                    // Keys are matched exactly and case-sensitively; unknown keys are ignored.
                    if (key.equals("type")) {
                        timeFrameFilterPartPojo.setType((String) value);
                    }
                    if (key.equals("absolute")) {
                        AbsoluteTimeFramePartPojo absolute = new AbsoluteTimeFramePartPojo();
                        LinkedHashMap<String, Object> absoluteMap = (LinkedHashMap<String, Object>) objectEntry.getValue();
                        if (absoluteMap.get("date") != null) {
                            absolute.setDate(absoluteMap.get("date").toString());
                        }
                        if (absoluteMap.get("time") != null) {
                            absolute.setTime(absoluteMap.get("time").toString());
                        }
                        timeFrameFilterPartPojo.setAbsolute(absolute);
                    }

                    if (key.equals("relative")) {
                        RelativeTimeFramePartPojo relative = new RelativeTimeFramePartPojo();
                        LinkedHashMap<String, Object> relativeMap = (LinkedHashMap<String, Object>) objectEntry.getValue();
                        if (relativeMap.get("units") != null) {
                            relative.setUnits(relativeMap.get("units").toString());
                        }
                        if (relativeMap.get("type") != null) {
                            relative.setType(relativeMap.get("type").toString());
                        }
                        if (relativeMap.get("amount") != null) {
                            // The amount goes through toString, so "7" and 7 both become 7, while
                            // "7.5" throws NumberFormatException.
                            relative.setAmount(Integer.parseInt(relativeMap.get("amount").toString()));
                        }
                        timeFrameFilterPartPojo.setRelative(relative);
                    }
                }
                // Parts under keys other than "start" or "end" are built and then dropped. For
                // example, {"start": {"type": "relative", "relative": {"amount": "7"}}} fills only
                // start, with type "relative" and amount 7.
                if (entry.getKey().equals("start")) {
                    timeFrameFilterPojo.setStart(timeFrameFilterPartPojo);
                } else if (entry.getKey().equals("end")) {
                    timeFrameFilterPojo.setEnd(timeFrameFilterPartPojo);
                }

            }

        }

        this.timeFrameFilter = timeFrameFilterPojo;

    }


    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<ForwarderModel> getTargets() {
        return targets;
    }


    /**
     * Set the output targets, converting map entries into forwarder models
     *
     * @param targets Maps or forwarder models
     */
    public void setTargets(List<Object> targets) {
        // A null list gives an empty list, never null.
        List<ForwarderModel> forwarderModels = new ArrayList<>();
        if (targets != null) {
            for (Object forwarderObj : targets) {
                // Each target gets its own configuration object, so converted targets never share
                // one.
                JSONObject configuration = new JSONObject();
                // The try wraps one element at a time: an exception while converting a target
                // drops only that target and the loop goes on.
                try {
                    ForwarderModel forwarderModel = null;
                    if (forwarderObj instanceof Map) {
                        Map<Object, Object> forwarderMap = (Map<Object, Object>) forwarderObj;
                        forwarderModel = new ForwarderModel();

                        if (forwarderMap.get("type") != null) {
                            forwarderModel.setType(forwarderMap.get("type").toString());
                        }
                        if (forwarderMap.get("id") != null) {
                            forwarderModel.setId(forwarderMap.get("id").toString());
                        }
                        if (forwarderMap.get("name") != null) {
                            forwarderModel.setName(forwarderMap.get("name").toString());
                        }
                        if (forwarderMap.get("description") != null) {
                            forwarderModel.setDescription(forwarderMap.get("description").toString());
                        }
                        if (forwarderMap.get("enabled") != null) {
                            // The cast needs a real Boolean; a string such as "true" throws and
                            // the whole target is dropped.
                            boolean enable = (Boolean) forwarderMap.get("enabled");
                            forwarderModel.setEnabled(enable);
                        }

                        if (forwarderMap.get("configuration") != null) {


                            // The configuration must be a LinkedHashMap. Its entries are copied
                            // one by one, so nested values are the same objects as in the request
                            // map.
                            LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) forwarderMap.get("configuration");
                            for (Map.Entry<String, Object> entry : map.entrySet()) {
                                String key = entry.getKey();
                                Object value = entry.getValue();
                                configuration.put(key, value);
                            }

                            forwarderModel.setConfiguration(configuration);

                        }

                        if (forwarderMap.get("dataFilterInfoWrappers") != null) {

                            List<DataFilterInfoWrapper> dataFilterInfoWrappers = new ArrayList<DataFilterInfoWrapper>();
                            // The list must be an ArrayList whose elements are LinkedHashMaps, or
                            // the cast throws and the target is dropped.
                            ArrayList list = (ArrayList) forwarderMap.get("dataFilterInfoWrappers");
                            for (int i = 0; i < list.size(); i++) {
                                DataFilterInfoWrapper infoWrapper = new DataFilterInfoWrapper();
                                LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) list.get(i);
                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    // Null values are skipped, so no setter is called with null.
                                    if (value == null) {
                                        continue;
                                    }

                                    // Unlike the top-level keys, data filter keys are compared
                                    // case-insensitively, so "Type" and "TYPE" both match.
                                    if (key.toLowerCase().equals("type")) {
                                        infoWrapper.setType(value.toString());
                                    } else if (key.toLowerCase().equals("id")) {
                                        infoWrapper.setId(value.toString());
                                    } else if (key.toLowerCase().equals("name")) {
                                        infoWrapper.setName(value.toString());
                                    } else if (key.toLowerCase().equals("description")) {
                                        infoWrapper.setDescription(value.toString());
                                    } else if (key.toLowerCase().equals("enabled")) {
                                        // Boolean.valueOf on the text gives true only for "true"
                                        // in any letter case; any other value becomes false rather
                                        // than throwing.
                                        infoWrapper.setEnabled(Boolean.valueOf(value.toString()));
                                    } else if (key.toLowerCase().equals("configuration")) {
                                        // A data filter gets the value under its own
                                        // "configuration" key.
                                        JSONObject filterConfiguration = new JSONObject();
                                        // The value must be a Map; its entries are copied into a
                                        // fresh JSONObject.
                                        filterConfiguration.putAll((Map<String, Object>) value);
                                        infoWrapper.setConfiguration(filterConfiguration);
                                    }
                                }
                                dataFilterInfoWrappers.add(infoWrapper);
                            }
                            forwarderModel.setDataFilterInfoWrappers(dataFilterInfoWrappers);

                        }

                        forwarderModels.add(forwarderModel);

                    } else if (forwarderObj instanceof ForwarderModel) {
                        // Targets that are already models pass through unchanged; other element
                        // types are skipped.
                        forwarderModels.add((ForwarderModel) forwarderObj);
                    }
                } catch (Exception e) {

                }
            }
        }

        // The converted list replaces any earlier targets rather than adding to them.
        this.targets = forwarderModels;
    }

    public String getSourceQuery() {
        return sourceQuery;
    }

    public void setSourceQuery(String sourceQuery) {
        this.sourceQuery = sourceQuery;
    }

    public List<String> getSelectSources() {
        return selectSources;
    }

    public void setSelectSources(List<String> selectSources) {
        this.selectSources = selectSources;
    }

    public String getAdHocName() {
        return adHocName;
    }

    public void setAdHocName(String adHocName) {
        this.adHocName = adHocName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
