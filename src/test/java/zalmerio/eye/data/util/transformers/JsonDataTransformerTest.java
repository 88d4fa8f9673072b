package zalmerio.eye.data.util.transformers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** JSON log patterns: the transformer that fills a row's columns from the JSON text of a line. */
public class JsonDataTransformerTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	/** with flattening on, a null element of the array gives an empty value and the other elements still fill the column */
	@Test
	public void flattenedArrayWithANullElementStillFillsTheRow() {
		JsonDataTransformer json = new JsonDataTransformer(0, 1, new String[] { "items->name" },
				new JsonDataTransformer.InitJsonDataTransformerRequest(true, -1));
		Object[] row = { "{\"items\":[{\"name\":\"a\"},null,{\"name\":\"b\"}]}", null };
		json.transformDataPattern(row);
		assertEquals(Arrays.asList("a", "", "b"), row[1]);
	}
}
