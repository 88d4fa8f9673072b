/*
 * Groups server definitions under a Servers element that may share a files path. setConfiguration
 * creates one definition per Server child and gives each this group's files path as its parent
 * path. init passes one clone of the parent information, carrying this group's applications,
 * collection policy and display names, to every server in list order. clone copies the servers
 * list element by element.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class AdminClientServersGroupDefinition extends AdminClientDefinition {
   

   public static final String   SERVERS_TAG              = "Servers";
   protected String             filesPath      = "";
   protected ArrayList servers = new ArrayList();
   
   public void setConfiguration(Element elem) throws Exception{
      super.setConfiguration(elem);
      setFilesPath(ZalmeRioSDKClientUtil.getAttribute(elem, "filesPath", getFilesPath()));
      
      List list = ZalmeRioSDKClientUtil.getChildsElementsByTagName(elem, AdminClientServerDefinition.SERVER_TAG);
      for(int i=0; i < list.size(); i++){
         Element serverElement = (Element)list.get(i);
         // The factory result is cast to the server type, so for a Server element it must return
         // that type or null; null results are skipped.
         AdminClientServerDefinition server = (AdminClientServerDefinition)createClientDefintion(serverElement, getShared());
         if (server != null){
            server.setParentPath(getFilesPath());
            servers.add(server);
         }
      }
   }
   
   public void init(AdminClientParentInformation parentInfo) throws Exception {
      super.init(parentInfo);
      // This one clone is shared by all servers in the loop below; each server clones it again
      // before adding its own values.
      parentInfo = (AdminClientParentInformation)parentInfo.clone();
      
      // Empty values inherit the parent's setting rather than clearing it.
      if (getApplications().length() > 0 ) {
         parentInfo.setApplications(getApplications());
      }
      if (getCollectionPolicy().length() > 0 ) {
         parentInfo.setCollectionPolicy(getCollectionPolicy());
      }
      parentInfo.getDisplayNames().putAll(displayNames);

      
      for(int i=0; i < servers.size() ; i++){
         AdminClientServerDefinition server = (AdminClientServerDefinition)servers.get(i);
         server.init(parentInfo);
      }
   }

   public String getTagName() {
      return SERVERS_TAG;
   }

   public ArrayList getServers() {
      return servers;
   }

   public void setServers(ArrayList servers) {
      this.servers = servers;
   }
   public Object clone() throws CloneNotSupportedException{
      AdminClientServersGroupDefinition result = (AdminClientServersGroupDefinition)super.clone();
      // A new list of cloned servers keeps the copy's list separate from the original's.
      ArrayList list = new ArrayList();
      for (int i=0; i < servers.size(); i++) {
         AdminClientServerDefinition server= (AdminClientServerDefinition)servers.get(i);
         list.add(server.clone());
      }
      result.servers = list;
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
      
      // A relative filesPath gets the parent path prepended with no separator, so "/data/" and
      // "web/" become "/data/web/"; a leading slash, backslash or drive-style colon keeps it
      // unchanged.
      if (filesPath.length() == 0)
         filesPath = path;
      else if (!filesPath.startsWith("/") && !filesPath.startsWith("\\") && !(filesPath.length()>1 && filesPath.charAt(1) == ':'))
         filesPath = path + filesPath;
      // Servers receive the raw parent path, not this group's combined one.
      for(int i=0; i < servers.size() ; i++){
         AdminClientServerDefinition server = (AdminClientServerDefinition)servers.get(i);
         server.setParentPath(path);
      }
   }
}
