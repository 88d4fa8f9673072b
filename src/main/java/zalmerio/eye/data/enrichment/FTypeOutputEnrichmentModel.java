/*
 * Produces the output value of an enrichment rule. If a function is set, getResult delegates to it
 * entirely. Otherwise a plain output string is returned as is. A string containing "[" or "not:"
 * is treated as a template: each bracketed name is resolved through placeOfAsterisk (name to input
 * fType) and then through the request's fType map (fType to raw-data index). setPlaceOfAsterisk
 * also pushes the map into the current function, so setFunction must run first for that function
 * to receive the map.
 */
package zalmerio.eye.data.enrichment;

import java.util.HashMap;

import zalmerio.eye.data.enrichment.function.EnrichmentFunctionUtil;
import zalmerio.eye.data.enrichment.function.OutputEnrichmentFunction;

public class FTypeOutputEnrichmentModel extends EnrichmentModel {
    protected String output = "";
    /**
     * Maps a bracketed template name to the input fType name that locates its value.
     */
    protected HashMap<String, String> placeOfAsterisk = new HashMap<String, String>();
    protected String columnName;
    protected String fType = null;

    protected OutputEnrichmentFunction function;

    /**
     * Returns -1 when this model's own fType is unset, when the request, data model or fType map
     * is missing, or when the name or its fType is unmapped. Example: {x→ip} and a map {ip→2} give
     * 2 for "x".
     */
    public int getPlaceOfAsterisk(String data, EventEnrichmentRequest request) {
        if (fType == null || request == null || request.getDataModel() == null || request.getDataModel().getfTypeMap() == null)
            return -1;
        // asterisk is an inputFType
        String ftype = placeOfAsterisk.get(data);
        if (ftype == null)
            return -1;

        // get the output fType
        Integer retVal = request.getDataModel().getfTypeMap().get(ftype);
        if (retVal == null)
            return -1;
        return retVal;

    }

    public void setPlaceOfAsterisk(HashMap<String, String> placeOfAsterisk) {
        this.placeOfAsterisk = placeOfAsterisk;
        // A function set after this call keeps its own map; only the one present now is updated.
        if (getFunction() != null)
            getFunction().setPlaceOfAsterisk(placeOfAsterisk);
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;

    }

    /**
     * A "not:" output counts as dynamic, but getResult only rewrites "[...]" parts, so "not:" text
     * without brackets comes back unchanged.
     */
    public boolean isDynamic() {
        if (output.contains(EnrichmentFunctionUtil.squareBracketSeparatorPrefix))
            return true;
        if (output.contains("not:"))
            return true;
        return false;
    }

    public String getResult(EventEnrichmentRequest request) {
        if (getFunction() != null) {
            return getFunction().getResult(request);
        }
        if (!isDynamic())
            return output;

        String result = output;

        int place = result.indexOf(EnrichmentFunctionUtil.squareBracketSeparatorPrefix);
        int holder = -1;
        int from = 0;
        // Each pass replaces the first "[name]" by value or by empty text and resumes after it, so the
        // loop ends. Stops when no "]" follows the first "[". Example: "a[x]b" with x at index 2
        // and raw data "v" there gives "avb".
        while (place > -1) {
            holder = result.indexOf(EnrichmentFunctionUtil.squareBracketSeparatorSuffix, from);
            if (holder <= place)
                break;
            String temp = result.substring(place + 1, holder);

            int placeOfAsteriskInData = getPlaceOfAsterisk(temp, request);
            if (placeOfAsteriskInData > -1) {
                // The raw cell is cast to String, so a non-String cell throws ClassCastException.
                // A null cell is inserted as the text "null", and String.valueOf then gives the
                // matching length 4.
                String value = (String)request.getDataModel().getRawData()[placeOfAsteriskInData];
                result = result.substring(0, place) + value + result.substring(holder + 1);
                // Resuming after the inserted value keeps brackets inside that value from being
                // expanded.
                from = place + String.valueOf(value).length();
                place = result.indexOf(EnrichmentFunctionUtil.squareBracketSeparatorPrefix, from);
            } else {
                // An unresolved name is removed together with its brackets, and scanning resumes
                // at the same position.
                result = result.substring(0, place) + result.substring(holder + 1);
                from = place;
                place = result.indexOf(EnrichmentFunctionUtil.squareBracketSeparatorPrefix, from);

            }
        }
        return result;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String getfType() {
        return fType;
    }

    @Override
    public void setfType(String fType) {
        this.fType = fType;
    }

    public OutputEnrichmentFunction getFunction() {
        return function;
    }

    public void setFunction(OutputEnrichmentFunction function) {
        this.function = function;
    }
}
