package zalmerio.middleware.restapi;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class ZalmeRioRestApiJerseyApplication extends ResourceConfig {

    public ZalmeRioRestApiJerseyApplication() {
        packages("zalmerio.middleware.restapi.resources", "zalmerio.middleware.rest.exceptionmappers");
        register(MultiPartFeature.class);
    }
}
