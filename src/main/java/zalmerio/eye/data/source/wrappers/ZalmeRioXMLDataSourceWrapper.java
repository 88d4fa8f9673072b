/*
 * Unwraps an XMLElementDataSource so the inherited multi-file logic works on the log source held
 * inside it. getDataSource returns that inner source, so getMultiFilesDataSource and everything
 * built on it see the inner source, and any other wrapped type gives null. getLastFileDs repeats
 * the base lookup of the last file on the inner source.
 */
package zalmerio.eye.data.source.wrappers;

import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.xml.XMLElementDataSource;

public class ZalmeRioXMLDataSourceWrapper extends ZalmeRioMultiFilesDataSourceWrapper {

  public LinearDataSource getDataSource() {
    if (lds == null)
      return null;
    if (this.lds instanceof XMLElementDataSource) {
      XMLElementDataSource xmlDs = (XMLElementDataSource)this.lds;
      return xmlDs.getDataSource();
    }
    return null;
  }
  protected FileDataSource getLastFileDs() {
    if (lds == null)
      return null;
    if (this.lds instanceof XMLElementDataSource) {
      XMLElementDataSource xmlDs = (XMLElementDataSource) this.lds;
      LogDataSource lds = xmlDs.getDataSource();
      MultiFilesDataSource mfds;
      if (lds instanceof MultiFilesDataSource && (mfds = (MultiFilesDataSource) lds) != null) {
        LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
        if (lmdsm != null) {
          // As in the base class, the last file sits at index count-1 of the inner source's
          // manager.
          return (FileDataSource) lmdsm.getDataSourceAt(lmdsm.getDataSourceCount() - 1);
        }
      }
      return null;
    }
    return null;
  }

}
