/*
 * Collects, for one deployed application, the search requests behind its dashboard gadgets and
 * groups the gadgets by a request key. executeProcess finds the deployment, walks every gadget of
 * every dashboard, builds a search request from each gadget's data-handler request, and picks a
 * key from the resulting complex query according to the mode flags. Gadgets with the same key
 * share one GadgetRequestInfo, kept both in a map for lookup and in a list that preserves
 * first-seen order. The flags and appName must be set through the setters before the executor
 * runs.
 */
package zalmerio.middleware.bl.applications.generator.executers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.generator.pojo.AppRequests;
import zalmerio.middleware.bl.applications.generator.pojo.GadgetRequestInfo;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class AppUserTemplateInformationBEExecuter extends BEExecuter
{
  /**
   * Matched first by deployment name and then through the second lookup; a value neither finds
   * makes executeProcess throw.
   */
  protected String appName = null;

  /**
   * When true, the result lists only keys: no gadget names, no optimize-cache flag, and gadgets
   * without a search request are left out entirely.
   */
  protected boolean searchOnly = false;
  /**
   * The remaining flags choose or filter the key; all default to false, leaving the query's cache
   * key as the key.
   */
  protected boolean optimizeCacheOnly = false;
  protected boolean fullQueryOnly = false;
  protected boolean cacheQueryOnly = false;
  protected boolean mergeCacheKey = false;
  protected boolean actualQueryOnly = false;
  protected boolean realQueryOnly = false;

  @Override
  public AuditMessage getAuditMessage()
  {
    return new AuditMessage("View  Applications:" + appName, AuditActionType.VIEW, AuditActionContext.APPLICATIONS);
  }

  @Override
  protected Object executeProcess() throws Exception
  {
    AppsManager mgr = AppsManager.getInstance();
    AppDeploy deploy = mgr.getAppDeployByName(getAppName());
    if (deploy == null)
    {
      // Falls back to the other AppsManager lookup with the same value when the name lookup finds
      // nothing.
      deploy = mgr.getAppDeploy(getAppName());
    }
    if (deploy == null)
    {
      throw new MiddlewareMissingResourceException("No resource is found for " + getAppName());
    }
    
    AppRequests result = new AppRequests();
    result.setAppId(deploy.getId());
    result.setAppName(deploy.getName());
    
    // The list gives the result its order, the map merges gadgets with equal keys, and the set
    // holds system-gadget names already listed, across all dashboards.
    List<GadgetRequestInfo> requests = new ArrayList<>();
    Map<String, GadgetRequestInfo> requestsMap = new HashMap<>();
    HashSet<String> set = new HashSet<>();
    List<WidgetsView> dashboards = deploy.getDashboardsList();
    if (dashboards != null)
    {
      for (WidgetsView dashboard : dashboards)
      {
        PortalGadget[] gadgets = dashboard.getAllGadgets(true, true, false, true);
        if (gadgets != null)
        {
          for (int j = 0; j < gadgets.length; j++)
          {
            PortalGadget gadget = gadgets[j];
            WidgetDataHandlerRequest widgetDataHandlerRequest = gadget.getWidgetDataHandlerRequest();
            // Container gadgets and gadgets without a data-handler request produce no search, so
            // they are skipped.
            if (widgetDataHandlerRequest == null || gadget.isContainerGadget())
            {
              continue;
            }

            String key = widgetDataHandlerRequest.getKey();
            if (key == null)
            {
              continue;
            }

            // The search request is built from a clone, not from the gadget's own request object;
            // the handler is chosen by handler key, or by gadget type when the handler key is
            // null.
            widgetDataHandlerRequest = (WidgetDataHandlerRequest) widgetDataHandlerRequest.clone();
            WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataHandlerRequest.getHandlerKey() == null ? widgetDataHandlerRequest.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());
            SearchDataRequest searchReq = widgetDataHandler.createSearchDataRequest(widgetDataHandlerRequest);
            // No search request could be built; unless searchOnly is set, the gadget is still
            // listed, under an entry keyed by its widget key, and the loop then moves on without
            // computing a query key.
            if (searchReq == null)
            {
              if (searchOnly == false)
              {
                GadgetRequestInfo info = requestsMap.get("error");
                if (info == null)
                {
                  info = new GadgetRequestInfo();
                  info.setKey(key);
                  requestsMap.put(key, info);
                  requests.add(info);
                }
                String gadgetName = gadget.getTitle();
                if (gadget.isSystem())
                {
                  String id = gadget.getId();
                  // A system gadget's id is cut after a prefix of the app id, one character, the
                  // dashboard id and one more character; e.g. app id "app1" and dashboard id "d2"
                  // give offset 4+1+2+1 = 8, so "app1_d2_chart" yields "chart". An id shorter than
                  // that offset makes substring throw.
                  String name = id.substring(deploy.getId().length() + 1 + dashboard.getId().length() + 1);
                  gadgetName = name;
                  // A system gadget name already listed on any dashboard skips this gadget
                  // entirely; listed names get a "***" prefix.
                  if (set.contains(gadgetName))
                  {
                    continue;
                  }
                  set.add(gadgetName);
                  gadgetName = "***" + gadgetName;
                }

                info.addGadget(dashboard.getName() + " -> " + gadgetName);
              }

              continue;
            }

            searchReq.updateComplexQuery();
            searchReq.setReadOnly(true);
            ComplexSearchQuery complexQuery = searchReq.getComplexQuery();
            // The flags below are checked in order and each one that applies overwrites the key,
            // so the last applicable one wins; e.g. with fullQueryOnly and cacheQueryOnly both
            // set, the global query cache is used.
            key = complexQuery.getCacheKey(); // default
            
            if (isMergeCacheKey())
            {
              key = complexQuery.getFirstFunctionPartComplexTerm();
            }
            if (isFullQueryOnly())
            {
              key = complexQuery.getQueryString(); 
            }
            if (isCacheQueryOnly())
            {
              key = complexQuery.getGlobalQueryCache(); 
            } 
            if (isActualQueryOnly())
            {
              // Only a non-empty query string from the request's extension data replaces the key.
              String actualQuery = (String) widgetDataHandlerRequest.getExtData("xplg_searchQuery");
              if (StringUtil.isNotEmpty(actualQuery))
              {
                key = actualQuery;
              }
            }
            
            if (isRealQueryOnly())
            {
              String actualQuery = (String) widgetDataHandlerRequest.getExtData("xplg_searchQuery");
              // When the gadget has user preferences, their value replaces the extension-data
              // value even if the property is absent; a null or empty result then leaves the key
              // unchanged.
              Properties userPrefsAsProperties = gadget.getUserPrefsAsProperties();
              if (userPrefsAsProperties != null)
              {
                actualQuery = userPrefsAsProperties.getProperty("xplg_searchQuery");
              }
              if (StringUtil.isNotEmpty(actualQuery))
              {
                key = actualQuery;
              }
            }

            // Gadgets whose chosen key is null or empty are left out of the result.
            if (StringUtil.isEmpty(key))
            {
              continue;
            }

            // In this mode, only queries whose complex optimized cache flag is true are kept.
            if (isOptimizeCacheOnly())
            {
              if (complexQuery.isComplexOptimizedCached() == false)
              {
                continue;
              }
            }

            // The first gadget with a given key creates the entry and fixes its optimize-cache
            // flag; later gadgets with the same key only add their names.
            GadgetRequestInfo info = requestsMap.get(key);
            if (info == null)
            {
              info = new GadgetRequestInfo();
              info.setKey(key);
              requestsMap.put(key, info);
              requests.add(info);
              if (searchOnly == false)
              {
                info.setOptimizeCache(new Boolean(complexQuery.isComplexOptimizedCached()));
              }              
            }
            
            if (searchOnly == false)
            {
              String gadgetName = gadget.getTitle();
              if (gadget.isSystem())
              {
                String id = gadget.getId();
                gadgetName = id.substring(deploy.getId().length() + 1 + dashboard.getId().length() + 1);
                // The entry for this key was already created above, so it stays in the result even
                // when this duplicate system gadget is skipped.
                if (set.contains(gadgetName))
                {
                  continue;
                }
                set.add(gadgetName);
                gadgetName = "***" + gadgetName;
              }
  
              // Each gadget is recorded as "dashboard name -> gadget name".
              info.addGadget(dashboard.getName() + " -> " + gadgetName);
            }
          }
        }
      }
    }
    
    result.setRequests(requests);


    return result;
  }

  public String getAppName()
  {
    return appName;
  }

  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  public boolean isSearchOnly()
  {
    return searchOnly;
  }

  public void setSearchOnly(boolean searchOnly)
  {
    this.searchOnly = searchOnly;
  }

  public boolean isOptimizeCacheOnly()
  {
    return optimizeCacheOnly;
  }

  public void setOptimizeCacheOnly(boolean optimizeCacheOnly)
  {
    this.optimizeCacheOnly = optimizeCacheOnly;
  }

  public boolean isFullQueryOnly()
  {
    return fullQueryOnly;
  }

  public void setFullQueryOnly(boolean fullQueryOnly)
  {
    this.fullQueryOnly = fullQueryOnly;
  }

  public boolean isCacheQueryOnly()
  {
    return cacheQueryOnly;
  }

  public void setCacheQueryOnly(boolean cacheQueryOnly)
  {
    this.cacheQueryOnly = cacheQueryOnly;
  }

  public boolean isMergeCacheKey()
  {
    return mergeCacheKey;
  }

  public void setMergeCacheKey(boolean mergeCacheKey)
  {
    this.mergeCacheKey = mergeCacheKey;
  }

  public boolean isActualQueryOnly()
  {
    return actualQueryOnly;
  }

  public void setActualQueryOnly(boolean actualQueryOnly)
  {
    this.actualQueryOnly = actualQueryOnly;
  }

  public boolean isRealQueryOnly()
  {
    return realQueryOnly;
  }

  public void setRealQueryOnly(boolean realQueryOnly)
  {
    this.realQueryOnly = realQueryOnly;
  }

}
