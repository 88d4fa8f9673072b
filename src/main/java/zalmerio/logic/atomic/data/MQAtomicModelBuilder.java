/*
 * Turns queue messages into atomic models. buildNextAtomicModel fetches the next message, reads it
 * as an XML element with its properties, and asks the mapping which data source ids it belongs to.
 * It then merges the models built by the per-id ZalmeRioAtomicModelBuilder for each id. commit
 * clears the last message from the queue, so a message is removed only after its models have been
 * handled.
 */
package zalmerio.logic.atomic.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Element;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;

public class MQAtomicModelBuilder implements AtomicModelBuilder{

	MQDataSource source;
	MQXMLLinearDataMapping mapping;
	HashMap builders; 
	
	public MQAtomicModelBuilder(MQDataSource _source, MQXMLLinearDataMapping _mapping,  HashMap _builders)
	{
		source = _source;
		mapping = _mapping;
		builders = _builders; 
	}
	
	public AtomicModel[] buildNextAtomicModel() 
	{
		// The fetch must come before the element and properties are read, because those reads
		// refer to the message just fetched.
		source.getNextMessageUserData();
		Element elem = source.getMessageAsElement();
		Properties prop = source.getMessageMetadata();
		
		// Null means no message was available. An empty array means a message arrived but no
		// builder produced anything.
		if (elem == null)
			return null;
	
		//resolve the data sources this
		//mq message belongs to
		String[] ids = mapping.getDataSources(elem, prop);
		
		//the builders
		ZalmeRioAtomicModelBuilder builder = null;
		AtomicModel[] models = null;
		
		ArrayList list = new ArrayList();
		
		for (int i=0;i<ids.length;i++)
		{
			builder = (ZalmeRioAtomicModelBuilder)builders.get(ids[i]);
			if (builder != null)
			{
				// Each matching builder gets its own metadata object carrying the message
				// properties.
				DefaultMetaData metaData = new DefaultMetaData();
				if (prop != null)
					metaData.setProperties(prop);
				// The two-argument overload returns an empty array rather than null, so the inner
				// loop needs no null check.
				models = builder.buildNextAtomicModel(elem,metaData);
				
				for (int j=0;j<models.length;j++)
				{
					list.add(models[j]);
				}
			}
		}
		
		return (AtomicModel[])list.toArray(new AtomicModel[list.size()]);
	}

	public void init() {
	}

	public void interrupt() {

	}

	public void commit() 
	{
		source.clearLastFromMQ();
	}
}
