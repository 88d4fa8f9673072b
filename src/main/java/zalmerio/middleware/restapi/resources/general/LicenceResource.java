/*
 * Handles license administration. GET returns the server key, PUT saves a license key, and POST
 * activate trades an activation token for a license key at an external licensing site before
 * saving it. The PUT and activation paths fill in the response object inherited from
 * ZalmeRioRestResource and turn it into a Response with createResponse. sendPost reuses setLicense
 * for its successful result, and getDomain supplies the site's base address.
 */
package zalmerio.middleware.restapi.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.security.serverkey.ZalmeRioServerKeyManager;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.general.ActivationRequest;
import zalmerio.middleware.bl.general.LicenseSetterRequest;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;

@Path("general/license")
public class LicenceResource extends ZalmeRioRestResource {
    public LicenceResource() {
        super();
    }

    @GET
    @Path("server-key")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getServerKey(@Context HttpServletRequest request) {
        String serverKey = ZalmeRioServerKeyManager.getInstance().getServerKey();
        ZalmeRioResponse response = new ZalmeRioResponse();
        // A null key and an empty key both count as failure and give the same error message.
        if (serverKey != null && serverKey.length() > 0) {
            response.setSuccess(true);
            response.setResponse(serverKey);
        } else {
            response.setSuccess(false);
            response.setErrorMessage("could not get server key");
        }
        return createResponse(response);
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response setLicense(@Context HttpServletRequest request, LicenseSetterRequest activationRequest) {
        ZalmerioLicenseManager mngr = ZalmerioLicenseManager.getInstance();
        boolean result;
        String licKey = activationRequest.getLicenseKey();
        // Only a non-empty key reaches the license manager; null or empty is answered as a bad
        // request without any save attempt.
        if (licKey != null && !licKey.isEmpty()) {
            result = mngr.saveNewLicense(licKey);
            if (!result) {
                response.setSuccess(false);
                response.setErrorMessage("Could update license for given license key");
                log.error("setLicense: Could update license for given license key");
            } else {
                response.setSuccess(true);
                // The audit entry is written only after saveNewLicense reports success, and it is
                // attributed to the user context derived from the servlet request.
                AuditWriter.audit(getUserData(request).getUserContext(), "setLicense with key: " + licKey, AuditActionType.CHANGE);
            }
        } else {
            response.setSuccess(false);
            response.setErrorMessage("Bad request - license key is missing");
            log.error("setLicense: Bad request - license key is missing");
        }
        return createResponse(response);
    }

    @POST
    @Path("activate")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response activateLicenseToken(@Context HttpServletRequest request, ActivationRequest activationRequest) {
        String token = activationRequest.getActivationToken();
        Response retVal;
        // A null or empty token skips the remote call entirely.
        if (token != null && !token.isEmpty()) {
            try {
                retVal = sendPost(request, token);
                return retVal;
            } catch (Exception e) {
                response.setSuccess(false);
                response.setErrorMessage("Error occur while trying to access users website [" + e.getMessage() + "]");
                response.setHttpStatusCode(400);
                log.error("Error occur while trying to access users website [" + e.getMessage() + "]");
                return createResponse(response);
            }
        } else {
            response.setSuccess(false);
            response.setErrorMessage("Bad requst - no token was given");
            log.error("activateLicenseToken: Bad requst - no token was given");
            retVal = createResponse(response);
            AuditWriter.audit(getUserData(request).getUserContext(), "start activateLicenseToken with token: " + activationRequest.getActivationToken(), AuditActionType.CHANGE);
            return retVal;
        }
    }
    /**
     * Posts a JSON body holding the token and this server's key to the activate-token path under
     * the configured domain. On status 200 it reads the license key and saves it through
     * setLicense; otherwise it reports the remote status. Exceptions propagate to the caller.
     */
    private Response sendPost(HttpServletRequest request, String token) throws Exception {
        ZalmerioSecurityManager.getInstance();
        String domain = getDomain();
        String url = domain + "/rest/license/activate-token";

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");

        JSONObject activateRequest = new JSONObject();
        activateRequest.put("token", token);
        activateRequest.put("serverKey", ZalmeRioServerKeyManager.getInstance().getServerKey());
        // Send post request
        con.setDoOutput(true); //Triggers POST.
        con.setDoInput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(activateRequest.toString());
        wr.flush();
        wr.close();

        // Only 200 counts as success, so any other code, including other 2xx codes, takes the
        // error path below.
        int responseCode = con.getResponseCode();

        if (responseCode == 200) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));

            LicenseSetterRequest req = new LicenseSetterRequest();
            JSONParser parser = new JSONParser();
            // The reply must be a JSON object whose response member holds a licenseKey string. If
            // the response member is missing, a NullPointerException reaches activateLicenseToken,
            // which turns it into a 400.
            JSONObject licenseKey = (JSONObject)parser.parse(in);
            JSONObject jsRsponse = (JSONObject)licenseKey.get("response");
            req.setLicenseKey((String)jsRsponse.get("licenseKey"));
            in.close();
            // The parsed key goes through the same validation, saving and auditing as a direct
            // PUT, so a missing licenseKey ends as a bad-request response.
            return setLicense(request, req);
        }

        // The remote status code is copied into the response, so a 404 from the licensing site
        // reaches the client as a 404.
        this.response.setErrorMessage("could not connect to users license website [http response code: " + responseCode + "]");
        this.response.setSuccess(false);
        this.response.setHttpStatusCode(responseCode);
        log.error("could not connect to users license website [http response code: " + responseCode + "]\nurl: " + url);
        return createResponse(this.response);
    }
    /**
     * Returns the license.website property, or the built-in default when the property is unset. If
     * the lookup throws, the error is logged and the default is kept.
     */
    private String getDomain() {
        String domain = "https://licensing.example/users";
        try {
            domain = Configuration.getInstance().getPropertiesManager().getProperty("license.website", domain);
        } catch (Exception e) {
            log.error("could not get license website domain property", e);
        }
        return domain;
    }
}
