/*
 * Creates handlers for query infos by class name. An explicit class named on the info wins;
 * otherwise the name is looked up by the info's type in a static map. Instantiation goes through
 * Configurator.createInstance, and the new handler gets the query info attached before it is
 * returned.
 */
package zalmerio.eye.shredder.impl.handler;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;

public class ShredderQueryInfoHandlerFactory {

	public static final Map<String, String> typesToHandlers = new HashMap<String, String>();
	public static final Map<String, String> typesToLogsHandlers = new HashMap<String, String>();
	
	public static ShredderQueryInfoHandler createShredderQueryInfoHandler(ShredderQueryInfo queryInfo) {
		
		if(queryInfo == null) {
			return null;
		}
		
		String handlerClas = queryInfo.getHandlerClass();
		
		if(StringUtil.isEmpty(handlerClas)) {
			// Falls back to the type mapping; an unmapped type leaves the name empty, and the
			// method returns null.
			handlerClas = typesToHandlers.get(queryInfo.getType());
		}
		
		if(StringUtil.isNotEmpty(handlerClas)) {
			
			Object instance = Configurator.createInstance(handlerClas);
			// A null instance, or an object that is not a ShredderQueryInfoHandler, yields null
			// instead of a ClassCastException.
			if(instance instanceof ShredderQueryInfoHandler) {
				ShredderQueryInfoHandler result = (ShredderQueryInfoHandler) instance;
				result.setQueryInfo(queryInfo);
				return result;
			}
		}
		
		return null;
	}

	public static ShredderQueryLogsHandler createShredderQueryLogsHandler(ShredderQueryInfo queryInfo) {
		
		if(queryInfo == null) {
			return null;
		}
		
		// Same resolution as above, using the logs handler class and typesToLogsHandlers.
		String handlerClas = queryInfo.getLogsHandlerClass();
		
		if(StringUtil.isEmpty(handlerClas)) {
			handlerClas = typesToLogsHandlers.get(queryInfo.getType());
		}
		
		if(StringUtil.isNotEmpty(handlerClas)) {
			
			Object instance = Configurator.createInstance(handlerClas);
			if(instance instanceof ShredderQueryLogsHandler) {
				ShredderQueryLogsHandler result = (ShredderQueryLogsHandler) instance;
				result.setQueryInfo(queryInfo);
				return result;
			}
		}
		
		return null;
	}
}
