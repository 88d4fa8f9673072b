/*
 * Translates between the middleware's Alert objects and the automation engine's XpoTask objects,
 * in both directions, and offers list, save and recipient-lookup operations built on that
 * translation. listAlerts pulls tasks from the XpoTaskManager singleton and maps each through
 * convertModel, while saveAlert maps the other way through convertToCoreModel before handing the
 * task to the same manager. Each of the six alert kinds has a private mapper per direction, and
 * all of them share updateBasicInfo or updatedBasicCoreInfo for id, name, description and enabled
 * state. Email recipients are a semicolon-separated string on the task side and a list on the
 * alert side, joined by buildToAddress and split by convertToAddress.
 */
package zalmerio.middleware.bl.manager.administration.alerts;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.automation.tasks.jms.JMSTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.automation.tasks.plugins.PluginTask;
import zalmerio.eye.automation.tasks.restapi.RestApiTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.core.pojo.Email;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.BatchAlert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.EmailAlert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.JMSAlert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.RestAlert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.RestParam;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.SNMPAlert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.TrapVariable;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.enums.BatchExportOptions;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.enums.TrapType;

public class AlertsHandler extends ModelHandler {

	/**
	 * Used only when a plugin task's stored user data cannot be parsed.
	 */
	private static final Logger log = Logger.getLogger(AlertsHandler.class);

	public AlertsHandler() {
		super();
	}

	/**
	 * Builds a one-field JSON object holding just the type and lets Jackson read it as an Alert,
	 * so which concrete alert comes back depends on Alert's own Jackson mapping. Any exception
	 * from the mapper, such as an unrecognised type, is rethrown as a MiddlewareException whose
	 * message names the type.
	 */
	public Alert getAlertByType(String type) throws Exception {
		Alert result;
		try {
			ObjectMapper mapper = new ObjectMapper();
			JSONObject json = new JSONObject();
			// json-simple escapes the value when serialising, so a type containing quotes still
			// yields valid JSON for the mapper.
			json.put("type", type);
			String jsonStr = json.toJSONString();
			result = mapper.readValue(jsonStr, Alert.class);
		} catch (Exception e) {
			throw new MiddlewareException("Invalid task type " + type);
		}
		return result;
	}

	public List<Alert> listAlerts(UserContext userContext, String filterType, boolean detailed) {
		XpoTaskManager taskMngr = XpoTaskManager.getInstance();
		List<Alert> alerts = new ArrayList<Alert>();
		// Stays null when filterType is null or empty, and that null is passed to the manager as
		// is.
		TaskFilter filter = null;
		if (filterType != null && filterType.length() > 0) {
			filter = new TaskFilter() {
				@Override
				public boolean isAccepted(XpoTask task) {
					// Case-insensitive, so a filterType of "EMAIL" accepts tasks whose type is
					// "email".
					if (filterType.equalsIgnoreCase(task.getType())) {
						return true;
					}
					return false;
				}
			};
		}
		List<XpoTask> xpoTasks = taskMngr.getXpoTasksByFilter(filter, userContext);
		for (XpoTask xpoTask : xpoTasks) {
			// Tasks of kinds convertModel does not handle come back as bare Alert objects instead
			// of being skipped, so the list has one entry per task returned.
			alerts.add(convertModel(xpoTask, detailed));
		}
		return alerts;
	}

	/**
	 * Returns the caller's alert object unchanged, not one rebuilt from the stored task.
	 * convertToCoreModel returns null for an alert that matches none of its six subclasses, for
	 * example a bare Alert, and that case ends in the exception below.
	 */
	public Alert saveAlert(UserContext userContext, Alert alert) throws Exception {
		XpoTask task = convertToCoreModel(alert, false);
		if (task != null) {
			XpoTaskManager taskMngr = XpoTaskManager.getInstance();
			taskMngr.addXpoTask(task, userContext);
		} else {
			throw new Exception("Given task structure could not be saved");
		}
		return alert;
	}

	/**
	 * Gathers recipients from the mail tasks of every verifier. Each recipient string is split on
	 * ';' and trimmed, and the HashSet drops duplicates, so "a@x; b@x" in one task plus "b@x" in
	 * another yields a@x and b@x once each. String.split drops trailing empty pieces, so "a@x;"
	 * adds only "a@x", but "a@x;;b@x" also adds an empty string.
	 */
	public List<Email> getAllEmailsAddresses(UserContext userContext) throws IOException {
		HashSet<String> emails = new HashSet<String>();
		Verifier[] verifiers = VerifierManager.getInstance().getAllVerifiers();
		for (Verifier verifier : verifiers) {
			Map<String, XpoTask> tasks = verifier.getTasks();
			for (Map.Entry<String, XpoTask> entry : tasks.entrySet()) {
				if (entry.getValue() instanceof MailTask) {
					MailTask mailTask = (MailTask) entry.getValue();
					String to = mailTask.getToId();
					if (to != null) {
						String[] ids = to.split(";");
						for (String id : ids) {
							id= id.trim();
							emails.add(id);
						}
					}
				}
			}
		}
		// Sorting uses natural String order, which is case-sensitive, so uppercase addresses sort
		// before lowercase ones.
		String[] arr = emails.toArray(new String[emails.size()]);
		if (arr.length > 1) {
			Arrays.sort(arr);
		}
		List<Email> result = new ArrayList<Email>();
		for (String email : arr) {
			result.add(new Email(email));
		}
		return result;
	}

	/**
	 * Picks the mapper by the alert's runtime subclass and returns null when none matches;
	 * saveAlert relies on that null.
	 */
	public XpoTask convertToCoreModel(Alert alert, boolean detailed) {
		XpoTask result = null;
		if (alert instanceof SNMPAlert) {
			result = getCoreSNMPAlert((SNMPAlert) alert);
		} else if (alert instanceof JMSAlert) {
			result = getCoreJMSAlert((JMSAlert) alert);
		} else if (alert instanceof BatchAlert) {
			result = getCoreBatchAlert((BatchAlert) alert);
		} else if (alert instanceof RestAlert) {
			result = getCoreRestAlert((RestAlert) alert);
		} else if (alert instanceof EmailAlert) {
			result = getCoreEmailAlert((EmailAlert) alert);
		} else if (alert instanceof PluginAlert) {
			result = getCorePluginAlert((PluginAlert) alert);
		}
		return result;
	}

	/**
	 * RestApiTask is tested first, then the other task kinds. An unmatched task yields a new bare
	 * Alert, so this method never returns null.
	 */
	public Alert convertModel(XpoTask xpoTask, boolean detailed) {
		Alert result = null;

		if (xpoTask instanceof RestApiTask) {
			result = getRestAlert((RestApiTask) xpoTask);
		} else if (xpoTask instanceof SNMPTask) {
			result = getSNMPAlert((SNMPTask) xpoTask);
		} else if (xpoTask instanceof JMSTask) {
			result = getJMSAlert((JMSTask) xpoTask);
		} else if (xpoTask instanceof ExeTask) {
			result = getBatchAlert((ExeTask) xpoTask);
		} else if (xpoTask instanceof MailTask) {
			result = getEmailAlert((MailTask) xpoTask);
		} else if (xpoTask instanceof PluginTask) {
			result = getPluginAlert((PluginTask) xpoTask);
		}
		if (result == null) {
			result = new Alert();
		}
		return result;
	}

	/**
	 * The to string is split into a list without trimming. The core transformData flag becomes
	 * attachDataFormat, and the data format is copied only when that flag is set.
	 */
	private EmailAlert getEmailAlert(MailTask xpoTask) {
		EmailAlert result = new EmailAlert();
		updateBasicInfo(result, xpoTask);
		result.setTo(convertToAddress(xpoTask.getToId()));
		result.setFrom(xpoTask.getFromId());
		result.setSubject(xpoTask.getSubject());
		result.setBody(xpoTask.getBody());
		result.setSendEventSummary(xpoTask.isSendEventSummary());
		result.setAttachDashboard(xpoTask.isAttachDashboard());
		result.setAttachDataFormat(xpoTask.isTransformData());
		if (result.isAttachDataFormat()) {
			result.setDataFormat(xpoTask.getDataFormat());
		}
		result.setUrl(xpoTask.getUrl());
		result.setAttachFileAsZip(xpoTask.isAttachFileAsZip());
		result.setAppId(xpoTask.getAppId());
		result.setViewId(xpoTask.getViewId());
		return result;
	}

	private MailTask getCoreEmailAlert(EmailAlert alert) {
		MailTask result = new MailTask();
		updatedBasicCoreInfo(result, alert);
		result.setToId(buildToAddress(alert.getTo()));
		result.setFromId(alert.getFrom());
		result.setSubject(alert.getSubject());
		result.setBody(alert.getBody());
		result.setSendEventSummary(alert.isSendEventSummary());
		// Dashboard attachment, view id and app id are copied only when the dashboard is attached;
		// otherwise the new MailTask keeps whatever values it was created with.
		if (alert.isAttachDashboard()) {
			result.setAttachDashboard(alert.isAttachDashboard());
			result.setViewId(alert.getViewId());
			result.setAppId(alert.getAppId());
		}
		// Mirrors getEmailAlert: the data format is stored only when attachDataFormat is set,
		// otherwise it is cleared to null.
		result.setDataFormat(alert.isAttachDataFormat() ? alert.getDataFormat() : null);
		result.setUrl(alert.getUrl());
		result.setAttachFileAsZip(alert.isAttachFileAsZip());
		return result;
	}

	private BatchAlert getBatchAlert(ExeTask xpoTask) {
		BatchAlert result = new BatchAlert();
		updateBasicInfo(result, xpoTask);
		result.setPath(xpoTask.getExePath());
		result.setArguments(xpoTask.getExeArgs());
		result.setEnvVars(xpoTask.getExeEnvp());
		result.setWorkingDir(xpoTask.getExeDir());
		result.setOutTargetFile(xpoTask.getExeOutputTargetFile());
		result.setAddParams(xpoTask.isAddOptionalParams());
		result.setExportFilePath(xpoTask.getExportPath());
		// A null or empty export type leaves exportData and exportOption at the BatchAlert's
		// initial values.
		if (xpoTask.getExportType() != null && xpoTask.getExportType().length() > 0) {
			result.setExportData(true);
			// The stored type is uppercased before comparison, so "custom" also selects CUSTOM.
			// Only CUSTOM carries the export format across as the file structure.
			if (xpoTask.getExportType().toUpperCase().equals(BatchExportOptions.CUSTOM.toString())) {
				result.setExportFileStructure(xpoTask.getExportFormat());
				result.setExportOption(BatchExportOptions.CUSTOM);
			} else {
				// Values other than CSV, XML, TAB or CUSTOM come back as null here while
				// exportData is still true.
				result.setExportOption(getExportOptionFromString(xpoTask.getExportType()));
			}
		}
		return result;
	}

	private ExeTask getCoreBatchAlert(BatchAlert alert) {
		ExeTask result = new ExeTask();
		updatedBasicCoreInfo(result, alert);
		result.setExePath(alert.getPath());
		result.setExeArgs(alert.getArguments());
		result.setExeEnvp(alert.getEnvVars());
		result.setExeDir(alert.getWorkingDir());
		result.setExeOutputTargetFile(alert.getOutTargetFile());
		result.setAddOptionalParams(alert.isAddParams());
		// The custom file structure is written only for CUSTOM; for other options the task's
		// export format is left untouched.
		if (alert.getExportOption() != null && alert.getExportOption().equals(BatchExportOptions.CUSTOM)) {
			result.setExportFormat(alert.getExportFileStructure());
		}
		// Stores the enum's string form, which getBatchAlert later matches case-insensitively to
		// restore the option.
		result.setExportType(alert.getExportOption() == null ? null : alert.getExportOption().toString());
		result.setExportPath(alert.getExportFilePath());
		return result;
	}

	private JMSAlert getJMSAlert(JMSTask xpoTask) {
		JMSAlert result = new JMSAlert();
		updateBasicInfo(result, xpoTask);
		result.setAccountId(xpoTask.getJmsAccountId());
		result.setMessage(xpoTask.getJmsMsgStr());
		result.setTopicName(xpoTask.getTopicName());
		result.setQueueName(xpoTask.getQueueName());
		return result;
	}

	private JMSTask getCoreJMSAlert(JMSAlert alert) {
		JMSTask result = new JMSTask();
		updatedBasicCoreInfo(result, alert);
		result.setJmsAccountId(alert.getAccountId());
		result.setJmsMsgStr(alert.getMessage());
		result.setTopicName(alert.getTopicName());
		result.setQueueName(alert.getQueueName());
		return result;
	}

	private SNMPAlert getSNMPAlert(SNMPTask xpoTask) {
		SNMPAlert result = new SNMPAlert();
		updateBasicInfo(result, xpoTask);
		result.setAccountId(xpoTask.getSnmpAccountId());
		result.setTrapOID(xpoTask.getSnmpOid());
		result.setCommunity(xpoTask.getSnmpCommunity());
		result.setTrapVariable(convertSNMPVarsObjects(xpoTask.getSnmpTaskVariables()));
		return result;
	}

	private SNMPTask getCoreSNMPAlert(SNMPAlert alert) {
		SNMPTask result = new SNMPTask();
		updatedBasicCoreInfo(result, alert);
		result.setSnmpAccountId(alert.getAccountId());
		result.setSnmpOid(alert.getTrapOID());
		result.setSnmpCommunity(alert.getCommunity());
		// A null variable list becomes an empty array rather than null.
		result.setSnmpTaskVariables(convertCoreSNMPVarsObjects(alert.getTrapVariable()));
		return result;
	}

	private SNMPTaskVariable[] convertCoreSNMPVarsObjects(List<TrapVariable> variables) {
		List<SNMPTaskVariable> result = new ArrayList<SNMPTaskVariable>();
		if (variables != null) {
			for (TrapVariable variable : variables) {
				SNMPTaskVariable coreVar = new SNMPTaskVariable();
				coreVar.setName(variable.getName());
				coreVar.setDescription(variable.getDescription());
				coreVar.setOid(variable.getOid());
				// The trap type is stored as its enum string, or null when absent, which
				// convertSNMPVarsObjects reads back through TrapType.valueOf.
				coreVar.setType(variable.getTrapType() == null ? null : variable.getTrapType().toString());
				coreVar.setMessage(variable.getMessage());
				result.add(coreVar);
			}
		}
		return result.toArray(new SNMPTaskVariable[result.size()]);
	}

	/**
	 * Returns TrapVariable objects in a List of Object, in input order; a null array gives an
	 * empty list.
	 */
	public List<Object> convertSNMPVarsObjects(SNMPTaskVariable[] snmpTaskVariables) {
		List<Object> result = new ArrayList<Object>();
		if (snmpTaskVariables != null) {
			for (SNMPTaskVariable variable : snmpTaskVariables) {
				TrapVariable trapVar = new TrapVariable();
				trapVar.setName(variable.getName());
				trapVar.setDescription(variable.getDescription());
				trapVar.setOid(variable.getOid());
				// A missing type, or the literal string "null" in any case, becomes no trap type.
				// Any other value must exactly match a TrapType constant name, since Enum.valueOf
				// is case-sensitive and throws IllegalArgumentException otherwise.
				trapVar.setTrapType(variable.getType() == null || variable.getType().toString().equalsIgnoreCase("null") ? null : TrapType.valueOf(variable.getType()));
				trapVar.setMessage(variable.getMessage());
				result.add(trapVar);
			}
		}
		return result;
	}

	private Alert getRestAlert(RestApiTask xpoTask) {
		RestAlert result = new RestAlert();
		updateBasicInfo(result, xpoTask);
		result.setUrl(xpoTask.getUrl());
		result.setMethod(xpoTask.getMethod());
		// Query parameters and headers use the same key-value conversion, keeping their order.
		result.setParameters(convertParams(xpoTask.getParams()));
		result.setHeaders(convertParams(xpoTask.getHeaders()));
		result.setJson(xpoTask.getJson());
		return result;
	}

	private RestApiTask getCoreRestAlert(RestAlert alert) {
		RestApiTask result = new RestApiTask();
		updatedBasicCoreInfo(result, alert);
		result.setUrl(alert.getUrl());
		result.setMethod(alert.getMethod());
		result.setParams(convertToCoreParams(alert.getParameters()));
		result.setHeaders(convertToCoreParams(alert.getHeaders()));
		result.setJson(alert.getJson());
		return result;
	}

	private PluginAlert getPluginAlert(PluginTask xpoTask) {
		PluginAlert result = new PluginAlert();
		updateBasicInfo(result, xpoTask);
		result.setPluginId(xpoTask.getPluginKey());
		result.setSubpartId(xpoTask.getPluginSubpart());
		result.setAccountId(xpoTask.getAccountId());
		result.setContent(xpoTask.getContent());
		result.setSearchUrl(xpoTask.getSearchUrl());
		String userDataStr = xpoTask.getUserDataJSON();
		// The display name comes from the PluginManager metadata for this plugin key and subpart
		// pair; when no metadata is found, displayType stays unset.
		PluginKey pluginKey = new PluginKey(xpoTask.getPluginKey(), xpoTask.getPluginSubpart());
		if (pluginKey != null) {
			PluginSubpartMetadata metadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey);
			if (metadata != null) {
				result.setDisplayType(metadata.getDisplayName());
			}
		}
		// Starts as an empty JSON object, so a null or empty stored string still gives the alert
		// an empty user-data object.
		JSONObject userData = new JSONObject();
		try {
			if (userDataStr != null && !userDataStr.isEmpty()) {
				userData = (JSONObject) new JSONParser().parse(userDataStr);
			}
			result.setUserData(userData);
		} catch (ParseException e) {
			// On a parse error, setUserData is skipped, so the alert keeps the user data it was
			// created with; only the log records the failure.
			log.error("could not parse plugin user data from core plugin (id: " + xpoTask.getId() + ")", e);
		}
		return result;
	}

	private PluginTask getCorePluginAlert(PluginAlert alert) {
		PluginTask result = new PluginTask();
		updatedBasicCoreInfo(result, alert);
		result.setPluginKey(alert.getPluginId());
		result.setPluginSubpart(alert.getSubpartId());
		// Requires getUserData to be non-null, since it is serialised with toJSONString.
		result.setUserDataJSON(alert.getUserData().toJSONString());
		result.setContent(alert.getContent());
		result.setAccountId(alert.getAccountId());
		result.setSearchUrl(alert.getSearchUrl());
		return result;
	}

	/**
	 * A null array gives an empty list; the order of entries is kept.
	 */
	private List<RestApiTask.KeyValuePair> convertToCoreParams(RestParam[] restParams) {
		List<RestApiTask.KeyValuePair> result = new ArrayList<RestApiTask.KeyValuePair>();
		if (restParams != null) {
			for (RestParam param : restParams) {
				RestApiTask.KeyValuePair pair = new RestApiTask.KeyValuePair(param.getKey(), param.getValue());
				result.add(pair);
			}
		}
		return result;
	}

	private List<Object> convertParams(List<RestApiTask.KeyValuePair> list) {
		List<Object> result = new ArrayList<Object>();
		if (list != null) {
			for (RestApiTask.KeyValuePair pair : list) {
				result.add(new RestParam(pair.getKey(), pair.getValue()));
			}
		}
		return result;
	}

	/**
	 * Common fields for every task-to-alert mapper; enabled is read from the task's isEnabled.
	 */
	private void updateBasicInfo(Alert alert, XpoTask task) {
		alert.setId(task.getId());
		alert.setName(task.getName());
		alert.setDescription(task.getDescription());
		alert.setEnabled(task.isEnabled());
	}

	/**
	 * The reverse direction does not set an enabled flag but a numeric state produced by
	 * convertState.
	 */
	private void updatedBasicCoreInfo(XpoTask task, Alert alert) {
		task.setId(alert.getId());
		task.setName(alert.getName());
		task.setDescription(alert.getDescription());
		task.setState(convertState(alert.isEnabled()));
	}

	/**
	 * Maps enabled to state 1 and disabled to state 2.
	 */
	private int convertState(boolean enabled) {
		return enabled ? 1 : 2;
	}

	/**
	 * Case-insensitive match against the string form of each of the four options; anything else,
	 * including an empty string, yields null.
	 */
	private BatchExportOptions getExportOptionFromString(String exportType) {
		BatchExportOptions result = null;
		if (exportType.equalsIgnoreCase(BatchExportOptions.CSV.toString())) {
			result = BatchExportOptions.CSV;
		} else if (exportType.equalsIgnoreCase(BatchExportOptions.XML.toString())) {
			result = BatchExportOptions.XML;
		} else if (exportType.equalsIgnoreCase(BatchExportOptions.TAB.toString())) {
			result = BatchExportOptions.TAB;
		} else if (exportType.equalsIgnoreCase(BatchExportOptions.CUSTOM.toString())) {
			result = BatchExportOptions.CUSTOM;
		}
		return result;
	}

	/**
	 * Splits on ';' without trimming, so "a@x; b@x" gives "a@x" and " b@x". Trailing empty pieces
	 * are dropped by split, and null gives an empty list.
	 */
	public List<String> convertToAddress(String to) {
		ArrayList<String> list = new ArrayList<String>();
		if (to != null) {
			String[] result = to.split(";");
			for (String str : result) {
				list.add(str);
			}
		}
		return list;
	}

	/**
	 * Only for an alert whose type equals "email" exactly, which is then cast to EmailAlert. The
	 * name ends up as the subject, or the joined recipient string when the subject is null or
	 * empty.
	 */
	public void updateExtraParams(Alert result) {
		// update subject and name for email alert
		if (result.getType().equals("email")) {
			EmailAlert emailAlert = (EmailAlert) result;
			result.setName(buildToAddress(emailAlert.getTo()));
			result.setName((emailAlert.getSubject() == null || emailAlert.getSubject().length() == 0) ? buildToAddress(emailAlert.getTo()) : emailAlert.getSubject());
		}
	}

	/**
	 * With more than one address, each one gets a trailing ';', so ["a@x","b@x"] becomes
	 * "a@x;b@x;". A single address is written alone, and null or empty gives "". convertToAddress
	 * splits "a@x;b@x;" back into the same two entries, because split drops the trailing empty
	 * piece.
	 */
	public String buildToAddress(List<String> to) {
		StringBuilder sb = new StringBuilder();
		if (to != null) {
			for (String str : to) {
				if (to.size() > 1) {
					sb.append(str + ";");
				} else {
					sb.append(str);
				}
			}
		}
		return sb.toString();
	}
}
