/*
 * Holds the log, module and metadata associations gathered for one host, identified by its address
 * and display name. Every collection starts null and stays null until its setter is called, and
 * the object keeps the list and map references it is given. containsCleanLogId searches the clean
 * log list. toString renders each collection in a fixed order and prints a placeholder phrase for
 * any collection that was never set.
 */
package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Host {
    
    String host;
    String name;
    
    ArrayList logIds;
    ArrayList cleanLogIds;
    ArrayList moduleIds;
    ArrayList cleanModuleIds;
    /**
     * Metadata map; toString casts every key to String, so a non-String key here throws
     * ClassCastException when the host is printed.
     */
    HashMap metadatas;
    
    public Host(String host, String name) {
        this.host = host;
        this.name = name;
    }
    
    public String getHost() {
        return host;
    }
    
    public String getName() {
        return name;
    }
    

    
    public void setLogIds(ArrayList logIds) {
        this.logIds = logIds;
    }
    
    public ArrayList getLogIds() {
        return logIds;
    }
    
    public void setCleanLogIds(ArrayList cleanLogIds) {
        this.cleanLogIds = cleanLogIds;
    }
    
    public ArrayList getCleanLogIds() {
        return cleanLogIds;
    }
    
    /**
     * Linear scan using each element's equals; a list that was never set counts as not containing
     * the id, and a null element in the list throws NullPointerException.
     */
    public boolean containsCleanLogId(String cleanLogId) {
    	if(cleanLogIds==null){
    		return false;
    	}
        for (int i = 0; i < cleanLogIds.size(); i++) {
            if (cleanLogIds.get(i).equals(cleanLogId)) {
                return true;
            }
        }
        return false;
    }
    
    public void setModuleIds(ArrayList moduleIds) {
        this.moduleIds = moduleIds;
    }
    
    public ArrayList getModuleIds() {
        return moduleIds;
    }
    
    public void setCleanModuleIds(ArrayList cleanModuleIds) {
        this.cleanModuleIds = cleanModuleIds;
    }
    
    public ArrayList getCleanModuleIds() {
        return cleanModuleIds;
    }
    
    public void setMetadatas(HashMap metadatas) {
        this.metadatas = metadatas;
    }
    
    public HashMap getMetadatas() {
        return metadatas;
    }
    
    /**
     * Example with only logIds set to a and b: "logIds[a, b], cleanLogIds is null, moduleIds is
     * null, cleanModuleIds is null, metadatas is null".
     */
    public String toString() {
        StringBuffer buffer=new StringBuffer();
        if (logIds!=null) {
            buffer.append("logIds[");
            for (int i=0; i<logIds.size(); i++) {
                if (i>0) buffer.append(", ");
                buffer.append(logIds.get(i));
            }
            buffer.append("]");
        } else {
            buffer.append("logsIds is null");
        }
        buffer.append(", ");
        if (cleanLogIds!=null) {
            buffer.append("cleanLogIds[");
            for (int i=0; i<cleanLogIds.size(); i++) {
                if (i>0) buffer.append(", ");
                buffer.append(cleanLogIds.get(i));
            }
            buffer.append("]");
        } else {
            buffer.append("cleanLogIds is null");
        }
        buffer.append(", ");
        if (moduleIds!=null) {
            buffer.append("moduleIds[");
            for (int i=0; i<moduleIds.size(); i++) {
                if (i>0) buffer.append(", ");
                buffer.append(moduleIds.get(i));
            }
            buffer.append("]");
        } else {
            buffer.append("moduleIds is null");
        }
        buffer.append(", ");
        if (cleanModuleIds!=null) {
            buffer.append("cleanModuleIds[");
            for (int i=0; i<cleanModuleIds.size(); i++) {
                if (i>0) buffer.append(", ");
                buffer.append(cleanModuleIds.get(i));
            }
            buffer.append("]");
        } else {
            buffer.append("cleanModuleIds is null");
        }
        buffer.append(", ");
        if (metadatas!=null) {
            buffer.append("metadatas[");
            // Entries follow HashMap iteration order, so the order of the metadata part is
            // unspecified.
            Iterator it=metadatas.keySet().iterator();
            int index=0;
            while(it.hasNext()) {
                if (index>0) buffer.append(", ");
                String key=(String)it.next();
                buffer.append(key);
                buffer.append("=");
                buffer.append(metadatas.get(key));
                index++;
            }
            buffer.append("]");
        } else {
            buffer.append("metadatas is null");
        }
        return buffer.toString();
    }
}
