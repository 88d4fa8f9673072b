/*
 * Declares a public class in the detection package with no fields or methods.
 */
package zalmerio.logic.detect;

public class TXDetectBuilder {
}
