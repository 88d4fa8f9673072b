/*
 * Builds a verifier for a single log. On top of the shared log settings it carries the log id,
 * monitor type and filter id, and it syncs them with a LogVerifier after the parent class has
 * synced its own fields. Its getLogBasedVerifier override narrows the parent's lookup, so the
 * inherited sync steps and getVerifier act only when the held verifier is a LogVerifier. The data
 * references and the log browsing manager live only on the builder, and neither sync method copies
 * them.
 */
package zalmerio.eye.verifiers.admin;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.verifiers.LogBasedVerifier;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.Verifier;

public class LogVerifierBuilder extends LogBasedVerifierBuilder
{
  protected String logId = "";
  /**
   * This monitor type is the default until updateFromVerifier reads the verifier's own value.
   */
  protected String logMonitorType = "rules";
  protected String logFilterId = "";

  protected String dataRef = "";
  protected String prevDataRef = "";
  protected LogBrowsingManager lbm = null;

  @Override protected void createEmptyBuilder()
  {
    // Assigns the field directly instead of going through setVerifier.
    verifier = new LogVerifier();
  }

  @Override public LogBasedVerifier getLogBasedVerifier()
  {
    return getLogVerifier();
  }

  public LogVerifier getLogVerifier()
  {
    if (verifier instanceof LogVerifier)
      return (LogVerifier) verifier;
    else
      return null;

  }

  /**
   * logMonitorType is read back here along with the log id and filter id.
   */
  @Override public void updateFromVerifier()
  {
    // The parent step runs first, so the shared log settings are filled in before the log-specific
    // fields.
    super.updateFromVerifier();

    LogVerifier verifier = getLogVerifier();
    if (verifier != null)
    {
      setLogId(verifier.getLogId());
      setLogMonitorType(verifier.getLogMonitorType());
      setLogFilterId(verifier.getLogFilterId());
    }
  }

  @Override protected void initVerifier()
  {
    super.initVerifier();

    LogVerifier verifier = getLogVerifier();
    if (verifier != null)
    {
      verifier.setLogId(getLogId());
      verifier.setLogMonitorType(getLogMonitorType());
      verifier.setLogFilterId(getLogFilterId());
      verifier.setRuleType(getRuleType());
    }
  }

  @Override public void setVerifier(Verifier verifier)
  {
    // Only a LogVerifier is accepted. It then passes through the parent's setVerifier, and it also
    // meets that method's LogBasedVerifier check.
    if (verifier instanceof LogVerifier)
      setLogVerifier((LogVerifier) verifier);
  }

  public void setLogVerifier(LogVerifier verifier)
  {
    super.setVerifier(verifier);
  }

  public String getLogId()
  {
    return logId;
  }

  public void setLogId(String logId)
  {
    this.logId = logId;
  }

  public String getLogMonitorType()
  {
    return logMonitorType;
  }

  public void setLogMonitorType(String logMonitorType)
  {
    this.logMonitorType = logMonitorType;
  }

  public String getLogFilterId()
  {
    return logFilterId;
  }

  public void setLogFilterId(String logFilterId)
  {
    this.logFilterId = logFilterId;
  }

  public String getDataRef()
  {
    return dataRef;
  }

  public void setDataRef(String dataRef)
  {
    this.dataRef = dataRef;
  }

  public String getPrevDataRef()
  {
    return prevDataRef;
  }

  public void setPrevDataRef(String prevDataRef)
  {
    this.prevDataRef = prevDataRef;
  }

  public LogBrowsingManager getLbm()
  {
    return lbm;
  }

  public void setLbm(LogBrowsingManager lbm)
  {
    this.lbm = lbm;
  }
}
