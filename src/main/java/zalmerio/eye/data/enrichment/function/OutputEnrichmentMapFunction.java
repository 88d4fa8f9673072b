/*
 * Output function that maps an event value to another value. init requires exactly two options:
 * fType names split on ";" and mapping specs split on "#_#", each spec becoming a
 * MapSearchDataFormat. getResult goes through the names in order and fetches each value through
 * getValueByFtypeName. Each non-empty value is passed through the mappings in order, and the first
 * non-empty result is returned. If none gives a result, it returns "".
 */
package zalmerio.eye.data.enrichment.function;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.data.enrichment.EnrichmentException;
import zalmerio.eye.data.enrichment.EventEnrichmentRequest;
import zalmerio.eye.search.data.format.MapSearchDataFormat;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class OutputEnrichmentMapFunction extends OutputEnrichmentFunction {

    protected PathData[] pathDatas;
    /**
     * init appends to this list rather than replacing it, so a second init call adds its names
     * after the earlier ones.
     */
    protected ArrayList<String> ftypeNames = new ArrayList<>();

    public static class PathData {
        String path;
        MapSearchDataFormat transformer;
        @Override
        public String toString() {
            return "PathData{" +
                    "path='" + path + '\'' +
                    '}';
        }
    }
    
    public OutputEnrichmentMapFunction() {
        super();
    }

    @Override
    public void init(String[] options) throws Exception {
        super.init(options);
        if (options == null || options.length != 2) {
            throw new IllegalArgumentException("Missing arguments for audity mapping function output");
        }
        String[] ftypes = ZalmerioUtil.split(options[0], ";");
        this.ftypeNames.addAll(Arrays.asList(ftypes));
        String[] pathsSplitted = ZalmerioUtil.split(options[1], "#_#");
        // Unlike the name list, the mapping array is replaced on each init.
        pathDatas = new PathData[pathsSplitted.length];
        for (int i = 0 ; i < pathsSplitted.length ; i++) {
            pathDatas[i] = new PathData();
            pathDatas[i].path = pathsSplitted[i];
            // The spec goes both to the constructor and to setMapStr. Only a failure in setMapStr
            // is wrapped in an EnrichmentException naming the spec.
            pathDatas[i].transformer = new MapSearchDataFormat(pathDatas[i].path);
            try {
                pathDatas[i].transformer.setMapStr(pathsSplitted[i]);
            } catch (Exception e) {
                throw new EnrichmentException("Mapping output function, Failed to initialize transformer for " + pathDatas[i].path, e);
            }
        }
    }

    @Override
    public String getResult(EventEnrichmentRequest request) {
        // Returns "" when the data model is missing or when no mappings or names are configured;
        // request itself must be non-null.
        if (request.getDataModel() != null && ArrayUtils.isNotEmpty(pathDatas) && CollectionUtils.isNotEmpty(ftypeNames)) {
            for (String ftypeName : ftypeNames) {
                String generatedValue = super.getValueByFtypeName(request,ftypeName);
                if (StringUtil.isNotEmpty(generatedValue)) {
                    // first mapping that yields a value wins
                    for (PathData pathData : pathDatas) {
                        // No event is passed, so each mapping works only from the value text.
                        Object data = pathData.transformer.format(generatedValue, (SearchDataModelEvent) null);
                        String transformedValue = data == null ? null : data.toString();
                        if (StringUtil.isNotEmpty(transformedValue)) {
                            return transformedValue;
                        }
                    }

                    // This is logged only when enrichment logging is enabled; the loop then tries
                    // the next name. Example: names ["a","b"] with "a" empty and "b" = "x", where
                    // the first mapping gives nothing and the second gives "Y", returns "Y".
                    EnrichmentFunctionUtil.log("Missing value: " + generatedValue + " in mapping file.");
                }
            }
        }

        return "";
    }

}
