/*
 * Runtime name-binding annotation that ties JAX-RS filters to the classes or methods carrying it.
 */
package zalmerio.middleware.restapi.resources.filters;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RestApiSecured { }
