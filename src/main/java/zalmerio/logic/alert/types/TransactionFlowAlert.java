package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Alert on transaction flow, tagged with type Flow and carrying the error info and transaction
 * keys.
 */
public class TransactionFlowAlert extends LogicAlert {

	protected Transaction transaction;

	public TransactionFlowAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Transaction");
	}

	public TransactionFlowAlert() {
		super();
		setEntityType("Transaction");
	}

	public String getShowType() {
		return "Transaction Flow";
	}

	/**
	 * A transaction flow alert alert properties
	 * 
	 * @return properties object with all the data unpacked, according to the set keys
	 */
	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		// add the tag that identify this kind of alert to all the rules that
		// works with transaction flow.
		if (prop != null) {
			prop.setProperty("[ALERT_TYPE]", "Flow");
			// add the properties about internal alert failure
			setErrorPropTag(prop, "Flow");
			setErrorInfoProp(prop);
		}
		AlertHelper.updateProperiesWithTransaction(prop, getTransaction(), getBrainDataSesRep());
		return prop;

	}

	protected void addData(Properties prop) {
		super.addData(prop);
		// The transaction must be set here; a null transaction throws when its id is read.
		addData(prop, AlertHelper.TRANSACTION_ID_DATA, transaction.getId());
	}

	protected void initDataFromProperties(Properties prop) {
		super.initDataFromProperties(prop);
		// now read the transactionId
		String id = getDataProperty(prop, AlertHelper.TRANSACTION_ID_DATA, null);
		// A missing id or unknown transaction leaves the transaction null.
		setTransaction(AlertHelper.getTransaction(id, getBrainDataSesRep()));
	}

	public String toString() {
		if (transaction == null)
			return "Flow alert alert on transaction (N/A)";
		String name = transaction.getApplicationName();
		// A blank application name is reduced to empty, giving text such as :42 for transaction id
		// 42.
		if ((name == null) || (name.trim().length() == 0))
			name = "";
		name = name + ":" + transaction.getId();
		TransactionParadigm paradigm = transaction.getTransactionParadigm();
		// Without a paradigm the name falls back to the entity paradigm id.
		String tranName = (paradigm == null) ? getEntityParadigmId() : paradigm.getName();
		return "Flow alert on transaction - " + tranName + " (" + name + ")";

	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		// A null transaction keeps the previous entity paradigm id.
		if (transaction != null)
			setEntityParadigmId(transaction.getTransactionParadigmID());
	}

}
