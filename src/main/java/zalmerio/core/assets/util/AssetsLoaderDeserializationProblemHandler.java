/*
 * A Jackson problem handler attached to every mapper that the loader helpers build. When a
 * polymorphic value lacks a type id, it returns the declared base type so Jackson deserializes the
 * value as that type instead of failing. Default handling applies only without a base type;
 * missing instantiators always get default handling.
 */
package zalmerio.core.assets.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import java.io.IOException;

public class AssetsLoaderDeserializationProblemHandler extends DeserializationProblemHandler {

    @Override
    public Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass, JsonParser p, String msg)
            throws IOException {
    	return super.handleMissingInstantiator(ctxt, instClass, p, msg);
    }

    @Override
    public JavaType handleMissingTypeId(DeserializationContext ctxt, JavaType baseType, TypeIdResolver idResolver, String failureMsg)
            throws IOException {
    	if (baseType != null) {
    		return baseType;
    	}
    	return super.handleMissingTypeId(ctxt, baseType, idResolver, failureMsg);
    }
}
