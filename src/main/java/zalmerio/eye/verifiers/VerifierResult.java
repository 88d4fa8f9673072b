package zalmerio.eye.verifiers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * This class defines a result object for a verifier result. Every verifier is associated with a result of type 
 * VerifierResult.
 *
 */
public class VerifierResult implements Cloneable{
	public static final String VERIFIER_RESULT_TAG = "VerifierResult";
	public static final String STATUS_ATT = "status";
	public static final String RESULTS_TAG = "Results";
	public static final String MESSAGE_ATT = "message";
	public static final String UPDATE_TIME_ATT = "updateTime";
	public static final String RESULT_TIME_ATT = "logTime";
	
	/**
	 * No results.
	 */
	public static final int EMPTY = -1;
	/**
	 * Verifier's result indicates success.
	 */
	public static final int SUCCESS = 0;
	/**
	 * Verifier's result indicates failure.
	 */
	public static final int FAILURE = 1;
	/**
	 * Verifier's result indicates NA (not applicable).
	 */
	public static final int NA = 2;
	/**
	 * Verifier's result indicates error.
	 */
	public static final int ERROR = 3;
	
	public static final int INITIALIZED = 4;
	
	protected int status;
	protected Verifier source;
	protected List childs;
	protected String statusMessage;
	protected long updateTime = 0L;
	protected boolean external;
	protected Map<String, Object> extraData;
	protected long logTime = -1L;
	
	public VerifierResult(){
		super();
		this.childs = new ArrayList();
		statusMessage = "";
		this.status = EMPTY;
	}
	
	/**
	 * This method creates an instance of this verifier status object.
	 * @param status The verifier status value.
	 * @param source The verifier associated with this status.
	 */
	public VerifierResult(int status, Verifier source){
		this();
		this.setStatus(status);
		this.setSource(source);
	}
	
	public void setConfiguration(Element elem){
		// Setting the status here stamps the current time, which the next line overwrites with the
		// stored update time.
		this.setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, EMPTY));
		this.setStatusMessage(XMLUtil.getAttribute(elem, MESSAGE_ATT, null));
		this.setUpdateTime(XMLUtil.getAttribute(elem, UPDATE_TIME_ATT, 0L));
		// The current log time is the default, so a missing attribute keeps -1.
		this.setLogTime(XMLUtil.getAttribute(elem, RESULT_TIME_ATT, logTime));
		Element resultsElem = XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
		if(resultsElem != null){
			// Each child element is read recursively into a new result, so nested Results sections
			// rebuild the whole tree.
			List list = XMLUtil.getChildsElementsByTagName(resultsElem, VERIFIER_RESULT_TAG);
			if(list != null){
				for(int i=0; i < list.size(); i++){
					Element e = (Element)list.get(i);
					VerifierResult r = new VerifierResult();
					r.setConfiguration(e);
					this.addChild(r);
				}
			}
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(VERIFIER_RESULT_TAG);
		elem.setAttribute(STATUS_ATT, String.valueOf(status));
		// A null message writes no attribute, and reading it back then gives null rather than the
		// empty string the constructor sets.
		if(this.statusMessage != null)
			elem.setAttribute(MESSAGE_ATT, statusMessage);
		elem.setAttribute(UPDATE_TIME_ATT, String.valueOf(updateTime));
		elem.setAttribute(RESULT_TIME_ATT, String.valueOf(logTime));
		// The Results wrapper is written only when there are children.
		if(childs != null && childs.isEmpty() == false){
			Element resultsElem = doc.createElement(RESULTS_TAG);
			for(int i=0; i < childs.size(); i++){
				VerifierResult r = (VerifierResult)childs.get(i);
				Element e = r.getConfiguration(doc);
				if(e != null){
					resultsElem.appendChild(e);
				}
			}
			elem.appendChild(resultsElem);
		}
		return elem;
	}
	
	/**
	 * This method determains wether this result is an empty result.
	 * @return boolean Returns true if the status is <code>EMPTY</code>.
	 */
	public boolean isEmpty(){
		return (status == EMPTY);
	}
	
	/**
	 * This method returns the verifier status value.
	 * @return int Returns the <code>status</code> value.
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * This method returns the source verifier.
	 * @return Verifier Verifier object.
	 */
	public Verifier getSource(){
		return source;
	}
	
	/**
	 * This method sets the verifier result value according to the parameters.
	 * @param stat The verifier Result value.
	 */
	public void setStatus(int stat){
		// Every status change also stamps the update time with the current clock.
		status = stat;
		this.setUpdateTime(System.currentTimeMillis());
	}
	
	/**
	 * This method sets the verifier result value and a descriptive status.
	 * @param stat The verifier result value.
	 * @param message The verifier status message.
	 */
	public void setStatus(int stat, String message){
		this.setStatus(stat);
		this.setStatusMessage(message);
	}
	
	/**
	 * This method sets the verifier result value according to the parameters.
	 * @param isSuccess Whether the result is a success.
	 */
	public void setSuccess(boolean isSuccess){
		this.setStatus((isSuccess)?SUCCESS:FAILURE);
	}
	
	/**
	 * This method determains wether this result is a success result.
	 * @return boolean Returns true if the status is <code>SUCCESS</code>.
	 */
	public boolean isSuccess(){
		return (status == SUCCESS);
	}
	
	/**
	 * This method determains wether this result is a failure result.
	 * @return boolean Returns true if the status is <code>FAILURE</code>.
	 */
	public boolean isFailure(){
		return (status == FAILURE);
	}
	
	/**
	 * This method marks this result as a result with no meaning (NA).
	 */
	public void setNA(){
		this.setStatus(NA);
	}
	
	/**
	 * This method determains wether this result is a result with no meaning (NA).
	 * @return boolean Returns true if the status is <code>NA</code>.
	 */
	public boolean isNA(){
		return (status == NA);
	}

	/**
	 * This method marks this result as an error result.
	 */
	public void setError(){
		this.setStatus(ERROR);
	}
	
	/**
	 * This method determains wether this result is a error result.
	 * @return boolean Returns true if the status is <code>ERROR</code>.
	 */
	public boolean isError(){
		return (status == ERROR);
	}
	
	public void setInitialized(){
		this.setStatus(INITIALIZED);
	}
	
	public boolean isInitialized(){
		return (status == INITIALIZED);
	}
	
	/**
	 * This method sets the verifier source.
	 * @param object The source verifier.
	 */
	public void setSource(Verifier object){
		source = object;
	}
	
	/**
	 * This method adds a child verifier result into the verifier results.
	 * @param verifier The child verifier result.
	 */
	public void addChild(VerifierResult verifier){
		childs.add(verifier);
	}
	
	public void addChilds(Collection col){
		childs.addAll(col);
	}
	
	/**
	 * This method returns the verifier child's count.
	 * @return int Number of childs.
	 */
	public int getChildsCount(){
		return childs.size();
	}
	
	/**
	 * This method returns the verifidr as index <code>index</code>.
	 * @param index The index of the required verifier result.
	 * @return VerifierResult The verifier result.
	 */
	public VerifierResult getChildAt(int index){
		return (VerifierResult)childs.get(index);
	}
	
	/**
	 * This method returns the verifiers result childs as a list.
	 * @return List The result.
	 */
	public List getChildsList(){
		return childs;
	}
	
	/**
	 * This method returns the verifier status message (descriptive).
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * This method sets the verifier status message (descriptive).
	 * @param string The descriptive status message.
	 */
	public void setStatusMessage(String string) {
		statusMessage = string;
	}

	/**
	 * @return Returns the updateTime.
	 */
	public long getUpdateTime() {
		return updateTime;
	}
	/**
	 * @param updateTime The updateTime to set.
	 */
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	
	public VerifierResult getChildById(String id, boolean includeThis){
		// Calls getSource() without a null check, so the source must be set before matching; the
		// search is depth first and returns the first match.
		if(includeThis && this.getSource().getId().equals(id))
			return this;
		VerifierResult result = null;
		for(int i=0; i < this.getChildsCount(); i++){
			result = this.getChildAt(i).getChildById(id, true);
			if(result != null)
				break;
		}
		return result;
	}
	
	@Override
	public Object clone(){
		VerifierResult result = null;
		// A shallow clone: the child list and extra data map are shared with the copy.
		try{
			result = (VerifierResult) super.clone();
		}catch(Exception e){}
		return result;
	}

	
	public String getResultDescription(){
		String status = "NA";
		switch(this.status){
			case SUCCESS:
				status = "Succeeded";
				break;
			case FAILURE:
				status = "Failed";
				break;
			case ERROR:
				status = "Error";
				break;
			case INITIALIZED:
				status = "Initialized";
				break;
			// EMPTY, NA and any other value are all described as "NA".
			default:
				status = "NA";
		}
		return status;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	public Map<String, Object> getExtraData() {
		return extraData;
	}

	/**
	 * The map is created on first use; getExtraData returns null until then.
	 */
	public void addExtraData(String key, Object value) {
		if(extraData == null){
			extraData = new HashMap<String, Object>();
		}
		extraData.put(key, value);
	}

	public long getLogTime() {
		return logTime;
	}

	public void setLogTime(long logTime) {
		this.logTime = logTime;
	}
	
}
