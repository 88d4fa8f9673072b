/*
 * Request type for data stream bridge calls; it adds nothing to the time service request.
 */
package zalmerio.eye.enhancements.bridge.datastream;

import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeRequest;

public class DataStreamBridgeRequest extends TimeServiceBridgeRequest
{
    
}
