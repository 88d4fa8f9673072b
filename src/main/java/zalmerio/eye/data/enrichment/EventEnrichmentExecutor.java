/*
 * Builds a lookup graph from an enrichment CSV and uses it to attach output values to events. init
 * reads the first record as a header that sorts each column into an input (prefix in) or an
 * output, and an output is kept only if its ftype appears in ftypeFromProperties. Every later
 * record becomes a path from graphHead, one level per input column, that ends at a node holding
 * that row's output models. getEnrichment reads the event's input values in header order and walks
 * the graph with getListOfOutput, which prefers exact values over not-lists, wildcards, empty
 * values, functions and catch-all nodes. init reads csvPath and ftypeFromProperties, so set them
 * first, and call init before getEnrichment.
 */
package zalmerio.eye.data.enrichment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.enrichment.enricmentGraph.EnrichGraphFunctionNode;
import zalmerio.eye.data.enrichment.enricmentGraph.EnrichGraphNode;
import zalmerio.eye.data.enrichment.function.EnrichmentFunctionFactory;
import zalmerio.eye.data.enrichment.function.EnrichmentFunctionUtil;
import zalmerio.eye.data.enrichment.function.InputEnrichmentFunction;
import zalmerio.eye.data.enrichment.function.OutputEnrichmentFunction;
import zalmerio.eye.data.util.AuditPropertiesDataObject;
import zalmerio.eye.util.csv.CSVUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class EventEnrichmentExecutor implements EventEnrichmentExecutorInterface{
    /**
     * Input and output cells of the form func:name:(args) name an enrichment function, and the
     * name is matched case-insensitively.
     */
    public static final String FUNC = "func:";
    /**
     * Equals 5, and searches for BRACE_SEP start here so the colon of the prefix itself is never
     * taken as the separator.
     */
    public static final int FUNC_PREFIX_LENGTH = FUNC.length();
    /**
     * Separates the function name from its argument list; the arguments run from after this marker
     * to the cell's last character, which is dropped.
     */
    public static final String BRACE_SEP = ":(";

    protected String csvPath = null;

    /**
     * One entry per header column in column order, with null for empty header cells; output
     * columns whose ftype is not in ftypeFromProperties get no entry, so list positions can differ
     * from column indexes and each model's place holds the real column.
     */
    protected List<EnrichmentModel> fTypeList = new ArrayList<>();

    /**
     * Maps a row key, made of the row's constant input values each followed by #_#, to that row's
     * outputs; a later row with the same key replaces the earlier entry.
     */
    protected HashMap<String,ArrayList<EnrichmentModel>> map = new HashMap<>();
    protected Logger log = Logger.getLogger(EventEnrichmentExecutor.class);
    protected List<AuditPropertiesDataObject> ftypeFromProperties = new ArrayList<>();
    private static String expressionNot = "not:(";
    /**
     * Root of the lookup graph with an empty value; init never gives it an output list, so a
     * lookup starts by matching the first input value.
     */
    private EnrichGraphNode graphHead = new EnrichGraphNode("");

    public List<EnrichmentModel> getfTypeList() {
        return fTypeList;
    }

    public void setfTypeList(List<EnrichmentModel> fTypeList) {
        this.fTypeList = fTypeList;
    }

    public List<AuditPropertiesDataObject> getMapOfFtypeFromProperties() {
        return ftypeFromProperties;
    }

    public void setMapOfFtypeFromProperties(List<AuditPropertiesDataObject> mapOfFtypeFromProperties) {
        this.ftypeFromProperties = mapOfFtypeFromProperties;
    }

    /**
     * Returns an empty response, not null, when no graph path matches; otherwise it holds one
     * response object per output model of the matched row.
     */
    public EventEnrichmentResponse getEnrichment(EventEnrichmentRequest request){
        EventEnrichmentResponse response = new EventEnrichmentResponse();

        HashMap<String,Integer> placeOfAsterisk = new HashMap<String,Integer>();
        // Sized to fTypeList, so slots past the last input stay null; inValues[k] is the k-th
        // input column's value, matching level k of the graph.
        String[] inValues = new String[fTypeList.size()];
        int i = 0;

        for(EnrichmentModel fTypeModel : fTypeList){

            if(fTypeModel != null && fTypeModel.isInput() ){
                String fType = fTypeModel.getfType();

                MetaQuery query = new MetaQuery();
                query.addFtype(fType);
                String value = EnrichmentFunctionUtil.trimLogData(request.getDataModel().getResult(query));

                inValues[i] = value;
                i++;
            }

        }

        ArrayList<EnrichmentModel> listOfOutput = getListOfOutput(graphHead,inValues,0);

        if(listOfOutput != null){
            getDataEnrichment(listOfOutput,request,response,placeOfAsterisk);
        }else{
            // Unmatched events are logged only when enrichment.log.enabled is true; it defaults to
            // false.
            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enrichment.log.enabled", false)) {
                EnrichmentFunctionUtil.log("An event (" + printOnlyInValues(inValues) + ") was not enriched.");
            }
        }

        return response;
    }

    /**
     * Joins only the first n values, n being the number of input models, which drops the unused
     * null slots at the end. Example: three header models of which two are inputs, with values a
     * and b, give a,b.
     */
    private String printOnlyInValues(String[] inValues) {
        long numberOfInValues = fTypeList.stream().filter(model -> model != null && model.isInput).count();

        StringJoiner sj = new StringJoiner(",");
        for (int i = 0; i < inValues.length; i++) {
            if (i >= numberOfInValues)
                break;
            else
                sj.add(inValues[i]);
        }

        return sj.toString();
    }


    /**
     * Recursive depth-first match in which index selects the value for this level, and the first
     * node reached that carries an output list ends the search. The exact child for the value is
     * tried first; only if that path fails are the fallbacks tried, in this order: not branches,
     * the * child, the empty-value child, function children, then XPLGANYVALUE. Example: rows
     * GET,404 and GET,* with event GET,500: the exact child 500 is missing, so the * child under
     * GET matches.
     */
    private ArrayList<EnrichmentModel> getListOfOutput(EnrichGraphNode currentNode, String[] values, int index) {
        ArrayList<EnrichmentModel> retVal = null;
        // A node with outputs is a complete row, so it is returned without looking at the
        // remaining values.
        if(currentNode.getListOut() != null)
            return currentNode.getListOut();
        EnrichGraphNode nextNode = currentNode.getChildren(values[index]);
        if(nextNode != null){
            retVal =getListOfOutput(nextNode, values, index+1);
        }
        if(retVal == null){
            if(currentNode.hasNotChildren()){
                for(Map.Entry<String, EnrichGraphNode> entry : currentNode.getNotChildren().entrySet()) {
                    String key = entry.getKey();
                    // A "not" branch is taken unless the current value is non-empty and occurs in
                    // the branch key. This is a substring test on the raw key text, so "ab" is
                    // excluded by the key "abc,d". An empty or missing value always passes.
                    if(values[index] == null || !(key.contains(values[index]) && !values[index].equals(""))){
                        nextNode = entry.getValue();
                        // The first "not" branch that leads to a match wins.
                        retVal = getListOfOutput(nextNode,values,index+1);
                        if(retVal != null)
                            break;
                    }
                }
            }

            // The * child, made from a cell that is exactly *, matches only a non-empty value.
            if(retVal == null && values[index] != null && !values[index].equals("")){
                nextNode = currentNode.getChildren("*");
                if(nextNode != null)
                    retVal = getListOfOutput(nextNode,values,index+1);

            }

            // The empty child, made from an empty constant cell, matches only an empty or missing
            // value, so the * and empty branches never both apply.
            if(retVal == null && (values[index] == null || values[index].equals(""))){
                nextNode = currentNode.getChildren("");
                if(nextNode != null)
                    retVal = getListOfOutput(nextNode,values,index+1);
            }
            if(retVal == null && currentNode.hasFunctionsChildren()){
                for(EnrichGraphFunctionNode node : currentNode.getFunctionsChildren().values()){
                    // Function children whose input check passes are tried in turn. As with "not"
                    // branches, the first one that leads to a match wins.
                    if(node.getFunction() != null && node.getFunction().isInputValid(values[index])){
                        if (node.getNextNode() != null)
                            retVal = getListOfOutput(node.getNextNode(), values, index+1);
                        if (retVal != null)
                            break;
                    }
                }
            }
            // XPLGANYVALUE, made from cells such as *1, is tried last and accepts any value,
            // including an empty or null one.
            if(retVal == null){
                nextNode = currentNode.getChildren("XPLGANYVALUE");
                if(nextNode != null){
                    retVal = getListOfOutput(nextNode, values, index+1);
                }
            }
        }
        return retVal;
    }

    /**
     * Each output model's text comes from its getResult on the request, and place carries the CSV
     * column index into the response; response order follows column order within the row.
     */
    private void getDataEnrichment(ArrayList<EnrichmentModel> listOfOutput,
                                   EventEnrichmentRequest request, EventEnrichmentResponse response, HashMap<String, Integer> placeOfAsterisk) {

        if(listOfOutput != null && listOfOutput.size() > 0 && request != null && response != null){
            for(EnrichmentModel entry : listOfOutput){

                // The cast holds because init only stores FTypeOutputEnrichmentModel instances in
                // output lists.
                String strResult = ((FTypeOutputEnrichmentModel)entry).getResult(request);

                EventEnrichmentResponseDataObject obj = new EventEnrichmentResponseDataObject();
                obj.setFtype(entry.getfType());
                obj.setOutput(strResult);
                obj.setPlace(entry.getPlace());

                response.addResponseData(obj);

            }
        }
    }

    /**
     * Turns a list of option rows into a jagged array with one inner array per row, keeping row
     * order.
     */
    private String[][] convertToArray(ArrayList<ArrayList<String>> mapOfOptions) {
        String[][] array = new String[mapOfOptions.size()][];

        for(int i = 0; i < mapOfOptions.size(); i++) {
            ArrayList<String> row = mapOfOptions.get(i);
            array[i] = row.toArray(new String[row.size()]);
        }
        return array;
    }

    /**
     * Appends the cartesian product of the groups as strings, each element followed by #_#, with
     * the last group changing fastest. Example: groups {a,b} and {x,y} give a#_#x#_#, a#_#y#_#,
     * b#_#x#_#, b#_#y#_#. An empty group makes the count zero, so nothing is added.
     */
    public void permute(String[][] groups, ArrayList<StringBuilder> listOfPermutations){
        // Calculate the number of permutations
        // This is the product of the number of elements in each group
        int n = 1;
        for(int j = 0; j < groups.length; j++) {
            n *= groups[j].length;
        }

        // This is an array of indices that controls where each group is
        int indexes[] = new int[groups.length];

        // indexes works as a mixed-radix counter whose digit j runs from 0 to groups[j].length-1.
        for(int k = 0; k < n; k++) {

            StringBuilder bldr = new StringBuilder();

            for(int rr = 0; rr < groups.length; rr++) {
                bldr.append(groups[rr][indexes[rr]] + "#_#");
            }

            listOfPermutations.add(bldr);

            // Here we step the indexes from right to left
            indexes[groups.length-1]++;
            // The carry stops at digit 0, so the leftmost digit passes its bound only after the
            // last combination, when the outer loop ends.
            for(int j = groups.length-1; j > 0; j--) {

                // If the index is too big
                if(indexes[j] >= groups[j].length) {

                    // Then set it to 0
                    indexes[j] = 0;

                    // And increase the 'digit' to the left
                    indexes[j - 1]++;

                }
                else {

                    // Stop checking as soon as there is no
                    // overflow
                    break;
                }
            }
        }
    }

    public String getCsvPath() {
        return csvPath;
    }

    public void setCsvPath(String csvPath) {
        this.csvPath = csvPath;
    }

    /**
     * Returns true only if the whole CSV was read; any exception stops parsing and is logged, and
     * the columns and graph paths already added stay in place.
     */
    public boolean init(){
        boolean result = false;

        try{
            // Output functions are cached by their full cell text for this call, so identical
            // cells in different rows share one initialized instance.
            HashMap<String, OutputEnrichmentFunction> outputFunctions = new HashMap<>();

            Iterable<CSVRecord> records = CSVUtil.parseCSVWithoutClosingInputStream(csvPath);
            boolean isFirst = true;

            for (CSVRecord record : records) {

                if(record == null){
                    continue;
                }
                // For this row, maps each asterisk token (such as *1) to the ftype of its input
                // column; all of the row's outputs receive this map.
                HashMap<String,String> placeOfAsterisk = new HashMap<String,String>();

                // The first non-null record is the header; it only fills fTypeList and adds no
                // graph path.
                if(isFirst){

                    for(int i=0;i<record.size();i++){

                        String colName = EnrichmentFunctionUtil.trimCsvCellValue(record.get(i));

                        if(StringUtil.isEmpty(colName)) {
                            fTypeList.add(null);
                            continue;
                        }

                        //A leading BOM character may precede the cell value, so remove it
                        //(for example: "\ufeffin:number" is "in:number")
                        if (colName.charAt(0) == '\ufeff') {
                            colName = colName.substring(1);
                        }

                        // Each header cell is read as prefix:ftype; a cell without a colon makes
                        // colNameStr[1] throw, which ends init with false.
                        String[] colNameStr = colName.split(":");
                        if(colNameStr == null) {
                            fTypeList.add(null);
                            continue;
                        }

                        EnrichmentModel model = null;
                        // Any prefix other than in (case-insensitive) marks an output column, kept
                        // only if its ftype is listed in ftypeFromProperties; otherwise the column
                        // gets no model and its data cells are ignored.
                        if(!colNameStr[0].equalsIgnoreCase("in")){

                            AuditPropertiesDataObject obj = null;

                            for(AuditPropertiesDataObject itrObj : ftypeFromProperties){

                                if(itrObj.getFtype() != null && itrObj.getFtype().equals(colNameStr[1])){
                                    obj = itrObj;
                                    break;
                                }

                            }

                            if(obj == null){
                                continue;
                            }

                            model = new FTypeOutputEnrichmentModel();
                            model.setInput(false);
                            ((FTypeOutputEnrichmentModel)model).setColumnName(colNameStr[1]);

                            String ftype = obj.getFtype();
                            model.setfType(ftype);
                            model.setPlace(i);
                        }
                        else{


                            model = new FTypeInputEnrichmentModel();
                            model.setInput(true);
                            model.setfType(colNameStr[1]);
                            model.setPlace(i);
                        }

                        fTypeList.add(model);
                    }

                    isFirst = false;
                    continue;
                }

                // key collects only constant input values; wildcard, not and function cells add
                // nothing to it.
                StringBuilder key = new StringBuilder();
                ArrayList<EnrichmentModel> listOut = new ArrayList<EnrichmentModel>();
                EnrichGraphNode currentNode = this.graphHead;
                for(int i=0;i<record.size();i++){

                    // Columns without a model (an empty header or an unlisted output ftype) are
                    // skipped.
                    EnrichmentModel model = getModel(i);
                    if(model != null){
                        String value = EnrichmentFunctionUtil.trimCsvCellValue(record.get(i));

                        if(model.isInput){

                            // Exact * is tested before the general * prefix, and all asterisk
                            // forms before not:( and func:, so a cell starting with * is never
                            // read as one of those.
                            if("*".equals(value)){
                                currentNode = handleAsteriskOnly(currentNode, (FTypeInputEnrichmentModel)model);
                                continue;
                            }

                            if(value.startsWith("*")){
                                int separatorBetweenFuncIndex = value.indexOf(":");
                                // An asterisk token followed by a colon, such as
                                // *1:func:name:(a,b), records the token and then places a function
                                // node.
                                if (separatorBetweenFuncIndex > -1) { //*:func
                                    currentNode = handleAsteriskAndInputFunc(value, currentNode, separatorBetweenFuncIndex, model, placeOfAsterisk, key);
                                } else {
                                    currentNode = handleAsterisk(value, placeOfAsterisk, currentNode, model);
                                }
                                continue;
                            }

                            if(value.startsWith(expressionNot)){
                                currentNode = handleNotExpression(value, currentNode, (FTypeInputEnrichmentModel)model);
                                continue;
                            }
                            if(isFunc(value)){
                                currentNode = handleInputFunction(key, currentNode, (FTypeInputEnrichmentModel)model, value);
                                continue;
                            }
                            // Any other cell, including an empty one, is an exact value to match.
                            currentNode = handleConstValue(key, currentNode, (FTypeInputEnrichmentModel)model, value);

                        }
                        else{

                            // Each row gets its own output model copied from the header model,
                            // holding this row's cell as its output text.
                            FTypeOutputEnrichmentModel outModel = initOutModel(value, model);
                            if(outModel != null){
                                boolean isSuccess = true;
                                if(isFunc(value)){
                                    // A function cell that cannot be created or initialized drops
                                    // this output from the row instead of failing init.
                                    isSuccess = handleOutputFunction(outputFunctions, outModel, value);
                                }
                                if (isSuccess) {
                                    listOut.add(outModel);
                                }
                            }

                        }
                    }
                }

                for(EnrichmentModel item : listOut){
                    ((FTypeOutputEnrichmentModel)item).setPlaceOfAsterisk(placeOfAsterisk);
                }
                // A row that adds no graph level ends at graphHead; giving the root outputs would
                // make every lookup return them at once, so such a row gets no path.
                if (currentNode != null && currentNode != graphHead) {
                    currentNode.setListOut(listOut);
                }
                map.put(key.toString(), listOut);

            }

            result = true;
        }
        catch (Exception e) {
            log.error("Unable to init executor", e);
        }
        return result;
    }

    /**
     * Splits an argument list on commas. Text matched by the first replaceAll becomes the
     * placeholder XPLGCOMMA, is not split on, and is turned back into a plain comma in each
     * option, as is any XPLGCOMMA already in the input.
     */
    protected String[] parseOptions(String argsStr) {
        argsStr = ZalmerioUtil.replaceAll(argsStr,"\\,","XPLGCOMMA");
        String[] options = ZalmerioUtil.split(argsStr, ",");
        if(options != null) {
            for (int i = 0; i < options.length; i++) {
                String item = options[i];
                item = ZalmerioUtil.replaceAll(item, "XPLGCOMMA", ",");
                options[i] = item;
            }
        }
        return options;
    }

    /**
     * Returns the existing child for value, or creates and links a new one, in either the normal
     * or the not map, so rows with the same prefix share nodes.
     */
    private EnrichGraphNode addToGraph(EnrichGraphNode node, String value, boolean isNot){
        EnrichGraphNode newNode;
        if(!isNot){
            newNode = node.getChildren(value);
            if(newNode == null){
                newNode = new EnrichGraphNode(value);
                node.addChildren(value, newNode);
                node = newNode;
            }
        }else{
            newNode = node.getNotChildren(value);
            if(newNode == null){
                newNode = new EnrichGraphNode(value);
                node.addNotChildren(value, newNode);
                node = newNode;
            }
        }
        return newNode;
    }

    /**
     * Finds the header model whose place equals column i by linear scan; null for columns that got
     * no model.
     */
    private EnrichmentModel getModel(int i){
        for(EnrichmentModel model: fTypeList){
            if(model != null && model.getPlace() != -1 && model.getPlace() == i){
                return model;
            }
        }
        return null;
    }

    /**
     * True only for a non-empty ftype that some entry of ftypeFromProperties carries.
     */
    private boolean ftypeInProperties(String ftype){

        if(ftype != null && ftype.length() > 0 && ftypeFromProperties != null &&
                ftypeFromProperties.size() > 0){

            for(AuditPropertiesDataObject obj : ftypeFromProperties){

                if(obj.getFtype() != null && obj.getFtype().equals(ftype)){
                    return true;
                }

            }

        }

        return false;
    }

    /**
     * A token such as *1 matches any value through the XPLGANYVALUE child and records the token
     * against this column's ftype.
     */
    private EnrichGraphNode handleAsterisk(String value, HashMap<String,String> placeOfAsterisk, EnrichGraphNode currentNode, EnrichmentModel model) {
        ((FTypeInputEnrichmentModel)model).setGeneralIncludeInKey(true);
        placeOfAsterisk.put(value,model.getfType());
        return addToGraph(currentNode,"XPLGANYVALUE", false);
    }

    /**
     * A bare * uses the * child, which getListOfOutput accepts only for non-empty values.
     */
    private EnrichGraphNode handleAsteriskOnly(EnrichGraphNode currentNode, FTypeInputEnrichmentModel model) {
        model.setGeneralIncludeInKey(true);
        return addToGraph(currentNode,"*", false);
    }

    /**
     * A cell not:(A,B) becomes a not child keyed by the text inside the brackets, A,B, and the
     * model stores the split options {A,B}; the last character is dropped as the closing bracket.
     */
    private EnrichGraphNode handleNotExpression(String value, EnrichGraphNode currentNode, FTypeInputEnrichmentModel model) {
        model.setRegexpNot(true);
        int place = value.indexOf("(");
        if(place < 4){
            return currentNode;
        }
        value = value.substring(place+1, value.length()-1);
        String[] options = value.split(",");
        Set<String> optionsSet = new HashSet<>( Arrays.asList(options));
        model.setRegexpNotOptions(optionsSet);
        return addToGraph(currentNode, value, true);
    }

    /**
     * Function children are keyed by the full cell text, so an identical cell under the same node
     * reuses the node made for it. The name is the text between func: and :(, lowercased, and the
     * arguments are everything after :( except the last character; for example FUNC:Name:(a,b)
     * gives name with options a and b. If the function is unknown or its init throws, the failure
     * is logged and currentNode is returned unchanged, so this column adds no level.
     */
    private EnrichGraphNode handleInputFunction(StringBuilder key, EnrichGraphNode currentNode, FTypeInputEnrichmentModel model, String value) {
        if (isFunc(value)) {
            EnrichGraphFunctionNode funcNode = currentNode.getFunctionChildren(value);
            if (funcNode == null) {
                int braceIndex = value.indexOf(BRACE_SEP, FUNC_PREFIX_LENGTH);
                String funcKey = value.substring(FUNC_PREFIX_LENGTH, braceIndex).toLowerCase();
                InputEnrichmentFunction func = EnrichmentFunctionFactory.createInputFunction(funcKey);
                if (func != null) {
                    String argsStr = value.substring(braceIndex + BRACE_SEP.length(), value.length() - 1);
                    String[] options = parseOptions(argsStr);
                    try {
                        func.init(options);
                        EnrichGraphNode newNode = new EnrichGraphNode(value);
                        funcNode = new EnrichGraphFunctionNode(func, newNode);
                        currentNode.addFunctionChildren(value, funcNode);
                    }catch (Exception e){
                        EnrichmentFunctionUtil.log("Failed to init function " + funcKey + " with args " + argsStr, e);
                    }
                }else{
                    EnrichmentFunctionUtil.log("Failed to find enrichment function " + funcKey);
                }
            }
            if(funcNode != null){
                currentNode = funcNode.getNextNode();
            }
        }
        return currentNode;
    }

    /**
     * Returns false, leaving outModel without a function, when the name is unknown or init throws;
     * a failed function is not cached, so a later identical cell tries again.
     */
    private boolean handleOutputFunction(HashMap<String, OutputEnrichmentFunction> outputFunctions, FTypeOutputEnrichmentModel outModel, String value) {
        boolean isSuccess = false;
        int braceIndex = value.indexOf(BRACE_SEP, FUNC_PREFIX_LENGTH);
        OutputEnrichmentFunction func = outputFunctions.get(value);
        if(func == null){
            String funcKey = value.substring(FUNC_PREFIX_LENGTH, braceIndex).toLowerCase();
            func = EnrichmentFunctionFactory.createOutputFunction(funcKey);
            if(func != null){
                String argsStr = value.substring(braceIndex + BRACE_SEP.length(), value.length() - 1);
                String[] options = parseOptions(argsStr);
                try {
                    func.init(options);
                }catch (Exception e){
                    EnrichmentFunctionUtil.log("Failed to init output function " + funcKey + " with args " + argsStr, e);
                    return isSuccess;
                }
                outputFunctions.put(value, func);
            }else{
                EnrichmentFunctionUtil.log("Failed to find output enrichment function " + funcKey);
            }
        }
        if(func != null){
            isSuccess = true;
            outModel.setFunction(func);
        }
        return isSuccess;
    }

    /**
     * Splits at the first colon: the part before is the asterisk token, recorded against this
     * column's ftype, and the rest goes to handleInputFunction. Unlike handleAsterisk, it adds no
     * XPLGANYVALUE node.
     */
    private EnrichGraphNode handleAsteriskAndInputFunc(String value, EnrichGraphNode currentNode, int separatorBetweenFuncIndex, EnrichmentModel model, HashMap<String, String> placeOfAsterisk, StringBuilder key) {
        String asteriskVal = value.substring(0, separatorBetweenFuncIndex);
        String funcVal = value.substring(separatorBetweenFuncIndex+1);
        placeOfAsterisk.put(asteriskVal, model.getfType());
        currentNode = handleInputFunction(key, currentNode, (FTypeInputEnrichmentModel) model, funcVal);
        return currentNode;
    }

    /**
     * True when the cell starts with func: in any case and contains :( at or after index 5; a
     * func: prefix with no :( is treated as a plain value.
     */
    private boolean isFunc(String value) {
        if(StringUtil.isEmpty(value))
            return false;
        int braceIndex = value.indexOf(BRACE_SEP, FUNC_PREFIX_LENGTH);
        return value.toLowerCase().startsWith(FUNC) && braceIndex > 0;
    }

    /**
     * Returns null when the header ftype is absent from ftypeFromProperties, in which case the
     * cell adds no output.
     */
    private FTypeOutputEnrichmentModel initOutModel(String value, EnrichmentModel model) {
        String name = ((FTypeOutputEnrichmentModel)model).getColumnName();

        String ftype = model.getfType();
        if(!ftypeInProperties(ftype)){
            return null;
        }

        FTypeOutputEnrichmentModel outModel = new FTypeOutputEnrichmentModel();
        outModel.setOutput(value);
        outModel.setPlace(model.getPlace());
        outModel.setfType(ftype);
        outModel.setColumnName(name);
        return outModel;
    }

    /**
     * An empty value creates the empty child that getListOfOutput uses for missing input values.
     */
    private EnrichGraphNode handleConstValue(StringBuilder key, EnrichGraphNode currentNode, FTypeInputEnrichmentModel model, String value) {
        model.getfTypeValues().add(value);
        key.append(value + "#_#");
        currentNode = addToGraph(currentNode, value, false);
        return currentNode;
    }

}
