package zalmerio.eye.data.aggregate;

import java.io.Serializable;

/**
 * Asks for one change of a problems repository: the action (see
 * DashboardProblemsRepository.REPOSITORY_ACTION_*) applied to an element, in the repository of the
 * given object type and id, or in the root repository when they are not given.
 */
public class DashboardProblemsRepositoryUpdateRequest implements Serializable
{
  private static final long serialVersionUID = -7390285513604127129L;

  protected String objectType;
  protected String objectId;
  protected String action;
  protected DashboardProblemsRepositoryElement repositoryElement;

  public String getObjectType()
  {
    return objectType;
  }

  public void setObjectType(String objectType)
  {
    this.objectType = objectType;
  }

  public String getObjectId()
  {
    return objectId;
  }

  public void setObjectId(String objectId)
  {
    this.objectId = objectId;
  }

  public String getAction()
  {
    return action;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public DashboardProblemsRepositoryElement getRepositoryElement()
  {
    return repositoryElement;
  }

  public void setRepositoryElement(DashboardProblemsRepositoryElement repositoryElement)
  {
    this.repositoryElement = repositoryElement;
  }
}
