/*
 * Declares an empty public class with no fields or methods.
 */
package zalmerio.eye.knowledge;

public class KnowledgeProcessing {
}
