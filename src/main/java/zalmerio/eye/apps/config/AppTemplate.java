/*
 * Treats an app container as a template. On configuration it also loads an appDescriptor.xml and
 * notes a monitors folder next to the config file, and it produces JSON summaries for template
 * listings. toTemplateBasicJsonObject and getDescriptorForMessage fill in descriptor defaults on
 * the stored descriptor itself: overviews come from the config description, and the group defaults
 * to "Other". Other methods build search queries from the data sources of the app and its
 * dashboards, and copy license text from a file into a given JSON object.
 */
package zalmerio.eye.apps.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.XMLUtil;

public class AppTemplate extends AppContainer {

  private static final long serialVersionUID = -4812486081431370050L;
  /**
   * Per-instance logger named after the runtime class, so subclasses log under their own name.
   */
  protected Logger log = Logger.getLogger(this.getClass());
  
  public static final String APP_TEMPLATE_TAG="AppTemplate";
  
  protected boolean system=false;
  
  protected AppDescriptor descriptor=null;

  /**
   * Set only when a monitors directory existed at configuration time; getMonitorsDir depends on
   * it.
   */
  protected boolean monitorsIncluded=false;
  
  public AppTemplate(){
  }
  
  @Override
  public String getTagName() {
    return APP_TEMPLATE_TAG;
  }
  
  public boolean isSystem() {
    return system;
  }

  public void setSystem(boolean system) {
    this.system = system;
  }

  
  /**
   * Runs the parent's parsing first, then looks in the directory that contains the config file. If
   * there is no config path, neither the descriptor nor the monitors folder is checked.
   */
  protected void setAppConfiguration(Element elem){
    super.setAppConfiguration(elem);
    
    File f = getConfigPath()==null ? null : new File(getConfigPath()).getParentFile();
    if(f!=null){
      File descriptorFile = new File(f, "appDescriptor.xml");
      // A missing descriptor file leaves descriptor as it was, which is null unless set earlier.
      if(descriptorFile.exists()){
        try {
          Document doc = XMLUtil.parseXML(descriptorFile.getAbsolutePath());
          if(doc!=null){
            Element e1 = doc.getDocumentElement();
            if(e1!=null){
              this.descriptor = new AppDescriptor();
              this.descriptor.setParentDir(descriptorFile.getParentFile());
              this.descriptor.setConfiguration(e1);
            }  
          }
        } catch (Exception e1) {
          log.error("Failed to load app descriptor " + f);
        }
      }
      
      // Checked whether or not the descriptor loaded.
      File monitorsDir = new File(f, "monitors");
      if(monitorsDir.exists()){
        this.monitorsIncluded = true;
      }
    }
  }
  
  protected boolean isTemplate() {
    return true;
  }
  
  /**
   * Parent JSON plus the system flag.
   */
  public JSONObject toJsonObject(){
    JSONObject jsonObject = super.toJsonObject();
    jsonObject.put("system", system);
    return jsonObject;
  }
  
  /**
   * Changes the stored descriptor as it runs. It creates one if there is none. It copies the
   * config description into both overviews only when both are null. It sets the group to "Other"
   * when the groups are null or empty. For example, a template with no descriptor file and
   * description "Web stats" gets both overviews set to "Web stats" and the group "Other". Log
   * types come from the app-level data sources only.
   */
  public JSONObject toTemplateBasicJsonObject(){
    JSONObject jsonObject = super.toJsonObject();
    jsonObject.put("system", system);
    
    if(this.descriptor==null)
      this.descriptor = new AppDescriptor();
    
    if(this.descriptor.getFullOverview()==null && this.descriptor.getShortOverview()==null && this.config!=null && this.config.getDesc()!=null){
      this.descriptor.setFullOverview(this.config.getDesc());
      this.descriptor.setShortOverview(this.config.getDesc());
    }
    
    if(this.descriptor.getGroups()==null || this.descriptor.getGroups().length()==0)
      this.descriptor.setGroups("Other");
    
    JSONObject appDescriptor = this.descriptor.toDescriptorObject();
    if(appDescriptor!=null)
      jsonObject.put("descriptor", appDescriptor);
    
    if(this.config !=null && this.config.getDataSources() != null){
      String logTypes = this.config.getDataSources().getLogTypes();
      if(logTypes!=null)
        jsonObject.put("logtypes", logTypes); 
    }
    
    jsonObject.put("monitorsIncluded", monitorsIncluded);
    return jsonObject;
  }
  
  public String getConfigLogTypes() {
    String logTypes=null;
    if(this.config !=null && this.config.getDataSources() != null){
      logTypes= this.config.getDataSources().getLogTypes();
    }    
    return logTypes;
  }

  
  /**
   * Applies the same defaults as toTemplateBasicJsonObject without building JSON. It returns the
   * stored descriptor itself, so a caller's changes affect this template.
   */
  public AppDescriptor getDescriptorForMessage() {
    if(this.descriptor==null)
      this.descriptor = new AppDescriptor();
    
    if(this.descriptor.getFullOverview()==null && this.descriptor.getShortOverview()==null && this.config!=null && this.config.getDesc()!=null){
      this.descriptor.setFullOverview(this.config.getDesc());
      this.descriptor.setShortOverview(this.config.getDesc());
    }
    
    if(this.descriptor.getGroups()==null || this.descriptor.getGroups().length()==0)
      this.descriptor.setGroups("Other");
    
    return this.descriptor;
  }
  
  /**
   * Adds a "dashboards" array to the basic template JSON. It is present only when a config exists,
   * and it is empty when the config has no dashboards.
   */
  public JSONObject toTemplateJsonObject(){
    JSONObject jsonObject = this.toTemplateBasicJsonObject();
    
    AppConfig appConfig = this.getConfig();
    if(appConfig != null){
      DashboardsJsonObjectRequest dashboardsJsonObjectRequest = new DashboardsJsonObjectRequest();
      dashboardsJsonObjectRequest.setAppConfig(appConfig);
      dashboardsJsonObjectRequest.setAllInfo(false);
      
      JSONArray jsonDashboards = new JSONArray();
      ArrayList<WidgetsView> dashboardsList = appConfig.getDashboardsList();
      if(dashboardsList!=null){
        for(int i=0;i<dashboardsList.size();i++){
          WidgetsView widgetsView = dashboardsList.get(i);
          JSONObject obj = widgetsView.toTemplateJsonObject();
          // Dashboards whose template JSON is null are left out of the array.
          if(obj!=null){
            
            // The descriptor is not null here because toTemplateBasicJsonObject has already
            // created it. A dashboard with no entry in it gets a new descriptor keyed by its id.
            DashboardDescriptor dashDesc = this.descriptor.getDashboardDescriptor(widgetsView.getId());
            if(dashDesc==null){
              dashDesc = new DashboardDescriptor();
              dashDesc.setId(widgetsView.getId());
            }
            
            // The dashboard's own description is used only when the descriptor has no overview.
            if(dashDesc.getOverview()==null && widgetsView!=null && widgetsView.getDesc()!=null){
              dashDesc.setOverview(widgetsView.getDesc());
            }
            
            
            JSONObject dashDescriptor = dashDesc.toDescriptorObject();
            if(dashDescriptor!=null)
              obj.put("descriptor", dashDescriptor);
            
            if(widgetsView.getDataSources()!=null){
              String logTypes = widgetsView.getDataSources().getLogTypes();
              if(logTypes!=null)
                obj.put("logtypes", logTypes);
            }
            jsonDashboards.add(obj);
          }
        }    
      }
      jsonObject.put("dashboards", jsonDashboards);
    }
    
    return jsonObject;
  }
  
  /**
   * Visibility is decided by the user context using this template's id, so userContext must not be
   * null.
   */
  protected boolean isAppVisible(UserContext userContext){
    return userContext.isAppTemplateVisible(getId());
  }

  public AppDescriptor getDescriptor() {
    return descriptor;
  }

  public void setDescriptor(AppDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * Starts from "*" and lets the app data sources rewrite it. Returns null when there is no
   * config.
   */
  public String getAppDataSourceQuery() {
    if(config!=null){
      String query = "*";
      if(config.getDataSources()!=null)
        query = config.getDataSources().updateSearchQuery(query);
      
      return query;
    }else
      return null;
  }

  /**
   * Appends a log type restriction built from the union of the dashboards' log types. For example,
   * dashboards with "a, b" and "b,c" give " in logtype." followed by a, b and c, joined in HashSet
   * order rather than input order.
   */
  public String getFullDataSourcesQuery() {
    if(config!=null){
      String query = "*";
      if(config.getDataSources()!=null)
        query = config.getDataSources().updateSearchQuery(query);
      
      ArrayList<WidgetsView> dashboards = config.getDashboardsList();
      if(dashboards!=null){
        HashSet<String> set = new HashSet<String>();
        for(int i=0;i<dashboards.size();i++){
          WidgetsView widgetsView = dashboards.get(i);
          if(widgetsView.getDataSources()!=null && !widgetsView.getDataSources().isEmpty()){
            String logTypes = widgetsView.getDataSources().getLogTypes();
            if(logTypes!=null && logTypes.length()>0){
              // Entries are split on commas, trimmed and dropped when blank, so "a, ,b"
              // contributes a and b.
              String types[] = logTypes.split(",");
              for(int j=0;j<types.length;j++){
                String type = types[j].trim();
                if(type.length()>0){
                  set.add(type);
                }
              }
            }else{
              // If any dashboard has no log types, or no data sources, the set is cleared and the
              // loop stops. The app-level query is then returned with no logtype part.
              set.clear();
              break;
            }
          }else{
            set.clear();
            break;
          }
        }
        
        if(!set.isEmpty()){
          StringBuilder builder = new StringBuilder();
          Iterator<String> it = set.iterator();
          while(it.hasNext()){
            if(builder.length()>0)
              builder.append(",");
            
            builder.append(it.next());
          }
          query +=" in logtype."+builder.toString();
        }
        return query;
      }else
        return query;
    }else
      return null;
  }

  /**
   * Reads license.txt from the config's parent folder, or general/license.txt under
   * AppsManager.APPS_DIR when that file is missing. If neither exists, jsonObj is left unchanged.
   */
  public void updateLicense(JSONObject jsonObj) {
    File f = null;
    if(config!=null && config.getParentFolder()!=null)
      f = new File(config.getParentFolder(), "license.txt");
    
    if(f==null || !f.exists()){
      f = new File(AppsManager.APPS_DIR, "general/license.txt");
    }
    
    if(f.exists()){
      BufferedReader reader =null;
      try{
        // InputStreamReader without a charset decodes with the platform default charset.
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        String line=null;
        
        String header=null;
        StringBuilder buffer = new StringBuilder();
        while((line=reader.readLine())!=null){
          // The first line becomes the header, and every later line is added with a trailing
          // newline. For example, "Terms", "L1", "L2" gives header "Terms" and message "L1\nL2\n".
          // An empty file adds no license key.
          if(header==null)
            header=line;
          else
            buffer.append(line).append("\n");
        }
        
        if(header!=null){
          JSONObject obj = new JSONObject();
          obj.put("header", header);
          obj.put("message", buffer.toString());
          jsonObj.put("license", obj);
        }
      }catch(Exception e){
        log.error("Failed to update license from from file " + f,e);
      }finally{
        if(reader!=null){
          try{
            reader.close();
          }catch(IOException e){}
        }
      }
    }
    
  }

  /**
   * Rebuilds the path from the config path's parent directory. The path is non-null whenever
   * monitorsIncluded is true, because the flag is set only after that directory was resolved.
   */
  public File getMonitorsDir() {    
    if(this.monitorsIncluded){
      File parentFile = new File(this.getConfigPath()).getParentFile();
      return new File(parentFile.getPath() +"/monitors");
    }else{
      return null;
    }
  } 
  
}
