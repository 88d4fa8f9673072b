/*
 * Builds a verifier driven by a search query, adding the query, owner, user context, link flag and
 * time delay to the shared log settings. Ownership comes from one of two sources. When a user
 * context is present, it supplies the owner through setUserContext; otherwise the plain owner and
 * display name are copied. updateFromVerifier reads the query, analytics flag and ownership back,
 * while the link flag and time delay are only written by initVerifier. The parsed query response
 * is held only on the builder.
 */
package zalmerio.eye.verifiers.admin;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.verifiers.LogBasedVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;

public class SearchVerifierBuilder extends LogBasedVerifierBuilder
{
  protected String searchQuery;
  protected String owner;
  protected String ownerDisplay = null;
  protected UserContext userContext;

  protected SearchQueryParseResponse searchQueryParseResponse;
  protected boolean isShowLink = true;
  protected String timeDelay = "";

  @Override protected void createEmptyBuilder()
  {
    verifier = new SearchVerifier();
  }

  @Override public LogBasedVerifier getLogBasedVerifier()
  {
    return getSearchVerifier();
  }

  public SearchVerifier getSearchVerifier()
  {
    if (verifier instanceof SearchVerifier)
      return (SearchVerifier) verifier;
    else
      return null;

  }

  @Override public void updateFromVerifier()
  {
    super.updateFromVerifier();

    SearchVerifier searchVerifier = getSearchVerifier();
    if (searchVerifier != null)
    {
      setSearchQuery(searchVerifier.getSearchQuery());
      setIncludeInAnalytics(searchVerifier.isIncludeInAnalytics());
      UserContext userContext = searchVerifier.getUserContext();
      // Setting the context overwrites the owner and display name from the context's user, so the
      // verifier's own owner fields are read only when it has no context.
      if (userContext != null)
        setUserContext(userContext);
      else
      {
        setOwner(searchVerifier.getOwner());
        setOwnerDisplay(searchVerifier.getOwnerDisplay());
      }
    }
  }

  @Override protected void initVerifier()
  {
    super.initVerifier();

    SearchVerifier searchVerifier = getSearchVerifier();
    if (searchVerifier != null)
    {
      searchVerifier.setSearchQuery(getSearchQuery());
      searchVerifier.setShowLink(isShowLink());

      String timeDelay = getTimeDelay();
      // The text is passed as it is, so the default empty string reaches the verifier when no
      // delay was set.
      searchVerifier.setPredefinedTimeDelayText(timeDelay);

      UserContext userContext = getUserContext();
      if (userContext != null)
        searchVerifier.setUserContext(userContext);
      else
      {
        // Uses getOwnerDisplay, so the verifier receives the owner name when no display name is
        // set.
        searchVerifier.setOwner(getOwner());
        searchVerifier.setOwnerDisplay(getOwnerDisplay());
      }

    }
  }

  @Override public void setVerifier(Verifier verifier)
  {
    if (verifier instanceof SearchVerifier)
      setSearchVerifier((SearchVerifier) verifier);
  }

  public void setSearchVerifier(SearchVerifier verifier)
  {
    super.setVerifier(verifier);
  }

  public String getSearchQuery()
  {
    return searchQuery;
  }

  public void setSearchQuery(String searchQuery)
  {
    this.searchQuery = searchQuery;
  }

  public String getOwner()
  {
    return owner;
  }

  public void setOwner(String owner)
  {
    this.owner = owner;
  }

  public String getOwnerDisplay()
  {
    // Falls back to owner when the display name is null or empty. For example, ownerDisplay ""
    // with owner "ops" returns "ops".
    if ((ownerDisplay != null) && (ownerDisplay.length() > 0))
      return ownerDisplay;
    return owner;
  }

  public void setOwnerDisplay(String ownerDisplay)
  {
    this.ownerDisplay = ownerDisplay;
  }

  public UserContext getUserContext()
  {
    return userContext;
  }

  public void setUserContext(UserContext userContext)
  {
    this.userContext = userContext;

    // The owner fields change only when the context, its user and the user's entity are all
    // non-null. A null context clears this field but keeps the previous owner.
    if (userContext != null)
    {
      UserSecurity user = userContext.getUser();
      if (user != null)
      {
        ZalmerioUser _tokenizationUser = user.getUser();
        if (_tokenizationUser != null)
        {
          setOwner(_tokenizationUser.getName());
          setOwnerDisplay(_tokenizationUser.getDisplayName());
        }
      }
    }
  }

  public SearchQueryParseResponse getSearchQueryParseResponse()
  {
    return searchQueryParseResponse;
  }

  public void setSearchQueryParseResponse(SearchQueryParseResponse searchQueryParseResponse)
  {
    this.searchQueryParseResponse = searchQueryParseResponse;
  }

  public boolean isShowLink()
  {
    return isShowLink;
  }

  public void setShowLink(boolean showLink)
  {
    isShowLink = showLink;
  }

  public String getTimeDelay()
  {
    return timeDelay;
  }

  public void setTimeDelay(String timeDelay)
  {
    this.timeDelay = timeDelay;
  }
}
