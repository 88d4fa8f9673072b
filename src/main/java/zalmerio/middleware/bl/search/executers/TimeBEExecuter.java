/*
 * Returns a JSON object that greets the set name and gives the current time twice as ISO-8601 text
 * and once as epoch milliseconds.
 */
package zalmerio.middleware.bl.search.executers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class TimeBEExecuter extends BEExecuter
{
	private String name;

	@Override
	protected Object executeProcess() throws Exception
	{
		ObjectNode node = (new ObjectMapper()).createObjectNode();
		// A name that was never set yields "hello null".
		node.put("greeting", "hello " + name);
		// Each Instant.now() call is separate, so the three time values can differ slightly.
		node.put("timeAsString", Instant.now().toString());
		node.put("timeAsString2", Instant.now().toString());
		node.put("timeAsEpoch", Instant.now().toEpochMilli());

		return node;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
