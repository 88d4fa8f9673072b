/*
 * Adds no members to XPLGPublisherBuilder; it only gives middleware code its own generic subtype.
 */
package zalmerio.middleware.util.pubsub;

import zalmerio.eye.util.pubsub.XPLGPublisherBuilder;

public class MiddlewarePublisherBuilder<T> extends XPLGPublisherBuilder<T>
{

}
