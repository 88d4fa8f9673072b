/*
 * Fans one proxy request out to several panel executers, one per widget id, and merges their UI
 * states into a single ProxyResponse. The constructor hands the proxy request's config to the
 * parent and keeps the whole request. executeSearchProcess then calls buildProxyResponse. For each
 * widget, that method resolves an executer class, builds it reflectively around the shared servlet
 * request, gives it this executer's handler and asks it for its UI state. Each state is stored as
 * JSON under its widget id. Errors while resolving, building or running one widget's executer
 * become an ERROR entry for that widget and do not abort the others.
 */
package zalmerio.middleware.bl.search.executers.trix;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

import zalmerio.middleware.bl.search.executers.SearchBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchPanelBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.enums.State;
import zalmerio.middleware.bl.search.executers.trix.pojo.ComponentConfig;
import zalmerio.middleware.bl.search.executers.trix.pojo.UIResponse;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;
import zalmerio.middleware.rest.resources.trix.pojo.ProxyRequest;
import zalmerio.middleware.rest.resources.trix.pojo.ProxyResponse;

public class SearchTrixProxyBEExecuter extends SearchBEExecuter {

    /**
     * Holds the incoming proxy request, whose configs map widget ids to the JSON request for each
     * widget.
     */
    protected ProxyRequest params;

    public SearchTrixProxyBEExecuter(HttpServletRequest request, ProxyRequest proxyRequest) {
        super(request, proxyRequest.getConfig());
        this.params = proxyRequest;
    }

    /**
     * Returns null unless a handler, the request and its configs map are all present. Otherwise
     * the response holds one JSON UI state per requested widget id, plus an overall state.
     */
    protected Object buildProxyResponse() throws Exception {

        ProxyResponse response = new ProxyResponse();
        boolean isRunning = false;
        if (handler != null && params != null && params.getConfigs() != null) {
            Map<String, ComponentConfig> configs = loadProxyConfig();
            // Results are put straight into the object returned by response.getData(), cast to a
            // map from widget id to JSON.
            Map<String, ObjectNode> responseStatuses = (Map)response.getData();
            Map<String, ObjectNode> requestConfigs = params.getConfigs();
            // iterate over configs and invoke - else returns errors per query
            for (Map.Entry<String, ObjectNode> widgetIdToRequest : requestConfigs.entrySet()) {
                UIResponse<?> uiResponse =
                        updateUsingClass(widgetIdToRequest.getKey(), configs == null ? null : configs.get(widgetIdToRequest.getKey()),
                                widgetIdToRequest.getValue());
                responseStatuses.put(widgetIdToRequest.getKey(), (ObjectNode)objectMapper.valueToTree(uiResponse));
                // The overall state is RUNNING if any widget reports RUNNING, and ERROR states do
                // not count. For example, widget states DONE, RUNNING and ERROR give RUNNING
                // overall, while DONE and ERROR give DONE.
                isRunning = isRunning || State.RUNNING.equals(uiResponse.getState());
            }
            if (isRunning) {
                response.setState(State.RUNNING);
            } else {
                response.setState(State.DONE);
            }

            return response;
        }

        return null;
    }

    /**
     * Looks up the executer class for the widget id, first in the ProxyClassHelper registry and
     * then through the component config's class name. It returns that executer's UI state, or an
     * ERROR response whenever no class is found or anything throws.
     */
    private UIResponse<?> updateUsingClass(String widgetId, ComponentConfig componentConfig,
            ObjectNode widgetRequest) {
        try {
            Class<? extends SearchPanelBEExecuter> clazz = ProxyClassHelper.getInstance().getClazz(widgetId);
            if (clazz == null) {
                if (componentConfig == null) {
                    // return clazz doesn't exists
                    UIResponse ret = new UIResponse<>();
                    ret.setState(State.ERROR);
                    ret.setError("config not found");
                    return ret;
                }
                String beExecuter = componentConfig.getBeExecuter();
                // An unknown or null class name throws here, and the catch below turns that into
                // an ERROR response.
                Class<?> c = Class.forName(beExecuter);
                if (c.isAssignableFrom(SearchPanelBEExecuter.class)) {
                    clazz = (Class<? extends SearchPanelBEExecuter>)c;
                }
            }
            if (clazz == null) {
                // return clazz doesn't exists
                UIResponse ret = new UIResponse<>();
                ret.setState(State.ERROR);
                ret.setError("config not found");
                return ret;
            } else {
                SearchPanelBEExecuter executer = createInstanceOfPanelBEExecuter(clazz);
                // The panel executer runs against this proxy executer's handler, so all widgets in
                // one request share it.
                executer.setHandler(handler);
                UIResponse uiState = executer.getUiState(widgetRequest);
                return uiState;
            }
        } catch (Exception e) {
            String message = "failed to create / initalize /  invoke constructor / run BEexecuter for config";
            log.error(message, e);
            UIResponse ret = new UIResponse<>();
            ret.setState(State.ERROR);
            ret.setError(message);
            return ret;
        }
    }

    /**
     * Picks the first public constructor shaped like (HttpServletRequest, CommonSearchParams). If
     * several match, the order of getConstructors, which Java does not specify, decides which one
     * is used.
     */
    private SearchPanelBEExecuter createInstanceOfPanelBEExecuter(Class<? extends SearchPanelBEExecuter> clazz)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Constructor<?>[] constructors = clazz.getConstructors();
        Constructor<?> constructor = Arrays.stream(constructors)
                .filter(c -> fitHttpCommonPattern(c.getParameterTypes()))
                .findFirst().orElse(null);
        if (constructor == null) {
            throw new RuntimeException("no suitable constructor was found for class " + clazz.getName());
        }

        // The search-params argument is always null, so panel executers built here get only the
        // servlet request.
        return (SearchPanelBEExecuter)constructor.newInstance(request, null);
    }

    /**
     * True only for exactly two parameters, where the first is HttpServletRequest or a subtype of
     * it and the second is CommonSearchParams or a subtype of it.
     */
    private boolean fitHttpCommonPattern(Class<?>[] parameterTypes) {
        if (parameterTypes.length == 2
                && HttpServletRequest.class.isAssignableFrom(parameterTypes[0])
                && CommonSearchParams.class.isAssignableFrom(parameterTypes[1])) {
            return true;
        }
        return false;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        return buildProxyResponse();
    }

    // no proxy configuration is loaded; callers fall back to the registered classes
    private Map<String, ComponentConfig> loadProxyConfig() {
        return null;
    }
}
