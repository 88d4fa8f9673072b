package zalmerio.logic.ui.ctrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Represents data session runtime, which executes at a particular
 * moment for a given data session paradigm.
 *
 */
public class DataSessionRuntime {
	/**
	 * Data session runtime element.
	 */
	public static final String DS_RUNTIME_ELE = "DataSessionRuntime";
	/**
	 * Data session ID attribute.
	 */
	public static final String DS_RUNTIME_ID_ATT = "id";
	/**
	 * Data session paradigm ID attribute.
	 */
	public static final String DS_RUNTIME_PARADIGM_ID_ATT = "paradigmId";
	/**
	 * Data session start time attribute.
	 */
	public static final String DS_RUNTIME_START_TIME_ATT = "startTime";
	/**
	 * Data session end time attribute.
	 */
	public static final String DS_RUNTIME_END_TIME_ATT = "endTime";
	/**
	 * Data session created time attribute.
	 */
	public static final String DS_RUNTIME_CREATED_TIME_ATT = "createdTime";
	/**
	 * Data session name attribute.
	 */
	public static final String DS_RUNTIME_NAME_ATT = "name";
	/**
	 * Data session counter attribute.
	 */
	public static final String DS_RUNTIME_COUNTER_ATT = "counter";

	/**
	 * Data session system state attribute.
	 */
	public static final String DS_RUNTIME_SYSTEM_STATE_ATT = "systemState";
	
	/**
	 * Unique ID of this data session runtime.
	 */
	protected String id;
	
	/**
	 * Data session paradigm ID.
	 */
	protected String dataSesParadigmId;
	
	/**
	 * The start time (date) of this runtime.
	 */
	protected long startTime;
	
	/**
	 * The end time (date) of this runtime
	 */
	protected long endTime;
	
	/**
	 * The creation time of this runtime, when a new runtime was created for a 
	 * specific data session paradigm.
	 */
	protected long createdTime;
	
	/**
	 * Name of this data session runtime entity.
	 */
	protected String name;
	
	/**
	 * Specifies the number of such data sessions runtimes, at the same startTime
	 */
	protected long counter;
	
	/**
	 * System state; 1 means deleted.
	 */
	protected int systemState = 0;

	/**
	 * Returns data session paradigm ID.
	 * @return data session paradigm ID.
	 */
	public String getDataSesParadigmId() {
		return this.dataSesParadigmId;
	}
	
	/**
	 * Sets data session paradigm ID
	 * @param dataSesParadigmId data session paradigm ID
	 */
	public void setDataSesParadigmId(String dataSesParadigmId) {
		this.dataSesParadigmId = dataSesParadigmId;
	}
	
	/**
	 * The end of this data session run.
	 * @return the end of this data session run.
	 */
	public long getEndTime() {
		return endTime;
	}
	
	/**
	 * Sets the end of this data session run.
	 * @param endTime the end of this data session run.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * The unique system generated id of this run time
	 * @return the unique system generated id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Sets the unique system generated id of this run time
	 * @param id the unique system generated id of this run time
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Start time of this data session run.
	 * @return start time when this data session is executed.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Sets start time of this data session run.
	 * @param startTime start time when this data session is executed.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Returns the name of this data session runtime instance
	 * @return the name of this data session runtime instance
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this data session run time instance.
	 * @param name the name of this data session run time instance.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the time when this data session runtime is created.
	 * @return the time when this data session runtime is created.
	 */
	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Sets the date, when this data session runtime is created.
	 * @param createdTime the date, when this data session runtime is created.
	 */
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * Returns counter value.
	 * @return counter value
	 */
	public long getCounter() {
		return counter;
	}

	/**
	 * Sets counter value
	 * @param counter counter value
	 */
	public void setCounter(long counter) {
		this.counter = counter;
	}
	
	/**
	 * @return	Returns a compound key for the data session runtime
	 */
	public String getKey(){
		// With counter 0 the key is the id alone. For id "r7" and counter 3 it is "r7_3". A null
		// id gives "null" or "null_3".
		long counter = getCounter();
		return getId() + ((counter > 0)? "_"+counter : "");
	}

	public int getSystemState() {
		return systemState;
	}
	
	public void setSystemState(int systemState) {
		this.systemState=systemState;
	}

	public boolean isDeleted() {
		return this.systemState == 1;
	}

	/**
	 * Copies everything except id and paradigm id, which identify the target.
	 */
	public void set(DataSessionRuntime dsr) {
		setCounter(dsr.getCounter());
		setCreatedTime(dsr.getCreatedTime());
		setEndTime(dsr.getEndTime());
		setName(dsr.getName());
		setStartTime(dsr.getStartTime());
		setSystemState(dsr.getSystemState());
	}

	/**
	 * Missing attributes fall back to "" for strings, 0 for numbers and 0, meaning not deleted,
	 * for systemState.
	 */
	public  void setConfiguration(Element elem){
		setId(XMLUtil.getAttribute(elem, DS_RUNTIME_ID_ATT,""));
		setName(XMLUtil.getAttribute(elem, DS_RUNTIME_NAME_ATT,""));
		setStartTime(XMLUtil.getAttribute(elem,DS_RUNTIME_START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem,DS_RUNTIME_END_TIME_ATT, 0L));
		setCreatedTime(XMLUtil.getAttribute(elem,DS_RUNTIME_CREATED_TIME_ATT, 0L));
		setCounter(XMLUtil.getAttribute(elem,DS_RUNTIME_COUNTER_ATT, 0L));
		setSystemState(XMLUtil.getAttribute(elem,DS_RUNTIME_SYSTEM_STATE_ATT, 0));
		setDataSesParadigmId(XMLUtil.getAttribute(elem,DS_RUNTIME_PARADIGM_ID_ATT,""));
	}


	/**
	 * Null strings are written as "", so a round trip through setConfiguration turns null into an
	 * empty string.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(DS_RUNTIME_ELE);
		elem.setAttribute(DS_RUNTIME_ID_ATT                  , id == null?"" : id);
		elem.setAttribute(DS_RUNTIME_NAME_ATT                , name == null?"" : name);
		elem.setAttribute(DS_RUNTIME_PARADIGM_ID_ATT         , dataSesParadigmId == null?"" : dataSesParadigmId);
		elem.setAttribute(DS_RUNTIME_START_TIME_ATT          , String.valueOf(getStartTime()));
		elem.setAttribute(DS_RUNTIME_END_TIME_ATT            , String.valueOf(getEndTime()));
		elem.setAttribute(DS_RUNTIME_CREATED_TIME_ATT        , String.valueOf(getCreatedTime()));
		elem.setAttribute(DS_RUNTIME_COUNTER_ATT             , String.valueOf(getCounter()));
		elem.setAttribute(DS_RUNTIME_SYSTEM_STATE_ATT        , String.valueOf(getSystemState()));
		return elem;
	}

}
