/*
 * Turns lines read from a log data source into parsed records by matching them against configured
 * pattern parsers, reading forward through NextRecordHandler and backward through
 * PrevRecordHandler. Both handlers cache the raw lines they read and keep a replay position, so
 * when one pattern fails the same lines can be tried against the next pattern. A record may span
 * several lines (multi-entry sub-patterns) and several sub-patterns of one pattern, whose fields
 * are merged into one array sized to the pattern's total field count. Forward builds keep their
 * progress in BuildRecordState, so a build that the source cannot finish yet (record creation not
 * allowed) resumes on the next call. Lines that match no pattern become unparsed records with
 * special type 2. setConfiguration or setDataSource plus setPatternParser must run before
 * building.
 */
package zalmerio.eye.data.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.util.ClientDataQueryInfo;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.RecordTransformer;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

/**
 * Cloneable so clone() can give each copy its own handlers with their own cached-line lists; every
 * other field is copied by reference.
 */
public class LogRecordBuilder extends LinearRecordBuilder implements Cloneable {

	/**
	 * Used both to split multi-line values and to join lines back, so a split followed by a join
	 * restores the original text.
	 */
	protected static String SEP = System.getProperty("line.separator");

	/**
	 * The default -1 turns truncation off, because updateRecordData checks for -1 before touching
	 * any field.
	 */
	public final int MAX_COLUMN_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"linearRecord.maxColumnSize", -1);

	/**
	 * Upper bound on lines gathered into one record by completeNextInfo, buildPrevSubPatternRecord
	 * and checkForPartialPrevRecord; reaching it ends the gathering.
	 */
	public final int MAX_LINES_PER_RECORD = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"linearRecord.maxLinesPerRecord", 10000);

	/**
	 * When positive, empty lines do not count against MAX_LINES_PER_RECORD and each empty-line
	 * skipping loop makes at most this many plus one extra reads; when zero or negative, empty
	 * lines are skipped by recursion instead.
	 */
	public final int MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"linearRecord.maxEmptyLinesIterations", -1);

	/**
	 * Passed to parseDate as its limit when a date is sought in a line that no pattern parsed.
	 */
	public final int UNPARSED_DATE_MAX_CHARS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"linearRecord.unparsedDateMaxChars", 200);

	/**
	 * Stays null until configured; most build methods dereference it without a check, so it must
	 * be set before any record is built.
	 */
	protected MultiPatternsParser multiPatternsParser = null;

	/**
	 * Shared with both handlers through setDataSource, which keeps the three references the same.
	 */
	protected LogDataSource ds;

	protected NextRecordHandler nextHandler;

	protected PrevRecordHandler prevHandler;

	/**
	 * Set after each build; getCurrentReference prefers it over the inherited value and reset()
	 * moves the source back to it.
	 */
	protected DataReference currRef;

	protected LogRecordInfo currRec;

	/**
	 * Maps per-pattern virtual columns to real ones, keyed by the current pattern's ID.
	 */
	protected MergeIndexing mergeIndexing;

	/**
	 * Applied to every parsed record after any per-pattern transformer, in transformGlobalData.
	 */
	protected DataPatternTransformer transformer;

	/**
	 * Applied to each finished LogRecord in getRecord.
	 */
	protected RecordTransformer recordTransformer;

	/**
	 * Compiled lazily from SEP the first time a multi-sub-pattern value is split.
	 */
	protected Pattern SEP_SPLIT_PATTERN = null;

	/**
	 * Created lazily; carries a partly built forward record across calls so a build stopped by a
	 * not-allowed line can resume.
	 */
	protected BuildRecordState buildState = null;

	protected ClientDataQueryInfo clientQueryInfo = null;

	/**
	 * ds is still null here, so both handlers start without a source until setDataSource is
	 * called.
	 */
	public LogRecordBuilder() {
		nextHandler = createNextHandler();
		prevHandler = createPrevHandler();
	}

	protected NextRecordHandler createNextHandler() {
		NextRecordHandler next = new NextRecordHandler();
		next.setDataSource(ds);
		return next;
	}

	protected PrevRecordHandler createPrevHandler() {
		PrevRecordHandler prev = new PrevRecordHandler();
		prev.setDataSource(ds);
		return prev;
	}

	/**
	 * lbmRequest is read unconditionally at the start, so callers must pass a non-null request.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);

		LogDataSource lds = null;

		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		boolean useOnlineDs = lbmRequest.isUseOnlineDataSource();

		if (dataElem != null) {
			try {
				// The class comes from the DATA_SOURCE resource keyed by the element's classKey;
				// any failure is printed and leaves lds null, which leads to the error log below.
				lds = (LogDataSource) Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_SOURCE",
						dataElem.getAttribute("classKey"));
			} catch (Throwable t) {
				t.printStackTrace();
			}

			String lbmId = lbmRequest.getLbmId();

			LogInfo logInfo = null;
			if (lbmRequest.isUseOfflineDataSource()) {
				logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			}

			// No log info, as when the offline source is not used or the id is unknown, counts as
			// having no data commit.
			boolean hasDataCommit = logInfo != null ? logInfo.hasDataCommit() : false;

			if (lds != null) {
				// Update on init is suppressed when offline data is used and already committed,
				// when the online source is off, or when no update was asked for; only an online
				// source with updates requested and no committed offline data updates on init.
				if ((lbmRequest.isUseOfflineDataSource() && hasDataCommit) || !lbmRequest.isUseOnlineDataSource()
						|| !lbmRequest.isDoUpdate()) {
					lds.setOverrideDoUpdateOnInit(true);
				}

				lds.setConfiguration(dataElem, lbmRequest);

			} else {
				log.error("Can't find log data source for element " + dataElem);
			}
		}

		// A store source is added only when the store manager is enabled and the request has an id
		// and is either in admin mode or uses offline data.
		if (lbmRequest != null && lbmRequest.getLbmId() != null
				&& (lbmRequest.isAdminMode() || lbmRequest.isUseOfflineDataSource())
				&& ZalmerioDataStoreManager.getInstance().isEnabled()) {
			StoreDataSource sds = StoreDataSource.createStoreDataSource(lbmRequest);

			sds.setUpdateActualRefIds(lbmRequest.isUpdateActualRefIds());

			if (lds != null) {
				// Combines the configured log source and the store source; without a log source
				// the store source is used alone.
				MultiLogDataSource mlds = new MultiLogDataSource(lbmRequest.getLbmId(), lds, sds, useOnlineDs,
						lbmRequest.isUseOfflineDataSource());
				lds = mlds;
			} else {
				lds = sds;
			}
		}
		// Also hands the chosen source to both handlers.
		setDataSource(lds);

		Element e = XMLUtil.getFirstElementByTagName(elem, "MultiPatternsParser");
		if (e != null) {
			multiPatternsParser = new MultiPatternsParser();
			multiPatternsParser.setConfiguration(e, lbmRequest);
			// Needs both the parser and the data source, so it runs after setDataSource.
			updateDsWithHeaderBuilder();
		}

		Element indexingElem = XMLUtil.getFirstElementByTagName(elem, "MergeIndexing");
		if (indexingElem != null) {

			// This local shadows the field; the field is set through setMergeColumns.
			MergeIndexing mergeIndexing = new MergeIndexing();
			mergeIndexing.setConfiguration(indexingElem);

			setMergeColumns(mergeIndexing);
		}

		Element tranElem = XMLUtil.getFirstElementByTagName(elem, "DataPatternTransformer");
		if (tranElem != null) {
			// The concrete class is chosen from the element by Configurator, then configured from
			// the same element.
			DataPatternTransformer tran = (DataPatternTransformer) Configurator.createInstance(tranElem);
			tran.setConfiguration(tranElem);
			setTransformer(tran);
		}

		tranElem = XMLUtil.getFirstElementByTagName(elem, "RecordTransformer");
		if (tranElem != null) {
			RecordTransformer tran = (RecordTransformer) Configurator.createInstance(tranElem);
			tran.setConfiguration(tranElem);
			setRecordTransformer(tran);
		}

	}

	/**
	 * Children are appended in this order: patterns, data source, merge indexing, pattern
	 * transformer, record transformer; each is skipped when absent.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		addPatternsConfiguration(doc, elem);

		if (ds != null) {
			Element dsElem = ds.getConfiguration(doc);
			if (dsElem != null) {
				elem.appendChild(dsElem);
			}
		}

		if (getMergeIndexing() != null) {
			elem.appendChild(getMergeIndexing().getConfiguration(doc));
		}

		if (transformer != null) {
			elem.appendChild(transformer.getConfiguration(doc));
		}

		if (recordTransformer != null) {
			elem.appendChild(recordTransformer.getConfiguration(doc));
		}

		return elem;
	}

	/**
	 * Hook that subclasses can override to write their own pattern configuration.
	 */
	protected void addPatternsConfiguration(Document doc, Element elem) {
		if (multiPatternsParser != null) {
			elem.appendChild(multiPatternsParser.getConfiguration(doc));
		}

	}

	/**
	 * Handlers are null-checked because this can be called while they are being created.
	 */
	public void setDataSource(LogDataSource ds) {
		this.ds = ds;

		if (nextHandler != null) {
			nextHandler.setDataSource(ds);
		}

		if (prevHandler != null) {
			prevHandler.setDataSource(ds);
		}

	}

	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	/**
	 * Also refreshes the source's header builder with the new parser.
	 */
	public void setPatternParser(MultiPatternsParser multiPatternsParser) {
		this.multiPatternsParser = multiPatternsParser;
		updateDsWithHeaderBuilder();
	}

	public MultiPatternsParser getPatternsParser() {
		return multiPatternsParser;
	}

	/**
	 * The current reference comes from the forward handler's look-ahead line, the line already
	 * read past this record that the next forward build starts from; with no look-ahead it is
	 * cleared.
	 */
	public zalmerio.eye.data.Record buildNextRecord() {
		LogRecord rec = buildNextMultiPatternRecord();

		if (nextHandler.getLastInfo() != null) {
			currRef = nextHandler.getLastInfo().getDataRef();
		} else {
			clearCurrentRef();
		}

		return rec;
	}

	/**
	 * Backward records carry their own start reference, so that is kept directly.
	 */
	public zalmerio.eye.data.Record buildPrevRecord() {
		LogRecord rec = buildPrevMultiPatternRecord();

		if (rec != null) {
			currRef = rec.getDataReference();
		} else {
			clearCurrentRef();
		}

		return rec;
	}

	public void clearCurrentRef() {
		currRef = null;
	}

	/**
	 * Falls back to the inherited reference when no record has been built since the last clear.
	 */
	public DataReference getCurrentReference() throws Exception {
		if (currRef != null) {
			return currRef;
		}

		return super.getCurrentReference();
	}

	/**
	 * Used when the source delivers each record whole, so one handler call gives the full value;
	 * each pattern is tried in turn and the first that leaves data on info wins.
	 */
	protected LogRecord buildSimpleMultiPatternRecord(boolean forward) {
		LogRecordInfo info = null;
		multiPatternsParser.reset();

		RecordHandler handler = forward ? nextHandler : prevHandler;

		try {
			info = handler.buildLogRecordInfo();
		} catch (Exception e) {
			log.error("Error on build Next record", e);
		}

		// A null info or value yields null, so an exhausted source ends iteration.
		if (info != null && info.getValue() != null) {
			for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
				buildSimplePatternRecord(info);

				if (info != null && info.hasData()) {
					if (getDataPatternTransformer() != null) {
						transformDataPattern(info);
					}

					if (getMergeIndexing() != null) {
						info.setData(getMergeIndexing().transformVirtualDataToReal(info.getData(),
								getCurrentParser().getID(), ""));
					}

					transformGlobalData(info);
					if (info.hasData()) {
						break;
					}
				}

				multiPatternsParser.nextPatternParser();
			}

			// Drops the handler's consumed cached lines before the record is built.
			handler.clearRecordsToPosition();
			// No pattern produced data, so the whole value becomes an unparsed record.
			boolean isUnparsed = !info.hasData() && info.getValue() != null;
			if(isUnparsed) {
				updateUnparsedSimpleRecordInfo(info);
			}

			LogRecord record = getRecord(info);
			if (record != null && isUnparsed) {
				// Special type 2 marks unparsed records, as createUnparsedRecord also does.
				record.setSpecialType(2);
			}

			return record;
		}

		return null;
	}
	
	/**
	 * Overload that passes true as the flag; both unparsed-info updaters call the three-argument
	 * form with false.
	 */
	protected void updateTransformerQueryFromLogRecordInfo(DataPatternTransformerQuery transformerQuery, LogRecordInfo info) {
		updateTransformerQueryFromLogRecordInfo(transformerQuery, info , true);
	}

	/**
	 * Tries each pattern's current sub-parser for a date in the raw value and keeps the first
	 * result; when none finds one, the whole value becomes a one-column record, then the
	 * unparsed-data transformer runs on whatever data was set.
	 */
	protected void updateUnparsedSimpleRecordInfo(LogRecordInfo info) {

		multiPatternsParser.reset();

		Object[] data = null;

		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
			multiPatternsParser.nextPatternParser();

			SubPatternParser parser = getCurrentParser().getCurrentSubPatternParser();

			if (parser != null) {
				data = null;
				if (parser != null && info != null) {
					// Callers reach here only when the value is non-null, so toString() is reached
					// with a value.
					data = parser.parseDate(info.getValue().toString(), UNPARSED_DATE_MAX_CHARS);
					if(data != null) {
						info.setData(data);
						break;
					}
				}
			}
		}

		if (data == null && info != null) {
			String str = info.getValue().toString();
			info.setData(new String[] { str });
		}
	
    	if(getDataPatternTransformer() != null && info != null) {
    		DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery(); 
    		updateTransformerQueryFromLogRecordInfo(transformerQuery, info, false);
    	 	
	    		info.setData(getDataPatternTransformer().transformUnparsedDataPattern(info.getData(),
    				info.getHeader(), transformerQuery));    		
    	}

	}

	/**
	 * With one sub-pattern the whole value is parsed and widened to the pattern's total field
	 * count; with several, the value is split into lines and each sub-pattern takes lines up to
	 * the line where the next sub-pattern starts, the last one taking the rest.
	 */
	protected LogRecordInfo buildSimplePatternRecord(LogRecordInfo info) {
		LogRecordInfo result = null;
		PatternsParser parser = getCurrentParser();

		int count = parser.getSubPatternsCount();

		try {
			if (count == 1) {

				SubPatternParser subParser = parser.getSubPatternAt(0);
				result = buildSimpleSubPatternRecord(info, subParser);

				if (result != null && result.hasData()) {
					// Widen to the full field count with "" filler so later merges and
					// transformers see a fixed width.
					Object[] data = new Object[parser.getTotalFieldsCount()];
					Arrays.fill(data, "");
					mergeData(data, result.getData());

					result.setData(data);

				} else {
					result = null;
				}

			} else if (count > 1) {

				String value = info.getValue().toString();

				if (SEP_SPLIT_PATTERN == null) {
					SEP_SPLIT_PATTERN = Pattern.compile(SEP);
				}

				// Example with two sub-patterns and lines L0..L3 where L2 starts sub-pattern 1:
				// sub-pattern 0 gets L0 and L1 joined, sub-pattern 1 gets L2 and L3.
				String[] lines = SEP_SPLIT_PATTERN.split(value);
				boolean found = false;
				LogRecordInfo current = null;
				LogRecordInfo next = null;

				// Fewer lines than sub-patterns cannot give each sub-pattern its own start line.
				if (lines.length < count) {
					result = null;
				} else {
					current = (LogRecordInfo) info.clone();
					SubPatternParser subParser = parser.getSubPatternAt(0);
					SubPatternParser nextParser = parser.getSubPatternAt(1);

					String string;
					
					current.setValue(lines[0]);
					// The first line must itself start the first sub-pattern, or the pattern
					// fails.
					if (!checkSimpleForPartial(current, subParser)) {
						result = null;
					} else {
						next = (LogRecordInfo) info.clone();

						int j = 1;
						for (; j < lines.length && !found; j++) {
							string = lines[j];
							next.setValue(string);
							if (checkSimpleForPartial(next, nextParser)) {								
								found = true;
								// Step past the matched line, because it already seeds the text of
								// the next sub-pattern.
								j++;
								break;
							} else {
								current.setValue(current.getValue().toString() + SEP + string);
							}
						}

						if (!found) {
							result = null;
						} else {
							buildSimpleSubPatternRecord(current, subParser);
							if (current == null || !current.hasData()) {
								result = null;
							} else {
								Object[] data = new Object[parser.getTotalFieldsCount()];
								Arrays.fill(data, "");
								mergeData(data, current.getData());
								boolean suc = true;
								// The line that matched the next sub-pattern's start becomes the
								// first line of its text.
								current = (LogRecordInfo) next.clone();

								for (int i = 1; i < count; i++) {
									subParser = nextParser;
									// The last sub-pattern has no following start to look for, so
									// found is preset true and it absorbs every remaining line.
									nextParser = i < count - 1 ? parser.getSubPatternAt(i + 1) : null;
									found = (nextParser == null);

									for (; j < lines.length; j++) {
										string = lines[j];
										next.setValue(string);
										if (nextParser == null || !checkSimpleForPartial(next, nextParser)) {
											current.setValue(current.getValue().toString() + SEP + string);
										} else {
											found = true;
											j++;
											break;
										}
									}

									if (!found) {
										suc = false;
										break;
									}

									buildSimpleSubPatternRecord(current, subParser);
									if (current == null || !current.hasData()) {
										suc = false;
										break;
									} else {
										mergeData(data, current.getData());
										current = (LogRecordInfo) next.clone();
									}
								}

								if (suc) {
									// the merged fields are kept on the given info, the returned result stays null
									info.setData(data);

								} else {
									result = null;
								}
							}
						}
					}
				}

			}
		} catch (Exception e) {
			log.error("Error on build simple record", e);
			return null;
		}

		return result;
	}

	/**
	 * Partial-pattern parsers only test whether the line matches their start pattern; other
	 * parsers do a full parse, which also stores the parsed data on info.
	 */
	protected boolean checkSimpleForPartial(LogRecordInfo info, SubPatternParser subParser) {
		if (subParser.isUsedPartialPattern()) {
			if (checkForPartialTransformData(info, subParser)) {
				return true;
			}
		} else {
			buildSimpleSubPatternRecord(info, subParser);
			if (info != null && info.hasData()) {
				return true;
			}
		}
	
		return false;
	}

	/**
	 * Returns the same info, whose data is set by the parse or cleared when it fails.
	 */
	protected LogRecordInfo buildSimpleSubPatternRecord(LogRecordInfo info, SubPatternParser subParser) {
		transformData(info, subParser);
		return info;
	}

	/**
	 * Tries each pattern in turn on the cached lines; on success the consumed lines are dropped,
	 * and on failure the handler rewinds so the next pattern reads the same lines.
	 */
	protected LogRecord buildNextMultiPatternRecord() {
		if (ds.forceSingleDsResultMode()) {
			return buildSimpleMultiPatternRecord(true);
		}

		LogRecordInfo info = null;

		if (buildState == null) {
			buildState = new BuildRecordState();
		}

		int i = 0;

		if (multiPatternsParser == null) {
			return null;
		}

		// Resuming after a not-allowed line keeps the pattern position reached, instead of
		// starting again from the first pattern.
		if (buildState.shouldBeComplete()) {
			i = multiPatternsParser.getPosition();
		} else {
			multiPatternsParser.reset();
		}

		for (; i < multiPatternsParser.getPatternsParsersCount(); i++) {

			info = buildNextPatternRecord();
			// The source cannot give a complete line yet; the state is flagged for resume and null
			// is returned, while the cached lines stay in the handler.
			if (info != null && !info.isAllowRecordCreation()) {
				buildState.shouldBeComplete = true;
				return null;
			}

			// Any finished attempt, whether matched or not, drops the saved partial state.
			buildState.clear();

			if (info != null && info.hasData()) {
				// Removes the lines this record used, leaving the look-ahead line for the next
				// call.
				nextHandler.clearRecordsToPosition();

				if (getDataPatternTransformer() != null) {
					transformDataPattern(info);
				}

				if (getMergeIndexing() != null) {
					info.setData(getMergeIndexing().transformVirtualDataToReal(info.getData(),
							getCurrentParser().getID(), ""));					
				}

				transformGlobalData(info);

				if (info.hasData()) {
					break;
				}
			} else {
				// Rewind to the first cached line and forget the look-ahead so the next pattern
				// starts from the same text.
				info = null;
				nextHandler.clearPosition();
				nextHandler.setLastInfo(null);
			}

			multiPatternsParser.nextPatternParser();
		}

		boolean isUnparsed = false;

		// No pattern matched the cached lines, so the oldest one is taken off and becomes a record
		// of its own; an empty line is dropped by building again.
		if (info == null && nextHandler.isHavingOldRecords()) {
			info = nextHandler.getFirstLogRecordInfo();

			if (nextHandler.isEmpty(info)) {
				return buildNextMultiPatternRecord();
			}

			if (EXTRACT_DATE_FROM_UNPARSED_RECORDS) {
				isUnparsed = true;
				updateUnparsedRecordInfo(info);
			} else {
				// Null data makes getRecord build an unparsed one-column record.
				info.setData(null);
			}
		}

		LogRecord record = getRecord(info);
		if (record != null && isUnparsed) {
			record.setSpecialType(2);
		}

		return record;
	}

	/**
	 * Same date search as updateUnparsedSimpleRecordInfo, except that the one-column fallback is
	 * written after each parser that finds no date; the end result matches.
	 */
	protected void updateUnparsedRecordInfo(LogRecordInfo info) {

		multiPatternsParser.reset();

		Object[] data = null;

		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
			multiPatternsParser.nextPatternParser();

			SubPatternParser parser = getCurrentParser().getCurrentSubPatternParser();

			data = null;
			if (parser != null) {

				if (parser != null && info != null) {
					data = parser.parseDate(info.getValue().toString(), UNPARSED_DATE_MAX_CHARS);
					if (data != null) {
						info.setData(data);
						break;
					}

				}
			}

			if (data == null && info != null) {
				info.setData(new String[] { info.getValue().toString() });
			}
		}
    	if(getDataPatternTransformer() != null && info != null) {
    		DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery(); 
    		updateTransformerQueryFromLogRecordInfo(transformerQuery, info, false);    		
    		info.setData(getDataPatternTransformer().transformUnparsedDataPattern(info.getData(),
    				info.getHeader(), transformerQuery));    		
    	}
    }

	/**
	 * Builds one sub-record per sub-pattern of the current pattern, merging their fields into
	 * patternData and joining their values with SEP, until the parser wraps back to its first
	 * sub-pattern; when resuming, the saved first result and patternData are reused.
	 */
	protected LogRecordInfo buildNextPatternRecord() {
		if (buildState == null) {
			buildState = new BuildRecordState();
		}

		// Resume is possible only when a first sub-record was already merged before the
		// interruption.
		boolean ignoreFirst = (buildState.shouldBeComplete() && buildState.patternData != null);

		buildState.result = (ignoreFirst) ? buildState.result : buildNextSubPatternRecord();

		// A not-allowed result keeps the build state so the same sub-record can be completed on
		// the next call.
		if (!ignoreFirst && (buildState.result == null || buildState.result.isAllowRecordCreation())) {
			buildState.clearBuild();
		}

		getCurrentParser().getSubPatternsCount();

		if (ignoreFirst || buildState.result != null && buildState.result.hasData()) {

			if (!ignoreFirst) {
				// Sized to the pattern's total fields and filled with "" before the first
				// sub-record is merged in.
				buildState.patternData = new Object[getCurrentParser().getTotalFieldsCount()];
				Arrays.fill(buildState.patternData, "");
				mergeData(buildState.patternData, buildState.result.getData());
			}

			LogRecordInfo tmp = buildState.result;

			Object val = buildState.result.getValue();
			Object tmpVal = null;
			boolean suc = true;

			// Continues while the previous piece parsed and the pattern has more sub-patterns;
			// ignoreFirst forces at least one more piece after a resume.
			while ((tmp != null && tmp.hasData()) && (ignoreFirst || !getCurrentParser().isNextLoop())) {
				ignoreFirst = false;
				tmp = buildNextSubPatternRecord();

				if (tmp == null || tmp.isAllowRecordCreation()) {
					buildState.clearBuild();
				} else {
					// A not-allowed line is passed up unchanged so the caller flags the state for
					// resume; patternData stays for that resume.
					return tmp;
				}

				if (tmp == null || !tmp.hasData()) {
					suc = false;
					break;
				}

				mergeData(buildState.patternData, tmp.getData());
				tmpVal = tmp.getValue();

				// Example: val "A" and piece "B" give "A", SEP, "B" as one string.
				val = mergeValues(val, tmpVal);
			}

			if (suc) {
				buildState.result.setData(buildState.patternData);
				buildState.result.setValue(val);

			} else {
				// A missing or unparsed sub-pattern fails the whole pattern.
				buildState.result = null;
			}

		}

		return buildState.result;
	}

	/**
	 * Joins two String values with SEP, an empty or null current value giving just the new one; a
	 * non-String new value leaves the current value as it is.
	 */
	protected Object mergeValues(Object val, Object newVal) {
		String str = null;
		String newStr = null;
		if (newVal != null && newVal instanceof String) {
			newStr = (String) newVal;
			if (val == null) {
				str = "";
			} else if (val instanceof String) {
				str = (String) val;
			}

			if (str != null && str.length() > 0) {
				str += SEP;
			}

			return str + newStr;
		}

		return val;
	}

	/**
	 * Copies non-null entries of newData over data by index; entries that are the "" literal used
	 * as filler are skipped as well, so they never erase a value. Example: data ["", "", ""] with
	 * newData [null, "x"] gives ["", "x", ""]. newData must not be longer than data.
	 */
	protected void mergeData(Object[] data, Object[] newData) {
		for (int i = 0; i < newData.length; i++) {
			if (newData[i] != null && newData[i] != "") {
				data[i] = newData[i];
			}
		}
	}

	/**
	 * Widens the fields by the transformer's extra column count, leaving the new slots null, then
	 * lets the global transformer fill the array in place. Example: 5 fields and 2 extra columns
	 * give a 7-slot array with slots 5 and 6 null before the transform.
	 */
	protected void transformGlobalData(LogRecordInfo info) {
		if (info.hasData() && transformer != null) {
			int extraCols = transformer.getExtraColumns();

			Object[] data = info.getData();

			if (extraCols > 0) {
				data = info.getData();
				Object[] newData = new Object[data.length + extraCols];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}

			transformer.transformDataPattern(data, info.getHeader());
			info.setData(data);			
		}
	}

	/**
	 * Works in two phases: first it finds the start line for the current sub-pattern, from the
	 * previous record's look-ahead or a fresh read, skipping empty lines; then completeNextInfo
	 * gathers continuation lines. inBuildReordLoop marks the first phase as done so a resume goes
	 * straight to the second.
	 */
	protected LogRecordInfo buildNextSubPatternRecord() {
		try {
			if (buildState == null) {
				buildState = new BuildRecordState();
			}

			if (!buildState.shouldBeComplete() || !buildState.inBuildReordLoop) {
				buildState.inBuildReordLoop = false;

				// A fresh build starts from the look-ahead line the previous record left behind.
				if (!buildState.shouldBeComplete()) {
					buildState.lastInfo = nextHandler.getLastInfo();
					nextHandler.clear();
					buildState.currInfo = buildState.lastInfo;
				}

				// The label lets the empty-line loop in the else branch jump straight to the
				// checks below, skipping the transform.
				readCurrentInfo: if (buildState.currInfo == null) {
					LogRecordInfo tmpInfo = nextHandler.buildLogRecordInfo();
					if (tmpInfo == null || tmpInfo.isAllowRecordCreation()) {
						buildState.shouldBeComplete = false;
						buildState.currInfo = tmpInfo;
					} else {
						// A not-allowed line is returned unchanged so the caller can resume later.
						return tmpInfo;
					}

					if (buildState.currInfo == null) {
						return null;
					}

					if (buildState.currInfo.isError()) {
						return buildState.currInfo;
					}

					if (!buildState.currInfo.isAllowRecordCreation()) {
						return buildState.currInfo;
					}

					// skip empty lines; the first non-empty line is transformed below
					skipEmptyLines: if (nextHandler.isEmpty(buildState.currInfo)) {
						// With no configured limit, empty lines are skipped by building again
						// recursively.
						if (MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES <= 0) {
							return buildNextSubPatternRecord();
						}

						int i = 0;
						// Reads at most MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES plus one further
						// lines looking for a non-empty one.
						do {
							buildState.lastInfo = nextHandler.getLastInfo();
							nextHandler.clear();
							buildState.currInfo = buildState.lastInfo;

							if (buildState.currInfo == null) {
								tmpInfo = nextHandler.buildLogRecordInfo();
								if (tmpInfo == null || tmpInfo.isAllowRecordCreation()) {
									buildState.shouldBeComplete = false;
									buildState.currInfo = tmpInfo;
								} else {
									return tmpInfo;
								}
							}

							if (buildState.currInfo == null) {
								return null;
							}

							if (buildState.currInfo.isError()) {
								return buildState.currInfo;
							}

							if (buildState.currInfo.isAllowRecordCreation()) {
								if (!nextHandler.isEmpty(buildState.currInfo)) {
									break skipEmptyLines;
								}
							} else {
								return buildState.currInfo;
							}

							i++;
						} while (i <= MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES);

						// Every line read was empty within the limit, so the last one is returned
						// without parsing.
						return buildState.currInfo;
					}
					transformData(buildState.currInfo);

				} else {
					if (buildState.currInfo.isError()) {
						return buildState.currInfo;
					}

					if (nextHandler.isEmpty(buildState.currInfo)) {
						if (MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES <= 0) {
							return buildNextSubPatternRecord();
						}

						int i = 0;
						do {
							buildState.lastInfo = nextHandler.getLastInfo();
							nextHandler.clear();
							buildState.currInfo = buildState.lastInfo;

							if (buildState.currInfo == null) {
								LogRecordInfo tmpInfo = nextHandler.buildLogRecordInfo();
								if (tmpInfo == null || tmpInfo.isAllowRecordCreation()) {
									buildState.shouldBeComplete = false;
									buildState.currInfo = tmpInfo;
								} else {
									return tmpInfo;
								}
							}

							if (buildState.currInfo == null) {
								return null;
							}

							if (buildState.currInfo.isError()) {
								return buildState.currInfo;
							}

							if (buildState.currInfo.isAllowRecordCreation()) {
								if (!nextHandler.isEmpty(buildState.currInfo)) {
									// the found line is used as is, without transforming it
									break readCurrentInfo;
								}
							} else {
								return buildState.currInfo;
							}

							i++;
						} while (i <= MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES);

						return buildState.currInfo;
					}

					// The look-ahead line may have been parsed against another pattern, so it is
					// parsed again when it has no data or when several patterns exist.
					if (!buildState.currInfo.hasData() || multiPatternsParser.getPatternsParsersCount() > 1) {
						transformData(buildState.currInfo);
					}
				}

				// May move the parser past optional sub-patterns until one fits the line.
				boolean suc = checkForCurrentNextInfo(buildState.currInfo);

				// The start line becomes the beginning of the record's text in the handler buffer.
				nextHandler.append(buildState.currInfo);

				buildState.parser = getCurrentParser().getCurrentSubPatternParser();

				if (suc && buildState.currInfo.hasData()) {
					buildState.prevInfo = buildState.currInfo;

					// A single-line sub-pattern is complete once its start line parses.
					if (!buildState.parser.isMultiEntries()) {
						getCurrentParser().nextPoistion();
						return buildState.prevInfo;
					}
				} else if (!suc) {
					// The start line fits no sub-pattern here, so the pattern fails.
					return null;
				}

				getCurrentParser().nextPoistion();

				// firstInfo is a snapshot of the start line alone, returned when every following
				// line turns out to be empty.
				buildState.firstInfo = (LogRecordInfo) buildState.currInfo.clone();
				buildState.currInfo = (LogRecordInfo) buildState.currInfo.clone();
				buildState.numberofLines = 0;

				buildState.inBuildReordLoop = true;

				buildState.buffer = null;
			}

			// Only a not-allowed result keeps the state for resume; any other outcome clears it.
			LogRecordInfo result = completeNextInfo(buildState);
			if (result == null || result.isAllowRecordCreation()) {
				buildState.clearBuild();
			}
			return result;

		} catch (Exception e) {
			log.error("Error on build Next record", e);
			return null;
		}
	}

	/**
	 * Reads lines after a multi-entry start line until one starts a new record, either by matching
	 * the current sub-pattern or another pattern's first sub-pattern at the end of a loop, or
	 * until the source ends; that line stays as the handler's look-ahead. Example: "E1 start", "
	 * at x", "E2 start" gives a record of the first two lines and leaves "E2 start" for the next
	 * call.
	 */
	protected LogRecordInfo completeNextInfo(BuildRecordState buildState) throws Exception {
		// For multi-entry parsers without a partial end pattern, the gathered text is parsed once
		// when the record ends, not after every line.
		boolean canSkipTransform = buildState.parser.isMultiEntries() && !buildState.parser.isUsedPartialEndPattern();

		while (buildState.numberofLines < MAX_LINES_PER_RECORD) {

			LogRecordInfo tmpInfo = nextHandler.buildLogRecordInfo();
			// Returned before counting the line, so the saved state resumes exactly here.
			if (tmpInfo != null && !tmpInfo.isAllowRecordCreation()) {
				// record creation is not allowed for now
				return tmpInfo;
			}
			buildState.numberofLines++;

			buildState.lastInfo = tmpInfo;
			// Keeping the line as look-ahead lets the next build and buildNextRecord's reference
			// start from it.
			nextHandler.setLastInfo(buildState.lastInfo);
			if (buildState.lastInfo == null || buildState.lastInfo.isError()) {
				// End of data or an error line ends the record with what has been gathered.
				if (buildState.isEmptyLines) { // Cover cases when have records
												// with the same pattern but the
												// last one is with empty lines
					buildState.prevInfo = buildState.firstInfo;
				} else if (buildState.prevNeedsToTransform) {
					if (buildState.buffer != null) {
						buildState.prevInfo.setValue(buildState.buffer.toString());
					}

					transformData(buildState.prevInfo, buildState.parser);
				}

				return buildState.prevInfo;

			} else {
				transformData(buildState.lastInfo);

				if (!checkForCurrentNextInfo(buildState.lastInfo) && !checkForPartialNextParser(buildState.lastInfo)) {
					if (nextHandler.isEmpty(buildState.lastInfo)) {
						// isEmptyLines starts true and stays true only while every continuation
						// line so far is empty; the first non-empty line turns it off for good.
						buildState.isEmptyLines = (buildState.isEmptyLines || buildState.firstTimeToEmptyLines);

						if (MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES > 0) {
							// Empty lines do not count toward MAX_LINES_PER_RECORD when a skip
							// limit is set.
							buildState.numberofLines--;
						}
					} else {
						buildState.isEmptyLines = false;
					}
					buildState.firstTimeToEmptyLines = false;

					nextHandler.append(buildState.lastInfo);

					if (canSkipTransform) {
						// Holds the handler's buffer by reference; the handler replaces its buffer
						// on clear, so this text survives until it is parsed.
						buildState.buffer = nextHandler.buffer;
					} else {
						buildState.currInfo.setValue(nextHandler.getValue());
					}

					if (canSkipTransform) {
						buildState.prevNeedsToTransform = true;
					} else {
						transformData(buildState.currInfo, buildState.parser);
						buildState.prevNeedsToTransform = false;
					}

					// The text so far still parses or is not parsed yet, so the snapshot is kept
					// and gathering continues.
					if (canSkipTransform || buildState.currInfo.hasData()) {
						buildState.prevInfo = (LogRecordInfo) buildState.currInfo.clone();
						continue;
					} else {
						// The grown text stopped parsing, so the last parsed snapshot is returned
						// if it has data.
						if (buildState.prevNeedsToTransform) {
							if (buildState.buffer != null) {
								buildState.prevInfo.setValue(buildState.buffer.toString());
							}

							transformData(buildState.prevInfo, buildState.parser);
						}
						if (buildState.prevInfo != null && buildState.prevInfo.hasData()) {
							return buildState.prevInfo;
						} else {
							continue;
						}
					}
				} else {
					// The line starts a new record, so the gathered text is final; trailing empty
					// lines fall back to the start line alone.
					if (buildState.isEmptyLines) { // Cover cases when have
													// records
						// with the same pattern but
						// one of them with empty
						// lines
						buildState.prevInfo = buildState.firstInfo;
					} else if (buildState.prevNeedsToTransform) {
						if (buildState.buffer != null) {
							buildState.prevInfo.setValue(buildState.buffer.toString());
						}
						transformData(buildState.prevInfo, buildState.parser);
					}

					// Nothing parsed yet, so the new line is appended and the whole text is tried
					// once more with the current sub-parser; on success the handler buffer is
					// cleared.
					if (buildState.prevInfo == null || !buildState.prevInfo.hasData()) {
						nextHandler.append(buildState.lastInfo);
						buildState.currInfo.setValue(nextHandler.getValue());
						transformData(buildState.currInfo, buildState.parser);

						if (buildState.currInfo.hasData()) {
							buildState.prevInfo = (LogRecordInfo) buildState.currInfo.clone();
							nextHandler.clear();
						}
					}
					return buildState.prevInfo;
				}

			}
		}

		// MAX_LINES_PER_RECORD reached without an ending line, so no record is produced.
		return null;
	}

	/**
	 * Accepts a line that parsed, or a multi-entry line that matches the partial start pattern;
	 * otherwise it walks forward over sub-patterns marked as emptiness, trying each, and restores
	 * the position if none fits. Example: optional sub-pattern 0 fails and sub-pattern 1 parses,
	 * leaving the position on 1 and returning true.
	 */
	private boolean checkForCurrentNextInfo(LogRecordInfo info) {

		boolean result = false;
		SubPatternParser parser = getCurrentParser().getCurrentSubPatternParser();

		if (!info.hasData() && !(parser.isMultiEntries() && checkForPartialTransformData(info, parser))) {
			int position = getCurrentParser().getPosition();
			while (!getCurrentParser().isNextLoop() && parser.isEmptiness()) {
				getCurrentParser().nextPoistion();
				transformData(info);
				parser = getCurrentParser().getCurrentSubPatternParser();

				if (info.hasData()) {
					result = true;
					break;
				}

				if (parser.isMultiEntries() && checkForPartialTransformData(info)) {
					result = true;
					break;
				}
			}

			if (result == false) {
				getCurrentParser().setPosition(position);
			}

		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Only at the end of a pattern's loop, tests a clone of the line against the first sub-pattern
	 * of every other pattern, so the line given is not changed; true means the line starts another
	 * pattern's record.
	 */
	private boolean checkForPartialNextParser(LogRecordInfo info) {
		if (!getCurrentParser().isNextLoop()) {
			return false;
		}

		try {
			info = (LogRecordInfo) info.clone();
		} catch (CloneNotSupportedException e) {
			return false;
		}

		int position = multiPatternsParser.getPosition();
		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
			if (i != position) {
				PatternsParser parser = multiPatternsParser.getPatternsParserAt(i);
				SubPatternParser subParser = parser.getSubPatternAt(0);
				if (subParser.isUsedPartialPattern()) {

					if (checkForPartialTransformData(info, subParser)) {
						return true;
					}
				} else {

					transformData(info, subParser);

					if (info.hasData()) {
						return true;
					}
				}

			}
		}

		multiPatternsParser.setPosition(position);
		return false;
	}

	/**
	 * Going backward clears the forward build state, because its saved progress belongs to the
	 * forward direction.
	 */
	protected LogRecord buildPrevMultiPatternRecord() {
		if (ds.forceSingleDsResultMode()) {
			return buildSimpleMultiPatternRecord(false);
		}

		if (buildState != null) {
			buildState.clear();
		}

		multiPatternsParser.reset();
		LogRecordInfo info = buildPrevMultiPatternRecord0();

		boolean isUnparsed = false;

		// No pattern matched the cached lines, so the oldest one becomes an unparsed record; empty
		// ones are skipped, with a bound when a skip limit is set.
		if (info == null && prevHandler.isHavingOldRecords()) {

			info = prevHandler.getFirstLogRecordInfo();
			if (prevHandler.isEmpty(info)) {
				if (MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES <= 0) {
					return buildPrevMultiPatternRecord();
				}

				int i = 0;
				do {
					info = buildPrevMultiPatternRecord0();

					if (info == null && prevHandler.isHavingOldRecords()) {
						info = prevHandler.getFirstLogRecordInfo();
						if (!prevHandler.isEmpty(info)) {
							break;
						}
					} else {
						// A parsed record found while skipping empty lines is returned directly.
						return getRecord(info);
					}

					i++;
				} while (i <= MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES);

				if (EXTRACT_DATE_FROM_UNPARSED_RECORDS) {
					isUnparsed = true;
					updateUnparsedRecordInfo(info);
				} else if (info != null) {
					info.setData(null);
				}

				LogRecord record = getRecord(info);
				if (record != null && isUnparsed) {
					record.setSpecialType(2);
				}

				return record;
			}
			if (EXTRACT_DATE_FROM_UNPARSED_RECORDS) {
				isUnparsed = true;
				updateUnparsedRecordInfo(info);
			} else if (info != null) {
				info.setData(null);
			}
		}

		LogRecord record = getRecord(info);
		if (record != null && isUnparsed) {
			record.setSpecialType(2);
		}

		return record;
	}

	/**
	 * Backward counterpart of the pattern loop in buildNextMultiPatternRecord, with the same
	 * trimming on success and rewind on failure.
	 */
	protected LogRecordInfo buildPrevMultiPatternRecord0() {
		LogRecordInfo info = null;

		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {

			info = buildPrevPatternRecord();

			if (info != null && info.hasData()) {
				prevHandler.clearRecordsToPosition();

				if (getDataPatternTransformer() != null) {
					transformDataPattern(info);
				}

				if (getMergeIndexing() != null) {
					info.setData(getMergeIndexing().transformVirtualDataToReal(info.getData(),
							getCurrentParser().getID(), ""));
				}

				transformGlobalData(info);

				if (info.hasData()) {
					break;
				}

			} else {
				info = null;
				prevHandler.clearPosition();
				prevHandler.setLastInfo(null);
			}

			multiPatternsParser.nextPatternParser();
		}

		return info;
	}

	/**
	 * Starts the pattern at its last sub-pattern and walks backward, merging fields; the result is
	 * the earliest piece in file order carrying the merged fields, so its reference is the
	 * record's start. A change of pattern position by a sub-build discards the piece.
	 */
	protected LogRecordInfo buildPrevPatternRecord() {

		getCurrentParser().startFromLastPosition();
		int pos = multiPatternsParser.getPosition();

		LogRecordInfo result = buildPrevSubPatternRecord();
		getCurrentParser().getSubPatternsCount();

		if (pos != multiPatternsParser.getPosition())
			result = null;

		if (result != null && result.hasData()) {

			Object[] data = new Object[getCurrentParser().getTotalFieldsCount()];
			Arrays.fill(data, "");
			mergeData(data, result.getData());

			LogRecordInfo tmp = result;
			boolean suc = true;

			while (tmp != null && tmp.hasData() && !getCurrentParser().isNextLoop()) {
				tmp = buildPrevSubPatternRecord();

				if (pos != multiPatternsParser.getPosition())
					tmp = null;

				if (tmp == null || !tmp.hasData()) {
					suc = false;
					break;
				}
				mergeData(data, tmp.getData());
			}

			if (suc) {

				// The last piece read backward is the earliest line of the record.
				result = tmp;
				if (result != null) {
					result.setData(data);
				}

			} else {
				result = null;
			}
		}

		// Restores the position so the caller's nextPatternParser advances from this pattern.
		multiPatternsParser.setPosition(pos);
		return result;
	}

	/**
	 * Lines arrive newest first, so a multi-entry record's continuation lines come before its
	 * start line; the handler keeps them in read order and getValue joins them reversed. Example:
	 * reading "  at x" then "E1 start" yields "E1 start", SEP, "  at x".
	 */
	protected LogRecordInfo buildPrevSubPatternRecord() {
		try {
			LogRecordInfo lastInfo = prevHandler.getLastInfo();
			prevHandler.clear();

			LogRecordInfo currInfo = lastInfo;

			{
				if (currInfo == null) {
					currInfo = prevHandler.buildLogRecordInfo();

					if (currInfo == null) {
						return null;
					}

					if (currInfo.isError()) {
						return currInfo;
					}
					transformData(currInfo);

				} else {
					if (currInfo.isError()) {
						return currInfo;
					}

					// Same reparse rule as the forward build: stale data or several patterns
					// require a fresh parse.
					if (!currInfo.hasData() || multiPatternsParser.getPatternsParsersCount() > 1) {
						transformData(currInfo);
					}
				}
			}

			boolean suc;
			LogRecordInfo tmpInfo = null;

			suc = checkForCurrentPrevInfo(currInfo);

			LogRecordInfo prevInfo = null;
			// Every line read, parsed or not, joins the reverse-ordered record text.
			prevHandler.append(currInfo);

			SubPatternParser parser = getCurrentParser().getCurrentSubPatternParser();

			if (suc && currInfo.hasData()) {
				prevInfo = currInfo;

				if (!parser.isMultiEntries()) {
					getCurrentParser().prevPoistion();
					return prevInfo;
				}
			} else if (!suc) {
				return null;
			} else {

				// The line was accepted without data, as a multi-entry continuation, so it is
				// checked as the start of another pattern's record.
				if ((tmpInfo = checkForPartialPrevParser(currInfo)) != null) {
					getCurrentParser().prevPoistion();
					return tmpInfo;
				}
			}

			getCurrentParser().prevPoistion();

			LogRecordInfo firstInfo = (LogRecordInfo) currInfo.clone();

			currInfo = (LogRecordInfo) currInfo.clone();

			int numberofLines = 0;

			// Keeps reading earlier lines until the start of the current record is found or the
			// line cap is reached.
			while (numberofLines < MAX_LINES_PER_RECORD) {
				numberofLines++;

				lastInfo = prevHandler.buildLogRecordInfo();
				prevHandler.setLastInfo(lastInfo);

				if (lastInfo == null || lastInfo.isError()) {
					return prevInfo;
				}

				// Empty lines do not count toward the cap when a skip limit is set.
				if (prevHandler.isEmpty(lastInfo) && MAX_NUMBER_OF_ITERATIONS_OVER_EMPTY_LINES > 0) {
					numberofLines--;
				}

				transformData(lastInfo);

				suc = checkForCurrentPrevInfo(lastInfo);

				// An earlier line that parses on its own belongs to the previous record, so an
				// already built record is returned first.
				if (suc && lastInfo.hasData()) {
					if (prevInfo != null && prevInfo.hasData()) {
						return prevInfo;
					}

					prevHandler.append(lastInfo);

					// The line matches the current sub-pattern's start, so the whole gathered text
					// is parsed as one record.
					if ((parser.isUsedPartialPattern() && parser.parseForPartialPattern(lastInfo.getValue().toString()) != null)
							|| (!parser.isUsedPartialPattern() && parser.parseForPattern(lastInfo.getValue().toString()) != null)) {

						currInfo = (LogRecordInfo) lastInfo.clone();
						currInfo.setValue(prevHandler.getValue());

						transformData(currInfo, parser);

						if (currInfo.hasData()) {
							prevInfo = currInfo;
							// Clearing the look-ahead marks the start line as consumed by this
							// record.
							prevHandler.setLastInfo(null);
							return prevInfo;
						}
					}

					return prevInfo;
				}

				// With a record already built, a line matching the partial end pattern may close
				// an earlier sub-pattern's record.
				if (suc && (tmpInfo = checkForPartialPrevRecord(prevInfo, lastInfo)) != null) {
					return tmpInfo;
				}

				prevHandler.append(lastInfo);

				if ((parser.isUsedPartialPattern() && parser.parseForPartialPattern(lastInfo.getValue().toString()) != null)
						|| (!parser.isUsedPartialPattern() && parser.parseForPattern(lastInfo.getValue().toString()) != null)) {
					currInfo = (LogRecordInfo) lastInfo.clone();
					currInfo.setValue(prevHandler.getValue());
					transformData(currInfo, parser);

					if (currInfo.hasData()) {
						prevInfo = currInfo;
					} else if (prevInfo != null && prevInfo.hasData()) {
						return prevInfo;
					}

				} else if (prevInfo != null && prevInfo.hasData()) {
					return prevInfo;
				}

				if ((tmpInfo = checkForPartialPrevParser(lastInfo)) != null) {
					return tmpInfo;
				}

			}

		} catch (Exception e) {
			log.error("Error on build Next record", e);
			return null;
		}

		return null;
	}

	/**
	 * Backward counterpart of checkForCurrentNextInfo; a multi-entry sub-pattern accepts any line
	 * unless it uses a partial end pattern the line fails, so only unparsed lines outside that
	 * case walk back over optional sub-patterns.
	 */
	private boolean checkForCurrentPrevInfo(LogRecordInfo info) {

		boolean result = false;
		SubPatternParser parser = getCurrentParser().getCurrentSubPatternParser();

		if (!info.hasData() && !(parser.isMultiEntries() && !(parser.isUsedPartialEndPattern() && !checkForPartialEndTransformData(info)))) {
			int position = getCurrentParser().getPosition();
			while (!getCurrentParser().isNextLoop() && parser.isEmptiness()) {
				getCurrentParser().prevPoistion();
				transformData(info);
				parser = getCurrentParser().getCurrentSubPatternParser();

				if (info.hasData()) {
					result = true;
					break;
				}

				if (parser.isMultiEntries()
						&& !(parser.isUsedPartialEndPattern() && !checkForPartialEndTransformData(info))) {
					result = true;
					break;
				}
			}

			if (result == false) {
				getCurrentParser().setPosition(position);
			}

		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Needs at least two patterns; if the line starts another pattern's record, the
	 * reverse-collected text is parsed with that pattern's first sub-pattern, and success switches
	 * the pattern position to it and clears the look-ahead.
	 */
	private LogRecordInfo checkForPartialPrevParser(LogRecordInfo info) {

		if (multiPatternsParser.getPatternsParsersCount() <= 1) {
			return null;
		}

		LogRecordInfo currInfo = null;

		try {
			info = (LogRecordInfo) info.clone();

			int position = multiPatternsParser.getPosition();

			for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
				if (i != position) {

					PatternsParser parser = multiPatternsParser.getPatternsParserAt(i);
					SubPatternParser subParser = parser.getSubPatternAt(0);
					if (subParser.isUsedPartialPattern()) {

						if (!checkForPartialTransformData(info, subParser)) {
							continue;
						}

					} else {
						transformData(info, subParser);

						if (!info.hasData()) {
							continue;
						}

					}

					if (currInfo == null) {
						currInfo = (LogRecordInfo) info.clone();
						// Built once from the handler's joined text and reused for any later
						// pattern in this loop.
						currInfo.setValue(prevHandler.getValue());

					}

					transformData(currInfo, subParser);
					if (currInfo.hasData()) {
						prevHandler.setLastInfo(null);
						multiPatternsParser.setPosition(i);
						return currInfo;
					}

				}
			}

			multiPatternsParser.setPosition(position);
			return null;
		} catch (CloneNotSupportedException e) {
		}

		return null;
	}

	/**
	 * When a record was already built and the line matches the current partial end pattern, reads
	 * back to a partial start match and looks for a split where the earlier lines parse with the
	 * current sub-pattern and the later lines plus prevInfo's value parse with the next one.
	 */
	private LogRecordInfo checkForPartialPrevRecord(LogRecordInfo prevInfo, LogRecordInfo lastInfo) throws Exception {
		LogRecordInfo result = null;

		if (prevInfo != null && prevInfo.hasData() && checkForPartialEndTransformData(lastInfo)) {
			int lastPosition = prevHandler.getPosition();

			ArrayList list = new ArrayList();
			list.add(lastInfo);

			int numberofLines = 0;
			LogRecordInfo info = null;
			// Reads backwards until a line matches the partial pattern of the current sub-pattern,
			// at most MAX_LINES_PER_RECORD lines. A null info means the start of data and ends the
			// scan, since the join below reads each value without a check.
			while (numberofLines < MAX_LINES_PER_RECORD) {
				numberofLines++;
				info = prevHandler.buildLogRecordInfo();
				if (info == null) {
					break;
				}
				list.add(info);

				if (checkForPartialTransformData(info)) {
					break;
				}
			}

			LogRecordInfo currInfo = new LogRecordInfo();
			int position = list.size();

			StringBuffer buffer = null;
			int i;

			// list[0] is the newest line and higher indexes are older; each pass tries a split
			// position, starting from the oldest line.
			while (--position > 0) {
				buffer = new StringBuffer();

				i = list.size();
				// Joins list[size-1] down to list[position], oldest first, restoring file order.
				while (--i >= position) {
					info = (LogRecordInfo) list.get(i);

					buffer.append(info.getValue().toString());

					if (i > position) {
						buffer.append(SEP);
					}
				}

				currInfo.setValue(buffer.toString());

				transformData(currInfo);

				if (!currInfo.hasData()) {
					continue;
				}

				buffer = new StringBuffer();

				i = position;
				// Joins the newer lines list[position-1] down to list[0], then prevInfo's value.
				// Example: list [L, A, B] with split 2 gives B for the current sub-pattern and A,
				// L, prevInfo's value for the next.
				while (--i >= 0) {
					info = (LogRecordInfo) list.get(i);

					buffer.append(info.getValue().toString());
					buffer.append(SEP);
				}

				buffer.append(prevInfo.getValue().toString());
				currInfo.setValue(buffer.toString());
				transformData(currInfo, getCurrentParser().getNextSubPatternParser());

				if (currInfo.hasData()) {
					info = (LogRecordInfo) list.get(position);
					info = (LogRecordInfo) info.clone();
					// The result keeps the reference of the split line list[position] but the
					// value and fields of the second join.
					info.setValue(currInfo.getValue());
					info.setData(currInfo.getData());

					result = info;
					break;
				}
			}

			// On success the handler's position moves forward by the split index; the split line
			// becomes the new look-ahead.
			lastPosition = (result == null) ? lastPosition : lastPosition + position;
			prevHandler.setPosition(lastPosition);
			prevHandler.setLastInfo((LogRecordInfo) list.get(position));

		}

		return result;
	}

	/**
	 * Moves the source back to the current reference first, then clears handler caches, the
	 * transformer and the build state, since they belong to the old position.
	 */
	public void reset() throws Exception {
		if (currRef != null) {
			ds.goToByRef(currRef);
		}

		nextHandler.reset();
		prevHandler.reset();
		clearCurrentRef();

		DataPatternTransformer tranformer = getDataPatternTransformer();
		if (tranformer != null) {
			tranformer.reset();
		}

		if (buildState != null) {
			buildState.clear();
		}
	}

	/**
	 * Clears the same state as reset() without moving the source.
	 */
	public void dispose() {
		if (nextHandler != null) {
			nextHandler.reset();
		}

		if (prevHandler != null) {
			prevHandler.reset();
		}

		clearCurrentRef();

		if (buildState != null) {
			buildState.clear();
		}
	}

	/**
	 * Null in gives null out; parsed data gives a normal record and no data gives an unparsed one;
	 * original data, the record transformer and column truncation follow in that order.
	 */
	protected LogRecord getRecord(LogRecordInfo info) {

		if (info == null) {
			return null;
		}

		LogRecord rec = null;

		if (info.hasData()) {
			rec = createRecord(info);
		} else {
			rec = createUnparsedRecord(info);
		}

		if (rec != null && isAddOrigDataToResult()) {
			rec.setOriginalData(info.getValue());
		}

		rec = updateRecordTransformer(rec);

		// With the default MAX_COLUMN_SIZE of -1 every String value passes this test, and
		// updateRecordData then leaves the fields alone.
		if (info.value != null && info.value instanceof String && ((String) info.value).length() > MAX_COLUMN_SIZE) {
			updateRecordData(rec);
		}

		return rec;
	}

	protected LogRecord updateRecordTransformer(LogRecord rec) {
		if (rec != null && recordTransformer != null) {
			return (LogRecord) recordTransformer.transformRecord(rec);
		}

		return rec;
	}

	/**
	 * The whole raw value becomes the single column.
	 */
	protected LogRecord createUnparsedRecord(LogRecordInfo info) {
		transformToUnparsedData(info);
		LogRecord rec = createRecord(info);
		rec.setSpecialType(2);
		return rec;
	}

	protected PatternsParser getCurrentParser() {
		return multiPatternsParser.getCurrentPatternParser();
	}

	/**
	 * Partial checks test only the start (or end) pattern of the current sub-pattern and never
	 * change the info's data.
	 */
	protected boolean checkForPartialTransformData(LogRecordInfo info) {
		return checkForPartialTransformData(info, getCurrentParser());
	}

	protected boolean checkForPartialTransformData(LogRecordInfo info, PatternsParser parser) {
		if (parser != null) {
			return checkForPartialTransformData(info, parser.getCurrentSubPatternParser());
		}
		return false;
	}

	protected boolean checkForPartialTransformData(LogRecordInfo info, SubPatternParser parser) {
		if (parser != null) {
			return parser.parseForPartialPattern(info.getValue().toString()) != null;
		}
		return false;
	}

	protected boolean checkForPartialEndTransformData(LogRecordInfo info) {
		return checkForPartialEndTransformData(info, getCurrentParser().getCurrentSubPatternParser());
	}

	protected boolean checkForPartialEndTransformData(LogRecordInfo info, SubPatternParser parser) {
		if (parser != null) {
			return parser.parseForPartialEndPattern(info.getValue().toString()) != null;
		}
		return false;
	}

	/**
	 * Parses with the current sub-pattern and widens the fields to the pattern's total count.
	 * Example: 3 parsed fields with a total of 5 give [a, b, c, "", ""].
	 */
	protected boolean transformData(LogRecordInfo info) {
		transformData(info, getCurrentParser().getCurrentSubPatternParser());

		if (info.hasData()) {
			Object[] data = new Object[getCurrentParser().getTotalFieldsCount()];
			Arrays.fill(data, "");

			mergeData(data, info.getData());

			info.setData(data);
		}
		return info.hasData();
	}

	/**
	 * Error lines are never parsed; a failed parse sets the data to null, clearing any earlier
	 * data, while a null parser leaves info as it was.
	 */
	protected boolean transformData(LogRecordInfo info, SubPatternParser parser) {
		if (info.isError()) {
			return false;
		}

		Object[] data = null;
		if (parser != null) {
			data = parser.parseForPattern(info.getValue().toString());

			info.setData(data);
		}

		return data != null;
	}

	protected void transformToUnparsedData(LogRecordInfo info) {
		Object[] data = new Object[1];
		data[0] = info.getValue().toString();
		info.setData(data);
	}

	/**
	 * Copies the line's reference, position and progress figures, source ID, metadata and dates
	 * onto the new record.
	 */
	protected LogRecord createRecord(LogRecordInfo info) {
		LogRecord rec = new LogRecord(info.getData());

		rec.setDataReference(info.getDataRef());
		rec.setLineNumber(info.getLineNumber());
		rec.setPercent(info.getPercent());
		rec.setTotalLength(info.getTotalLength());
		rec.setTotalPosition(info.getTotalPosition());
		rec.setTotalPercent(info.getTotalPercent());
		rec.setSourceID(info.getID());
		rec.setMetaDataProp(info.getMetaDataProp());
		rec.setRecordDate(info.getRecordDate());
		rec.setRecordReadTime(info.getRecordReadTime());

		return rec;
	}

	public void setMergeColumns(MergeIndexing indexing) {
		mergeIndexing = indexing;
	}

	public MergeIndexing getMergeIndexing() {
		return mergeIndexing;
	}

	public LogDataSourceResult nextLogResult(LogDataSource fds) throws Exception {
		return null;
	}

	/**
	 * Base of the two direction readers; each caches the lines read from the source with a replay
	 * position, so the same lines can be offered to another pattern.
	 */
	protected abstract class RecordHandler implements Cloneable {

		protected LogDataSource ds;

		public RecordHandler() {
		}

		public void clear() {
		}

		/**
		 * Whitespace-only values count as empty.
		 */
		protected boolean isEmpty(LogRecordInfo info) {
			return info.getValue().toString().trim().length() == 0;
		}

		public abstract LogRecordInfo buildLogRecordInfo() throws Exception;

		public abstract void append(LogRecordInfo info);

		public abstract Object getValue();

		public void clearRecordsToPosition() {
		}

		public void setDataSource(LogDataSource ds) {
			this.ds = ds;
		}
	}

	/**
	 * recordsList holds lines in file order, position is the next cached line to replay, buffer
	 * joins appended lines with SEP, and lastInfo is the look-ahead line.
	 */
	protected class NextRecordHandler extends RecordHandler {

		protected StringBuffer buffer;
		protected LogRecordInfo lastInfo;

		protected List recordsList;
		protected int position = 0;

		public NextRecordHandler() {
			super();
			buffer = new StringBuffer();
			recordsList = new ArrayList();
		}

		public void clear() {
			buffer = new StringBuffer();
			lastInfo = null;
		}

		public void clearPosition() {
			position = 0;
		}

		/**
		 * Drops consumed lines, keeping the look-ahead line when there is one. Example: list [A,
		 * B, C], position 3 and look-ahead C leave [C] with position 1; the buffer is then rebuilt
		 * from the lines kept.
		 */
		public void clearRecordsToPosition() {

			boolean haveLastInfo = getLastInfo() != null;
			int start = haveLastInfo && position > 0 ? position - 1 : position;

			if (start < recordsList.size()) {
				recordsList.subList(0, start).clear();
			} else {
				recordsList.clear();
			}

			if (haveLastInfo) {
				position = 1;
			} else {
				position = 0;
			}

			buffer = new StringBuffer();
			for (int i = 0; i < recordsList.size(); i++) {
				append((LogRecordInfo) recordsList.get(i));
			}
		}

		public void reset() {
			recordsList.clear();
			clearPosition();
			clear();
		}

		public void setLastInfo(LogRecordInfo info) {
			lastInfo = info;
		}

		public LogRecordInfo getLastInfo() {
			return lastInfo;
		}

		/**
		 * Returns null when the source cannot read or gives no result; a result without a value
		 * that disallows creation gives a marker info with only that flag.
		 */
		protected LogRecordInfo createLogRecordInfo() throws Exception {
			if (!ds.canRead()) {
				return null;
			}

			LogRecordInfo tmpInfo = new LogRecordInfo();

			LogDataSourceResult result = ds.nextLogResult();

			if (result != null && result.getValue() != null) {
				tmpInfo.setValue(result.getValue());
				tmpInfo.setDataRef(result.getDataReference());
				tmpInfo.setLineNumber(result.getLineNumber());
				tmpInfo.setPercent(result.getPercent());
				tmpInfo.setID(result.getID());
				tmpInfo.setTotalPercent(result.getTotalPrecent());
				tmpInfo.setTotalLength(result.getTotalLength());
				tmpInfo.setTotalPosition(result.getTotalPosition());
				tmpInfo.setHeader(result.getHeader());
				tmpInfo.setError(result.isError());
				tmpInfo.setMetaDataProp(result.getMetaDataProp());
				tmpInfo.setDataTransformerValues(result.getDataTransformerValues());
				tmpInfo.setRecordDate(result.getDate());
				tmpInfo.setRecordReadTime(result.getReadTime());
				tmpInfo.setSourceKey(result.getSourceKey());
				tmpInfo.setSourceName(result.getSourceName());
				tmpInfo.setSourceLastModified(result.getSourceLastModified());
				tmpInfo.setSourceDate(result.getSourceDate());
			} else if(result != null && !result.isAllowRecordCreation()) {
				tmpInfo.setAllowRecordCreation(false);
			}else{
				tmpInfo = null;
			}

			return tmpInfo;

		}

		protected LogRecordInfo getLogRecordInfo() {
			if (position < recordsList.size()) {
				return (LogRecordInfo) recordsList.get(position++);
			}

			return null;
		}

		/**
		 * Replays cached lines first and calls the source's CPU limit hook for each; new lines are
		 * cached and counted, while not-allowed markers are not, so the source is asked again next
		 * time.
		 */
		public LogRecordInfo buildLogRecordInfo() throws Exception {
			LogRecordInfo result = getLogRecordInfo();

			if (result == null) {
				result = createLogRecordInfo();
				if (result != null && result.isAllowRecordCreation()) {
					addLogRecordInfo(result);
				}

				if (result != null && result.isAllowRecordCreation()) {
					position++;
				}
			} else {
				if (ds.getCpuLimit() != null) {
					ds.getCpuLimit().processCPU();
				}
			}
			return result;
		}

		public Object getValue() {
			return buffer.toString();
		}

		/**
		 * Lines are joined with SEP; the first line has none in front.
		 */
		public void append(LogRecordInfo info) {
			if (buffer.length() > 0) {
				buffer.append(SEP);
			}

			buffer.append(info.getValue().toString());
		}

		public boolean isHavingOldRecords() {
			return recordsList.size() > 0;
		}

		/**
		 * Takes the oldest cached line off the list and returns it.
		 */
		public LogRecordInfo getFirstLogRecordInfo() {
			if (recordsList.size() > 0) {
				LogRecordInfo info = (LogRecordInfo) recordsList.get(0);
				recordsList.remove(0);

				return info;
			}
			return null;
		}

		public void addLogRecordInfo(LogRecordInfo info) {
			recordsList.add(info);
		}

		/**
		 * Copies the cached-line list so the two handlers replay independently.
		 */
		public Object clone() throws CloneNotSupportedException {
			NextRecordHandler handler = null;
			try {

				handler = (NextRecordHandler) super.clone();

				if (recordsList != null) {
					handler.recordsList = (ArrayList) ((ArrayList) recordsList).clone();
				}

				return handler;
			} catch (Exception e) {
				log.error("Failed to clone", e);
			}
			return null;
		}
	}

	/**
	 * recordsList caches lines in read order, newest line first; tmpList gathers the current
	 * record's lines in the same order for getValue.
	 */
	protected class PrevRecordHandler extends RecordHandler {

		protected List recordsList;
		protected List tmpList;
		protected int position = 0;
		protected LogRecordInfo lastInfo;

		public PrevRecordHandler() {
			super();
			recordsList = new ArrayList();
			tmpList = new ArrayList();
		}

		public void clear() {
			tmpList.clear();
			lastInfo = null;
		}

		public void setLastInfo(LogRecordInfo info) {
			lastInfo = info;
		}

		public LogRecordInfo getLastInfo() {
			return lastInfo;
		}

		public void clearPosition() {
			position = 0;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int pos) {
			position = pos;
		}

		/**
		 * Same trimming as the forward handler; this handler has no buffer to rebuild.
		 */
		public void clearRecordsToPosition() {
			boolean haveLastInfo = getLastInfo() != null;

			int start = (haveLastInfo && position > 0) ? position - 1 : position;

			if (start < recordsList.size()) {

				recordsList.subList(0, start).clear();
			} else {
				recordsList.clear();
			}

			if (haveLastInfo) {
				position = 1;
			} else {
				position = 0;
			}
		}

		public void reset() {
			recordsList.clear();
			clearPosition();
			clear();
		}

		protected LogRecordInfo getLogRecordInfo() {
			if (position < recordsList.size()) {
				return (LogRecordInfo) recordsList.get(position++);
			}

			return null;
		}

		/**
		 * Also copies the full-record flag; unlike the forward reader, a result without a value
		 * always ends reading.
		 */
		public LogRecordInfo createLogRecordInfo() throws Exception {
			if (!ds.canRead()) {
				return null;
			}
			LogRecordInfo tmpInfo = new LogRecordInfo();

			LogDataSourceResult result = ds.prevLogResult();

			if (result != null && result.getValue() != null) {
				tmpInfo.setValue(result.getValue());
				tmpInfo.setDataRef(result.getDataReference());
				tmpInfo.setLineNumber(result.getLineNumber());
				tmpInfo.setPercent(result.getPercent());
				tmpInfo.setID(result.getID());
				tmpInfo.setTotalPercent(result.getTotalPrecent());
				tmpInfo.setTotalLength(result.getTotalLength());
				tmpInfo.setTotalPosition(result.getTotalPosition());
				tmpInfo.setHeader(result.getHeader());
				tmpInfo.setError(result.isError());
				tmpInfo.setMetaDataProp(result.getMetaDataProp());
				tmpInfo.setDataTransformerValues(result.getDataTransformerValues());
				tmpInfo.setRecordDate(result.getDate());
				tmpInfo.setRecordReadTime(result.getReadTime());
				tmpInfo.setFullRecordInfo(result.isFullRecordResult());
				tmpInfo.setSourceKey(result.getSourceKey());
				tmpInfo.setSourceName(result.getSourceName());
				tmpInfo.setSourceLastModified(result.getSourceLastModified());
				tmpInfo.setSourceDate(result.getSourceDate());
			} else {
				tmpInfo = null;
			}

			return tmpInfo;

		}

		/**
		 * Replays cached lines first, with the CPU limit hook; each new line from the source is
		 * cached and counted.
		 */
		public LogRecordInfo buildLogRecordInfo() throws Exception {
			LogRecordInfo result = getLogRecordInfo();

			if (result == null) {
				result = createLogRecordInfo();
				if (result != null) {
					addLogRecordInfo(result);
				}

				if (result != null) {
					position++;
				}
			} else {
				if (ds.getCpuLimit() != null) {
					ds.getCpuLimit().processCPU();
				}
			}
			return result;
		}

		/**
		 * Joins tmpList in reverse to restore file order. Example: [C, B, A] gives "A", SEP, "B",
		 * SEP, "C"; with no cached lines it returns null.
		 */
		public Object getValue() {
			if (isHavingOldRecords()) {
				StringBuffer buffer = new StringBuffer();
				int i = tmpList.size();
				LogRecordInfo info;
				while (--i >= 0) {
					info = (LogRecordInfo) tmpList.get(i);
					buffer.append(info.getValue().toString());

					if (i > 0) {
						buffer.append(SEP);
					}
				}

				return buffer.toString();
			}

			return null;
		}

		public void append(LogRecordInfo info) {
			tmpList.add(info);
		}

		public boolean isHavingOldRecords() {
			return recordsList.size() > 0;
		}

		public boolean isHavingTempRecords() {
			return tmpList.size() > 0;
		}

		public List getTempRecords() {
			return tmpList;
		}

		/**
		 * Lowers the position too, so it keeps pointing at the same cached line.
		 */
		public LogRecordInfo getFirstLogRecordInfo() {
			if (isHavingOldRecords()) {
				LogRecordInfo info = (LogRecordInfo) recordsList.get(0);
				recordsList.remove(0);
				if (position > 0) {
					position--;
				}

				return info;
			}
			return null;
		}

		public void addLogRecordInfo(LogRecordInfo info) {
			recordsList.add(info);
		}

		public Object clone() throws CloneNotSupportedException {
			PrevRecordHandler handler = null;
			try {

				handler = (PrevRecordHandler) super.clone();

				if (recordsList != null) {
					handler.recordsList = (ArrayList) ((ArrayList) recordsList).clone();
				}

				return handler;
			} catch (Exception e) {
				log.error("Failed to clone", e);
			}
			return null;
		}
	}

	public DataPatternTransformer getTransformer() {
		return transformer;
	}

	public void setTransformer(DataPatternTransformer transformer) {
		this.transformer = transformer;
	}

	public RecordTransformer getRecordTransformer() {
		return recordTransformer;
	}

	public void setRecordTransformer(RecordTransformer recordTransformer) {
		this.recordTransformer = recordTransformer;
	}

	/**
	 * Copies the handlers so the clone has its own cached lines and positions; any failure is
	 * logged and null is returned.
	 */
	public Object clone() throws CloneNotSupportedException {
		LogRecordBuilder builder = null;
		try {

			builder = (LogRecordBuilder) super.clone();

			if (nextHandler != null) {
				builder.nextHandler = (NextRecordHandler) nextHandler.clone();
			}

			if (prevHandler != null) {
				builder.prevHandler = (PrevRecordHandler) prevHandler.clone();
			}
			return builder;
		} catch (Exception e) {
			log.error("Failed to clone", e);
		}
		return null;
	}

	/**
	 * Parses a single string with no source by trying each pattern's current sub-pattern; the
	 * first one left with data wins, and null is returned when no pattern yields data.
	 */
	public zalmerio.eye.data.Record buildRecordFromStringData(String str) {
		LogRecordInfo info = new LogRecordInfo();
		info.setValue(str);

		multiPatternsParser.reset();

		for (int i = 0; i < multiPatternsParser.getPatternsParsersCount(); i++) {
			if (transformData(info)) {
				if (getDataPatternTransformer() != null) {
					transformDataPattern(info);
				}

				if (getMergeIndexing() != null) {
					info.setData(getMergeIndexing().transformVirtualDataToReal(info.getData(),
							getCurrentParser().getID(), ""));
				}

				transformGlobalData(info);

				if (info.hasData()) {
					break;
				}
			}

			multiPatternsParser.nextPatternParser();

		}

		if (info.data != null) {
			zalmerio.eye.data.Record rec = createRecord(info);
			if (rec != null) {
				rec.setOriginalData(info.getValue());
			}

			// Truncation is attempted only when the input string is longer than MAX_COLUMN_SIZE.
			if ((rec != null && str != null) && str.length() > MAX_COLUMN_SIZE) {
				updateRecordData(rec);
			}

			return rec;
		}

		return null;
	}

	/**
	 * Cuts String fields longer than MAX_COLUMN_SIZE and appends "..."; the rest are copied into
	 * new String objects, writing into the array getAllFields returns. Example: limit 10 and
	 * "abcdefghijkl" give "abcdefghij...".
	 */
	public void updateRecordData(zalmerio.eye.data.Record rec) {
		if (MAX_COLUMN_SIZE != -1 && rec != null && rec.getAllFields() != null) {
			Object[] fields = rec.getAllFields();
			String s;
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] != null && fields[i] instanceof String) {
					s = (String) fields[i];
					if (s.length() > MAX_COLUMN_SIZE) {
						fields[i] = new String(s.substring(0, MAX_COLUMN_SIZE) + "...");
					} else {
						fields[i] = new String(s);
					}

				}

			}
		}
	}

	/**
	 * Returns the current pattern's transformer only when it is usable for a query built from the
	 * mask flag and the source, so callers skip the pattern transform otherwise.
	 */
	protected DataPatternTransformer getDataPatternTransformer() {
		DataPatternTransformer transformer;

		if (getCurrentParser() != null) {
			transformer = getCurrentParser().getTransformer();

			if (transformer != null) {
				DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
				transformerQuery.setMaskData(isMaskData());
				transformerQuery.setSource(getSource());

				if (transformer.isUseable(transformerQuery)) {
					return transformer;
				}
			}
		}

		return null;
	}

	/**
	 * Appends cache keys; without a pattern the info is marked unsupported and the source's keys
	 * are not added.
	 */
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		buffer.append("lrb:").append("logRec").append(";");

		String zalmerioPattern = LogAdminHelper.getLogRecordBuilderPattern(this);
		if (zalmerioPattern != null && zalmerioPattern.length() > 0) {
			buffer.append("xppat:").append(zalmerioPattern).append(";");

			LinearDataSource ds = getLinearDataSource();
			if (ds != null) {
				ds.getLogInfoCache(logInfo, buffer);
			}

		} else {
			logInfo.setSupported(false);
		}
	}

	@Override
	public LinearRecordBuilder cloneFromInfoCache(LogManagerInfoCache infoCache) {
		// The data source is cloned from the same cache and installed through setDataSource so the
		// clone's handlers read from it.
		LogRecordBuilder result = (LogRecordBuilder) super.cloneFromInfoCache(infoCache);

		LinearDataSource ds = getLinearDataSource();
		if (result != null && ds != null) {
			LinearDataSource resultDs = ds.cloneFromInfoCache(infoCache);
			if (resultDs != null && resultDs instanceof LogDataSource) {
				result.setDataSource((LogDataSource) resultDs);
			}
		}
		return result;
	}

	/**
	 * Lets the source build headers from the current pattern parser; skipped when no source is
	 * set.
	 */
	protected void updateDsWithHeaderBuilder() {
		LinearDataSource ds = getLinearDataSource();
		if (ds != null) {
			ds.updateHeaderBuilder(multiPatternsParser);
		}
	}

	/**
	 * Progress of one forward build: start line snapshot, the text being grown, the last parsed
	 * snapshot, the look-ahead line, the pattern-level result and merged fields, and the flags
	 * that steer empty-line handling and resume.
	 */
	static class BuildRecordState {
		LogRecordInfo firstInfo;
		LogRecordInfo currInfo;
		LogRecordInfo prevInfo;
		LogRecordInfo lastInfo;
		LogRecordInfo result;
		SubPatternParser parser;
		Object[] patternData = null;
		int numberofLines;
		StringBuffer buffer = null;
		boolean shouldBeComplete = false;
		boolean inBuildReordLoop = false;
		/**
		 * Starts true so a record followed only by empty lines falls back to its start line.
		 */
		boolean isEmptyLines = true;
		boolean firstTimeToEmptyLines = true;
		boolean prevNeedsToTransform = false;

		/**
		 * clearBuild resets the per-sub-pattern line state; clear also drops the pattern-level
		 * merged fields and result.
		 */
		public void clear() {
			clearBuild();
			patternData = null;
			result = null;
		}

		public void clearBuild() {
			firstInfo = null;
			currInfo = null;
			prevInfo = null;
			lastInfo = null;
			parser = null;
			numberofLines = 0;
			shouldBeComplete = false;
			inBuildReordLoop = false;
			buffer = null;

			isEmptyLines = true;
			firstTimeToEmptyLines = true;
			prevNeedsToTransform = false;
		}

		public boolean shouldBeComplete() {
			return shouldBeComplete;
		}
	}

	/**
	 * Builds a query with merge indexing and the pattern ID when merge indexing is set, plus the
	 * client query info and line data; callers must first check getDataPatternTransformer() for
	 * null.
	 */
	protected void transformDataPattern(LogRecordInfo info) {
		DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
		if (getMergeIndexing() != null) {
			transformerQuery.setMergeIndexing(getMergeIndexing());

			PatternsParser parser = getCurrentParser();
			if (parser != null) {
				transformerQuery.setPatternId(parser.getID());
			}
		}
		
		transformerQuery.setClientQueryInfo(getClientQueryInfo());
		updateTransformerQueryFromLogRecordInfo(transformerQuery, info);
		
		info.setData(getDataPatternTransformer().transformDataPattern(info.getData(), info.getHeader(),
				transformerQuery));		

	}

	public ClientDataQueryInfo getClientQueryInfo() {
		return clientQueryInfo;
	}

	public void setClientQueryInfo(ClientDataQueryInfo clientQueryInfo) {
		this.clientQueryInfo = clientQueryInfo;
	}

	@Override
	public void updateFromDataQuery(DataQuery dataQuery) {
		super.updateFromDataQuery(dataQuery);
		if (dataQuery instanceof LinearDataQuery) {
			LinearDataQuery linearQuery = (LinearDataQuery) dataQuery;
			setClientQueryInfo(linearQuery.getClientQueryInfo());
		}
	}
}
