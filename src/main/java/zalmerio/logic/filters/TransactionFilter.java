package zalmerio.logic.filters;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Transaction filter is a superclass for transaction filters.
 * It extend AbstractFilter as the only filter difference is that
 * accept(Object o) works with TransactionWrapper instead of a Record
 *
 */
public abstract class TransactionFilter extends AbstractFilter
implements Cloneable{
	//XML elements
	public final static String FILTER_ELE = "Filter";
	public final static String FILTER_CLASS_KEY = "class";

	public final static String ID_ATT ="id";
	public final static String IS_STATUS_FILTER_ATT ="statusFilter";
	public final static String IS_DISPLAY_FILTER_ATT = "displayFilter";
	
	public final static String IS_SYSTEM_FILTER_ATT = "systemFilter";

	/**
	 * The name of this type of filter.
	 */
	public static final String FILTER_TYPE = "filter";

	public static final String SYSTEM_TIME_ERROR_FILTER_NAME = "time_error";
	public static final String SYSTEM_FLOW_ERROR_FILTER_NAME = "flow_error";
	public static final String SYSTEM_DATA_ERROR_FILTER_NAME = "data_error";
	
	protected String transactionParadigmId;
	protected String id;
	protected String filterName;
	protected String description;
	
	//The system state of this filter
	protected int systemState;
		
	//Define type of filter. Status filters search all transactions with one status.
	protected boolean isStatusFilter;
	
	//Define type of filter. Display filters drops all single records for all accepted
	//transactions
	protected boolean isDisplayFilter;
 
	private boolean isTempFilter = false;

	private boolean systemFilter = false;
	
	protected static Logger log = Logger.getLogger(TransactionFilter.class);

	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getSystemState() {
		return systemState;
	}
	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}
	public TransactionFilter() {
		super();
	}
	
	public Object clone ()
	{
		return super.clone();
	}

	public String getType(){ return FILTER_TYPE; }

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.AbstractFilter#accept(java.lang.Object)
	 */
	public boolean accept (Object obj)
	{
		// Only TransactionWrapper is evaluated; any other object is logged and accepted, so it
		// passes through and is not dropped.
		if ( obj instanceof TransactionWrapper ) return transWrapperAccepted((TransactionWrapper)obj);
		
		log.error("Transaction filter can accept only Transactions");
		return true;
	}
	
	/**
	 * Implement this method in subclass. Checks filter conditions.
	 * 
	 * @param transWrapper
	 * @return
	 */
	public abstract boolean transWrapperAccepted (TransactionWrapper transWrapper);

	public abstract String getRoutineParadigmId();
	
	/**
	 * @param rec
	 * @return
	 */
	public boolean isRecordAccepted (Record rec)
	{
		return true;
	}
	
	/**
	 * Tests transaction records, one by one. Override this to impose a new condition.
	 * 
	 * @param trans
	 * @return
	 */
	public boolean isTransactionAccepted (Transaction trans){
		return true;
	}
	
	public boolean isDisplayFilter() {
		return isDisplayFilter;
	}

	public void setDisplayFilter(boolean isDisplayFilter) {
		this.isDisplayFilter = isDisplayFilter;
	}

	public boolean isStatusFilter() {
		return isStatusFilter;
	}

	public void setStatusFilter(boolean isStatusFilter1) {
		this.isStatusFilter = isStatusFilter1;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isTempFilter()
	{
		return isTempFilter;
	}
	
	public void setTempFilter ( boolean isTempFilter ){
		this.isTempFilter = isTempFilter;
	}
	
	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}
	
	public void setTransactionParadigmId(String trans) {
		this.transactionParadigmId = (trans);
	}
	
	public String [] forMaskType (){
		return new String[]{"string"};
	}
	
	/**
	 * @param doc
	 */
	public Element getConfiguration (Document doc)
	{
		// Writes the class name so the filter can be recreated when read back, along with the id
		// and the system flag.
		Element elem = doc.createElement(FILTER_ELE);

		elem.setAttribute(FILTER_CLASS_KEY,getClass().getName());
		if ( id != null ) elem.setAttribute(ID_ATT, id);

		// write config
		elem.setAttribute(IS_SYSTEM_FILTER_ATT, String.valueOf(isSystemFilter()));
		elem.setAttribute(IS_STATUS_FILTER_ATT, String.valueOf(isStatusFilter()));
		elem.setAttribute(IS_DISPLAY_FILTER_ATT, String.valueOf(isDisplayFilter()));
		
		return elem;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.AbstractFilter#setConfiguration(org.w3c.dom.Element, zalmerio.eye.data.Indexing, zalmerio.eye.data.filters.FilterManager)
	 */
	public void setConfiguration (Element elem, Indexing indexing, FilterManager fman)
	{
		id = XMLUtil.getAttribute(elem,ID_ATT,(String)null);
		isStatusFilter = XMLUtil.getAttribute(elem,IS_STATUS_FILTER_ATT,false);
		// When the attribute is missing, a filter counts as a display filter but not as a status
		// filter or a system filter.
		isDisplayFilter = XMLUtil.getAttribute(elem,IS_DISPLAY_FILTER_ATT,true);
		systemFilter = XMLUtil.getAttribute(elem,IS_SYSTEM_FILTER_ATT,false);

	}

	/**
	 * @return Returns the filterName.
	 */
	public String getFilterName ()
	{
		return filterName;
	}
	/**
	 * @param filterName The filterName to set.
	 */
	public void setFilterName (String filterName)
	{
		this.filterName = filterName;
	}

	/**
	 * @return Returns the systemFilter.
	 */
	public boolean isSystemFilter ()
	{
		return systemFilter;
	}
	
	/**
	 * @param systemFilter The systemFilter to set.
	 */
	public void setSystemFilter (boolean systemFilter)
	{
		this.systemFilter = systemFilter;
	}
}
