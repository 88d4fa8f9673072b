/*
 * Keeps the settings shared by log-based verifiers on the builder and copies them in two
 * directions: updateFromVerifier reads the held verifier's values into the builder fields, and
 * initVerifier writes the builder fields back onto the verifier. Both run the base class step
 * first. They then act only when getLogBasedVerifier finds a matching verifier, so a verifier of
 * another type leaves the fields untouched. Subclasses narrow that lookup to their own verifier
 * type, so these shared steps run only for that type.
 */
package zalmerio.eye.verifiers.admin;

import zalmerio.eye.verifiers.LogBasedVerifier;
import zalmerio.eye.verifiers.Verifier;

public abstract class LogBasedVerifierBuilder extends VerifierBuilder
{
  /**
   * These defaults stay in place until updateFromVerifier or a setter replaces them.
   */
  protected int recordsAmount = 0;
  protected boolean runFromLastLocation = true;
  protected int failTaskExecPolicy = 3;
  protected int positiveAlertPolicy = 0;
  protected String runTimeFrame = "";


  public LogBasedVerifier getLogBasedVerifier()
  {
    // An instanceof test is false for null too, so a builder with no verifier also returns null
    // here.
    if (verifier instanceof LogBasedVerifier)
      return (LogBasedVerifier) verifier;
    else
      return null;

  }

  @Override public void updateFromVerifier()
  {
    super.updateFromVerifier();

    LogBasedVerifier verifier = getLogBasedVerifier();
    if (verifier != null)
    {
      setRuleType(verifier.getRuleType());
      setRecordsAmount(verifier.getRecordsAmount());
      setRunFromLastLocation(verifier.isRunFromLastLocation());
      setFailTaskExecPolicy(verifier.getFailTaskExecPolicy());
      setPositiveAlertPolicy(verifier.getPositiveAlertPolicy());
      setRunTimeFrame(verifier.getRunTimeFrame());
    }
  }

  @Override protected void initVerifier()
  {
    super.initVerifier();

    LogBasedVerifier verifier = getLogBasedVerifier();
    if (verifier != null)
    {
      verifier.setRuleType(getRuleType());
      verifier.setRecordsAmount(getRecordsAmount());
      verifier.setRunFromLastLocation(isRunFromLastLocation());
      verifier.setFailTaskExecPolicy(getFailTaskExecPolicy());
      verifier.setPositiveAlertPolicy(getPositiveAlertPolicy());
      verifier.setRunTimeFrame(getRunTimeFrame());
    }
  }

  @Override public Verifier getVerifier()
  {
    // Subclasses override getLogBasedVerifier, so this returns null whenever the held verifier is
    // not the subclass's own type.
    return getLogBasedVerifier();
  }

  @Override public void setVerifier(Verifier verifier)
  {
    // A null or non-log verifier is dropped silently, and the verifier held before stays in place.
    if (verifier instanceof LogBasedVerifier)
      setLogBasedVerifier((LogBasedVerifier) verifier);
  }

  public void setLogBasedVerifier(LogBasedVerifier verifier)
  {
    // Calls the base setter directly, which skips the type check in setVerifier.
    super.setVerifier(verifier);
  }

  public int getRecordsAmount()
  {
    return recordsAmount;
  }

  public void setRecordsAmount(int recordsAmount)
  {
    this.recordsAmount = recordsAmount;
  }

  public boolean isRunFromLastLocation()
  {
    return runFromLastLocation;
  }

  public void setRunFromLastLocation(boolean runFromLastLocation)
  {
    this.runFromLastLocation = runFromLastLocation;
  }

  public int getFailTaskExecPolicy()
  {
    return failTaskExecPolicy;
  }

  public void setFailTaskExecPolicy(int failTaskExecPolicy)
  {
    this.failTaskExecPolicy = failTaskExecPolicy;
  }

  public int getPositiveAlertPolicy()
  {
    return positiveAlertPolicy;
  }

  public void setPositiveAlertPolicy(int positiveAlertPolicy)
  {
    this.positiveAlertPolicy = positiveAlertPolicy;
  }

  public String getRunTimeFrame()
  {
    return runTimeFrame;
  }

  public void setRunTimeFrame(String runTimeFrame)
  {
    this.runTimeFrame = runTimeFrame;
  }
}
