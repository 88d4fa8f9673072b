/*
 * Picks one HTTP implementation when sendMessage is first called, based on that message's
 * preferred service, and forwards every later call to it. getResponseCode and getResponse read
 * from that delegate, so they give -1 or null until a message has been sent.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

import zalmerio.eye.plugin.services.http.PluginHttpServiceHttpClientImpl;
import zalmerio.eye.plugin.services.http.PluginHttpServiceUrlConnectionImpl;

public class PluginHttpServiceImpl implements ZalmeRioHttpService {
	public static final String URL_CONNECTION_HTTP = "urlConnection";
	public static final String HTTP_CLIENT_SERVICE = "httpClient";
	private ZalmeRioHttpService delegateHttpService;
	@Override
	public ZalmeRioHttpResponse sendMessage(ZalmeRioHttpMessageProperties messageProperties) throws Exception {
		if (delegateHttpService == null){
			synchronized (this) {
				if (delegateHttpService == null){
					String httpService = messageProperties.getPreferredHttpService();
					// A switch on a null String throws NullPointerException, so a missing
					// preference is turned into an empty string, which falls to the default.
					if (httpService == null){
						httpService = "";
					}
					// Only the first message's preference counts; later messages reuse the chosen
					// delegate even if they name another service.
					switch(httpService){
						case HTTP_CLIENT_SERVICE:
							delegateHttpService = new PluginHttpServiceHttpClientImpl();
							break;
						case URL_CONNECTION_HTTP:
						default:
							delegateHttpService = new PluginHttpServiceUrlConnectionImpl();
							break;
					}
				}
			}
		}
		
		return delegateHttpService.sendMessage(messageProperties);
	}

	@Override
	public int getResponseCode(){
		if (delegateHttpService != null){
			return delegateHttpService.getResponseCode();
		}
		else {
			return -1;
		}
	}
	
	@Override
	public String getResponse(){
		if (delegateHttpService != null){
			return delegateHttpService.getResponse();
		}
		else {
			return null;
		}
	}


}
