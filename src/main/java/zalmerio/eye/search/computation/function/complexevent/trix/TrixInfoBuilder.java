/*
 * Declares an empty builder class with no fields or methods.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

public class TrixInfoBuilder
{
}
