/*
 * Talks to a Bugzilla server over XML-RPC to offer a form for filing a bug and then to file it.
 * init builds the XML-RPC client, and login and logout wrap the server's session calls.
 * getActionElements turns the server's products and per-product field values into select elements,
 * and doAction validates the filled-in elements and sends Bug.create. productNameToId is filled
 * when the product list is fetched and read by every per-product lookup, so the product element
 * must be built first. currentActionElements keeps the last built form, so refresh and submit
 * requests may omit their elements.
 */
package zalmerio.eye.issuetracking.bugzilla;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElement;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOption;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;
import zalmerio.eye.issuetracking.util.IssueTrackingHelper;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Uses the log field and getActionElementsListAsMap from IssueTrackingClient. Each instance keeps
 * its own connection, login and cached form in plain fields, with no synchronization around them.
 */
public class BugzillaIssueTrackingClient extends IssueTrackingClient {

    /**
     * Supplies the server URL, the default credentials and the view-issue URL template. It may be
     * null, which init and the no-argument login report as an error instead of failing.
     */
    protected BugzillaIssueTrackingConfiguration configuration;

    /**
     * init sets this before the URL is parsed. On a first init whose URL is malformed, this field
     * ends up set while xmlRpcClient stays null.
     */
    protected XmlRpcClientConfigImpl xmlRpcClientConfig;
    /**
     * Carries every server call made by this class. It is created in init and replaced on each
     * later successful init.
     */
    protected XmlRpcClient xmlRpcClient;

    /**
     * User id from the User.login response. It is cleared together with loggedInUsername only when
     * logout succeeds.
     */
    protected Integer loggedInUserId = null;
    /**
     * Non-null exactly while a login has succeeded and no logout has succeeded since. logout reads
     * it to decide whether to contact the server at all.
     */
    protected String loggedInUsername = null;

    /**
     * The form last built by getActionElements. getCurrentActionElements returns it, and
     * refreshView and doAction fall back on it when a request carries no elements; it is null
     * until the first build.
     */
    protected List currentActionElements = null;
    
    /**
     * Maps product name to the server's product id, which getLegalValues casts to Integer.
     * Elements carry product names, but Bug.legal_values needs an id, so every per-product list
     * depends on this map having been filled by getProductUIElement.
     */
    protected HashMap productNameToId = new HashMap();

    /**
     * Constructor.
     */
    public BugzillaIssueTrackingClient(final BugzillaIssueTrackingConfiguration configuration) {
        // Only stores the configuration; nothing touches the network until init.
        this.configuration = configuration;
    }    
    
    /**
     * Initialize the client.
     */
    public IssueTrackingClientActionResult init() {		
		if (log.isDebugEnabled()) {
			log.debug("BugzillaIssueTrackingClient init");
		}
        
		IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
        
        // The checks run in order, so a null configuration is reported before the URL check, which
        // would otherwise dereference it.
        if (configuration == null || !configuration.hasServerUrl()) {
            String configurationMessage = "";
            
            if (configuration == null) {
                configurationMessage = "configuration is missing";
            } else 
            if (!configuration.hasServerUrl()) {
                configurationMessage = "server URL is missing";
            }
            
           log.error("Cannot init BugzillaIssueTrackingClient, " + configurationMessage);
           // Failure goes into the result instead of being thrown. The client fields are left as
           // they were, so isInitialized stays false if init has never succeeded.
           result.setSuccessful(false);
           result.addError("Cannot initialize Bugzilla client, " + configurationMessage);
        } else {
            try {
                // The config is assigned before the URL is parsed. A malformed URL throws on the
                // next line and leaves this field set while xmlRpcClient is not created.
                xmlRpcClientConfig = new XmlRpcClientConfigImpl();
                // The endpoint comes from getFullServerUrl, while doAction builds issue links from
                // getServerUrl.
                xmlRpcClientConfig.setServerURL(new URL(configuration.getFullServerUrl()));
                xmlRpcClientConfig.setEnabledForExtensions(true);
                xmlRpcClientConfig.setEnabledForExceptions(true);
                
                xmlRpcClient = new XmlRpcClient();
                
                // One HttpClient is installed in the transport factory and reused by every call
                // through xmlRpcClient. State it keeps between requests, such as cookies set by
                // User.login, therefore reaches the later calls.
                HttpClient httpClient = new HttpClient();                
                XmlRpcCommonsTransportFactory factory = new XmlRpcCommonsTransportFactory(xmlRpcClient);
                factory.setHttpClient(httpClient);
                xmlRpcClient.setTransportFactory(factory);
                
                // The config is attached last. Every call made through xmlRpcClient uses this URL
                // and these flags.
                xmlRpcClient.setConfig(xmlRpcClientConfig);
            } catch (Exception e) {
                // Any failure lands here, including MalformedURLException from the URL, and
                // becomes an error entry that carries the exception message.
                log.error("Failed to init BugzillaIssueTrackingClient", e);
                
                result.setSuccessful(false);
                result.addError("Failed to initialize Bugzilla client: " + e.getMessage());
            }
        }
        
        return result;
    }
    
    protected boolean isInitialized() {
        // Both fields are checked because a failed URL parse can leave only the config set. This
        // is true only after an init that got as far as creating the client.
        return (xmlRpcClientConfig != null && xmlRpcClient != null);
    }
    
    /**
     * Dispose the client.
     */
    public void dispose() {
		if (log.isDebugEnabled()) {
		    log.debug("BugzillaIssueTrackingClient dispose");
		}
        
        // Logging out is the only cleanup. The XML-RPC client and the cached form stay in place,
        // and the logout result is dropped, so a failed logout only shows in the log.
        logout();
    }
    
	/**
	 * Authenticate the user (using the default configured username and password).
	 */
	public IssueTrackingClientActionResult login() {
	    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
	    
	    // Each missing piece stops the login before any server call. The error names the first gap
	    // in the order configuration, username, password.
	    if (configuration == null || !configuration.hasDefaultUsername() || !configuration.hasDefaultPassword()) {
	        String loginMessage = "";
	        
	        if (configuration == null) {
	            loginMessage = "configuration is missing";
	        } else
            if (!configuration.hasDefaultUsername()) {
                loginMessage = "default username is missing";
            } else
            if (!configuration.hasDefaultPassword()) {
                loginMessage = "default password is missing";
            }
	    
	        log.error("Cannot login BugzillaIssueTrackingClient, " + loginMessage);
	        result.setSuccessful(false);
	        result.addError("Cannot login Bugzilla client, " + loginMessage);
	        
	        return result;
	    }
	    
	    // Delegates so that both entry points share the client check, the credential checks and
	    // the server call.
	    return login(configuration.getDefaultUsername(), configuration.getDefaultPassword());
	}
	
	/**
	 * Authenticate the user (using provided username and password).
	 */
	public IssueTrackingClientActionResult login(final String username, final String password) {
		if (log.isDebugEnabled()) {
		    log.debug("BugzillaIssueTrackingClient login, username=" + username);
		}
		
	    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
	    
	    // Checked before the credentials, so an uninitialized client is reported even when the
	    // credentials are missing too.
	    if (xmlRpcClient == null) {
	        log.error("Cannot login BugzillaIssueTrackingClient, xmlRpcClient is null");
	        result.setSuccessful(false);
	        result.addError("Cannot login Bugzilla client, client is not available");
	        
	        return result;
	    }
		
		// Null and empty strings are treated alike. When both are missing, only the username is
		// named in the error.
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
		    String loginMessage = "";
		    
		    if (username == null || username.length() == 0) {
		        loginMessage = "username is missing";
		    } else 
            if (password == null || password.length() == 0) {
                loginMessage = "password is missing";
            }
		    
            log.error("Cannot login BugzillaIssueTrackingClient " + loginMessage);
            result.setSuccessful(false);
            result.addError("Cannot login Bugzilla client, " + loginMessage);
		    
		} else {
		    try {
		        
                // Bugzilla's XML-RPC methods take a single struct, so the named arguments go into
                // a map that is passed as the one positional parameter.
                HashMap paramsMap = new HashMap();
                
                paramsMap.put("login", username);
                paramsMap.put("password", password);
                
		        Object[] params = {paramsMap};
                
                // The response struct's id is taken as the user's id. A non-map response or a
                // non-Integer id throws ClassCastException, which the catch handles like a server
                // fault.
                HashMap clientActionResult = (HashMap) xmlRpcClient.execute("User.login", params);

                loggedInUserId = ((Integer)clientActionResult.get("id"));
                // Login state is recorded only after the call returns, so a failed login leaves
                // any earlier login state as it was.
                loggedInUsername = username;
                
		    } catch (Exception e) {
		        log.error("Failed to login BugzillaIssueTrackingClient", e);
		        
		        result.setSuccessful(false);
		        // The exception detail goes only to the log; the result carries a generic message
		        // asking to check the login details.
		        result.addError("Failed to login Bugzilla client, please verify the login details");
		    }
		}
		
		return result;
	}
	
	/**
	 * Log out the currently logged in user.
	 */
	public IssueTrackingClientActionResult logout() {
		if (log.isDebugEnabled()) {
		    log.debug("BugzillaIssueTrackingClient logout");
		}
		
        IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
        
	    // Without a recorded login, no server call is made and an empty result comes back.
	    if (loggedInUsername != null) {
	        try {
	            Object[] params = {};
	            
	            xmlRpcClient.execute("User.logout", params);
	            
	            // State is cleared only after the server call returns. After a failed logout,
	            // loggedInUsername stays set, so a later logout or dispose tries again.
	            loggedInUserId = null;
	            loggedInUsername = null;
	        } catch (Exception e) {
	            log.error("Failed to logout BugzillaIssueTrackingClient", e);
	            
	            result.setSuccessful(false);
	            result.addError("Failed to logout Bugzilla client: " + e.getMessage());
	        }
	    }
        
        return result;
	}
	
	/**
	 * Behaves exactly like logout() whatever credentials are passed.
	 */
	public IssueTrackingClientActionResult logout(final String username, final String password) {
	    // the username and password are ignored
	    return logout();
	}	
	
	/**
	 * Get all currently possible action elements.
	 */
	public List getCurrentActionElements() {
		// Returns the field itself, not a copy, so the caller sees the same list that refreshView
		// and doAction fall back on. It is null before the first getActionElements.
		return currentActionElements;
	}
	
	/**
	 * Get appropriate action elements for the given request.
	 */
	public IssueTrackingClientActionResult getActionElements(final IssueTrackingClientActionRequest actionRequest) {
		if (log.isDebugEnabled()) {
		    log.debug("BugzillaIssueTrackingClient getActionElements (" + actionRequest + ")");
		}
        
        IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
        
        // A null request or null action type ends the call with an error before any server work.
        if (actionRequest == null) {
            result.setSuccessful(false);
            result.addError("Cannot get action elements, action request is missing");
            
            return result;
        } else
        if (actionRequest.getActionType() == null) {
            result.setSuccessful(false);
            result.addError("Cannot get action elements, action type is missing");
            
            return result;
        }
        
        // Requires a successful init because every select except the initial state is filled from
        // the server.
        if (!isInitialized()) {
            log.error("Cannot get action elements when not initialized (" + configuration.getServerUrlForDisplay() + ")");
            
            result.setSuccessful(false);
            result.addError("Cannot get action elements when not initialized (" + configuration.getServerUrlForDisplay() + ")");
            
            return result;
        }
        
        List l = actionRequest.getActionElements();
        
        // Only refreshView falls back to the cached form when the request has no elements. Other
        // types pass their null list straight to getActionElementsListAsMap.
        if (l == null && actionRequest.getActionType().equals("refreshView")) {
            l = currentActionElements;
        }
                
        // The map is looked up below by element keys such as product and component, so values
        // already chosen carry over into the rebuilt form.
        HashMap actionElementsMap = getActionElementsListAsMap(l);
        
        // at the moment only "createNewIssue" is supported
        currentActionElements = getCreateNewIssueActionElements(actionElementsMap);
		// The action type does not choose the form: every type that passed the checks gets the
		// create-issue elements. The rebuilt list has just replaced the cache and is also what the
		// result returns.
		result.setActionElements(currentActionElements);

		return result;
	}
	
	/**
	 * Perform the given action with it's provided elements.
	 */
	public IssueTrackingClientActionResult doAction(final IssueTrackingClientActionRequest actionRequest) {
		if (log.isDebugEnabled()) {
		    log.debug("BugzillaIssueTrackingClient doAction (" + actionRequest + ")");
		}
        
        IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();
        
        if (actionRequest == null) {
            result.setSuccessful(false);
            result.addError("Cannot get action elements, action request is missing");
            
            return result;
        } else
        if (actionRequest.getActionType() == null) {
            result.setSuccessful(false);
            result.addError("Cannot get action elements, action type is missing");
            
            return result;
        }        
        
        List l = actionRequest.getActionElements();
        
        // Unlike getActionElements, any action type falls back to the cached form here when the
        // request has no elements.
        if (l == null) {
            l = currentActionElements;
        }
        
        // An absent or empty list is refused, so the create path never runs on an empty form.
        if (l == null || l.size() == 0) {
            result.setSuccessful(false);
            result.addError("Cannot perform action, no elements were given");
            
            return result;
        }
        
        HashMap actionElementsMap = getActionElementsListAsMap(l);
        
        // at the moment only "createNewIssue" is supported
        if (actionRequest.getActionType().equals("createIssue")) {            
            // Only createIssue does work. Any other type returns the fresh result with no error
            // added and no server call.
            result = doCreateNewIssueAction(actionElementsMap);
            
            // The new issue key is copied onto the request only when the request carries
            // attachments.
            if (result != null && result.isSuccessful() && actionRequest.getAttachments().size() > 0) {
                actionRequest.setIssueKey(result.getIssueKey());
            }
            
            // A view link is built only for a successful create that returned a non-empty key.
            if (result != null && result.isSuccessful() && result.getIssueKey() != null && result.getIssueKey().length() > 0) {
                // Joins the server URL and the query with exactly one slash. For example, S or S/
                // combined with /Q?id=[ISSUE_ID] or Q?id=[ISSUE_ID] all give S/Q?id=[ISSUE_ID].
                String url = configuration.getServerUrl();
                
                if (!url.endsWith("/")) {
                    url += "/";
                }
                
                String viewIssueUrlQuery = configuration.getViewIssueUrlQuery();
                
                if (viewIssueUrlQuery.startsWith("/")) {
                    viewIssueUrlQuery = viewIssueUrlQuery.substring(1);
                }
                
                url += viewIssueUrlQuery;
                
                // ZalmerioUtil.replaceAll puts the issue key in place of [ISSUE_ID], so with key
                // 42 the example above becomes S/Q?id=42.
                url = ZalmerioUtil.replaceAll(url, "[ISSUE_ID]", result.getIssueKey());
                
                result.setGotoURL(url);
            }
            
		    return result;
		}
		
		return result;
	}
	
	/**
	 * Get createNew UI elements.
	 */
	protected List getCreateNewIssueActionElements(final HashMap actionElementsMap) {
	    if (log.isDebugEnabled()) {
	        log.debug("BugzillaIssueTrackingClient getCreateNewIssueActionElements (" + actionElementsMap + ")");
	    }

        // Builds the form in a fixed order: product, component, version, severity, platform,
        // op_sys, priority, bug_status, assigned_to, summary, description. Any element that comes
        // back null is skipped. Selects other than product are fetched fresh for the current
        // product, with a non-empty incoming value re-applied. Text elements found in the incoming
        // map are reused as they are, so typed text survives a refresh.
        List createNewIssueActionElements = new ArrayList();
        
        IssueTrackingUIElement e = (IssueTrackingUIElement)actionElementsMap.get("product");
        
        String selectedProduct = null;
        
        // The product list is fetched only when no product element is given, and fetching it also
        // rebuilds productNameToId. A given product element is reused with its options untouched.
        if (e == null) {
            e = getProductUIElement();
            
            // If the fetch fails, selectedProduct stays null and each getLegalValues below returns
            // null without a server call. Among the selects, only the initial state then makes it
            // into the form.
            selectedProduct = (e == null ? null : e.getValue());
        } else {
            selectedProduct = e.getValue(); 
        }
        
        if (e != null) {
            createNewIssueActionElements.add(e);
            
            // updateSelectedOption gets the element's own value, so the option flags follow the
            // value held by the reused or fresh element.
            if (e.getType().equals("select") && selectedProduct != null && selectedProduct.length() > 0) {
                updateSelectedOption(e, selectedProduct);
            }
        }
        
        // The old component value is read before the element is replaced by one fetched for
        // selectedProduct. The same read-then-replace pattern repeats for version, severity,
        // platform, op_sys, priority and bug_status.
        e = (IssueTrackingUIElement)actionElementsMap.get("component");
        
        String selectedComponent = (e == null ? null : e.getValue());
        
        e = getComponentUIElement(selectedProduct);
        
        if (e != null) {
            createNewIssueActionElements.add(e);
        
            // The earlier choice overrides the first-option default. For example, a fresh list [A,
            // B] defaults to A, and an incoming value B sets the value to B before
            // updateSelectedOption runs.
            if (e.getType().equals("select") && selectedComponent != null && selectedComponent.length() > 0) {
                e.setValue(selectedComponent);
                updateSelectedOption(e, selectedComponent);
            }
        }
        
        e = (IssueTrackingUIElement)actionElementsMap.get("version");
        
        String selectedVersion = (e == null ? null : e.getValue());
        
        e = getVersionUIElement(selectedProduct);
        
        if (e != null) {
            createNewIssueActionElements.add(e);
            
            if (e.getType().equals("select") && selectedVersion != null && selectedVersion.length() > 0) {
                e.setValue(selectedVersion);
                updateSelectedOption(e, selectedVersion);
            }
        }
        
        e = (IssueTrackingUIElement)actionElementsMap.get("severity");
        
        String selectedSeverity = (e == null ? null : e.getValue());
        
        e = getSeverityUIElement(selectedProduct);
        
        if (e != null) {
            createNewIssueActionElements.add(e);
            
            if (e.getType().equals("select") && selectedSeverity != null && selectedSeverity.length() > 0) {
                e.setValue(selectedSeverity);
                updateSelectedOption(e, selectedSeverity);
            }
        }
        
        
        e = (IssueTrackingUIElement)actionElementsMap.get("platform");
        
        String selectedPlatform = (e == null ? null : e.getValue());
        
        e = getPlatformUIElement(selectedProduct);
        
        if (e != null) {
            createNewIssueActionElements.add(e);
            
            if (e.getType().equals("select") && selectedPlatform != null && selectedPlatform.length() > 0) {
                e.setValue(selectedPlatform);
                updateSelectedOption(e, selectedPlatform);
            }
        }
        
        
        e = (IssueTrackingUIElement)actionElementsMap.get("op_sys");
        
        String selectedOs = (e == null ? null : e.getValue());
        
        e = getOsUIElement(selectedProduct);
        
        if (e != null) {
            createNewIssueActionElements.add(e);
            
            if (e.getType().equals("select") && selectedOs != null && selectedOs.length() > 0) {
                e.setValue(selectedOs);
                updateSelectedOption(e, selectedOs);
            }
        }
        
        
        e = (IssueTrackingUIElement)actionElementsMap.get("priority");
        
        String selectedPriority = (e == null ? null : e.getValue());
        
        e = getPriorityUIElement(selectedProduct);
        
        if (e != null) {
            createNewIssueActionElements.add(e);
            
            if (e.getType().equals("select") && selectedPriority != null && selectedPriority.length() > 0) {
                e.setValue(selectedPriority);
                updateSelectedOption(e, selectedPriority);
            }
        }
        
        
        e = (IssueTrackingUIElement)actionElementsMap.get("bug_status");
        
        String selectedInitialState = (e == null ? null : e.getValue());
        
        // The initial status is built without a server call, so this select is present whenever
        // the method runs.
        e = getInitialStatusUIElement(selectedProduct);
        
        if (e != null) {
            createNewIssueActionElements.add(e);
            
            if (e.getType().equals("select") && selectedInitialState != null && selectedInitialState.length() > 0) {
                e.setValue(selectedInitialState);
                updateSelectedOption(e, selectedInitialState);
            }
        }
        
        
        e = (IssueTrackingUIElement)actionElementsMap.get("assigned_to");
        
        // Text elements are created only when absent from the map. A reused one keeps whatever
        // value it already had.
        if (e == null) {
            e = getAssignToElement();
        }
        
        if (e != null) {
            createNewIssueActionElements.add(e);
        }
        
        
        e = (IssueTrackingUIElement)actionElementsMap.get("summary");
        
        if (e == null) {
            e = getSummaryElement();
        }
        
        if (e != null) {
            createNewIssueActionElements.add(e);
        }
        
        
        e = (IssueTrackingUIElement)actionElementsMap.get("description");
        
        if (e == null) {
            e = getDescriptionElement();
        }
        
        if (e != null) {
            createNewIssueActionElements.add(e);
        }
        
        return createNewIssueActionElements;
	}
	
	/**
	 * Get product combo UI element.
	 */
	protected IssueTrackingUIElement getProductUIElement() {
	    if (log.isDebugEnabled()) {
	        log.debug("BugzillaIssueTrackingClient getProductUIElement");
	    }
	    
	    // Builds the required product select. It is the only select here built with
	    // setDoRefreshOnUpdate(true); all the other lists depend on the chosen product.
	    IssueTrackingUIElement productsUIElement = new IssueTrackingUIElement();
        
        productsUIElement.setType("select");
        productsUIElement.setKey("product");
        productsUIElement.setName("Product");
        productsUIElement.setRequired(true);
        productsUIElement.setDoRefreshOnUpdate(true);
        
        Object products[] = getProducts();
        
        // When the fetch fails, the method returns null and the product element is left out of the
        // form. productNameToId keeps its previous entries.
        if (products == null) {
            return null;
        }
        
        // An empty product list gives an element with no options and no value, and productNameToId
        // is not cleared in that case.
        if (products.length > 0) {
            // Cleared before refilling, so names from an earlier fetch cannot map to stale ids.
            productNameToId.clear();
            
            IssueTrackingUIElementOption option = null;
            HashMap productMap = null;
            
            for (int i = 0; i < products.length; i++) {
                // Each Product.get entry is a struct read by its name and id. The name serves as
                // both option id and text, so the product value the form holds is a name, not an
                // id.
                productMap = (HashMap)products[i];
                
                option = new IssueTrackingUIElementOption();
                
                option.setId((String)productMap.get("name"));
                option.setText((String)productMap.get("name"));
                productsUIElement.addIssueTrackingUIElementOption(option);
                
                // The id is stored as the server sent it; getLegalValues later casts it to
                // Integer.
                productNameToId.put(productMap.get("name"), productMap.get("id"));
            }
            
            // Options are sorted with IssueTrackingHelper.optionsTextComparator before the first
            // one is picked. The default therefore follows that ordering rather than the server's
            // order.
            Collections.sort(productsUIElement.getIssueTrackingUIElementOptions(), IssueTrackingHelper.optionsTextComparator);
            
            // select the first option
            option = (IssueTrackingUIElementOption)productsUIElement.getIssueTrackingUIElementOptions().get(0);
            
            option.setSelected(true);
            
            productsUIElement.setValue(option.getId());                
        }
        
        if (log.isDebugEnabled()) {
            log.debug("BugzillaIssueTrackingClient getProductUIElement (" + productsUIElement + ")");
        }

        return productsUIElement;
    }
	
	protected Object[] getProducts() {
	    // Makes two calls: the struct returned by Product.get_enterable_products is passed
	    // unchanged as the argument struct of Product.get, whose products array is returned. When
	    // uninitialized, or when either call or a cast fails, it logs and returns null.
	    if (isInitialized()) {
	        try {
                Object[] params = {};
                
                HashMap clientActionResult = (HashMap) xmlRpcClient.execute("Product.get_enterable_products", params);
                
                params = new Object[] {clientActionResult};
                
                clientActionResult = (HashMap) xmlRpcClient.execute("Product.get", params);
                
                return (Object[])clientActionResult.get("products");
            } catch (Exception e) {
                log.error("Failed to get products list", e);
            }
	    } else {
	        log.error("Cannot get products list when not initialized (" + configuration.getServerUrlForDisplay() + ")");
	    }
	    
	    return null;
	}
	
	/**
	 * Get component combo UI element.
	 */
	protected IssueTrackingUIElement getComponentUIElement(final String productKey) {	    
	    if (log.isDebugEnabled()) {
	        log.debug("BugzillaIssueTrackingClient getComponentUIElement (" + productKey + ")");
	    }
	    
	    // Builds the required component select for the given product name, with the first value as
	    // the default.
	    IssueTrackingUIElement componentUIElement = new IssueTrackingUIElement();
        
        componentUIElement.setType("select");
        componentUIElement.setKey("component");
        componentUIElement.setName("Component");
        componentUIElement.setRequired(true);
        componentUIElement.setDoRefreshOnUpdate(false);
        
        Object components[] = getComponents(productKey);
        
        // Unlike the product element, a null list gives a null element, so the field is left out.
        // An empty list gives an element with no options and no value.
        if (components != null) {
            IssueTrackingUIElementOption option = null;
            
            String value = null;
            
            for (int i = 0; i < components.length; i++) {
                // Each legal value is cast to String and used as both the option id and its text.
                value = (String)components[i];
                
                option = new IssueTrackingUIElementOption();
                
                option.setId(value);
                option.setText(value);
                
                if (i == 0) {
                    // select the first option
                    option.setSelected(true);
                    componentUIElement.setValue(option.getId());
                }
                
                componentUIElement.addIssueTrackingUIElementOption(option);
            }

            if (log.isDebugEnabled()) {
                log.debug("BugzillaIssueTrackingClient getComponentUIElement (" + productKey + ") (" + componentUIElement + ")");
            }
            
            return componentUIElement;
        }
        
        return null;
	}
	
	protected Object[] getComponents(final String productKey) {
        // Fixes the field name sent to Bug.legal_values. The other list getters below differ only
        // in that name.
        return getLegalValues("component", productKey);
    }
	
	/**
	 * Get version combo UI element.
	 */
	protected IssueTrackingUIElement getVersionUIElement(final String productKey) {	    
	    if (log.isDebugEnabled()) {
	        log.debug("BugzillaIssueTrackingClient getVersionUIElement (" + productKey + ")");
	    }
	    
	    // Same shape as the component select, filled from the version list for the product. A null
	    // list gives null, and the first value becomes the default.
	    IssueTrackingUIElement versionUIElement = new IssueTrackingUIElement();
        
        versionUIElement.setType("select");
        versionUIElement.setKey("version");
        versionUIElement.setName("Version");
        versionUIElement.setRequired(true);
        versionUIElement.setDoRefreshOnUpdate(false);
        
        Object versions[] = getVersions(productKey);
        
        if (versions != null) {
            IssueTrackingUIElementOption option = null;
            
            String value = null;
            
            for (int i = 0; i < versions.length; i++) {
                value = (String)versions[i];
                
                option = new IssueTrackingUIElementOption();
                
                option.setId(value);
                option.setText(value);
                
                if (i == 0) {
                    // select the first option
                    option.setSelected(true);
                    versionUIElement.setValue(option.getId());
                }
                
                versionUIElement.addIssueTrackingUIElementOption(option);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("BugzillaIssueTrackingClient getVersionUIElement (" + productKey + ") (" + versionUIElement + ")");
            }
            
            return versionUIElement;
        }
        
        return null;
	}

	protected Object[] getVersions(final String productKey) {
        return getLegalValues("version", productKey);
    }
	
	/**
     * Get severity combo UI element.
     */
    protected IssueTrackingUIElement getSeverityUIElement(final String productKey) {
        if (log.isDebugEnabled()) {
            log.debug("BugzillaIssueTrackingClient getSeverityUIElement (" + productKey + ")");
        }
        
        // Same shape as the other per-product selects, except for how the default is chosen.
        IssueTrackingUIElement severityUIElement = new IssueTrackingUIElement();
        
        severityUIElement.setType("select");
        severityUIElement.setKey("severity");
        severityUIElement.setName("Severity");
        severityUIElement.setRequired(true);
        severityUIElement.setDoRefreshOnUpdate(false);
        
        Object sevirities[] = getSeverities(productKey);
        
        if (sevirities != null) {
            IssueTrackingUIElementOption option = null;
            
            String value = null;
            
            for (int i = 0; i < sevirities.length; i++) {
                value = (String)sevirities[i];
                
                option = new IssueTrackingUIElementOption();
                
                option.setId(value);
                option.setText(value);
                
                // The default is the value equal to normal, not the first value. If no value
                // matches, setValue is never called here, and doCreateNewIssueAction reports
                // severity missing unless a value arrives from the incoming map.
                if (value.equals("normal")) {
                    // select the "normal" option
                    option.setSelected(true);
                    severityUIElement.setValue(option.getId());
                }
                
                severityUIElement.addIssueTrackingUIElementOption(option);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("BugzillaIssueTrackingClient getSeverityUIElement (" + productKey + ") (" + severityUIElement + ")");
            }
            
            return severityUIElement;
        }
        
        return null;
    }
    
    protected Object[] getSeverities(final String productKey) {        
        return getLegalValues("severity", productKey);
    }
    
    /**
     * Get platform combo UI element.
     */
    protected IssueTrackingUIElement getPlatformUIElement(final String productKey) {
        if (log.isDebugEnabled()) {
            log.debug("BugzillaIssueTrackingClient getPlatformUIElement (" + productKey + ")");
        }
        
        // Same shape as the component select, filled from the platform list, with the first value
        // as the default.
        IssueTrackingUIElement platformUIElement = new IssueTrackingUIElement();
        
        platformUIElement.setType("select");
        platformUIElement.setKey("platform");
        platformUIElement.setName("Platform");
        platformUIElement.setRequired(true);
        platformUIElement.setDoRefreshOnUpdate(false);
        
        Object platforms [] = getPlatforms(productKey);
        
        if (platforms != null) {
            IssueTrackingUIElementOption option = null;
            
            String value = null;
            
            for (int i = 0; i < platforms.length; i++) {
                value = (String)platforms[i];
                
                option = new IssueTrackingUIElementOption();
                
                option.setId(value);
                option.setText(value);
                
                if (i == 0) {
                    // select the first option
                    option.setSelected(true);
                    platformUIElement.setValue(option.getId());
                }
                
                platformUIElement.addIssueTrackingUIElementOption(option);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("BugzillaIssueTrackingClient getPlatformUIElement (" + productKey + ") (" + platformUIElement + ")");
            }
            
            return platformUIElement;
        }
        
        return null;
    }
    
    protected Object[] getPlatforms(final String productKey) {       
        return getLegalValues("platform", productKey);
    }
    
    /**
     * Get OS combo UI element.
     */
    protected IssueTrackingUIElement getOsUIElement(final String productKey) {
        if (log.isDebugEnabled()) {
            log.debug("BugzillaIssueTrackingClient getOsUIElement (" + productKey + ")");
        }
        
        IssueTrackingUIElement osUIElement = new IssueTrackingUIElement();
        
        osUIElement.setType("select");
        // The key is op_sys while the display name is OS. The key must match both the map lookup
        // in getCreateNewIssueActionElements and the Bug.create parameter name.
        osUIElement.setKey("op_sys");
        osUIElement.setName("OS");
        osUIElement.setRequired(true);
        osUIElement.setDoRefreshOnUpdate(false);
        
        Object oss [] = getOss(productKey);
        
        if (oss != null) {
            IssueTrackingUIElementOption option = null;
            
            String value = null;
            
            for (int i = 0; i < oss.length; i++) {
                value = (String)oss[i];
                
                option = new IssueTrackingUIElementOption();
                
                option.setId(value);
                option.setText(value);
                
                if (i == 0) {
                    // select the first option
                    option.setSelected(true);
                    osUIElement.setValue(option.getId());
                }
                
                osUIElement.addIssueTrackingUIElementOption(option);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("BugzillaIssueTrackingClient getOsUIElement (" + productKey + ") (" + osUIElement + ")");
            }
            
            return osUIElement;
        }
        
        return null;
    }
    
    protected Object[] getOss(final String productKey) {
        return getLegalValues("op_sys", productKey);
    }
    
    /**
     * Get priority combo UI element.
     */
    protected IssueTrackingUIElement getPriorityUIElement(final String productKey) {
        if (log.isDebugEnabled()) {
            log.debug("BugzillaIssueTrackingClient getPriorityUIElement (" + productKey + ")");
        }
        
        // Same shape as the component select, filled from the priority list, with the first value
        // as the default.
        IssueTrackingUIElement priorityUIElement = new IssueTrackingUIElement();
        
        priorityUIElement.setType("select");
        priorityUIElement.setKey("priority");
        priorityUIElement.setName("Priority");
        priorityUIElement.setRequired(true);
        priorityUIElement.setDoRefreshOnUpdate(false);
        
        Object priorities [] = getPriorities(productKey);
        
        if (priorities != null) {
            IssueTrackingUIElementOption option = null;
            
            String value = null;
            
            for (int i = 0; i < priorities.length; i++) {
                value = (String)priorities[i];
                
                option = new IssueTrackingUIElementOption();
                
                option.setId(value);
                option.setText(value);
                
                if (i == 0) {
                    // select the first option
                    option.setSelected(true);
                    priorityUIElement.setValue(option.getId());
                }
                
                priorityUIElement.addIssueTrackingUIElementOption(option);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("BugzillaIssueTrackingClient getPriorityUIElement (" + productKey + ") (" + priorityUIElement + ")");
            }
            
            return priorityUIElement;
        }
        
        return null;
    }
    
    protected Object[] getPriorities(final String productKey) {
        return getLegalValues("priority", productKey);
    }
    
    /**
     * Get initial status combo UI element.
     */
    protected IssueTrackingUIElement getInitialStatusUIElement(final String productKey) {
        if (log.isDebugEnabled()) {
            log.debug("BugzillaIssueTrackingClient getInitialStatusUIElement (" + productKey + "))");
        }
        
        // Built locally with no server call: NEW is selected and becomes the value, and ASSIGNED
        // is the only other option. productKey is used only in the debug log.
        IssueTrackingUIElement initialStateUIElement = new IssueTrackingUIElement();
        
        initialStateUIElement.setType("select");
        initialStateUIElement.setKey("bug_status");
        initialStateUIElement.setName("Initial State");
        initialStateUIElement.setRequired(true);
        // Kept out of view with setVisible(false), yet the element still sits in the form, is
        // required by doCreateNewIssueAction and is sent as bug_status.
        initialStateUIElement.setVisible(false);
        initialStateUIElement.setDoRefreshOnUpdate(false);        
        
        IssueTrackingUIElementOption option = new IssueTrackingUIElementOption();
        
        option.setId("NEW");
        option.setText("NEW");
        option.setSelected(true);
        
        initialStateUIElement.setValue(option.getId());
        
        initialStateUIElement.addIssueTrackingUIElementOption(option);
        
        option = new IssueTrackingUIElementOption();
        
        option.setId("ASSIGNED");
        option.setText("ASSIGNED");
        
        initialStateUIElement.addIssueTrackingUIElementOption(option);
        
        if (log.isDebugEnabled()) {
            log.debug("BugzillaIssueTrackingClient getInitialStatusUIElement (" + productKey + ") (" + initialStateUIElement + ")");
        }
        
        return initialStateUIElement;
    }
    
	/**
	 * Get assign to text UI element.
	 */
	protected IssueTrackingUIElement getAssignToElement() {	    
	    // Optional text field: doCreateNewIssueAction adds assigned_to to Bug.create only when it
	    // has a value.
	    return getTextElement("assigned_to", "Assign To", "", false, false);
	}
	
	/**
     * Get summary text UI element.
     */
	protected IssueTrackingUIElement getSummaryElement() {	    
	    // The key summary matches the required check in doCreateNewIssueAction. This is the only
	    // one of the three text elements that passes true as the fourth argument.
	    return getTextElement("summary", "Summary", "", true, false);
	}
	
	/**
     * Get description text area UI element.
     */
    protected IssueTrackingUIElement getDescriptionElement() {      
        // The only multi-line field. doCreateNewIssueAction rejects the request when it is empty.
        return getTextAreaElement("description", "Description", "", false, false);
    }
    
    protected Object[] getLegalValues(final String fieldName, final String productKey) {
        // Returns the values array of Bug.legal_values for one field of one product, or null. A
        // null or empty field or product gives null with no call and no log. A name missing from
        // productNameToId makes toString throw NullPointerException, which the catch turns into a
        // logged null.
        if (isInitialized()) {
            try {
                if (fieldName != null && fieldName.length() > 0 && productKey != null && productKey.length() > 0) {
                    HashMap paramsMap = new HashMap();
                    
                    paramsMap.put("field", fieldName);
                    
                    // the product is selected by name, the server expects its ID
                    String productId = ((Integer)productNameToId.get(productKey)).toString();
                    
                    // The id is sent as its decimal string. For example, product Alpha mapped to 3
                    // gives {field: component, product_id: "3"}.
                    paramsMap.put("product_id", productId);
                                            
                    Object[] params = {paramsMap};
                    
                    HashMap clientActionResult = (HashMap) xmlRpcClient.execute("Bug.legal_values", params);
                    
                    // A response without a values entry returns null, which the select builders
                    // treat like a failed fetch.
                    return (Object[])clientActionResult.get("values");
                }
            } catch (Exception e) {
                log.error("Failed to get " + fieldName + " list", e);
            }            
        } else {
            log.error("Cannot get " + fieldName + " list when not initialized (" + configuration.getServerUrlForDisplay() + ")");
        }
        
        return null;
    }
    
	/**
	 * Perform the given action to create a new issue with it's provided elements.
	 */
	protected IssueTrackingClientActionResult doCreateNewIssueAction(final HashMap actionElementsMap) {		
	    if (log.isDebugEnabled()) {
	        log.debug("BugzillaIssueTrackingClient doCreateNewIssueAction (" + actionElementsMap + "))");
	    }
	    
	    // Copies each element's value into the Bug.create argument struct under the element's key.
	    // Checks run in form order and stop at the first missing required value, so a failure adds
	    // exactly one error and makes no server call. assigned_to is the only optional field.
	    IssueTrackingClientActionResult result = new IssueTrackingClientActionResult();		
        
        boolean doAction = true;
        
        HashMap paramsMap = new HashMap();
		
        IssueTrackingUIElement e = (IssueTrackingUIElement)actionElementsMap.get("product");
        
        // A missing element, a null value and an empty value all count as missing.
        if (e == null || e.getValue() == null || e.getValue().length() == 0) {
            result.setSuccessful(false);
            result.addError("Cannot create new issue when product is missing");
            
            doAction = false;
        } else {
            paramsMap.put("product", e.getValue());
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("component");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when component is missing");
                
                doAction = false;
            } else {
                paramsMap.put("component", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("version");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when version is missing");
                
                doAction = false;
            } else {
                paramsMap.put("version", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("severity");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when severity is missing");
                
                doAction = false;
            } else {
                paramsMap.put("severity", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("platform");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when platform is missing");
                
                doAction = false;
            } else {
                paramsMap.put("platform", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("op_sys");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when OS is missing");
                
                doAction = false;
            } else {
                paramsMap.put("op_sys", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("priority");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when priority is missing");
                
                doAction = false;
            } else {
                paramsMap.put("priority", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("bug_status");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when initial state is missing");
                
                doAction = false;
            } else {
                paramsMap.put("bug_status", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("assigned_to");
            
            // An empty assignee is left out of the struct instead of being sent as an empty
            // string.
            if (e != null && e.getValue() != null && e.getValue().length() != 0) {                
                paramsMap.put("assigned_to", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("summary");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when summary is missing");
                
                doAction = false;
            } else {
                paramsMap.put("summary", e.getValue());
            }
        }
        
        if (doAction) {
            e = (IssueTrackingUIElement)actionElementsMap.get("description");
            
            if (e == null || e.getValue() == null || e.getValue().length() == 0) {
                result.setSuccessful(false);
                result.addError("Cannot create new issue when description is missing");
                
                doAction = false;
            } else {
                paramsMap.put("description", e.getValue());
            }
        }
		
		if (doAction) {
	        try {
               Object[] params = {paramsMap};
               
               HashMap clientActionResult = (HashMap) xmlRpcClient.execute("Bug.create", params);
               
               // Bug.create answers with the new bug's id. It is turned into a string and becomes
               // the issue key that doAction puts into the view URL.
               String id = ((Integer)clientActionResult.get("id")).toString();
               
               result.setIssueKey(id);
	        } catch (Exception exception) {
                // Any server fault, network error or unexpected response shape ends here with a
                // generic message, and no issue key is set.
                log.error("Failed to create issue", exception);
                
                result.setSuccessful(false);
                result.addError("Failed to create issue");
	        }
	    }
        
	    return result;
	}
    
    public boolean isConnected() {
        // Never tries a call before init; once initialized, the answer is whether a round trip
        // succeeds.
        if (isInitialized()) {
            return isConnected0();
        }
        
        return false;
    }

    protected boolean isConnected0() {
        try { 
            Object[] params = {};
            
            // Bugzilla.version is used as a probe: any response counts as connected, and any
            // exception, including a server fault, is logged and counts as not connected.
            xmlRpcClient.execute("Bugzilla.version", params);
                    
            return true;
        } catch (Exception exception) {
            log.error("An error occurred while checking connection", exception);
        }
        
        return false;
    }
}
