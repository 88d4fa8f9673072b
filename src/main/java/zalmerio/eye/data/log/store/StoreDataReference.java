/*
 * Base reference for stored data, holding a numeric uid and the data version it was made under.
 * The version defaults to 1, the same value key parsing assumes when a key carries no version.
 */
package zalmerio.eye.data.log.store;

import zalmerio.eye.data.source.DataReference;

public class StoreDataReference extends DataReference {
  private static final long serialVersionUID = 6519885117186823572L;

  protected long uid;
  protected int lbmDataVersion = 1;

  public long getUid() {
    return uid;
  }

  public void setUid(long uid) {
    this.uid = uid;
  }

  public int getLbmDataVersion() {
    return lbmDataVersion;
  }

  public void setLbmDataVersion(int lbmDataVersion) {
    this.lbmDataVersion = lbmDataVersion;
  }
}
