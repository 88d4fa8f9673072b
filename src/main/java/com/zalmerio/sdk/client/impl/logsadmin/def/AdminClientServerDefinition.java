/*
 * Holds one server entry of a logs admin configuration, read from a DOM element. It keeps the
 * server name, account, files path and metrics attributes, plus a list of child log and log-group
 * definitions. setConfiguration builds the children and setParentPath resolves relative file paths
 * against an enclosing path. init hands inherited settings down the tree through a cloned parent
 * information object, and clone copies the child list element by element.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class AdminClientServerDefinition extends AdminClientDefinition {
   
   public static final String   SERVER_TAG            = "Server";
   protected String serverName = "";
   protected String serverDisplayName = "";
   protected String filesPath = "";
   protected String accountName = "";
   /**
    * One list holds the children from both LogsGroup and Log elements, with LogsGroup entries
    * first; init, clone and setParentPath all walk it.
    */
   protected ArrayList logsGroups = new ArrayList();
   protected String metrics = "";
   
   public void setConfiguration(Element elem) throws Exception{
      super.setConfiguration(elem);
      // Each attribute read passes the current value as its default, so a missing attribute leaves
      // the field unchanged.
      setServerName(ZalmeRioSDKClientUtil.getAttribute(elem, "name", getServerName()));
      setFilesPath(ZalmeRioSDKClientUtil.getAttribute(elem, "filesPath", getFilesPath()));
      setAccountName(ZalmeRioSDKClientUtil.getAttribute(elem, "accountName", getAccountName()));
      setMetrics(ZalmeRioSDKClientUtil.getAttribute(elem, "metrics", getMetrics()));
      
      
      
      List list = ZalmeRioSDKClientUtil.getChildsElementsByTagName(elem, "LogsGroup");
      for(int i=0; i < list.size(); i++){
         Element logsGroupElement = (Element)list.get(i);
         // A null result from the factory is skipped; each kept child at once gets this server's
         // files path as its parent, so a relative child path resolves against it.
         AdminClientDefinition group = createClientDefintion(logsGroupElement, getShared());
         if (group != null){
            group.setParentPath(getFilesPath());
            logsGroups.add(group);
         }
      }
      
      list = ZalmeRioSDKClientUtil.getChildsElementsByTagName(elem, "Log");
      for(int i=0; i < list.size(); i++){
         Element logsGroupElement = (Element)list.get(i);
         AdminClientDefinition group = createClientDefintion(logsGroupElement, getShared());
         if (group != null){
            group.setParentPath(getFilesPath());
            logsGroups.add(group);
         }
      }
      
   }
   
   public void init(AdminClientParentInformation parentInfo) throws Exception {
      super.init(parentInfo);
      // From here on the setters act on a clone, so values set for this server's children do not
      // overwrite fields of the caller's object, which sibling servers also receive.
      parentInfo = (AdminClientParentInformation)parentInfo.clone();
      // An empty applications or collection policy value keeps the inherited setting instead of
      // overriding it.
      if (getApplications().length() > 0 ) {
         parentInfo.setApplications(getApplications());
      }
      if (getCollectionPolicy().length() > 0 ) {
         parentInfo.setCollectionPolicy(getCollectionPolicy());
      }
      // Names are updated before they are copied into parentInfo, so every child's init sees the
      // updated server and account names.
      setServerName(updateName(parentInfo, getServerName()));
      setAccountName(updateName(parentInfo, getAccountName()));
      parentInfo.getDisplayNames().putAll(displayNames);
      parentInfo.setServerName(getServerName());
      parentInfo.setAccountName(getAccountName());
      for(int i=0; i < logsGroups.size() ; i++){
         AdminClientDefinition group = (AdminClientDefinition)logsGroups.get(i);
         group.init(parentInfo);
      }
   }

   public String getTagName() {
      return SERVER_TAG;
   }


   public String getServerName() {
      return serverName;
   }


   public void setServerName(String serverName) {
      this.serverName = serverName;
   }


   public ArrayList getLogsGroups() {
      return logsGroups;
   }


   public void setLogsGroups(ArrayList logsGroups) {
      this.logsGroups = logsGroups;
   }
   
   public Object clone() throws CloneNotSupportedException{
      AdminClientServerDefinition result = (AdminClientServerDefinition)super.clone();
      // The result gets a fresh list of cloned groups, so adding or removing children on one copy
      // leaves the other's list alone.
      ArrayList list = new ArrayList();
      for (int i=0; i < logsGroups.size(); i++) {
         AdminClientDefinition group = (AdminClientDefinition)logsGroups.get(i);
         list.add(group.clone());
      }
      result.logsGroups = list;
      return result;
   }

   public String getFilesPath() {
      return filesPath;
   }

   public void setFilesPath(String filesPath) {
      this.filesPath = filesPath;
   }
   public void setParentPath(String path){
      if (path == null || path.length() == 0)
         return;
      
      // An empty filesPath takes the parent path as is. One starting with a slash or backslash, or
      // with a colon as its second character, is kept. Otherwise the parent path is prepended with
      // no separator added, so "/var/logs/" and "srv1/" give "/var/logs/srv1/".
      if (filesPath.length() == 0)
         filesPath = path;
      else if (!filesPath.startsWith("/") && !filesPath.startsWith("\\") && !(filesPath.length()>1 && filesPath.charAt(1) == ':'))
         filesPath = path + filesPath;
      // Each child receives the original parent path, not the combined filesPath.
      for(int i=0; i < logsGroups.size() ; i++){
         AdminClientLogDefinition group = (AdminClientLogDefinition)logsGroups.get(i);
         group.setParentPath(path);
      }
   }

   public String getAccountName() {
      return accountName;
   }

   public void setAccountName(String accountName) {
      this.accountName = accountName;
   }

   public String getMetrics() {
      return metrics;
   }

   public void setMetrics(String metrics) {
      this.metrics = metrics;
   }
}
