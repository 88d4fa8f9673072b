/*
 * An empty class in the trix package with no members.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

public class Alorithm {
}
