package zalmerio.eye.jaas.search;

/**
 * One principal (user) found by a principal searcher: its name, the name to show and the groups
 * it belongs to.
 */
public class PrincipalSearchResult
{
    protected String name;
    protected String displayName;
    protected String[] associatedGroups = new String[0];

    public PrincipalSearchResult(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The name to show; the principal name when no display name was set.
     */
    public String getDisplayName()
    {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String[] getAssociatedGroups()
    {
        return associatedGroups;
    }

    public void setAssociatedGroups(String[] associatedGroups)
    {
        this.associatedGroups = associatedGroups;
    }

    public String toString()
    {
        return getDisplayName();
    }
}
