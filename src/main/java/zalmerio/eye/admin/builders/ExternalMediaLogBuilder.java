/*
 * Builds a log over files on an external media account. The constructor applies defaults taken
 * from configuration: a date-filter time gap and a file-rotation setting. createLogDataSource
 * turns each name expression into parsed outer file patterns, plus inner zip-entry patterns when a
 * pattern contains an inner path. If any pattern does, it builds a zip data source with a
 * secondary expression list aligned by index; otherwise it builds an
 * ExternalMediaMultiFilesDataSource. Once created, a data source is cached in result and
 * logDataSource and reused until resetLogDataSource clears it. Account and media are resolved
 * again from the address book when loading from a log browser manager.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.ExternalDataSourcesAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.ExternalMediaMultiFilesDataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.ext.ExternalAccount;

/**
 * the handler for external location log
 * 
 */
public class ExternalMediaLogBuilder extends SimpleLogBrowserBuilder {

    public static final String EXTERNAL_MEDIA_LOG_TYPE = "EXTERNAL_MEDIA_LOG_TYPE";
    /**
     * Read once at class load; falls back to 1 when the property is absent.
     */
    private static final int DEFAULT_TIME_GAP = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("media.external.default.time.range.days", 1);    
    /**
     * Read once at class load; falls back to 4 and is passed to setFileBehavior.
     */
    private static final int DEFAULT_FILE_ROTATION = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("media.external.default.file.rotation", 4);    
    protected Account account = null;
    protected Media media = null;
    /**
     * Cached source that createLogDataSource(ArrayList, ...) returns on later calls; only
     * resetLogDataSource clears it.
     */
    protected ExternalMediaMultiFilesDataSource result = null;

    public ExternalMediaLogBuilder() {
        setType(EXTERNAL_MEDIA_LOG_TYPE);
        updateDefaults();
    }

    /**
     * Keeps an existing configuration and date filter but always overwrites the filter's time gap.
     */
    private void updateDefaults() {
        if (fileFilterConfiguration == null) {
            fileFilterConfiguration = new FileFilterConfiguration();
        }
        DateFilter df = fileFilterConfiguration.getDateFilter();
        if (df == null) {
            df = new DateFilter();
        }
        df.setTimeGap(DEFAULT_TIME_GAP);
        fileFilterConfiguration.setDateFilter(df);
        
        setFileBehavior(DEFAULT_FILE_ROTATION);
    }

    // -----------------------------------------------------------
    // Methods implementing the log creation flow:
    // 1. createLogDataSource() to create the logDataSource
    // -----------------------------------------------------------
    protected LogDataSource createLogDataSource() throws Exception {
        // An existing source is refreshed through updateUsedDataSource and returned, with no
        // re-parsing of patterns.
        if (logDataSource != null) {
            updateUsedDataSource(logDataSource);
            return logDataSource;
        }
        boolean isZipFileDataSuorce = false;
        NameExpression exp = null;
        NameExpression secendoryExp = null;
        ArrayList _nameExprList = new ArrayList();
        ArrayList _secenderyExprList = new ArrayList();

        for (int indx = 0; indx < nameExprList.size(); indx++) {
            NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
            // One expression can hold several patterns; each is trimmed and handled separately.
            String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
            ArrayList parsedPatterns1 = new ArrayList();
            ArrayList parsedPatterns2 = new ArrayList();
            ArrayList zalmerioPatterns1 = new ArrayList();
            ArrayList zalmerioPatterns2 = new ArrayList();
            String filePattern = null;
            String innerFilePattern = null;
            DefaultZalmerioParser parser = null;

            for (int i = 0; i < logsPatternArr.length; i++) {
                String logPattern = logsPatternArr[i].trim();
                // The outer file part of each pattern is parsed into the first lists; an inner zip
                // path, when present, is parsed separately into the second lists.
                filePattern = InnerZipFile.getZipPathName(logPattern);
                parser = new DefaultZalmerioParser(filePattern);
                parser.parse();
                parsedPatterns1.add(parser.getHead().getPatternToEnd());
                zalmerioPatterns1.add(logPattern);

                // check if internal zip file inner directory exist
                innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);

                if (innerFilePattern != null) {
                    parser = new DefaultZalmerioParser(innerFilePattern);
                    parser.parse();
                    parsedPatterns2.add(parser.getHead().getPatternToEnd());
                    zalmerioPatterns2.add(logPattern);
                }

            }

            String directory = tmpExp.getDirectory();
            if (directory != null) {
                // Backslashes become forward slashes, so "C:\logs\app" becomes "C:/logs/app".
                directory = directory.replaceAll("\\\\", "/");
            }
            exp = new NameExpression(directory, parsedPatterns1, zalmerioPatterns1,
                    tmpExp.getLogDynamicType(), tmpExp.getLogDynamicTypeToDisplay());
            if (tmpExp.getZalmerioNamePatternsStr() != null) {
                exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
            }
            _nameExprList.add(exp);

            // The secondary list stays index-aligned with _nameExprList: if expressions 0 and 1
            // have no inner paths and 2 has one, the list becomes [null, null, exp2]. After the
            // first zip match, each later plain expression adds a null.
            if (zalmerioPatterns2.size() > 0) {
                isZipFileDataSuorce = true;
                secendoryExp = new NameExpression(directory, parsedPatterns2, zalmerioPatterns2);
                while (indx > _secenderyExprList.size()) {
                    for (int j = _secenderyExprList.size(); j < indx; j++) {
                        _secenderyExprList.add(null);
                    }
                }
                _secenderyExprList.add(secendoryExp);

            } else if (isZipFileDataSuorce) {
                _secenderyExprList.add(null);
            }

        }

        // One inner zip pattern in any expression switches the whole log to the zip data source.
        return isZipFileDataSuorce ? createZipLogDataSource(_nameExprList, _secenderyExprList, fileFilterConfiguration)
                : createLogDataSource(_nameExprList, fileFilterConfiguration);

    }

    /**
     * A cached result is reused after updateUsedDataSource. Otherwise the account must be an
     * ExternalAccount, or the cast throws ClassCastException, and update runs only when
     * isIgnoreDSUpdate is false.
     */
    protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration)
            throws Exception {
        if (result != null) {
            updateUsedDataSource(result);
            return result;
        }
        result = new ExternalMediaMultiFilesDataSource();
        result.setAccount((ExternalAccount) account);
        updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);
        result.setDataViewMode(1);
        
        if (!isIgnoreDSUpdate()) {
            result.update();
        }
        
        // Stored in both fields so that resetLogDataSource can clear it either way.
        logDataSource = result;
        return result;
    }

    /**
     * The external file data source factory is installed before super.updateBuilder runs, and
     * doFinished is called once the build returns.
     */
    public void updateBuilder() throws ZalmerioBuilderException {
        setDataSourceFactory(new SimpleDataSourceFactory(
                "zalmerio.eye.data.log.files.ExternalMediaFileDataSource"));
        super.updateBuilder();
        doFinished();
    }

    public void updateFromLogBrowserManager() {
        if (logBrowser != null) {
            super.updateFromLogBrowserManager();
            // The account is looked up again by id in the address book and its media resolved from
            // it; without an account, both stay unchanged.
            Account lbmAcc = ExternalDataSourcesAdminHelper.getAccount(logBrowser);
            if (lbmAcc != null) {                
                Account acc = AddressBook.getInstance().getAccountById(lbmAcc.getId());
                setAccount(acc);
                Media med = MediaManager.newInstace().getMediaByAccount(acc);
                setMedia(med);
            }
        }
    }
    
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }
    
    public Account getBuilderAccount() {
        return account;
    }

    public void setBuilderAccount(Account acc) {
       setAccount(acc);
    }
    
    /**
     * With logDataSource set, cleanup is left to super and result is only nulled; otherwise result
     * is disposed directly, with any error ignored. Either way the next call builds a new source.
     */
    public void resetLogDataSource() {
        if (logDataSource != null) {
            super.resetLogDataSource();
            result = null;
        } else if (result != null) {
            try {
                result.dispose();
            } catch (Throwable t) {}
            result = null;
        }
    }
}
