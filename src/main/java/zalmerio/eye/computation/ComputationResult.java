/*
 * Represents one computed weight for an object identified by type and id over a start and end
 * time, plus the ComputationLogic that produces the weight. The logic is held as an object or as a
 * key that updateData resolves through GlobalComputationManager. Results persist through
 * Configurator XML, with the logic written as a key or a nested element; around Java serialization
 * the logic object is dropped when a key can restore it.
 */
package zalmerio.eye.computation;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmeRioMemoryCache;

public class ComputationResult extends Configurator implements Serializable , Cloneable {

	public static final String COMPUTATION_RESULT_TAG = "ComputationResult";
	public static final String WEIGHT_ATT = "weight";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String ID_ATT = "id";
	public static final String TYPE_ATT = "type";
	public static final String LOGIC_TYPE_ATT = "logicType";
	public static final String SAVED_DATA_ONLY_ATT = "savedDataOnly";
	
	static final long serialVersionUID = -3786407650316225923L;
	
	/**
	 * -1 means no weight has been computed; resetData, and updateData without a logic, both return
	 * to it.
	 */
	protected double weight = -1;
	protected long startTime = 0;
	protected long endTime = 0;
	protected String id = "";
	protected String type;
	protected ComputationLogic logic;
	protected String computationLogicType;
	protected boolean savedDataOnly = false;
	
	 protected static final Logger log = Logger.getLogger(ComputationResults.class);
	
	public double getWeight() {
		return weight;
	}
	
	public void setWeight(double weight) {
		this.weight = weight;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
		if(type != null){
			type = type.intern();
		}
	}
	
	public void resetData(){
		weight = -1;
	}
	
	/**
	 * Resolves the logic lazily from computationLogicType on first use, which is also how a result
	 * regains its logic after preWriteSerializable dropped it; without any logic the weight falls
	 * back to -1.
	 */
	public void updateData(){
		if(logic == null && computationLogicType!=null && computationLogicType.length() > 0){
			logic = GlobalComputationManager.getInstance().getComputationLogic(computationLogicType);
		}
		
		if(logic != null){
			setWeight(logic.computeWeight(this));
		}
		else{
			setWeight(-1);
		}
	}
	
	public String getComputationLogicType() {
		return computationLogicType;
	}

	public void setComputationLogicType(String computationLogicType) {
		this.computationLogicType = computationLogicType;
		if(computationLogicType != null){
			computationLogicType = computationLogicType.intern();
		}
	}

	public ComputationLogic getLogic() {
		return logic;
	}

	/**
	 * Overwrites computationLogicType with the logic's key so key and object agree; passing null
	 * keeps the old key.
	 */
	public void setLogic(ComputationLogic logic) {
		this.logic = logic;
		if(logic != null){
			computationLogicType = logic.getKey();
		}
	}

	public Object clone(){
		ComputationResult result = null;
		try{
			result = (ComputationResult)super.clone();
		}
		catch(Exception e){
			log.error("Failed to clone computation result",e);
		}
		return result;
	}
	/**
	 * Folds each given result into a shallow clone of this one: for two results, the clone is
	 * first combined with results[0] and then, carrying that merged weight, with results[1]. The
	 * final updateData call then sets the clone's weight from its own logic, or to -1 without one.
	 * An empty array yields the clone after updateData.
	 */
	public ComputationResult mergeResults(ComputationResult[] results){
		ComputationResult result = (ComputationResult)clone();
		for(int i = 0;i < results.length;++i){
			addMergeData(result,results[i]);
		}
		result.updateData();
		return result;
	}
	
	/**
	 * Uses this result's logic to weigh the pair wrapped in a MultiComputationResult; without a
	 * logic the weight is left unchanged.
	 */
	protected void addMergeData(ComputationResult result,ComputationResult mergeResult){
		if(logic != null){
			MultiComputationResult multi = new MultiComputationResult();
			multi.addResult(result);
			multi.addResult(mergeResult);
			double w = logic.computeWeight(multi);
			result.setWeight(w);
		}
	}
	
	/**
	 * Missing attributes fall back to an empty id and type, zero times, weight 0.0 rather than -1,
	 * savedDataOnly true and no logic key. A nested ComputationLogic element is instantiated and
	 * configured, and setLogic then replaces the key read from the attribute with that logic's own
	 * key.
	 */
	public void setConfiguration(Element elem){
		if(elem == null){
			return;
		}
		
		super.setConfiguration(elem);
		setId(XMLUtil.getAttribute(elem,ID_ATT,""));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0l));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0l));
		setWeight(XMLUtil.getAttribute(elem, WEIGHT_ATT, 0.0));
		setSavedDataOnly(XMLUtil.getAttribute(elem, SAVED_DATA_ONLY_ATT, true));
		setComputationLogicType(XMLUtil.getAttribute(elem, LOGIC_TYPE_ATT,null));
		
		Element e = XMLUtil.getFirstElementByTagName(elem, ComputationLogic.COMPUTATION_LOGIC_TAG);
		if(e != null){
			ComputationLogic l = (ComputationLogic)Configurator.createInstance(e);
			if(l != null){
				l.setConfiguration(e);
				setLogic(l);
			}
		}
	}
	
	public Element getConfiguration(Document doc){
		Element e = super.getConfiguration(doc);
		e.setAttribute(ID_ATT, getId());
		e.setAttribute(TYPE_ATT, getType());
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		e.setAttribute(WEIGHT_ATT, String.valueOf(getWeight()));
		e.setAttribute(SAVED_DATA_ONLY_ATT, String.valueOf(isSavedDataOnly()));
		
		// Data-only results carry no logic at all; otherwise a logic with a key is stored as that
		// key alone, and the full nested element is written only when there is no usable key.
		if(!isSavedDataOnly()){
			if(getComputationLogicType() != null){
				e.setAttribute(LOGIC_TYPE_ATT, getComputationLogicType());
			}
			
			if(getLogic() != null && (getComputationLogicType() == null || getComputationLogicType().length() == 0)){
				Element elem = getLogic().getConfiguration(doc);
				if(elem != null){
					e.appendChild(elem);
				}
			}
		}
		ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
		if(computeConf.isDebug()){
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy.E:HH:mm:ss");
			String from = sdf.format(new Date(getStartTime()));
			String to = sdf.format(new Date(getEndTime()));
			e.setAttribute("fromTo", from + "-" + to);
		}
		
		return e;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public String getTagName(){
		return COMPUTATION_RESULT_TAG;
	}
	
	/**
	 * Same type_id shape as the member filter keys: type "Log" and id "42" give "Log_42" and a
	 * null type gives "42", but an empty type still adds the underscore, giving "_42".
	 */
	public String getUniqueId(){
		StringBuffer buffer = new StringBuffer();
		if(getType() != null){
			buffer.append(getType());
			buffer.append("_");
		}
		buffer.append(getId());
		return buffer.toString();
	}

	public boolean isSavedDataOnly() {
		return savedDataOnly;
	}

	public void setSavedDataOnly(boolean savedDataOnly) {
		this.savedDataOnly = savedDataOnly;
	}
	
	public String toString(){
		return type + " reesult for " + id + " = [weight=" + weight + "]";
	}
	
	/**
	 * Drops the logic only when a key exists to restore it through updateData; a logic without a
	 * key stays attached and is serialized with the result.
	 */
	public void preWriteSerializable(){
		if(computationLogicType != null && computationLogicType.length() > 0){
			logic = null;
		}
	}
	
	public void postReadSerializable(){
		updateMemoryCache();
	}

	protected void updateMemoryCache(){
		ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();
		id = (String)memory.getObject(id, id, 1);
		type = (String)memory.getObject(type, type, 1);
		computationLogicType = (String)memory.getObject(computationLogicType, computationLogicType, 
				1);
	}
}
