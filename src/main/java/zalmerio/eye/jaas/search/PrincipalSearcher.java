package zalmerio.eye.jaas.search;

/**
 * This interface is used to provide search capabilities to any validator
 * that can search for available principals that match a given term.
 */
public interface PrincipalSearcher
{
	/**
	 * Searches for available principals that match the search term.
	 * 
	 * @param filterTerm This is the term to search, it could be the name of a user or 
	 * a group.
	 * @return The principals found.
	 */
	PrincipalSearchResults search(String filterTerm);
}
