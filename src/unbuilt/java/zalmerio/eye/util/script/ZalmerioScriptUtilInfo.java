/*
 * Reformats JSON text through the script function reformatJson and returns the input unchanged
 * when the call fails or yields no string.
 */
package zalmerio.eye.util.script;

public class ZalmerioScriptUtilInfo extends ZalmerioScriptInfo
{
	public String reformatJsonString(String str)
	{
		Object[] data = {str};
		try
		{
			Object result = invokeFunction("reformatJson", data);
			if(result!=null&&result instanceof String)
			{
				return (String) result;
			}
			return str;
		}
		catch(Exception e)
		{
			log.error("Failed to parse json string "+str);
			return str;
		}
	}
}
