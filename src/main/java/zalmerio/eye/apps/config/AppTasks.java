/*
 * Keeps the ordered list of AppTask entries for one AppConfig, builds them from XML, writes them
 * back, and answers scheduling questions across them. Configuration must be attached first: with a
 * null config, setConfiguration does nothing and getConfiguration returns null. Each task is
 * appended through addAppTask, which stamps it with this object's config. toJsonObject combines
 * the tasks' export settings, a list of dashboards and the output of a new JobBuilder into one
 * export description.
 */
package zalmerio.eye.apps.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.XMLUtil;

public class AppTasks {
  /**
   * Root tag that getConfiguration creates.
   */
  public static final String APP_TASKS_ELE="AppTasks";


  
  protected static final Logger log = Logger.getLogger(AppTasks.class);
  
  /**
   * Shared AppConfig, copied into every task added through addAppTask.
   */
  protected AppConfig config=null;    
  protected List<AppTask> appTasksList=new ArrayList<AppTask>();
    
  public AppTasks(){    
  }
  
  public AppTasks(AppConfig config){    
    setConfig(config);    
  }
    
  public void setConfiguration(Element elem){
      if(getConfig() != null){
        // Every AppTask child becomes one task, and its position among these children becomes its
        // index.
        List list = XMLUtil.getChildsElementsByTagName(elem, "AppTask");
        if(list!=null && list.size()>0){
          for(int i=0;i<list.size();i++){
            Element e = (Element)list.get(i);
            this.setTaskConfiguration(e , i);
          }    
        }else{
          // An element with no AppTask children is parsed as a single task with index 0.
          this.setTaskConfiguration(elem, 0);
        }
      }
  }  
  
  private void setTaskConfiguration(Element elem, int taskIndex){
    AppTask ss = new AppTask(getConfig(), taskIndex );     
    ss.setConfiguration(elem);    
    this.addAppTask(ss);    
  }

  public Element getConfiguration(Document doc){
    if(config==null)
      return null;
    
    Element elem = doc.createElement(APP_TASKS_ELE);
    
    // Tasks are written in list order, so reading the result back gives each task the same index
    // again.
    if(appTasksList!=null){
      for(int i=0;i<appTasksList.size();i++){
        AppTask appTask = appTasksList.get(i);
        Element e = appTask.getConfiguration(doc);
        elem.appendChild(e);        
      }      
    }
        
    return elem;
  }
  
  /**
   * Stops at the first scheduled task. A null or empty list gives false.
   */
  public boolean isScheduled() {
    if(appTasksList!=null){
      for(int i=0;i<appTasksList.size();i++){
        AppTask appTask = appTasksList.get(i);
        if(appTask.isScheduled()){
          return true;
        }        
      }      
    }
    return false;  
  }
  
  /**
   * Returns null, not an empty list, when no task is scheduled, so callers must check for null.
   */
  public List<XpoScheduledOperation> getSchedOps(){
    List<XpoScheduledOperation> schedOps= null; 
    if(appTasksList!=null){
      for(int i=0;i<appTasksList.size();i++){
        AppTask appTask = appTasksList.get(i);
        if(appTask.isScheduled()){
          if(schedOps==null)
            schedOps = new ArrayList<XpoScheduledOperation>();
          
          schedOps.add(appTask.getSchedOp());
        }        
      }      
    }
    return schedOps;      
  }
  
  
  /**
   * Builds three keys. "exportSettings" holds each task's JSON, skipping nulls. "exportDashboards"
   * holds an entry for every dashboard with export set to false. "exportScheduler" holds the
   * JobBuilder output when it is not null. For example, two dashboards give two entries, both with
   * export false.
   */
  public JSONObject toJsonObject(ArrayList<WidgetsView> dashboardsList){
    JSONObject jsonObj = new JSONObject();
    
    if(appTasksList!=null){
      JSONArray tasksJsonArr = new JSONArray();
      for(int i=0;i<appTasksList.size();i++){
        AppTask appTask = appTasksList.get(i);
        JSONObject taskJsonObj = appTask.toJsonObject(dashboardsList);
        if(taskJsonObj!=null)
          tasksJsonArr.add(taskJsonObj);
      }      
      jsonObj.put("exportSettings", tasksJsonArr);
    }
    
  
    // A null or empty dashboard list leaves the "exportDashboards" key out entirely.
    if(dashboardsList!=null && dashboardsList.size()>0){
      JSONArray dashboardsArr = new JSONArray();
      for(int i=0;i<dashboardsList.size();i++){
        WidgetsView view = dashboardsList.get(i);
        String id = view.getId();
        String name = view.getName();
              
        JSONObject dashboardObj = new JSONObject();
        dashboardObj.put("id", id);
        dashboardObj.put("name", name);
        dashboardObj.put("export", false);
        
        dashboardsArr.add(dashboardObj);
      }  
      jsonObj.put("exportDashboards", dashboardsArr);
    }
    
    JobBuilder jobBuilder = new JobBuilder();
    JSONObject schedJsonObj = jobBuilder.toJsonObject();
    if(schedJsonObj!=null){
        jsonObj.put("exportScheduler", schedJsonObj);
    }
    
    return jsonObj;
  }
  
  
    
  /**
   * @return the config
   */
  public AppConfig getConfig() {
    return config;
  }
  /**
   * @param config the config to set
   */
  public void setConfig(AppConfig config) {
    this.config = config;
  }

  public List<AppTask> getAppTasksList() {
    return appTasksList;
  }

  /**
   * An out-of-range index gives null instead of throwing. For example, index 2 on a two-task list
   * returns null.
   */
  public AppTask getAppTaskByIndex(int index){
    if(appTasksList != null && appTasksList.size()>0 && index >=0 && index < appTasksList.size())
      return appTasksList.get(index);
    else  
      return null;
  }
  
  public void setAppTasksList(List<AppTask> appTasksList) {
    this.appTasksList = appTasksList;
  }
  
  public void addAppTask(AppTask task) {
    // Recreates the list if setAppTasksList stored null.
    if(appTasksList==null)
      appTasksList = new ArrayList<AppTask>();
    
    // Replaces the task's own config with this container's config, so every listed task points at
    // the same AppConfig.
    task.setConfig(getConfig());  
    appTasksList.add(task);
  }
  
  /**
   * A task whose dashboards set is null counts as covering all dashboards, so the method returns
   * true for any id.
   */
  public boolean isDashboardScheduledWithApp(String dashboardId){
    if(appTasksList!=null){
      for(int i=0;i<appTasksList.size();i++){
        AppTask appTask = appTasksList.get(i);
        HashSet<String> dashboards = appTask.getDashboards();
        if(dashboards==null || dashboards.contains(dashboardId))
          return true;
      }
    }
    return false;
  }
    
}
