/*
 * Adds nothing to SearchSource, so it fits anywhere SearchSource does.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchSourceTrix extends SearchSource {
}
