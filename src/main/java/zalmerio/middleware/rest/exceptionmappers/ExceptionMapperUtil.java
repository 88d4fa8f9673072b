/*
 * Builds the 400 Bad Request response that the exception mappers share, and decides whether the
 * client sees the exception's message or a fixed generic text.
 */
package zalmerio.middleware.rest.exceptionmappers;

import jakarta.ws.rs.core.Response;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.security.ZalmerioSecurityManager;

public class ExceptionMapperUtil {
  public static <T extends Throwable> Response getMappedResponse(T throwable){
    Object entity = "Bad request format";
    boolean isEnhancedSecurityMode = ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode();
    PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
    boolean isDevelopmentMode = propertiesManager.getPropertyAsBoolean("developmentMode", false);
    boolean isEnhancedSecurityAndDevMode = isDevelopmentMode && propertiesManager
        .getPropertyAsBoolean("enhancedSecurityMode.developmentMode", false);
    // The real message is returned unless enhanced security is on; it is also returned when
    // developmentMode and enhancedSecurityMode.developmentMode are both true. A null message gives
    // a null entity.
    if(!isEnhancedSecurityMode || isEnhancedSecurityAndDevMode) {
      entity = throwable.getMessage();
    }
    return Response.status(Response.Status.BAD_REQUEST).entity(entity).build();
  }
}
