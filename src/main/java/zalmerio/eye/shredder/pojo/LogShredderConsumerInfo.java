/*
 * Consumer info whose init does no work and always reports success.
 */
package zalmerio.eye.shredder.pojo;

import zalmerio.eye.data.consumers.DataConsumerInfo;

public class LogShredderConsumerInfo extends DataConsumerInfo
{

	public boolean init()
	{
		return true;
	}
}
