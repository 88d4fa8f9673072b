/*
 * Validates a list of edited patterns, joins the valid ones into one record pattern, and hands off
 * to a pattern view executer to render the result. executeProcess takes the patterns from the
 * updater and parses and checks each one. If any check fails, it returns the patterns with their
 * errors. Otherwise it writes the newline-joined pattern into the log's builder and string builder
 * before delegating. init must run before executeProcess because it creates the view executer, and
 * setVerifyUnfitPattern must be called before init for its value to reach that executer.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.addata.executers.AddLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.AddLogModel;
import zalmerio.middleware.bl.manager.addata.pojo.enums.PatternErrorType;

/**
 * Updates existing or adds new custom zalmerio patterns and returns the
 * resulting patterns view.
 */
public class PatternUpdateLogDataBEExecuter extends AddLogDataBEExecuter {

	/**
	 * Created in init. executeProcess delegates to it on every path except the syntax-error
	 * return, so init must have run first.
	 */
	protected PatternViewLogDataBEExecuter viewExecuter = null;
	/**
	 * Source of the submitted patterns. When it is null, executeProcess skips validation and only
	 * renders the current view.
	 */
	protected PatternsViewUpdater updater = null;
	/**
	 * Copied into the view executer only in init, so changing it afterwards has no effect on that
	 * executer.
	 */
	protected boolean verifyUnfitPattern = false;

	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {
		if (this.updater != null && logModel.getBuilder() != null) {
			logModel.setPatternChanged(true);
			AddLogPatternHandler handler = new AddLogPatternHandler();
			StringBuilder builder = new StringBuilder();
			List<PatternFieldsView> patterns = this.updater.getPatterns();
			boolean hasError = false;
			// A null list is an error, while an empty list is valid and falls back to the
			// catch-all {string} pattern.
			if (patterns == null) {
				throw new MiddlewareMissingArgumentException("No patterns was defined");
			} else {
				logModel.setNoPatternsMode(false);
			}
			if (!patterns.isEmpty()) {
				boolean hasPatterns = false;
				for (int i = 0; i < patterns.size(); i++) {
					PatternFieldsView pat = patterns.get(i);
					String zalmerioPattern = pat.getZalmerioPattern();
					// Entries with neither text nor fields are skipped before their old error is
					// cleared, and they add nothing to the joined pattern.
					if (zalmerioPattern == null && pat.getFields() == null) {
						continue;
					}
					pat.clearError();
					try {
						if (zalmerioPattern == null && pat.getFields() != null) {
							// An entry given only as fields is turned into pattern text here, so
							// the checks below treat both forms the same.
							zalmerioPattern = handler.getZalmeRioPatternForConverters(pat.getFields());
						}
						if (zalmerioPattern != null && zalmerioPattern.length() > 0) {
							hasPatterns = true;
							// Parsing runs before the append, so a pattern that throws is not
							// added to the joined text. The loop still moves on to the next entry,
							// so every entry's error is collected in one pass.
							DefaultZalmerioParser parser = new DefaultZalmerioParser(zalmerioPattern);
							parser.parse();
							// Entries are joined by newlines; for example, patterns A and B give
							// A, a newline, then B.
							if (builder.length() > 0) {
								builder.append("\n");
							}
							builder.append(zalmerioPattern);

							if (parser.getHead() != null) {
								String patterntoEnd = parser.getHead().getPatternToEnd();
								if (patterntoEnd != null && patterntoEnd.length() > 0) {
									// constructing the parser validates the sub pattern
									new SubPatternParser(patterntoEnd);
								}
								List<MaskColumn> columns = ConvertersHelper.getZalmerioMaskColumns(parser.getHead());
								// reject duplicate column names (case-insensitive)
								Set<String> columnNames = new HashSet<>();
								if (columns != null) {
									for (MaskColumn col : columns) {
										col.verify();
										if (!columnNames.add(col.getName().toLowerCase())) {
											throw new ZalmerioParserException("Duplicate column name detected: " + col.getName());
										}
									}
								}
								// Any exception while building the transformer is caught below and
								// recorded on this entry like any other check failure.
								ConvertersHelper.getDataTransformer(parser.getHead());
							}
						} else {
							if (i == 0) {
								hasPatterns = false;
							}
						}
					} catch (ZalmerioParserException e) {
						log.info("Failed to parse pattern " + zalmerioPattern, e);
						// The parser's own error text is preferred over the exception message. The
						// character span is stored only when the start index is zero or more.
						String message = e.getError() == null ? e.getMessage() : e.getError();
						if (message != null) {
							pat.setError(message, PatternErrorType.Syntax);
							if (e.getStartErrorIndex() >= 0) {
								pat.setErrorIndexStart(e.getStartErrorIndex());
								pat.setErrorIndexEnd(e.getEndErrorIndex());
							}
						}
						hasError = true;
					} catch (Throwable e) {
						log.info("Failed to parse pattern " + zalmerioPattern, e);
						String message = e.getMessage();
						if (message != null) {
							pat.setError(message, PatternErrorType.Syntax);
						}
						hasError = true;
					}
				}
				// When no entry gave non-empty text, for instance because every entry was skipped,
				// the catch-all pattern is used and no-patterns mode keeps it out of the listed
				// patterns.
				if (!hasPatterns) {
					builder.append("{string}");
					logModel.setNoPatternsMode(true);
				}
			} else {
				builder.append("{string}");
				logModel.setNoPatternsMode(true);
			}

			// syntax errors: return the patterns with their errors
			if (hasError) {
				// The submitted list is returned as is, with errors set on its entries, and
				// neither builder receives the new pattern.
				AddLogPatternView result = new AddLogPatternView();
				PatternsView patternsView = new PatternsView();
				result.setPatternsView(patternsView);
				patternsView.setPatterns(patterns);
				return result;
			}

			// Both builders get the same joined pattern and are rebuilt: the log's own builder so
			// that its log (read again for the view, the preview and the save) holds it, the string
			// builder because init turns off rebuilding in the view executer.
			logModel.getBuilder().setRecordPattern(builder.toString());
			logModel.getBuilder().updateBuilder();
			if (logModel.getStringBuilder() != null) {
				logModel.getStringBuilder().setRecordPattern(builder.toString());
				logModel.getStringBuilder().updateBuilder();
			}
		}
		// Also reached when the updater or the log builder is null; in that case the current view
		// is rendered without changes.
		return this.viewExecuter.executeProcess(logModel);
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		this.viewExecuter = new PatternViewLogDataBEExecuter();
		this.viewExecuter.init(request);
		this.viewExecuter.setShowPatternsSection(true);
		this.viewExecuter.setUpdateBuilder(false);
		// Setting the patterns section turned the view executer's full view off, so only the
		// patterns section is rendered, without events or suggestions.
		this.viewExecuter.setVerifyUnfitPattern(this.verifyUnfitPattern);
	}

	@Override
	public AuditMessage getAuditMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("Update pattern: ");
		// Expects the updater to be set. The text of each entry is joined with commas after the
		// fixed prefix.
		List<PatternFieldsView> patterns = this.updater.getPatterns();
		if (patterns != null && !patterns.isEmpty()) {
			sb.append(patterns.stream().map(PatternFieldsView::getZalmerioPattern).collect(Collectors.joining(",")));
		}
		return new AuditMessage(sb.toString(), AuditActionType.CHANGE, AuditActionContext.ADD_DATA);
	}

	public PatternsViewUpdater getUpdater() {
		return updater;
	}

	public void setUpdater(PatternsViewUpdater updater) {
		this.updater = updater;
	}

	public boolean isVerifyUnfitPattern() {
		return verifyUnfitPattern;
	}

	public void setVerifyUnfitPattern(boolean verifyUnfitPattern) {
		this.verifyUnfitPattern = verifyUnfitPattern;
	}
}
