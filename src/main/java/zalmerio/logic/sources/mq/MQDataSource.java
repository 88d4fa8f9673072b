/*
 * Data source whose four producer and sampler setup hooks do no work and return false, so nothing
 * is set up on the source.
 */
package zalmerio.logic.sources.mq;

import zalmerio.logic.sources.DataSource;

public class MQDataSource extends DataSource
{

	@Override
	public boolean initProducerssOnSource()
	{		
		return false;
	}

	@Override
	public boolean registerProducersOnSource()
	{	
		return false;
	}

	@Override
	public boolean initSamplersOnSource()
	{	
		return false;
	}

	@Override
	public boolean registerSamplersOnSource()
	{	
		return false;
	}		
}
