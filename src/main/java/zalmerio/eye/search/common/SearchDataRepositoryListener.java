/*
 * Callback interface: implementers receive a SearchDataRepositoryDataReadyEvent through dataReady.
 */
package zalmerio.eye.search.common;

public interface SearchDataRepositoryListener
{
	public void dataReady(SearchDataRepositoryDataReadyEvent event);
}
