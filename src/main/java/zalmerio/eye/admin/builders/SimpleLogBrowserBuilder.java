package zalmerio.eye.admin.builders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.virtual.VirtualColumnsBuilder;
import zalmerio.eye.admin.converters.AuditZalmeRioConverter;
import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.DateZalmerioConverter;
import zalmerio.eye.admin.converters.TimestampZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.admin.patterns.PatternManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.QueryFilterSourcesRequest;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.PriorityMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.RecordTransformer;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.MultiLineRecordTransformer;
import zalmerio.eye.data.util.transformers.MultiRecordTransformer;
import zalmerio.eye.data.util.transformers.NoDateDataTransformer;
import zalmerio.eye.data.util.transformers.NoYearDataTransformer;
import zalmerio.eye.data.util.transformers.TimestampDataTransformer;
import zalmerio.eye.knowledge.admin.PatternDetectionTest;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Configures and builds a log from record patterns and log file name expressions.
 */
public class SimpleLogBrowserBuilder extends LogBrowserBuilder {
	public static final String SIMPLE_LOG_TYPE = "SIMPLE_LOG_TYPE";

	public static final String FILE_TIME_HEADER = "[FILE_TIME_HEADER]";

	/**
	 * Read from configuration per instance; -1 disables the default file age filter.
	 */
	public final long FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsLong("dataSource.inputs.io.MultiFilesDataSource.fileFilterConfigurationDefaultMaxFileAge", -1l);

	/**
	 * Log id that can be used to search for existence of ZalmeRio object with this id in the system
	 */
	protected String logBrowserID = null;

	/**
	 * Display name of the log. This name is used to display log in ZalmeRio user interface.
	 */
	protected String logBrowserName;
	protected String logBrowserDefaultLeap;
	protected String logBrowserType;

	/**
	 * Log patterns.<br/>
	 * The value are taken from head converters if array <b>headsConverter</b> contains pattern at the same index, or direct
	 * from this array.
	 */
	protected String[] patterns;

	protected String directory;

	/**
	 * Log name patterns (NameExpression)
	 */
	protected String logsPattern;
	protected String logdescription;
	protected ZalmerioConverter[] headsConverter;
	protected String locale = null;
	protected String timeZoneId;
	protected String charset;

	/**
	 * log data source. If specified by user, used instead of data sources created from logs names pattern
	 */
	protected LogDataSource logDataSource = null;

	protected boolean ignoreUnparsedRecords = false;
	protected boolean updateLinesNumber = false;
	protected DataSourceFactory dsFactory;
	protected boolean useIndexing = true;
	protected boolean useIndexingForDateSearch = false;
	protected boolean indexNullValues = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("indexNullValues", true);
	protected boolean useWholeWords = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("useWholeWordsInQuickFilter", false);
	protected boolean useProxy = false;
	protected boolean isImported = false;
	protected boolean useQuickFilter = false;
	// builds an object that models virtual columns
	// or has factory methods for an object that models virtual columns
	// in particular uses the object to create and initialize data transformers which
	// calculate virtual columns' values
	protected VirtualColumnsBuilder virtualColumnsBuilder;

	/**
	 * Password to unzip the log files that needs to be zipped
	 */
	protected String zipPassword = "";

	protected String headerPattern;
	protected int headerCheckNumOfRecords;
	protected FileDSHeaderBuilder dataSourceHeaderBuilder;

	/**
	 * Whether the log sources are dynamic, i.e. log source may contain newly created files at runtime.
	 * <p>
	 * By default the parameter is true.
	 */
	protected boolean dynamicFiles = true;

	/**
	 * Shows if the data source is online, non-static data source.
	 * <p>
	 * By default the parameter is true.
	 */
	protected boolean online = true;

	/**
	 * Determines what is the file type.
	 */
	protected String fileType = "simple";

	/**
	 * Specifies whether files should be sorted by last change or by name
	 * <p>
	 * By default the parameter is true.
	 */
	protected boolean sortByLastUpdate = true;

	protected boolean useNativeFileSystem = false;

	/**
	 * Configures the files that should be filtered.
	 */
	protected FileFilterConfiguration fileFilterConfiguration;

	/**
	 * Information about repository if the files are logs in repository.
	 */
	protected RepositoryInfo repositoryInfo;

	/**
	 * Account that using for authentication before start receiving files from server
	 */
	protected AuthenticationAccount authenticationAccount;

	protected boolean computeStatistics = true;
	protected boolean useInDashboard = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("useInDashboard", true);
	protected boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("useInDashboardTask", false);

	protected ArrayList nameExprList = new ArrayList();

	protected boolean isDuplicateMode = false;

	protected PatternManager patternManager = null;

	protected boolean useSearchSuggestions = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("logview.useSearchSuggestions", true);

	protected HashSet applicationsIds = new HashSet();

	protected PatternDetectionTest patternDetection = null;

	protected int fileBehavior = 0;

	protected boolean ignoreDSUpdate = false;

	protected HashSet collectionUnits = new HashSet(); // describe the way the log is collected.

	protected String host;

	protected boolean customHost;

	protected String scannerRoot = null;

	protected String scannerName = null;

	/**
	 * The data version is used for distinguishing between different type of data format
	 */
	protected int dataVersion = 1;

	protected boolean updateDataSource = true;

	protected boolean allowZipMultiFilesDataSource = true;

	protected String logCollectionPolicyId;

	protected String dataFilterQuery = null;
	protected DateFilter dataDateFilter = null;

	protected boolean collectAllData = true;

	protected LinearLineReaderConfig lineReaderConfig = null;

	protected UserContext userContext = null;

	protected String sourceTypes = null;
	protected String sourceTypesGroup = null;
	protected String sourceTypesIds = null;

	protected String parentFolderId = null;

	protected Map<String, String> keysToSourceIds;
	protected Map<String, String> keysToSourceTypes;

	protected boolean templateMode = false;

	protected boolean isEditMode;

	protected int allowDuplicatedRecords = 0;

	protected String dataDateFilterStr;

	protected String fromThe;
	protected String timeUnit;
	protected long timeRange;

	protected int fileSizeOp = -1;
	protected RecordMask masker;
	protected CustomizationManager customizationManager;

	public SimpleLogBrowserBuilder() {
		logBrowserDefaultLeap = Configuration.getInstance().getPropertiesManager().getProperty("logview.defaultLeapSize", "25");
		timeZoneId = "default";
		charset = null;
		lineReaderConfig = null;
		clearPatterns();
		setType(SIMPLE_LOG_TYPE);

		// A configured default maximum file age, where -1 means unset, becomes a time-gap date
		// filter on the file filter configuration. setFileFilterConfiguration later replaces it.
		if (FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE != -1l) {
			if (fileFilterConfiguration == null) {
				fileFilterConfiguration = new FileFilterConfiguration();
			}

			DateFilter df = fileFilterConfiguration.getDateFilter();
			if (df == null) {
				df = new DateFilter();
			}
			df.setTimeGap(FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE);
			df.setTimeType(2);

			fileFilterConfiguration.setDateFilter(df);
		}
	}

	public String getName() {
		return logBrowserName;
	}

	public void setName(String name) {
		logBrowserName = name;
	}

	/**
	 * Sets the log id
	 * 
	 * @param id
	 */
	public void setID(String id) {
		logBrowserID = id;
	}

	public String getID() {
		return logBrowserID;
	}

	public void setType(String type) {
		logBrowserType = type;
	}

	public String getType() {
		return logBrowserType;
	}

	/**
	 * Default leap to use during browsing the log data
	 * 
	 * @param defaultLeap
	 */
	public void setDefaultLeap(String defaultLeap) {
		this.logBrowserDefaultLeap = defaultLeap;
	}

	/**
	 * User defined log description
	 * 
	 * @param _description
	 */
	public void setLogDescription(String _description) {
		logdescription = _description;
	}

	/**
	 * If the unparsed records should be ignored.
	 */
	public boolean isIgnoreUnparsedRecords() {
		return ignoreUnparsedRecords;
	}

	/**
	 * If the unparsed records should be ignored. Default is <code>false</code>
	 */
	public void setIgnoreUnparsedRecords(boolean ignoreUnparsedRecords) {
		this.ignoreUnparsedRecords = ignoreUnparsedRecords;
	}

	public boolean isUpdateLinesNumber() {
		return updateLinesNumber;
	}

	public void setUpdateLinesNumber(boolean updateLinesNumber) {
		this.updateLinesNumber = updateLinesNumber;
	}

	public boolean isUseIndexing() {
		return useIndexing;
	}

	public void setUseIndexing(boolean useIndexing) {
		this.useIndexing = useIndexing;
	}

	public boolean isUseIndexingForDateSearch() {
		return useIndexingForDateSearch;
	}

	public void setUseIndexingForDateSearch(boolean useIndexingForDateSearch) {
		this.useIndexingForDateSearch = useIndexingForDateSearch;
	}

	public boolean isIndexNullValues() {
		return indexNullValues;
	}

	public void setIndexNullValues(boolean indexNullValues) {
		this.indexNullValues = indexNullValues;
	}

	public boolean isUseWholeWords() {
		return useWholeWords;
	}

	public void setUseWholeWords(boolean useWholeWords) {
		this.useWholeWords = useWholeWords;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * If the log is imported.
	 */
	public boolean isImported() {
		return isImported;
	}

	/**
	 * Sets whether the log is imported.
	 */
	public void setImported(boolean isImported) {
		this.isImported = isImported;
	}

	public boolean isUseQuickFilter() {
		return useQuickFilter;
	}

	public void setUseQuickFilter(boolean useQuickFilter) {
		this.useQuickFilter = useQuickFilter;
	}

	public void clearPatterns() {
		patterns = new String[0];
		headsConverter = new ZalmerioConverter[0];
	}

	/**
	 * The index must already exist; use addHeadConverter to grow the arrays. A non-null converter
	 * also replaces the text pattern at that index, so both arrays stay aligned.
	 */
	public void setHeadConverter(ZalmerioConverter headConverter, int index) {
		headsConverter[index] = headConverter;
		if (headConverter != null) {
			patterns[index] = headConverter.getZalmerioPatternToEnd();
		}
	}

	public void addHeadConverter(ZalmerioConverter headConverter) {
		addPatternsField();
		setHeadConverter(headConverter, headsConverter.length - 1);
	}

	/**
	 * @param pattern the pattern to set
	 * @param index
	 */
	public void setRecordPattern(String pattern, int index) {
		// An index outside the current arrays is ignored without error. Setting a text pattern
		// clears the cached head, so updateBuilder parses it again.
		if (index < 0 || index >= patterns.length)
			return;
		this.patterns[index] = pattern;
		this.headsConverter[index] = null;
	}

	/**
	 * @return <code>true</code> if <code>patterns</code> array conatains more than one pattern.
	 */
	public boolean isMultiPattern() {
		return getPatternCount() > 1;
	}

	public int getPatternCount() {
		return patterns == null ? 0 : patterns.length;
	}

	public void addRecordPattern(String pattern) {
		// A text with several lines adds one pattern per line. For example, "A\nB" adds two
		// patterns, making the log multi-pattern.
		String[] multiPattern = ZalmerioUtil.split(pattern, "\n");
		for (int i = 0; i < multiPattern.length; i++) {
			addPatternsField();
			setRecordPattern(multiPattern[i], patterns.length - 1);
		}
	}

	/**
	 * @param pattern the pattern to set
	 */
	public void setRecordPattern(String pattern) {
		clearPatterns();
		addRecordPattern(pattern);
	}

	/**
	 * @return the pattern whether <b>patterns</b> contains one pattern, or String with all patterns separated by new lines.
	 */
	public String getRecordPattern() {
		// Joins patterns with newlines, which is the inverse of addRecordPattern. With no
		// patterns, an empty string is returned.
		StringBuilder result = new StringBuilder();
		if (patterns != null) {
			for (String pattern : patterns) {
				if (result.length() > 0) {
					result.append("\n");
				}
				result.append(pattern);
			}
		}
		return result.toString();
	}

	public String[] getPatterns() {
		return patterns;
	}

	/**
	 * Invoked before adding new head converter to the "heads" array
	 */
	private void addPatternsField() {
		String[] newPatterns = new String[patterns.length + 1];
		System.arraycopy(patterns, 0, newPatterns, 0, patterns.length);
		patterns = newPatterns;

		ZalmerioConverter[] newHeadsConverters = new ZalmerioConverter[headsConverter.length + 1];
		System.arraycopy(headsConverter, 0, newHeadsConverters, 0, headsConverter.length);
		headsConverter = newHeadsConverters;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeid) {
		timeZoneId = timeid;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * For each {@link NameExpression} in {@link #nameExprList} sets new <code>directory</code>
	 * 
	 * @param <code>directory</code>
	 */
	public void setLogsDirectory(String directory) {
		for (int i = 0; nameExprList != null && i < nameExprList.size(); i++) {
			((NameExpression) nameExprList.get(i)).setDirectory(directory);
		}
	}

	public void setLogsFileNamePattern(String pattern) {
		logsPattern = pattern;
	}

	/**
	 * Sets the data source factory to be used by the data sources created by this builder.
	 * 
	 * @param <code>dsFactory</code> - the factory object to be used for getting data sources
	 * 
	 * @see zalmerio.eye.data.source.DataSourceFactory
	 */
	public void setDataSourceFactory(DataSourceFactory dsFactory) {
		this.dsFactory = dsFactory;
	}

	/**
	 * Generates and gets new log ID.
	 * 
	 * @return newly generated log ID
	 */
	public String generateID() {
		String name = logBrowserName;
		if (name == null) {
			// Without a builder name, the ID is derived from the browser's current name.
			name = logBrowser.getName();
		}
		return LogAdminHelper.generateLogId(name);
	}

	@Override
	public void updateBuilder() throws ZalmerioBuilderException {
		try {
			// update heads
			ZalmerioConverter[] heads = headsConverter;

			if (heads == null || heads.length == 0) {
				throw new ZalmerioBuilderException("Missing patterns");
			}

			// A head stays null when the pattern was set as text, so it is parsed here. Heads set
			// through setHeadConverter are reused as they are. The heads array is the
			// headsConverter field itself, so parsed heads are cached on the builder.
			for (int i = 0; i < heads.length; i++) {
				if (heads[i] == null) {
					// parse pattern
					DefaultZalmerioParser parser = new DefaultZalmerioParser(patterns[i]);
					parser.parse();

					heads[i] = parser.getHead();
					if (heads[i] == null) {
						throw new ZalmerioBuilderException("Invalid pattern - " + patterns[i]);
					}
				}
			}

			// When audit is enabled and "audit" is among the comma-separated source types, every
			// pattern chain ends with an AuditZalmeRioConverter. Chains already ending with one are
			// left alone, so repeated updates do not stack audit converters.
			if (SiteManagment.getInstance().getZalmerioManagment().isAudiytValid()
					&& (sourceTypes != null && !sourceTypes.isEmpty())) {
				String[] types = sourceTypes.split(",");
				boolean contains = false;
				int placeOfAudit = -1;
				for (int i = 0; i < types.length; i++) {
					if (types[i].equals("audit")) {
						contains = true;
						placeOfAudit = i;
						break;
					}
				}

				if (contains) {
					if (heads != null && heads.length > 0) {
						// add audit pattern at the
						// end of each chain
						for (int j = 0; j < heads.length; j++) {
							ZalmerioConverter converter;
							for (converter = heads[j]; converter != null && converter.getNext() != null; converter = converter
									.getNext()) {
							}
							if (converter != null && !(converter instanceof AuditZalmeRioConverter)) {
								AuditZalmeRioConverter auditConverter = new AuditZalmeRioConverter();

								// update types that used for
								// audit surce
								StringBuilder logTypes = new StringBuilder();
								// The audit converter receives the other source types without
								// "audit". For example, "apache,audit,iis" becomes "apache,iis".
								for (int i = 0; i < types.length; i++) {
									if (i != placeOfAudit) {
										if (logTypes.length() != 0) {
											logTypes.append(",");
										}
										logTypes.append(types[i]);
									}
								}
								auditConverter.setLogTypes(logTypes.toString());

								converter.setNext(auditConverter, true);
							}
						}
					}
				}
			}

			// The ID must exist before initLogBrowserManager copies it and before
			// updateDataFilterQuery uses it as the query source.
			if (logBrowserID == null) {
				setID(generateID());
			}

			// Steps run in dependency order. The record mask must be set before the customization
			// manager, and before the linear record browser, whose date transformers read
			// logBrowser.getRecordMask(). The data filter query is checked last, against the final
			// mask.
			initPatternManager(heads);

			// init log browsing manager
			initLogBrowserManager();

			// build columns
			BuildersColumnsInfo columnsInfo = buildColumnsInfo(heads);

			// init record mask
			initRecordMask(columnsInfo.getRecordMask());

			if (!templateMode)
				initCustomizationManager(columnsInfo.getRecordMask().getCulomnsNumber());

			// init filter manager
			initFilterManager();

			// init linear record browser
			initLinearRecordBrowser(heads, columnsInfo.getMergeIndexing());

			// init repository info
			updateRepositoryInfo();

			// update authentication account
			LogAdminHelper.setAuthenticationAccount(logBrowser, authenticationAccount);

			updateDataFilterQuery();

		} catch (ZalmerioParserException e) {
			throw new ZalmerioBuilderException(e.getMessage(), e);
		} catch (ZalmerioBuilderException e) {
			throw e;
		} catch (Exception e) {
			log.error("Failed to update builder", e);
			throw new ZalmerioBuilderException(e.getMessage(), e, 2);
		}
	}

	protected void updateDataFilterQuery() throws ZalmerioBuilderException {
		// A null or empty query means no data filter, and no check is run.
		if (dataFilterQuery != null && dataFilterQuery.length() > 0) {
			QueryFilterParser parser = new QueryFilterParser();
			try {
				RecordMask recordMask = logBrowser.getRecordMask();
				AbstractQueryFilter queryFilter = parser.parseQuery(dataFilterQuery, recordMask);

				QueryFilterSourcesRequest queryFilterSourcesRequest = new QueryFilterSourcesRequest();
				HashSet<String> sources = new HashSet<String>();
				sources.add(logBrowserID);
				queryFilterSourcesRequest.addMembers(sources);
				queryFilter.getSourcesQueries(queryFilterSourcesRequest);

				// Every column name used in the data query must match a mask column, ignoring
				// case. An unknown name fails the build with code 1. If the mask has no columns,
				// the check is skipped.
				HashSet columnNames = parser.getColumnNames();
				if (columnNames != null && columnNames.size() > 0) {
					MaskColumn[] maskColumns = recordMask.getMaskColumns();
					if (maskColumns != null && maskColumns.length > 0) {
						Iterator<String> it = columnNames.iterator();
						while (it.hasNext()) {
							String col = it.next();
							boolean colFound = false;
							for (int i = 0; i < maskColumns.length; i++) {
								if (maskColumns[i].getName().equalsIgnoreCase(col)) {
									colFound = true;
									break;
								}
							}
							if (!colFound) {
								String message = "Column " + col + " in data query does not exist in log";
								throw new ZalmerioBuilderException(message, new Exception(), 1);
							}
						}
					}
				}
			} catch (Exception e) {
				throw new ZalmerioBuilderException(e.getMessage(), e, 1);
			}
		}
	}

	/**
	 * Updates this builder with information contained in the inner log browser manager
	 */
	public void updateFromLogBrowserManager() {
		if (logBrowser != null) {
			// init information related to builder
			setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(logBrowser));
			setUpdateLinesNumber(LogAdminHelper.isUpdateLinesNumber(logBrowser));
			setDataSourceFactory(LogAdminHelper.dataSourceFactory(logBrowser));
			setID(logBrowser.getId());
			setName(logBrowser.getName());
			setLogDescription(logBrowser.getDescription());
			setNameExprList(LogAdminHelper.getLogNerxprList(logBrowser));
			List l = LogAdminHelper.getLogFilesPattern(logBrowser);
			String logNameExp = "";
			// Multiple file patterns are joined with commas, which splitLogsPattern later splits
			// again outside braces.
			if (l.size() > 0) {
				for (int i = 0; i < l.size(); i++)
					logNameExp += (i > 0 ? "," : "") + ((String) l.get(i));
				setLogsFileNamePattern(logNameExp);
			}
			setRecordPattern(LogAdminHelper.getZalmerioPattern(logBrowser));

			// A browser using the default zone is restored as "default", so it keeps following the
			// JVM default zone.
			setTimeZoneId(logBrowser.isUsingDefaultTimeZone() ? "default" : logBrowser.getTimeZone().getID());
			setCharset(logBrowser.getCharset());
			setDynamicFiles(LogAdminHelper.isDynamicFiles(logBrowser));
			setFileBehavior(LogAdminHelper.fileBehavior(logBrowser));
			setSortByLastUpdate(LogAdminHelper.isSortByLastUpdate(logBrowser));
			setUseNativeFileSystem(LogAdminHelper.isUseNativeFileSystem(logBrowser));
			setRepositoryInfo(logBrowser.getRepositoryInfo());

			setUseIndexing(logBrowser.isUseIndexing());
			setUseIndexingForDateSearch(logBrowser.isUseIndexingForDateSearch());
			setIndexNullValues(logBrowser.isIndexNullValues());

			setUseWholeWords(logBrowser.isUseWholeWords());
			setUseProxy(logBrowser.isUsingProxy());
			setImported(logBrowser.isImported());
			setAuthenticationAccount(LogAdminHelper.getAuthenticationAccount(logBrowser));
			setUseQuickFilter(logBrowser.isUseQuickFilter());
			setOnline(logBrowser.isOnline());
			setDataSourceHeaderBuilder(LogAdminHelper.getHeaderBuilder(logBrowser), true);
			setComputeStatistics(logBrowser.isComputeStatistics());
			setUseInDashboard(logBrowser.isUseInDashboard());
			setUseInDashboardTask(logBrowser.isUseInDashboardTask());

			setHost(logBrowser.getHost());
			setCustomHost(logBrowser.isCustomHost());
			setScannerRoot(logBrowser.getScannerRoot());
			setScannerName(logBrowser.getScannerName());
			setDataVersion(logBrowser.getDataVersion());
			setLogCollectionPolicyId(logBrowser.getLogCollectionPolicyId());

			setSourceTypes(logBrowser.getSourceTypes());
			setSourceTypesGroup(logBrowser.getSourceTypesGroup());
			setSourceTypesIds(logBrowser.getSourceTypesIds());

			LinearDataSource lds = LogAdminHelper.getOnlineLinearDataSource(logBrowser);
			if (lds != null) {
				setDataFilterQuery(lds.getDataFilterQuery());
				setDataDateFilter(lds.getDataDateFilter());
			}

			setCollectAllData(logBrowser.isCollectAllData());
			setLineReaderConfig(LogAdminHelper.getLineReaderConfig(logBrowser));
			setAllowDuplicatedRecords(logBrowser.getAllowDuplicatedRecords());

			// application ids
			MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
			// Application ids are rebuilt from the log's metadata ids. Null metadata leaves the
			// current set as it is.
			HashSet<MetaData> set = metaMgr.getMetaDatasByXplgObject("Log", logBrowser.getId(), true, false,
					false);
			if (set != null) {
				HashSet<String> ids = new HashSet<String>();
				Iterator<MetaData> iter = set.iterator();
				while (iter.hasNext()) {
					MetaData meta = iter.next();
					ids.add(meta.getId());
				}
				setApplicationsIds(ids);
			}

			setFileFilterConfiguration(LogAdminHelper.getFileFilterConfiguration(logBrowser));
		}
	}

	protected void updateConverters(ZalmerioConverter head) {
		// Converters get the browser's zone id, or "default", so a pattern's dates follow the
		// log's time-zone setting.
		if (!logBrowser.isUsingDefaultTimeZone()) {
			ConvertersHelper.updateConvertersWithTimeZone(head, logBrowser.getTimeZone().getID());
		} else {
			ConvertersHelper.updateConvertersWithTimeZone(head, "default");
		}
	}

	/**
	 * Builds the columns info for the given pattern heads
	 * 
	 * @param heads
	 * @return
	 */
	protected BuildersColumnsInfo buildColumnsInfo(ZalmerioConverter[] heads) {
		// No heads returns null. updateBuilder rejects an empty heads array before it reaches this
		// point.
		if (heads.length == 1) {
			return buildSimpleColumnsInfo(heads);
		} else if (heads.length > 1) {
			return buildMergeColumnsInfo(heads);
		}

		return null;
	}

	/**
	 * Builds the columns for single patterns mode
	 * 
	 * @param heads
	 * @return
	 */
	protected BuildersColumnsInfo buildSimpleColumnsInfo(ZalmerioConverter[] heads) {
		ArrayList list = new ArrayList();
		// Only the first head is used in single-pattern mode. Virtual columns are always appended
		// after the pattern columns.
		if (heads != null && heads[0] != null) {
			updateConverters(heads[0]);
			// get columns of log pattern
			heads[0].getMaskColumnToEnd(list);
		}
		// add virtual columns
		addVirtualColumns(list);
		// Virtual columns are appended after the pattern columns. Null entries from the virtual
		// columns builder are skipped.
		MaskColumn[] columns = (MaskColumn[]) list.toArray(new MaskColumn[list.size()]);

		return new BuildersColumnsInfo(buildRecordMask(columns), null);
	}

	public void addVirtualColumns(List list) {
		VirtualColumnsBuilder virtualColumns = getVirtualColumnsBuilder();
		if (virtualColumns != null) {
			MaskColumn[] maskColumns = virtualColumns.getMaskColumns();
			for (int i = 0; i < maskColumns.length; i++) {
				if (maskColumns[i] != null) {
					list.add(maskColumns[i]);
				}
			}
		}
	}

	/**
	 * Builds columns for log with multi patterns
	 * 
	 * @param heads
	 * @return
	 */
	protected BuildersColumnsInfo buildMergeColumnsInfo(ZalmerioConverter[] heads) {
		return buildAutomaticColumnsInfo(createBuilderSourcesInfo(heads));
	}

	/**
	 * Flattens the columns of all sources into one mask, with one descriptor per output column.
	 * Only the first DateMask of each source is mapped, and it goes to one shared date column at
	 * the position where a date was first seen. Any further DateMask in the same source becomes an
	 * ordinary column.
	 */
	public BuildersColumnsInfo buildNativeColumnsInfo(BuilderSourceInfo[] sources) {
		MergeIndexing indexing = new MergeIndexing();

		ArrayList allList = new ArrayList();
		ArrayList descriptorsList = new ArrayList();

		MergeDescriptor dateDesc = null;
		boolean findDate = false;
		for (int i = 0; i < sources.length; i++) {
			// This is reset for every source, so each pattern contributes its own first date
			// column to the shared date descriptor.
			findDate = false;

			String name = sources[i].getSourceId();
			MaskColumn[] columns = sources[i].getColumns();
			for (int j = 0; j < columns.length; j++) {
				if (!findDate && columns[j] instanceof DateMask) {
					// date
					if (dateDesc == null) {
						dateDesc = new MergeDescriptor();
						descriptorsList.add(dateDesc);
						allList.add(columns[j]);
					}

					// The descriptor records, for source name, which index j in that source's
					// record feeds this merged column. For example, pattern_0 with its date at
					// index 0 and pattern_1 with its date at index 2 both map into the one date
					// column.
					dateDesc.setLogMappingToRecord(name, j);
					findDate = true;
				} else {
					MergeDescriptor desc = new MergeDescriptor();
					desc.setLogMappingToRecord(name, j);
					descriptorsList.add(desc);
					allList.add(columns[j]);
				}
			}
		}

		MergeDescriptor[] descriptors = (MergeDescriptor[]) descriptorsList.toArray(new MergeDescriptor[descriptorsList.size()]);
		indexing.setDescriptors(descriptors);
		MaskColumn[] columns = (MaskColumn[]) allList.toArray(new MaskColumn[allList.size()]);

		return new BuildersColumnsInfo(buildRecordMask(columns), indexing);
	}

	/**
	 * Auto detection of columns when there are few sources: columns with the same type and name are combined into one,
	 * not visible columns are put at the end.
	 */
	public BuildersColumnsInfo buildAutomaticColumnsInfo(BuilderSourceInfo[] sources) {
		BuildersColumnsInfo info = buildNativeColumnsInfo(sources);
		RecordMask mergemask = info.mergemask;
		MergeIndexing mergeIndexing = info.mergeIndexing;

		int number = mergemask.getCulomnsNumber();
		HashSet set = new HashSet();
		ArrayList masks = new ArrayList(number);
		ArrayList descriptorsList = new ArrayList(number);
		MaskColumn tmc = null;

		ArrayList otherMC = new ArrayList();
		ArrayList otherDesc = new ArrayList();
		ArrayList notVisibleCols = new ArrayList();
		ArrayList notVisibleColsDesc = new ArrayList();
		// Each merged column appears in the result once. The set holds every column already placed
		// or folded into another, so a column consumed by an earlier merge is skipped when the
		// outer loop reaches its index.
		for (int i = 0; i < number; i++) {
			MaskColumn mc = mergemask.getMaskColumn(i);
			if (set.contains(mc))
				continue;

			// "Text" string columns and "Number" number columns are generic names, so they are
			// kept once per occurrence and never merged with same-named columns from other
			// patterns; adding them to the set first makes the later loops skip them.
			if ((mc instanceof StringMask && mc.getName().equalsIgnoreCase("Text"))
					|| (mc instanceof NumberMask && mc.getName().equalsIgnoreCase("Number"))) {
				set.add(mc);
				masks.add(mc);
				descriptorsList.add(mergeIndexing.getDescriptorAt(i));
				continue;
			}

			if (mc instanceof DateMask) {
				set.add(mc);
				masks.add(mc);
				descriptorsList.add(mergeIndexing.getDescriptorAt(i));
			}

			// Only columns after position i are compared, so the first occurrence becomes the
			// surviving column and later ones are folded into it. For example, with pattern_0
			// (date, level) and pattern_1 (date, level), the single date column from the native
			// step stays, and the two "level" columns merge into the first one, with one
			// descriptor mapping both sources.
			for (int t = i + 1; t < number; t++) {
				tmc = mergemask.getMaskColumn(t);
				if (mc.getType().equals(tmc.getType())) {
					if (mc.getName().equals(tmc.getName())) {

						mc.mergeWithColumn(tmc);
						if (!mc.isVisible()) {
							if (!set.contains(mc)) {
								notVisibleCols.add(mc);
								set.add(mc);
							}

							mc.mergeWithColumn(tmc);
							set.add(tmc);

							// The position of mc in notVisibleCols matches its descriptor in
							// notVisibleColsDesc, because the two lists are appended together. A
							// descriptor is created only the first time mc is merged; later merges
							// reuse the same descriptor.
							int x = notVisibleCols.indexOf(mc);

							MergeDescriptor mcDes;
							if (x > -1 && x < notVisibleColsDesc.size())
								mcDes = (MergeDescriptor) notVisibleColsDesc.get(x);
							else {
								mcDes = mergeIndexing.getDescriptorAt(i);
								notVisibleColsDesc.add(mcDes);
							}

							MergeDescriptor tempDes = mergeIndexing.getDescriptorAt(t);
							mergeDescriptors(mcDes, tempDes);
						} else {
							if (!set.contains(mc)) {
								set.add(mc);
								masks.add(mc);
							}

							// masks and descriptorsList are appended in step, so the index of mc
							// in masks finds its descriptor. A missing descriptor is created from
							// the native descriptor at i the first time mc is merged.
							int x = masks.indexOf(mc);

							mc.mergeWithColumn(tmc);
							set.add(tmc);

							MergeDescriptor mcDes;
							if (x > -1 && x < descriptorsList.size())
								mcDes = (MergeDescriptor) descriptorsList.get(x);
							else {
								mcDes = mergeIndexing.getDescriptorAt(i);
								descriptorsList.add(mcDes);
							}

							MergeDescriptor tempDes = mergeIndexing.getDescriptorAt(t);

							mergeDescriptors(mcDes, tempDes);
						}

					}
				}
			}

			// A column that matched nothing keeps its place through otherMC or notVisibleCols.
			// This way merged and date columns come first, then unmerged visible columns, then all
			// hidden columns.
			if (!set.contains(mc)) {
				if (!mc.isVisible()) {
					notVisibleCols.add(mc);
					notVisibleColsDesc.add(mergeIndexing.getDescriptorAt(i));
				} else {
					otherMC.add(mc);
					otherDesc.add(mergeIndexing.getDescriptorAt(i));
				}
			}
		}

		// Columns are appended only here, after the scan, so that columns which merged with a
		// later one are ordered ahead of the columns that stayed single.
		for (int i = 0; i < otherMC.size(); i++) {
			MaskColumn mc = (MaskColumn) otherMC.get(i);
			set.add(mc);
			masks.add(mc);
			descriptorsList.add(otherDesc.get(i));
		}

		// add not visible columns at the end of the columns
		for (int i = 0; i < notVisibleCols.size(); i++) {
			MaskColumn mc = (MaskColumn) notVisibleCols.get(i);
			masks.add(mc);
			descriptorsList.add(notVisibleColsDesc.get(i));
		}

		MaskColumn[] columns = new MaskColumn[masks.size()];
		columns = (MaskColumn[]) masks.toArray(columns);

		RecordMask newMask = new RecordMask();
		newMask.setColumns(columns);

		// The native indexing is replaced because descriptor positions must follow the reordered
		// columns. Descriptor i maps column i of newMask back to the per-pattern column indexes.
		mergeIndexing = new MergeIndexing();
		MergeDescriptor[] descriptors = new MergeDescriptor[descriptorsList.size()];
		for (int i = 0; i < descriptorsList.size(); i++)
			descriptors[i] = (MergeDescriptor) descriptorsList.get(i);

		mergeIndexing.setDescriptors(descriptors);

		return new BuildersColumnsInfo(newMask, mergeIndexing);
	}

	/**
	 * Merges descriptors and puts the result in the first
	 * 
	 * @param target
	 * @param source
	 */
	protected void mergeDescriptors(MergeDescriptor target, MergeDescriptor source) {

		// Mappings already present in the target win. A source log id is copied only when the
		// target has no index for it, which getIndexForLog reports as -1.
		Iterator iter = source.getLogIdsAssociatedWithRecord().iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			int index = source.getIndexForLog(id);
			if (target.getIndexForLog(id) == -1)
				target.setLogMappingToRecord(id, index);
		}

	}

	/**
	 * Creates {@link BuilderSourceInfo} objects for every parent head converter in list <code>headsConverter</code>
	 * 
	 * @return <code>BuilderSourceInfo[]</code> - set of {@link BuilderSourceInfo} objects for every parent head converter in
	 *         list <code>headsConverter</code>
	 */
	public BuilderSourceInfo[] createBuilderSourcesInfo() {
		return createBuilderSourcesInfo(headsConverter);
	}

	protected BuilderSourceInfo[] createBuilderSourcesInfo(ZalmerioConverter[] heads) {
		if (heads == null) {
			return new BuilderSourceInfo[0];
		}

		BuilderSourceInfo[] result = new BuilderSourceInfo[heads.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = createBuilderSourceInfo(heads[i], i);
		}

		return result;
	}

	/**
	 * Creates {@link BuilderSourceInfo} for parent head converter
	 * 
	 * @param head
	 * @param index head's index
	 * @return {@link BuilderSourceInfo}
	 */
	protected BuilderSourceInfo createBuilderSourceInfo(ZalmerioConverter head, int index) {
		BuilderSourceInfo result = new BuilderSourceInfo();

		// The source id is zero-based ("pattern_0") and the display name is one-based
		// ("pattern_1"). The id must match the parser ids that buildPatternsParser assigns.
		result.setSourceId(getPatternSourceId(index));
		result.setSourceName(getPatternSourceName(index));

		updateConverters(head);

		ArrayList list = new ArrayList();
		head.getMaskColumnToEnd(list);

		MaskColumn[] columns = (MaskColumn[]) list.toArray(new MaskColumn[list.size()]);
		result.setColumns(columns);

		result.setSource(head);

		return result;
	}

	/**
	 * Generates ID for source related to pattern with specified index
	 * 
	 * @param index pattern's index
	 * @return String
	 */
	public String getPatternSourceId(int index) {
		return "pattern_" + index;
	}

	/**
	 * Generates name for source related to pattern with specified index
	 * 
	 * @param index pattern's index
	 * @return String
	 */
	public String getPatternSourceName(int index) {
		return "pattern_" + (index + 1);
	}

	/**
	 * Builds a record mask using <code>MaskColumn</code>s given
	 * 
	 * @param columns array of columns for the record mask
	 * @return record mask configured with the <code>MaskColumn</code>s given
	 */
	protected RecordMask buildRecordMask(MaskColumn[] columns) {
		RecordMask recordMask = new RecordMask();
		recordMask.setColumns(columns);

		return recordMask;
	}

	/**
	 * Puts the record mask as property of the connector object.
	 * 
	 * @param recordMask
	 */
	protected void initRecordMask(RecordMask recordMask) {
		// In template mode the browser's existing mask is kept.
		if (!templateMode)
			logBrowser.setRecordMask(recordMask);
	}

	protected void initCustomizationManager(int numColumns) {
		initCustomizationManager(logBrowser, numColumns);
	}

	/**
	 * Initializes the customization manager. The arrays must have same length and be in same order. The first array shows the
	 * columns index in the original record and the second array shows the columns index to display in visual.
	 * <p>
	 * Note: if the value is -1 the column should not be shown.
	 */
	public void initCustomizationManager(LogBrowsingManager logBrowser, int numColumns) {
		initCustomizationManager(logBrowser, numColumns, new HashSet());
	}

	/**
	 * Initializes the customization manager. The arrays must have same length and be in same order. The first array shows the
	 * columns index in the original record and the second array shows the columns index to display in visual.
	 * <p>
	 * Note: if the value is -1 the column should not be shown.
	 */
	public void initCustomizationManager(LogBrowsingManager logBrowser, int numColumns, HashSet columnsToHide) {
		RecordMask mask = null;
		// In template mode a non-positive column count is taken from the existing mask. Otherwise
		// numColumns must match the mask, because getMaskColumn(i) is read for each index.
		if (templateMode && numColumns <= 0 && logBrowser != null) {
			mask = logBrowser.getRecordMask();
			if (mask != null)
				numColumns = mask.getCulomnsNumber();
		}
		int physical[] = new int[numColumns];
		int virtual[] = new int[numColumns];
		if (logBrowser != null && mask == null)
			mask = logBrowser.getRecordMask();

		for (int i = 0; i < numColumns; i++) {
			physical[i] = i;
			if (mask != null) {
				MaskColumn column = mask.getMaskColumn(i);
				// hide not visible columns additionally
				if (column != null && !column.isVisible()) {
					// -1 in the virtual map hides the column. Every other column keeps its own
					// position, so the physical and virtual arrays start as identity maps.
					virtual[i] = -1;
				} else {
					virtual[i] = i;
				}
			} else {
				virtual[i] = i;
			}
		}
		CustomizationManager custmang = new CustomizationManager();
		custmang.setCustomizationColumns(physical, virtual);
		custmang.updateWithTechnicianMode();
		initPriorityColoring(logBrowser, custmang);
		logBrowser.setCustomizationManager(custmang);
	}

	/**
	 * Initializes the priority coloring. When this option is active each record's priority value is marked by different color
	 * taken from the default color configuration.
	 */
	protected void initPriorityColoring(LogBrowsingManager logBrowser, CustomizationManager custmang) {
		String[] priorities = null;
		RecordMask mask = logBrowser.getRecordMask();
		int cnum = mask.getCulomnsNumber();
		int pindex = -1;
		// If several priority columns exist, the last one wins for both the index and the
		// priorities.
		for (int i = 0; i < cnum; i++) {
			if (mask.getMaskColumn(i) instanceof PriorityMask) {
				pindex = i;
				priorities = ((PriorityMask) mask.getMaskColumn(i)).getPriorities();
			}
		}
		if (priorities != null) {
			HashMap pToColor = new HashMap();
			DefaultColorConfig colm = Configuration.getInstance().getDefColorMgr();
			// Colors are taken in priority order. A missing color table or a null entry becomes an
			// empty string, so every priority has a map entry.
			String[] defcol = colm.getPriorColorsForNumber(priorities.length);
			String color = "";
			for (int i = 0; i < priorities.length; i++) {
				if (defcol != null)
					color = defcol[i];
				else
					color = "";
				if (color == null) {
					color = "";
				}
				pToColor.put(priorities[i], color);
			}

			custmang.setUsePriorityBgColor(true);
			custmang.setPriorityColorMap(pToColor);
			custmang.setPriorityIndex(pindex);
		}
	}

	/**
	 * Creates and inits the internal <code>FilterManager</code> instance.
	 * 
	 */
	protected void initFilterManager() {
		// initialize filter mamanger
		logBrowser.setFilterManager(new FilterManager());
	}

	/**
	 * Updates the internal log browsing manager with the current repository info.
	 */
	protected void updateRepositoryInfo() {
		logBrowser.setRepositoryInfo(repositoryInfo);
	}

	/**
	 * Creates new data builder and puts it into internal <code>LogBrowserManager</code> instance property
	 * 
	 * @param heads head converters
	 * @param indexing
	 * @throws Exception
	 */
	protected void initLinearRecordBrowser(ZalmerioConverter[] heads, MergeIndexing indexing) throws Exception {
		LinearRecordBuilder recordBuilder = createLinearRecordBuilder(heads, indexing);
		LinearRecordsBuilder recordsBuilder = createLinearRecordsBuilder(recordBuilder);
		LinearDataBuilder builder = createLinearDataBuilder(recordsBuilder);

		// init reader
		logBrowser.setLinearDataBuilder(builder);
	}

	/**
	 * Creates instance of the <code>LinearDataBuilder</code> inter data builder
	 * 
	 * @param recordsBuilder
	 * @return <code>LinearDataBuilder</code> - the <code>LinearDataBuilder</code> inter data builder
	 */
	protected LinearDataBuilder createLinearDataBuilder(LinearRecordsBuilder recordsBuilder) {
		DefaultLinearDataBuilder dataBuilder = new DefaultLinearDataBuilder();
		dataBuilder.setLinearRecordsBuilder(recordsBuilder);

		return dataBuilder;
	}

	/**
	 * Creates new <code>LinearRecordsBuilder</code> object configured with the record builder given
	 * 
	 * @param recordBuilder <code>LinearRecordBuilder</code> record builder used by returned data builder
	 * @return <code>LinearRecordsBuilder</code> configured obj
	 */
	protected LinearRecordsBuilder createLinearRecordsBuilder(LinearRecordBuilder recordBuilder) {
		LinearRecordsBuilder builder = new LinearRecordsBuilder();
		builder.setIgnoreUnParsedRecords(isIgnoreUnparsedRecords());
		builder.setLinearRecordBuilder(recordBuilder);

		return builder;
	}

	/**
	 * Creates new linear record builder object
	 * 
	 * @param heads head converters
	 * @param indexing
	 * @return <code>LinearRecordBuilder</code> object
	 * @throws Exception
	 */
	protected LinearRecordBuilder createLinearRecordBuilder(ZalmerioConverter[] heads, MergeIndexing indexing)
			throws Exception {
		// create common parts for the LinearRecordBuilder
		LogRecordBuilder builder = new LogRecordBuilder();
		LogDataSource lds = createLogDataSource();
		if (lds != null) {
			lds.setDataFilterQuery(dataFilterQuery);
			lds.setDataDateFilter(dataDateFilter);
		}
		builder.setDataSource(lds);
		builder.setPatternParser(buildPatternsParser(heads));
		builder.setMergeColumns(indexing);

		updateGlobalTransformers(builder);
		updateRecordTransformers(builder, heads);

		return builder;
	}

	/**
	 * Creates the <code>MultiPatternsParser</code> instance which describes the parser that should parse logs with the given
	 * head converter
	 * 
	 * @param heads array of head converters configured with patterns
	 * 
	 * @return <code>MultiPatternsParser</code> - the <code>MultiPatternsParser</code> instance which describes the parser
	 *         that should parse logs with the given head converter throws Exception
	 * @throws Exception
	 */
	public MultiPatternsParser buildPatternsParser(ZalmerioConverter[] heads) throws Exception {
		MultiPatternsParser multiParsers = new MultiPatternsParser();
		PatternsParser[] parsers = new PatternsParser[heads.length];
		for (int i = 0; i < parsers.length; i++) {
			parsers[i] = new PatternsParser();
			parsers[i].setZalmerioPattern(heads[i].getZalmerioPatternToEnd());
			// This id must equal getPatternSourceId(i), because merge descriptors map columns by
			// these source ids.
			parsers[i].setID("pattern_" + i);
			// split the patterns by EOL converter
			ZalmerioConverter[] subPatterns = ConvertersHelper.splitConvertersByEOL(heads[i]);

			// create and add sub patterns parsers
			List<SubPatternParser> list = new ArrayList<SubPatternParser>();
			for (int j = 0; j < subPatterns.length; j++) {
				SubPatternParser subParser = buildSubPatternParser(subPatterns[j]);
				if (subParser != null) {
					list.add(subParser);
				}
			}

			parsers[i].setSubPatterns(list.toArray(new SubPatternParser[list.size()]));
			updateTransformers(parsers[i], heads[i]);
		}
		multiParsers.setPatternsParsers(parsers);
		return multiParsers;
	}

	/**
	 * Sets the global transformers for the LinerRecordBuilder.
	 * 
	 * @param builder - the LinerRecordBuilder.
	 */
	protected void updateGlobalTransformers(LogRecordBuilder builder) {
		DataPatternTransformer transformer = getGlobalTransformer();
		if (transformer != null) {
			builder.setTransformer(transformer);
		}
	}

	/**
	 * Sets the record transformers for the LinerRecordBuilder.
	 * 
	 * @param builder - the LinerRecordBuilder.
	 * @param heads - the patterns converters.
	 */
	protected void updateRecordTransformers(LogRecordBuilder builder, ZalmerioConverter[] heads) {
		RecordTransformer transformer = getRecordTransformer(heads);
		if (transformer != null) {
			builder.setRecordTransformer(transformer);
		}
	}

	/**
	 * Update the <code>PatternsParser</code> with transformers related to <code>Converter</code> objects
	 * 
	 * @param parser <code>PatternsParser</code>
	 * @param head head <code>Converter</code> object
	 * 
	 * @exception Exception The exception description.
	 * @throws Exception
	 */
	protected void updateTransformers(PatternsParser parser, ZalmerioConverter head) throws Exception {
		DataPatternTransformer transformer = getTransformer(head);
		if (transformer != null) {
			parser.setTransformer(transformer);
		}
	}

	/**
	 * Creates {@link DataPatternTransformer} object for head converter object
	 * 
	 * @param head head converter object
	 * @return {@link DataPatternTransformer}
	 * @throws Exception
	 */
	protected DataPatternTransformer getTransformer(ZalmerioConverter head) throws Exception {
		ArrayList transList = new ArrayList();
		RecordMask mask = logBrowser.getRecordMask();

		int index = mask != null ? mask.getDateColumnIndex() : -1;
		// Date and timestamp transformers are added only when the record mask has a date column. A
		// mask without one, or no mask yet, skips both groups and keeps only the converters' own
		// data transformers.
		if (index >= 0) {
			// get the not-full date converters
			ArrayList converterList = ConvertersHelper.findConvertersByType(head, "date");
			if (converterList.size() > 0) {
				String lastDateSource = null;
				for (int i = 0; i < converterList.size(); i++) {
					String dateSource = null;
					boolean useHeaderPattern = true;
					DateZalmerioConverter dateConverter = (DateZalmerioConverter) converterList.get(i);
					Properties prop = dateConverter.getProp();
					if (prop != null && !prop.isEmpty()) {
						dateSource = prop.getProperty("dateSource");
					}

					// A date converter without a day of year cannot give a full date by itself, so
					// NoDateDataTransformer supplies the date part from the file name,
					// last-modified time, file header or current time.
					if (!dateConverter.isHaveDayOfYear()) {
						NoDateDataTransformer transformer = new NoDateDataTransformer();
						transformer.setDateIndex(dateConverter.getColumnIndex());

						useHeaderPattern = (dateSource == null);
						// All date converters of one pattern must agree on a single dateSource.
						// The first non-null source is remembered in lastDateSource, and any
						// different later value aborts building with an exception.
						if (dateSource != null) {
							// Check cycle
							if (lastDateSource != null && !dateSource.equals(lastDateSource)) {
								throw new Exception("Pattern cannot contain different date sources (" + lastDateSource
										+ ", " + dateSource + ")");
							}

							if (dateSource.equals("fileName")) {
								transformer.setUseDateFromFileName();
							} else if (dateSource.equals("lastModified")) {
								transformer.setUseDateFromFileLastModified();
							} else if (dateSource.equals("fileHeader")) {
								transformer.setUseDateFromFileHeader();
							} else if (dateSource.equals("currentDate")) {
								transformer.setUseDateFromCurrentTime();
							} else {
								// An unknown dateSource value falls back to the header pattern if
								// one is configured. The known values turn the header fallback
								// off.
								useHeaderPattern = true;
							}
						}

						if (headerPattern != null && useHeaderPattern) {
							transformer.setUseDateFromFileHeader();
						}

						transList.add(transformer);
					} else if (dateConverter.getNumYearDigits() == 0 || dateConverter.isVerifyYear()) {
						NoYearDataTransformer transformer = new NoYearDataTransformer(index,
								dateConverter.getDateFormat());

						transformer.setVerifyYear(dateConverter.isVerifyYear());
						if (dateSource != null) {
							// Check cycle
							if (lastDateSource != null && !dateSource.equals(lastDateSource)) {
								throw new Exception("Pattern cannot contain different date sources (" + lastDateSource
										+ ", " + dateSource + ")");
							}

							if (dateSource.equals("fileName")) {
								transformer.setUseDateFromFileName();
							} else if (dateSource.equals("lastModified")) {
								transformer.setUseDateFromFileLastModified();
							} else if (dateSource.equals("fileHeader")) {
								transformer.setUseDateFromFileHeader();
							} else if (dateSource.equals("currentDate")) {
								transformer.setUseDateFromCurrentTime();
							}
						}
						transList.add(transformer);
					}

					if (dateSource != null) {
						lastDateSource = dateSource;
					}
				}
			}

			converterList = ConvertersHelper.findConvertersByType(head, "timestamp");
			if (converterList.size() > 0) {
				// split the converters array by products values
				HashMap map = new HashMap();
				for (int i = 0; i < converterList.size(); i++) {
					TimestampZalmerioConverter timestampConverter = (TimestampZalmerioConverter) converterList.get(i);
					int product = timestampConverter.getProduct();
					List list = (List) map.get(new Integer(product));
					if (list == null) {
						list = new ArrayList();
						map.put(new Integer(product), list);
					}
					list.add(timestampConverter);
				}
				// creates number of timestamp converters according to the
				// number of product's values
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()) {
					int product = ((Integer) iter.next()).intValue();
					List list = (List) map.get(new Integer(product));
					int[] indexes = new int[list.size()];
					for (int i = 0; i < indexes.length; i++) {
						TimestampZalmerioConverter timestampConverter = (TimestampZalmerioConverter) list.get(i);
						indexes[i] = timestampConverter.getColumnIndex();
					}

					TimestampDataTransformer trans = createTimestampTransformer(indexes);
					// A product of zero or less is not passed on, so the transformer keeps its own
					// default.
					if (product > 0) {
						trans.setProduct(product);
					}
					transList.add(trans);
				}
			}
		}
		transList.addAll(ConvertersHelper.getDataTransformer(head));

		// No transformer gives null, so callers leave the parser untouched. One transformer is
		// returned directly, and several are wrapped in order in a MultiDataTransformer.
		if (transList.size() > 0) {
			if (transList.size() == 1) {
				return (DataPatternTransformer) transList.get(0);
			} else {
				return new MultiDataTransformer(
						(DataPatternTransformer[]) transList.toArray(new DataPatternTransformer[transList.size()]));
			}
		}

		return null;
	}

	/**
	 * Creates global {@link DataPatternTransformer} for the patterns as whole.
	 * 
	 * @return Global {@link DataPatternTransformer}
	 */
	protected DataPatternTransformer getGlobalTransformer() {
		ArrayList transList = new ArrayList();
		logBrowser.getRecordMask();

		VirtualColumnsBuilder virtualColumns = getVirtualColumnsBuilder();
		if (virtualColumns != null) {
			DataPatternTransformer[] trans = virtualColumns.buildVirtualColumnDataTransformeres();
			for (int i = 0; i < trans.length; i++) {
				if (trans[i] != null) {
					transList.add(trans[i]);
				}
			}
		}

		if (transList.size() > 0) {
			if (transList.size() == 1) {
				return (DataPatternTransformer) transList.get(0);
			} else {
				return new MultiDataTransformer(
						(DataPatternTransformer[]) transList.toArray(new DataPatternTransformer[transList.size()]));
			}
		}

		return null;
	}

	/**
	 * Creates {@link RecordTransformer} for whole record.
	 * 
	 * @return {@link RecordTransformer} for whole record.
	 */
	protected RecordTransformer getRecordTransformer(ZalmerioConverter[] heads) {
		ArrayList transList = new ArrayList();
		for (int i = 0; i < heads.length; i++) {
			// One MultiLineRecordTransformer is enough for all patterns, so the loop stops at the
			// first head that uses multi-line.
			if (ConvertersHelper.isUseMultiLine(heads[i])) {
				MultiLineRecordTransformer trans = new MultiLineRecordTransformer();
				transList.add(trans);
				break;
			}
		}

		if (transList.size() > 0) {
			if (transList.size() == 1) {
				return (RecordTransformer) transList.get(0);
			} else {
				return new MultiRecordTransformer(
						(RecordTransformer[]) transList.toArray(new RecordTransformer[transList.size()]));
			}
		}

		return null;
	}

	/**
	 * Creates new instance of <code>TimestampDataTransformer</code>
	 * 
	 * @param indexes
	 * @return
	 */
	protected TimestampDataTransformer createTimestampTransformer(int[] indexes) {
		return new TimestampDataTransformer(indexes, timeZoneId);
	}

	/**
	 * Creates <code>SubPatternParser</code> for specified <code>subPatternHead</code> object
	 * 
	 * @param subPatternHead head converter object related to the single sub pattern
	 * @return <code>SubPatternParser</code>
	 * @throws Exception
	 */
	protected SubPatternParser buildSubPatternParser(ZalmerioConverter subPatternHead) throws Exception {
		// get sub pattern string
		String pattern = subPatternHead.getPatternToEnd();
		if (pattern == null || pattern.length() == 0) {
			return null;
		}

		SubPatternParser subParser = new SubPatternParser(pattern);
		subParser.setIsMultiEntries(!ConvertersHelper.isUsingOneEntity(subPatternHead, true));
		if (subParser.isMultiEntries()) {
			// get partial pattern
			ZalmerioConverter partialPatternHead = ConvertersHelper.getPartialPattern(subPatternHead);
			if (partialPatternHead != null) {
				subParser.setPartialPattern(partialPatternHead.getPatternToEnd());
				// get the secondery patterns and set it to the subParser
				List list = ConvertersHelper.getSeconderyPatterns(partialPatternHead);
				ArrayList seconderyList = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					ZalmerioConverter converter = (ZalmerioConverter) list.get(i);
					if (converter != null) {
						seconderyList.add(converter.getPatternToEnd());
					}
				}
				subParser.setSeconderyPartialPatterns(
						(String[]) seconderyList.toArray(new String[seconderyList.size()]));
			}

			// get partial end pattern
			ZalmerioConverter partialEndPatternHead = ConvertersHelper.getPartialEndPattern(subPatternHead);
			if (partialEndPatternHead != null) {
				subParser.setPartialEndPattern(partialEndPatternHead.getPatternToEnd());
				// get the secondery patterns and set it to the subParser
				List list = ConvertersHelper.getSeconderyPatterns(partialEndPatternHead);
				ArrayList seconderyList = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					ZalmerioConverter converter = (ZalmerioConverter) list.get(i);
					if (converter != null) {
						seconderyList.add(converter.getPatternToEnd());
					}
				}
				subParser.setSeconderyPartialEndPatterns(
						(String[]) seconderyList.toArray(new String[seconderyList.size()]));
			}
		}

		// get the secondery patterns and set it to the subParser
		List list = ConvertersHelper.getSeconderyPatterns(subPatternHead);
		ArrayList seconderyList = new ArrayList();
		boolean isEmmptiness = false;
		for (int i = 0; i < list.size(); i++) {
			ZalmerioConverter converter = (ZalmerioConverter) list.get(i);
			// A null secondary pattern marks that the sub pattern may also match empty input. It
			// is recorded as emptiness, not as a pattern.
			if (converter == null) {
				isEmmptiness = true;
			} else {
				seconderyList.add(converter.getPatternToEnd());
			}
		}
		subParser.setSeconderyPatterns((String[]) seconderyList.toArray(new String[seconderyList.size()]));
		subParser.setEmptiness(isEmmptiness);

		subParser.getCurrentPatternFieldsCount();

		// without a string field the sub pattern cannot span multiple entries
		int lastString = ConvertersHelper.findLastStringConverter(subPatternHead);
		ConvertersHelper.getConvertersCount(subPatternHead);
		// A sub pattern with no string converter is never treated as spanning multiple entries,
		// whatever the one-entity check decided above.
		if (lastString < 0) {
			subParser.setIsMultiEntries(false);
		}

		// set the Converter's formats to sub pattern parser
		List formatsList = ConvertersHelper.getZalmerioFormats(subPatternHead);
		if (formatsList != null) {
			subParser.setZalmerioFormats((ZalmerioFormat[]) formatsList.toArray(new ZalmerioFormat[formatsList.size()]));
		}

		return subParser;
	}

	/**
	 * Gets the array of <code>DataSource</code> objects configured with the name patterns ( NameExpressions) set by users and
	 * returns it newly created data source object that implement the <code>LogDataSource</code>interface.
	 * 
	 * @return <code>LogDataSource</code> object with the new physical log data source
	 * @throws Exception
	 */
	protected LogDataSource createLogDataSource() throws Exception {

		boolean isZipFileDataSuorce = false;
		NameExpression exp = null;
		NameExpression secendoryExp = null;
		ArrayList _nameExprList = new ArrayList();
		ArrayList _secenderyExprList = new ArrayList();

		// A data source set through setLogDataSource always takes precedence. The name expressions
		// are then ignored and the source is only refreshed.
		if (logDataSource != null) {
			// user specified the data source, update it and use it
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		// Access to the configured name expressions is checked for the current user context before
		// any file pattern is parsed or a data source is built.
		ResourcesSecurityManager.getInstance().checkNameExpressions(nameExprList, getUserContext());

		for (int indx = 0; indx < nameExprList.size(); indx++) {
			NameExpression tmpExp = (NameExpression) nameExprList.get(indx);

			String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
			ArrayList l = new ArrayList();
			ArrayList zalmerioPatterns = new ArrayList();
			String filePattern = null;
			String innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			// Each comma-separated file pattern is parsed into a converter pattern. Once an entry
			// names a file inside a zip, the loop stops, so only the patterns up to and including
			// the first zip entry are used for this name expression.
			for (int i = 0; i < logsPatternArr.length; i++) {
				String logPattern = logsPatternArr[i].trim();
				filePattern = InnerZipFile.getZipPathName(logPattern);
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);

				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();

				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(logPattern);
				if (innerFilePattern != null)
					break;

			}

			exp = new NameExpression(tmpExp.getDirectory(), l, zalmerioPatterns, tmpExp.getLogDynamicType(),
					tmpExp.getLogDynamicTypeToDisplay());
			if (tmpExp.getZalmerioNamePatternsStr() != null)
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());

			// A non-empty zip password without an explicit inner path makes every file in the
			// archive match, through the "{string}" inner pattern, so the zip data source is used.
			if (getZipPassword() != null && getZipPassword().length() > 0 && innerFilePattern == null) {
				innerFilePattern = "{string}";
			}

			if (innerFilePattern != null && allowZipMultiFilesDataSource) {
				isZipFileDataSuorce = true;

				l = new ArrayList();
				// Inner zip paths are normalized to forward slashes before parsing, so a pattern
				// written with backslashes still matches entry names.
				innerFilePattern = innerFilePattern.replaceAll("\\\\", "/");
				zalmerioPatterns = new ArrayList();
				parser = new DefaultZalmerioParser(innerFilePattern);
				parser.parse();
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(innerFilePattern);

				secendoryExp = new NameExpression(tmpExp.getDirectory(), l, zalmerioPatterns, tmpExp.getLogDynamicType());

				// pad the secondary list so it stays aligned with the name expressions
				while (indx > _secenderyExprList.size()) {
					for (int j = _secenderyExprList.size(); j < indx; j++) {
						_secenderyExprList.add(null);
					}
				}

				_secenderyExprList.add(secendoryExp);
			} else if (isZipFileDataSuorce) {
				_secenderyExprList.add(null);
			}

			_nameExprList.add(exp);
		}

		// A single zip expression switches the whole log to a ZipMultiFilesDataSource. All non-zip
		// expressions are then carried with null secondary entries.
		return isZipFileDataSuorce
				? createZipLogDataSource(_nameExprList, _secenderyExprList, fileFilterConfiguration)
				: createLogDataSource(_nameExprList, fileFilterConfiguration);
	}

	protected String[] splitLogsPattern(String _logsPattern) {
		// This overload overwrites the logsPattern field as a side effect, so after a call the
		// field holds the last expression passed in, not the value given to
		// setLogsFileNamePattern.
		logsPattern = _logsPattern;
		return splitLogsPattern();
	}

	/**
	 * Splits <b>logsPattern</b> by commas' occurrences, which do not belong to patterns. For example: <code>
	 * /var/zalmerio/*.log, /var/{(
	 * 		[a-z]+\{.*\}).txt , ( [0-9]+{a,b}.txt.gz 
	 * )}
	 * </code>
	 * is split into
	 * <li>/var/zalmerio/*.log
	 * <li>/var/{( [a-z]+\{.*\}).txt , ( [0-9]+{a,b}.txt.gz )}
	 * <p>
	 * The nesting depth of curly brackets is used to determine whether a comma is used as a file name separator.
	 * </p>
	 * 
	 * @return
	 */
	protected String[] splitLogsPattern() {

		// do nothing if the string is null
		if (logsPattern == null) {
			return new String[0];
		}

		// create list of file names
		int countParenthesis = 0;
		List list = new LinkedList();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < logsPattern.length(); i++) {
			char c = logsPattern.charAt(i);
			switch (c) {
				case ',':
					if (countParenthesis == 0) {
						// Every piece except the last is trimmed here, while the final piece at
						// the end is added untrimmed. Callers that need a trimmed last entry trim
						// it themselves, as createLogDataSource does.
						list.add(sb.toString().trim());
						sb = new StringBuffer();
					} else {
						sb.append(c);
					}
					break;

				case '{':
					countParenthesis++;
					sb.append(c);
					break;

				case '}':
					countParenthesis--;
					sb.append(c);
					break;

				default:
					sb.append(c);
			}
		}

		list.add(sb.toString());

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * specifies the inner data source of the multi files data source
	 * 
	 * @param ds the data source
	 * @param expArr the list of name expressions for the files the multi files source should open
	 * @throws Exception
	 */
	protected void updateMultiFilesDataSource(MultiFilesDataSource ds, ArrayList expArr) throws Exception {
		updateMultiFilesDataSource(ds, expArr, null);
	}

	/**
	 * specifies the inner data source of the multi files data source
	 * 
	 * @param ds the data source
	 * @param expArr the list of name expressions for the files the multi files source should open
	 * @param fileFilterConfiguration the file filter configuration to use
	 * @throws Exception
	 */
	protected void updateMultiFilesDataSource(MultiFilesDataSource ds, ArrayList expArr,
			FileFilterConfiguration fileFilterConfiguration) throws Exception {

		if (fileFilterConfiguration != null) {
			ds.setFileFilterConfiguration(fileFilterConfiguration);
		}
		ds.updateLocationsInfoList(expArr);
		ds.setEncoding(charset);
		ds.setUpdateLines(isUpdateLinesNumber());
		ds.setDataSourceFactory(dsFactory);
		ds.setDynamicFile(isDynamicFiles());
		ds.setFileBehavior(fileBehavior);
		ds.setSortByLastUpdate(isSortByLastUpdate());
		ds.setUseNativeFileSystem(isUseNativeFileSystem());
		ds.setLineReaderConfig(getLineReaderConfig());

		FileDSHeaderBuilder headerBuilder = createLogDataSourceHeaderBuilder();
		if (headerBuilder != null) {
			ds.setHeaderBuilder(headerBuilder);
		}
	}

	/**
	 * Creates new <code>MultiFilesDataSource</code> configured with NameExpressions taken from <code>nameExpArr</code> and
	 * the builder values
	 * 
	 * @param nameExpArr list of NameExpression objects
	 * @return <code>LogDataSource</code>
	 * @throws Exception
	 */
	protected LogDataSource createLogDataSource(ArrayList nameExpArr) throws Exception {
		return createLogDataSource(nameExpArr, null);
	}

	/**
	 * Creates new <code>MultiFilesDataSource</code> configured with NameExpressions taken from
	 * <code>nameExpArr</code> and the builder values
	 * 
	 * @param nameExpArr list of NameExpression objects
	 * @param fileFilterConfiguration the file filter configuration to use
	 * @return <code>LogDataSource</code>
	 * @throws Exception
	 */
	protected LogDataSource createLogDataSource(ArrayList nameExpArr, FileFilterConfiguration fileFilterConfiguration)
			throws Exception {
		if (logDataSource != null) {
			// user specified the data source, update it and use it
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}

		MultiFilesDataSource result = new MultiFilesDataSource();
		result.setAuthAcc(authenticationAccount);
		// The view mode is set both before and after the shared settings, so the value 1 holds
		// even if updateMultiFilesDataSource changes it.
		result.setDataViewMode(1);
		updateMultiFilesDataSource(result, nameExpArr, fileFilterConfiguration);
		result.setDataViewMode(1);

		// When updateDataSource is false, the source is returned without a first update. The zip
		// variant below always updates.
		if (updateDataSource) {
			result.update();
		}
		return result;
	}

	/**
	 * Creates new <code>ZipMultiFilesDataSource</code> configured with NameExpressions taken from <code>nameExpArr</code> and
	 * the builder values
	 * 
	 * @param nameExpArr list of NameExpression objects for files it should contain files to open
	 * @param seconderyExpArr list of NameExpression objects for files that should be opened in the file it opens
	 * @return <code>LogDataSource</code>
	 * @throws Exception
	 */
	protected LogDataSource createZipLogDataSource(ArrayList nameExpArr, ArrayList seconderyExpArr) throws Exception {
		return createZipLogDataSource(nameExpArr, seconderyExpArr, null);
	}

	/**
	 * Creates new <code>ZipMultiFilesDataSource</code> configured with NameExpressions taken from <code>nameExpArr</code> and
	 * the builder values
	 * 
	 * @param nameExpArr list of NameExpression objects for files it should contain files to open
	 * @param seconderyExpList list of NameExpression objects for files that should be opened in the file it opens
	 * @param fileFilterConfiguration the file filter configuration
	 * @return <code>LogDataSource</code>
	 * @throws Exception
	 */
	protected LogDataSource createZipLogDataSource(ArrayList nameExpArr, ArrayList seconderyExpList,
			FileFilterConfiguration fileFilterConfiguration) throws Exception {
		if (logDataSource != null) {
			// user specified the data source, update it and use it
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}

		ZipMultiFilesDataSource result = new ZipMultiFilesDataSource();
		updateMultiFilesDataSource(result, nameExpArr, fileFilterConfiguration);
		result.setDataViewMode(1);
		result.updateSeconderyLocationsInfoList(seconderyExpList);
		result.setZipPassword(getZipPassword());
		result.setLogBrowserId(logBrowserID);
		result.update();
		return result;
	}

	/**
	 * Creates the <code>LogDataSourceHeader</code> object for the log data source
	 * 
	 * @return <code>LogDataSourceHeader</code> object or <code>null</code> if the header pattern was not specified
	 * @throws ZalmerioBuilderException
	 */
	protected FileDSHeaderBuilder createLogDataSourceHeaderBuilder() throws ZalmerioBuilderException {
		// A header builder that was set explicitly always takes precedence over headerPattern.
		// With neither, null is returned and no header builder is installed.
		if (dataSourceHeaderBuilder != null) {
			return dataSourceHeaderBuilder;
		}

		if (headerPattern == null) {
			return null;
		}

		FileDSHeaderBuilder fdsHeaderBuilder = new FileDSHeaderBuilder();

		try {
			// The FILE_TIME_HEADER marker is compared ignoring case and means the file time is
			// used instead of parsing a header.
			if (headerPattern.equalsIgnoreCase(FILE_TIME_HEADER)) {
				fdsHeaderBuilder.setUseFileTime(true);
			} else {
				// parse header pattern
				DefaultZalmerioParser parser = new DefaultZalmerioParser(headerPattern);
				parser.parse();
				ZalmerioConverter head = parser.getHead();
				if (head == null) {
					throw new ZalmerioBuilderException("Invalid header pattern - " + headerPattern);
				}

				LogRecordBuilder builder = new LogRecordBuilder();
				builder.setPatternParser(buildPatternsParser(new ZalmerioConverter[] { head }));
				fdsHeaderBuilder.setBuilder(builder);
				// Header records are parsed with the same parser setup as normal log patterns, and
				// only the first getHeaderCheckNumOfRecords records are checked.
				fdsHeaderBuilder.setNumberOfRecordsToCheck(getHeaderCheckNumOfRecords());
			}
		} catch (Exception e) {
			log.error("Failed to createLogDataSourceHeader", e);
			throw new ZalmerioBuilderException(e.getMessage(), e);
		}

		return fdsHeaderBuilder;
	}

	/**
	 * Sets the data source to the builder If the user wants to get the builder with own data source
	 * 
	 * @param _logDataSource
	 */
	public void setLogDataSource(LogDataSource _logDataSource) {
		logDataSource = _logDataSource;
	}

	/**
	 * Does the update on the new data source specified by user so that operation on this builder will use it
	 * 
	 * @param ds
	 * @throws Exception
	 */
	protected void updateUsedDataSource(LogDataSource ds) throws Exception {
		if (setUsedDataSource(ds)) {
			ds.update();
		}
	}

	/**
	 * Updates data source specified by user with new values
	 * 
	 * @param ds
	 * @return <code>true</code> if some value was updated and therefore need to update the data source<br/>
	 *         <code>false</code> otherwise
	 * @throws Exception
	 */
	protected boolean setUsedDataSource(LogDataSource ds) throws Exception {
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return setUsedDataSource((MultiFilesDataSource) ds);
		}

		return false;
	}

	/**
	 * Update the file multi data source
	 * 
	 * @param ds
	 * @return <code>true</code> if some value was updated and therefore need to update the data source<br/>
	 *         <code>false</code> otherwise
	 * @throws Exception
	 */
	protected boolean setUsedDataSource(MultiFilesDataSource ds) throws Exception {
		FileDSHeaderBuilder headerBuilder = createLogDataSourceHeaderBuilder();
		if (headerBuilder != null) {
			ds.setHeaderBuilder(headerBuilder);
		}

		// update the number of lines value
		if (ds.isUpdateLines() != isUpdateLinesNumber()) {
			ds.setUpdateLines(isUpdateLinesNumber());

			return true;
		}

		return false;
	}

	/**
	 * LogBrowserManager object should be synchronized with the values of the builder
	 */
	protected void initLogBrowserManager() {
		logBrowser.setID(logBrowserID);
		logBrowser.setName(logBrowserName);
		logBrowser.setDescription(logdescription);
		logBrowser.setType(getType());
		// The leap must be an integer string, or parseInt throws. Null or empty keeps the
		// browser's current leap.
		if (logBrowserDefaultLeap != null && logBrowserDefaultLeap.length() > 0) {
			logBrowser.setDefaultLeap(Integer.parseInt(logBrowserDefaultLeap));
		}
		// The literal "default" means the JVM default time zone and is stored as a flag, so
		// updateFromLogBrowserManager can restore "default". An unknown id falls back to GMT
		// through TimeZone.getTimeZone.
		if (this.timeZoneId != null && this.timeZoneId.equals("default")) {
			logBrowser.setTimeZone(TimeZone.getDefault());
			logBrowser.setUsingDefaultTimeZone(true);
		} else {
			logBrowser.setTimeZone(TimeZone.getTimeZone(this.timeZoneId));
			logBrowser.setUsingDefaultTimeZone(false);
		}
		logBrowser.setCharset(charset);

		logBrowser.setUseIndexing(useIndexing);
		logBrowser.setUseIndexingForDateSearch(useIndexingForDateSearch);
		logBrowser.setIndexNullValues(indexNullValues);

		logBrowser.setUseQuickFilter(useQuickFilter);
		logBrowser.setUseWholeWords(useWholeWords);
		logBrowser.setUsingProxy(isUseProxy());
		logBrowser.setImported(isImported());
		logBrowser.setOnline(online);
		logBrowser.setComputeStatistics(computeStatistics);
		logBrowser.setUseInDashboard(useInDashboard);
		logBrowser.setUseInDashboardTask(useInDashboardTask);
		logBrowser.setUseSearchSuggestions(useSearchSuggestions);

		logBrowser.setHost(host);
		logBrowser.setCustomHost(customHost);
		logBrowser.setScannerRoot(scannerRoot);
		logBrowser.setScannerName(scannerName);
		logBrowser.setDataVersion(dataVersion);
		logBrowser.setLogCollectionPolicyId(logCollectionPolicyId);
		logBrowser.setCollectAllData(collectAllData);
		logBrowser.setSourceTypes(sourceTypes);
		logBrowser.setSourceTypesGroup(sourceTypesGroup);
		logBrowser.setSourceTypesIds(sourceTypesIds);
		logBrowser.setAllowDuplicatedRecords(allowDuplicatedRecords);

		// A preset mask replaces the mask from the columns step, because this runs before
		// initRecordMask. The preset customization manager is installed only together with a
		// preset mask.
		if (masker != null) {
			masker.setLogBrowserID(logBrowserID);
			logBrowser.setRecordMask(masker);
			if (customizationManager != null) {
				logBrowser.setCustomizationManager(customizationManager);
			}
		}

	}

	/**
	 * Clean the builder from resources.
	 */
	public void clean() {
		logBrowser = null;
	}

	/**
	 * Clean the <code>logBrowser</code> field.
	 */
	public void clearLbm() {
		logBrowser = new LogBrowsingManager();
	}

	/**
	 * Saves log browser located in parent log browser folder
	 * 
	 * @param <code>lbromang</code> log browser to save
	 * @param <code>module</code> parent log browser folder
	 * @return <code>true</code> if the creation finished successfully, <code>false</code> otherwise
	 * @throws Exception if error occurs
	 */
	public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module) throws Exception {
		return saveLogBrowser(lbromang, module, null);
	}

	/**
	 * Saves log browser located in parent log browser folder
	 * 
	 * @param lbromang log browser to save
	 * @param module parent log browser folder
	 * @return <code>true</code> if the creation finished seccsessfully, <code>false</code> otherwise
	 * @throws Exception if error occurs
	 */
	public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext)
			throws Exception {
		if (lbromang == null) {
			return false;
		}

		SiteAdministrator admin = SiteManagment.getAdminInstance();

		// save the log browser object
		try {
			admin.addLogBrowser(lbromang, module, userContext);
			return true;
		} catch (Exception e) {
			log.error("Failed to save log " + lbromang.getName(), e);
			return false;
		}
	}

	/**
	 * Saves the log or logs built by this builder.
	 * 
	 * @return <code>SaveBuilderResponse</code> - the <code>SaveBuilderResponse</code> with response data.
	 * @throws Exception The exception description.
	 */
	public SaveBuilderResponse save() throws Exception {
		if (isMultiLogs()) {
			return saveLogs();
		} else {
			return saveLog();
		}
	}

	/**
	 * Saves single log
	 * 
	 * @return
	 * @throws Exception
	 */
	protected SaveBuilderResponse saveLog() throws Exception {
		SaveBuilderResponse result = new SaveBuilderResponse();

		boolean isNew = !isEditMode;

		// update the builder
		if (logBrowser != null) {
			updateBuilder();
		}

		// save the log after updating its internal elements
		if (logBrowser != null) {
			LogBrowsingManager lbm = logBrowser;

			// need to save it in specific folder in the tree
			if (lbm != null) {
				// folder to save the log in
				String parentFolderId = getParentFolderId();

				if (isEditMode) {
					LogBrowsingManager oldlbm = SiteManagment.getInstance().getLogBrowserManager(logBrowser.getId(), true,
							false);
					if (oldlbm != null) {
						// update the customization manager of the new log with the
						// one of the old one
						RecordMask mask = lbm.getRecordMask();
						boolean maskChanged = false;

						RecordMask oldMask = oldlbm.getRecordMask();
						// Old settings carry over only when the column count and every column type
						// match position by position. Otherwise filters are rebuilt against the
						// new mask, and collections that cannot be converted are dropped.
						if (mask.getCulomnsNumber() == oldMask.getCulomnsNumber()) {
							String type = null;
							String oldType = null;
							for (int i = 0; i < mask.getCulomnsNumber(); i++) {
								type = mask.getMaskColumn(i).getType();
								oldType = oldMask.getMaskColumn(i).getType();

								if (!type.equals(oldType)) {
									maskChanged = true;
									break;
								}
							}
						} else {
							maskChanged = true;
						}

						if (!maskChanged) {
							CustomizationManager cuman = oldlbm.getCustomizationManager();
							lbm.setCustomizationManager(cuman);

							lbm.setFilterManager(oldlbm.getFilterManager());

							// columns
							for (int i = 0; i < mask.getCulomnsNumber(); i++) {
								MaskColumn col = mask.getMaskColumn(i);
								MaskColumn oldCol = oldMask.getMaskColumn(i);
								col.setUseIndex(oldCol.isUseIndex());
								col.setUseInStatistics(oldCol.isUseInStatistics());
								col.setVisible(oldCol.isVisible());
								col.setComputeAvgContextStatistics(oldCol.isComputeAvgContextStatistics());
								col.setComparatorAscending(oldCol.isComparatorAscend());
							}
						} else {
							// there were changes so need to copy old filter collection if exists
							FilterManager oldFilterMgr = oldlbm.getFilterManager();
							if (oldFilterMgr != null) {
								List fcs = oldFilterMgr.getFilterCollections();

								FilterManager filterMgr = new FilterManager();
								for (int j = 0; j < fcs.size(); j++) {
									FilterCollection oldFc = (FilterCollection) fcs.get(j);

									FilterCollection fc = FilterHelper.createFilterCollection(oldFc, oldMask, mask, true);
									if (fc != null) {
										filterMgr.addFilterCollection(fc);
									}
								}

								lbm.setFilterManager(filterMgr);
							}
						}
					}
				}

				setParentModule(parentFolderId);
				result.increaseNumberOfLogs();
				result.setLogId(logBrowser.getId());

				// update the application ids associated with the log
				if (!isNew || (getApplicationsIds() != null && getApplicationsIds().size() > 0)) {
					LogAdminHelper.updateLogApplicationsMetas(lbm.getId(), getApplicationsIds());
				}
			}
		}

		postSaveActions();

		// related object
		createRelatedObjects();

		return result;

	}

	protected void createRelatedObjects() {
		// do nothing. possibly override
	}

	/**
	 * Adds the browser to the given module.
	 * 
	 * @param parentFolderId
	 * @throws Exception
	 */
	protected void setParentModule(String parentFolderId) throws Exception {
		zalmerio.eye.Module parentModule = SiteManagment.getInstance().getModuleFromId(parentFolderId);
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		admin.addLogBrowser(logBrowser, parentModule, userContext);
	}

	/**
	 * Actions after saving a log.
	 */
	protected void postSaveActions() {

	}

	/**
	 * Saves multiple logs; by default returns an empty response.
	 * 
	 * @throws Exception if some error occurs
	 */
	protected SaveBuilderResponse saveLogs() throws Exception {
		return new SaveBuilderResponse();
	}

	/**
	 * @return <code>true</code> if this builder can build multi source log
	 */
	public boolean isMultiLogs() {
		return false;
	}

	/**
	 * Get the log parser the log is related to.
	 * 
	 * @return The log parser object
	 */
	protected ZalmerioParser getParser() {
		return null;
	}

	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * @return <code>true</code> if this builder can build log source for browsing, <code>false</code> otherwise
	 */
	public boolean isLogCanBeUsed() {
		// default implementation
		return true;
	}

	/**
	 * Do the needed actions when builder finished the job, for example clean all the temporal resources that the builder
	 * used. default: do nothing
	 */
	public void doFinished() {
		// do nothing
	}

	public VirtualColumnsBuilder getVirtualColumnsBuilder() {
		return virtualColumnsBuilder;
	}

	public void setVirtualColumnsBuilder(VirtualColumnsBuilder virtualColumnsBuilder) {
		this.virtualColumnsBuilder = virtualColumnsBuilder;
	}

	public String getZipPassword() {
		return zipPassword;
	}

	public void setZipPassword(String _zipPassword) {
		// Null is stored as an empty string, so getZipPassword never returns null through this
		// setter.
		if (_zipPassword == null) {
			_zipPassword = "";
		}
		this.zipPassword = _zipPassword;
	}

	public int getHeaderCheckNumOfRecords() {
		return headerCheckNumOfRecords;
	}

	public void setHeaderCheckNumOfRecords(int headerCheckNumOfRecords) {
		this.headerCheckNumOfRecords = headerCheckNumOfRecords;
	}

	public String getHeaderPattern() {
		return headerPattern;
	}

	public void setHeaderPattern(String headerPattern) {
		this.headerPattern = headerPattern;
	}

	/**
	 * With updateParams, the header pattern and record count are rebuilt from the given builder. A
	 * null builder or the file-time mode resets the count to 1000.
	 */
	public void setDataSourceHeaderBuilder(FileDSHeaderBuilder dataSourceHeaderBuilder, boolean updateParams) {
		this.dataSourceHeaderBuilder = dataSourceHeaderBuilder;
		if (updateParams) {
			if (dataSourceHeaderBuilder != null) {
				if (!dataSourceHeaderBuilder.isUseFileTime()) {
					setHeaderPattern(LogAdminHelper.getLogRecordBuilderPattern(dataSourceHeaderBuilder.getBuilder()));
					setHeaderCheckNumOfRecords(dataSourceHeaderBuilder.getNumberOfRecordsToCheck());
				} else {
					setHeaderPattern(FILE_TIME_HEADER);
					setHeaderCheckNumOfRecords(1000);
				}
			} else {
				setHeaderPattern(null);
				setHeaderCheckNumOfRecords(1000);
			}
		}
	}

	public boolean isDynamicFiles() {
		return dynamicFiles;
	}

	public void setDynamicFiles(boolean dynamicFiles) {
		this.dynamicFiles = dynamicFiles;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isSortByLastUpdate() {
		return sortByLastUpdate;
	}

	public void setSortByLastUpdate(boolean sortByLastUpdate) {
		this.sortByLastUpdate = sortByLastUpdate;
	}

	public boolean isUseNativeFileSystem() {
		return useNativeFileSystem;
	}

	public void setUseNativeFileSystem(boolean useNativeFileSystem) {
		this.useNativeFileSystem = useNativeFileSystem;
	}

	/**
	 * Returns the file filter configuration used for retrieving the log data
	 * 
	 * @return the file filter configuration
	 */
	public FileFilterConfiguration getFileFilterConfiguration() {
		return fileFilterConfiguration;
	}

	/**
	 * Sets the file filter configuration
	 * 
	 * @param fileFilterConfiguration
	 */
	public void setFileFilterConfiguration(FileFilterConfiguration fileFilterConfiguration) {
		this.fileFilterConfiguration = fileFilterConfiguration;
	}

	/**
	 * Gets information about the repository where the logs are stored
	 * 
	 * @return <code>RepositoryInfo</code> object or <code>null</code> if this is not a log in repository
	 */
	public RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(RepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}

	public Account getAuthenticationAccount() {
		return authenticationAccount;
	}

	public void setAuthenticationAccount(AuthenticationAccount authenticationAccount) {
		this.authenticationAccount = authenticationAccount;
	}

	public boolean isComputeStatistics() {
		return computeStatistics;
	}

	public void setComputeStatistics(boolean computeStatistics) {
		this.computeStatistics = computeStatistics;
	}

	public boolean isUseInDashboard() {
		return useInDashboard;
	}

	public void setUseInDashboard(boolean useInDashboard) {
		this.useInDashboard = useInDashboard;
	}

	public boolean isUseInDashboardTask() {
		return useInDashboardTask;
	}

	public void setUseInDashboardTask(boolean useInDashboardTask) {
		this.useInDashboardTask = useInDashboardTask;
	}

	/**
	 * Gets the name expression list
	 * 
	 * @return <code>ArrayList</code> of <code>NameExpression</code> objects
	 */
	public ArrayList getNameExprList() {
		return nameExprList;
	}

	/**
	 * Sets the name expression list
	 * 
	 * @param nameExprList <code>ArrayList</code> of <code>NameExpression</code> objects
	 */
	public void setNameExprList(ArrayList nameExprList) {
		this.nameExprList = nameExprList;
	}

	public PatternDetectionTest getPatternDetection() {
		return patternDetection;
	}

	public void setPatternDetection(PatternDetectionTest patternDetection) {
		this.patternDetection = patternDetection;
	}

	public void clearPatternDetection() {
		patternDetection = null;
	}

	/**
	 * @return <code>true</code> if the builder is in duplicate mode
	 */
	public boolean isDuplicateMode() {
		return isDuplicateMode;
	}

	public void setDuplicateMode(boolean isDuplicateMode) {
		this.isDuplicateMode = isDuplicateMode;
	}

	/**
	 * Initializes or re-initializes {@link #patternManager}
	 * 
	 * @param heads pattern heads
	 */
	protected void initPatternManager(ZalmerioConverter[] heads) {
		if (heads == null) {
			return;
		}
		// The pattern manager is reused between updates and initialized again from the current
		// heads.
		if (patternManager == null) {
			patternManager = new PatternManager();
		}
		patternManager.init(heads);
	}

	public PatternManager getPatternManager() {
		return patternManager;
	}

	public void setPatternManager(PatternManager patternManager) {
		this.patternManager = patternManager;
	}

	public boolean isUseSearchSuggestions() {
		return useSearchSuggestions;
	}

	public void setUseSearchSuggestions(boolean useSearchSuggestions) {
		this.useSearchSuggestions = useSearchSuggestions;
	}

	public HashSet getApplicationsIds() {
		return applicationsIds;
	}

	public void setApplicationsIds(HashSet applicationsIds) {
		this.applicationsIds = applicationsIds;
	}

	public int getFileBehavior() {
		return fileBehavior;
	}

	public void setFileBehavior(int fileBehavior) {
		this.fileBehavior = fileBehavior;
	}

	/**
	 * Returns <code>true</code> if requires not using the managed data source while updating
	 * 
	 * @return <code>true</code> if requires not using the managed data source while updating
	 */
	public boolean isIgnoreDSUpdate() {
		return ignoreDSUpdate;
	}

	public void setIgnoreDSUpdate(boolean ignoreDSUpdate) {
		this.ignoreDSUpdate = ignoreDSUpdate;
	}

	public HashSet getCollectionUnits() {
		return collectionUnits;
	}

	public void setCollectionUnits(HashSet collectionUnits) {
		this.collectionUnits = collectionUnits;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getScannerRoot() {
		return scannerRoot;
	}

	public void setScannerRoot(String scannerRoot) {
		this.scannerRoot = scannerRoot;
	}

	public boolean isUpdateDataSource() {
		return updateDataSource;
	}

	public void setUpdateDataSource(boolean updateDataSource) {
		this.updateDataSource = updateDataSource;
	}

	public boolean isAllowZipMultiFilesDataSource() {
		return allowZipMultiFilesDataSource;
	}

	public void setAllowZipMultiFilesDataSource(boolean allowZipMultiFilesDataSource) {
		this.allowZipMultiFilesDataSource = allowZipMultiFilesDataSource;
	}

	public String getScannerName() {
		return scannerName;
	}

	public void setScannerName(String scannerName) {
		this.scannerName = scannerName;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	public boolean isDisplaySuggestions() {
		return true;
	}

	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}

	public DateFilter getDataDateFilter() {
		return dataDateFilter;
	}

	public void setDataDateFilter(DateFilter dataDateFilter) {
		this.dataDateFilter = dataDateFilter;
	}

	public boolean isCollectAllData() {
		return collectAllData;
	}

	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}

	public void updateFromCreatorInfo(SimpleLogBuilderCreatorInfo info) {
		if (info.getPattern() != null) {
			setRecordPattern(info.getPattern());
		}

		if (info.getSourceTypes() != null) {
			setSourceTypes(info.getSourceTypes());
		}

		if (info.getSourceTypesIds() != null) {
			setSourceTypesIds(info.getSourceTypesIds());
		}

		if (info.getHost() != null) {
			setHost(info.getHost());
		}

		if (info.getTimezoneId() != null) {
			setTimeZoneId(info.getTimezoneId());
		}

		if (info.getCharset() != null) {
			setCharset(info.getCharset());
		}
	}

	public LinearLineReaderConfig getLineReaderConfig() {
		return lineReaderConfig;
	}

	public void setLineReaderConfig(LinearLineReaderConfig lineReaderConfig) {
		this.lineReaderConfig = lineReaderConfig;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getSourceTypes() {
		return sourceTypes;
	}

	public void setSourceTypes(String sourceTypes) {
		this.sourceTypes = sourceTypes;
	}

	public int getAllowDuplicatedRecords() {
		return allowDuplicatedRecords;
	}

	public void setAllowDuplicatedRecords(int allowDuplicatedRecords) {
		this.allowDuplicatedRecords = allowDuplicatedRecords;
	}

	public String getSourceTypesGroup() {
		return sourceTypesGroup;
	}

	public void setSourceTypesGroup(String sourceTypesGroup) {
		this.sourceTypesGroup = sourceTypesGroup;
	}

	/**
	 * @return the builder's account id or <b>null</b> if the account is absent
	 * @see #getBuilderAccount()
	 */
	public String getBuilderAccountId() {
		Account acc = getBuilderAccount();
		if (acc != null) {
			return acc.getId();
		}

		return null;
	}

	/**
	 * @return account used to authenticate to the source, or <b>null</b> if the log does not contain such account
	 */
	public Account getBuilderAccount() {
		return authenticationAccount;
	}

	/**
	 * Setting the builder's account.
	 * 
	 * @param acc the account to set
	 */
	public void setBuilderAccount(Account acc) {
		// Accounts that are not AuthenticationAccount are ignored and leave the current account
		// unchanged.
		if (acc instanceof AuthenticationAccount) {
			authenticationAccount = (AuthenticationAccount) acc;
		}
	}

	/**
	 * Setting the builder's account.
	 * 
	 * @param accountId id of the account to set
	 */
	public void setBuilderAccount(String accountId) throws Exception {
		Account acc = AddressBook.getInstance().getAccountById(accountId);
		if (acc != null) {
			setBuilderAccount(acc);
		}
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public void updateParentFolderId() {
		// An IOException while looking up the parent folder is logged, and the previous folder id
		// stays.
		if (logBrowserID != null && logBrowserID.length() > 0) {
			try {
				zalmerio.eye.Module m = SiteManagment.getInstance().getParentModule(logBrowserID);
				if (m != null) {
					setParentFolderId(m.getId());
				}
			} catch (IOException e) {
				log.error("Failed to load parent folder id for log " + logBrowserID, e);
			}
		}
	}

	public void updateWithDefaultPattern() {
		String pattern = getDefaultPattern();
		if (pattern != null && pattern.length() > 0) {
			setRecordPattern(pattern);
		}
	}

	protected String getDefaultPattern() {
		return "{string}";
	}

	public boolean hasDefaultPattern() {
		return false;
	}

	public String getFromThe() {
		return fromThe;
	}

	public void setFromThe(String fromThe) {
		this.fromThe = fromThe;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	public long getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(long timeRange) {
		this.timeRange = timeRange;
	}

	public String getDataDateFilterStr() {
		return dataDateFilterStr;
	}

	/**
	 * The date filter expression as String.
	 * 
	 * @param dataDateFilterStr
	 */
	public void setDataDateFilterStr(String dataDateFilterStr) {
		this.dataDateFilterStr = dataDateFilterStr;
	}

	/**
	 * Update fields with default values and information
	 */
	public void autoUpdateValues() {
		// update name
		if (getName() == null || getName().length() == 0) {
			createDefaultLogName();
		}
	}

	/**
	 * Creates default log name according to log name pattern.
	 */
	public void createDefaultLogName() {
		if (getNameExprList() != null) {
			for (int indx = 0; indx < nameExprList.size(); indx++) {
				NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
				// The name comes from the first name expression whose first file pattern yields a
				// non-empty name. This call also overwrites logsPattern.
				String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
				if (logsPatternArr != null && logsPatternArr.length > 0) {
					String name = logsPatternArr[0];
					name = generateDefaultName(name);
					if (name != null && name.length() > 0) {
						setName(name);
						// get out after building the default log file name
						break;
					}
				}
			}
		}
	}

	/**
	 * Generate default log name from log name pattern
	 * 
	 * @param str
	 * @return
	 */
	protected String generateDefaultName(String str) {
		if (str == null) {
			return null;
		}

		// get the name without extension
		int index = str.indexOf(".");
		if (index > 0) {
			str = str.substring(0, index);
		}

		// remove all {*} expressions
		str = str.replaceAll("(\\$?\\{[^\\}]+\\})+", "");
		// replace all characters that does not match: alfa-numeric or -
		// or _ with space.
		str = str.replaceAll("[^\\w\\-_]+", " ");
		// collect two spaces to one
		str = str.replaceAll("(\\s\\s+)", " ");
		// trim the result
		str = str.trim();

		return str;
	}

	public String getSourceTypesIds() {
		return sourceTypesIds;
	}

	public void setSourceTypesIds(String sourceTypesIds) {
		this.sourceTypesIds = sourceTypesIds;
	}

	public int getFileSizeOp() {
		return fileSizeOp;
	}

	/**
	 * Set mode for file size filtering.
	 * 
	 * @param fileSizeOp
	 */
	public void setFileSizeOp(int fileSizeOp) {
		this.fileSizeOp = fileSizeOp;
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}

	public void resetLogDataSource() {
		if (logDataSource != null) {
			try {
				// Any failure while disposing is ignored, so the source reference is always
				// cleared.
				logDataSource.dispose();
			} catch (Throwable e) {
			}
			logDataSource = null;
		}
	}

	/**
	 * Adds new log type id and type to the appropriate fields.
	 * 
	 * @param sourcesIds new log types ids separated with commas
	 * @param sourcesTypes new log types separated with commas
	 */
	public void mergeLogTypes(String sourcesIds, String sourcesTypes) {
		// Empty incoming ids or null incoming types leave both fields unchanged.
		if (sourcesIds == null || sourcesIds.length() <= 0) {
			return;
		}
		if (sourcesTypes == null) {
			return;
		}

		String[] logTypesIds = null;
		String[] logTypes = null;

		// Existing ids come from the ids field, then from the group, then from the incoming types.
		// Existing entries are copied only when both ids and types exist.
		if (getSourceTypesIds() != null && getSourceTypesIds().length() > 0) {
			logTypesIds = getSourceTypesIds().split(",");
		} else if (sourcesTypes != null && sourcesTypes.length() > 0) {
			// use default log type from the pattern that already collected
			if (getSourceTypesGroup() != null && getSourceTypesGroup().length() > 0) {
				logTypesIds = getSourceTypesGroup().split(",");
			} else {
				logTypesIds = sourcesTypes.split(",");
			}
		}
		logTypes = getSourceTypes() != null ? getSourceTypes().split(",") : null;

		// initiate variables for the merge
		StringBuilder typesIds = new StringBuilder();
		Set<String> typesIdsSet = new HashSet<String>();

		StringBuilder types = new StringBuilder();
		Set<String> typesSet = new HashSet<String>();

		// copy types and types ids from existing fields
		if (logTypes != null && logTypesIds != null) {
			for (String id : logTypesIds) {
				if (typesIds.length() > 0) {
					typesIds.append(",");
				}
				typesIds.append(id);
				typesIdsSet.add(id);
			}
			for (String type : logTypes) {
				if (types.length() > 0) {
					types.append(",");
				}
				types.append(type);
				typesSet.add(type);
			}
		}

		// add new type and type id to the appropriate fields.
		logTypesIds = sourcesIds.split(",");
		logTypes = sourcesTypes.split(",");
		// New ids and types are appended in order and deduplicated by exact string. For example,
		// existing "a,b" merged with "b,c" gives "a,b,c".
		for (String id : logTypesIds) {
			if (!typesIdsSet.contains(id)) {
				if (typesIds.length() > 0) {
					typesIds.append(",");
				}
				typesIds.append(id);
				typesIdsSet.add(id);
			}
		}
		for (String type : logTypes) {
			if (!typesSet.contains(type)) {
				if (types.length() > 0) {
					types.append(",");
				}
				types.append(type);
				typesSet.add(type);
			}
		}

		setSourceTypesIds(typesIds.toString());
		setSourceTypes(types.toString());
	}

	public Map<String, String> getKeysToSourceIds() {
		return keysToSourceIds;
	}

	public void setKeysToSourceIds(Map<String, String> keysToSourceIds) {
		this.keysToSourceIds = keysToSourceIds;
	}

	public Map<String, String> getKeysToSourceTypes() {
		return keysToSourceTypes;
	}

	public void setKeysToSourceTypes(Map<String, String> keysToSourceTypes) {
		this.keysToSourceTypes = keysToSourceTypes;
	}

	public boolean isTemplateMode() {
		return templateMode;
	}

	public void setTemplateMode(boolean templateMode) {
		this.templateMode = templateMode;
	}

	public boolean isCustomHost() {
		return customHost;
	}

	public void setCustomHost(boolean customHost) {
		this.customHost = customHost;
	}

}
