/*
 * Turns HTTP form parameters into scheduled automation task objects of many kinds, validates them
 * into an ErrorModel, and maintains the files that log-sync tasks keep on disk. Most create
 * methods follow one pattern: read parameters whose names carry an optional "suffix", add an error
 * for each missing or invalid field, and return null if the model holds any error. Otherwise they
 * reuse the task already registered in XpoTaskManager when the request is global and names a task
 * id, or build a new one, then copy the values onto it. saveTask picks a create method by
 * taskType, attaches a scheduled operation and an optional assigned node, registers the task and
 * writes an audit record. deleteSyncLogsOldFiles prunes old files in each log-sync node repository
 * and drops "fullscan" markers, and the write methods place other marker files in a sync task's
 * cache directory.
 */
package zalmerio.eye.automation.tasks;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilderWrapper;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.alertshandler.AlertsHandlerTask;
import zalmerio.eye.automation.tasks.cloud.CloudAccountTask;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.automation.tasks.jms.JMSTask;
import zalmerio.eye.automation.tasks.logcollection.LogCollectionTask;
import zalmerio.eye.automation.tasks.logic.session.SessionResultTask;
import zalmerio.eye.automation.tasks.logssync.LogsRespositoryScanConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskFilter;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.automation.tasks.plugins.PluginTask;
import zalmerio.eye.automation.tasks.restapi.RestApiTask;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanFileFilter;
import zalmerio.eye.automation.tasks.scan.ScanTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;
import zalmerio.eye.automation.tasks.support.SiteStatisticsReportTask;
import zalmerio.eye.automation.tasks.url.URLTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.admin.builders.LogCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.MailAccountFilter;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.system.alerts.SystemAlertsHandlerFactory;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;

/**
 * Only static methods; the logger is the one piece of class state, so concurrent requests share
 * nothing here beyond the singletons they call.
 */
public class XpoTaskHelper {

	/**
	 * Shared logger for JSON parse failures and marker-file errors in the sync-logs helpers below.
	 */
	public static final Logger log = Logger.getLogger(XpoTaskHelper.class);

	/**
	 * Passes a null mapping, so the name and recipient are read from the default "name"+suffix and
	 * "to"+suffix parameters.
	 */
	public static MailTask createMailTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId) {
		return createMailTask(request, errModel, generateTaskId, null);
	}

	/**
	 * Works in two modes. With fullTask=true, sender and recipient are existing address book
	 * accounts picked by id. Otherwise they are typed addresses that are matched against stored
	 * mail accounts, or created as new accounts. parameterNamesMapping can replace the parameter
	 * names used for "name" and "to".
	 */
	public static MailTask createMailTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId, Properties parameterNamesMapping) {

		UserContext userContext = UserEnvironment.getUserContext(request);

		// Starts empty so that, when none of the format choices below applies, the check at 292
		// turns it into "NONE".
		String dataFormat = "";
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";

		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		// A missing "global" parameter counts as global; any present value other than the exact
		// string "true" (for example "TRUE" or "false") makes the task non-global, which turns off
		// reuse of a registered task.
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String nameParameterName = "name" + suffix;
		// A mapped name is used as is, with no suffix appended: a mapping of name to
		// "recipientName" reads exactly that parameter, even when suffix is "_2".
		if (parameterNamesMapping != null && parameterNamesMapping.containsKey("name")) {
			nameParameterName = parameterNamesMapping.getProperty("name");
		}
		String name = request.getParameter(nameParameterName);
		
		String description = request.getParameter("description" + suffix);
		if (description == null)
			description = "";

		String subject = request.getParameter("subject" + suffix);
		if (subject == null)
			subject = "";

		String body = request.getParameter("body" + suffix);
		if (body == null)
			body = "";

		String from = request.getParameter("from" + suffix);
		String toParameterName = "to" + suffix;
		if (parameterNamesMapping != null && parameterNamesMapping.containsKey("to")) {
			toParameterName = parameterNamesMapping.getProperty("to");
		}
		String to = request.getParameter(toParameterName);
		
		String toLabel = request.getParameter("toLabel" + suffix);
		// toLabel only changes the wording of error messages, so a blank label falls back to "To"
		// to keep those messages readable.
		if (toLabel == null || toLabel.trim().length() == 0) {
			toLabel = "To";
		}
		String fromId = request.getParameter("fromId" + suffix);
		String toId = request.getParameter("toId" + suffix);

		// Unlike most fields here, fullTask is read without the suffix, so every suffixed form in
		// one request shares the same mode.
		String fullTaskStr = request.getParameter("fullTask");
		boolean fullTask = fullTaskStr != null && fullTaskStr.equals("true");

		String sendEventSummaryStr = request.getParameter("sendEventSummary"
				+ suffix);
		boolean sendEventSummary = sendEventSummaryStr != null
				&& sendEventSummaryStr.equals("true");

		String attachDashboardStr = request.getParameter("attachDashboard"
				+ suffix);
		boolean attachDashboard = attachDashboardStr != null
				&& attachDashboardStr.equals("true");

		String appId = null;
		String viewId = null;
		int exportIndex = -1;
		// Dashboard fields are read only when attaching a dashboard; otherwise appId and viewId
		// stay null and exportIndex stays -1.
		if (attachDashboard) {
			appId = request.getParameter("appId" + suffix);
			viewId = request.getParameter("viewId" + suffix);

			String exportIndexStr = request.getParameter("exportName" + suffix);
			// A missing or non-numeric exportName makes parseInt throw, and the catch leaves
			// exportIndex at -1.
			try {
				exportIndex = Integer.parseInt(exportIndexStr);
			} catch (Exception e) {
			}
		}

		String attachResultStr = request.getParameter("attachResult" + suffix);
		boolean attachResult = attachResultStr != null
				&& attachResultStr.equals("true");
		
		// Used with attachResult at 285 to decide whether the export dialog's DataType becomes the
		// mail's data format.
		String useAttachResultParStr = request.getParameter("useAttachResultPar" + suffix);
		boolean useAttachResultPar = useAttachResultParStr != null
				&& useAttachResultParStr.equals("true");

		String attachFileAsZipStr = request.getParameter("attachFileAsZip" + suffix);
		boolean attachFileAsZip = attachFileAsZipStr != null
				&& attachFileAsZipStr.equals("true");

		AddressBook adrBook = AddressBook.getInstance();
		MailAccount fromMailAcc = null;
		MailAccount toMailAcc = null;

		// In full-task mode both ends must be existing accounts; each missing or unknown id adds
		// its own error, so one request can report several.
		if (fullTask) {
			if (name == null || name.equals(""))
				errModel.addError("Name was not supplied");

			// The select value "none" counts as no selection, the same as a missing or empty id.
			if (fromId == null || fromId.equals("") || fromId.equals("none"))
				errModel.addError("'From' was not supplied");
			else {
				// Account lookup goes through the shared AddressBook; a null result means the id
				// does not belong to any stored account.
				fromMailAcc = (MailAccount) adrBook.getAccountById(fromId);

				if (fromMailAcc == null)
					errModel.addError("'From' account does not exist");
			}

			if (toId == null || toId.equals("") || toId.equals("none"))
				errModel.addError("'" + toLabel + "' was not supplied");
			else {
				toMailAcc = (MailAccount) adrBook.getAccountById(toId);

				if (toMailAcc == null)
					errModel.addError("'" + toLabel + "' account does not exist");
			}
		} else {
			// In quick mode the task name is the recipient address, and any submitted name is
			// replaced.
			name = to;

			String mailFrom = request.getParameter("mailFrom" + suffix);
			String fromLabel = "From";

			// indicates whether custom email address was required in the mail
			// dialog
			if (mailFrom != null && mailFrom.length() > 0
					&& mailFrom.equals("CUSTOM")) {
				// get the custom email address typed in the mail dialog
				String fromCustom = request.getParameter("fromCustom" + suffix);
				// The custom address replaces "from" only when it is non-empty; otherwise the
				// plain "from" parameter is kept.
				if (fromCustom != null && fromCustom.length() > 0)
					from = fromCustom;
				fromLabel = "From Email Address";
			}

			// "systemAddress" is the sender value used when none was given, and it gets special
			// handling at 226 and 233.
			if (from == null || from.equals(""))
				from = "systemAddress";

			if (to == null || to.equals(""))
				errModel.addError("'" + toLabel + "' was not supplied");

			// Checks each mail account against both addresses by exact string match; a later match
			// overwrites an earlier one, so the last account with that address wins.
			List accList = adrBook.getAccountsByFilter(new MailAccountFilter());
			for (int i = 0; accList != null && i < accList.size(); i++) {
				MailAccount mtac = (MailAccount) accList.get(i);
				if (mtac != null && mtac.getMailAddress() != null
						&& mtac.getMailAddress().equals(from))
					fromMailAcc = mtac;
				if (mtac != null && mtac.getMailAddress() != null
						&& mtac.getMailAddress().equals(to))
					toMailAcc = mtac;
			}

			// An unknown sender is accepted only if it is the system sentinel or a valid address.
			// The sentinel gets a temporary account whose id is "systemAddress" and which is not
			// stored; a real address gets a new account keyed by the current time and stored in
			// the address book.
			if (fromMailAcc == null) {
				if (from.equals("systemAddress")
						|| ZalmerioUtil.isEmailAddressValid(from)) {
					fromMailAcc = new MailAccount();
					fromMailAcc.setMailAddress(from);
					fromMailAcc.setAccountName(from);
					// name equals the recipient address at this point (set at 192), so a new
					// sender account also takes the recipient as its first name.
					fromMailAcc.setFirstName(name);
					fromMailAcc.setDescription("");
					if (from.equals("systemAddress"))
						fromMailAcc.setId(from);
					else {
						fromMailAcc.setId(String.valueOf(System
								.currentTimeMillis()));
						adrBook.addAccount(fromMailAcc, userContext);
					}
				} else
					errModel.addError("'" + fromLabel + "' is not valid");
			}
			if (toMailAcc == null) {
				// When both addresses are the same, the sender account is reused instead of
				// creating a second account for that address.
				if (to != null && to.equals(from))
					toMailAcc = fromMailAcc;
				else if (ZalmerioUtil.isEmailAddressValid(to)) {
					toMailAcc = new MailAccount();
					toMailAcc.setMailAddress(to);
					toMailAcc.setAccountName(to);
					toMailAcc.setFirstName(name);
					toMailAcc.setDescription("");
					// Two new accounts made in the same millisecond would share an id. If the
					// sender's id is "5000", the recipient gets 5001 instead.
					long toAccId = System.currentTimeMillis();
					if (fromMailAcc != null && String.valueOf(toAccId).equals(fromMailAcc.getId()))
						toAccId++;
					toMailAcc.setId(String.valueOf(toAccId));
					adrBook.addAccount(toMailAcc, userContext);
				} else
					errModel.addError("'" + toLabel + "' is not valid");
			}
		}

		// subject was defaulted to "" at 106, so this check is what catches a blank subject field.
		if (subject == null || subject.equals(""))
			errModel.addError("Subject was not supplied");

		if (attachDashboard) {
			// "none" is the select's empty choice; the dashboard is checked only after an app is
			// chosen, so at most one of these two errors is added.
			if (appId == null || appId.equals("none"))
				errModel.addError("App was not selected");
			else if (viewId == null || viewId.equals("none"))
				errModel.addError("Dashboard was not selected");
		}

		String taskId = request.getParameter("taskId" + suffix);

		// The count also includes errors already in errModel before this call, so an error from
		// earlier work also stops the task from being built.
		if (errModel.getErrorCount() > 0)
			return null;

		// R0 and R1 are read without the suffix. R0 "on" gives NONE, else R1 "on" gives PLAIN.
		// Otherwise the export DataType is used, except when useAttachResultPar is true and
		// attachResult is false; in that case dataFormat stays "" and becomes NONE at 292.
		String R0 = request.getParameter("R0");
		String R1 = request.getParameter("R1");
		String dataFormatExport = request.getParameter("DataType" + suffix);

		if (R0 != null && R0.equals("on"))
			dataFormat = "NONE";
		else if (R1 != null && R1.equals("on"))
			dataFormat = "PLAIN";
		else if(useAttachResultPar == false || attachResult == true) 
				// uses the third option of the send query result by mail in the scheduler
				// in the mail dialog nothing is selected as output format
				// and the selected result format is derived from the attachResult selection
				// this is in order to support the defined format selected in the export result dialog
			dataFormat = dataFormatExport;

		// Also covers a missing DataType parameter, which copies null into dataFormat at 289.
		if (dataFormat == null || dataFormat.length() == 0)
			dataFormat = "NONE";

		MailTask task = null;
		// A global request with an id edits the registered task object in place, so fields not set
		// below keep their earlier values.
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (MailTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new MailTask();

			// && binds before ||, so the request's id is used when it is non-empty or when
			// generation is off. With generateTaskId=false and no taskId, the id is null; only
			// generateTaskId=true with no id gets a timestamp id.
			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);
		task.setSubject(subject);
		task.setBody(body);
		// The task stores account ids, not account objects; the sentinel sender is stored as the
		// id "systemAddress".
		task.setFromId(fromMailAcc == null ? null : fromMailAcc.getId());
		task.setToId(toMailAcc == null ? null : toMailAcc.getId());
		task.setDataFormat(dataFormat);
		task.setSendEventSummary(sendEventSummary);
		task.setAttachDashboard(attachDashboard);
		task.setAppId(appId);
		task.setViewId(viewId);
		task.setExportIndex(exportIndex);
		task.setAttachFileAsZip(attachFileAsZip);

		return task;
	}

	/**
	 * Reads the account, trap OID, community and a variable table from the form, then checks the
	 * OID against the account's SNMP version and each variable's fields against its type. Returns
	 * null on any error, else a new or reused SNMPTask.
	 */
	public static SNMPTask createSNMPTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String snmpMsg = request.getParameter("snmpMsg" + suffix);
		String snmpOid = request.getParameter("snmpOid" + suffix);
		String snmpCommunity = request.getParameter("snmpCommunity" + suffix);

		String accId = request.getParameter("snmpAccountId" + suffix);
		String taskId = request.getParameter("taskId" + suffix);

		String numOfVariablesStr = request.getParameter("numOfVariables"
				+ suffix);
		// numOfVariables and maxVariableIndex are required numeric parameters; parseInt is not
		// wrapped here, so a missing value throws NumberFormatException to the caller.
		int numOfVariables = Integer.parseInt(numOfVariablesStr);
		String maxVariableIndexStr = request.getParameter("maxVariableIndex"
				+ suffix);
		int maxVariableIndex = Integer.parseInt(maxVariableIndexStr);
		SNMPTaskVariable[] snmpTaskVariables = null;
		SNMPTaskVariable snmpTaskVariable = null;
		// Row numbers can have gaps after rows are removed in the UI. Rows 1 and 3 visible with
		// row 2 removed give numOfVariables 2 and maxVariableIndex 3, and the visible rows fill
		// slots 0 and 1. Slots left unfilled stay null and are skipped at 435.
		if (numOfVariables > 0) {
			snmpTaskVariables = new SNMPTaskVariable[numOfVariables];
			int index = 0;
			for (int i = 1; i <= maxVariableIndex; i++) {
				// check if the variable row is visible in the UI (to check if
				// it was removed)
				String variableVisibleStr = request
						.getParameter("variable" + i + "Visible" + suffix);
				// creates a Boolean object from the variableVisibleStr String
				boolean variableVisible = new Boolean(variableVisibleStr)
						.booleanValue();

				// new Boolean(String) is true only for "true" in any case, so a missing visibility
				// parameter treats the row as removed.
				if (variableVisible) {
					String oid = request
							.getParameter("variableOid" + i + suffix);
					String varName = request.getParameter("variableName" + i
							+ suffix);
					String varDescription = request
							.getParameter("variableDescription" + i + suffix);
					String type = request
							.getParameter("variableType" + i + suffix);
					String message = request.getParameter("variableMessage" + i
							+ suffix);
					// An absent message becomes "", so the message checks below only need a length
					// test for most types.
					if (message == null)
						message = "";
					snmpTaskVariable = new SNMPTaskVariable();
					snmpTaskVariable.setOid(oid);
					snmpTaskVariable.setName(varName);
					snmpTaskVariable.setDescription(varDescription);
					snmpTaskVariable.setType(type);
					snmpTaskVariable.setMessage(message);

					snmpTaskVariables[index++] = snmpTaskVariable;
				}
			}
		}

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		// snmpOid must be supplied if snmp version is 2
		SNMPAccount account = null;
		// The account must be chosen and must exist before its version can drive the OID rules
		// below.
		if (accId == null || accId.equals("") || accId.equals("none"))
			errModel.addError("SNMP account was not supplied");
		else {
			account = (SNMPAccount) AddressBook.getInstance().getAccountById(
					accId);
			// A non-1 account requires an OID. For version 1, an OID with no comma or dot must be
			// a generic trap number 0 to 5: "3" passes, "7" and "abc" add errors, and "1.3.6" is
			// not checked.
			if (account == null)
				errModel.addError("SNMP account does not exist");
			else if (account.getVersion() != 1
					&& (snmpOid == null || snmpOid.length() == 0))
				errModel.addError("SNMP OID must be specified if the selected account is of version 2");
			else if (account.getVersion() == 1 && snmpOid != null
					&& snmpOid.length() != 0) {
				// snmpOid is int
				int index = snmpOid.indexOf(",");
				if (index == -1) {
					index = snmpOid.indexOf(".");
					if (index == -1) {
						try {
							int genericTrapId = Integer.parseInt(snmpOid);
							if (genericTrapId < 0 || genericTrapId > 5)
								errModel.addError("generic trap id must be between 0 and 5, value is "
										+ genericTrapId);
						} catch (Exception e) {
							errModel.addError("generic trap id must be between 0 and 5, value is "
									+ snmpOid);
						}
					}
				}
			}
		}
		// Each variable's missing fields are gathered into one message so the user sees every gap
		// for that row together.
		if (snmpTaskVariables != null && snmpTaskVariables.length > 0) {
			String error = "";
			for (int i = 0; i < snmpTaskVariables.length; i++) {
				error = "";
				snmpTaskVariable = snmpTaskVariables[i];
				if (snmpTaskVariable != null) {
					if (snmpTaskVariable.getOid() == null
							|| snmpTaskVariable.getOid().length() == 0)
						error += "OID was not specified, ";
					if (snmpTaskVariable.getName() == null
							|| snmpTaskVariable.getName().length() == 0)
						error += "Name was not specified, ";
					if (snmpTaskVariable.getType() == null
							|| snmpTaskVariable.getType().equals("-1"))
						error += "Type was not specified, ";
					if (error.length() > 0) {
						// Drops the trailing ", ": missing OID and Name gives "OID was not
						// specified, Name was not specified".
						error = error.substring(0, error.length() - 2);
						errModel.addError("Variable #"
								+ (i + 1)
								+ " is missing the following details: "
								+ error);
					}

					// The message column means different things for different types: a date
					// pattern, a column reference, or not needed at all for STATUS.
					if (snmpTaskVariable.getType() != null
							&& !snmpTaskVariable.getType().equals("-1")) {
						// Different types have a different Message
						// requirements:
						if (snmpTaskVariable.getType().equals("TRAP_TIME")) {
							// date format
							String dateFormat = snmpTaskVariable.getMessage();
							if (dateFormat != null && dateFormat.length() != 0)
								try {
									// Constructing a SimpleDateFormat throws
									// IllegalArgumentException for a bad pattern, which makes this
									// a validity test; an empty message means the default format
									// is used.
									new SimpleDateFormat(dateFormat);
								} catch (Exception e) {
									errModel.addError("Invalid date format in variable #"
											+ (i + 1)
											+ ", specify the date format in the Message column, or leave empty for default date format (MM/dd/yyyy HH:mm:ss)");
								}
						} else if (snmpTaskVariable.getType()
								.equals("LOG_TIME")) {
							// date format
							String dateFormat = snmpTaskVariable.getMessage();
							if (dateFormat != null && dateFormat.length() != 0)
								try {
									new SimpleDateFormat(dateFormat);
								} catch (Exception e) {
									errModel.addError("Invalid date format in variable #"
											+ (i + 1)
											+ ", specify the date format in the Message column, or leave empty for default date format (MM/dd/yyyy HH:mm:ss)");
								}

						} else if (snmpTaskVariable.getType().equals("TIME")) {
							// The message holds a column in brackets, optionally with ";format"
							// before the closing bracket. For "[Date;MM/dd/yyyy]" the last ';' is
							// at 5, and substring(6, length-1) gives "MM/dd/yyyy" without the
							// bracket. A ';' just after a quote is treated as text, not as a
							// separator.
							String message = snmpTaskVariable.getMessage();

							int semicolonIndex = message.lastIndexOf(";");

							if (message == null || message.length() == 0) {
								errModel.addError("Variable #"
										+ (i + 1)
										+ " must specify the column name from the log in square brackets in the Message column");
							} else if (semicolonIndex > 0
									&& message.charAt(semicolonIndex - 1) != '\'') {
								// date format
								String dateFormat = message.substring(
										semicolonIndex + 1,
										message.length() - 1);
								if (dateFormat != null
										&& dateFormat.length() != 0)
									try {
										new SimpleDateFormat(dateFormat);
									} catch (Exception e) {
										errModel.addError("Invalid date format in variable #"
												+ (i + 1)
												+ ", add the date format after the column name (i.e: [Date;MM/dd/yyyy]) or leave empty for default date format (as configured in the log)");
									}
							}
						} else if (!snmpTaskVariable.getType().equals("STATUS")) {
							// Any other type besides STATUS needs a non-empty message naming the
							// log column.
							if (snmpTaskVariable.getMessage() == null
									|| snmpTaskVariable.getMessage().length() == 0) {
								errModel.addError("Variable #"
										+ (i + 1)
										+ " must specify the column name from the log in square brackets in the Message column");
							}
						}
					}
				}
			}
		}

		// Any error from the checks above, or one already in the model, stops the task from being
		// built.
		if (errModel.getErrorCount() != 0)
			return null;

		SNMPTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SNMPTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new SNMPTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);
		task.setSnmpOid(snmpOid);
		task.setSnmpCommunity(snmpCommunity);
		task.setSnmpAccountId(accId);
		// May be null when numOfVariables is 0; otherwise the array can hold null slots for rows
		// counted but not visible.
		task.setSnmpTaskVariables(snmpTaskVariables);

		return task;
	}

	/**
	 * Validates name, account, message and a topic-or-queue target, then fills a new or reused
	 * JMSTask; returns null when the model has errors.
	 */
	public static JMSTask createJMSTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String name = request.getParameter("name" + suffix);
		String taskId = request.getParameter("taskId" + suffix);
		String description = request.getParameter("description" + suffix);
		String jmsMsg = request.getParameter("jmsMsg" + suffix);

		String accId = request.getParameter("jmsAccountId" + suffix);
		String topicName = request.getParameter("topicName" + suffix);
		String queueName = request.getParameter("queueName" + suffix);

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (accId == null || accId.equals("") || accId.equals("none"))
			errModel.addError("JMS account was not supplied");

		if (jmsMsg == null || jmsMsg.equals(""))
			errModel.addError("JMS message was not supplied");

		// At least one of topic and queue must be non-empty; both may be given, and both are
		// stored at 615-616.
		if ((topicName == null || topicName.equals(""))
				&& (queueName == null || queueName.equals("")))
			errModel.addError("JMS task must get either a Topic or a Queue as message target");
		else if (name == null || name.length() == 0) {
			if (topicName != null && topicName.length() > 0)
				name = topicName;
			else
				name = queueName;
			if (jmsMsg != null && jmsMsg.length() > 0)
				name += " - "
						+ (jmsMsg.length() > 20 ? jmsMsg.substring(0, 20)
								: jmsMsg);
		}

		if (errModel.getErrorCount() != 0)
			return null;

		JMSTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (JMSTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new JMSTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);
		task.setJmsMsgStr(jmsMsg);
		task.setJmsAccountId(accId);
		task.setTopicName(topicName);
		task.setQueueName(queueName);

		return task;
	}

	/**
	 * Builds a program or script task that runs locally or over SSH (IsSsh), with optional export
	 * settings; the path and name are required, and an SSH account is required only in SSH mode.
	 */
	public static ExeTask createExeTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String exeArgs = request.getParameter("exeArgs" + suffix);
		String exePath = request.getParameter("exePath" + suffix);
		String taskId = request.getParameter("taskId" + suffix);
		String exeEnvVar = request.getParameter("exeEnvVar" + suffix);
		String exeWorkDir = request.getParameter("exeWorkDir" + suffix);
		String isSshStr = request.getParameter("IsSsh" + suffix);
		boolean isSsh = isSshStr != null && isSshStr.equals("true");
		String accountId = request.getParameter("sshAccountId" + suffix);
		String exeOutputTargetFile = request.getParameter("exeOutputTargetFile" + suffix);
		String addOptionalParamsStr = request.getParameter("addOptionalParams" + suffix);
		// This checkbox is compared with "on", not "true" as the other flags are, so a "true"
		// value leaves it off.
		boolean addOptionalParams = addOptionalParamsStr != null && addOptionalParamsStr.equals("on");

		String doExportStr = request.getParameter("doExport" + suffix);
		// Export flag is case-insensitive. When it is off, the three export fields are "" rather
		// than null, so the setters at 694 clear any export settings left on a reused task.
		boolean doExport = doExportStr != null && doExportStr.equalsIgnoreCase("true");
		String exportType = doExport ? request.getParameter("exportType" + suffix) : "";
		String exportFormat = doExport ? request.getParameter("exportFormat" + suffix) : "";
		String exportPath = doExport ? request.getParameter("exportPath" + suffix) : "";

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (isSsh && (accountId == null || accountId.length() == 0 || accountId.equals("none")))
			errModel.addError("SSH account was not supplied");

		if (exePath == null || exePath.equals(""))
			errModel.addError("Program/Script path was not supplied");

		if (errModel.getErrorCount() != 0)
			return null;

		ExeTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (ExeTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new ExeTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);
		task.setExePath(exePath);
		task.setExeArgs(exeArgs);
		task.setExeEnvp(exeEnvVar);
		task.setExeOutputTargetFile(exeOutputTargetFile);
		task.setAddOptionalParams(addOptionalParams);
		// Only one of account and working directory is set, depending on mode; on a reused task
		// the other field keeps its earlier value.
		if (isSsh)
			task.setAccountId(accountId);
		else
			task.setExeDir(exeWorkDir);

		task.setExportType(exportType);
		task.setExportFormat(exportFormat);
		task.setExportPath(exportPath);

		return task;
	}

	/**
	 * Requires a name and an HTTP account id and stores only those plus the description; "none"
	 * counts as no account.
	 */
	public static URLTask createURLTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String taskId = request.getParameter("taskId" + suffix);
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String accountId = request.getParameter("HttpAccountId" + suffix);

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (accountId == null || accountId.equals("")
				|| accountId.equals("none"))
			errModel.addError("HTTP account was not supplied");

		if (errModel.getErrorCount() != 0)
			return null;

		URLTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (URLTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new URLTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);
		task.setHttpAccountId(accountId);

		return task;
	}

	/**
	 * The "projects" parameter holds one data session id. The task's workspace is the session's
	 * parent workspace, and its session list holds just that id.
	 */
	public static SessionResultTask createSessionTask(
			HttpServletRequest request, ErrorModel errModel,
			boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String taskId = request.getParameter("taskId" + suffix);
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String workspaces = request.getParameter("workspaces" + suffix);
		String projects = request.getParameter("projects" + suffix);

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (projects == null || projects.equals(""))
			errModel.addError("Project was not supplied");

		if (errModel.getErrorCount() != 0)
			return null;

		SessionResultTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SessionResultTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new SessionResultTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);

		CtrlMgr ctrlMgr = CtrlMgr.getInstance();
		DataSession ds = ctrlMgr.getDataSessionById(projects);

		// If the session id is not known to CtrlMgr, the task is still returned, but without
		// workspace or session ids.
		if (ds != null) {
			task.setWorkspaceId(ds.getParentWorkspaceId());
			ArrayList projectsList = new ArrayList();
			projectsList.add(projects);

			task.setSessionsIds(projectsList);
		}

		return task;
	}

	/**
	 * Scans either a directory (with a collection policy) or a scanner configuration file, with
	 * optional file filters. The directory path must pass the user's file-system permission check.
	 */
	public static ScanTask createScanTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId) {

		UserContext userContext = UserEnvironment.getUserContext(request);
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		// scanConfType and the filter parameters are read without the suffix; the two paths use
		// the prefix instead: fullPath_1 is the configuration file and fullPath_0 the scan
		// directory.
		String scanConfType = request.getParameter("scanConfType");
		String confFilePath = request.getParameter(prefix + "fullPath_1");
		String scanPath = request.getParameter(prefix + "fullPath_0");
		String taskId = request.getParameter("taskId" + suffix);
		String accountId = request.getParameter(prefix + "AccountsList");
		// "none" from the accounts list becomes null, so a directory scan with no selected account
		// stores a null account id.
		if (accountId != null && accountId.equals("none"))
			accountId = null;

		String parentModuleId = request.getParameter("MODULE_ID");
		String logCollectionPolicyId = request.getParameter("logCollectionPolicyId");
		String includeFiles = request.getParameter("includeFiles");
		String excludeFiles = request.getParameter("excludeFiles");
		String subdirScanLevelStr = request.getParameter("subDirLevel");
		
		ScanFileFilter scanFileFilter = null;
		boolean invalidTimeInterval = false;
		String timeIntervalStr = request.getParameter("timeInterval");
		int timeInterval = -1;
		String timeIntervalUnit = null;
		// A filter object is made only for a positive interval with a non-blank unit. A
		// non-numeric value such as "abc" sets the invalid flag, which is reported at 923.
		if (timeIntervalStr != null && timeIntervalStr.trim().length() > 0) {
			try {
				timeInterval = Integer.parseInt(timeIntervalStr);
				if (timeInterval > 0) {
					timeIntervalUnit = request.getParameter("timeIntervalUnit");
					if (timeIntervalUnit != null && timeIntervalUnit.trim().length() > 0) {
						scanFileFilter = new ScanFileFilter();
						scanFileFilter.setTimeInterval(timeInterval);
						scanFileFilter.setTimeIntervalUnit(timeIntervalUnit);
					}
				}
			}
			catch (Exception e) {
				invalidTimeInterval = true;
			}
		}
		boolean invalidMaxNumberOfFiles = false;
		String maxNumberOfFilesStr = request.getParameter("maxNumberOfFiles");
		int maxNumberOfFiles = -1;
		// Joins the filter made by the time-interval block, or starts one, so either limit alone
		// is enough to produce a filter.
		if (maxNumberOfFilesStr != null && maxNumberOfFilesStr.trim().length() > 0) {
			try {
				maxNumberOfFiles = Integer.parseInt(maxNumberOfFilesStr);
				if (maxNumberOfFiles > 0) {
					if (scanFileFilter == null) {
						scanFileFilter = new ScanFileFilter();
					}
					scanFileFilter.setMaxNumberOfFiles(maxNumberOfFiles);
				}
			}
			catch (Exception e) {
				invalidMaxNumberOfFiles = true;
			}
		}
		
		// Default depth is 1000 levels when subDirLevel is absent or empty; a present value must
		// be numeric because this parse is not guarded.
		int subdirScanLevel = 1000;
		if (subdirScanLevelStr != null && subdirScanLevelStr.length() > 0)
			subdirScanLevel = Integer.parseInt(subdirScanLevelStr);

		String scanMethodStr = request.getParameter("scanMethod");
		// Defaults to 0 only when the parameter is absent; unlike namePatternLogic below, an empty
		// value is still parsed.
		int scanMethod = scanMethodStr != null
				? Integer.parseInt(scanMethodStr) 
				: 0;

		String namePatternLogicStr = request.getParameter("namePatternLogic");
		// Defaults to 1 when the parameter is absent or empty.
		int namePatternLogic = namePatternLogicStr != null && namePatternLogicStr.length() > 0
				? Integer.parseInt(namePatternLogicStr) 
				: 1;

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (scanConfType == null)
			errModel.addError("Either scanner configuration file full path or scan directory path should be supplied");
		else {
			// Directory mode needs a path that ResourcesSecurityManager allows for this user, and
			// a collection policy. "configurationFile" needs a file path, and any other type value
			// gets no path check.
			if (scanConfType.equals("directoryPath")) {
				if (scanPath == null || scanPath.equals(""))
					errModel.addError("Directory path was not supplied");		
				else{
					boolean isPathOk = ResourcesSecurityManager.getInstance().isFSPathAllowed(scanPath, userContext);
					if (!isPathOk) {
						errModel.addError("Cannot read directory " + scanPath);
					}
				}

				if (logCollectionPolicyId == null
						|| logCollectionPolicyId.equals("none"))
					errModel.addError("Collection policy was not selected");
			} else {
				if (scanConfType.equals("configurationFile"))
					if (confFilePath == null || confFilePath.equals(""))
						errModel.addError("Scanner configurtion file was not supplied");
			}
		}
		
		// -1 means not given. Zero and anything below -2 are rejected, while -1, -2 and positive
		// numbers pass; "-2" passes but builds no filter because only values above 0 do.
		if (timeInterval == 0 || timeInterval < -2 || invalidTimeInterval)
			errModel.addError("Invalid time interval specified for Files Filters");
		if (maxNumberOfFiles == 0 || maxNumberOfFiles < -2 || invalidMaxNumberOfFiles)
			errModel.addError("Invalid number of files specified for Files Filters");

		if (errModel.getErrorCount() != 0)
			return null;

		ScanTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (ScanTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new ScanTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}
		task.setName(name);
		task.setDescription(description);
		task.setParentModuleId(parentModuleId);
		// Setting one mode's fields and clearing the other's keeps a reused task from holding both
		// a configuration file and a scan path. The collection policy is set only in directory
		// mode.
		ScanConfiguration scanConf = new ScanConfiguration();
		if (scanConfType != null && scanConfType.equals("configurationFile")) {
			task.setScanConfigurationFilePath(confFilePath);
			task.setAccountId(null);
			task.setScanPath(null);
		} else {
			task.setAccountId(accountId);
			task.setScanPath(scanPath);
			task.setScanConfigurationFilePath(null);
			scanConf.setCollectionPolicy(logCollectionPolicyId);
		}

		// These filter and depth options apply in both modes.
		scanConf.setFilesToInclude(includeFiles);
		scanConf.setFilesToExclude(excludeFiles);
		scanConf.setScanFileFilter(scanFileFilter);
		scanConf.setSubdirsScanLevel(subdirScanLevel);
		scanConf.setScanMethod(scanMethod);
		scanConf.setNamePatternLogic(namePatternLogic);

		task.setScanConf(scanConf);

		return task;
	}
	
	/**
	 * Builds the single site statistics report task under the fixed id "siteStatisticsReport",
	 * optionally with a mail sub-task. It reads unsuffixed parameters and reuses the registered
	 * task whatever the global flag says.
	 */
	public static SiteStatisticsReportTask createSiteStatisticsReportTask(HttpServletRequest request, ErrorModel errModel) {
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
				
		String mailFrom = request.getParameter("mailFrom");
		String mailTo = request.getParameter("mailTo");
		String mailSubject = request.getParameter("mailSubject");
		String sendEventSummaryStr = request.getParameter("sendEventSummary");
		boolean sendEventSummary = sendEventSummaryStr != null
				&& sendEventSummaryStr.equals("true");
		String attachResultStr = request.getParameter("attachResult");
		boolean attachResult = attachResultStr != null
				&& attachResultStr.equals("true");
		
		MailTask mailTask = null;
		// The mail sub-task exists only when a recipient is given. Its from and to values are the
		// raw submitted strings, not ids resolved through the address book as in createMailTask.
		if (mailTo != null && mailTo.length() > 0) {
			mailTask = new MailTask();
			if (mailFrom != null && mailFrom.equals("CUSTOM"))
				mailFrom = request.getParameter("fromCustom");
			if (mailFrom == null || mailFrom.length() == 0)
				mailFrom = "systemAddress";
			mailTask.setFromId(mailFrom);
			mailTask.setToId(mailTo);
			// The subject comes from "subject", replacing the "mailSubject" value read at 982.
			mailSubject = request.getParameter("subject");
			mailTask.setSubject(mailSubject);
			mailTask.setSendEventSummary(sendEventSummary);
			
			// An attached result is always sent as CSV; without it the mail task's data format is
			// left unset.
			if (attachResult) {
				mailTask.setDataFormat("CSV");
			}
		}

		String name = "Site Statistics Report";
		String description = "";
		String taskId = "siteStatisticsReport";
		
		// This method adds no errors itself, so only errors already in the model can stop it.
		if (errModel.getErrorCount() != 0)
			return null;

		SiteStatisticsReportTask task = null;
		// taskId is a non-empty constant, so this lookup always runs and keeps one shared report
		// task.
		if (taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SiteStatisticsReportTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new SiteStatisticsReportTask();
			task.setId(taskId);
		}
		task.setName(name);
		task.setDescription(description);
		task.setMailTask(mailTask);

		return task;
	}

	/**
	 * Requires a name and a cloud account id ("none" counts as missing) and stores them with the
	 * description on a new or reused task.
	 */
	public static CloudAccountTask createCloudAccountTask(
			HttpServletRequest request, ErrorModel errModel,
			boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String taskId = request.getParameter("taskId" + suffix);
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String accountId = request.getParameter("CloudAccountId" + suffix);

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (accountId == null || accountId.equals("")
				|| accountId.equals("none"))
			errModel.addError("Cloud account was not supplied");

		if (errModel.getErrorCount() != 0)
			return null;

		CloudAccountTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (CloudAccountTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new CloudAccountTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);
		task.setCloudAccountId(accountId);

		return task;
	}

	/**
	 * Builds a collection unit that reads the log chosen in "logs" and writes to a database writer
	 * made from this request. On a reused task the existing unit's id is passed to the builder so
	 * the rebuilt unit keeps it.
	 */
	public static LogCollectionTask createLogCollectionTask(
			HttpServletRequest request, ErrorModel errModel,
			boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String taskId = request.getParameter("taskId" + suffix);
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String lbmId = request.getParameter("logs");
		String dataFilterQuery = request.getParameter("dataFilterQuery");

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		DbPacketWriter dbWriter = null;
		if (lbmId == null || lbmId.equals(""))
			errModel.addError("Collected log was not supplied");
		else {
			// The helper reads the writer settings from the request and may add its own errors,
			// which the check at 1117 picks up.
			dbWriter = ZalmerioCollectionAdminHelper.createDbPacketWriter(
					request, lbmId, "logCollectionAdmin",
					errModel);
		}

		if (errModel.getErrorCount() != 0)
			return null;

		LogCollectionTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (LogCollectionTask) taskmgr.getXpoTaskById(taskId);
		}
		
		CollectionUnit cu = null; 
		if (task == null) {
			task = new LogCollectionTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
			
		}
		else {
			cu = task.getCu();
		}

		CollectionUnitBuilder cuBuilder = null;
		LogCollectionAdapterBuilder caBuilder = null;

		LinkedList writers = new LinkedList();
		boolean writerAdded = false;
		cuBuilder = new CollectionUnitBuilder();
		// A new builder may already have a current adapter builder; if not, one is created and
		// registered so the settings below have somewhere to go.
		CollectionAdapterBuilderWrapper caBuilderWrapper = cuBuilder
				.getCurrentCollectionAdapterBuilderWrapper();
		if (caBuilderWrapper != null)
			caBuilder = (LogCollectionAdapterBuilder) caBuilderWrapper
					.getBuilder();
		else {
			caBuilder = new LogCollectionAdapterBuilder();
			cuBuilder.addCaBuilder(caBuilder);
		}

		if (cu != null) {
			cuBuilder.setCuID(cu.getId());
		}
		if (dbWriter != null) {
			writers.add(dbWriter);

			// Only an active writer counts. An inactive one is still in the list but causes the
			// "Please select a collection target" error.
			if (dbWriter.isActive())
				writerAdded = true;
		}

		if (writerAdded) {

			caBuilder.setWriters(writers);
			caBuilder.setLbmId(lbmId);
			caBuilder.setDataFilterQuery(dataFilterQuery);
			cuBuilder.setCuName(name);
			cuBuilder.setCuDescription(description);
			// A build failure adds a general error plus the exception message, and the check at
			// 1185 then returns null.
			try {
				cuBuilder.updateBuilder();
				cu = cuBuilder.getCu();
				task.setCu(cu);
			} catch (Exception e) {
				errModel.addError("Building log collectoin problem, please check your settings again.");
				errModel.addError(e.getMessage());
			}

		} else
			errModel.addError("Please select a collection target");

		if (errModel.getErrorCount() != 0)
			return null;

		// Name and description go onto the task only after the unit was built without error.
		task.setName(name);
		task.setDescription(description);

		return task;
	}
	/**
	 * Requires a name and a sync configuration file path (prefix+"fullPath_1"), and attaches a new
	 * repository-scan configuration that records whether to scan logs and which module and
	 * application are the parent.
	 */
	public static SyncLogsTask createLogSyncTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String taskId = request.getParameter("taskId" + suffix);
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String confFilePath = request.getParameter(prefix + "fullPath_1");
		String createConfigurationStr = request.getParameter(prefix + "createConfiguration");
		boolean createConfiguration = createConfigurationStr != null
				&& createConfigurationStr.equals("true");
		String parentModuleId = request.getParameter("MODULE_ID");
		String parentApplication = request.getParameter("parentApplication");
		// Strips one trailing '#': "Sales#" becomes "Sales".
		if (parentApplication != null && parentApplication.endsWith("#"))
			parentApplication = parentApplication.substring(0, parentApplication.length()-1);

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (confFilePath == null || confFilePath.equals(""))
			errModel.addError("Configurtion file was not supplied");

		if (errModel.getErrorCount() != 0)
			return null;

		SyncLogsTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SyncLogsTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new SyncLogsTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setDescription(description);
		task.setSyncLogsConfigurationFilePath(confFilePath);

		LogsRespositoryScanConfiguration logsRepositoryScanConf = new LogsRespositoryScanConfiguration();
		logsRepositoryScanConf.setScanLogs(createConfiguration);
		logsRepositoryScanConf.setParentModuleId(parentModuleId);
		logsRepositoryScanConf.setParentApplication(parentApplication);
		// A new scan configuration is made on each save, so it replaces the one on a reused task.
		task.setLogsRepositoryScanConfig(logsRepositoryScanConf);

		return task;
	}
	
	/**
	 * Builds an HTTP call task from URL, method and parallel key/value arrays for query parameters
	 * and headers. At least one parameter key is required, while headers are optional.
	 */
	public static RestApiTask createRestApiTask(HttpServletRequest request, ErrorModel errModel,
			boolean generateTaskId) {
		
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
		
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");
		
		String name = request.getParameter("name" + suffix);
		String taskId = request.getParameter("taskId" + suffix);
		String description = request.getParameter("description" + suffix);
		String url = request.getParameter("url" + suffix);
		String method = request.getParameter("method" + suffix);
				
		String[] paramKeys = request.getParameterValues("paramKey" + suffix);
		String[] paramValues = request.getParameterValues("paramValue" + suffix);
		String[] headerKeys = request.getParameterValues("headerKey" + suffix);
		String[] headerValues = request.getParameterValues("headerValue" + suffix);
		
		
		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");
		
		if (url == null || url.equals(""))
			errModel.addError("URL was not supplied");
		
		if (paramKeys == null || paramKeys.length == 0) {
			errModel.addError("No parameters were supplied");
		}
		

		if (errModel.getErrorCount() != 0)
			return null;
		
		RestApiTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (RestApiTask) taskmgr.getXpoTaskById(taskId);
		}
		
		if (task == null) {
			task = new RestApiTask();
			
			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}
		
		task.setName(name);
		task.setDescription(description);
		
		task.setUrl(url);
		task.setMethod(method);
		// Keys and values are paired by position, so the form must send as many values as keys;
		// key i goes with value i.
		List<RestApiTask.KeyValuePair> params = new ArrayList<RestApiTask.KeyValuePair>();
		for (int i = 0; paramKeys != null && i < paramKeys.length; i++) {
			String key = paramKeys[i];
			String value = paramValues[i];
			RestApiTask.KeyValuePair kv = new RestApiTask.KeyValuePair(key, value);
			params.add(kv);
		}
		task.setParams(params);

		List<RestApiTask.KeyValuePair> headers = new ArrayList<RestApiTask.KeyValuePair>();
		for (int i = 0; headerKeys != null && i < headerKeys.length; i++) {
			String key = headerKeys[i];
			String value = headerValues[i];
			RestApiTask.KeyValuePair kv = new RestApiTask.KeyValuePair(key, value);
			headers.add(kv);
		}
		task.setHeaders(headers);

		return task;
	}
	
	/**
	 * Creation is handed to the factory registered in SystemAlertsManager under
	 * systemAlertsHandlerId; that factory gets the same request, error model and id flag.
	 */
	public static AlertsHandlerTask createAlertsHandlerTask(HttpServletRequest request, ErrorModel errModel,
			boolean generateTaskId) {
		
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true");
		
		String taskId = request.getParameter("taskId" + suffix);
		String systemAlertsHandlerId = request.getParameter("systemAlertsHandlerId" + suffix);
		
		AlertsHandlerTask task = null;
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (AlertsHandlerTask) taskmgr.getXpoTaskById(taskId);
		}
		
		// A missing handler id, or an id with no registered factory, adds an error and returns
		// null.
		if (systemAlertsHandlerId != null) {
			SystemAlertsManager systemAlertsManager = SystemAlertsManager.getInstance();
			SystemAlertsHandlerFactory factory = systemAlertsManager.getSystemAlertsHandlerFactory(systemAlertsHandlerId);
			
			if (factory != null) {
				return factory.createAlertsHandlerTask(request, errModel, generateTaskId);
			}
			else {
				errModel.addError("No system alerts handler found with id " + systemAlertsHandlerId);
				return null;
			}
		}
		else {
			errModel.addError("No system alerts handler id supplied");
			return null;
		}
	}
	
	/**
	 * Builds a plugin task identified by plugin key and subtype key, carrying a user-data JSON
	 * string that must name a topic, bootstrap.servers and messagetext.
	 */
	public static PluginTask createPluginTask(HttpServletRequest request,
			ErrorModel errModel, boolean generateTaskId, String userDataJSON) {

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null
				|| globalTaskStr.equals("true");

		String name = request.getParameter("name" + suffix);
		String taskId = request.getParameter("taskId" + suffix);
		String pluginKey = request.getParameter("pluginkey" + suffix);
		String pluginSubtypeKey = request.getParameter("pluginsubtypekey" + suffix);

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		if (pluginKey == null || pluginKey.equals(""))
			errModel.addError("pluginkey was not supplied");
		
		if (pluginSubtypeKey == null || pluginSubtypeKey.equals(""))
			errModel.addError("pluginkey was not supplied");

		// json String
		validateJSONParameters(userDataJSON, errModel);

		if (errModel.getErrorCount() != 0)
			return null;

		PluginTask task = null;
		// The literal string "null" from the client is treated as no id, so a new task is created
		// instead of looking one up.
		if("null".equals(taskId)){
			taskId = null;
		}
		if (globalTask && taskId != null && taskId.length() > 0) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (PluginTask) taskmgr.getXpoTaskById(taskId);
		}

		if (task == null) {
			task = new PluginTask();

			if (taskId != null && taskId.length() != 0 || !generateTaskId)
				task.setId(taskId);
			else
				task.setId(String.valueOf(System.currentTimeMillis()));
		}

		task.setName(name);
		task.setUserDataJSON(userDataJSON);
		task.setPluginKey(pluginKey);
		task.setPluginSubpart(pluginSubtypeKey);

		return task;
	}

	/**
	 * Adds an error for each missing or empty field of the three. A parse failure or a non-object
	 * or non-string value is caught and only logged, adding no error.
	 */
	private static void validateJSONParameters(String userDataJSON, ErrorModel errModel) {
		try {

			JSONParser parser = new JSONParser();

			// parse json
			JSONObject obj = (JSONObject) parser.parse(userDataJSON);

			String topic = (String) obj.get("topic");
			String bootStrapServers = (String) obj.get("bootstrap.servers");
			String message = (String) obj.get("messagetext");

			if (topic == null || topic.equals(""))
				errModel.addError("Topic was not supplied");

			if (bootStrapServers == null || bootStrapServers.equals(""))
				errModel.addError("Server was not supplied");

			if (message == null || message.equals(""))
				errModel.addError("Message was not supplied");
		} catch (Exception e) {
			log.error("error parsing json from plugintask", e);
		}
	}

	
	/**
	 * Returns the saved task's id on success. On a validation or scheduling error, or an unmatched
	 * taskType, it returns the request's "taskId" unchanged. taskType must be present, since
	 * equals is called on it directly.
	 */
	public static String saveTask(HttpServletRequest request,
			ErrorModel errModel) {

		UserContext userContext = UserEnvironment.getUserContext(request);

		// upon error we want to return the task id so that it will be
		// compatible with
		// what was received
		String taskId = request.getParameter("taskId");
		String taskType = request.getParameter("taskType");
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";

		String schedulerSuffix = request.getParameter("schedulerSuffix");
		if (schedulerSuffix == null)
			schedulerSuffix = "";

		XpoTask task = null;

		// Each create method gets generateTaskId=false, so a new task's id is the request's
		// taskId, which may be null. "exe" and "sshExe" share createExeTask, where IsSsh picks the
		// mode.
		if (taskType.equals("exe"))
			task = XpoTaskHelper.createExeTask(request, errModel, false);
		else if (taskType.equals("sshExe"))
			task = XpoTaskHelper.createExeTask(request, errModel, false);
		else if (taskType.equals("url"))
			task = XpoTaskHelper.createURLTask(request, errModel, false);
		else if (taskType.equals("email"))
			task = XpoTaskHelper.createMailTask(request, errModel, false);
		else if (taskType.equals("JmsTask"))
			task = XpoTaskHelper.createJMSTask(request, errModel, false);
		else if (taskType.equals("SnmpTask"))
			task = XpoTaskHelper.createSNMPTask(request, errModel, false);
		else if (taskType.equals("sessionResult"))
			task = XpoTaskHelper.createSessionTask(request, errModel, false);
		else if (taskType.equals("scan"))
			task = XpoTaskHelper.createScanTask(request, errModel, false);
		else if (taskType.equals("SiteStatisticsReportTask"))
			task = XpoTaskHelper.createSiteStatisticsReportTask(request, errModel);
		else if (taskType.equals("cloudAccount"))
			task = XpoTaskHelper.createCloudAccountTask(request, errModel,
					false);
		else if (taskType.equals("logCollectionDb"))
			task = XpoTaskHelper.createLogCollectionTask(request, errModel,
					false);
		else if (taskType.equals("syncLogs"))
			task = XpoTaskHelper.createLogSyncTask(request, errModel, false);
		else if (taskType.equals("RestApiTask")) 
			task = XpoTaskHelper.createRestApiTask(request, errModel, false);
		else if (taskType.equals("AlertsHandlerTask"))
			task = XpoTaskHelper.createAlertsHandlerTask(request, errModel, false);

		// Proceeds only when a task was built and the model holds no errors; an unmatched taskType
		// leaves task null and adds no error.
		if (task != null && (errModel == null || errModel.getErrorCount() <= 0)) {
			// The schedule is read from parameters carrying schedulerSuffix; if it adds errors,
			// nothing is registered and the original id is returned.
			XpoScheduledOperation schedOp = SchedulerHelper
					.createScheduledOperation(request, schedulerSuffix,
							errModel, true);

			if (errModel != null && errModel.getErrorCount() > 0)
				return taskId;
			task.setSchedOp(schedOp);
			// Every task saved through here is marked master-only, whatever its type.
			task.setMasterOnly(true);
			
			// "xplgCurrentMaster" clears the assignment. Any other node is used only if
			// configuration accepts it as master or processor, and then the schedule is marked
			// multi-processor. A rejected node is ignored, so a reused task keeps its previous
			// assignment.
			String assignedNode = request.getParameter("assignedNode");
			if (assignedNode != null) {
				if (assignedNode.equals("xplgCurrentMaster")) {
					task.setAssignedNode(null);
				}
				else {
					if (Configuration.getInstance().isAllowedMasterOrProcessor(assignedNode, true)) {
						task.setAssignedNode(assignedNode);
						if (schedOp != null)
							schedOp.setMultiProcessor(true);
					}
				}
			}

			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			// Registration comes after all fields and the schedule are set, so the manager
			// receives the finished task; the audit line records type and name.
			taskmgr.addXpoTask(task, userContext);
			

			AuditManager.getInstance().write(
					AuditConstants.BASIC_AUDIT_LEVEL,
					userContext, 
					"CHANGE",
					"task added/edited",
					"TASKS",
					taskType + " task added/edited " + task.getName());
				

			return task.getId();
		}

		return taskId;
	}
	
	/**
	 * For each log-sync task whose configuration has both a repository directory and a time to
	 * keep, deletes node-repository files older than that time. It then drops a "fullscan" marker
	 * in each node's cache directory so the task runner performs a full scan.
	 */
	public static void deleteSyncLogsOldFiles() {
		List syncLogsTasks = XpoTaskManager.getInstance().getXpoTasksByFilter(new SyncLogsTaskFilter(), null);
		if (syncLogsTasks != null && syncLogsTasks.size() > 0) {
			long now = System.currentTimeMillis();
			// The default is DateUtil.HOUR; this is how long an empty node folder must sit
			// unmodified before it is deleted too.
			long emptyFolderTimeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maintenance.emptyFolderTimeToKeep", DateUtil.HOUR);
			
			SyncLogsTask task = null;
			for (int i = 0; i < syncLogsTasks.size(); i++) {
				task = (SyncLogsTask) syncLogsTasks.get(i);
				
				SyncLogsConfiguration config = task.loadSyncLogsConfiguration();
				if (config != null) {
					SyncLogsRepositoryConfiguration repositoryConfig = config.getRepositoryConfig();
					if (repositoryConfig != null) {
						String repositoryDirectory = repositoryConfig.getRepositoryDiretory();
						String timeToKeep = repositoryConfig.getTimeToKeep();
						if (repositoryDirectory != null && repositoryDirectory.trim().length() > 0 && timeToKeep != null && timeToKeep.trim().length() > 0) {
							File repositoryDir = new File(repositoryDirectory).getAbsoluteFile();
							
							long interval = -1;
							int timeToKeepNumber = -1;
							try {
								// A plain positive number means days: "7" becomes "7d". Any parse
								// failure is swallowed, leaving -1, so the raw text goes to
								// DateUtil as a descriptive interval.
								timeToKeepNumber = Integer.parseInt(timeToKeep);
							}
							catch (Throwable t) {
							}
							if (timeToKeepNumber > 0) {
								interval = DateUtil.getDescriptiveTimeInterval(timeToKeepNumber + "d");
							}
							else {
								interval = DateUtil.getDescriptiveTimeInterval(timeToKeep);
							}
							// A zero or negative interval skips the task, so nothing is deleted
							// when the time to keep could not be understood.
							if (interval > 0) {
	
								// Files last modified before this cutoff are the ones deleted from
								// each node folder.
								long timestamp = now - interval;
								
								List<SyncLogsNodeConfiguration> nodesConfig = config.getNodesConfig();
								if (nodesConfig != null && nodesConfig.size() > 0) {
									SyncLogsNodeConfiguration nodeConfig = null;
									String nodeRepositoryDirectory = null;
									File nodeRepositoryDir = null;
									for (int j = 0; j < nodesConfig.size(); j++) {
										nodeConfig = nodesConfig.get(j);
										nodeRepositoryDirectory = nodeConfig.getRepositoryDiretory();
										if (nodeRepositoryDirectory != null && nodeRepositoryDirectory.trim().length() > 0) {
											// Node directories are resolved relative to the task's
											// repository directory.
											nodeRepositoryDir = new File(repositoryDir, nodeRepositoryDirectory);
											if (nodeRepositoryDir.exists()) {
												FileUtil.deleteChildrenByTimestamp(nodeRepositoryDir, timestamp, false, false);
												
												// if the node folder is empty and was not modified for longer than the configured time to keep, delete the folder as well
												File[] filesToDelete = nodeRepositoryDir.listFiles();
												// listFiles returns null when the path cannot be
												// listed, which is treated as empty. A folder
												// emptied just now can still be kept, because its
												// lastModified time may be recent.
												if ((filesToDelete == null || filesToDelete.length == 0) && now - nodeRepositoryDir.lastModified() > emptyFolderTimeToKeep) {
													try {
														// A failed folder delete is ignored; the folder is
														// checked again on the next run.
														FileUtil.deleteFile(nodeRepositoryDir);
													}
													catch (IOException e) {
													}
												}
											}
											
											// marks the node cache so that the task runner performs a full scan
											File nodeCacheDirectory = getNodeCacheDirectory(task.getId(), nodeConfig).getAbsoluteFile();
											// The marker is written whether or not the node
											// repository folder existed, but only into a cache
											// directory that already exists.
											if (nodeCacheDirectory.exists()) {
												File fullScanFile = new File(nodeCacheDirectory, "fullscan");
												try {
													fullScanFile.createNewFile();
												}
												catch (IOException e) {
													log.error("Failed to create file " + fullScanFile, e);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Picks the cache folder name from the node key, else the repository directory with '/', '\',
	 * whitespace and ':' replaced by '_', else "noderunner". For example, "C:\logs\node 1" becomes
	 * "C__logs_node_1". ZALMERIO_ROOT_PATH is joined by plain string concatenation, so it must end
	 * with a separator.
	 */
	protected static File getNodeCacheDirectory(String taskId, SyncLogsNodeConfiguration nodeConfig) {
		String key = null;
		if (nodeConfig.getKey() != null && nodeConfig.getKey().length() > 0) {
			key = nodeConfig.getKey();
		}
		else if (nodeConfig.getRepositoryDiretory() != null && nodeConfig.getRepositoryDiretory().length() > 0) {
			key = nodeConfig.getRepositoryDiretory();
			key = key.replaceAll("[/\\\\\\s:]", "_");
		}
		else {
			key = "noderunner";
		}
		
		File cacheDirectory = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + taskId);
		return new File(cacheDirectory, key);
	}
	
	/**
	 * Only "syncLogs" tasks may be pinned to a node, and only while dynamic allocation is off;
	 * null gives false.
	 */
	public static boolean isAllowSetAssignedNode(String type) {
		if (type != null) {
			if (Configuration.getInstance().isDynamicAllocation())
				return false;
			
			if (type.equals("syncLogs"))
				return true;
		}
		return false;
	}
	
	/**
	 * Unlike the per-node markers above, this marker goes in the task's own cache directory.
	 * Returns true if it already exists or was created, and false on IO failure, an unknown id, or
	 * a task of another type.
	 */
	public static boolean writeSyncLogsTaskFullScanFile(String id) {
		XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
		if (task instanceof SyncLogsTask) {
			File fullScanFile = new File(((SyncLogsTask) task).getCacheDir(), "fullscan");
			try {
				return fullScanFile.exists() ? true : fullScanFile.createNewFile();
			}
			catch (IOException e) {
				log.error("Failed to create full scan file for sync logs task " + task.getName() + " (" + task.getId() + ")", e);
			}
		}
		else {
			// instanceof is false for null, so this branch separates an unknown id from a task of
			// the wrong type for the log.
			if (task == null) {
				log.error("No task found for id " + id);
			}
			else {
				log.error("Task with id " + id + " is not a SyncLogs task");
			}
		}
		return false;
	}
	
	/**
	 * Same pattern as the full-scan marker, with the file named "recreateData"; an existing file
	 * counts as success.
	 */
	public static boolean writeSyncLogsTaskRecreateDataFile(String id) {
		XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
		if (task instanceof SyncLogsTask) {
			File recreateDataFile = new File(((SyncLogsTask) task).getCacheDir(), "recreateData");
			try {
				return recreateDataFile.exists() ? true : recreateDataFile.createNewFile();
			}
			catch (IOException e) {
				log.error("Failed to create recreate data file for sync logs task " + task.getName() + " (" + task.getId() + ")", e);
			}
		}
		else {
			if (task == null) {
				log.error("No task found for id " + id);
			}
			else {
				log.error("Task with id " + id + " is not a SyncLogs task");
			}
		}
		return false;
		
	}
	
	/**
	 * Same pattern again, with the file named "checksumUpdate" in the sync task's cache directory.
	 */
	public static boolean writeSyncLogsTaskChecksumUpdateFile(String id) {
		XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
		if (task instanceof SyncLogsTask) {
			File checksumUpdateFile = new File(((SyncLogsTask) task).getCacheDir(), "checksumUpdate");
			try {
				return checksumUpdateFile.exists() ? true : checksumUpdateFile.createNewFile();
			}
			catch (IOException e) {
				log.error("Failed to create checksum update file for sync logs task " + task.getName() + " (" + task.getId() + ")", e);
			}
		}
		else {
			if (task == null) {
				log.error("No task found for id " + id);
			}
			else {
				log.error("Task with id " + id + " is not a SyncLogs task");
			}
		}
		return false;
		
	}

	/**
	 * Runs one cleanup pass directly, using whatever task manager and configuration state the
	 * process has.
	 */
	public static void main(String[] args) {
		deleteSyncLogsOldFiles();
	}
}
