/*
 * Builds an online database log source and the record patterns for it. createLogDataSource sets up
 * an OnlineDBDataSource from the builder's account, media, query, row limit, ordering and
 * uniqueness settings. It keeps that source in logDataSource and copies its result-set metadata
 * into metaData. Record patterns come from one of two places: BuildColumnsPattern joins
 * columnsPattern, or createDefaultZalmerioPattern reads column types from the query's metadata.
 * buildOnlineDBPatternsParser turns converter heads into one parser per head.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

public class OnlineDBSimpleLogBuilder extends DBSimpleLogBuilder {
	public static final String ONLINE_DB_LOG_TYPE = "ONLINE_DB_LOG_TYPE";
	public static final String ONLINE_DB_CACHE_LOG_TYPE = "ONLINE_DB_CACHE_LOG_TYPE";

	public OnlineDBSimpleLogBuilder() {
		setType(ONLINE_DB_LOG_TYPE);
	}

	@Override
	protected boolean isDefaultPattern() {
		return false;
	}

	@Override
	public String getType() {
		// maxRows of -1 selects the plain online type, any other value the cached one
		return getMaxRows() == -1 ? ONLINE_DB_LOG_TYPE : ONLINE_DB_CACHE_LOG_TYPE;
	}

	@Override
	protected LogDataSource createLogDataSource() throws Exception {
		// Once a source exists, every later call returns that same instance after passing it
		// through updateUsedDataSource; only the first call builds one.
		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		// The two-argument overload reads neither argument, so passing nulls here changes nothing.
		return createLogDataSource(null, null);
	}

	@Override
	protected LogDataSource createLogDataSource(ArrayList expList, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		OnlineDBDataSource ds = new OnlineDBDataSource();
		ds.setDataViewMode(1);
		ds.setDbAcc(account);
		ds.setDbMedia(media);
		ds.setSql(query);
		ds.setSequenceIndexes(getSeqColumns());
		ds.setMaxRows(maxRows);
		ds.setQueryForward(isQueryForward);
		ds.setUnique(isUnique);
		ds.setAddDataBaseOID(addDataBaseOID);
		
		// update runs only for a real query; a null or empty query, or the placeholder text shown
		// before a table is chosen, skips it, and the metadata read below then comes from a source
		// that was never updated.
		if (query != null && query.length() > 0 && !query.equals("SELECT * FROM --- Select database table ---")) {
			ds.update();
		}
		
		ds.setDataFilterQuery(dataFilterQuery);
		ds.setTransformDataToString(true);
		metaData = ds.getZalmerioResultSetMetaData();
		// Storing the source here is what lets the no-argument createLogDataSource return it on
		// later calls.
		logDataSource = ds;
		return ds;
	}

	protected void updateGlobalTrasformers(OnlineDBRecordBuilder builder) {
		getGlobalTransformer();
	}

	protected void updateRecordTrasformers(OnlineDBRecordBuilder builder, ZalmerioConverter[] heads) {
		getRecordTransformer(heads);
	}

	@Override
	public String BuildColumnsPattern() {
		// With no columns the shared ZALMERIO_PATTERN is left as it was.
		if (columnsPattern == null) {
			return "";
		}
		// Every column, the last included, is followed by the delimiter; for example
		// columnsPattern {"{string}","{int}"} gives "{string}(-DELIM-){int}(-DELIM-)".
		String zalmerioPattern = "";
		for (int i = 0; i < columnsPattern.length; i++) {
			zalmerioPattern = zalmerioPattern + columnsPattern[i];
			zalmerioPattern = zalmerioPattern + "(-DELIM-)";
		}

		if (zalmerioPattern == null || zalmerioPattern.equals("")) {
			zalmerioPattern = "";
		}

		// The result is written to the shared ZALMERIO_PATTERN field as well as returned.
		ZALMERIO_PATTERN = zalmerioPattern;
		return zalmerioPattern;
	}

	/**
	 * Builds one parser per head, with IDs "pattern_0", "pattern_1" and so on; each head is split
	 * at end-of-line into sub-patterns, and any sub-pattern that yields a null parser is dropped.
	 * An empty heads array gives an empty result.
	 */
	protected PatternsParser[] buildOnlineDBPatternsParser(ZalmerioConverter[] heads) throws Exception {
		PatternsParser[] parsers = new PatternsParser[heads.length];
		for (int i = 0; i < parsers.length; i++) {
			parsers[i] = new PatternsParser();
			parsers[i].setZalmerioPattern(heads[i].getZalmerioPatternToEnd());
			parsers[i].setID("pattern_" + i);
			ZalmerioConverter[] subPatterns = ConvertersHelper.splitConvertersByEOL(heads[i]);
			List<SubPatternParser> list = new ArrayList<>();

			for (int j = 0; j < subPatterns.length; j++) {
				SubPatternParser subParser = buildSubPatternParser(subPatterns[j]);

				if (subParser != null) {
					list.add(subParser);
				}

			}
			parsers[i].setSubPatterns(list.toArray(new SubPatternParser[list.size()]));
			updateTransformers(parsers[i], heads[i]);
		}

		return parsers;
	}

	@Override
	public String createDefaultZalmerioPattern(zalmerio.eye.media.db.DBMedia dbMedia, String query) {
		String defaultPattern = "";
		// "{string}" is the fallback returned for an initialize query, null media, null metadata
		// or any exception while reading columns.
		if (isInitializeQuery()) {
			return "{string}";
		}

		boolean doConnect = false;

		if (dbMedia == null) {
			return "{string}";
		}

		// The method connects only when the media is not yet connected, and doConnect records
		// that, so the finally block closes only a connection opened here and leaves an existing
		// one open.
		if (!dbMedia.isConnected()) {
			DBAccount dbAccount = account;
			doConnect = dbMedia.connect(dbAccount);

			if (doConnect) {
				dbMedia.setIsDuringAdministration(true);
			}

		}

		try {
			metaData = dbMedia.getZalmerioMetaData(query);

			if (metaData == null) {
				return "{string}";
			}

			int numOfCols = metaData.getColumnCount();

			// With two columns and start/end delimiters on, the result is "@XPLG@" + type0 + "*;*"
			// + type1 + "@XPLG@"; with delimiters off it is type0 + "*;*" + type1.
			for (int index = 0; index < numOfCols; index++) {
				int type = metaData.getColumnType(index);
				String name = metaData.getColumnName(index).trim();

				if (index == 0 && isAddStartEndDelims()) {
					defaultPattern += "@XPLG@";
				}

				defaultPattern += getZalmerioType(type, name);

				if (index == (numOfCols - 1)) {
					if (isAddStartEndDelims()) {
						defaultPattern += "@XPLG@";
					}

				} else {
					defaultPattern += "*;*";
				}
			}

		} catch (Exception e) {
			log.error("Unable to create default zalmerio pattern", e);
			return "{string}";
		} finally {
			if (doConnect) {
				dbMedia.close();
			}
		}

		return defaultPattern;
	}

}
