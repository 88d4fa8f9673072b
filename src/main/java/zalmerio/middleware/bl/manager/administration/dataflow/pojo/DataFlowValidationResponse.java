/*
 * Describes the result of validating a data flow: an error message, its type, and an optional
 * start and end index. The factory methods set the type to GENERAL or SYNTAX. The public
 * no-argument constructor leaves the strings null and both indices at -1.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import java.util.StringJoiner;

public class DataFlowValidationResponse {

    /**
     * The factories assign one of these two values as errorType. The field itself is a plain
     * string, so its setter accepts any value.
     */
    public final static String GENERAL = "General";
    public final static String SYNTAX = "Syntax";

    protected String dataFlowError ;
    protected int errorIndexStart = -1;
    protected int errorIndexEnd = -1;
    protected String errorType;

    public DataFlowValidationResponse() {
    }

    /**
     * The factories that carry no position use this constructor, so both indices keep their -1
     * default.
     */
    private DataFlowValidationResponse(String dataFlowError, String errorType) {
        this.dataFlowError = dataFlowError;
        this.errorType = errorType;
    }

    public DataFlowValidationResponse(String dataFlowError, int errorIndexStart, int errorIndexEnd, String errorType) {
        this.dataFlowError = dataFlowError;
        this.errorIndexStart = errorIndexStart;
        this.errorIndexEnd = errorIndexEnd;
        this.errorType = errorType;
    }

    public static DataFlowValidationResponse generalError(String error) {
        return new DataFlowValidationResponse(error, GENERAL);
    }

    public static DataFlowValidationResponse generalError(String error, int errorIndexStart, int errorIndexEnd) {
        return new DataFlowValidationResponse(error, errorIndexStart, errorIndexEnd, GENERAL);
    }

    /**
     * A syntax error built here never carries a position; both indices stay -1.
     */
    public static DataFlowValidationResponse syntaxError(String error) {
        return new DataFlowValidationResponse(error, SYNTAX);
    }

    public String getDataFlowError() {
        return dataFlowError;
    }

    public void setDataFlowError(String dataFlowError) {
        this.dataFlowError = dataFlowError;
    }

    public int getErrorIndexStart() {
        return errorIndexStart;
    }

    public void setErrorIndexStart(int errorIndexStart) {
        this.errorIndexStart = errorIndexStart;
    }

    public int getErrorIndexEnd() {
        return errorIndexEnd;
    }

    public void setErrorIndexEnd(int errorIndexEnd) {
        this.errorIndexEnd = errorIndexEnd;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        // For syntaxError("bad") this gives DataFlowValidationResponse[dataFlowError='bad',
        // errorIndexStart=-1, errorIndexEnd=-1, errorType='Syntax']. Null strings print as 'null'.
        return new StringJoiner(", ", DataFlowValidationResponse.class.getSimpleName() + "[", "]")
                .add("dataFlowError='" + dataFlowError + "'")
                .add("errorIndexStart=" + errorIndexStart)
                .add("errorIndexEnd=" + errorIndexEnd)
                .add("errorType='" + errorType + "'")
                .toString();
    }
}
