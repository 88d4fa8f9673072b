/*
 * Declares a public class with no fields or methods.
 */
package zalmerio.eye.util.pubsub;

public class PublisherFactory {

}
