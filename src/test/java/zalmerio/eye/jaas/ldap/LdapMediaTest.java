package zalmerio.eye.jaas.ldap;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;

import org.junit.Test;

/** Directory connections over TLS keep the JDK's host name check unless a setting turns it off. */
public class LdapMediaTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void tlsConnectionKeepsTheHostNameCheckByDefault() {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldaps://127.0.0.1:1/");
		env.put(Context.SECURITY_PROTOCOL, "ssl");
		LdapConfiguration conf = new LdapConfiguration();
		conf.setInitEnv(env);
		new LdapMedia(conf).connect();
		assertNull(System.getProperty("com.sun.jndi.ldap.object.disableEndpointIdentification"));
	}
}
