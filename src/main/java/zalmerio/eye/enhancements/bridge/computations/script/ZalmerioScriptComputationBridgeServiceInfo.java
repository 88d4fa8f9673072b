/*
 * Adds an operation name and an operation type, both read from the script, to the general script
 * info. After the base update, update calls the script's getName and getOperationType functions
 * and stores their trimmed string forms. A function that returns null leaves the earlier value in
 * place.
 */
package zalmerio.eye.enhancements.bridge.computations.script;

import javax.script.ScriptEngine;

import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class ZalmerioScriptComputationBridgeServiceInfo extends ZalmerioScriptInfo
{
    protected String operationName = null;
    /**
     * Default kept when the script does not supply its own type.
     */
    protected String operationType = "bridgeService";
    
    
    @Override
    public void update(ScriptEngine engine) throws Exception
    {
        super.update(engine);
        
        // Both calls share one try block, so if getName throws, getOperationType is never called
        // and both fields keep their previous values.
        try
        {
            Object result = invokeFunction("getName", (Object[])null);
            
            if(result != null)
            this.operationName = result.toString().trim();
            
            result = invokeFunction("getOperationType", (Object[])null);
            
            if(result != null)
            this.operationType = result.toString().trim();            
        }
        catch(Exception e)
        {
            // optional script functions; keep the defaults when missing
        }       
    }

    public String getOperationName()
    {
        return operationName;
    }

    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
    }

    public String getOperationType()
    {
        return operationType;
    }

    public void setOperationType(String operationType)
    {
        this.operationType = operationType;
    }
}
