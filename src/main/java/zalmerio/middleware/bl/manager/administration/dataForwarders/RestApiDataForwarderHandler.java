/*
 * Builds a set of extended data forwarder configurations from one input. Each value in the replace
 * map is a count, and every combination of 1-based values across the replace keys becomes one data
 * flow plus one syslog or http output. The host name of that output is the host format with each
 * key replaced by its value. The flow/output pairs are grouped into chunks of at most
 * maxOutputsPerForwarder, and each chunk becomes a forwarder fed by the input query. Each
 * forwarder is written as XML under basePath, or saved through ExtendedDataForwarderManager when
 * basePath is empty. The globalIndex field is shared state that links each flow id to the
 * selectedFlows entry of its output.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ForwarderType;
import zalmerio.eye.data.forwarders.extended.SaveExtendedDataForwarderRequest;
import zalmerio.eye.data.forwarders.extended.SchedulerWrapper;
import zalmerio.eye.data.forwarders.extended.TimeFrameType;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputSourceQuery;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.RestApiDataForwardersInput;

public class RestApiDataForwarderHandler {


    /**
     * Prefix of every generated flow id; the output wrappers rebuild the same id from globalIndex,
     * so both sides must use this constant.
     */
    public static final String DATA_FLOW_CONFIG_PREFIX = "DataFlow_";
    protected RestApiDataForwardersInput input = null;
    /**
     * Counts combinations built so far; read while building a flow and its output, then
     * incremented, so it must not change between those two reads.
     */
    protected int globalIndex = 0;

    public RestApiDataForwarderHandler(RestApiDataForwardersInput input) {
        this.input = input;
    }

    /**
     * Command-line entry: the single argument is either a JSON object or "file:" followed by a
     * path whose content is that JSON.
     */
    public static void main(String[] args) {
        // Read outside any try block, so calling with no arguments fails immediately with an index
        // exception.
        String arg = args[0];
        try {
            System.out.println(arg);
            if (arg != null && arg.startsWith("file:")) {
                // The file content replaces arg, so the second parse below also works on the
                // content and not on the path.
                arg = FileUtil.getFileContent(arg.substring("file:".length()));
            }

            // This parse only reports success or failure; its result is discarded and a failure
            // does not stop execution.
            JSONObject parse = (JSONObject) new JSONParser().parse(arg);
            System.out.println("params we parsed");
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.out.println("no arguments  OR  params weren't parsed ");
        }
        RestApiDataForwardersInput input = new RestApiDataForwardersInput();
        try {
            // Any missing key makes get return null and toString throw, which is wrapped into the
            // single "argument missing" exception.
            JSONObject parse = (JSONObject) new JSONParser().parse(arg);
            input.setQuery(parse.get("query").toString());
            input.setAccountId(parse.get("accountId").toString());
            input.setAccountType(parse.get("accountType").toString());
            input.setHostFormat(parse.get("hostFormat").toString());
            input.setForwarderName(parse.get("forwarderName").toString());

            String basePath = parse.get("basePath").toString();
            // basePath is mandatory here, so runs started from main always write XML files rather
            // than saving through the manager.
            if (StringUtil.isEmpty(basePath)) throw new RuntimeException("basePath Is Missing");
            input.setBasePath(basePath);

            // A value of zero would later make the modulo in getDataFlowsConfigArrayListMap throw
            // ArithmeticException.
            input.setMaxOutputsPerForwarder(Integer.parseInt(parse.get("maxOutputsPerForwarder").toString()));
            // Maps each placeholder key to how many values it takes, for example {"$A":2,"$B":3}.
            input.setReplaceMap((JSONObject) parse.get("replaceMap"));
        } catch (Exception e) {
            throw new RuntimeException("one of the arguments is missing or wasnt parsed properly ", e);
        }

        try {
            RestApiDataForwarderHandler restApiDataForwarderHandler = new RestApiDataForwarderHandler(input);
            restApiDataForwarderHandler.createForwarder();
        } catch (Exception e) {
            throw new RuntimeException("failed to execute", e);
        }
    }

    /**
     * Steps must run in this order: combinations are built first, then chunked, then wrapped in
     * forwarders, and only then persisted.
     */
    public Object createForwarder() throws Exception {
        Map<DataFlowConfig, ExtendedDataForwarderOutput> dataFlowToOutputMap = createDataFlowToOutputMap();

        Map<DataFlowsConfig, ArrayList<ExtendedDataForwarderOutput>> flowsConfigsToOutputs = getDataFlowsConfigArrayListMap(dataFlowToOutputMap);

        List<ExtendedDataForwarder> constructedExtendedDataForwarders = createExtendedDataForwarders(flowsConfigsToOutputs);


        for (ExtendedDataForwarder constructedExtendedDataForwarder : constructedExtendedDataForwarders) {
            // The file is named after the forwarder id, which contains System.nanoTime, so reruns
            // do not overwrite earlier files.
            if (StringUtil.isNotEmpty(input.getBasePath())) {
                persistDataForwarderToPath(constructedExtendedDataForwarder, Paths.get(input.getBasePath(), constructedExtendedDataForwarder.getId() + ".xml").toFile().getAbsolutePath());
            } else {
                ExtendedDataForwarderManager.getInstance().saveExtendedDataForwarder(new SaveExtendedDataForwarderRequest(constructedExtendedDataForwarder));
            }
        }
        // Returns "OK" even if a file write failed, because persistDataForwarderToPath only prints
        // its exceptions; errors from the manager save still propagate.
        return "OK";
    }

    private Map<DataFlowConfig, ExtendedDataForwarderOutput> createDataFlowToOutputMap() {
        Map<DataFlowConfig, ExtendedDataForwarderOutput> dataFlowToOutputMap = new HashMap<>();

        // The key order comes from the map's key set and is fixed once here; the same list is used
        // for the flow's replace transforms and for the host name, so they stay aligned.
        List<String> replaceKeys = new ArrayList<>(input.getReplaceMap().keySet());

        // With {"$A":2,"$B":3} this yields 6 entries, [0,0] through [1,2]; with an empty map it
        // yields one entry with no replace transforms and the unmodified host format.
        addAllPermutations(dataFlowToOutputMap, replaceKeys, 0, new ArrayList<>());

        return dataFlowToOutputMap;
    }

    // Recursively walks every combination of value indexes for the replace keys and builds one flow/output pair per combination
    private void addAllPermutations(Map<DataFlowConfig, ExtendedDataForwarderOutput> dataFlowToOutputMap, List<String> replaceKeys, int keyIndex, List<Integer> knownValues) {
        // Base case: one index has been chosen per key, so knownValues.get(i) belongs to
        // replaceKeys.get(i).
        if (keyIndex == replaceKeys.size()) {
            DataFlowConfig currConfig = buildSingeDataFlow(replaceKeys, knownValues);


            ExtendedDataForwarderOutput currOutput = createDataForwarderOuput(currConfig, replaceKeys, knownValues, input.getAccountType(), input.getAccountId());

            dataFlowToOutputMap.put(currConfig, currOutput);


            // Incremented only after both the flow and the output have read the same value; for
            // example, the third combination gets flow id DataFlow_2 and wrapper id "2".
            globalIndex++;
        } else {
            // The count is parsed from the value's string form; a count of zero or less runs no
            // iterations, so any such key produces no combinations at all.
            int amountOfVariablesForKey = Integer.parseInt(input.getReplaceMap().get(replaceKeys.get(keyIndex)).toString());
            for (int i = 0; i < amountOfVariablesForKey; i++) {
                // A fresh copy per branch keeps sibling iterations from appending to the same
                // list.
                ArrayList<Integer> knownValues1 = new ArrayList<>();
                knownValues1.addAll(knownValues);
                knownValues1.add(i);
                addAllPermutations(dataFlowToOutputMap, replaceKeys, keyIndex + 1, knownValues1);
            }
        }
    }

    private DataFlowConfig buildSingeDataFlow(List<String> replaceKeys, List<Integer> knownValues) {
        DataFlowConfig currConfig = new DataFlowConfig();
        // The id must equal the selectedFlows id written by createSyslogWrapper or
        // createHttpWrapper for this combination.
        currConfig.setId(DATA_FLOW_CONFIG_PREFIX + globalIndex);
        ArrayList<JSONObject> dataFlowComponentConfigs = new ArrayList<>();
        currConfig.setDataFlowComponentConfigs(dataFlowComponentConfigs);

        // The component order is: source filter, then format transform, then one replace transform
        // per key, in key order.
        JSONObject allDataFilter = getAllDataFilterDataFlowComponent();
        JSONObject rawDataTransformer = getFormatTransformerDataFlowComponent();

        dataFlowComponentConfigs.add(allDataFilter);
        dataFlowComponentConfigs.add(rawDataTransformer);

        for (int i = 0; i < replaceKeys.size(); i++) {
            // The index chosen for key i is turned into that key's replacement text.
            JSONObject replaceTransformer = getReplaceTransformerDataFlowComponent(replaceKeys.get(i), knownValues.get(i));
            dataFlowComponentConfigs.add(replaceTransformer);
        }

        return currConfig;
    }

    /**
     * The filter component that passes only the source id "allData".
     */
    private JSONObject getAllDataFilterDataFlowComponent() {
        JSONObject ret = new JSONObject();
        ret.put("name", "sourceId");
        ret.put("type", "filter");
        JSONArray ids = new JSONArray();
        ids.add("allData");
        ret.put("ids", ids);
        return ret;
    }

    private JSONObject getRawDataTransformerDataFlowComponent() {
        JSONObject ret = new JSONObject();
        ret.put("name", "rawData");
        ret.put("type", "transform");
        return ret;


    }

    /**
     * A transform that reduces each event to its Message column before the replace transforms run.
     */
    private JSONObject getFormatTransformerDataFlowComponent() {
        JSONObject ret = new JSONObject();
        ret.put("name", "format");
        ret.put("type", "transform");
        ret.put("format", "[column.Message]");
        return ret;


    }


    private JSONObject getReplaceTransformerDataFlowComponent(String replaceKey, int valueIndex) {
        JSONObject ret = new JSONObject();
        ret.put("name", "replace");
        ret.put("type", "transform");
        // Values are 1-based: an index of 0 replaces the key with "1", matching
        // compileCustomHostName.
        ret.put("with", String.valueOf(valueIndex + 1));
        ret.put("replace", replaceKey);
        // The key is matched literally, not as a regular expression.
        ret.put("isRegex", false);

        return ret;
    }

    private ExtendedDataForwarderOutputDataForwarderWrapper createDataForwarderOuput(DataFlowConfig currConfig, List<String> replaceKeys, List<Integer> knownValues, String accountType, String accountId) {
        ExtendedDataForwarderOutputDataForwarderWrapper extendedDataForwarderOutput = new ExtendedDataForwarderOutputDataForwarderWrapper();

        String customHostName = compileCustomHostName(replaceKeys, knownValues);

        // The comparison is exact and case-sensitive, and a null accountType throws
        // NullPointerException here.
        if (accountType.equals("syslog")) {
            extendedDataForwarderOutput.setDataForwarderWrapper(createSyslogWrapper(customHostName, accountId));
        } else if (accountType.equals("http")) {
            extendedDataForwarderOutput.setDataForwarderWrapper(createHttpWrapper(customHostName, accountId));
        } else {
            // Thrown on the first combination, so no forwarder is built or persisted for an
            // unknown type.
            throw new RuntimeException("unsupported output type");
        }

        return extendedDataForwarderOutput;

    }

    /**
     * Uses the same 1-based values as the replace transforms; for example, format "host-$A-$B"
     * with indexes [1,2] becomes "host-2-3". String.replace substitutes every literal occurrence,
     * so a key contained in another key can alter it if it is replaced first.
     */
    private String compileCustomHostName(List<String> replaceKeys, List<Integer> knownValues) {
        String updatedHostName = input.getHostFormat();
        for (int i = 0; i < replaceKeys.size(); i++) {
            updatedHostName = updatedHostName.replace(replaceKeys.get(i), String.valueOf(knownValues.get(i) + 1));
        }
        return updatedHostName;
    }

    /**
     * The socket output is named after its custom host name and routes it through customLogHost.
     */
    private DataForwarderWrapper createSyslogWrapper(String customHostName, String accountId) {
        DataForwarderWrapper wrapper = new DataForwarderWrapper();
        wrapper.setType("socket");
        wrapper.setId(String.valueOf(globalIndex));
        wrapper.setName("socket_account_" + customHostName);
        wrapper.setEnabled(true);

        List<DataFilterInfoWrapper> dataFilterInfoWrappers = new ArrayList<>();

        DataFilterInfoWrapper dataFilterInfoWrapper = new DataFilterInfoWrapper();
        dataFilterInfoWrapper.setId(String.valueOf(1));
        dataFilterInfoWrapper.setType("queryDataFilter");
        dataFilterInfoWrapper.setName("Query Data Filter");
        dataFilterInfoWrapper.setEnabled(true);

        JSONObject dataFilterQuery = new JSONObject();
        // The query filter is given an empty query.
        dataFilterQuery.put("dataFilterQuery", "");
        dataFilterInfoWrapper.setConfiguration(dataFilterQuery);
        dataFilterInfoWrappers.add(dataFilterInfoWrapper);

        wrapper.setDataFilterInfoWrappers(dataFilterInfoWrappers);

        JSONObject config = new JSONObject();
        config.put("xplgAccountId", accountId);
        config.put("useLogHost", null);
        config.put("customLogHost", customHostName);
        config.put("layoutType", "syslog");
        JSONArray selectedFlows = new JSONArray();
        JSONObject flow = new JSONObject();
        // The display name is 1-based and the id is 0-based: a globalIndex of 4 gives "flow 5" and
        // "DataFlow_4".
        flow.put("name", "flow " + String.valueOf(globalIndex + 1));
        flow.put("id", DATA_FLOW_CONFIG_PREFIX + globalIndex);
        selectedFlows.add(flow);
        config.put("selectedFlows", selectedFlows);
        wrapper.setConfiguration(config);

        return wrapper;
    }

    /**
     * Unlike the syslog wrapper, this name uses globalIndex, and the host name travels as a
     * "hostName" request parameter.
     */
    private DataForwarderWrapper createHttpWrapper(String customHostName, String accountId) {
        DataForwarderWrapper wrapper = new DataForwarderWrapper();
        wrapper.setType("http");
        wrapper.setId(String.valueOf(globalIndex));
        wrapper.setName("HTTP_account_" + globalIndex);
        wrapper.setEnabled(true);


        JSONObject config = new JSONObject();
        config.put("enabled", true);
        config.put("xplgAccountId", accountId);
        config.put("wrapWithMessage", false);
        // main never sets this value, so it comes from whatever RestApiDataForwardersInput holds
        // by default.
        config.put("numberOfEventsToBuffer", input.getNumberOfEventsToBuffer());
        JSONArray parameters = new JSONArray();
        JSONObject param = new JSONObject();
        param.put("key", "hostName");
        param.put("value", customHostName);
        parameters.add(param);
        config.put("parameters", parameters);
        JSONArray selectedFlows = new JSONArray();
        JSONObject flow = new JSONObject();
        flow.put("name", "flow " + String.valueOf(globalIndex + 1));
        flow.put("id", DATA_FLOW_CONFIG_PREFIX + globalIndex);
        selectedFlows.add(flow);
        config.put("selectedFlows", selectedFlows);
        wrapper.setConfiguration(config);

        return wrapper;
    }

    // Groups the flows into chunks of at most maxOutputsPerForwarder, one chunk per forwarder
    private Map<DataFlowsConfig, ArrayList<ExtendedDataForwarderOutput>> getDataFlowsConfigArrayListMap(Map<DataFlowConfig, ExtendedDataForwarderOutput> dataFlowToOutputMap) {
        Map<DataFlowsConfig, ArrayList<ExtendedDataForwarderOutput>> flowsConfigsToOutputs = new HashMap<>();
        int currIndex = 0;
        ArrayList<ExtendedDataForwarderOutput> outputs = null;
        DataFlowsConfig dataFlowsConfig = null;
        // Iterates in HashMap order, not creation order, so which combinations share a forwarder
        // is not predictable from their indexes.
        for (Map.Entry<DataFlowConfig, ExtendedDataForwarderOutput> dataFlowConfigExtendedDataForwarderOutputEntry : dataFlowToOutputMap.entrySet()) {
            // A new chunk starts at every multiple of the limit; for example, 6 flows with a limit
            // of 4 give chunks of 4 and 2.
            if (currIndex % input.getMaxOutputsPerForwarder() == 0) {
                outputs = new ArrayList<>();
                dataFlowsConfig = new DataFlowsConfig();
                // The chunk is registered as soon as it is created and then filled through the
                // outputs and dataFlowsConfig references.
                flowsConfigsToOutputs.put(dataFlowsConfig, outputs);
            }

            dataFlowsConfig.add(dataFlowConfigExtendedDataForwarderOutputEntry.getKey());
            outputs.add(dataFlowConfigExtendedDataForwarderOutputEntry.getValue());
            currIndex++;
        }
        return flowsConfigsToOutputs;
    }

    /**
     * Serializes the forwarder's own configuration element as the document root and writes it to
     * pathname.
     */
    private void persistDataForwarderToPath(ExtendedDataForwarder extendedDataForwarder, String pathname) {
        try {
            Document doc = XMLUtil.buildXml();
            Element extendedDataForwarderElem = extendedDataForwarder.getConfiguration(doc);
            doc.appendChild(extendedDataForwarderElem);
            File file = new File(pathname);
            XMLUtil.saveXml(doc, file);

            System.out.println(file.getAbsolutePath());
        } catch (Exception e) {
            // Errors are printed and swallowed, so createForwarder continues with the next
            // forwarder.
            e.printStackTrace();
        }
    }

    private List<ExtendedDataForwarder> createExtendedDataForwarders(Map<DataFlowsConfig, ArrayList<ExtendedDataForwarderOutput>> flowsConfigsToOutputs) {
        int currIndex = 0;
        List<ExtendedDataForwarder> constructedExtendedDataForwarders = new ArrayList<>();
        // One timestamp is computed per call, down to the second, and shared by every forwarder
        // built in this call.
        String newDataForwarderNamePostfix = "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        for (Map.Entry<DataFlowsConfig, ArrayList<ExtendedDataForwarderOutput>> dataFlowsConfigArrayListEntry : flowsConfigsToOutputs.entrySet()) {
            currIndex++;
            String newDataForwarderName = input.getForwarderName() + "_" + currIndex;
            // For forwarderName "fw" and the second entry, the id is "fw_2_" followed by the
            // nanoTime, and the name becomes "fw_2_" followed by the timestamp suffix.
            String newDataForwarderId = newDataForwarderName + "_" + System.nanoTime();
            newDataForwarderName = newDataForwarderName + newDataForwarderNamePostfix;
            ExtendedDataForwarder extendedDataForwarder = buildExtendedDataForwarderByParams(newDataForwarderName, newDataForwarderId);
            // The chunk's flows and outputs are attached together, so each output's selectedFlows
            // id exists in this same forwarder's flow config.
            extendedDataForwarder.setDataFlowsConfig(dataFlowsConfigArrayListEntry.getKey());
            extendedDataForwarder.setOutputs(dataFlowsConfigArrayListEntry.getValue());
            constructedExtendedDataForwarders.add(extendedDataForwarder);
        }
        return constructedExtendedDataForwarders;

    }

    private ExtendedDataForwarder buildExtendedDataForwarderByParams(String name, String id) {

        ExtendedDataForwarder extendedDataForwarder = new ExtendedDataForwarder();
        extendedDataForwarder.setName(name);
        extendedDataForwarder.setId(id);
        extendedDataForwarder.setForwarderType(ForwarderType.DEFAULT);
        // Every forwarder reads from a single source-query input with id "1" that runs the input
        // query.
        extendedDataForwarder.setInputs(List.of(new ExtendedDataForwarderInputSourceQuery("1", input.getQuery())));
        extendedDataForwarder.setTimeFrameType(TimeFrameType.STARTING_NOW);

        SchedulerWrapper schedulerWrapper = new SchedulerWrapper();

        // Scheduled to run as soon as possible, with a time frame starting now.
        schedulerWrapper.setUseASAP(true);

        extendedDataForwarder.setSchedulerWrapper(schedulerWrapper);
        return extendedDataForwarder;
    }


}
