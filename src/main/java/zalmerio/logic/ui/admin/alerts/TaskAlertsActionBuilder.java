/*
 * Rewrites the alert actions and alert policy of one stored transaction paradigm, and can also
 * read them back from an existing paradigm. A caller sets the transaction ID, the time, data and
 * flow task ID arrays and the four policy numbers, then calls updateTransactionWithAlerts. That
 * method deletes the paradigm's stored actions and clears its event map. It then gives every key
 * in each group's key set its own clone of that group's TaskAlertAction, stores the policy in the
 * paradigm info, and saves. initFromTxParadigm works in reverse: it reads the first action under
 * one fixed key per group and parses the policy numbers from the stored XML property.
 */
package zalmerio.logic.ui.admin.alerts;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.TransactionAlertsPolicyInfo;
import zalmerio.logic.alert.TransactionsAlertManager;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.transaction.DBTransactionsParadigmBuilder;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;

public class TaskAlertsActionBuilder {
	
	/**
	 * Task ID arrays for each group. When a group's array is null or empty,
	 * updateTransactionWithAlerts writes no entries for that group's keys.
	 */
	String[] flowTask; 
	String[] timeTask;
	String[] dataTask;
	String tranId;
	/**
	 * Template actions that the init methods rebuild on every update. Each map entry receives a
	 * clone of its group's template, not the template itself.
	 */
	TaskAlertAction timeAction;
	TaskAlertAction dataAction;
	TaskAlertAction flowAction;
	
	/**
	 * Raw sets of String event keys that each group writes to. If sets supplied through the
	 * setters overlap, a later group overwrites an earlier one on the shared keys.
	 */
	HashSet   timeKeys;
	HashSet   dataKeys;
	HashSet   flowKeys;

	/**
	 * Codes stored in alertstimeUnit. MINUTES (0) is the default, and initFromTxParadigm also uses
	 * it when the stored unit is blank.
	 */
	public static int MINUTES = 0;
	public static int HOURS = 1;
	public static int DAYS = 2;
	
	/**
	 * A value of -1 means unset. setTranInfo copies these four values both into XML attributes and
	 * into a TransactionAlertsPolicyInfo.
	 */
	int alertsTimeFrame = -1;
	int alertsMaxLimit = -1;
	int alertsCntr = -1;
	int alertstimeUnit = MINUTES;
	
	/**
	 * Fills the default key sets: six time keys, one data key and four flow keys, with no key
	 * shared between sets. Each key initFromTxParadigm reads back ("2_0_2", "5_1_2", "4_0_2") is
	 * in the matching default set.
	 */
	public TaskAlertsActionBuilder(){
		timeKeys = new HashSet();
		dataKeys = new HashSet();
		flowKeys = new HashSet();
		timeKeys.add("2_0_2");
		timeKeys.add("2_0_3");
		timeKeys.add("2_1_2");
		timeKeys.add("2_1_3");
		timeKeys.add("3_0_2");
		timeKeys.add("3_1_2");
		
		dataKeys.add("5_1_2");
	
		flowKeys.add("4_0_2");
		flowKeys.add("4_1_2");
		
		flowKeys.add("1_1_3");
		flowKeys.add("1_1_4");
	}
	
	/**
	 * Returns false and changes nothing unless the repository's builder is a
	 * DBTransactionsParadigmBuilder; otherwise it saves and returns true. tran is used without a
	 * null check, so tranId must name an existing paradigm.
	 */
	public boolean updateTransactionWithAlerts(){
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		if(!(configRep.getTranConfigBuilder() instanceof DBTransactionsParadigmBuilder))
			return false;
		DBTransactionsParadigmBuilder builder = (DBTransactionsParadigmBuilder) configRep.getTranConfigBuilder();
		TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(getTranId());
		// Stored actions are deleted first, and then the same map instance is cleared, refilled
		// and set back on the paradigm.
		builder.deleteTransactionActions(tran);
		Map actions = tran.getActionsForEventsMap();
		// Because the map is cleared, a group whose task array is now null or empty loses every
		// alert it had before.
		actions.clear();
		// Templates are rebuilt from the current task arrays, so every clone carries the current
		// IDs and the group name.
		initTimeAction();
		initDataAction();
		initFlowAction();
		if(getTimeTask() != null && getTimeTask().length > 0){
			Iterator iter = timeKeys.iterator();
			while(iter.hasNext()){
				String key = (String) iter.next();
				// If clone throws, the stack trace is printed and the template itself is stored,
				// so several keys can then share one instance.
				TaskAlertAction myAct = timeAction;
				try {
					myAct = (TaskAlertAction) timeAction.clone();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Each key maps to a one-element array, which is the shape initFromTxParadigm
				// reads through index 0.
				actions.put(key, new  TaskAlertAction[]{myAct});
			}
		}
		if(getDataTask() != null && getDataTask().length > 0){
			Iterator iter = dataKeys.iterator();
			while(iter.hasNext()){
				String key = (String) iter.next();
				TaskAlertAction myAct = dataAction;
				try {
					myAct = (TaskAlertAction) dataAction.clone();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				actions.put(key, new  TaskAlertAction[]{myAct});
			}
		}
		
		// Flow is written last, so with overlapping key sets flow entries replace data and time
		// entries.
		if(getFlowTask() != null && getFlowTask().length > 0){
			Iterator iter = flowKeys.iterator();
			while(iter.hasNext()){
				String key = (String) iter.next();
				TaskAlertAction myAct = flowAction;
				try {
					myAct = (TaskAlertAction) flowAction.clone();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				actions.put(key, new  TaskAlertAction[]{myAct});
			}
		}
		
		tran.setActionsForEventsMap(actions);
		// The policy is attached before save so that it is stored together with the new actions.
		setTranInfo(tran);
		builder.save(null, tran);
		return true;
	}

	public void initTimeAction() {
		timeAction = new TaskAlertAction();
		timeAction.setTasksId(getTimeTask());
		timeAction.setName("TimeAlert");
	}

	public void initDataAction() {
		dataAction = new TaskAlertAction();
		dataAction.setTasksId(getDataTask());
		dataAction.setName("DataAlert");
	}

	public void initFlowAction() {
		flowAction = new TaskAlertAction();
		flowAction.setTasksId(getFlowTask());
		flowAction.setName("FlowAlert");
	}

	/**
	 * Records the policy in three places: an "alertsPolicy" XML string property, a
	 * TransactionAlertsPolicyInfo on the info, and the alert manager's runtime entry for this
	 * transaction ID. A new info is created when the paradigm has none.
	 */
	protected void setTranInfo(TransactionParadigm tran) {
		TransactionParadigmInfo info = tran.getTransactionInfo();
		if(info == null){
			info = new TransactionParadigmInfo();
		}
		
		Document doc = null;
		Element elem =null;
		try {
			// For example, a time frame of 30 with unit HOURS gives AlertsTimeFrame="30" and
			// alertsTimeUnit="1". If building the XML throws, elem stays null and only the XML
			// property is skipped.
			doc = XMLUtil.buildXml();
			elem = doc.createElement("alertsPolicy");
			elem.setAttribute("AlertsTimeFrame", String.valueOf(alertsTimeFrame));
			elem.setAttribute("AlertsMaxLimit", String.valueOf(alertsMaxLimit));
			elem.setAttribute("alertsCntr", String.valueOf(alertsCntr));	
			elem.setAttribute("alertsTimeUnit", String.valueOf(alertstimeUnit));	
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(elem != null)
			info.addProperty("alertsPolicy", XMLUtil.getXml(elem,true));	
		
		// The constructor takes the arguments in the order frame, unit, limit, counter, which
		// differs from the order of the attributes.
		TransactionAlertsPolicyInfo policyInfo = new TransactionAlertsPolicyInfo(alertsTimeFrame, alertstimeUnit, alertsMaxLimit, alertsCntr);
		info.setAlertPolicyInfo(policyInfo);
		
		TransactionsAlertManager alertMgr = TransactionsAlertManager.getInstance();
		if(alertMgr != null){
			alertMgr.addAlertRunTimeInfo(tran.getId(),policyInfo);
		}
		
		// Setting the info back is needed because it may be a newly created object.
		tran.setTransactionInfo(info);
		
	}
	/**
	 * @return the dataTask
	 */
	public String[] getDataTask() {
		return dataTask;
	}
	/**
	 * @param dataTask the dataTask to set
	 */
	public void setDataTask(String[] dataTask) {
		this.dataTask = dataTask;
	}
	/**
	 * @return the flowTask
	 */
	public String[] getFlowTask() {
		return flowTask;
	}
	/**
	 * @param flowTask the flowTask to set
	 */
	public void setFlowTask(String[] flowTask) {
		this.flowTask = flowTask;
	}
	/**
	 * @return the timeTask
	 */
	public String[] getTimeTask() {
		return timeTask;
	}
	/**
	 * @param timeTask the timeTask to set
	 */
	public void setTimeTask(String[] timeTask) {
		this.timeTask = timeTask;
	}
	/**
	 * @return the tranId
	 */
	public String getTranId() {
		return tranId;
	}
	/**
	 * @param tranId the tranId to set
	 */
	public void setTranId(String tranId) {
		this.tranId = tranId;
	}
	/**
	 * @return the dataAction
	 */
	public TaskAlertAction getDataAction() {
		return dataAction;
	}
	/**
	 * @param dataAction the dataAction to set
	 */
	public void setDataAction(TaskAlertAction dataAction) {
		this.dataAction = dataAction;
	}
	/**
	 * @return the dataKeys
	 */
	public HashSet getDataKeys() {
		// Returns the live set, so changes made by a caller affect later updates.
		return dataKeys;
	}
	/**
	 * @param dataKeys the dataKeys to set
	 */
	public void setDataKeys(HashSet dataKeys) {
		this.dataKeys = dataKeys;
	}
	/**
	 * @return the flowAction
	 */
	public TaskAlertAction getFlowAction() {
		return flowAction;
	}
	/**
	 * @param flowAction the flowAction to set
	 */
	public void setFlowAction(TaskAlertAction flowAction) {
		this.flowAction = flowAction;
	}
	/**
	 * @return the flowKeys
	 */
	public HashSet getFlowKeys() {
		return flowKeys;
	}
	/**
	 * @param flowKeys the flowKeys to set
	 */
	public void setFlowKeys(HashSet flowKeys) {
		this.flowKeys = flowKeys;
	}
	/**
	 * @return the timeAction
	 */
	public TaskAlertAction getTimeAction() {
		return timeAction;
	}
	/**
	 * @param timeAction the timeAction to set
	 */
	public void setTimeAction(TaskAlertAction timeAction) {
		this.timeAction = timeAction;
	}
	/**
	 * @return the timeKeys
	 */
	public HashSet getTimeKeys() {
		return timeKeys;
	}
	/**
	 * @param timeKeys the timeKeys to set
	 */
	public void setTimeKeys(HashSet timeKeys) {
		this.timeKeys = timeKeys;
	}

	/**
	 * Groups whose key is absent keep their current action and tasks. Stored entries are cast to
	 * TaskAlertAction, so any other AlertAction type throws ClassCastException. The policy fields
	 * change only when the property is present and parses to an element.
	 */
	public void initFromTxParadigm(TransactionParadigm tx) {
		Map map = tx.getActionsForEventsMap();
		AlertAction[] timeAct= (AlertAction[]) map.get("2_0_2");
		AlertAction[] dataAct= (AlertAction[]) map.get("5_1_2");
		AlertAction[] flowAct= (AlertAction[]) map.get("4_0_2");
		if(timeAct != null && timeAct.length > 0){
			setTimeAction((TaskAlertAction) timeAct[0]);
			setTimeTask(((TaskAlertAction) timeAct[0]).getTasksId());
		}
		if(dataAct != null && dataAct.length > 0){
			setDataAction((TaskAlertAction) dataAct[0]);
			setDataTask(((TaskAlertAction) dataAct[0]).getTasksId());
		}
		
		if(flowAct != null && flowAct.length > 0){
			setFlowAction((TaskAlertAction) flowAct[0]);
			setFlowTask(((TaskAlertAction) flowAct[0]).getTasksId());
		}
		
		if(tx.getTransactionInfo() != null){
			String alertsPolicyElemStr = tx.getTransactionInfo().getProperty("alertsPolicy");
			if(alertsPolicyElemStr != null && alertsPolicyElemStr.length() > 0){
				Element alertsPolicyElem = XMLUtil.parseString(alertsPolicyElemStr);
				if(alertsPolicyElem != null){
					String alertsTimeFrameStr = alertsPolicyElem.getAttribute("AlertsTimeFrame");
					String alertsMaxLimitStr = alertsPolicyElem.getAttribute("AlertsMaxLimit");
					String alertsCntrStr = alertsPolicyElem.getAttribute("alertsCntr");
					String alertstimeUnitStr = alertsPolicyElem.getAttribute("alertsTimeUnit");
					// DOM getAttribute returns "" for a missing attribute, which maps to the
					// default (-1, or 0 for the unit). Non-numeric text makes Integer.parseInt
					// throw NumberFormatException, which propagates to the caller.
					setAlertsTimeFrame((alertsTimeFrameStr == null || alertsTimeFrameStr.length() == 0)?-1:Integer.parseInt(alertsTimeFrameStr));
					setAlertstimeUnit((alertstimeUnitStr == null || alertstimeUnitStr.length() == 0)?0:Integer.parseInt(alertstimeUnitStr));
					setAlertsMaxLimit((alertsMaxLimitStr == null || alertsMaxLimitStr.length() == 0)?-1:Integer.parseInt(alertsMaxLimitStr));
					setAlertsCntr(   (alertsCntrStr == null      || alertsCntrStr.length()     == 0)? -1:Integer.parseInt(alertsCntrStr));
				}
			}
			
		}
	}

	/**
	 * @param alertsCntr the alertsCntr to set
	 */
	public void setAlertsCntr(int alertsCntr) {
		this.alertsCntr = alertsCntr;
	}

	/**
	 * @param alertsMaxLimit the alertsMaxLimit to set
	 */
	public void setAlertsMaxLimit(int alertsMaxLimit) {
		this.alertsMaxLimit = alertsMaxLimit;
	}

	/**
	 * @param alertsTimeFrame the alertsTimeFrame to set
	 */
	public void setAlertsTimeFrame(int alertsTimeFrame) {
		this.alertsTimeFrame = alertsTimeFrame;
	}

	/**
	 * @param alertstimeUnit the alertstimeUnit to set
	 */
	public void setAlertstimeUnit(int alertstimeUnit) {
		this.alertstimeUnit = alertstimeUnit;
	}

	/**
	 * @return the alertsCntr
	 */
	public int getAlertsCntr() {
		return alertsCntr;
	}
	/**
	 * @return the alertsMaxLimit
	 */
	public int getAlertsMaxLimit() {
		return alertsMaxLimit;
	}
	/**
	 * @return the alertsTimeFrame
	 */
	public int getAlertsTimeFrame() {
		return alertsTimeFrame;
	}

	/**
	 * @return the alertstimeUnit
	 */
	public int getAlertstimeUnit() {
		return alertstimeUnit;
	}

}
