/*
 * Reads typed settings from a Properties object. It converts the stored text to the type of the
 * caller's default value. It falls back to that default when the properties or key are missing,
 * the value is empty, or conversion fails.
 */
package zalmerio.eye.common;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.util.StringUtil;

public class PropsWrapper {

    protected final Logger log = Logger.getLogger(this.getClass());

	protected Properties properties;
	
	protected boolean useLowerCase;

	public PropsWrapper(Properties properties){
		this(properties, true);
	}
	
	public PropsWrapper(Properties properties, boolean useLowerCase){
		this.properties = properties;
		this.useLowerCase = useLowerCase;
	}
	
	public <T> T get(String key, T defaultValue){
		
		T res = defaultValue;
		
		if(properties != null && !StringUtil.isEmpty(key)){
			
			// Keys are lowercased by default, so get("Port", 0) reads the property "port", and
			// stored keys must be lowercase to match.
			if(useLowerCase)
				key = key.toLowerCase();
			
			String value = properties.getProperty(key);
			
			if(StringUtil.isEmpty(value))
				return res;

            try {
                Class<?> aClass = defaultValue.getClass();
                
                // The runtime type of defaultValue picks the parser, and any other type returns
                // the default unchanged. For example, "8080" with default 0 yields 8080, while
                // "abc" throws NumberFormatException, is logged, and yields 0.
                if(defaultValue instanceof Boolean){
                	res = (T) aClass.cast(Boolean.parseBoolean(value));
                }else if(defaultValue instanceof String){
                    res = (T) aClass.cast(value);
                }else if(defaultValue instanceof Integer){
                	res = (T) aClass.cast(Integer.parseInt(value));
                }else if(defaultValue instanceof Double){
                	res = (T) aClass.cast(Double.parseDouble(value));
                }
            } catch (Throwable t) {
                log.error("Could not cast property in, key = " + key + " defaultValue = " + defaultValue);
                res = defaultValue;
            }
		}
		
		return res;
	}
}
