package zalmerio.eye.enhancements.bridge.computations;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;

/**
 * A response that holds a data result is written and read back by Java serialization.
 */
public class ComputationsServiceBridgeResponseTest {

	@Test
	public void responseWithDataResultSerializes() throws Exception {
		UISimpleDataResult ui = new UISimpleDataResult();
		ui.setJson("{\"applog\":10}");
		UIComputationsServiceDataResult dataResult = new UIComputationsServiceDataResult();
		dataResult.setUiDataResult(ui);
		ComputationsServiceBridgeResponse response = new ComputationsServiceBridgeResponse();
		response.setDataResult(dataResult);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(response);
		}
		ComputationsServiceBridgeResponse read = (ComputationsServiceBridgeResponse) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("{\"applog\":10}", ((UISimpleDataResult) ((UIComputationsServiceDataResult) read.getDataResult()).getUiDataResult()).getJson());
	}
}
