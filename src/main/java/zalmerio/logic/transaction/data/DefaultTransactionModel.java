package zalmerio.logic.transaction.data;

import java.util.Date;

import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.transaction.model.TransactionDataModel;
import zalmerio.logic.transaction.model.TransactionMetaData;
import zalmerio.logic.transaction.model.TransactionModel;

/**
 * this is the default implementation of {@link zalmerio.logic.transaction.model.TransactionModel} interface.
 *
 */
public class DefaultTransactionModel extends RuntimeInstance
											implements TransactionModel{

	private static final long serialVersionUID = -5370217780012379561L;
	protected TransactionDataModel model=null;
	protected TransactionMetaData metaData=null;
	protected String paradigmId=null;
	protected int numOfRefrences=0;
	/**
	 * the global reference to the model data
	 */
	protected String dataRef;
	protected Date timestamp; 

	
	public DefaultTransactionModel(){
		super();
		//dummy id
		setId("0");
		metaData = new DefaultTransactionMetaData();
	}
	
	public TransactionDataModel getDataModel(){
		return model;
	}
	
	public void setDataModel(TransactionDataModel model){
		this.model = model;
	}
	
	public String getAtomicParadigmId() {
		return paradigmId;
	}

	public void setAtomicParadigmId(String id) {
		paradigmId = id;		
	}
	
	public void clear(){
		if(model != null){
			model.clear();
		}
	}
	
	public String toString(){
		return paradigmId;
	}

	/**
	 * @return the metaData
	 */
	public TransactionMetaData getMetaData() {
		return metaData;
	}

	/**
	 * @param metaData the metaData to set
	 */
	public void setTransactionMetaData(TransactionMetaData metaData) {
		this.metaData = metaData;
	}

	/**
	 * Reference count changes are synchronized; the getter reads without a lock.
	 */
	public synchronized void addReference() {
		numOfRefrences++;
	}

	public int getNumOfRefrences() {
		return numOfRefrences;
	}
	
	/**
	 * decrease reference counter by one
	 */
	public synchronized void removeReference(){
		// No lower bound, so extra removals make the count negative.
		numOfRefrences--;
	}

	/**
	 * @return the dataRef
	 */
	public String getDataRef() {
		return dataRef;
	}
	
	/**
	 * get the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}
	
	/**
	 * set the global reference to the model data.
	 * @param ref the global reference
	 */
	public void setDataRef(String ref) {
		dataRef = ref;
	}
	
	public void setTimestamp(Date timestamp){
		this.timestamp=timestamp;
	}
}
