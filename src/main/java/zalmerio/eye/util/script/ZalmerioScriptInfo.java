/*
 * Holds one JavaScript engine loaded with a common script followed by a script body, and records
 * whether loading failed. init reads the body from a file, and initFromScript takes it as a string
 * and can use the restricted engine. Both evaluate the common script first so its definitions are
 * visible to the body, then store the engine through update. The invoke methods call into that
 * engine and return null while an error is recorded. updateData turns tagged strings or script
 * objects into plain Java values, parsing JSON with json-simple.
 */
package zalmerio.eye.util.script;

import java.io.File;
import java.io.FileReader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;

public class ZalmerioScriptInfo 
{
	protected Logger log = Logger.getLogger(getClass());
	protected ScriptEngine engine = null;
	protected boolean isError = false;
	protected String errorMessage = null;
	
	/**
	 * Any exception while reading or evaluating sets isError and stores its message; a successful
	 * load clears both.
	 */
	public void init(File script,String commonScript)
	{
		FileReader reader = null;
		try
		{
			reader = new FileReader(script);
			// This local engine reaches the field only through update, after both scripts have
			// evaluated.
			ScriptEngine engine = createScriptEngine(script);
			
			if(engine==null)
			{
				isError = true;
				errorMessage = "No Script Engine for script "+script;
				log.error("Failed to create Script Engine for script "+script);
				return;
			}
			
			if(commonScript!=null&&commonScript.length()>0)
			{
				engine.eval(commonScript);
			}
			engine.eval(reader);
			
			update(engine);
			isError = false;
			errorMessage = null;
		}
		catch (Exception e) 
		{
			isError = true;
			errorMessage = e.getMessage();
			log.error("Failed to load script "+script,e);
		}
		finally
		{
			if(reader!=null)
			{
				try
				{
					reader.close();
				}
				catch(Exception e)
				{}
			}
		}
	}
	public void initFromScript(String script,String commonScript, boolean safe)
	{
		try {
			ScriptEngine engine = safe ? createSafeScriptEngine() : createScriptEngine(null);

			if (engine == null) {
				isError = true;
				errorMessage = "No Script Engine for script " + script;
				log.error("Failed to create Script Engine for script " + script);
				return;
			}

			if (commonScript != null && commonScript.length() > 0) {
				engine.eval(commonScript);
			}
			engine.eval(script);
			update(engine);
		} catch (Exception e) {
			isError = true;
			errorMessage = e.getMessage();
			log.error("Failed to load script " + script, e);
		}
	}
	
	public ScriptEngine createScriptEngine(File script)
	{
		ScriptEngineManager factory = new ScriptEngineManager();
		return factory.getEngineByName("JavaScript");
	}

	public ScriptEngine createSafeScriptEngine()
	{
		return SafeZalmerioScriptEngineHelper.createSafeScriptEngine();
	}
	
	/**
	 * Overridable hook through which a loaded engine becomes the current one.
	 */
	public void update(ScriptEngine engine)throws Exception
	{
		setEngine(engine);
	}
	public ScriptEngine getEngine()
	{
		return engine;
	}
	public void setEngine(ScriptEngine engine)
	{
		this.engine = engine;
	}
	public boolean isError()
	{
		return isError;
	}
	public void setError(boolean isError)
	{
		this.isError = isError;
	}
	public String getErrorMessage()
	{
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Checks the engine bindings for a non-null value under the name; it does not check that the
	 * value is a function.
	 */
	public synchronized boolean isFuncExists(String name)throws Exception
	{
		return engine.get(name)!=null;
	}
	
	public synchronized boolean isMethodExists(Object context,String name)throws Exception
	{
		Invocable inv = (Invocable) engine;
		// Relies on a script function named isMethodExists, defined by the loaded scripts, whose
		// result is compared with the text "function".
		Object result = inv.invokeFunction("isMethodExists", new Object[]{context,name});
		if(result!=null&&result.toString().equalsIgnoreCase("function"))
		{
			return true;
		}
		return false;
	}
	
	public synchronized Object invokeFunction(String name,Object... args)throws Exception
	{
		Object result = null;
		ScriptEngine engine = getEngine();
		// Returns null rather than throwing when the script failed to load, the engine cannot
		// invoke functions, or no such name is bound.
		if(!isError()&&engine instanceof Invocable)
		{
			Invocable inv = (Invocable)engine;
			if(isFuncExists(name))
			{
				result = inv.invokeFunction(name, args);
			}
		}
		return result;
	}

	public synchronized Object invokeMethod(Object context,String name,Object... args)throws Exception
	{
		Object result = null;
		ScriptEngine engine = getEngine();
		if(!isError()&&engine instanceof Invocable)
		{
			Invocable inv = (Invocable)engine;
			result = inv.invokeMethod(context, name, args);
		}
		return result;
	}
	
	public boolean getParameter(String key,boolean defaultValue)
	{
		// Only Boolean bindings count; a missing or non-Boolean value yields defaultValue.
		if(engine!=null)
		{
			Object obj = engine.get(key);
			if(obj instanceof Boolean)
			{
				return (Boolean)obj;
			}
		}
		return defaultValue;
	}
	
	public Object updateData(Object obj)
	{
		if(obj instanceof String)
		{
			String str = (String) obj;
			// "JSON:" strips the five-character prefix and parses the rest, so "JSON:[1,2]"
			// becomes a list; if parsing fails, the stripped text is returned.
			if(str.startsWith("JSON:"))
			{
				try
				{
					str = str.substring(5);
					JSONParser parser = new JSONParser();
					return parser.parse(str);
				}
				catch(Exception e)
				{
					return str;
				}
			}
			// "SIMPLE:" only strips its seven characters, so "SIMPLE:abc" gives "abc"; any other
			// string is returned unchanged.
			if(str.startsWith("SIMPLE:"))
			{
				str = str.substring(7);
			}
			return str;
		}
		if(obj instanceof Number)
		{
			return obj;
		}
		
		try
		{
			// Other objects are serialized by the script function JSONtoString and parsed back; if
			// that function is not bound, null is returned.
			obj = invokeFunction("JSONtoString", obj);
			if(obj==null)
			{
				return obj;
			}
			JSONParser parser = new JSONParser();
			return parser.parse(obj.toString());
		}
		catch(Exception e)
		{
			log.error("Failed to final data from obj "+obj,e);
			return obj;
		}
	}
}
