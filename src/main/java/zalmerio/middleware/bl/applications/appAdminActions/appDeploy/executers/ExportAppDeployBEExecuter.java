/*
 * Backend executer that exports one app deploy, given its id as input, to a file. It runs an
 * ExportAppFlow for that id and returns the file's name under "temp/" as exportedFilePath. A null
 * file or any thrown error becomes an error message, and addErrorModelToResponse then sets the
 * status.
 */
package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.pack.ExportAppFlow;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class ExportAppDeployBEExecuter extends AppFatherBEExecuter<String> {
    
    public ExportAppDeployBEExecuter(HttpServletRequest request) {
        super(request);
    }
    
    @Override
    protected Object innerExecute() throws Exception {
        
        JSONObject resultObj = new JSONObject();
        
        ErrorModel errorModel = new ErrorModel();
        ExportAppFlow exportFlow = new ExportAppFlow();
        exportFlow.setAppDeployId(this.input);
        // Catching Throwable keeps export failures inside the JSON response instead of letting
        // them leave innerExecute.
        try {
            File exportFlowFile = exportFlow.execute();
            if(exportFlowFile == null) {
                errorModel.addError("Failed to export app " + this.input);
            } else {
                // Only the file name is returned, prefixed with "temp/"; a file named app1.zip
                // gives "temp/app1.zip".
                String exportedFilePath = "temp/" + exportFlowFile.getName();
                resultObj.put("exportedFilePath", exportedFilePath);
            }
        } catch(Throwable t) {
            // Errors collected here are put into resultObj below, as status "error" with the
            // messages.
            errorModel.addError(t.getMessage());
        }
        // Runs on both paths, so a successful export carries status as the empty string.
        addErrorModelToResponse(resultObj, errorModel);
        return resultObj;
    }
    
    @Override
    protected Collection<Object> getMandatoryFields() {
        return Arrays.asList(new Object[] {
                this.input
        });
    }
    
    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
    
}
