package zalmerio.eye.data.util.functions.formats;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;

/** Function results in reports: a key/value result is shown as an HTML table of its keys and values. */
public class ZalmeRioFunctionFormatTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void keysAndHeaderNamesAreShownAsText() {
		MapFunctionFormat format = new MapFunctionFormat();
		format.setPropertiesStr("headernames=Carrier;Size <KB>");
		HashMap carriers = new HashMap();
		carriers.put("AT&T", "3");

		String html = format.format(new ZalmeRioFunctionFormatQuery(carriers)).getResultFomat();

		assertTrue(html, html.contains(">Size &lt;KB&gt;</span>"));
		assertTrue(html, html.contains(">AT&amp;T</span>"));
	}
}
