/*
 * Builds a verifier that groups other verifiers by id. It holds the id list, data sources and
 * group variables and syncs them with a MultiVerifier. updateFromVerifier copies these values from
 * the verifier, initVerifier writes them back, and updateBuilder pushes only the data sources and
 * variables again. Each step runs the base class step first and does nothing when the held
 * verifier is not a MultiVerifier.
 */
package zalmerio.eye.verifiers.admin;

import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.eye.verifiers.GroupVerifierVariables;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;

public class MultiVerifierBuilder extends VerifierBuilder
{
  /**
   * The array is stored and returned as the same reference, and this class makes no copy of it.
   */
  protected String[] verifiersIds;
  protected ZalmerioDataSources dataSources;
  protected GroupVerifierVariables variables;

  @Override protected void createEmptyBuilder()
  {
    verifier = new MultiVerifier();
  }

  public MultiVerifier getMultiVerifier()
  {
    if (verifier instanceof MultiVerifier)
      return (MultiVerifier) verifier;
    else
      return null;

  }

  @Override public void updateBuilder()
  {
    // Ids and rule type are not pushed here, only the two references that initVerifier also sets.
    super.updateBuilder();

    if (verifier instanceof MultiVerifier)
    {
      MultiVerifier multiVerifier = (MultiVerifier) verifier;
      multiVerifier.setDataSources(getDataSources());
      multiVerifier.setVariables(getVariables());
    }

  }

  @Override public void updateFromVerifier()
  {
    super.updateFromVerifier();

    MultiVerifier multiVerifier = getMultiVerifier();
    if (multiVerifier != null)
    {
      setVerifiersIds(multiVerifier.getVerifiersIds());
      setRuleType(multiVerifier.getRuleType());
      setDataSources(multiVerifier.getDataSources());
      setVariables(multiVerifier.getVariables());
    }
  }

  @Override protected void initVerifier()
  {
    super.initVerifier();

    MultiVerifier multiVerifier = getMultiVerifier();
    if (multiVerifier != null)
    {
      multiVerifier.setVerifiersIds(getVerifiersIds());
      multiVerifier.setRuleType(getRuleType());
      multiVerifier.setDataSources(getDataSources());
      multiVerifier.setVariables(getVariables());
    }
  }

  @Override public Verifier getVerifier()
  {
    // Returns null when the held verifier is of another type.
    return getMultiVerifier();
  }

  @Override public void setVerifier(Verifier verifier)
  {
    // A null verifier or one of another type is ignored, and the current one is kept.
    if (verifier instanceof MultiVerifier)
      setMultiVerifier((MultiVerifier) verifier);
  }

  public void setMultiVerifier(MultiVerifier verifier)
  {
    super.setVerifier(verifier);
  }

  public String[] getVerifiersIds()
  {
    return verifiersIds;
  }

  public void setVerifiersIds(String[] verifiersIds)
  {
    this.verifiersIds = verifiersIds;
  }

  public ZalmerioDataSources getDataSources()
  {
    return dataSources;
  }

  public void setDataSources(ZalmerioDataSources dataSources)
  {
    this.dataSources = dataSources;
  }

  public GroupVerifierVariables getVariables()
  {
    return variables;
  }

  public void setVariables(GroupVerifierVariables variables)
  {
    this.variables = variables;
  }
}
