package zalmerio.config.env.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.Test;

import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow;
import zalmerio.eye.error.ErrorModel;

public class EnvironmentVariablesTableAdminHelperTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private static HttpServletRequest request(final Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(EnvironmentVariablesTableAdminHelperTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getParameter")) {
						return params.get(args[0]);
					}
					return method.getName().startsWith("getRemote") ? "127.0.0.1" : null;
				});
	}

	@Test
	public void columnWithABlankNameIsNotAdded() {
		EnvironmentVariablesTableBuilder builder = new EnvironmentVariablesTableBuilder();
		EnvironmentVariablesTableRow header = new EnvironmentVariablesTableRow();
		header.setValues(new String[] { "host" });
		builder.setHeaderRow(header);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "add");
		params.put("columnKey", "none");
		params.put("name", " ");
		ErrorModel errors = EnvironmentVariablesTableAdminHelper.doEnvironmentVariablesTableColumnAction(request(params), builder);
		assertTrue(errors.getErrorCount() > 0);
		assertEquals(1, builder.getHeaderRow().getValues().length);
	}
}
