/*
 * Producer subclass that adds no members to DataModelProducer.
 */
package zalmerio.logic.sources.mq;

import zalmerio.logic.sources.DataModelProducer;

public class MQModelProducer extends DataModelProducer
{

}
