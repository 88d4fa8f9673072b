/*
 * Producer subclass that adds no members to DataModelProducer.
 */
package zalmerio.logic.sources.tibco;

import zalmerio.logic.sources.DataModelProducer;

public class TibcoModelProducer extends DataModelProducer
{	
}
