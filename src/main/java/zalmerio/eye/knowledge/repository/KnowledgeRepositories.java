/*
 * Loads knowledge repositories from XML files and answers lookups for a single repository result
 * across all of them. initRepositories walks each configured package's "rep" directory recursively
 * and parses every file the filter accepts. Each root element becomes a KnowledgeRepository,
 * registered by its key or refKey and also under its group. getRepositoryResult searches either
 * one named repository and the group of the same name, or everything when no name is given.
 * knowledgeConfig must be set before the no-argument initRepositories, or nothing is loaded.
 */
package zalmerio.eye.knowledge.repository;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeConfiguration;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.XMLUtil;

public class KnowledgeRepositories implements Serializable{
	 static final long serialVersionUID=871894509151614218l; 
	
    /**
     * Maps a key, or a refKey for repositories without a key, to a single repository.
     */
    protected HashMap repositories = new HashMap();
    /**
     * Maps a group name to every repository in that group, in load order.
     */
    protected HashMap groupRepositories = new HashMap();
    protected KnowledgeConfiguration knowledgeConfig;
    public KnowledgeRepositories() {
        
    }
    public void initRepositories(){
        if(knowledgeConfig != null){
            KnowledgePackage[] packages = knowledgeConfig.getPackages();
            for(int i=0;i<packages.length;i++){
                initRepositories(packages[i]);
            }
        }
    }
    
    public void initRepositories(KnowledgePackage knowledgePackage){
        if(knowledgePackage == null)return;
        initRepositories(new File(knowledgePackage.getPackageDir(),"rep"));
    }
    
    public void initRepositories(File dir){
        // Made absolute so relative package directories resolve against the working directory
        // before the existence check.
        dir = dir.getAbsoluteFile();
        if(dir.exists()){
            // listFiles returns null when dir is not a directory or cannot be read, so that case
            // loads nothing. Subdirectories are only descended into if the filter accepts them.
            File[] files = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
            if(files != null){
                for(int i=0;i<files.length;i++){
                    if(files[i].isDirectory()){
                        initRepositories(files[i]);
                    }else{
                        initRepository(files[i]);
                    }
                }
            }
        }
    }
    
    /**
     * A file that fails to parse is reported and skipped, and the rest of the directory still
     * loads.
     */
    protected void initRepository(File f){
        try{
            Document doc = XMLUtil.parseXML(f.getAbsolutePath());
            Element e = doc == null?null:doc.getDocumentElement();
            if(e != null){
                KnowledgeRepository rep = new KnowledgeRepository();
                rep.setConfiguration(e);
                addReporitory(rep);
            }
        }catch(Exception e){e.printStackTrace();}
    }
    
    /**
     * A non-empty key is used as the map key; otherwise a non-empty refKey is used unless a
     * repository keyed by it is already mapped, and a repository with neither is reachable only
     * through its group. A later repository with the
     * same key replaces the earlier one in the map, but group lists keep duplicates.
     */
    public void addReporitory(KnowledgeRepository rep){
        if(rep.getKey() != null && rep.getKey().length() > 0){
            repositories.put(rep.getKey(),rep);
        }else if(rep.getRefKey() != null && rep.getRefKey().length() > 0){
            KnowledgeRepository existing = (KnowledgeRepository)repositories.get(rep.getRefKey());
            // An entry whose own key equals this refKey is never displaced, but an earlier
            // refKey-only entry is. The whole refKey string is the map key, so a refKey of "a;b"
            // is stored under "a;b", not under "a" and "b".
            if(existing == null || existing.getKey() == null || existing.getKey().length() == 0){
                repositories.put(rep.getRefKey(),rep);
            }
        }
        String group = rep.getGroup();
        if(group != null && group.length() > 0){
            List list = (List)groupRepositories.get(group);
            if(list == null){
                list = new ArrayList();
                groupRepositories.put(group,list);
            }
            list.add(rep);
        }
    }
    
    public KnowledgeRepository getRepository(String key){
        return (KnowledgeRepository)repositories.get(key);
    } 
    
    public List getGroupRepository(String group){
        return (List)groupRepositories.get(group);
    }
    
    /**
     * An empty repKey tries every mapped repository, then every group member. The first non-null
     * result wins, and because HashMap order is unspecified, which repository answers a key held
     * by several is not defined. A repository may be asked twice if it is both mapped and in a
     * group.
     */
    public RepositoryResult getRepositoryResult(String repKey,String resultKey){
        RepositoryResult result = null;
        if(repKey == null || repKey.length() == 0){
            Iterator iter = repositories.values().iterator();
            while(iter.hasNext()){
                KnowledgeRepository rep = (KnowledgeRepository)iter.next();
                result = rep.getRepositoryResult(resultKey);
                if(result != null) return result;
            }
            iter = groupRepositories.values().iterator();
            while(iter.hasNext()){
                List list = (List)iter.next(); 
                if(list != null){
                    for(int i=0;i<list.size();i++){
                        KnowledgeRepository rep = (KnowledgeRepository)list.get(i);
                        result = rep.getRepositoryResult(resultKey);
                        if(result != null) return result;
                    }
                }
            }
        }else{
            KnowledgeRepository rep = getRepository(repKey);
            if(rep != null){
                result = rep.getRepositoryResult(resultKey);
            }
            // The group named repKey is consulted only when no repository with that key exists or
            // it had no result. For example, repKey "net" with no repository keyed "net" falls
            // through to the group "net".
            if(result == null){
                List list = getGroupRepository(repKey);
                if(list != null){
                    for(int i=0;i<list.size();i++){
                        rep = (KnowledgeRepository)list.get(i);
                        result = rep.getRepositoryResult(resultKey);
                        if(result != null) return result;
                    }
                }
            }
        }
        return result;
    }
    /**
     * @return Returns the repositories.
     */
    public HashMap getRepositories() {
        return repositories;
    }
    /**
     * @param repositories The repositories to set.
     */
    public void setRepositories(HashMap repositories) {
        // Replaces only the key map, so groupRepositories keeps whatever was loaded before.
        this.repositories = repositories;
    }
    public KnowledgeConfiguration getKnowledgeConfig() {
        return knowledgeConfig;
    }
    public void setKnowledgeConfig(KnowledgeConfiguration knowledgeConfig) {
        this.knowledgeConfig = knowledgeConfig;
    }
}
