/*
 * Represents one repository entry: key, name, description, repository id, risk and confidence
 * levels, and optional subjects. setConfiguration reads it from a "RepositoryResult" element, and
 * getConfiguration writes it back. createKnowledgeResult copies it into a KnowledgeResult. Copies
 * made with clone let a repository attach its subjects without touching the stored entry.
 */
package zalmerio.eye.knowledge.repository;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.util.XMLUtil;

public class RepositoryResult implements Serializable,Cloneable{
	 static final long serialVersionUID=-8464263341358652294l; 
	
    public static final String REP_RESULT_ELE = "RepositoryResult";
    public static final String KEY_ATT= "key";
    public static final String NAME_ATT="name";
    public static final String DESC_ATT="desc";
    public static final String REP_ID_ATT = "repId";
    public static final String RISK_LEVEL_ATT = "risk";
    public static final String CONFIDENCE_LEVEL_ATT = "confidence";
    /**
     * May hold several ";"-separated lookup keys, which KnowledgeRepository splits and
     * lower-cases.
     */
    protected String key ="";
    protected String name = "";
    protected String description ="";
    protected String repositoryId ="";
	/**
	 * -1 stands for a level the element did not give, both here and when the attribute is absent.
	 */
	protected int riskLevel=-1;
	protected int confidenceLevel=-1;
    /**
     * Null unless set on a clone by the repository that returned it.
     */
    protected String[] subjects = null;
    public RepositoryResult() {
    }
    public void setConfiguration(Element elem){
        setKey(XMLUtil.getAttribute(elem,KEY_ATT,""));
        setName(XMLUtil.getAttribute(elem,NAME_ATT,""));
        setDescription(XMLUtil.getAttribute(elem,DESC_ATT,""));
        setRepositoryId(XMLUtil.getAttribute(elem,REP_ID_ATT,""));
        setRiskLevel(XMLUtil.getAttribute(elem,RISK_LEVEL_ATT,-1));
        setConfidenceLevel(XMLUtil.getAttribute(elem,CONFIDENCE_LEVEL_ATT,-1));
        // Non-empty element text overrides the desc attribute.
        String desc = XMLUtil.getElementData(elem);
        if(desc != null && desc.length() > 0){
            setDescription(desc);
        }
    }
    public Element getConfiguration(Document doc){
        Element elem = doc.createElement(REP_RESULT_ELE);
        elem.setAttribute(KEY_ATT,getKey());
        elem.setAttribute(NAME_ATT,getName());
        elem.setAttribute(REP_ID_ATT,getRepositoryId());
        // Unset levels are written as "-1", which reads back as -1 again.
        elem.setAttribute(RISK_LEVEL_ATT,String.valueOf(getRiskLevel()));
        elem.setAttribute(CONFIDENCE_LEVEL_ATT,String.valueOf(getConfidenceLevel()));
        String desc = getDescription();
        // The description is written only as CDATA text, never as a desc attribute, so a written
        // element reloads its description through the element-text path.
        if(desc != null && desc.length() >0){
            elem.appendChild(doc.createCDATASection(getDescription()));
        }
        return elem;
    }
    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }
    /**
     * @param desc The desc to set.
     */
    public void setDescription(String desc) {
        this.description = desc;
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
     * @return Returns the repositoryId.
     */
    public String getRepositoryId() {
        return repositoryId;
    }
    /**
     * @param repositoryId The repositoryId to set.
     */
    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
    /**
     * @return Returns the riskLevel.
     */
    public int getRiskLevel() {
        return riskLevel;
    }
    /**
     * @param riskLevel The riskLevel to set.
     */
    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }
    
    public KnowledgeResult createKnowledgeResult(){
        KnowledgeResult result = new KnowledgeResult();
        result.setName(getName());
        result.setKey(getKey());
        result.setDescription(getDescription());
        result.setRepositoryId(getRepositoryId());
        result.setRiskLevel(getRiskLevel());
        result.setConfidenceLevel(getConfidenceLevel());
        // Passes this object's own subjects array. For a result returned by a repository with
        // subjects, that is the repository's array.
        result.setSubjects(subjects);
        return result;
    }
    
    public int getConfidenceLevel() {
        return confidenceLevel;
    }
    public void setConfidenceLevel(int confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }
    public String[] getSubjects() {
        return subjects;
    }
    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }
    
    /**
     * A shallow copy: strings are immutable, but a subjects array set before cloning would be
     * shared.
     */
    public Object clone()throws CloneNotSupportedException{
        return super.clone();
    }
}
