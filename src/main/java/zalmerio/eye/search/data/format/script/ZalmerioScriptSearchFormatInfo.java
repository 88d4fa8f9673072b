/*
 * Extends the script info so that each update with an engine also asks the script's getName
 * function for the format name, trimmed; createScriptFormat rejects a script whose name is missing
 * or empty.
 */
package zalmerio.eye.search.data.format.script;

import javax.script.ScriptEngine;

import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class ZalmerioScriptSearchFormatInfo extends ZalmerioScriptInfo {

	protected String formatName=null;

	public ZalmerioScriptSearchFormatInfo() {
	}

	@Override
	public void update(ScriptEngine engine) throws Exception {
		super.update(engine);
		// Any failure from getName is ignored, leaving formatName as it was.
		try {
			Object result = invokeFunction("getName", (Object[])null);
			if(result!=null){
				formatName = result.toString().trim();
			}
		} catch (Exception e) {
		}
	}

	public String getFormatName() {
		return formatName;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

}
