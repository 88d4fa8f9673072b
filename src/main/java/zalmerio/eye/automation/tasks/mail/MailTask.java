/*
 * Sends an email as an automation task, configured from an XML element's attributes and, per run,
 * from task data properties. execute() checks its guards and then takes one of three paths: a
 * plain send, a log-verifier path that exports matched log records through ExportFlow as an
 * attachment, or a search-verifier path that exports a search result model the same way. Each path
 * resolves the from and to ids into MailAccount objects through getMailAcountFromId, may append a
 * dashboard PDF, and hands the message to PostOffice. Placeholders in subject and body are filled
 * only when setTaskData runs, because it rebuilds both from the configured text each time. After
 * sending, the log-verifier path updates the first verifier listener's failure flags and data
 * references.
 */
package zalmerio.eye.automation.tasks.mail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.LogBasedVerifier;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.LogVerifierResult;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.SearchVerifierResult;
import zalmerio.eye.verifiers.SearchVerifierResultModelWrapper;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierListener;
import zalmerio.eye.verifiers.VerifierTasksListener;
import zalmerio.eye.verifiers.VerifiersHelper;

public class MailTask extends XpoTask {

	static Logger log = Logger.getLogger(MailTask.class);
	/**
	 * Logger named "events"; each successful send is recorded here, while errors go to the class
	 * logger above.
	 */
	static Logger evtlog = Logger.getLogger("events");

	/**
	 * Values of the DataFormat attribute. The export paths match XML, CSV, TAB and PLAIN
	 * case-insensitively to pick a transformer, while the NONE check and isTransformData compare
	 * exactly.
	 */
	public static final String XML = "XML";
	public static final String CSV = "CSV";
	public static final String TAB = "TAB";
	public static final String PLAIN = "PLAIN";
	public static final String NONE = "NONE";

	/**
	 * Special from/to id that getMailAcountFromId replaces with the configured system mail
	 * address; if the sender cannot be resolved under this id, the recipient's account is reused
	 * as the sender.
	 */
	public static final String SYSTEM_ADDRESS_ID = "systemAddress";

	public static final String ATT_MAIL_ACC_TO_ID = "MailAccountToId";
	public static final String ATT_MAIL_ACC_FROM_ID = "MailAccountFromId";
	public static final String ATT_DATA_FORMAT = "DataFormat";
	public static final String ATT_ATTACH_FILE_AS_ZIP = "AttachFileAsZip";

	public static final String ATT_MAIL_SUBJECT = "MailSubject";
	public static final String ATT_MAIL_BODY = "MailBody";
	
	public static final String TYPE_MAIL = "email"; 
	
	public static final String ATT_SEND_EVENT_SUMMARY = "sendEventSummary";
	
	public static final String ATT_ATTACH_DASHBOARD = "attachDashboard";
	public static final String ATT_APP_ID = "appId";
	public static final String ATT_VIEW_ID = "viewId";
	public static final String ATT_EXPORT_INDEX = "exportIndex";
	
	/**
	 * Optional task data key for changing the verifier fail notification subject
	 */
	public static final String TASK_DATA_SUBJECT_KEY = "[Subject]";
	
	/**
	 * Optional task data key for changing the verifier fail notification body
	 */
	public static final String TASK_DATA_BODY_KEY = "[Body]";
	
	/**
	 * Task data key whose value setTaskData stores in url; a non-empty url makes
	 * executeWithoutVerifier send through sendHtml instead of sendMail.
	 */
	public static final String TASK_DATA_URL_KEY = "[URL]";
	
	/**
	 * When its value is exactly "true", the search path sends the body as HTML and updateBody
	 * separates an appended event summary with "<br><br>" instead of blank lines.
	 */
	public static final String TASK_DATA_SEND_BODY_AS_HTML = "[SEND_BODY_AS_HTML]";

	/**
	 * Optional task data key for adding an attachment to the notification email
	 */
	public static final String TASK_DATA_ATTACHMENT_PATH = "[ATTACHMENT_PATH]";
	
	/**
	 * Splits the attachment path value into several files, for example "a.txt---b.txt" gives two
	 * attachments.
	 */
	public static final String TASK_DATA_ATTACHMENT_PATH_SEPARATOR = "---";
	
	
	/**
	 * Cap on the number of events a transformer writes into an export, read once when the class
	 * loads from mail.maxEventsToAttach, with 10000 when the property is absent.
	 */
	public static final long MAX_NUMBER_OF_EVENTS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("mail.maxEventsToAttach", 10000);
		
	
	/**
	 * Each id may be a mail address containing '@', an address-book account id, systemAddress, or
	 * principal ids separated by ';'.
	 */
	public String fromId = "";
	public String toId = "";
	/**
	 * Working copies that setTaskData overwrites with substituted text; configuredSubject and
	 * configuredBody keep the text as configured, and getConfiguration writes those back so
	 * substituted values are not persisted.
	 */
	public String subject = "";
	public String body = "";
	private String configuredSubject = "";
	private String configuredBody = "";
	public String dataFormat = "";
	
	public String url;
	
	protected List<String> links;
		

	/**
	 * Makes updateBody append a record-columns placeholder to the body.
	 */
	protected boolean sendEventSummary = false;
	
	protected boolean attachDashboard = false;

	/**
	 * Starts from the mail.attachFilesAsZip property (true when absent); setConfiguration uses
	 * this value as the fallback when the XML attribute is missing.
	 */
	protected boolean attachFileAsZip = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("mail.attachFilesAsZip", true);
	
	protected String appId;
	protected String viewId;
	/**
	 * setConfiguration stores -1 when the attribute is absent; getConfiguration and
	 * appendDashboardAttachment treat -1 as "no specific widgets task".
	 */
	protected int exportIndex;

	

	public MailTask() {
		super();
		setType(TYPE_MAIL);
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setToId(elem.getAttribute(ATT_MAIL_ACC_TO_ID));
		setFromId(elem.getAttribute(ATT_MAIL_ACC_FROM_ID));
		setSubject(elem.getAttribute(ATT_MAIL_SUBJECT));
		setBody(elem.getAttribute(ATT_MAIL_BODY));
		
		String df = elem.getAttribute(ATT_DATA_FORMAT);
		// DOM getAttribute returns an empty string for a missing attribute, so an absent
		// DataFormat becomes NONE and turns data export off.
		if (df == null || df.length() == 0) {
			df = NONE;
		}
		setDataFormat(df);
		
		setAttachFileAsZip(XMLUtil.getAttribute(elem, ATT_ATTACH_FILE_AS_ZIP, attachFileAsZip));
		
		setSendEventSummary(XMLUtil.getAttribute(elem, ATT_SEND_EVENT_SUMMARY, false));
		setAttachDashboard(XMLUtil.getAttribute(elem, ATT_ATTACH_DASHBOARD, false));
		
		// Dashboard attributes are read only when attachDashboard is true; otherwise appId, viewId
		// and exportIndex keep whatever values they already had.
		if (isAttachDashboard()) {
			setAppId(XMLUtil.getAttribute(elem, ATT_APP_ID, null));
			setViewId(XMLUtil.getAttribute(elem, ATT_VIEW_ID, null));
			setExportIndex(XMLUtil.getAttribute(elem, ATT_EXPORT_INDEX, -1));
		}
	}

	/**
	 * Mirrors setConfiguration so the element can be read back by it; subject and body are written
	 * from their configured copies.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.mail.MailTask");
		elem.setAttribute(ATT_MAIL_ACC_TO_ID, getToId());
		elem.setAttribute(ATT_MAIL_ACC_FROM_ID, getFromId());
		if(configuredSubject != null ) {
			elem.setAttribute(ATT_MAIL_SUBJECT, configuredSubject);
		}
		if(configuredBody != null ) {
			elem.setAttribute(ATT_MAIL_BODY, configuredBody);
		}
		elem.setAttribute(ATT_DATA_FORMAT, getDataFormat());
		elem.setAttribute(ATT_SEND_EVENT_SUMMARY, String.valueOf(sendEventSummary));
		elem.setAttribute(ATT_ATTACH_DASHBOARD, String.valueOf(attachDashboard));
		// Dashboard attributes are written only when a view is chosen, and the index is omitted at
		// -1 so a reload maps it back to -1.
		if (attachDashboard && viewId != null) {
			elem.setAttribute(ATT_APP_ID, appId);
			elem.setAttribute(ATT_VIEW_ID, viewId);
			if (exportIndex != -1) {
				elem.setAttribute(ATT_EXPORT_INDEX, String.valueOf(exportIndex));
			}
		}
		
		elem.setAttribute(ATT_ATTACH_FILE_AS_ZIP, String.valueOf(isAttachFileAsZip()));
		
		return elem;
	}

	/**
	 * Compares the recipient id exactly with the monitor.alert.dummy.to.mail property; execute
	 * silently skips such tasks.
	 */
	@Override
	public boolean isDummyNotification() {
		// A notification is a dummy when its recipient matches the configured dummy address
		String mailToSwitch = Configuration.getInstance().getPropertiesManager()
				.getProperty("monitor.alert.dummy.to.mail", "dummy@dummy.com");
		return mailToSwitch.equals(getToId());
	}

	@Override
	public void execute() {
		if (isDisabled() || isDummyNotification()) {
			return;
		}

		Configuration conf = Configuration.getInstance();
		MailConfig mail = conf.getMailConfigurationManager();

		String host = mail.getSmtpHost();

		// An empty SMTP host or the placeholder host means mail was never configured, so nothing
		// is attempted.
		boolean isDefaultMailSettings = (host.length() == 0) || host.equals("my.domain.com");
		if (isDefaultMailSettings) {
			log.error("Cannot execute task " + getName() + ", mail settings are not valid");
			return;
		}

		// register() must succeed before sending; the finally block pairs it with unRegister so
		// the registration is released even when a send throws.
		boolean canRun = register();
		if (!canRun) {
			log.error("Cannot execute task " + getName());
			return;
		}

		try {
			// No verifier, or a verifier of any other type, takes the plain path without data
			// export.
			if (getVerifier() == null
					|| (!(getVerifier() instanceof LogVerifier) && ! (getVerifier() instanceof SearchVerifier))) {
				executeWithoutVerifier();
			} else {
				executeWithVerifier();
			}
		} finally {
			unRegister();
		}
	}

	/**
	 * Resolution order: systemAddress is first replaced by the system address; an id with '@'
	 * after its first character becomes a new account with that address; otherwise the address
	 * book is asked. Only if that yields nothing and security is enabled, each ';'-separated part
	 * is checked as a group, then as a user. On the first match the account's address is the whole
	 * id, so "u1;g2" returns an account with address "u1;g2". Returns null for a null id or when
	 * nothing matches.
	 */
	public MailAccount getMailAcountFromId(AddressBook adBook, String id) {
		MailAccount result = null;
		if (id == null) {
			return null;
		}

		if (id.equals(SYSTEM_ADDRESS_ID)) {
			id = Configuration.getInstance().getMailConfigurationManager().getSystemMailAddress();
		}

		// Requires '@' at index 1 or later, so "@host" goes to the address book instead.
		if (id.indexOf("@") > 0) {
			result = new MailAccount();
			result.setMailAddress(id);
		} else {
			result = (MailAccount) adBook.getAccountById(id);
		}
		
		if (result == null) {
			
			String[] ids = id.split(";");
			for (int i = 0; i < ids.length; i++) {
				String principalId = ids[i];
				WebSecurityManager manager = WebSecurityManager.getInstance();
				// With security disabled no principal is checked and the method returns null.
				if (manager.isSecurityEnabled()) {
					ZalmerioGroup group = manager.getGroup(null, principalId);
					if (group != null) {
						result = new MailAccount();
						result.setMailAddress(id);

						return result;
					}
				
					ZalmerioUser zalmerioUser = manager.getUser(null, principalId);
					if (zalmerioUser != null) {
						result = new MailAccount();
						result.setMailAddress(id);

						return result;
					}
					
				}
			}
						
		}

		return result;
	}

	/**
	 * Task data properties override subject, body and URL for this send; getProperty falls back to
	 * the current field values when a key is absent.
	 */
	public void executeWithoutVerifier() {
		AddressBook adBook = AddressBook.getInstance();
		MailAccount from = getMailAcountFromId(adBook, getFromId());
		MailAccount to = getMailAcountFromId(adBook, getToId());
		// Lets a systemAddress sender that cannot be resolved fall back to the recipient's
		// account.
		if (from == null && SYSTEM_ADDRESS_ID.equals(getFromId())) {
			from = to;
		}
		
		if (from == null || to == null) {
			log.error("Unable to send mail: Mail Account 'To' or 'From' are null");
			return;
		}
		
		String dataSubject = getSubject();
		String dataBody = getBody();
		String dataUrl = getUrl();
		
		String attachmentPath = null;
		
		TaskData data = getTaskData();
		if (data != null) {
			Properties props = data.getTaskDataProperties();
			if (props != null) {
				dataSubject = props.getProperty(TASK_DATA_SUBJECT_KEY, getSubject());
				dataBody = props.getProperty(TASK_DATA_BODY_KEY, getBody());
				dataUrl = props.getProperty(TASK_DATA_URL_KEY, getUrl());
				
				attachmentPath = props.getProperty(TASK_DATA_ATTACHMENT_PATH, null);
			}
		}
		
		try {
			// An attachment path takes precedence over a URL, and in that case the body is sent as
			// an empty string.
			if (attachmentPath != null && attachmentPath.length() > 0) {
				status.addStatus("Sending Mail To - " + to.getFirstName());
				
				String[] attachments = attachmentPath.split(TASK_DATA_ATTACHMENT_PATH_SEPARATOR);
				Vector attach = new Vector();
				// Blank segments are skipped, so "a.txt---" yields one file.
				for (int i = 0; i < attachments.length; i++) {
					String att = attachments[i];
					if (att != null && att.trim().length() > 0) {
						attach.add(new File(att));
					}
				}
				
				PostOffice.sendWithAttachments(from, to, dataSubject, "", attach);
			} else if (dataUrl == null || dataUrl.length() == 0) {
				status.addStatus("Sending Mail To - " + to.getFirstName());
				PostOffice.sendMail(from, to, dataSubject, dataBody);
			} else {
				status.addStatus("Sending Mail To - " + to.getFirstName());
				PostOffice.sendHtml(from, to, dataSubject, dataBody, dataUrl);
			}
			evtlog.info("[email] Email sent: From=" + from.getMailAddress() + " To=" + to.getMailAddress() + " Subject=" + subject);
			status.addStatus("[email] Email sent: From=" + from.getMailAddress() + " To=" + to.getMailAddress() + " Subject=" + subject);
		} catch (Exception e1) {
			log.error("Unable to send mail", e1);
		}
			
	}
	
	/**
	 * execute has already ensured the verifier is one of these two types.
	 */
	public void executeWithVerifier() {
		Verifier verifier = getVerifier();
		if (verifier instanceof LogVerifier) {
			executeWithLogVerifier();
		} else if (verifier instanceof SearchVerifier) {
			executeWithSearchVerifier();
		}
	}
	
	/**
	 * Steps: obtain the log browsing manager, apply the verifier's filter, optionally export
	 * matching records to a file, append a dashboard PDF, send, update listener state, and dispose
	 * the manager.
	 */
	public void executeWithLogVerifier() {
		
		LogVerifier verifier = (LogVerifier) getVerifier();
		LogVerifierResult verResult = (LogVerifierResult) getVerifierResult();
		
		LogBrowsingManager lbm = null;
		
		String logId = verifier.getLogId();
		String filterId = verifier.getLogFilterId();
		String dataRef = verResult.getLogDataRef();
		
		Vector attach = new Vector();
		
		try {
			// Failing to load the manager marks the task failed, and the null check below then
			// returns before any mail is sent.
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		} catch (Exception e1) {
			log.error("Unable to load the log browsing manager", e1);
			setFailed(true);
		}
		
		if (lbm == null) {
			return;
		}
		
		String filterName = null;
		if (filterId != null) {
			// A comma list such as "f1,f2" is combined into one multi-filter registered with the
			// manager; a single id is activated directly, and its collection's name is used for
			// the subject.
			if (filterId.indexOf(",") != -1) {
				String[] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for (int i = 0; i < filterIds.length; i++) {
					filtersList.add(filterIds[i]);
				}
				FilterCollection fc = FilterManager.createMultiFilter(lbm.getName(), lbm, filtersList);
				if (fc != null) {
					lbm.getFilterManager().addFilterCollection(fc);
					filterName = fc.getName();
				}
			} else {
				lbm.getFilterManager().setActiveFilterId(filterId);
				filterName = lbm.getFilterManager().getFilterCollectionById(filterId).getName();
			}
		}
		
		// [SINGLE_EVENT_EXECUTION] equal to "true" skips the export; [VERIFIER_DATA_REF] gives a
		// data reference where the export stops.
		boolean singleEventExecution = false;
		String maxDataRef = null;
		
		TaskData data = getTaskData();
		if (data != null) {
			Properties props = data.getTaskDataProperties();
			if (props != null) {
				
				String singleEventExecutionStr = props.getProperty("[SINGLE_EVENT_EXECUTION]");
				singleEventExecution = singleEventExecutionStr != null && singleEventExecutionStr.equals("true"); 				
				
				maxDataRef = props.getProperty("[VERIFIER_DATA_REF]");
			}
		}
		
		// Export happens only when not in single-event mode, a format other than NONE is set, and
		// the verifier result has at least one record.
		if (!singleEventExecution && !dataFormat.equals(NONE) && verResult.getNumberOfRecords() > 0) {
			Transformer trans = null;
			if (dataFormat.equalsIgnoreCase(XML)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_XML);
			} else if (dataFormat.equalsIgnoreCase(CSV)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);
			} else if (dataFormat.equalsIgnoreCase(TAB)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
			} else if (dataFormat.equalsIgnoreCase(PLAIN)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE);
			}

			// An unknown format leaves the transformer null, and the export flow below still runs
			// with it.
			if (trans == null) {
				log.error("Unable to create transformer from type - " + dataFormat);
			} else {
				trans.setMaxEventsToTransform(MAX_NUMBER_OF_EVENTS);
			}
			
			if (maxDataRef != null && maxDataRef.length() > 0) {
				DataReference maxRef = DataReference.createInstanceFromKey(maxDataRef);
				if (maxRef != null && trans != null) {
					trans.setMaxDataRef(maxRef);
				}
			}
			
			// The data source is positioned at the verifier result's data reference, or at its
			// start when none is given, before the flow runs on the same manager; a positioning
			// error marks the task failed but the export still runs.
			DataReference ref = null;
			if (dataRef != null && dataRef.length() > 0) {
				ref = DataReference.createInstanceFromKey(dataRef);
			}

			try {

				if (ref != null) {
					lbm.getDefaultLinearDataBuilder().getLinearDataSource().goToByRef(ref);
				} else {
					lbm.getDefaultLinearDataBuilder().getLinearDataSource().goStart();
				}
			} catch (Exception e) {
				log.error("Unable to go to data ref ", e);
				setFailed(true);
			}

			ExportFlow flow = new ExportFlow();
			flow.setLogBrowsingManager(lbm);
			flow.setTransformer(trans);
			flow.setDoZip(isAttachFileAsZip());
			
			File zipFile = null;
			try {
				 // Returns the exported file, zipped when doZip is set; a null result adds no
				 // attachment.
				 zipFile = flow.execute(false);
			} catch (Exception e) {
				log.error("Unable to create transformer from type - " + dataFormat, e);
				setFailed(true);
			}
			
			if (zipFile != null) {
				attach.add(zipFile);
			}
		}
		
		// Append Dashboard export if defined
		appendDashboardAttachment(attach);
		
		AddressBook adBook = AddressBook.getInstance();
		MailAccount from = getMailAcountFromId(adBook, getFromId());
		MailAccount to = getMailAcountFromId(adBook, getToId());
		if (from == null && SYSTEM_ADDRESS_ID.equals(getFromId())) {
			from = to;
		}

		if (from == null || to == null) {
			log.error("Unable to send mail: Mail Account 'To' (id=" + getToId() + ") or 'From' (id=" + getFromId() + ") are null, subject is " + getSubject());
		} else {
			try {
				String mailSubject = getSubject();
				// Text before a "[END_OF_SUBJECT]" marker is kept and trimmed, so "Disk alert
				// [END_OF_SUBJECT] x" becomes "Disk alert"; a marker at position 0 is ignored.
				int index = mailSubject == null ? -1 : mailSubject.indexOf("[END_OF_SUBJECT]");
				if (index > 0) {
					mailSubject = mailSubject.substring(0, index).trim();
				}
				
				// An empty subject is generated, e.g. subject "" with verifier V and log L gives "
				// [Monitor - V] [Log - L]", plus the filter name if any.
				if (mailSubject == null || mailSubject.length() <= 0) {
					mailSubject = getSubject() + " [" + "Monitor - " + verifier.getName() + "] "
					+ "[" + "Log - " + lbm.getName() + "]";
					if (filterName != null) {
						mailSubject += " [Filter - " + filterName + "]";
					}
				}
				
				// Attachments are sent only when there are records, at least one file was
				// collected, and either a data format or a dashboard view is configured.
				if (verResult.getNumberOfRecords() > 0 && attach.size() > 0
						&& ((dataFormat != null && !dataFormat.equals(NONE)) || (attachDashboard && viewId != null))) {
					PostOffice.sendWithAttachments(from, to, mailSubject, getBody(), attach);
				} else {
					// If no attachments sent, send a plain text one
					if (mailSubject == null || mailSubject.length() == 0 || index <= 0) {
						mailSubject = getSubject() + " [" + "Monitor - " + verifier.getName() + "] "
								+ "[" + "Log - " + lbm.getName() + "]";
					}
					if (filterName != null) {
						mailSubject += " [Filter - " + filterName + "]";
					}
					
					PostOffice.sendMail(from, to, mailSubject, getBody());
				}
				evtlog.info("[email] Email sent: From=" + from.getMailAddress() + " To=" + to.getMailAddress() + " Subject=" + subject);
			} catch (Exception e1) {
				log.error("Unable to send mail", e1);
				setFailed(true);
			}
			
			// Only the first registered listener is consulted; get(0) and the cast require the
			// verifier to have at least one listener.
			VerifierListener vl = (VerifierListener)verifier.getListeners().get(0);
			VerifierTasksListener l = null;
			if (vl instanceof VerifierTasksListener) {
				l = (VerifierTasksListener)vl;
			}
			
			// When tasks run asynchronously, a failure rolls the verifier's data reference back to
			// the previous one so the next run covers the same records, while success advances the
			// previous reference; in synchronous mode the references are left alone.
			if (isFailed()) {
				if( (l != null) && !l.isExecuteTasksSynchronically() ) {
					verifier.setDataRef(verifier.getPrevDataRef());
				}
				
				//set failure
				if (l != null) {
					// Records whether the failure tasks or the success tasks could not be
					// executed, depending on which outcome the verifier result reports.
					if (verResult.isFailure()) {
						l.setFailedToExeFailureTasks(true);
					} else if (verResult.isSuccess()) {
						l.setFailedToExeSuccessTasks(true);
					}
				}			
			} else {
				if( (l != null) && !l.isExecuteTasksSynchronically() ) {
					verifier.setPrevDataRef(verifier.getDataRef());
				}
				
				if (l != null) {
					if (verResult.isFailure()) {
						l.setFailedToExeFailureTasks(false);
					} else if (verResult.isSuccess()) {
						l.setFailedToExeSuccessTasks(false);
					}
				}
			}
		}
									
		// The manager is disposed after sending, and errors while disposing are ignored.
		try {
			lbm.dispose();
		} catch (Exception e) {
		}
	}

	/**
	 * Same steps as the log path, but the export reads from a search result model, and the
	 * addresses, subject and body go through task data substitution.
	 */
	public void executeWithSearchVerifier() {
		SearchVerifier verifier = (SearchVerifier) getVerifier();
		SearchVerifierResult verResult = (SearchVerifierResult) getVerifierResult();

		SearchResultDataModel resultModel = null;
		// The model is taken from memory when present, otherwise loaded from the repository path;
		// if neither works, no export happens.
		if (verResult.getResultModel() != null) {
			resultModel = verResult.getResultModel();
		} else if (verResult.getResultModelRepositoryPath() != null) {
			SearchVerifierResultModelWrapper wrapper = VerifiersHelper.loadModel(verResult);
			if (wrapper != null) {
				resultModel = wrapper.getResultModel();
			}
		}

		Vector attach = new Vector();

		boolean singleEventExecution = false;
		boolean sendBodyAsHtml = false;

		TaskData data = getTaskData();
		if (data != null) {
			Properties props = data.getTaskDataProperties();
			if (props != null) {

				String singleEventExecutionStr = props.getProperty("[SINGLE_EVENT_EXECUTION]");
				singleEventExecution = singleEventExecutionStr != null && singleEventExecutionStr.equals("true");

				String sendBodyAsHtmlStr = props.getProperty(TASK_DATA_SEND_BODY_AS_HTML);
				sendBodyAsHtml = sendBodyAsHtmlStr != null && sendBodyAsHtmlStr.equals("true");
			}
		}

		// Unlike the log path, no maximum data reference is applied here.
		if (!singleEventExecution && !dataFormat.equals(NONE) && verResult.getNumberOfRecords() > 0
				&& resultModel != null) {
			Transformer trans = null;
			if (dataFormat.equalsIgnoreCase(XML)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_XML);
			} else if (dataFormat.equalsIgnoreCase(CSV)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);
			} else if (dataFormat.equalsIgnoreCase(TAB)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
			} else if (dataFormat.equalsIgnoreCase(PLAIN)) {
				trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE);
			}

			if (trans == null) {
				log.error("Unable to create transformer from type - " + dataFormat);
			} else {
				trans.setMaxEventsToTransform(MAX_NUMBER_OF_EVENTS);
			}

			ExportFlow flow = new ExportFlow();
			flow.setSearchResultDataModel(resultModel);
			flow.setTransformer(trans);
			flow.setDoZip(isAttachFileAsZip());

			File zipFile = null;
			try {
				zipFile = flow.execute(false);
			} catch (Exception e) {
				log.error("Unable to create transformer from type - " + dataFormat, e);
				setFailed(true);
			}

			if (zipFile != null) {
				attach.add(zipFile);
			}
		}

		// Append Dashboard export if defined
		appendDashboardAttachment(attach);

		// Runs before the ids, subject and body are passed through replaceStringfromTaskData.
		addGroupVariabelsToTaskData();

		AddressBook adBook = AddressBook.getInstance();
		String fromId = getFromId();
		// Ids may contain placeholders; after substitution, duplicate addresses are removed before
		// resolution.
		String parsedFromId = replaceStringfromTaskData(fromId, taskData);
		String fromAddressStr = removeDuplicatesAddresses(parsedFromId);
		MailAccount from = getMailAcountFromId(adBook, fromAddressStr);
		
		String toId = getToId();
		String parsedToId = replaceStringfromTaskData(toId, taskData);
		String toAddressStr = removeDuplicatesAddresses(parsedToId);
		MailAccount to = getMailAcountFromId(adBook, toAddressStr);
		
		// The fallback checks the raw configured fromId, not the substituted one.
		if (from == null && SYSTEM_ADDRESS_ID.equals(fromId)) {
			from = to;
		}

		if (from == null || to == null) {
			log.error("Unable to send mail: Mail Account 'To' (id=" + toId + ") or 'From' (id=" + fromId
					+ ") are null, subject is " + getSubject());
		} else {
			try {

				String mailSubject = replaceStringfromTaskData( getSubject(), taskData);
				String mailBody = replaceStringfromTaskData(getBody(), taskData);
				int index = mailSubject == null ? -1 : mailSubject.indexOf("[END_OF_SUBJECT]");
				if (index > 0) {
					mailSubject = mailSubject.substring(0, index).trim();
				}

				// A subject without a marker after its first character gets a suffix, e.g. "Alert"
				// with verifier V and query q gives "Alert [Monitor - V] [Search - q]".
				if (mailSubject == null || mailSubject.length() == 0 || index <= 0) {
					mailSubject = mailSubject + " [" + "Monitor - " + verifier.getName() + "] " + "["
							+ "Search - " + verifier.getSearchQuery() + "]";
				}

				if (verResult.getNumberOfRecords() > 0 && attach.size() > 0 && ((dataFormat != null
						&& !dataFormat.equals(NONE)) || (attachDashboard && viewId != null))) {
					PostOffice.sendWithAttachments(from, to, mailSubject, mailBody, attach, sendBodyAsHtml);
				} else {
					// Without attachments the HTML flag still decides between sendHtml (with no
					// URL) and sendMail.
					if (sendBodyAsHtml) {
						PostOffice.sendHtml(from, to, mailSubject, mailBody, null, sendBodyAsHtml);
					} else {
						PostOffice.sendMail(from, to, mailSubject, mailBody);
					}
				}

				evtlog.info("[email] Email sent: From=" + from.getMailAddress() + " To=" + to.getMailAddress()
						+ " Subject=" + subject);
			} catch (Exception e1) {
				log.error("Unable to send mail", e1);
				setFailed(true);
			}			
		}
		
	}

	/**
	 * Lowercases the ';'-separated list and removes duplicates through a HashSet, so "A@x;a@x;b@x"
	 * gives two entries in no fixed order. An empty input gives "", and a list that splits to
	 * nothing, such as ";", also gives "".
	 */
	private String removeDuplicatesAddresses(String parsedAddresses) {
		String result = "";
		if (StringUtil.isEmpty(parsedAddresses)) {
			return result;
		}
		// systemAddress is returned unchanged because lowercasing it would stop
		// getMailAcountFromId from recognising it.
		if (SYSTEM_ADDRESS_ID.equals(parsedAddresses)) {
			return parsedAddresses;
		}
		
		String[] splittedAddresses = parsedAddresses.toLowerCase().split(";");
		if (splittedAddresses.length==0) {
			return result;
		}
		
		Set<String> addressesSet = new HashSet<>(Arrays.asList(splittedAddresses));
		result = addressesSet.stream().collect(Collectors.joining(";"));
		
		return result;
	}

	/**
	 * Exports the configured dashboard to a PDF and adds it only if the file exists; with
	 * exportIndex -1 no widgets task is passed, and an unknown view adds nothing.
	 */
	protected void appendDashboardAttachment(Vector attach) {
		if (attachDashboard && viewId != null) {
			WidgetsView view = AppsManager.getInstance().getDashboard(viewId);
			if (view != null) {
				WidgetsViewTask widgetsTask = null;
				if (exportIndex != -1) {
					WidgetsViewTasks widgetsTasks = view.getWidgetsViewTasks();
					if (widgetsTasks != null) {
						widgetsTask = widgetsTasks.getWidgetsViewTaskByIndex(exportIndex);
					}
				}
				String attachmentPath = WidgetsDataHelper.createWidgetsViewPDFAttachment(view, widgetsTask, null, null);
				if (attachmentPath != null) {
					File pdfFile = new File(attachmentPath);
					if (pdfFile.exists()) {
						attach.add(pdfFile);
					}
				}
			}
		}
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * Sets both the working and the configured copy, so the next setTaskData starts from this
	 * text.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
		this.configuredSubject = subject;
	}

	public String getBody() {
		return body;
	}

	/**
	 * Like setSubject, this also replaces the configured copy that getConfiguration persists.
	 */
	public void setBody(String body) {
		this.body = body;
		this.configuredBody = body;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String DataFormat) {
		this.dataFormat = DataFormat;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isSendEventSummary() {
		return sendEventSummary;
	}

	public void setSendEventSummary(boolean sendEventSummary) {
		this.sendEventSummary = sendEventSummary;
	}

	public boolean isAttachDashboard() {
		return attachDashboard;
	}

	public void setAttachDashboard(boolean attachDashboard) {
		this.attachDashboard = attachDashboard;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public int getExportIndex() {
		return exportIndex;
	}

	public void setExportIndex(int exportIndex) {
		this.exportIndex = exportIndex;
	}

	/**
	 * Keeps updateBody from appending the summary placeholder twice; setTaskData resets it on
	 * every call.
	 */
	protected boolean bodyUpdated = false;
	@Override
	public void setTaskData(TaskData taskData) {
		// Restores the configured subject and body first, so substitution and the summary append
		// start from the original text on each run.
		super.setTaskData(taskData);
		subject = configuredSubject;
		body = configuredBody;
		bodyUpdated = false;
				
		// With null task data, subject and body stay as configured and url keeps its previous
		// value.
		if (taskData == null) {
			return;
		}
		
		// Placeholders in subject and body are filled in here from the configured values,
		// overwriting the fields; the configured text is restored first, so the event summary is
		// appended once per run.
		subject = replaceStringfromProps(subject);
		
		Properties prop = taskData.getTaskDataProperties();
		boolean sendBodyAsHtml = false;
		if(prop != null) {
			String sendBodyAsHtmlStr = prop.getProperty(TASK_DATA_SEND_BODY_AS_HTML, "false");
			sendBodyAsHtml = sendBodyAsHtmlStr != null && sendBodyAsHtmlStr.equals("true");
			// updateBody runs before substitution so the appended record placeholder is replaced
			// too; url becomes null when the key is absent.
			body = replaceStringfromProps(updateBody(sendBodyAsHtml));
			url = prop.getProperty(TASK_DATA_URL_KEY);
		}
		
	}
	


	@Override
	protected boolean isHTMLLink(Properties prop) {
		// Matches "true" exactly; any other value, including "TRUE", counts as false.
		String sendBodyAsHtmlStr = prop.getProperty(TASK_DATA_SEND_BODY_AS_HTML, "false");
		return sendBodyAsHtmlStr != null && sendBodyAsHtmlStr.equals("true");
	}


	/**
	 * Returns the body unchanged for a search result with no records, for a multi-verifier, or
	 * when no summary is requested or it was already added.
	 */
	protected String updateBody(boolean sendBodyAsHtml) {
		if (verResult instanceof SearchVerifierResult && ((SearchVerifierResult)verResult).getNumberOfRecords() <= 0) {
			return body;
		}
		
		if (verifier instanceof MultiVerifier) {
			return body;
		}
		
		if (isSendEventSummary() && !bodyUpdated) {
			String mailBody = body;
			final int eachEvent = 2;
			// A fail-task execution policy of 2 (eachEvent) selects the raw columns placeholder;
			// the cast requires a LogBasedVerifier whenever the summary is on.
			String recordsProperty = (( (LogBasedVerifier)verifier).getFailTaskExecPolicy() == eachEvent) ? 
					"[LOG_ALL_RECORD_COLUMNS_RAW]" : "[LOG_ALL_RECORD_COLUMNS]";
			
			// An empty body becomes the placeholder alone, and a body already holding either
			// placeholder is left as is; otherwise the placeholder is appended, so "Alert" in HTML
			// mode becomes "Alert<br><br>[LOG_ALL_RECORD_COLUMNS]".
			if (mailBody == null || mailBody.length() == 0) {
				mailBody = recordsProperty;
			} else if (mailBody.indexOf("[LOG_ALL_RECORD_COLUMNS_RAW]") != -1 ||
					mailBody.indexOf("[LOG_ALL_RECORD_COLUMNS]") != -1) {
				// no need to do anything
			} else {
				// need to add Log Events Summary Columns Properties
				String lineBreak = "\n\n";
				if (sendBodyAsHtml) {
					lineBreak = "<br><br>";
				}
				mailBody += lineBreak + recordsProperty;
			}
			
			bodyUpdated = true;
			
			return mailBody;
		} else {
			return body;
		} 
		
	}

	
	/**
	 * Remaps account ids through the supplied mapping; ids without a mapping stay unchanged.
	 */
	public void updateTasksIds( PackingUnitIdsMaps idsMap ) {
		if(idsMap == null) {
			return;
		}
		
		String fromId = getFromId();
		String newFromId = (String)idsMap.getAccountsIdsMapping().get(fromId);
		if(newFromId != null) {
			setFromId(newFromId);
		}
		String toId = getToId();
		String newToId = (String)idsMap.getAccountsIdsMapping().get(toId);
		if(newToId != null) {
			setToId(newToId);
		}
	}

	/**
	 * Returns the current subject, which may already hold substituted values, or "" when it is
	 * null.
	 */
	@Override
	public String getShortSummary() {
		return getSubject() != null ? getSubject() : "";
	}

	/**
	 * Uses the resolved recipient address when one is found, otherwise falls back to the inherited
	 * summary.
	 */
	@Override
	public String getLongSummary() {	
		AddressBook adBook = AddressBook.getInstance();
		MailAccount to = getMailAcountFromId(adBook, getToId());
		if (to != null) {
			return "To: " + to.getMailAddress() + ", " + "Subject: " + getShortSummary();
		}
		return super.getLongSummary();
	}

	

	@Override
	public String getDisplayType() {
		return "Email";
	}
	

	/**
	 * True only for XML, CSV and TAB compared exactly; PLAIN and NONE return false.
	 */
	@Override
	public boolean hasFinalExecution() {
		return isTransformData();
	}
	
	public boolean isTransformData() {
		return dataFormat != null && (dataFormat.equals(XML) || dataFormat.equals(CSV) || dataFormat.equals(TAB));
	}


	/**
	 * Sends with the system address as sender.
	 */
	public static void sendQuickMail(String to, String subject, String body) {
		sendQuickMail(SYSTEM_ADDRESS_ID, to, subject, body);
	}

	/**
	 * Builds a throwaway task identified by the current milliseconds; with no task data the
	 * subject and body are sent as given, and execute still applies all its guards. Any Throwable
	 * is logged without its cause.
	 */
	public static void sendQuickMail(String from, String to, String subject, String body) {
		try {
			MailTask task = new MailTask();
			task.setId(String.valueOf(System.currentTimeMillis()));
			task.setFromId(from);
			task.setToId(to);
			task.setSubject(subject);
			task.setBody(body);
			
			task.execute();
		} catch(Throwable e) {
			log.error("Failed sendQuickMail from " + from + " to " + to);
		}
	}

	/**
	 * Passed to ExportFlow.setDoZip on both export paths.
	 */
	public boolean isAttachFileAsZip() {
		return attachFileAsZip;
	}

	public void setAttachFileAsZip(boolean attachFileAsZip) {
		this.attachFileAsZip = attachFileAsZip;
	}
}
