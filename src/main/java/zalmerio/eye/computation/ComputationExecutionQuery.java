/*
 * Identifies one stored set of computation executions by computation type, object type, object id,
 * optional group and aggregation type. getKey gives the key the maintenance code uses to cache
 * infos, and clone gives the per-aggregation copies it builds. group and readOnly are not part of
 * the key.
 */
package zalmerio.eye.computation;

import org.apache.log4j.Logger;

public class ComputationExecutionQuery
  implements Cloneable
{
  protected int computationType;
  protected String objectType;
  protected String objectId;
  protected String group;
  protected String aggType;
  protected boolean readOnly = false;

  protected static final Logger log = Logger.getLogger(ComputationExecutionQuery.class);

  /**
   * group is not a constructor argument and stays null until setGroup is called.
   */
  public ComputationExecutionQuery(int computationType, String objectType, String objectId, String aggType)
  {
    this.computationType = computationType;
    this.objectType = objectType;
    this.objectId = objectId;
    this.aggType = aggType;
  }

  /**
   * Makes a shallow field copy; on failure it logs and returns null.
   */
  @Override
  public Object clone() {
    ComputationExecutionQuery query = null;
    try {
      query = (ComputationExecutionQuery)super.clone();
    } catch (CloneNotSupportedException e) {
      log.error("Failed to clone ComputationExecutionQuery", e);
    }
    return query;
  }

  /**
   * For example, computation type 1, Host, localhost and a null aggType give
   * 1*;*Host*;*localhost*;*, so queries that differ only in group share a key.
   */
  public String getKey() {
    String sep = "*;*";
    String agg = getAggType();
    if (agg == null) {
      agg = "";
    }
    return this.computationType + sep + this.objectType + sep + this.objectId + sep + agg;
  }

  public int getComputationType() {
    return this.computationType;
  }

  public void setComputationType(int computationType) {
    this.computationType = computationType;
  }

  public String getObjectType() {
    return this.objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getObjectId() {
    return this.objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public String getGroup() {
    return this.group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getAggType() {
    return this.aggType;
  }

  public void setAggType(String aggType) {
    this.aggType = aggType;
  }

  public boolean isReadOnly() {
    return this.readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
}
