package zalmerio.eye.scheduler;

import java.util.LinkedList;
import java.util.List;

import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * represents an entity of an scheduled Operation, which contains all the
 * information need to properly run this operation.
 * 
 */
public class XpoScheduledOperation {

	// xml conf consts
    public static final String SCHEDULE_TAG = "ScheduleOp";

    public static final String SCHEDULE_STATE_ATT = "state";
    
    public static final String ATT_MASTER_ONLY = "masterOnly";
    
    public static final String ATT_MULTI_PROCESSOR = "multiProcessor";
    
    public static final String ATT_LAST_CHANGED = "lastChanged";
    
    public static final String ATT_EXTERNAL = "external";
    
    public static final String ATT_COMPONENT = "component";
    
	// possible states:
	public static final int STATE_UNKNOWN = -1;

	public static final int STATE_ACTIVE = 1;

	public static final int STATE_SUSPENDED = 2;

	/**
	 * the details of the job to be executed. In this info, the job to be
	 * executed is kept.
	 */
	protected XpoJobDetails details;

	/**
	 * a list of triggers.
	 */
	protected List<Trigger> triggers;

	// state of this scheduled operation.
	protected int state = STATE_ACTIVE;

	// if true, this scheduler should be paused for non-master server.
	protected boolean masterOnly = true;
	
	/**
	 * Persisted only when true; see getConfiguration.
	 */
	protected boolean multiProcessor = false;
	
	protected long lastChanged = 0;
	
	protected boolean isExternal = false;
	
	protected String component = "";
	
	/**
	 * creates a new empty scheduler.
	 */
	public XpoScheduledOperation() {
		details = null;
		triggers = new LinkedList<Trigger>();
	}

	/**
	 * gets the details of this scheduler.
	 * 
	 * @return the details
	 */
	public XpoJobDetails getDetails() {
		return details;
	}

	/**
	 * sets the details of the operation of this scheduler.
	 * 
	 * @param details
	 *            the details to set
	 */
	public void setDetails(XpoJobDetails details) {
		this.details = details;
	}

	/**
	 * gets teh triggers for thsi scheduler.
	 * 
	 * @return the triggers
	 */
	public List<Trigger> getTriggers() {
		return triggers;
	}

	/**
	 * sets teh triggers for thsi scheduler.
	 * 
	 * @param triggers
	 *            the triggers to set
	 */
	public void setTriggers(List<Trigger> triggers) {
		this.triggers = triggers;
	}

	// --------------------------------------------
	// set of state oriented methods
	// --------------------------------------------
	/**
	 * set the state of this scheduler.
	 * 
	 * @param _stat
	 *            - possible values are: STATE_ACTIVE, STATE_SUSPENDED
	 */
	public void setState(int _stat) {
		state = _stat;
	}

	/**
	 * get the state of this scheduler.
	 * 
	 * @see #setState(int)
	 * @return the state of this operation.
	 */
	public int getState() {
		return state;
	}

	public void setActive() {
		setState(STATE_ACTIVE);
	}

	public void setSuspend() {
		setState(STATE_SUSPENDED);
	}

	public boolean isSuspended() {
		return getState() == STATE_SUSPENDED;
	}

	public boolean isActive() {
		return getState() == STATE_ACTIVE;
	}

	/**
	 * Sets the scheduler configuration from an XML element.
	 * 
	 * @param elem
	 *            XML element holding the configuration
	 */
	public void setConfiguration(Element elem) {

		// read the state
		String stat = elem.getAttribute(SCHEDULE_STATE_ATT);
		// The state attribute is required; a missing or non-numeric value makes parseInt throw and
		// aborts the whole load before any trigger is read.
		setState(Integer.parseInt(stat));
		
		// Missing boolean attributes fall back to the current field values, so defaults survive
		// configurations written without them.
		setMasterOnly(XMLUtil.getAttribute(elem, ATT_MASTER_ONLY, isMasterOnly()));
		setMultiProcessor(XMLUtil.getAttribute(elem, ATT_MULTI_PROCESSOR, isMultiProcessor()));
		// Unlike masterOnly, a missing external attribute resets the flag to false rather than
		// keeping the current value.
		setExternal(XMLUtil.getAttribute(elem, ATT_EXTERNAL, false));
		setLastChanged(XMLUtil.getAttribute(elem, ATT_LAST_CHANGED, getLastChanged()));

		// Clearing first makes reloading replace the trigger list instead of appending duplicates
		// of triggers already held.
		triggers.clear();
		
		Element e = XMLUtil
				.getFirstElementByTagName(elem, "JobDetails");
		// A fresh details object is always created, even when no JobDetails child exists; in that
		// case e is whatever the lookup returns for no match.
		details = new XpoJobDetails();
		details.setConfiguration(e);

		// read all the triggers...
		List list = XMLUtil.getChildsElementsByTagName(elem,
				XpoSimpleTrigger.TRIGGER_TAG);

		for (int i = 0; i < list.size(); i++) {
			Element te = (Element) list.get(i);
			// Each trigger element must name a class that is both an XmlCofingFile and a Trigger,
			// or the casts below throw ClassCastException.
			Object obj = Configurator.createInstance(te);
			((XmlCofingFile) obj).setConfiguration(te);
			triggers.add((Trigger) obj);

		}
		
		// getAttribute returns an empty string for a missing attribute, so component is never null
		// after loading.
		setComponent(elem.getAttribute(ATT_COMPONENT));

	}

	/**
	 * Gets the scheduler configuration into an XML element.
	 * 
	 * @param doc
	 *            the XML document that should be used to create new elements.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SCHEDULE_TAG);

		// write the state
		elem.setAttribute(SCHEDULE_STATE_ATT, String.valueOf(state));
		
		elem.setAttribute(ATT_MASTER_ONLY, String.valueOf(isMasterOnly()));
		
		// multiProcessor is written only when true; on reading, absence falls back to the current
		// value, which is false for a new instance.
		if(isMultiProcessor()){
			elem.setAttribute(ATT_MULTI_PROCESSOR, String.valueOf(isMultiProcessor()));
		}
		
		elem.setAttribute(ATT_LAST_CHANGED, String.valueOf(getLastChanged()));
		
		elem.setAttribute(ATT_EXTERNAL, String.valueOf(isExternal()));
		
		// write the details
		Element detelem = details.getConfiguration(doc);
		elem.appendChild(detelem);

		// write the triggers
		for (int i = 0; i < triggers.size(); i++) {
			// Every stored trigger must implement XmlCofingFile, which holds for triggers loaded
			// by setConfiguration but not for any Trigger added through setTriggers.
			Element e = ((XmlCofingFile) triggers.get(i))
					.getConfiguration(doc);
			elem.appendChild(e);
		}
		
		if(getComponent()!=null){
			elem.setAttribute(ATT_COMPONENT, getComponent());
		}
		
		return elem;
	}

	/**
	 * gets the permissions associated with this scheduled operation. If there was some permissions profile set for this scheduledOp, than return it. Otherwise return null, indicating that this
	 * scheduled op does not have any permissions associated with it.
	 */
	public ModuleMemberPermissions getPermissions() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Permissions are looked up by the job details id, so details must be non-null and its id
		// must match the scheduler metadata key.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("Scheduler", details.getId(),true,false);
		if (metaData != null) {
			return metaData.getPermissions();
		}
		return null;
	}
	
	public boolean isMasterOnly() {
		return masterOnly;
	}

	public void setMasterOnly(boolean masterOnly) {
		this.masterOnly = masterOnly;
	}

	public long getLastChanged() {
		return lastChanged;
	}

	public boolean isMultiProcessor() {
		return multiProcessor;
	}

	public void setMultiProcessor(boolean multiProcessor) {
		this.multiProcessor = multiProcessor;
	}

	public void setLastChanged(long lastChanged) {
		this.lastChanged = lastChanged;
	}

	/**
	 * Remaps job references through the packing id maps; ids absent from a map are left unchanged.
	 */
	public void updateXpoScheduledOperation(PackingUnitIdsMaps idsMap){
		
		// if there are no details then no need to update
		if(details == null){
			return;
		}
		
		// XpoJob: ActionJob
		XpoJob job = details.getXpoJob();
		if( job instanceof ActionJob ){
			String actionId = ((ActionJob)details.getXpoJob()).getActionId();
				if( idsMap.getTasksIdsMapping().containsKey(actionId) ){
					((ActionJob)details.getXpoJob()).setActionrId( (String)idsMap.getTasksIdsMapping().get(actionId) );
				}// map contains taskId
		}
		
		// XpoJob: VerifierJob
		if( job instanceof VerifierJob ){
			String verifierId = ((VerifierJob)details.getXpoJob()).getVerifierId();
				if( idsMap.getVerifiersIdsMapping().containsKey(verifierId) ){
					String newVerifierId = (String)idsMap.getVerifiersIdsMapping().get(verifierId);
					((VerifierJob)details.getXpoJob()).setVerifierId( newVerifierId );
				}// map contains verifierId
		}
			
	}

	public boolean isExternal() {
		return isExternal;
	}

	public void setExternal(boolean isExternal) {
		this.isExternal = isExternal;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}
	
	/**
	 * Keeps trigger job names in step with the details id so each trigger still points at its job;
	 * does nothing when details is null.
	 */
	public void updateId(String id){
		
		if(getDetails()!=null){
			// update the details
			getDetails().setId(id);
			
			// update the triggers
			List list = getTriggers();
			if(list!=null && list.size()>0){
				for(int i=0; i<list.size(); i++){
					((Trigger)list.get(i)).setJobName(id);
				}
			}
			
		}
		
	}
	
}
