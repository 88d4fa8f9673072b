/*
 * Builds the log data source for logs read over SSH, either by handing off to the FTP builder when
 * files are to be downloaded or by creating an SSH multi-file data source directly.
 * createLogDataSource() turns each configured name expression into a primary expression of parsed
 * file patterns. When patterns name entries inside zip files, it also builds an index-aligned
 * secondary expression, and any such pattern switches the whole build to the zip data source. The
 * built source is kept in both result and logDataSource and returned again until
 * resetLogDataSource() clears them. setDownloadFiles() should be called before updateBuilder(),
 * which picks the data source factory from that flag.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaZipMultiFilesDataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.site.UserContext;

public class SshSimpleBuilder extends FTPSimpleBuilder {
  public static final String SSH_LOG_TYPE = "SSH_LOG_TYPE";
  /**
   * Holds the SSH data source built here, plain or zip; createLogDataSource(list, config) reuses
   * it, and resetLogDataSource() disposes it when logDataSource was never set.
   */
  SshMediaMultiFilesDataSource result = null;

  /**
   * When true, building and factory choice go through the FTP superclass instead of the SSH media
   * sources.
   */
  protected boolean downloadFiles = false;

  public SshSimpleBuilder() {
    super();
    setType(SSH_LOG_TYPE);
  }

  protected LogDataSource createLogDataSource() throws Exception {
    if(downloadFiles) {
      return super.createLogDataSource();
    } else {
      // Without downloading, an already built source is refreshed through updateUsedDataSource()
      // and returned instead of being rebuilt.
      if(logDataSource != null) {
        updateUsedDataSource(logDataSource);
        return logDataSource;
      }
    }

    boolean isZipFileDataSuorce = false;

    NameExpression exp = null;
    NameExpression secendoryExp = null;
    ArrayList _nameExprList = new ArrayList();
    ArrayList _secenderyExprList = new ArrayList();

    for(int indx = 0; indx < nameExprList.size(); indx++) {
      NameExpression tmpExp = (NameExpression)nameExprList.get(indx);
      String logsPatternArr[] = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());

      ArrayList l1 = new ArrayList();
      ArrayList l2 = new ArrayList();
      ArrayList zalmerioPatterns1 = new ArrayList();
      ArrayList zalmerioPatterns2 = new ArrayList();

      String filePattern = null;
      String innerFilePattern = null;
      DefaultZalmerioParser parser = null;
      for(int i = 0; i < logsPatternArr.length; i++) {
        String logPattern = logsPatternArr[i].trim();
        // A pattern may name a zip file plus an entry inside it; the zip path part is parsed into
        // l1 and, if present, the inner entry part into l2, while the raw pattern is kept in the
        // matching list.
        filePattern = InnerZipFile.getZipPathName(logPattern);
        parser = new DefaultZalmerioParser(filePattern);
        parser.parse();
        l1.add(parser.getHead().getPatternToEnd());
        zalmerioPatterns1.add(logPattern);
        innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
        if(innerFilePattern != null) {
          parser = new DefaultZalmerioParser(innerFilePattern);
          parser.parse();
          l2.add(parser.getHead().getPatternToEnd());
          zalmerioPatterns2.add(logPattern);
        }
      }

      String sshDirectory = tmpExp.getDirectory();
      if(sshDirectory != null) {
        // Backslashes become forward slashes for the remote path, e.g. var\log becomes var/log.
        sshDirectory = sshDirectory.replaceAll("\\\\", "/");
      }
      exp = new NameExpression(sshDirectory, l1, zalmerioPatterns1, tmpExp.getLogDynamicType(),
          tmpExp.getLogDynamicTypeToDisplay());

      if(tmpExp.getZalmerioNamePatternsStr() != null) {
        exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
      }

      _nameExprList.add(exp);
      // The secondary list stays index-aligned with _nameExprList: if entries 0 and 1 have no
      // inner patterns and entry 2 does, two nulls are padded before entry 2's expression, and any
      // later entry without inner patterns appends null.
      if(zalmerioPatterns2.size() > 0) {
        isZipFileDataSuorce = true;
        secendoryExp = new NameExpression(sshDirectory, l2, zalmerioPatterns2);

        while(indx > _secenderyExprList.size()) {
          for(int j = _secenderyExprList.size(); j < indx; j++) {
            _secenderyExprList.add(null);
          }
        }
        _secenderyExprList.add(secendoryExp);
      } else {
        if(isZipFileDataSuorce) {
          _secenderyExprList.add(null);
        }
      }

    }

    // A single zip pattern in any entry routes every entry to the zip data source.
    return isZipFileDataSuorce ? createZipLogDataSource(_nameExprList, _secenderyExprList,
                                                                       fileFilterConfiguration) : 
        createLogDataSource(_nameExprList, fileFilterConfiguration);

  }

  protected LogDataSource createLogDataSource(ArrayList nameExpList,
                                              FileFilterConfiguration fileFilterConfiguration) throws Exception {
    if(downloadFiles) {
      return super.createLogDataSource(nameExpList, fileFilterConfiguration);
    } else {
      if(result != null) {
        updateUsedDataSource(result);
        return result;
      }
    }

    result = new SshMediaMultiFilesDataSource();
    result.setAccount(account);

    updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);

    result.setDataViewMode(1);
    if(!isIgnoreDSUpdate()) {
      result.update();
    }
    logDataSource = result;
    return result;
  }

  protected LogDataSource createZipLogDataSource(ArrayList nameExpList, ArrayList seconderyExpList,
                                                 FileFilterConfiguration fileFilterConfiguration) throws Exception {
    // Unlike the plain variant, this reuses logDataSource even when downloadFiles is true.
    if(logDataSource != null) {
      updateUsedDataSource(logDataSource);
      return logDataSource;
    }
    // Stored in the result field as well, so the cast below is needed to reach the zip-specific
    // setter; secondary locations are set before update() runs.
    result = new SshMediaZipMultiFilesDataSource();
    result.setAccount(account);
    updateMultiFilesDataSource(result, nameExpList, fileFilterConfiguration);

    result.setDataViewMode(1);

    ( (SshMediaZipMultiFilesDataSource)result).updateSeconderyLocationsInfoList(seconderyExpList);

    if(!isIgnoreDSUpdate()) {
      result.update();
    }
    logDataSource = result;
    return result;
  }

  /**
   * The factory follows downloadFiles: none when downloading, otherwise one naming the SSH media
   * file data source class; doFinished() runs only after the superclass update returns without an
   * exception.
   */
  public void updateBuilder() throws ZalmerioBuilderException {
    if(downloadFiles) {
      setDataSourceFactory(null);
    } else {
      setDataSourceFactory(new SimpleDataSourceFactory("zalmerio.eye.data.log.files.SshMediaFileDataSource"));
    }

    super.updateBuilder();
    doFinished();
  }

  public void setDownloadFiles(boolean isDownloadFiles) {
    this.downloadFiles = isDownloadFiles;
  }

  public boolean isDownloadFiles() {
    return downloadFiles;
  }

  public void saveLogBrowserHandle(LogBrowsingManager lbromang, zalmerio.eye.Module module,
                                   UserContext userContext) throws Exception {
    // Only interval data sources are saved as a browser handle; for any other source this does
    // nothing.
    if(logDataSource instanceof IntervalDataSource) {
      super.saveLogBrowserHandle(lbromang, module, userContext);
    }
  }

  protected SaveBuilderResponse saveLog() throws Exception {
    if(account == null) {
      throw new ZalmerioBuilderException("Cannot save log without account");
    }
    return super.saveLog();
  }

  public void updateFromLogBrowserManager() {
    if(logBrowser != null) {
      super.updateFromLogBrowserManager();
      Account acc = SshAdminHelper.getAccount(logBrowser);
      if(acc != null) {
        // The stored account is looked up again by id in the address book, so the builder holds
        // that instance, and its media is resolved from it.
        acc = AddressBook.getInstance().getAccountById(acc.getId());
        setAccount(acc);
        Media med = MediaManager.newInstace().getMediaByAccount(acc);
        setMedia(med);
      }
      setSourceLocationList(LogAdminHelper.getLogLocations(logBrowser));
    }
  }

  public void resetLogDataSource() {
    // When logDataSource exists the superclass reset handles it and result is only dropped; a
    // result built but never published is disposed here, and any error from dispose is ignored.
    if(logDataSource != null) {
      super.resetLogDataSource();
      result = null;
    } else if(result != null) {
      try {
        result.dispose();
      } catch(Throwable e) {}
      result = null;
    }
  }

}
