/*
 * Builds file-based log data sources from the inherited name expressions. createLogDataSource
 * turns each expression's pattern string into parsed patterns and detects zip paths that carry an
 * inner file pattern. It then creates either a ZipMultiFilesDataSource with a parallel list of
 * inner-file expressions or a plain MultiFilesDataSource. Both share updateMultiFilesDataSource
 * for encoding, line counting, factory, dynamic-file and sort settings. Once logDataSource is set
 * it is reused, and is refreshed only when the line-number setting differs.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.ArrayList;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;

public class DefaultDSCollectionAdapterBuilder extends
		DSCollectionAdapterBuilder {

	public DefaultDSCollectionAdapterBuilder() {
	}

	public DefaultDSCollectionAdapterBuilder(CollectionAdapter ca) {
		super(ca);
	}
	
	
	protected LogDataSource createLogDataSource() throws Exception {
		boolean isZipFileDataSuorce = false;
		NameExpression exp = null;
		NameExpression secendoryExp = null;
		ArrayList _nameExprList = new ArrayList();
		ArrayList _secenderyExprList = new ArrayList();

		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		for (int indx = 0; indx < nameExprList.size(); indx++) {
			NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
			String[] logsPatternArr = splitLogsPattern(tmpExp
					.getZalmerioNamePatternsStr());
			ArrayList l = new ArrayList();
			ArrayList zalmerioPatterns = new ArrayList();
			String filePattern = null;
			String innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			// Each pattern is split into the zip path and the inner-file part, and only the zip
			// path is parsed. The loop stops at the first pattern with an inner part, so later
			// patterns of the same expression are dropped.
			for (int i = 0; i < logsPatternArr.length; i++) {
				String logPattern = logsPatternArr[i].trim();
				filePattern = InnerZipFile.getZipPathName(logPattern);
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(logPattern);
				if (innerFilePattern != null) {
					break;
				}
			}
			// The rebuilt expression keeps the directory and dynamic-type settings of the
			// original, with parsed patterns in l and raw patterns in zalmerioPatterns.
			exp = new NameExpression(tmpExp.getDirectory(), l, zalmerioPatterns,
					tmpExp.getLogDynamicType(), tmpExp
							.getLogDynamicTypeToDisplay());

			if (tmpExp.getZalmerioNamePatternsStr() != null) {
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			// A zip password without an explicit inner pattern still forces zip handling, with
			// "{string}" as the inner pattern.
			if (getZipPassword() != null && getZipPassword().length() > 0
					&& innerFilePattern == null) {
				innerFilePattern = "{string}";
			}

			if (innerFilePattern != null) {
				isZipFileDataSuorce = true;
				l = new ArrayList();
				zalmerioPatterns = new ArrayList();
				parser = new DefaultZalmerioParser(innerFilePattern);
				parser.parse();
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(innerFilePattern);
				secendoryExp = new NameExpression(tmpExp.getDirectory(), l,
						zalmerioPatterns, tmpExp.getLogDynamicType());
				// pad the secondary list so it stays aligned with the name expressions
				while (indx > _secenderyExprList.size()) {
					// Example: when the first inner pattern is at indx 2 and the list is empty,
					// two nulls are added, placing the secondary expression at index 2.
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

		// A single zip expression switches the whole source to the zip type.
		logDataSource = (isZipFileDataSuorce ? createZipLogDataSource(
				_nameExprList, _secenderyExprList, fileFilterConfiguration)
				: createLogDataSource(_nameExprList, fileFilterConfiguration));
		// Only multi-file sources receive the authentication account.
		if (logDataSource != null
				&& logDataSource instanceof MultiFilesDataSource) {
			((MultiFilesDataSource) logDataSource)
					.setAuthAcc(authenticationAccount);
		}

		return logDataSource;
	}

	protected LogDataSource createZipLogDataSource(ArrayList nameExpArr,
			ArrayList seconderyExpArr) throws Exception {
		return createZipLogDataSource(nameExpArr, seconderyExpArr, null);
	}

	protected LogDataSource createZipLogDataSource(ArrayList nameExpArr,
			ArrayList seconderyExpList,
			FileFilterConfiguration fileFilterConfiguration) throws Exception {

		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}

		ZipMultiFilesDataSource result = new ZipMultiFilesDataSource();

		updateMultiFilesDataSource(result, nameExpArr, fileFilterConfiguration);

		result.setDataViewMode(1);
		result.updateSeconderyLocationsInfoList(seconderyExpList);
		result.setZipPassword(getZipPassword());
		result.update();
		return result;
	}

	protected void updateMultiFilesDataSource(MultiFilesDataSource ds,
			ArrayList expArr) throws Exception {
		updateMultiFilesDataSource(ds, expArr, null);
	}

	protected void updateMultiFilesDataSource(MultiFilesDataSource ds,
			ArrayList expArr, FileFilterConfiguration fileFilterConfiguration)
			throws Exception {
		// A null filter leaves the data source's own filter configuration in place.
		if (fileFilterConfiguration != null) {
			ds.setFileFilterConfiguration(fileFilterConfiguration);
		}
		ds.updateLocationsInfoList(expArr);
		ds.setEncoding(charset);
		ds.setUpdateLines(isUpdateLinesNumber());
		ds.setDataSourceFactory(dsFactory);
		ds.setDynamicFile(isDynamicFiles());
		ds.setSortByLastUpdate(isSortByLastUpdate());
	}

	protected LogDataSource createLogDataSource(ArrayList nameExpArr)
			throws Exception {
		return createLogDataSource(nameExpArr, null);
	}

	protected LogDataSource createLogDataSource(ArrayList nameExpArr,
			FileFilterConfiguration fileFilterConfiguration) throws Exception {
		if (logDataSource != null) {
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}

		MultiFilesDataSource result = new MultiFilesDataSource();
		result.setDataViewMode(1);
		updateMultiFilesDataSource(result, nameExpArr, fileFilterConfiguration);
		result.setDataViewMode(1);
		result.update();
		return result;
	}

	/**
	 * Setting a source here makes each create method reuse it instead of building one.
	 */
	public void setLogDataSource(LogDataSource _logDataSource) {
		this.logDataSource = _logDataSource;
	}

	/**
	 * Calls update() only when setUsedDataSource changed a setting, so reusing an unchanged source
	 * costs no refresh.
	 */
	protected void updateUsedDataSource(LogDataSource ds) throws Exception {
		if (setUsedDataSource(ds)) {
			ds.update();
		}
	}

	protected boolean setUsedDataSource(LogDataSource ds) throws Exception {
		// Sources that are not a MultiFilesDataSource are left as they are.
		if (ds == null || !(ds instanceof MultiFilesDataSource))
			return false;
		return setUsedDataSource((MultiFilesDataSource) ds);
	}

	protected boolean setUsedDataSource(MultiFilesDataSource ds)
			throws Exception {
		// Only the line-number flag is synced; other builder settings changed after creation are
		// not applied to the reused source.
		if (ds.isUpdateLines() != isUpdateLinesNumber()) {
			ds.setUpdateLines(isUpdateLinesNumber());
			return true;
		}
		return false;
	}

}
