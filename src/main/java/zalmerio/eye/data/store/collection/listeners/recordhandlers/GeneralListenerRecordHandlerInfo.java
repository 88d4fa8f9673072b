/*
 * Describes how one output value (such as a message or host name) is built from a log record by
 * running an ordered array of extraction steps. init passes one shared init request to every
 * extraction before use. extractColumnData either joins the non-empty results with the separator
 * or, when the separator is empty, chains each extraction's output into the next. clone copies the
 * extraction array element by element, so handler copies get their own extraction objects.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionInfo;

/**
 * Jackson leaves out null and empty properties when serializing this class.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class GeneralListenerRecordHandlerInfo implements Cloneable{
    protected String type;
    /**
     * The default single space joins the parts; an empty or null separator switches
     * extractColumnData to chained mode.
     */
    protected String separator = " ";
    protected GeneralListenerRecordHandlerExtractionInfo [] extractions;
    /**
     * When true and extraction gives null, GeneralListenerRecordHandler.getColumnData marks the
     * whole record as ignored.
     */
    protected boolean mandatory = false;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public GeneralListenerRecordHandlerExtractionInfo[] getExtractions() {
        return extractions;
    }

    public void setExtractions(GeneralListenerRecordHandlerExtractionInfo[] extractions) {
        this.extractions = extractions;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Every extraction gets the same request, so the maps it resolves from the record mask are
     * computed once and shared; nothing happens when there are no extractions.
     */
    public void init(GeneralListenerRecordHandlerInfoInitRequest request ){
        GeneralListenerRecordHandlerExtractionInfo[] extractions = getExtractions();
        if(extractions != null){
            Map<String, Integer> map = null;
            Map<String, Integer> nameMap = null;
            for(GeneralListenerRecordHandlerExtractionInfo extraction : extractions){
                extraction.init(request);
            }
        }
    }

    /**
     * Returns null when there are no extractions or every step produced nothing.
     */
    public String extractColumnData(GeneralListenerHandlerData data){
        data.getRecord();
        GeneralListenerRecordHandlerExtractionInfo[] extractions = getExtractions();
        if(extractions != null){
            StringBuilder builder = new StringBuilder();
            boolean found = false;
            String extractedData = null;
            for(GeneralListenerRecordHandlerExtractionInfo extraction : extractions) {
                // In chained mode each extraction receives the previous one's result, starting
                // from null, and only the last result is kept.
                if (getSeparator() == null || getSeparator().length() == 0){
                    extractedData = extraction.extractColumnData(data, extractedData);
                }else {
                    // In join mode empty parts are dropped and the separator goes only between
                    // kept parts; parts "a", "" and "b" with separator " " give "a b".
                    String part = extraction.extractColumnData(data);
                    if (part != null && part.length() > 0) {
                        found = true;
                        if (builder.length() > 0 && getSeparator() != null) {
                            builder.append(getSeparator());
                        }
                        builder.append(part);
                    }
                }
            }
            // Only chained mode sets extractedData, so this branch adds the final chained value to
            // the otherwise empty builder.
            if(extractedData != null){
                builder.append(extractedData);
                found = true;
            }
            if(found){
                return builder.toString();
            }
        }
        return null;
    }

    /**
     * The extractions array and each of its elements are cloned, so this copy and the source do
     * not share extraction objects.
     */
    public Object clone() throws CloneNotSupportedException {

        GeneralListenerRecordHandlerInfo result = (GeneralListenerRecordHandlerInfo)super.clone();

        if(result != null){
            if(result.extractions != null){
                result.extractions = new GeneralListenerRecordHandlerExtractionInfo[extractions.length];
                for(int i = 0; i < extractions.length; i++){
                    result.extractions[i] = (GeneralListenerRecordHandlerExtractionInfo)extractions[i].clone();
                }
            }
        }
        return result;
    }
}
