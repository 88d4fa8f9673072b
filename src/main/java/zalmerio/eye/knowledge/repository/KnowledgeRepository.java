/*
 * Holds one repository: results indexed by lower-cased lookup keys, and an optional refKey list
 * naming other repositories to consult. It is filled from a "Repository" XML element and written
 * back with getConfiguration. When a key misses locally, getRepositoryResult asks the engine-wide
 * KnowledgeRepositories for each refKey part in turn. If this repository has subjects, it returns
 * a copy of the found result carrying those subjects.
 */
package zalmerio.eye.knowledge.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.util.XMLUtil;

public class KnowledgeRepository implements Serializable{
	 static final long serialVersionUID=7356748057774796364l; 
	
    /**
     * Splits refKey. keySep holds the same ";" but is passed to String.split for result keys.
     */
    protected Pattern refKeyPattern = Pattern.compile(";");
    public static final String REP_ELE = "Repository";
    public static final String KEY_ATT= "key";
    public static final String GROUP_ATT="group";
    public static final String NAME_ATT="name";
    public static final String DESC_ATT="desc";
    public static final String REF_KEY_ATT ="refKey";
    public static final String SUBJECTS_ATT ="subjects";
    protected String keySep = ";";
    protected String key = "";
    protected String group = "";
    protected String name = "";
    protected String desc = "";
    protected String refKey = "";
    /**
     * Lower-cased key part to result. A later result with the same key part overwrites the earlier
     * one here.
     */
    protected HashMap repository = new HashMap(); 
    /**
     * Every added result once, in load order, even when it has several key parts. getConfiguration
     * writes from this list.
     */
    protected List results = new ArrayList();
    /**
     * Stays null unless a subjects attribute is present, and null means found results are returned
     * unchanged.
     */
    protected String[] subjects;
    
    public KnowledgeRepository() {
    }
    
    public void setConfiguration(Element elem){
        setKey(XMLUtil.getAttribute(elem,KEY_ATT,""));
        setName(XMLUtil.getAttribute(elem,NAME_ATT,""));
        setDesc(XMLUtil.getAttribute(elem,DESC_ATT,""));
        setRefKey(XMLUtil.getAttribute(elem,REF_KEY_ATT,""));
        setGroup(XMLUtil.getAttribute(elem,GROUP_ATT,""));
        setResultConfiguration(elem);
        // A null default tells a missing attribute apart from an empty one. An empty attribute
        // yields one empty subject, since "".split(",") is [""], and "a,b," yields [a, b].
        String subjectsStr = XMLUtil.getAttribute(elem,SUBJECTS_ATT,null);
        if(subjectsStr != null){
            setSubjects(subjectsStr.split(","));
        }
    }
    
    protected void setResultConfiguration(Element elem){
        List list = XMLUtil.getChildsElementsByTagName(elem,RepositoryResult.REP_RESULT_ELE);
        for(int i=0;i<list.size();i++){
            Element e = (Element)list.get(i);
            RepositoryResult result = new RepositoryResult();
            result.setConfiguration(e);
            addReposityResult(result);
        }
    } 
    
    public Element getConfiguration(Document doc){
        Element elem = doc.createElement(REP_ELE);
        // These attributes are written even when empty.
        elem.setAttribute(KEY_ATT,getKey());
        elem.setAttribute(NAME_ATT,getName());
        elem.setAttribute(DESC_ATT,getDesc());
        elem.setAttribute(REF_KEY_ATT, getRefKey());
        elem.setAttribute(GROUP_ATT,getGroup());
        updateConfiguration(doc,elem);
		if(subjects != null){
		    StringBuffer buffer = new StringBuffer();
		    for(int i=0;i<subjects.length;i++){
		        if(i>0) buffer.append(",");
		        buffer.append(subjects[i]);
		    }
		    elem.setAttribute(SUBJECTS_ATT,buffer.toString());
		}
        return elem;
    }
    
    protected void updateConfiguration(Document doc, Element elem) {
        for(int i=0;i<results.size();i++){
            RepositoryResult result = (RepositoryResult)results.get(i);
            Element e = result.getConfiguration(doc);
            if(e != null) elem.appendChild(e);
        }
    }
    
    /**
     * @return Returns the desc.
     */
    public String getDesc() {
        return desc;
    }
    /**
     * @param desc The desc to set.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }
    /**
     * @return Returns the key.
     */
    public String getKey() {
        return key;
    }
    /**
     * @param key The key to set.
     */
    public void setKey(String key) {
        this.key = key;
    }
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return Returns the repository.
     */
    public HashMap getRepository() {
        return repository;
    }
    /**
     * @param repository The repository to set.
     */
    public void setRepository(HashMap repository) {
        this.repository = repository;
    }
    
    public void addReposityResult(RepositoryResult result){
        // A result key "Port;HOST" is stored under "port" and "host". An empty key is stored under
        // "".
        String[] keys = result.key.split(keySep);
        for(int i=0;i<keys.length;i++){
            repository.put(keys[i].toLowerCase(),result);
        }
        results.add(result);
    }
    
    public RepositoryResult getRepositoryResult(String key){
        // The key is used as given, not lower-cased, so a mixed-case key misses the local map and
        // goes on to the refKey search.
        RepositoryResult result = (RepositoryResult)repository.get(key);
        if(result == null && refKey != null && refKey.length() > 0){
            // Each part becomes the repKey of a registry lookup, which checks that repository and
            // then the group of that name. An empty middle part, as in "a;;b", makes the registry
            // search every repository.
            String[] keys = refKeyPattern.split(refKey);
            KnowledgeRepositories reps = KnowledgeEngine.getInstance().getRepositories();
            for(int i=0;i<keys.length;i++){
                result =reps.getRepositoryResult(keys[i],key);
                if(result != null) break;
            }
        }
        // The shared stored result is cloned so that setting subjects does not change it for other
        // callers. This also replaces the subjects of results reached through refKey. If cloning
        // throws, the stored result is returned without this repository's subjects.
        if(result != null && subjects != null){
            try{
                result = (RepositoryResult)result.clone();
                result.setSubjects(subjects);
            }catch(Exception e){e.printStackTrace();}
        }
        return result;
    }
    /**
     * @return Returns the refKey.
     */
    public String getRefKey() {
        return refKey;
    }
    /**
     * @param refKey The refKey to set.
     */
    public void setRefKey(String refKey) {
        this.refKey = refKey;
    }
    /**
     * @return Returns the group.
     */
    public String getGroup() {
        return group;
    }
    /**
     * @param group The group to set.
     */
    public void setGroup(String group) {
        this.group = group;
    }
    public String[] getSubjects() {
        return subjects;
    }
    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }
}
