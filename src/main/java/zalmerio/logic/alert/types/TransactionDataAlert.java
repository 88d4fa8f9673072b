/*
 * Data alert bound to one transaction. The transaction id is stored in the alert data and, on
 * reload, resolved first from the session's transaction handler and then from the repository.
 * Setting the transaction copies its paradigm id into the entity paradigm id. The property set
 * tags the alert type as Data, adds the error information, and then adds the transaction's fields
 * and atomic data.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.transaction.data.Transaction;

public class TransactionDataAlert extends LogicAlert {

	protected Transaction transaction;

	public TransactionDataAlert() {
		super();
		setEntityType("Transaction");
	}

	public TransactionDataAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Transaction");
	}

	/********************************************************************************************************************************
	 * Transaction data alert properties, with the error information and the transaction data
	 *******************************************************************************************************************************/
	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		// Marks the alert kind for formatters; the same tag value is passed as the error tag.
		prop.setProperty("[ALERT_TYPE]", "Data");
		// internal information of the error
		setErrorPropTag(prop, "Data");
		setErrorInfoProp(prop);

		// A null transaction adds no transaction fields, leaving only the alert and error
		// properties.
		AlertHelper.updateProperiesWithTransaction(prop, getTransaction(), getBrainDataSesRep());
		return prop;
	}

	protected void addData(Properties prop) {
		super.addData(prop);
		// Needs a non-null transaction, since its id is read directly.
		addData(prop, AlertHelper.TRANSACTION_ID_DATA, transaction.getId());
	}

	protected void initDataFromProperties(Properties prop) {
		super.initDataFromProperties(prop);
		// now read the transactionId
		String id = getDataProperty(prop, AlertHelper.TRANSACTION_ID_DATA, null);
		// A missing id key yields null, so the transaction becomes null.
		setTransaction(AlertHelper.getTransaction(id, getBrainDataSesRep()));
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		// A null transaction leaves the entity paradigm id as it was.
		if (transaction != null)
			setEntityParadigmId(transaction.getTransactionParadigmID());
	}

}
