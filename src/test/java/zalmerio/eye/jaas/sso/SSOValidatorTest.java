package zalmerio.eye.jaas.sso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import zalmerio.eye.jaas.callback.WebCallbackHandler;

/** SSO header login: the user and group are taken from the headers a reverse proxy sets. */
public class SSOValidatorTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private static HttpServletRequest request(String servletPath, Map<String, String> headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(SSOValidatorTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getServletPath": return servletPath;
					case "getHeader": return headers.get(args[0]);
					case "getHeaderNames": return Collections.enumeration(headers.keySet());
					default: return null;
					}
				});
	}

	private static SSOValidator validator() {
		SSOConfiguration conf = new SSOConfiguration();
		conf.setUserHeaderKey("X-Remote-User");
		conf.setGroupHeaderKey("X-Groups");
		conf.setGroupIdPattern("cn={0}");
		conf.setProtectedUrls("/rest/*");
		SSOValidator validator = new SSOValidator();
		validator.setSSOConf(conf);
		return validator;
	}

	@Test
	public void userAndGroupComeFromTheProxyHeadersOnProtectedUrls() {
		SSOValidator validator = validator();
		HttpServletRequest req = request("/rest/general/login", Map.of("X-Remote-User", "alice", "X-Groups", "ou=x,cn=administrators,o=y"));
		assertTrue(validator.validate(new WebCallbackHandler(null, null, req)));
		assertEquals("alice", validator.getUserName());
		assertArrayEquals(new String[] { "administrators" }, validator.getAssociatedGroups());

		SSOValidator other = validator();
		assertFalse(other.validate(new WebCallbackHandler(null, null, request("/public/page", Map.of("X-Remote-User", "alice")))));
	}
}
