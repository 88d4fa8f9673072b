package zalmerio.middleware.restapi;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

import zalmerio.middleware.rest.resources.filters.AuthenticationFilter;

public class ZalmeRioRestApiJerseyApplication extends ResourceConfig {

    public ZalmeRioRestApiJerseyApplication() {
        // Scans these two packages for resources and exception mappers, while filters outside them
        // are registered one by one below.
        packages("zalmerio.middleware.restapi.resources", "zalmerio.middleware.rest.exceptionmappers");
        // Enables multipart request bodies for the scanned resources.
        register(MultiPartFeature.class);
        // the token filter of the resources marked @Secured (the configuration resources) stands in the rest package
        register(AuthenticationFilter.class);
    }
}
