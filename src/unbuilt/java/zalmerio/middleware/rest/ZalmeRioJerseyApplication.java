/*
 * Jersey setup that scans the resource and exception mapper packages for providers and enables
 * multipart uploads.
 */
package zalmerio.middleware.rest;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class ZalmeRioJerseyApplication extends ResourceConfig {
	public ZalmeRioJerseyApplication() {
		packages("zalmerio.middleware.rest.resources","zalmerio.middleware.rest.exceptionmappers");
		register (MultiPartFeature.class);
	}

}
