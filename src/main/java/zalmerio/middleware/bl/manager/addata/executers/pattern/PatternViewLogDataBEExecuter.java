/*
 * Builds the pattern part of the add-data view for a log: sample events, pattern suggestions and
 * the per-pattern field breakdown. executeProcess first makes sure the model holds a string
 * builder, which is a copy of the log's builder loaded with a sample of read lines and the log's
 * pattern. It then renders only the sections enabled by the show flags. Reading the sample also
 * checks the data source and records any read failure on the model, and the patterns section shows
 * that failure as its error. For a new log whose pattern is unchanged, building suggestions may
 * replace the pattern in both builders.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.admin.builders.DBSimpleLogBuilder;
import zalmerio.eye.admin.builders.ListenerLogBuilder;
import zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.patterns.PatternAdminHelper;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.PluginDataSource;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.manager.addata.executers.AddLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogModel;
import zalmerio.middleware.bl.manager.addata.executers.pattern.field.PatternField;
import zalmerio.middleware.bl.manager.addata.pojo.enums.PatternErrorType;

/**
 * Creates view of pattern section.<br>
 * The patterns result view is composed of:<br>
 * <ul>
 * <li>pattern fields & params</li>
 * <li>pattern suggestions</li>
 * <li>pattern events suggestions</li>
 * </ul>
 */
public class PatternViewLogDataBEExecuter extends AddLogDataBEExecuter {

	/**
	 * Created in the constructor. It splits patterns into fields and tests how far a pattern
	 * matches the sample.
	 */
	protected AddLogPatternHandler handler = null;
	/**
	 * When false, an existing string builder on the model is reused instead of reading the sample
	 * lines again.
	 */
	protected boolean updateBuilder = true;
	/**
	 * True until any show setter is called, and while true every show getter returns true. For
	 * example, calling only setShowPatternsSection(true) leaves the events and suggestions
	 * sections off.
	 */
	protected boolean fullView = true;
	protected boolean showPatternsSection = false;
	protected boolean showPatternsSuggestionsSection = false;
	protected boolean showEventsSection = false;
	protected boolean showAutoSuggestionsSection = false;
	/**
	 * When on, the patterns section marks the first field that fails to match the sample.
	 */
	protected boolean verifyUnfitPattern = false;

	public PatternViewLogDataBEExecuter() {
		super();
		this.handler = new AddLogPatternHandler();
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View log [logId = " + this.logId + "] patterns", AuditActionType.VIEW,
				AuditActionContext.ADD_DATA);
	}

	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {
		// The model can turn the whole pattern view off, in which case nothing is read or built.
		if (!logModel.isShowPatternView()) {
			return null;
		}
		// A missing string builder is always built, whatever updateBuilder says. It stays null
		// only when the model has no log builder.
		if (this.isUpdateBuilder() || logModel.getStringBuilder() == null) {
			this.updateStringBuilder(logModel);
		}
		if (logModel.getStringBuilder() != null) {
			return this.createLogPatternsView(logModel, logModel.getStringBuilder());
		}
		return null;
	}

	protected AddLogPatternView createLogPatternsView(AddLogModel logModel, StringSimpleBuilder builder) throws Exception {
		AddLogPatternView result = new AddLogPatternView();
		if (this.isShowEventsSection()) {
			result.setEventsView(this.ceatePatternEvents(logModel, builder));
		}
		// Suggestions are not built in the edit view, even when their section is enabled.
		if (this.isShowPatternsSuggestionsSection() && !logModel.isEditView()) {
			result.setSuggestionsView(this.createPatternSuggentions(logModel, builder));
		}
		if (this.isShowPatternsSection()) {
			result.setPatternsView(this.createPatternsView(logModel, builder));
			// A read failure recorded by updateStringBuilder appears only when the patterns
			// section is on.
			if (logModel.getReadLinesError() != null && logModel.getReadLinesError().length() > 0) {
				result.getPatternsView().setError(logModel.getReadLinesError());
			}
		}
		return result;
	}

	protected PatternEventsView ceatePatternEvents(AddLogModel logModel, StringSimpleBuilder builder) throws Exception {
		// The sample is the builder's events joined by newlines. With no events, the sample is the
		// empty string.
		String[] events = builder.getEvents();
		PatternEventsView result = new PatternEventsView();
		StringBuilder sampleBuilder = new StringBuilder();
		if (events != null) {
			for (String event : events) {
				if (sampleBuilder.length() > 0) {
					sampleBuilder.append("\n");
				}
				sampleBuilder.append(event);
			}
		}
		result.setSample(sampleBuilder.toString());
		return result;
	}

	/**
	 * Returns true only when a non-empty wizard default pattern was applied to both the string
	 * builder and the log's builder and the log types were updated. The open-windows flag on the
	 * system params is set on entry and cleared only on that success path.
	 */
	protected boolean addDefaultWizardPattern(AddLogModel logModel, StringSimpleBuilder builder) throws Exception {
		String origPattern = builder.getRecordPattern();
		if (logModel.getSystemId() == null || logModel.getSystemId().length() == 0) {
			return false;
		}
		if (logModel.getLogParams() == null) {
			return false;
		}
		if (logModel.getLogParams().getSystemParams() != null) {
			logModel.getLogParams().getSystemParams().setOpenWindows(true);
		}
		if (logModel.getLogParams().getPatternWizardLog() == null) {
			return false;
		}
		String defaultPattern = logModel.getLogParams().getPatternWizardLog().getDefaultZalmeRioPattern();
		if (defaultPattern != null && defaultPattern.length() > 0) {
			try {
				// If applying the pattern throws, only the string builder is reset to its previous
				// pattern.
				builder.setRecordPattern(defaultPattern);
				builder.updateBuilder();
				// Without a log builder, the string builder keeps the default pattern but the
				// method returns false.
				if (logModel != null && logModel.getBuilder() != null) {
					logModel.getBuilder().setRecordPattern(defaultPattern);
					logModel.getBuilder().updateBuilder();
					AddLogPatternHandler handler = new AddLogPatternHandler();
					handler.updateLogTypes(logModel, logModel.getLogParams().getPatternWizardLog());
					if (logModel.getLogParams().getSystemParams() != null) {
						logModel.getLogParams().getSystemParams().setOpenWindows(false);
					}
					return true;
				}
			} catch (Exception e) {
				builder.setRecordPattern(origPattern);
				builder.updateBuilder();
				this.log.error("Failed to init pattern from wizard suggestion " + defaultPattern, e);
			}
		}
		return false;
	}

	protected PatternSuggestionsView createPatternSuggentions(AddLogModel logModel, StringSimpleBuilder builder) throws Exception {
		// Only a new log whose pattern the user has not changed gets its pattern replaced by the
		// first usable suggestion.
		boolean isNeedToUpdatePattern = logModel.isNew() && !logModel.isPatternChanged();
		PatternSuggestionsView result = new PatternSuggestionsView();
		if (logModel.getBuilder() != null && logModel.getBuilder().hasDefaultPattern()) {
			// Pattern suggestion is disabled when default pattern definition exists
			return null;
		}
		String[] events = builder.getEvents();
		if (events != null && events.length > 0) {
			// Suggestions are computed against a fresh copy of the builder, not against the
			// builder being viewed.
			StringSimpleBuilder tmpBuidlder = this.createStringSimpleBuilder(builder, null, null, null);
			List<LogAdminResult> patternsList = PatternAdminHelper.getPatternSuggestions(events, tmpBuidlder);
			if (patternsList != null && patternsList.size() > 0) {
				// Only the first four results are examined, and null results still count toward
				// that limit. For example, three usable results plus one null give three
				// suggestions.
				for (int i = 0; i < patternsList.size() && i < 4; i++) {
					LogAdminResult res = patternsList.get(i);
					if (res == null || res.getZalmerioPattern() == null) {
						continue;
					}
					String pattern = res.getZalmerioPattern();
					double d = res.getAccuracyLevel();
					PatternSuggestion suggestion = new PatternSuggestion();
					suggestion.setPattern(pattern);
					suggestion.setMatch(d);
					suggestion.setName(res.getSourceName());
					result.addPatternSuggestion(suggestion);
					// The flag is cleared before trying, so at most one suggestion is ever
					// applied, even if applying it fails.
					if (isNeedToUpdatePattern) {
						String origPattern = builder.getRecordPattern();
						isNeedToUpdatePattern = false;
						try {
							builder.setRecordPattern(pattern);
							builder.updateBuilder();
							if (logModel != null && logModel.getBuilder() != null) {
								logModel.getBuilder().setRecordPattern(pattern);
								logModel.getBuilder().updateBuilder();
							}
						} catch (Exception e) {
							// On failure, only the string builder is reset to its previous
							// pattern.
							builder.setRecordPattern(origPattern);
							builder.updateBuilder();
							this.log.error("Failed to init pattern from suggestion " + pattern, e);
						}
					}
				}
			}
		}
		return result;
	}

	protected PatternsView createPatternsView(AddLogModel logModel, StringSimpleBuilder builder) throws Exception {
		PatternsView result = new PatternsView();
		// in no-patterns mode the default {string} pattern is not listed
		String[] patterns = (logModel.isNoPatternsMode() ? new String[] {} : builder.getPatterns());
		if (patterns != null) {
			List<PatternFieldsView> fieldsView = new ArrayList<PatternFieldsView>();
			for (int i = 0; i < patterns.length; i++) {
				String pattern = patterns[i];
				// createPtternFieldsView always returns a view, including when parsing fails, so
				// each pattern gets exactly one entry.
				PatternFieldsView view = this.createPtternFieldsView(i, builder, logModel, pattern);
				if (view != null) {
					fieldsView.add(view);
				}
			}
			result.setPatterns(fieldsView);
			if (this.isVerifyUnfitPattern() && this.handler != null) {
				// verify the match of pattern to log
				if (!this.handler.isPatternParesd(builder)) {
					StringSimpleBuilder tmpBuidlder = this.createStringSimpleBuilder(builder, null, null, null);
					for (PatternFieldsView patternView : fieldsView) {
						// The index points at the field that failed to match, and an index equal
						// to the field count leaves the view unmarked. For example, with fields a,
						// b and c, an index of 1 marks b, and b's character span becomes the
						// pattern's error span.
						int index = this.handler.getPartialPatternParesd(tmpBuidlder, patternView.fields);
						if (index < patternView.fields.size()) {
							// set error on fields
							PatternField field = patternView.fields.get(index);
							field.setError("Unfit field", PatternErrorType.Unfit);
							patternView.setError("Unfit pattern fields", PatternErrorType.Unfit);
							patternView.setErrorIndexStart(field.getStartIndex());
							patternView.setErrorIndexEnd(field.getEndIndex());
						}
					}
				}
			}
		}
		return result;
	}

	protected PatternFieldsView createPtternFieldsView(int index, SimpleLogBrowserBuilder builder, AddLogModel logModel, String zalmerioPattern) throws Exception {
		PatternFieldsView result = new PatternFieldsView();
		result.setZalmerioPattern(zalmerioPattern);
		try {
			// A parse failure is kept as a syntax error on the returned view instead of being
			// thrown. The fields then stay unset, as they also do when the parser yields no head.
			DefaultZalmerioParser parser = new DefaultZalmerioParser(zalmerioPattern);
			parser.parse();
			ZalmerioConverter head = parser.getHead();
			if (head != null) {
				List<PatternField> patternFields = this.handler.getPatternFields(index, builder, head);
				result.setFields(patternFields);
			}
		} catch (Exception e) {
			result.setError(e.getMessage(), PatternErrorType.Syntax);
			this.log.info("Failed to parse pattern!.", e);
		}
		return result;
	}

	protected void updateStringBuilder(AddLogModel logModel) throws Exception {
		if (logModel.getBuilder() == null) {
			return;
		}
		SimpleLogBrowserBuilder builder = logModel.getBuilder();
		LogBrowsingManager lbm = builder.getLogBrowserManager();
		String[] events = null;
		File firstFile = null;
		String xpoPattern = "{string}";
		// Any earlier read error is cleared first, so a message from a previous read does not
		// outlive a successful one.
		logModel.setReadLinesError(null);
		if (lbm != null) {
			try {
				String logSource = logModel.getLogParams() != null ? logModel.getLogParams().getLogSourceType() : null;
				// The sample size comes from a property keyed by the log source type, or by
				// default when no type is set, and falls back to 100 lines. For example, a source
				// type X reads middleware.adddata.pattern.view.lines.number.X.
				int lineNumber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
						"middleware.adddata.pattern.view.lines.number." + (logSource == null || logSource.isEmpty() ? "default" : logSource), 100);
				DataSource ds = lbm.getLinearDataBuilder().getDataSource();
				if (ds instanceof PluginDataSource) {
					// plugin data sources are read in init mode so that the plugin returns the required values
					events = readLinesForPlugins(lbm, lineNumber, (PluginDataSource) ds);
				} else {
					events = LogAdminHelper.readLines(lbm, lineNumber, true, false);
				}
				firstFile = LogAdminHelper.getFirstFile(lbm);
				xpoPattern = LogAdminHelper.getZalmerioPattern(lbm);
				// check data source type:
				ds = lbm.getLinearDataBuilder().getDataSource();
				// For imported logs with data in the store, the source checked below is the store
				// source: either the inner store source of a merged source or a new one loaded
				// offline.
				if (lbm.isImported()) {
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbm.getId());
					if (logInfo != null && logInfo.getSizeInStore() > 0) {
						if (ds instanceof MultiLogDataSource) {
							// get the inner data source of store merged data source:
							ds = ((MultiLogDataSource) ds).getStoreDataSource();
						} else {
							// create temp data source:
							if (lbm.getId() != null) {
								LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
								lbmRequest.setLbmId(lbm.getId());
								ds = StoreDataSource.createStoreDataSource(lbmRequest);
								ds.update();
							}
						}
					}
				}
				// The generic status check below runs only when neither the ssh check nor the
				// plugin check found a failure.
				boolean isFailed = false;
				// check ssh status:
				if (ds instanceof SshMediaMultiFilesDataSource) {
					SshMediaMultiFilesDataSource sshDs = (SshMediaMultiFilesDataSource) ds;
					JobStatus jobStatus = sshDs.getSshStatus();
					if (jobStatus != null && jobStatus.isFailed()) {
						logModel.setReadLinesError(jobStatus.getCurrentStatus());
						isFailed = true;
					}
				}
				// check other errors:
				if (ds instanceof PluginDataSource) {
					PluginDataSource dataSource = (PluginDataSource) ds;
					DataStatus status = dataSource.getStatus();
					if (status != null && status.isFailed()) {
						logModel.setReadLinesError(status.getStatusMessage());
						isFailed = true;
					}
				}
				if (!isFailed && ds != null && ds.getStatus() != null && ds.getStatus().isFailed()) {
					logModel.setReadLinesError(ds.getStatus().getStatusMessage());
					isFailed = true;
				} else if (!isFailed) {
					// The file existence check is skipped for these builder types and runs only
					// when no status failure was found.
					if (builder instanceof WinEventLogBuilder || builder instanceof RemoteLogBuilder || builder instanceof ListenerLogBuilder
							|| builder instanceof PluginLogSourceBrowserBuilder || builder instanceof DBSimpleLogBuilder) {
						// No check...
					} else {
						// is files exist:
						if (!LogAdminHelper.isFilesExists(lbm)) {
							logModel.setReadLinesError("No files were found according to the details you supplied." + "Please check the path details.");
							isFailed = true;
						}
					}
				}
			} catch (Exception e) {
				// read failures leave the default events and pattern in place
			}
		}
		// Create StringSimpleBuilder:
		StringSimpleBuilder stringBuilder = this.createStringSimpleBuilder(builder, xpoPattern, events, firstFile);
		logModel.setStringBuilder(stringBuilder);
	}

	/**
	 * Init mode is switched off in the finally block, so the plugin leaves init mode even when
	 * reading throws. A plugin source of any other kind raises IllegalStateException, which is
	 * absorbed by the catch in updateStringBuilder.
	 */
	private String[] readLinesForPlugins(LogBrowsingManager lbm, int lineNumber, PluginDataSource ds) {
		com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource pluginDS = ds.getZalmeRioPluginDataSource().getPluginDS();
		String[] events = null;
		if (pluginDS instanceof AbstractDataSource) {
			try {
				AbstractDataSource abstractDataSource = (AbstractDataSource) pluginDS;
				abstractDataSource.setInitModeON();

				events = LogAdminHelper.readLines(lbm, lineNumber, true, false);
			} finally {
				AbstractDataSource abstractDataSource = (AbstractDataSource) pluginDS;
				abstractDataSource.setInitModeOFF();
			}
		} else {
			log.error("plugin datasource empty");
			throw new IllegalStateException("plugin datasource empty");
		}
		return events;
	}

	/**
	 * When the source is itself a StringSimpleBuilder, its own events and file replace the passed
	 * ones, and a missing pattern is taken from its log browsing manager. Otherwise the arguments
	 * are used as given. Time zone, charset and source types are always copied, and the new
	 * builder is rebuilt before it is returned.
	 */
	protected StringSimpleBuilder createStringSimpleBuilder(SimpleLogBrowserBuilder builder, String pattern, String[] events, File firstFile) throws Exception {
		if (builder instanceof StringSimpleBuilder) {
			StringSimpleBuilder duplicateBuilder = (StringSimpleBuilder) builder;
			events = duplicateBuilder.getEvents();
			firstFile = duplicateBuilder.getFile();
			if (pattern == null || pattern.length() == 0) {
				pattern = LogAdminHelper.getZalmerioPattern(duplicateBuilder.getLogBrowserManager());
			}
		}
		StringSimpleBuilder stringBuilder = new StringSimpleBuilder();
		stringBuilder.setEvents(events);
		stringBuilder.setFile(firstFile);
		stringBuilder.setTimeZoneId(builder.getTimeZoneId());
		stringBuilder.setCharset(builder.getCharset());
		stringBuilder.setSourceTypes(builder.getSourceTypes());
		stringBuilder.setRecordPattern(pattern);
		stringBuilder.updateBuilder();
		return stringBuilder;
	}

	public boolean isUpdateBuilder() {
		return updateBuilder;
	}

	public void setUpdateBuilder(boolean updateBuilder) {
		this.updateBuilder = updateBuilder;
	}

	public boolean isShowPatternsSection() {
		// True while full view is on. Because any show setter turns full view off, afterwards only
		// the sections explicitly set true are shown.
		return this.isFullView() || showPatternsSection;
	}

	public void setShowPatternsSection(boolean showPatternsSection) {
		this.showPatternsSection = showPatternsSection;
		this.setFullView(false);
	}

	public boolean isShowPatternsSuggestionsSection() {
		return this.isFullView() || showPatternsSuggestionsSection;
	}

	public void setShowPatternsSuggestionsSection(boolean showPatternsSuggestionsSection) {
		this.showPatternsSuggestionsSection = showPatternsSuggestionsSection;
		this.setFullView(false);
	}

	public boolean isShowEventsSection() {
		return this.isFullView() || showEventsSection;
	}

	public void setShowEventsSection(boolean showEventsSection) {
		this.showEventsSection = showEventsSection;
		this.setFullView(false);
	}

	public boolean isShowAutoSuggestionsSection() {
		return this.isFullView() || showAutoSuggestionsSection;
	}

	public void setShowAutoSuggestionsSection(boolean showAutoSuggestionsSection) {
		this.showAutoSuggestionsSection = showAutoSuggestionsSection;
		this.setFullView(false);
	}

	protected boolean isFullView() {
		return fullView;
	}

	protected void setFullView(boolean fullView) {
		this.fullView = fullView;
	}

	public boolean isVerifyUnfitPattern() {
		return verifyUnfitPattern;
	}

	public void setVerifyUnfitPattern(boolean verifyUnfitPattern) {
		this.verifyUnfitPattern = verifyUnfitPattern;
	}
}
