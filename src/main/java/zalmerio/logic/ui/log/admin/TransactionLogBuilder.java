/*
 * Configures a LogBrowsingManager that shows the transactions of one transaction paradigm.
 * updateBuilder drives the setup in this order: it parses any missing pattern heads, assigns the
 * id, charset and pattern, and builds a six-column mask from the default pattern. It then appends
 * cloned columns from each atomic routine's own log, recording each routine's column range. Next
 * it sets which columns are visible, and finally it initialises the filters and the record
 * browser. Fields filled during updateBuilder (the routine ranges and the column mapping) are
 * handed to the TransactionRecordBuilder made in createLinearRecordBuilder. setDataSessionRuntime
 * should come before setTransactionParadigmId, because the log id includes the session id.
 */
package zalmerio.logic.ui.log.admin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.logic.FromTo;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionDataSource;
import zalmerio.logic.ui.log.data.transactions.TransactionLogBrowsingManager;
import zalmerio.logic.ui.log.data.transactions.TransactionRecordBuilder;

public class TransactionLogBuilder extends SimpleLogBrowserBuilder {
	
	public static final String TRANSACTION_LOG_TYPE = "TRANSACTION_LOG_TYPE";
	public static final String TRANSACTION_LOG_BASE_ID = "TransactionLog";

	/**
	 * Six names, one per field of createDefaultPattern in the same order. initRecordMask applies
	 * them only when a mask has exactly six columns.
	 */
	public static String[] columnNames = {"TransactionId", "TransactionName", "ApplicationName", "Created", "Modified", "SystemState"};
	
	
	protected String transactionParadigmId;
	protected String sessionParadigmId;
	/**
	 * Number of pattern columns before any routine columns are appended. Only columns below this
	 * index can be visible unless createFullMask is true.
	 */
	private int baseTransRecordLength = 0;
	/**
	 * Routine paradigm id to the inclusive FromTo range of that routine's appended columns in the
	 * extended mask.
	 */
	private HashMap routinesToMaskColumns;
	/**
	 * Mapping produced by the CustomizationManager in initCustomizationManager and passed to the
	 * record builder as its column mapping. It is null until then.
	 */
	private int[] indexToPlace = null;
	protected TransactionTypeViewModel model;
	
	
	private boolean createFullMask = false;
	
	public TransactionLogBuilder(
			TransactionLogBrowsingManager logBrowser) {
		this.logBrowser = logBrowser;
		setRecordPattern(createDefaultPattern());
		setType(TRANSACTION_LOG_TYPE);
	}
	
	public TransactionLogBuilder()
	{
		this(new TransactionLogBrowsingManager());
	}
	
	/**
	 * The view model is what createTransactionDataSource passes to TransactionDataSource, and the
	 * session's id also becomes part of the log id in setTransactionParadigmId.
	 */
	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime){
		 model = TransactionTypeViewModelFactory
				.createTransactionTypeViewModel(dataSessionRuntime);
		 sessionParadigmId = dataSessionRuntime.getDataSesParadigmId();
	}
	
	public DataSessionRuntime getDataSessionRuntime(){
		return (model == null ? null : model.getDataSession());
	}
		
	/**
	 * Uses only the first pattern and head. The paradigm id, the routine ranges and the column
	 * mapping come from the latest updateBuilder run.
	 */
	protected LinearRecordBuilder createLinearRecordBuilder(ZalmerioConverter[] heads, MergeIndexing indexing) throws Exception {
		TransactionRecordBuilder builder = new TransactionRecordBuilder();
		builder.setTransactionParadigmId(transactionParadigmId);
		builder.setDataSource(createTransactionDataSource());
		builder.setZalmerioPattern(patterns[0]);
		builder.setRoutinesToMaskColumns(routinesToMaskColumns);
		builder.setColsMapping(indexToPlace);
		getTransformer(heads[0]);
		return builder;
	}

	protected TransactionDataSource createTransactionDataSource() throws Exception{
		TransactionDataSource result = new TransactionDataSource(model);
		result.setDataViewMode(1);
		result.setTransactionParadigmId(transactionParadigmId);
		result.filterDataSource((FilterCollection)null);
		result.setDataFilterQuery(dataFilterQuery);
		return result;
	}
	
	/**
	 * With the defaults this gives "MM/dd/yyyy HH:mm:ss" + "." + "SSS", i.e. "MM/dd/yyyy
	 * HH:mm:ss.SSS", so both timestamp fields parse milliseconds.
	 */
	public String createDefaultPattern() {
		String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		String formatMilliseconds = format + Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".") + "SSS"; 
		return createDefaultPattern(formatMilliseconds);
	}

	/**
	 * Three strings, two timestamps, then a string, matching TransactionId, TransactionName,
	 * ApplicationName, Created, Modified and SystemState.
	 */
	public String createDefaultPattern(String timestamp){
		return "{string}{string}{string}{timestamp,"+timestamp+"}{timestamp,"+timestamp+"}{string}";
	}

	/**
	 *	Init column names of a new mask
	 */
	@Override
	protected void initRecordMask(RecordMask recordMask) {
		// Applies names only to a mask of exactly six columns. updateBuilder calls this before
		// routine columns are appended, so the base columns get their names.
		if (recordMask.getCulomnsNumber() == columnNames.length){
			for (int i = 0; i < columnNames.length; ++i)
				recordMask.getMaskColumn(i).setName(columnNames[i]);
		}
		super.initRecordMask(recordMask);
	}

	@Override
	protected void initLogBrowserManager() {
		// Default name when setTransactionParadigmId has not supplied one.
		if (logBrowserName == null)
			logBrowserName = TRANSACTION_LOG_BASE_ID;
		super.initLogBrowserManager();
		logBrowser.setUsingProxy(false);
		logBrowser.setTailSupported(false);

		((TransactionLogBrowsingManager)logBrowser).setTransactionParadigmId(transactionParadigmId);
		((TransactionLogBrowsingManager)logBrowser).setSessionParadigmId(sessionParadigmId);
	}
	
	public void updateBuilder() throws ZalmerioBuilderException {
		try {
			// Same array as headsConverter, so heads parsed here are kept and not parsed again on
			// later calls.
			ZalmerioConverter[] heads = headsConverter;
			for (int i = 0; i < heads.length; i++)
				if (heads[i] == null) {
					DefaultZalmerioParser parser = new DefaultZalmerioParser(
							patterns[i]);
					parser.parse();
					heads[i] = parser.getHead();
					if (heads[i] == null)
						throw new ZalmerioBuilderException("Invalid pattern - "
								+ patterns[i]);
				}
			// setTransactionParadigmId normally sets the id already, so one is generated only when
			// it was never called.
			if (logBrowserID == null)
				setID(generateID());
			setCharset(TransactionTypeViewModel.getCharSetForTransactionParadigm(transactionParadigmId));
			// The pattern is rebuilt so that the current date-format properties apply, not those
			// read at construction.
			setRecordPattern(createDefaultPattern());
			initLogBrowserManager();

			BuildersColumnsInfo columnsInfo = buildColumnsInfo(heads);

			RecordMask mask = columnsInfo.getRecordMask();
			// Taken before updateRecordMask appends routine columns. With the six-column pattern
			// this is 6, so appended columns stay hidden unless createFullMask is true.
			baseTransRecordLength = mask.getCulomnsNumber();
			
			initLogBrowserManager();
			initRecordMask(mask);
			if (transactionParadigmId != null){
				updateRecordMask(mask);
			}
			HashSet colsToHide = new HashSet();
			// Column 0, TransactionId, is hidden from the view.
			colsToHide.add(new Integer(0));
			initCustomizationManager(logBrowser, mask.getCulomnsNumber(), colsToHide);
			initFilterManager();
			initLinearRecordBrowser(heads, columnsInfo.getMergeIndexing());
		
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an invalid pattern, reaches the caller as a
			// ZalmerioBuilderException that wraps the cause.
			throw new ZalmerioBuilderException(e.getMessage(), e);
		}
	}

	/**
	 * Override this method to comfortably init customization manager
	 * 
	 * @param logBrowser
	 */
	public void initCustomizationManager(LogBrowsingManager logBrowser,
			int numColumns, HashSet columnsToHide) {
		// Physical indexes are the identity, while visible columns get consecutive view positions
		// and the rest get -1. With 9 columns, base length 6 and {0} hidden, virtual is
		// [-1,0,1,2,3,4,-1,-1,-1]. With createFullMask it is [0..8].
		int[] physical = new int[numColumns];
		int[] virtual = new int[numColumns];
		int pos = 0;

		// only non-hidden base columns are visible, unless a full mask is requested
		for (int i = 0; i < numColumns; ++i) {
			physical[i] = i;
			if (i < baseTransRecordLength && (columnsToHide == null || !columnsToHide.contains(new Integer(i))) || createFullMask )
				virtual[i] = pos++;
			else
				virtual[i] = -1;
		}

		CustomizationManager custmang = new CustomizationManager();

		custmang.setCustomizationColumns(physical, virtual);
		// Kept so createLinearRecordBuilder can pass it to the record builder as the column
		// mapping.
		indexToPlace = custmang.getIndexToPlace();
		
		logBrowser.setCustomizationManager(custmang);
	}
	
	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	/**
	 * The id is "TransactionLog_" plus the paradigm id, with "_" and the session id added when a
	 * session is set. For example, P1 with session S2 gives "TransactionLog_P1_S2". Because tName
	 * starts with a space, a paradigm named Sale gives the display name "TransactionLog P1  Sale".
	 */
	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
		String dataSesId = (getDataSessionRuntime() == null ? 
				null : getDataSessionRuntime().getId());
		logBrowserID = TRANSACTION_LOG_BASE_ID + "_" + transactionParadigmId + (dataSesId == null ? "" : "_"+ dataSesId);
		TransactionParadigm t = 
			BrainConfigurationRepository.getRepository().getTransactionParadigmById(transactionParadigmId);
		String tName = (t != null ? " " + t.getName() : "");
		logBrowserName = "TransactionLog " + transactionParadigmId + " " + tName;
	}
	
	/**
	 * Keeps the existing columns, then for each routine that is atomic with a
	 * ZalmeRioAtomicParadigm appends clones of that routine's log mask columns. Each clone's name
	 * gets " (log name)" added. Other routines get no columns and no range. With 6 base columns, a
	 * 3-column routine gets 6..8 and a following 2-column routine gets 9..10. A routine whose mask
	 * has no columns gets from N to N-1.
	 */
	private void updateRecordMask(RecordMask transMask) {
		List maskCols = new LinkedList();
		for (int i=0; i<transMask.getCulomnsNumber(); i++){
			maskCols.add(transMask.getMaskColumn(i));
		}
		routinesToMaskColumns = new HashMap();
		RoutineParadigm[] routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(transactionParadigmId);
		int lastPosInMaskColsList = maskCols.size();
		for (int i=0; i<routineParadigms.length; i++){
			if (routineParadigms[i] instanceof AtomicRoutineParadigm){
				AtomicRoutineParadigm arp = (AtomicRoutineParadigm)routineParadigms[i];
				String atomicParadigmId = arp.getAtomicParadigmID(); 
				AtomicModelParadigm amp = ConfigMgr.getInstance().getAtomicConfigManager().getParadigmById(atomicParadigmId);
				if (amp instanceof ZalmeRioAtomicParadigm){
					ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
					LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
					RecordMask mask = atomicLbm.getRecordMask();
					FromTo fromTo = new FromTo();
					fromTo.setFrom(lastPosInMaskColsList);
					
					for (int j=0; j<mask.getCulomnsNumber(); j++){
						// Cloning lets the name change without altering the atomic log's own mask.
						MaskColumn mc = mask.getMaskColumn(j).cloneMaskCol();
						mc.setName(mc.getName() + " (" + atomicLbm.getName() + ")");
						maskCols.add(mc);
						lastPosInMaskColsList = maskCols.size();
					}
					fromTo.setTo(lastPosInMaskColsList - 1 );
					
					routinesToMaskColumns.put(routineParadigms[i].getId(), fromTo);
				}
			}
		}
		
		MaskColumn[] cols = (MaskColumn[])maskCols.toArray(new MaskColumn[maskCols.size()]); 
		transMask.setColumns(cols);
	}

	/**
	 * Exact match on the paradigm-id column against the value of transactionParadigmId at the time
	 * of the call.
	 */
	private FilterCollection createTransactionTypeFilterCollection() {
		FilterCollection filterCol = new FilterCollection();
		StringFilter sf = new StringFilter();
		sf.setOperation("equals");
		int[] cols = {TransactionRecordBuilder.PARADIGM_ID_COLUMN_INDEX};
		sf.setForColumns(cols);
		sf.setValue(getTransactionParadigmId());
		filterCol.addFilter(sf);
		return filterCol;
	}

	/**
	 * Stays 0 until updateBuilder has run.
	 */
	public int getBaseTransRecordLength() {
		return baseTransRecordLength;
	}

	public boolean isCreateFullMask() {
		return createFullMask;
	}

	public void setCreateFullMask(boolean createFullMask) {
		this.createFullMask = createFullMask;
	}
	
	@Override
	protected void initFilterManager() {
		super.initFilterManager();
	}
	
}
