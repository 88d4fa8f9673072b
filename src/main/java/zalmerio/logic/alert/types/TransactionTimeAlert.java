/*
 * Life-cycle alert bound to a transaction, which tags its properties with the alert type Time. It
 * builds on LifeCycleAlert, so both the life-cycle value and the transaction id are kept in the
 * alert data. getDataAsProperties starts from the life-cycle properties, then adds error
 * information and the transaction's own fields through AlertHelper. setTransaction copies the
 * transaction paradigm id into the entity paradigm id, and toString uses that id to name the
 * paradigm.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * This is also typed Life Cycle alert
 */
public class TransactionTimeAlert extends LifeCycleAlert {

	protected Transaction transaction;

	public TransactionTimeAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Transaction");
	}

	public TransactionTimeAlert() {
		super();
		setEntityType("Transaction");
	}

	public String getShowType() {
		return "Transaction Life Cycle";
	}

	/********************************************************************************************************************************
	 * Transaction life cycle alert properties, with the error information and the transaction data
	 *******************************************************************************************************************************/
	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		// Overwrites whatever alert type the parent properties held with Time.
		prop.setProperty("[ALERT_TYPE]", "Time");
		// internal information of the error
		setErrorPropTag(prop, "Time");
		setErrorInfoProp(prop);
		// Adds the transaction id, name, creation time and any atomic data; a null transaction
		// adds none of these.
		AlertHelper.updateProperiesWithTransaction(prop, getTransaction(), getBrainDataSesRep());
		return prop;
	}

	protected void addData(Properties prop) {
		super.addData(prop);
		// A null transaction is written as an empty id instead of being dereferenced.
		addData(prop, AlertHelper.TRANSACTION_ID_DATA, (transaction == null) ? "" : transaction.getId());
	}

	protected void initDataFromProperties(Properties prop) {
		super.initDataFromProperties(prop);
		// now read the transactionId
		String id = getDataProperty(prop, AlertHelper.TRANSACTION_ID_DATA, null);
		// A missing id key gives a null id, which AlertHelper returns as a null transaction.
		setTransaction(AlertHelper.getTransaction(id, getBrainDataSesRep()));
	}

	public String toString() {

		if (transaction == null)
			return "Life cycle alert on transaction (N/A)";
		String name = transaction.getApplicationName();
		// For example, application "Shop" with id 42 gives "Shop:42", and a blank application
		// gives ":42".
		if ((name == null) || (name.trim().length() == 0)) {
			name = "";
		}
		name = name + ":" + transaction.getId();
		// which paradigm.
		TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(getEntityParadigmId());
		// The paradigm is looked up by the entity paradigm id set from the transaction; if none is
		// found, the raw id is shown.
		String tranName = (paradigm == null) ? getEntityParadigmId() : paradigm.getName();
		return "Life cycle alert on transaction - " + tranName + " (" + name + ")";
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		// A null transaction leaves the entity paradigm id unchanged.
		if (transaction != null)
			setEntityParadigmId(transaction.getTransactionParadigmID());
	}

}
