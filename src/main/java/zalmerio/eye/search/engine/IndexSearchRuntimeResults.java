/*
 * Declares IndexSearchRuntimeResults as an empty class with no fields or methods.
 */
package zalmerio.eye.search.engine;

public class IndexSearchRuntimeResults{
}
