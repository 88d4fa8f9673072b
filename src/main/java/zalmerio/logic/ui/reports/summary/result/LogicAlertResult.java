/*
 * Pairs a LogicAlert with the transaction it concerns, keeping the transaction id, name,
 * application name and creation time next to the alert. The transaction fields can come from three
 * places: the alert's own data properties via setAlert, a Transaction via setTransaction, or XML
 * attributes via setConfiguration. Whichever of these runs last wins. getConfiguration writes the
 * alert and transaction fields as attributes of a LogicAlert element. setConfiguration rebuilds
 * the alert object from the type attribute before it reads the rest.
 */
package zalmerio.logic.ui.reports.summary.result;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class LogicAlertResult {

	public static final String LOGIC_ALERT_TAG = "LogicAlert";
	public static final String ID_ATT = "id";
	public static final String TYPE_ATT = "type";
	public static final String ENTITY_ID_ATT = "entetyId";
	public static final String ENTITY_TYPE_ATT = "entetyType";
	public static final String EVENT_TYPE_ATT = "eventType";
	public static final String CREATED_ATT = "created";
	public static final String TRAN_NAME_ATT = "tranName";
	public static final String TRAN_ID_ATT = "tranId";
	public static final String TRAN_CREATED_ATT = "tranCreated";
	public static final String APP_NAME_ATT = "applicationName";

	protected LogicAlert alert;
	protected String transactionId = "";
	protected String transactionName = "";
	protected long transactionCreated;
	protected String applicationName = "";

	public LogicAlertResult() {
	}

	public LogicAlertResult(LogicAlert alert) {
		setAlert(alert);
	}

	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		// Reset first so that an element with no type, or with a type that yields no object, does
		// not leave the previous alert in place.
		alert = null;
		String type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
		if (type != null) {
			// The type string is passed to createAlertByType to build the instance, and the same
			// string is then stored on the alert as its type.
			alert = createAlertByType(type);
			if (alert != null) {
				alert.setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
				alert.setType(type);
				alert.setTimestamp(XMLUtil.getAttribute(elem, CREATED_ATT, 0L));
				alert.setEventType(XMLUtil.getAttribute(elem, EVENT_TYPE_ATT, ""));
				alert.setEntityType(XMLUtil.getAttribute(elem, ENTITY_TYPE_ATT, ""));
				alert.setEntityParadigmId(XMLUtil.getAttribute(elem, ENTITY_ID_ATT, ""));

				// Any text content of the element goes to the alert to fill its own data.
				String data = XMLUtil.getElementData(elem);
				if (data != null && data.length() > 0) {
					alert.initDataFromString(data);
				}
			}
		}

		// Transaction fields are read even when no alert could be built.
		setTransactionId(XMLUtil.getAttribute(elem, TRAN_ID_ATT, ""));
		setTransactionName(XMLUtil.getAttribute(elem, TRAN_NAME_ATT, ""));
		setApplicationName(XMLUtil.getAttribute(elem, APP_NAME_ATT, ""));
		setTransactionCreated(XMLUtil.getAttribute(elem, TRAN_CREATED_ATT, 0L));
	}

	protected LogicAlert createAlertByType(String type) {
		return (LogicAlert) ClassResourceManager.createObject(type);
	}

	/**
	 * Returns null unless an alert with a non-null type is set, and callers such as
	 * LogicAlertResults skip null results. String fields are written only when non-null, while
	 * created and tranCreated are always written, as 0 if never set.
	 */
	public Element getConfiguration(Document doc) {
		if (alert != null && alert.getType() != null) {
			Element e = doc.createElement(LOGIC_ALERT_TAG);
			if (alert.getId() != null) {
				e.setAttribute(ID_ATT, alert.getId());
			}
			e.setAttribute(TYPE_ATT, alert.getType());
			e.setAttribute(CREATED_ATT, String.valueOf(alert.getTimestamp()));
			if (alert.getEventType() != null) {
				e.setAttribute(EVENT_TYPE_ATT, String.valueOf(alert.getEventType()));
			}
			if (alert.getEntityType() != null) {
				e.setAttribute(ENTITY_TYPE_ATT, String.valueOf(alert.getEntityType()));
			}
			if (alert.getEntityParadigmId() != null) {
				e.setAttribute(ENTITY_ID_ATT, String.valueOf(alert.getEntityParadigmId()));
			}

			if (getTransactionId() != null) {
				e.setAttribute(TRAN_ID_ATT, getTransactionId());
			}
			if (getTransactionName() != null) {
				e.setAttribute(TRAN_NAME_ATT, getTransactionName());
			}
			if (getApplicationName() != null) {
				e.setAttribute(APP_NAME_ATT, getApplicationName());
			}

			e.setAttribute(TRAN_CREATED_ATT, String.valueOf(getTransactionCreated()));
			return e;
		}
		return null;
	}

	public LogicAlert getAlert() {
		return alert;
	}

	public void setAlert(LogicAlert alert) {
		this.alert = alert;

		// Missing property keys give empty strings and a creation time of 0. A non-numeric
		// [TRAN_CREATED_TIMESTAMP] value makes Long.parseLong throw NumberFormatException. Passing
		// null keeps the earlier transaction fields; a non-null alert overwrites them.
		if (alert != null) {
			Properties prop = alert.getDataAsProperties();
			setTransactionId(prop.getProperty("[TRAN_ID]", ""));
			setTransactionName(prop.getProperty("[TRAN_NAME]", ""));
			setApplicationName(prop.getProperty("[APP_NAME]", ""));
			setTransactionCreated(Long.parseLong(prop.getProperty("[TRAN_CREATED_TIMESTAMP]", "0")));			
		}
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public long getTransactionCreated() {
		return transactionCreated;
	}

	public void setTransactionCreated(long transactionCreated) {
		this.transactionCreated = transactionCreated;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	public void setTransaction(Transaction tran) {
		// A null transaction leaves every field unchanged, and a transaction without a paradigm
		// gets an empty name.
		if (tran == null) {
			return;
		}
		setTransactionId(tran.getId());
		TransactionParadigm paradigm = tran.getTransactionParadigm();
		setTransactionName(paradigm == null ? "" : paradigm.getName());
		setApplicationName(tran.getApplicationName());
		setTransactionCreated(tran.getCreatedTimeStamp());
	}

}
