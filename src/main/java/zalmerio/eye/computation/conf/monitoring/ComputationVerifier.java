/*
 * Checks a monitored object's computation results against a set of monitoring rules and reports
 * the outcome as a ComputationVerifierResult. execute deep-clones the caller's
 * MultiComputationResults and rebuilds its members from log results, host results or both. It runs
 * every rule on the rebuilt data and marks the result as failed when any rule is met. The
 * event-firing execute overloads save failed results as dashboard alerts. getBaseProperties and
 * createTaskData turn the object, time window and risk into bracketed placeholders for the mail
 * subject and URL. getConfiguration and setConfiguration round-trip the rules and flags through
 * XML, and createXpoAlertFromVerifierProp reads a saved properties file back into an alert.
 * Callers must set compResults, and optionally hostsResults, before execute.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ZalmeRioObjectTypes;
import zalmerio.eye.alerts.XpoAlert;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRule;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierEvent;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class ComputationVerifier extends Verifier {
	
	private static final long serialVersionUID = 2854477015813711025L;
	// XML tags and attributes
	public static final String MONITORING_RULES_TAG = "MonitoringRules";
	/**
	 * These attribute names are written by getConfiguration and read back by setConfiguration, so
	 * renaming one breaks loading of stored configurations.
	 */
	public static final String ENABLED_ATT = "enabled";
	public static final String EXTERNAL_ATT = "external";
	public static final String SOURCE_ID_ATT = "sourceId";
	public static final String SOURCE_TYPE_ATT = "sourceType";
	public static final String LOGS_PROBLEMS_ATT = "logsProblems";
	public static final String HOSTS_PROBLEMS_ATT = "hostsProblems";
	
	// WF properties 
	public static final String ZALMERIO_OBJECT_TYPE_PROPERTY = "[ZalmeRioObjectType]";
	/**
	 * Like the key above, each bracketed name is a key in the Properties built by
	 * getBaseProperties and also the literal token that createTaskData replaces in the mail
	 * subject and URL.
	 */
	public static final String ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY = "[ZalmeRioObjectTypeDisplay]";
	public static final String ZALMERIO_OBJECT_ID_PROPERTY = "[ZalmeRioObjectId]";
	public static final String ZALMERIO_OBJECT_NAME_PROPERTY = "[ZalmeRioObjectName]";
	public static final String START_TIME_PROPERTY = "[StartTime]";
	public static final String START_TIME_LONG_PROPERTY = "[StartTimeLong]";
	public static final String END_TIME_PROPERTY = "[EndTime]";
	public static final String END_TIME_LONG_PROPERTY = "[EndTimeLong]";
	public static final String COMPUTATION_EXECUTION_ID_PROPERTY = "[ComputationExecutionId]";
	public static final String COMPUTATION_SUB_EXECUTION_ID_PROPERTY = "[ComputationSubExecutionId]"; 
	public static final String DATE_FORMAT_PROPERTY = "[DateFormat]";
	public static final String EXECUTION_TIME_PROPERTY = "[ExecutionTime]";
	public static final String MESSAGE_PROPERTY = "[Message]";
	public static final String STATUS_PROPERTY = "[Status]";
	public static final String RISK_PROPERTY = "[Risk]";
	public static final String RISK_TEXT_PROPERTY = "[RiskText]";
	public static final String INCLUDE_TOP_PROBLEMS_PROPERTY = "[IncludeTopProblems]";
	
	// Verifier properties dir
	public static final String DASHBOARD_VERIFIERS_PROP_DIR = VerifierManager.VERIFIERS_TEMP_DIR + "dashboard/props";
	
	//Date format
	public static final String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	/**
	 * The pattern is read once, when the class loads. createXpoAlertFromVerifierProp falls back to
	 * dateFormatStr when a saved file has no [DateFormat] entry.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		
	/**
	 * When false, the event-firing execute still fires the event but does not save failed results
	 * to the dashboard alerts manager.
	 */
	public boolean writeProperties = true;
	
	// Protected members
	
	protected String xplgObjectType;
	/**
	 * Type and id name the monitored object; getKey joins them, and every result created here
	 * carries them.
	 */
	protected String xplgObjectId;
	
	/**
	 * Zero means no time window; getBaseProperties then writes N/A for the formatted time. execute
	 * overwrites both with the rebuilt results' window.
	 */
	protected long startTime = 0;
	protected long endTime = 0;
	
	/**
	 * Set by the caller before execute, which replaces it with a deep clone. getBaseProperties
	 * dereferences it, so it must be non-null there.
	 */
	protected transient ComputationResults compResults;
	/**
	 * Every element is cast to ComputationResults; these are merged as members when hostsProblems
	 * is on, and scanned for the highest risk in getBaseProperties.
	 */
	protected transient List hostsResults; // Hosts CRs list

	
	// Monitoring Rules
	protected transient HashMap monitoringRules = new HashMap();
	
	// Other parameters
	protected boolean enabled = true;
	/**
	 * getKey falls back to sourceType-sourceId only when this is true and the object type or id is
	 * missing.
	 */
	protected boolean external = false;
	protected String sourceId;
	protected String sourceType;
	/**
	 * Field defaults are true for both flags, but setConfiguration defaults hostsProblems to false
	 * when the attribute is absent.
	 */
	protected boolean logsProblems = true;
	protected boolean hostsProblems = true;
	/**
	 * Copied into [ComputationExecutionId] by getBaseProperties; Properties rejects null values,
	 * so it must be set before that call.
	 */
	protected String computationExecutionId;
	
	public ComputationVerifier(){
		
	}
	
	public ComputationVerifier(String xplgObjectType, String xplgObjectId){
		this();
		
		this.xplgObjectType = xplgObjectType;
		this.xplgObjectId = xplgObjectId;
	}
	
	/**
	 * Rules are keyed by their type, so adding a second rule of the same type replaces the first;
	 * a null rule is ignored.
	 */
	public void addRule(ComputationMonitorRule rule){
		if (rule != null){
			monitoringRules.put(rule.getRuleType(), rule);
		}
	}
	
	/**
	 * Returns null when no rule of that type was added.
	 */
	public ComputationMonitorRule getRuleByType(String type){
		return (ComputationMonitorRule)monitoringRules.get(type);
	}
	
	public VerifierResult createEmptyResult(UserContext userContext) throws Exception{
		return createComputationEmptyResult(userContext);
	}
	
	/**
	 * Only the source and time window are filled here; execute sets success and the met-rules map
	 * afterwards.
	 */
	public ComputationVerifierResult createComputationEmptyResult(UserContext userContext) throws Exception{
		ComputationVerifierResult result = new ComputationVerifierResult(this.xplgObjectType, this.xplgObjectId);
		result.setSource(this);
		result.setStartTime(this.startTime);
		result.setEndTime(this.endTime);
		return result;
	}
	
	/**
	 * Returns null when disabled. Rules are evaluated only when at least one of the two problem
	 * flags is on and compResults is a MultiComputationResults; otherwise the result reports
	 * success with a null rules map.
	 */
	public VerifierResult execute(UserContext userContext) throws Exception {
		if (!this.isEnabled()){
			return null;
		}

		// Check if logsProblems property is set to true,
		// and calculate the rules for Computation Results
		
		HashMap rulesResultsMap = null;
		// Success means no rule was met, so a met rule turns the result into a failure.
		boolean success = true; // The default is the rule was not met.
		// Rules are evaluated only when logs or hosts problems are monitored
		// on multi computation results
		if ((isHostsProblems() || isLogsProblems()) && compResults != null && compResults instanceof MultiComputationResults){
			// making clone of the cr in case it is manipulated
			if (compResults != null){
				// Working on a deep clone keeps the reset and member rebuild below from altering
				// the results object the caller passed in; the field now points to the clone.
				compResults = (ComputationResults)compResults.deepClone();
			}
			
			if (compResults != null){
				// Rebuild the members of the MultiComputationResults from the
				// members results and/or the hostsResults collection
				
				MultiComputationResults multiCr = (MultiComputationResults)compResults;
				// The member array is taken before clearMembers, which empties multiCr, so the old
				// members can still be re-added below.
				ComputationResults[] members = multiCr.getMembersResults();
				// Reset data
				multiCr.resetData();
				multiCr.setStartTime(-1); multiCr.setEndTime(-1);
				multiCr.clearMembers();
				
				// Add member CRs if property == true
				if (isLogsProblems()){
					for (int i = 0; i < members.length; i++){
						multiCr.addMemeberResult(members[i], true, true);
					}
				}
				
				// Now use hosts results
				if (isHostsProblems()){
					List hostsList = this.getHostsResults();
						if (hostsList != null){
						for (int i = 0; i < hostsList.size(); i++){
							ComputationResults comp = (ComputationResults)hostsList.get(i);
							multiCr.addMemeberResult(comp, true, true);
						}
					}
				}
				
				// Recompute the aggregated data
				compResults.updateData();
			}
			
			// The window is taken from the rebuilt data, so the properties and alerts report the
			// range that was actually evaluated.
			this.setStartTime(compResults.getStartTime());
			this.setEndTime(compResults.getEndTime());
			
			// Check if the events we look for happened
			if (monitoringRules != null && (!monitoringRules.isEmpty())){
				// getRulesResultsMap keeps only met rules, so any non-empty map gives rulesMet
				// true under OR. For example, rule A met and rule B not gives a map of {A} and
				// success false.
				rulesResultsMap = this.getRulesResultsMap(compResults);
				if (rulesResultsMap != null && (!rulesResultsMap.isEmpty())){
					success = !this.rulesMet(rulesResultsMap);
				}else{
					// No rules were met!
					success = true;
				}
			}
		}
		
		// Built after the times were updated so the result carries the rebuilt window.
		ComputationVerifierResult result = createComputationEmptyResult(userContext);
		result.setSuccess(success);
		result.setRulesResults(rulesResultsMap);
		return result;
	}
	
	/**
	 * Runs every rule against the given results and keeps only non-null results that report the
	 * rule as met, keyed by the result's type. Rules returning null are skipped, and iteration
	 * order over the HashMap is unspecified.
	 */
	protected HashMap getRulesResultsMap(ComputationResults compResults){
		HashMap rulesResultsMap = new HashMap();
		if (this.monitoringRules != null){
			ComputationMonitorRule rule = null;
			ComputationMonitorRuleResult ruleResult = null;
			for(Iterator it = this.monitoringRules.values().iterator(); it.hasNext();){
				rule = (ComputationMonitorRule)it.next();
				ruleResult = rule.getResult(compResults);
				if (ruleResult != null && ruleResult.isRuleMet()){
					rulesResultsMap.put(ruleResult.getType(), ruleResult);
				}
			}
		}
		return rulesResultsMap;
	}
	
	protected boolean rulesMet(HashMap rulesResultsMap){
		// Uses op 0, logical OR: true when any rule result in the map is met.
		return this.rulesMet(rulesResultsMap, 0);
	}
	
	/**
	* @param op - 0 means logical or, 1 means logical and
	**/
	protected boolean rulesMet(HashMap rulesResultsMap, int op){
		// A null map is false for both ops. An empty map gives false under OR and true under AND.
		// Any other op value, such as 2, skips every check and returns true.
		if (rulesResultsMap == null){
			return false;
		}
		
		ComputationMonitorRuleResult ruleResult;
		for(Iterator it = rulesResultsMap.values().iterator(); it.hasNext();){
			ruleResult = (ComputationMonitorRuleResult)it.next();
			if (op == 0 ){
				if (ruleResult.isRuleMet()){
					return true;
				}
			}else if (op == 1){
				if (!ruleResult.isRuleMet()){
					return false;
				}
			}
		}
		
		if (op == 0){
			return false;
		}
		return true;
	}
	
	public VerifierResult execute(UserContext userContext, boolean fireEvents) throws Exception {
		// Delegates with childrenFireEvents set to false.
		return execute(userContext, fireEvents, false);
	}
	
	/**
	 * Returns null when disabled, without registering process info. Otherwise process info is
	 * registered under the system user context and always removed in finally, even when execute
	 * throws.
	 */
	public VerifierResult execute(UserContext userContext, boolean fireEvents, boolean childrenFireEvents) throws Exception {
		if (!this.isEnabled()){
			return null;
		}
		
		VerifierResult result = null;
		try{
			addProcessInfo(SystemUserConext.getSystemUserContext(), this.status, "Executing computation monitor");
			result = execute(userContext);
			
			if (fireEvents){
				if (writeProperties ) {
					// Only failed results, those where a rule was met, are saved as dashboard
					// alerts; the event fires for every result when fireEvents is true.
					if (result.isFailure()){
						DashboardAlertsManager.getInstance().saveAlert(this, result);
					}
				}
				VerifierEvent event = new VerifierEvent(this, result);
				fireEvent(event);
			}
		}finally{
			removeProcessInfo();
		}
		
		return result;
	}
	
	/**
	 * Builds the placeholder values for mail tasks and saved alerts. It requires a non-null object
	 * type and id and non-null compResults, which are dereferenced below.
	 */
	public Properties getBaseProperties() {
		
		Properties prop = new Properties();

		String xplgObjectType = getXplgObjectType();
		prop.setProperty(ZALMERIO_OBJECT_TYPE_PROPERTY, xplgObjectType);

		String xplgObjectTypeDisplay = ZalmeRioObjectTypes.getTypeDisplayName(xplgObjectType);
		prop.setProperty(ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY, xplgObjectTypeDisplay);

		prop.setProperty(ZALMERIO_OBJECT_ID_PROPERTY, getXplgObjectId());
		String xplgObjectName = ZalmeRioObjectTypes.getName(getXplgObjectId(),
				getXplgObjectType());
		// An empty or missing name becomes Global for the id dashboardGlobalVerifier and N/A for
		// any other id.
		if (xplgObjectName == null || xplgObjectName.length() == 0) {
			if (getXplgObjectId().equals("dashboardGlobalVerifier")) {
				xplgObjectName = "Global";
			} else {
				xplgObjectName = "N/A";
			}
		}
		prop.setProperty(ZALMERIO_OBJECT_NAME_PROPERTY, xplgObjectName);

		// The pattern is read again here rather than taken from the static field, and it is stored
		// under [DateFormat] so createXpoAlertFromVerifierProp parses the times with the same
		// pattern.
		String dateFormatStr = Configuration.getInstance()
				.getPropertiesManager()
				.getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);

		String startStr;
		String endStr;
		// Zero gives N/A in the formatted entry, while the Long entry always holds the raw millis,
		// including 0.
		if (getStartTime() != 0) {
			startStr = sdf.format(new Date(getStartTime()));
			prop.setProperty(START_TIME_PROPERTY, startStr);
		} else {
			prop.setProperty(START_TIME_PROPERTY, "N/A");
		}
		prop.setProperty(START_TIME_LONG_PROPERTY,
				String.valueOf(getStartTime()));
		if (getEndTime() != 0) {
			endStr = sdf.format(new Date(getEndTime()));
			prop.setProperty(END_TIME_PROPERTY, endStr);
		} else {
			prop.setProperty(END_TIME_PROPERTY, "N/A");
		}
		prop.setProperty(END_TIME_LONG_PROPERTY, String.valueOf(getEndTime()));
		prop.setProperty(COMPUTATION_EXECUTION_ID_PROPERTY,
				getComputationExecutionId());
		prop.setProperty(COMPUTATION_SUB_EXECUTION_ID_PROPERTY, getId());

		// Execution time is the current time at this call, formatted with the same pattern.
		String executionTimeStr = sdf.format(new Date());
		prop.setProperty(EXECUTION_TIME_PROPERTY, executionTimeStr);

		prop.setProperty(DATE_FORMAT_PROPERTY, dateFormatStr);

		// Risk is the highest of the computation's max weight and each host's max weight. hostRisk
		// starts at -1, so with no hosts the computation risk is used. For example, a computation
		// at 3.0 with hosts at 5.0 and 2.0 gives 5.0.
		double computationRisk = getCompResults().getMaxWeight();
		double hostRisk = -1.0;
		List hostsList = getHostsResults();
		if (hostsList != null) {
			for (int i = 0; i < hostsList.size(); i++) {
				ComputationResults comp = (ComputationResults) hostsList.get(i);
				if (comp.getMaxWeight() > hostRisk) {
					hostRisk = comp.getMaxWeight();
				}
			}
		}		
		double risk = Math.max(computationRisk, hostRisk);
		// [Risk] stores the raw number, and [RiskText] stores the helper's formatted form of it.
		String formattedRisk = HealthViewModelHelper.getFormattedRisk(risk);
		prop.setProperty(RISK_PROPERTY, String.valueOf(risk));
		prop.setProperty(RISK_TEXT_PROPERTY, formattedRisk);

		// Comes from the mail task's event-summary setting; it is false when the first task is
		// missing or is not a mail task.
		XpoTask task = getFirstTask();
		if (task != null && task instanceof MailTask) {
			prop.setProperty(INCLUDE_TOP_PROBLEMS_PROPERTY,
					String.valueOf(((MailTask) task).isSendEventSummary()));
		} else {
			prop.setProperty(INCLUDE_TOP_PROBLEMS_PROPERTY, "false");
		}

		return prop;
	}

	
	/**
	 * Returns null unless the result is a ComputationVerifierResult whose source verifier has a
	 * MailTask first. Properties come from this verifier, and the mail task comes from the
	 * result's source. When the source is null, the plain properties are returned without a
	 * subject or URL.
	 */
	public TaskData createTaskData(VerifierResult result) {
		if (!(result instanceof ComputationVerifierResult ))
			return null;
		
		ComputationVerifierResult compResult = (ComputationVerifierResult)result;
		
		TaskData taskData = new TaskData();
		Properties prop = getBaseProperties();

		ComputationVerifier compVerifier = (ComputationVerifier)compResult.getSource();
		if (compVerifier != null) {

			// Setting email subject
			XpoTask tmp = compVerifier.getFirstTask();

			if (!(tmp instanceof MailTask))
				return null;

			MailTask mailTask = (MailTask) tmp;
			Properties alertMessages = DashboardAlertsManager.getInstance()
					.getAlertMessages();

			// The task's own subject wins; an empty one falls back to the subject entry in the
			// alert messages. Only these five tokens are replaced in the subject, and the values
			// are not encoded.
			String subject = mailTask.getSubject();
			if (subject == null || subject.length() == 0) {
				subject = alertMessages
						.getProperty("subject");
			}
			if (subject != null) {
				subject = ZalmerioUtil.replaceAll(subject,
						ZALMERIO_OBJECT_TYPE_PROPERTY,
						prop.getProperty(ZALMERIO_OBJECT_TYPE_PROPERTY));
				subject = ZalmerioUtil.replaceAll(subject,
						ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY,
						prop.getProperty(ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY));

				subject = ZalmerioUtil.replaceAll(subject,
						ZALMERIO_OBJECT_NAME_PROPERTY,
						prop.getProperty(ZALMERIO_OBJECT_NAME_PROPERTY));

				subject = ZalmerioUtil.replaceAll(subject, RISK_TEXT_PROPERTY, prop
						.getProperty(RISK_TEXT_PROPERTY));

				subject = ZalmerioUtil.replaceAll(subject, EXECUTION_TIME_PROPERTY,
						prop.getProperty(EXECUTION_TIME_PROPERTY));

				prop.setProperty("[Subject]", subject);
			}
			// The task body is sent through the URL as customBody. The separator depends on
			// whether the URL already has a query, so p?a=1 becomes p?a=1&customBody=... and p
			// becomes p?customBody=....
			String body = mailTask.getBody();
			String url = alertMessages
					.getProperty("url");
			if (url != null) {
				try {
					if (body != null && body.length() > 0) {
						String sep = "?";
						if (url.indexOf("?") != (-1))
							sep = "&";

						url = url + sep + "customBody="
								+ URLEncoder.encode(body, "UTF-8");
					}
					// Each token is replaced by its UTF-8 URL-encoded value. If any step throws,
					// for example because a property is null, the replacements made before it are
					// kept and that URL is still stored under [URL].
					url = ZalmerioUtil
							.replaceAll(url, ZALMERIO_OBJECT_TYPE_PROPERTY,
									URLEncoder.encode(prop
											.getProperty(ZALMERIO_OBJECT_TYPE_PROPERTY),
											"UTF-8"));
					url = ZalmerioUtil
							.replaceAll(
									url,
									ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY,
									URLEncoder
											.encode(
													prop
															.getProperty(ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY),
													"UTF-8"));
					url = ZalmerioUtil.replaceAll(url, ZALMERIO_OBJECT_ID_PROPERTY,
							URLEncoder.encode(prop
									.getProperty(ZALMERIO_OBJECT_ID_PROPERTY),
									"UTF-8"));
					url = ZalmerioUtil.replaceAll(url,
							ZALMERIO_OBJECT_NAME_PROPERTY, URLEncoder.encode(prop
									.getProperty(ZALMERIO_OBJECT_NAME_PROPERTY),
									"UTF-8"));
					url = ZalmerioUtil.replaceAll(url, START_TIME_PROPERTY,
							URLEncoder.encode(String.valueOf(prop
									.getProperty(START_TIME_PROPERTY)), "UTF-8"));
					url = ZalmerioUtil.replaceAll(url, START_TIME_LONG_PROPERTY,
							URLEncoder.encode(String.valueOf(prop
									.getProperty(START_TIME_LONG_PROPERTY)),
									"UTF-8"));
					url = ZalmerioUtil.replaceAll(url, END_TIME_PROPERTY,
							URLEncoder.encode(String.valueOf(prop
									.getProperty(END_TIME_PROPERTY)), "UTF-8"));
					url = ZalmerioUtil.replaceAll(url, END_TIME_LONG_PROPERTY,
							URLEncoder.encode(String.valueOf(prop
									.getProperty(END_TIME_LONG_PROPERTY)),
									"UTF-8"));
					url = ZalmerioUtil.replaceAll(url,
							COMPUTATION_EXECUTION_ID_PROPERTY, URLEncoder.encode(
									prop.getProperty(COMPUTATION_EXECUTION_ID_PROPERTY), "UTF-8"));
					url = ZalmerioUtil.replaceAll(url,
							COMPUTATION_SUB_EXECUTION_ID_PROPERTY, URLEncoder.encode(
									prop.getProperty(COMPUTATION_SUB_EXECUTION_ID_PROPERTY), "UTF-8"));
					url = ZalmerioUtil
							.replaceAll(url, EXECUTION_TIME_PROPERTY,
									URLEncoder.encode(prop
											.getProperty(EXECUTION_TIME_PROPERTY),"UTF-8"));
					url = ZalmerioUtil
							.replaceAll(url, INCLUDE_TOP_PROBLEMS_PROPERTY,
									URLEncoder.encode(prop
											.getProperty(INCLUDE_TOP_PROBLEMS_PROPERTY),"UTF-8"));
				} catch (Exception exc) {
					
				}
				prop.setProperty("[URL]", url);
			}
		}
		
		taskData.setTaskDataProperties(prop);
		return taskData;
	}
		
	public void update(Verifier verifier) {
		
	}     
	
	/**
	 * The object type and id are preferred, so type log and id 7 give log-7. The external source
	 * pair is used only as a fallback, and null is returned when neither pair is complete.
	 */
	public String getKey(){
		if (this.getXplgObjectType() != null && getXplgObjectId() != null){
			return getXplgObjectType() + "-" + getXplgObjectId();
		}else if (isExternal()){
			if (getSourceType() != null && getSourceId() != null){
				return getSourceType() + "-" + getSourceId();
			}
		}
		return null;
	}
	
	/**
	 * Rules whose configuration is null are left out of MonitoringRules. The source attributes are
	 * written only when sourceId is non-null.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		Element rulesElem = doc.createElement(MONITORING_RULES_TAG);
		Iterator it = monitoringRules.values().iterator();
		ComputationMonitorRule rule;
		Element e = null;
		while (it.hasNext()) {
			rule = (ComputationMonitorRule) it.next();
			e = rule.getConfiguration(doc);
			if (e != null) {
				rulesElem.appendChild(e);
			}
		}
		
		elem.setAttribute(ENABLED_ATT, String.valueOf(this.isEnabled()));
		elem.setAttribute(EXTERNAL_ATT, String.valueOf(this.isExternal()));
		if (getSourceId() != null){
			elem.setAttribute(SOURCE_ID_ATT, getSourceId());
			elem.setAttribute(SOURCE_TYPE_ATT, getSourceType());
		}
		
		elem.setAttribute(LOGS_PROBLEMS_ATT, String.valueOf(this.isLogsProblems()));
		elem.setAttribute(HOSTS_PROBLEMS_ATT, String.valueOf(this.isHostsProblems()));
		
		elem.appendChild(rulesElem);

		return elem;
	}

	/**
	 * Each rule is created from its classKey, configured, then added, so a later rule of the same
	 * type replaces an earlier one. Loaded rules are added to the existing map without clearing
	 * it. Missing flags default to enabled true, external false, logsProblems true and
	 * hostsProblems false.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		Element rulesElem = XMLUtil.getElementByTagName(elem,	MONITORING_RULES_TAG);
		if (rulesElem != null) {
			// Loading the list of rules
			List list = XMLUtil.getChildsElementsByTagName(rulesElem, "MonitoringRule");
			Element e = null;
			ComputationMonitorRule rule;
			String clsKey;
			for (int i = 0; list != null && i < list.size(); i++) {
				e = (Element) list.get(i);
				clsKey = XMLUtil.getAttribute(e, "classKey", null);
				if (clsKey != null){
					rule = (ComputationMonitorRule)Configurator.createInstance(clsKey);
					if (rule != null){
						rule.setConfiguration(e);
						this.addRule(rule);
					}
				}
			}
		}
		
		this.setEnabled(XMLUtil.getAttribute(elem, ENABLED_ATT, true));
		
		this.setExternal(XMLUtil.getAttribute(elem, EXTERNAL_ATT, false));
		this.setSourceId(XMLUtil.getAttribute(elem, SOURCE_ID_ATT, ""));
		this.setSourceType(XMLUtil.getAttribute(elem, SOURCE_TYPE_ATT, ""));
		this.setLogsProblems(XMLUtil.getAttribute(elem, LOGS_PROBLEMS_ATT, true));
		this.setHostsProblems(XMLUtil.getAttribute(elem, HOSTS_PROBLEMS_ATT, false));
	}
	
	/**
	 * Returns null for a null or missing file and on read failure; the stream is closed in
	 * finally. The alert type is always 0, and the times are parsed with the file's own
	 * [DateFormat] or, failing that, the static pattern.
	 */
	public static XpoAlert createXpoAlertFromVerifierProp(File f) {
		if (f != null && f.exists()) {
			FileInputStream fis = null;
			Properties prop = new Properties();
			try {
				fis = new FileInputStream(f);
				prop.load(fis);

				int alertType = 0;
				String objType = prop
						.getProperty(ComputationVerifier.ZALMERIO_OBJECT_TYPE_PROPERTY);
				String objId = prop
						.getProperty(ComputationVerifier.ZALMERIO_OBJECT_ID_PROPERTY);
				String objName = prop
						.getProperty(ComputationVerifier.ZALMERIO_OBJECT_NAME_PROPERTY);
				String startStr = prop
						.getProperty(ComputationVerifier.START_TIME_PROPERTY);
				String endStr = prop
						.getProperty(ComputationVerifier.END_TIME_PROPERTY);

				String execStr = prop
						.getProperty(ComputationVerifier.EXECUTION_TIME_PROPERTY);

				String dfStr = prop
						.getProperty(ComputationVerifier.DATE_FORMAT_PROPERTY);
				if (dfStr == null || dfStr.length() == 0) {
					dfStr = ComputationVerifier.dateFormatStr;
				}
				SimpleDateFormat sdf = new SimpleDateFormat(dfStr);

				Date startTime = null;
				if (startStr != null && startStr.length() > 0) {
					try {
						startTime = sdf.parse(startStr);
					} catch (ParseException e) {

					}
				}
				// A missing or unparseable time becomes 0; under the default pattern an N/A
				// written by getBaseProperties comes back as 0.
				long start = (startTime != null) ? startTime.getTime() : 0;

				Date endTime = null;
				if (endStr != null && endStr.length() > 0) {
					try {
						endTime = sdf.parse(endStr);
					} catch (ParseException e) {

					}
				}
				long end = (endTime != null) ? endTime.getTime() : 0;

				Date execTime = null;
				if (execStr != null && execStr.length() > 0) {
					try {
						execTime = sdf.parse(execStr);
					} catch (ParseException e) {

					}
				}
				long exec = (execTime != null) ? execTime.getTime() : 0;

				String message = prop
						.getProperty(ComputationVerifier.MESSAGE_PROPERTY);

				return new DashboardMonitorAlert(alertType, exec, message, objType,
						objId, objName, start, end);
			} catch (IOException e) {
				log.error("Failed to load verifier execution properties file " + f.getName(), e);
				return null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {

					}
				}
			}
		}
		return null;
	}
		
	public String getXplgObjectId() {
		return xplgObjectId;
	}
	
	public void setXplgObjectId(String xplgObjectId) {
		this.xplgObjectId = xplgObjectId;
	}

	public String getXplgObjectType() {
		return xplgObjectType;
	}
	
	public void setXplgObjectType(String xplgObjectType) {
		this.xplgObjectType = xplgObjectType;
	}
	
	public ComputationResults getCompResults() {
		return compResults;
	}

	public void setCompResults(ComputationResults compResults) {
		this.compResults = compResults;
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
	
	public String getShortSummary(){
		// Returns N/A when the verifier has no tasks.
		XpoTask task = getFirstTask();
		if (task == null){
			return "N/A";
		}
		return task.getShortSummary();
	}
	
	public String getLongSummary(){
		XpoTask task = getFirstTask();
		if (task == null){
			return "N/A";
		}
		// The severity suffix is added only when getSeverity finds a name for the threshold rule.
		String result = task.getLongSummary();
		String severity = getSeverity();
		if (severity != null){
			result += ", send alerts for " + severity + " severity problems";
		}
		return result;
	}
	
	/**
	 * Looks up the rule of type DefaultThreshold and casts it to DefaultThresholdRule to map its
	 * threshold to a risk name; null, as when no such rule or name exists, means alerts for all
	 * events.
	 */
	public String getSeverity(){
		if (monitoringRules.size() > 0){
			ComputationMonitorRule rule = getRuleByType("DefaultThreshold");
			if (rule != null){
				int threshold = ((DefaultThresholdRule)rule).getThreshold();
				String name = HealthViewRiskModel.getInstance().getRiskName(threshold);
				if (name != null){
					return name;
				}
			}
		}
		
		return null;//null means all events
	}
	
	/**
	 * Returns the first value the tasks map yields, or null when there are none.
	 */
	public XpoTask getFirstTask(){
		if (getTasks().values().size() > 0){
			return getTasks().values().iterator().next();
		}
		
		return null;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isExternal() {
		return external;
	}
	
	public void setExternal(boolean external) {
		this.external = external;
	}

	public String getSourceId() {
		return sourceId;
	}
	
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceType() {
		return sourceType;
	}
	
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	
	public String getComputationExecutionId() {
		return computationExecutionId;
	}
	
	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}
	
	/**
	 * A new rule map is built so that adding or removing rules on the clone leaves the original's
	 * map alone, though the rule objects themselves are shared. Any exception is swallowed, and
	 * null is returned.
	 */
	public Object clone(){		
		ComputationVerifier result = null;
		try{
			result = (ComputationVerifier)super.clone();
			result.monitoringRules = new HashMap();
			
			Iterator it = this.monitoringRules.values().iterator();
			ComputationMonitorRule rule = null;
			while(it.hasNext()){
				rule = (ComputationMonitorRule)it.next();
				result.addRule(rule);
			}
		}catch(Exception e){
			
		}
		
		return result;
	}
	
	public List getHostsResults() {
		return hostsResults;
	}

	public void setHostsResults(List hostsResults) {
		this.hostsResults = hostsResults;
	}

	public boolean isLogsProblems() {
		return logsProblems;
	}

	public void setLogsProblems(boolean logsProblems) {
		this.logsProblems = logsProblems;
	}

	public boolean isHostsProblems() {
		return hostsProblems;
	}

	public void setHostsProblems(boolean hostsProblems) {
		this.hostsProblems = hostsProblems;
	}
}
