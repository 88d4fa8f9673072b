/*
 * Supplier of strings, read one per nextString call when the query fetches its next object.
 */
package zalmerio.eye.data.util.similarity.strings;

public abstract class StringsSource
{
	public abstract String nextString();
}
