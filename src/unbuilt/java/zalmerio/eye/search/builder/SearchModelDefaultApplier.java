/*
 * Inherits every base step unchanged, so layout installs only an empty context.
 */
package zalmerio.eye.search.builder;

public class SearchModelDefaultApplier extends SearchModelApplier
{

}
