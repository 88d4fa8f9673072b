package zalmerio.middleware.bl.manager.administration.dataForwarders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;

/** Data forwarders: the targets sent in the body of a save become the forwarder's outputs. */
public class DataForwarderHandlerTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void targetsInTheBodyBecomeOutputs() throws Exception {
		String body = "{\"name\":\"fwd\",\"forwarderScheduler\":{\"interval\":\"NEVER\"},\"forwarders\":["
				+ "{\"name\":\"t1\",\"type\":\"zalmerio\",\"enabled\":true,\"configuration\":{\"token\":\"a\"}},"
				+ "{\"name\":\"t2\",\"type\":\"zalmerio\",\"enabled\":false,\"configuration\":{\"token\":\"b\"}}]}";
		DataForwardingModel model = new ObjectMapper().readValue(body, DataForwardingModel.class);

		ExtendedDataForwarder forwarder = new DataForwarderHandler(null).convertFromMiddleware(model);

		List<ExtendedDataForwarderOutput> outputs = forwarder.getOutputs();
		assertEquals(2, outputs.size());
		DataForwarderWrapper second = ((ExtendedDataForwarderOutputDataForwarderWrapper) outputs.get(1)).getDataForwarderWrapper();
		assertEquals("t2", second.getName());
		assertEquals(false, second.isEnabled());
		assertEquals("b", second.getConfiguration().get("token"));
	}

	@Test
	public void aForwarderWithoutASchedulerIsSavedWithoutAScheduledOperation() throws Exception {
		String body = "{\"name\":\"fwd\",\"forwarderScheduler\":null,\"forwarders\":[]}";
		DataForwardingModel model = new ObjectMapper().readValue(body, DataForwardingModel.class);

		ExtendedDataForwarder forwarder = new DataForwarderHandler(null).convertFromMiddleware(model);

		assertEquals(null, forwarder.getSchedulerWrapper().getSchedOp());
	}
}
