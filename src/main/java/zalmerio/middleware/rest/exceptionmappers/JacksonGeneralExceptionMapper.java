/*
 * Generic base, so each concrete Jackson exception type gets its own mapper while all of them
 * return the shared 400 response.
 */
package zalmerio.middleware.rest.exceptionmappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public abstract class JacksonGeneralExceptionMapper<E extends JsonProcessingException> implements
    ExceptionMapper<E> {
  @Override
  public Response toResponse(E e) {
    return ExceptionMapperUtil.getMappedResponse(e);
  }
}
