/*
 * Base for backend executers that take a typed input and the current HTTP request. executeProcess
 * runs a fixed sequence: load the user environment from the request, check each value returned by
 * getMandatoryFields, then call the subclass's innerExecute and return its result. Subclasses
 * build the mandatory list from input, so input must be set before execution. A helper turns an
 * ErrorModel into status and errorMessages entries on a JSON result.
 */
package zalmerio.middleware.bl.applications;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public abstract class AppFatherBEExecuter<T> extends BEExecuter {
    
    protected T input = null;
    protected UserEnvironment env;
    protected HttpServletRequest request;
    
    public AppFatherBEExecuter(HttpServletRequest request) {
        this.request = request;
    }
    
    @Override
    protected Object executeProcess() throws Exception {
        // env must be loaded before innerExecute, which subclasses use to reach the apps manager.
        initLocalVariables();
        verifyMandatoryFields(this.getMandatoryFields());
        return innerExecute();
    }
    
    protected void initLocalVariables() {
        this.env = UserEnvironment.getUserEnvironment(request);
    }

    protected abstract Object innerExecute() throws Exception;

    protected abstract Collection<Object> getMandatoryFields();
    
    protected void verifyMandatoryFields(Collection<Object> fields) 
            throws MiddlewareMissingArgumentException {
        // A null or empty list skips validation; the first missing value throws and stops the
        // loop.
        if(fields != null && !fields.isEmpty()) {
            for(Object field : fields) {
                isExists(field);
            }
        }
    }
    
    protected void isExists(Object field) throws MiddlewareMissingArgumentException {
        this.isExists(field, "");
    }
    
    protected void isExists(Object field, String message) throws MiddlewareMissingArgumentException {
        // A value counts as missing when it is null or a string that is empty after trimming; any
        // other non-null object passes.
        if((field == null) || 
                ((field instanceof String) && StringUtil.isTrimmedEmpty((String) field))) {
            throw new MiddlewareMissingArgumentException("There is a missing argument. " + message);
        }
    }

    public T getInput() {
        return this.input;
    }

    public void setInput(T input) {
        this.input = input;
    }

    /**
     * Example: an ErrorModel with two errors gives status "error" and errorMessages [{message:
     * e1}, {message: e2}]; with no errors, status is the empty string and errorMessages is not
     * added.
     */
    public void addErrorModelToResponse(JSONObject resultObj, ErrorModel errorModel) {
    	String status = "";
        if(errorModel.getErrorCount() > 0) {
        	status = "error";
            JSONArray errorMessages = new JSONArray();
            String[] errors = errorModel.getErrors();
            for(int i= 0; i < errors.length; i++) {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("message", errors[i]);
                errorMessages.add(i, errorMessage);
            }
            resultObj.put("errorMessages", errorMessages);
        }
        resultObj.put("status", status);
    }
    
}
