/*
 * Script info for a pattern wizard. After the base update, it calls the script's getName function
 * and stores the trimmed result as the wizard UID. If that call fails or returns null, the UID
 * keeps its previous value.
 */
package zalmerio.eye.admin.patternWizard;

import javax.script.ScriptEngine;

import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class PatternWizardZalmerioScriptInfo extends ZalmerioScriptInfo
{
	protected String wizardUID = null;
    
	public PatternWizardZalmerioScriptInfo()
	{}

	@Override
	public void update(ScriptEngine engine) throws Exception
	{
		super.update(engine);
		try{
			Object result = invokeFunction("getName", (Object[])null);			
			if(result != null){
				wizardUID = result.toString().trim();
			}
		}
		catch(Exception e){
			//do nothing
		}		
	}
	
	public String getWizardUID()
	{
		return wizardUID;
	}
	public void setWizardUID(String wizardUID)
	{
		this.wizardUID = wizardUID;
	}
}
