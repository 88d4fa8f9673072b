/*
 * Holds one service object built by a script, together with the script info that built it, so that
 * each copy of the context can carry its own service. init asks the script's createService
 * function for a new object. clone makes a field copy, builds a fresh service through init and
 * then hands the original service to the script's optional mergeService method on the new one.
 * Exceptions from these script calls are logged rather than passed on.
 */
package zalmerio.eye.enhancements.bridge.computations.script;

import org.apache.log4j.Logger;

public class ComputationBridgeServiceScriptContext implements Cloneable
{
    protected Logger log = Logger.getLogger(getClass());
    
    protected ZalmerioScriptComputationBridgeServiceInfo scriptInfo = null;
    protected Object serviceObject = null;
    
    protected boolean loggedException = false;
    
    
    public ComputationBridgeServiceScriptContext()
    {
        
    }
    
    
    public ComputationBridgeServiceScriptContext(ZalmerioScriptComputationBridgeServiceInfo scriptInfo)
    {
        this.scriptInfo = scriptInfo;
    }    
    
    /**
     * Returns true whenever createService returns without throwing, even if it returns null;
     * mergeService later does nothing for a null service.
     */
    public boolean init()
    {
        try
        {
            this.serviceObject = this.scriptInfo.invokeFunction("createService", (Object[])null);
            return true;
        }
        catch(Exception e)
        {
            log.error("Failed to create service for " + scriptInfo.getOperationName(), e);
        }
        
        return false;
    }
    
    
    public ZalmerioScriptComputationBridgeServiceInfo getScriptInfo()
    {
        return scriptInfo;
    }

    public Object getServiceObject()
    {
        return serviceObject;
    }

    public void setServiceObject(Object serviceObject)
    {
        this.serviceObject = serviceObject;
    }

    /**
     * super.clone copies the fields, so the copy starts out sharing serviceObject with this
     * context until init replaces it. If init fails, the copy keeps that shared reference.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        ComputationBridgeServiceScriptContext result = (ComputationBridgeServiceScriptContext)super.clone();
        
        try
        {
            result.init();
            result.mergeService(this.serviceObject);
        }
        catch(Exception e)
        {
            this.log.error("Failed to init script context", e);
        }
        
        return result;
    }

    /**
     * Does nothing when either object is null or when the script service has no mergeService
     * method. The given object is passed as the method's single argument.
     */
    public void mergeService(Object functionObject)
    {
        if(this.serviceObject != null && functionObject != null)
        {
            try
            {
                if(getScriptInfo().isMethodExists(this.serviceObject, "mergeService"))
                {
                    getScriptInfo().invokeMethod(this.serviceObject, "mergeService", functionObject);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                log.error("Failed to mergeService script for " + getScriptInfo().getOperationName(), e);
            }
        }
    }    
}
