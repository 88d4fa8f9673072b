/*
 * Answers a proxy request that holds one JSON request per widget id by running a panel executer
 * for each widget and collecting the results. Each widget's executer class comes from
 * ProxyClassHelper or, failing that, from a component config. The class is created through its
 * public (HttpServletRequest, CommonSearchParams) constructor, given this executer's handler and
 * config, and asked for a standalone response. Each response is stored as a JSON tree under its
 * widget id. The overall state is RUNNING if any widget is running, otherwise DONE.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.executers.pojo.ComponentConfig;
import zalmerio.middleware.bl.search.executers.pojo.UIResponse;
import zalmerio.middleware.bl.search.executers.util.ProxyClassHelper;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;
import zalmerio.middleware.rest.resources.pojo.ProxyRequest;
import zalmerio.middleware.rest.resources.pojo.ProxyResponse;

public class ProxyBEExecuter extends SearchBEExecuter {

	protected ProxyRequest params;

	public ProxyBEExecuter(HttpServletRequest request, ProxyRequest proxyRequest) {
		// proxyRequest is dereferenced immediately, so it cannot be null; its config becomes the
		// search config held by the superclass.
		super(request, proxyRequest.getConfig());
		params = proxyRequest;
	}


	protected Object buildProxyResponse() throws Exception {

		ProxyResponse response = new ProxyResponse();

		boolean isRunning = false;

		// Null is returned instead of a response when there is no handler, no request or no
		// per-widget request map.
		if (this.handler != null && params != null && params.getConfigs() != null) {

			// configs may be null, in which case every widget is passed a null component config.
			Map<String, ComponentConfig> configs = loadProxyConfig();

			Map<String, ObjectNode> responseStatuses = response.getData();
			Map<String, ObjectNode> requestConfigs = params.getConfigs();
			for (Map.Entry<String, ObjectNode> widgetIdToRequest : requestConfigs.entrySet()) {

				UIResponse<?> uiResponse = updateUsingClass(widgetIdToRequest.getKey(), configs == null ? null : configs.get(widgetIdToRequest.getKey()), widgetIdToRequest.getValue());
				responseStatuses.put(widgetIdToRequest.getKey(), (ObjectNode) objectMapper.valueToTree(uiResponse));
				// The state is OR-ed across widgets: with DONE, RUNNING and ERROR the result is
				// RUNNING, and widgets that all end in ERROR still give DONE.
				isRunning = isRunning || State.RUNNING.equals(uiResponse.getState());
			}

			if (isRunning) {
				response.setState(State.RUNNING);
			} else {
				response.setState(State.DONE);
			}

		} else {
			return null;
		}

		return response;
	}

	private UIResponse<?> updateUsingClass(String widgetId, ComponentConfig componentConfig, ObjectNode widgetRequest) {
		// Any exception while resolving, creating or running the panel executer is logged and
		// becomes an ERROR response for that widget only, so the other widgets still run.
		try {

			Class<? extends SearchPanelBEExecuter> clazz = ProxyClassHelper.getInstance().getClazz(widgetId);
			// With no registered class, a missing component config yields an ERROR response
			// straight away.
			if (clazz == null) {
				if (componentConfig == null) {
					UIResponse ret = new UIResponse<>();
					ret.setState(State.ERROR);
					ret.setError("config not found");
					return ret;
				}
				String beExecuter = componentConfig.getBeExecuter();
				Class c = Class.forName(beExecuter);
				if (c.isAssignableFrom(SearchPanelBEExecuter.class)) {
					clazz = c;
				}
			}

			if (clazz == null) {
				UIResponse<?> ret = new UIResponse<>();
				ret.setState(State.ERROR);
				ret.setError("config not found");
				return ret;
			}

			// The panel executer receives this executer's handler and config, so it works on the
			// same search model instead of creating its own handler.
			SearchPanelBEExecuter executer = createInstanceOfPanelBEExecuter(clazz);
			executer.setHandler(handler);
			executer.setConfig(config);
			return executer.retrieveStandaloneResponse(widgetRequest);

		} catch (Exception e) {
			String message = "failed to create / initalize /  invoke constructor / run BEexecuter for config";
			log.error(message, e);
			UIResponse<?> ret = new UIResponse<>();
			ret.setState(State.ERROR);
			ret.setError(message);
			return ret;
		}
	}

	private SearchPanelBEExecuter createInstanceOfPanelBEExecuter(Class<? extends SearchPanelBEExecuter> clazz) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Constructor<?>[] constructors = clazz.getConstructors();
		// The first public constructor that matches is used; getConstructors returns constructors
		// in no set order, so the choice is arbitrary when several match.
		Constructor<?> constructor = Arrays.stream(constructors).filter(c -> fitHttpCommonPattern(c.getParameterTypes())).findFirst().orElse(null);
		if (constructor == null) {
			throw new RuntimeException("no suitable constructor was found for class " + clazz.getName());
		}
		// The params argument is always null; the widget's input arrives later through
		// retrieveStandaloneResponse.
		return (SearchPanelBEExecuter) constructor.newInstance(request, null);
	}

	private boolean fitHttpCommonPattern(Class<?>[] parameterTypes) {
		// Matches exactly two parameters whose types are HttpServletRequest and CommonSearchParams
		// or subtypes of them.
		if (parameterTypes.length == 2 && HttpServletRequest.class.isAssignableFrom(parameterTypes[0]) && CommonSearchParams.class.isAssignableFrom(parameterTypes[1])) {
			return true;
		}
		return false;
	}


	@Override
	protected Object executeSearchProcess() throws Exception {
		return buildProxyResponse();
	}

	private Map<String, ComponentConfig> loadProxyConfig() {
		return null;
	}

}
