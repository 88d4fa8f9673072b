/*
 * Turns three comma-separated request parameters (transactions, projects and workspaces) into
 * id-to-id maps that tell the configuration image builder what to export. An entry ending in '*'
 * stands for the item plus its children, which WorkspaceRenderer adds into the lower-level maps.
 * Project children go into the transaction map, and workspace children go into the project and
 * transaction maps.
 */
package zalmerio.logic.config.image;

import java.util.HashMap;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.config.image.ConfImageBuilderInitilizer;
import zalmerio.config.image.ConfigurationImageBuilder;
import zalmerio.eye.error.ErrorModel;
import zalmerio.logic.ui.util.WorkspaceRenderer;

public class LogicConfImageTxExpoBuilder extends ConfImageBuilderInitilizer {

    public LogicConfImageTxExpoBuilder() {
        super();

    }

    public void updateConfImageBuilder(HttpServletRequest request, ConfigurationImageBuilder builder,ErrorModel errmodel) {
        
        
        
        HashMap workspaces = new HashMap();
        HashMap projects = new HashMap();
        HashMap transactions = new HashMap();
        
        
        String[] transArr = null;
        String transList = request.getParameter("transactions");
        // A missing or empty parameter leaves the array null and the map empty.
        if (transList!=null && transList.length()>0)
            transArr = transList.split(",");    
        
        if (transArr!=null)
            for(int i=0;i<transArr.length;i++) {
                // keep only the part after '@'
                String tranId = transArr[i];
                // Only the first '@' splits the id, so "a@b@c" keeps "b@c".
                int ind  = tranId.indexOf("@");
                if (ind!=-1) {
                    tranId = tranId.substring(ind+1);
                }
                // The map works as a set: key and value are the same id, so duplicates collapse.
                transactions.put(tranId,tranId);
            }
        
        String[] projectsArr = null;
        String projectsList = request.getParameter("projects");
        if (projectsList!=null && projectsList.length()>0)
            projectsArr = projectsList.split(",");          
        
        if (projectsArr!=null )
            for(int i=0;i<projectsArr.length;i++) {
                if (!projectsArr[i].endsWith("*"))
                    projects.put(projectsArr[i],projectsArr[i]);
            }
        
        // Second pass over the same list: "p2*" is stored as "p2" after its children are added to
        // the transaction map, and plain ids are simply put again.
        if (projectsArr!=null )
            for(int i=0;i<projectsArr.length;i++) {
                String id = projectsArr[i];
                if (projectsArr[i].endsWith("*")) {
                    id = id.substring(0,id.length()-1);
                    WorkspaceRenderer.addAllProjectChildren(id, transactions);
                }
                projects.put(id,id);
            }
        
        
        String[] workspacesArr = null;
        String workspacesList = request.getParameter("workspaces");
        if (workspacesList!=null && workspacesList.length()>0) 
            workspacesArr = workspacesList.split(",");   
       
        if (workspacesArr!=null )
            for(int i=0;i<workspacesArr.length;i++) {
                if (!workspacesArr[i].endsWith("*"))
                    workspaces.put(workspacesArr[i],workspacesArr[i]);
            }
        
        // Workspaces are expanded last, so projects they add do not pass through the project loop
        // above.
        if (workspacesArr!=null ) 
            for(int i=0;i<workspacesArr.length;i++) {
                String id = workspacesArr[i];
                if (workspacesArr[i].endsWith("*")) {
                    id = id.substring(0,id.length()-1);                    
                    WorkspaceRenderer.addAllWorkspaceChildren(id, projects, transactions);
                }
                workspaces.put(id,id);
            }
       
       
        
        
       builder.setWsToExp(workspaces); 
       builder.setProjToExp(projects);
       builder.setTransToExp(transactions);

    }

    
}
