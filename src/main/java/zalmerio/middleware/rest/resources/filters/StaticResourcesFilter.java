/*
 * Before JAX-RS matches a request to a resource, it can answer the request from a JSON file on
 * disk. When rest.resources.useStaticResource is true, the request path and HTTP method choose a
 * file under the static resources folder. If that file exists, stays inside the folder and parses
 * as a JSON object, its text is returned with status 200 and no resource runs. Any other outcome
 * yields a 400 response that is discarded, so the request carries on normally.
 */
package zalmerio.middleware.rest.resources.filters;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;

@Provider
@PreMatching
public class StaticResourcesFilter implements ContainerRequestFilter {

	private static final Logger log = Logger.getLogger(StaticResourcesFilter.class);

	protected static final String STATIC_RESOURCES_PATH = Configuration.ZALMERIO_ROOT_PATH + "staticResources/";
	protected static final String STATIC_RESOURCE_POSTFIX = ".json";

	
	/**
	 * Read when the filter instance is built, defaulting to false.
	 */
	protected boolean useStaticResources = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("rest.resources.useStaticResource", false); 
	
	
    public void filter(final ContainerRequestContext request) throws IOException {
    	
    	if (useStaticResources) {
    		
    		UriInfo uriInfo = request.getUriInfo();
    		
    		// The absolute URI only becomes the Location header of the built response; the
    		// relative path names the file.
    		Response response = getStaticResourceRepsonse(uriInfo.getAbsolutePath(), uriInfo.getPath(), request.getMethod());
            // Only a 2xx response aborts the request; the 400 built for a missing or unreadable
            // file lets the request go on to normal matching.
            if (isValidResponse(response)) {
            	request.abortWith(response);
            }
    		
    	}
    	
    }
	
    private boolean isValidResponse(Response response) {
		
		if (response.getStatus() >= 200 && response.getStatus() < 300) {
			return true;
		}
    	return false;
	}

	public Response getStaticResourceRepsonse(URI baseUri, String resourceName, String method) {
    	
    	// Example: path orders/list with method GET looks for orders/list_get.json under
    	// STATIC_RESOURCES_PATH.
    	String entity = readJsonStringFromFile(resourceName + "_" + method.toLowerCase() + STATIC_RESOURCE_POSTFIX);
    	if (entity != null && entity.length() > 0) {
    		// temporaryRedirect sets 307 and a Location header, then status(OK) replaces the code,
    		// so the client gets 200 with the JSON body while the Location header stays set.
    		return Response.temporaryRedirect(baseUri).status(Response.Status.OK).entity(entity).build();
    	} else {
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    }
    
    /**
     * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
     * The trailing separator keeps a sibling folder such as staticResources2 from matching, and
     * any IOException counts as outside.
     */
    private static boolean isInsideStaticResources(File file) {
    	try {
    		String base = new File(STATIC_RESOURCES_PATH).getCanonicalPath();
    		return file.getCanonicalPath().startsWith(base + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    protected String readJsonStringFromFile(String resourceName) {
    	
    	File jsonFile = new File(STATIC_RESOURCES_PATH + resourceName);
    	
    	if (jsonFile.exists() && isInsideStaticResources(jsonFile)) {
    		    		    		    		
    		JSONParser parser = new JSONParser();
    		 
    		FileInputStream fis = null;
    		
            try {
            	
            	fis = new FileInputStream(jsonFile);
            	InputStreamReader isr = new InputStreamReader(fis);
            	JSONObject jsonObj = (JSONObject) parser.parse(isr);
            	
                // Re-serializes the parsed object, so the returned text is compact JSON rather
                // than the file's own formatting.
                return jsonObj.toJSONString();
            	
            }catch (FileNotFoundException e) {
				log.error("Static resource file was not found. [file name: " + resourceName +"]", e);
			} catch (IOException e) {
				log.error("Static resource file could not be read. [file name: " + resourceName +"]", e);
			} catch (ParseException e) {
				log.error("Error occur while trying to parse static resource. [file name: " + resourceName +"]", e);
			} finally {
            	try {
            		if (fis != null) {
            			fis.close();
            		}            		
            	} catch(IOException e) {
            		log.error(e.getMessage(), e);
            	}
            }
            
        }    		

		// Reached when the file is missing, lies outside the folder, or could not be read or
		// parsed.
		return null;
    }
	
}
