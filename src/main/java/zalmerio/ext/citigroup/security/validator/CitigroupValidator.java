/*
 * Decides whether the user behind a web request passes an external ticket check. validate copies
 * the request parameters, finds the user's security record, and asks the configuration whether the
 * user's roles call for the check; a single exempt role is enough to skip it. If the check
 * applies, the configured ticket validator decides; otherwise the user passes. The result goes
 * into the inherited isValidate field and is also pushed into the user's external validator, where
 * the configuration's ignore flag can force it to true. While no configuration is preset, each
 * call reloads one from the default file.
 */
package zalmerio.ext.citigroup.security.validator;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import zalmerio.ext.citigroup.security.thirdparty.CitiGroupTicketValidation;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ExternalValidator;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;

public class CitigroupValidator extends ExternalValidator {

	/**
	 * Optional preset configuration; while it is null, validate, getValidationURL and useValidator
	 * each parse the default file again on every call.
	 */
	protected CitigroupValidatorConfiguration cgConf;
	
	public CitigroupValidator(){
		super();
	}
	
	public boolean validate(HttpServletRequest request){
		// Wraps the request in a callback handler so both entry points share one path.
		return validate(new WebCallbackHandler(null, null, request));
	}
	
	public boolean validate(CallbackHandler callbackHandler){
		// A null handler fails at once and leaves isValidate untouched.
		if(callbackHandler == null)
			return false;
		
		Callback callbacks[] = new Callback[1];  
		  
		callbacks[0] = new RequestCallback(); 
		
		// createCGValidatorConf(null) reads the default path and never returns null, so the later
		// conf != null check always holds.
		CitigroupValidatorConfiguration conf = cgConf != null ? cgConf : CitigroupValidatorConfiguration.createCGValidatorConf(null);
		
		try {
			  
			// The handler fills in the request callback; an IOException or an unsupported callback
			// ends validation with false.
			callbackHandler.handle(callbacks);

			HttpServletRequest request = ((RequestCallback)callbacks[0]).getRequest();
			Map paramMap = request.getParameterMap();
			
			// Copies only non-null names and values; servlet parameter values are String arrays,
			// which formatParameterMap joins with semicolons.
			HashMap params = new HashMap();
			
			if(paramMap != null){
				Iterator it = paramMap.keySet().iterator();
				
				String paramName = null;
				Object paramValue = null;
				while(it.hasNext()){
					paramName = (String)it.next();
					paramValue = paramMap.get(paramName);
					
					if(paramName != null && paramValue != null)
						params.put(paramName, paramValue);
				}
			}
			
			// Hands the copied parameters to the base class before any decision is made.
			setParameters(params);

			// With no security record or no user, userName stays NA and needsToValidate stays
			// true, so the check runs.
			String userName = "NA";
			boolean needsToValidate = true;
			
			UserSecurity security = WebSecurityManager.getInstance().getUserSecurity(request);
			
			if(security != null){
				ZalmerioUser user = security.getUser();
				
				if(user != null){
					Collection roles = user.getAllPoliciesNames();
					// For example, roles admin and viewer with viewer mapped to useValidator false
					// give false and skip the check; unmapped roles count as requiring it.
					needsToValidate = conf.rolesUseValidator(roles); //if no roles found, must validate
					userName = user.getDisplayName();
				}
			}
			
			// Stays true when the check is skipped, so the external validator is marked valid;
			// when the check runs, it takes the configuration's ignore flag instead.
			boolean ignoreTicketValidation = true;
			
			if(conf != null){
				if(needsToValidate){
					ignoreTicketValidation = conf.isIgnoreTicketValidation();
					
					CitiGroupTicketValidation ticketValidation = conf.getCgTicketValidation();
					
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Citigroup validation - using ticket validaton " 
							+ (ticketValidation != null ? ticketValidation.toString() : "NULL"));
					if(ticketValidation != null){
						// The ticket validator receives the same copied map that was passed to
						// setParameters.
						isValidate = ticketValidation.validateTicket(params);
					
						
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Citigroup validation " 
								+ (isValidate ? "succeeded" : "failed") 
								+ " for user " + userName 
								+ " using parameters: " + formatParameterMap(params));
					}else{
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Citigroup validation failed for user " 
								+ userName + " - no ticket validation found");
							
						// Without a configured ticket validator the check fails, though the ignore
						// flag can still mark the external validator valid.
						isValidate = false;
					}
				}else{
					isValidate = true;
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "No need to validate user " + userName);
				}
			}
			
			// The external validator's state is set only when it is an ExternalValidator, and it
			// receives the ignore flag ORed with the result.
			if(security != null){
				Validator extValidator = security.getExternalValidator();
				
				if(extValidator != null && (extValidator instanceof ExternalValidator)){
					((ExternalValidator)extValidator).setValid(ignoreTicketValidation || isValidate);
				}
			}
		  
		  } catch (IOException ioe) {  
		    return false;  
		      
		  } catch (UnsupportedCallbackException uce) {  
		      
		    return false;  
		  }  	 
		
		// The return value leaves out the ignore flag, so with ignoreTicketValidation true a
		// failed check returns false while the external validator is marked valid.
		return isValidate; 
	}

	/**
	 * Builds a log string such as parameters: a=1;2,b=x from String or String[] values; other
	 * value types are skipped, and a null or empty map gives no parameters.
	 */
	protected String formatParameterMap(Map paramMap) {
		StringBuffer sb = new StringBuffer();
		
		if(paramMap != null && !paramMap.isEmpty()){
			Iterator it = paramMap.keySet().iterator();
			
			while(it.hasNext()){
				String key = (String)it.next();
				Object value = paramMap.get(key);
				
				String valueStr;
				
				if(value instanceof String[]){
					StringBuffer strBf = new StringBuffer();
					String[] values = (String[])value;
					
					for(int i=0; i < values.length; i++){
						// The separator goes before every value except the first, so an empty
						// array yields an empty string and still prints as a=.
						if(strBf.length() > 0)
							strBf.append(";");
						strBf.append(values[i]);
					}
					
					valueStr = strBf.toString();
				}else if(value instanceof String)
					valueStr = (String)value; 
				else
					valueStr = null;
					
				if(valueStr != null){
					if(sb.length() > 0)
						sb.append(",");
					
					sb.append(key + "=" + valueStr);
				}
			}
			
			return "parameters: " + sb.toString();
		}else
			return "no parameters";
	}

	public CitigroupValidatorConfiguration getCgConf() {
		return cgConf;
	}

	public void setCgConf(CitigroupValidatorConfiguration cgConf) {
		this.cgConf = cgConf;
	}

	@Override
	public String getValidationURL() {
		// Returns the configured validation URL, which is an empty string by default.
		CitigroupValidatorConfiguration conf = cgConf != null ? cgConf : CitigroupValidatorConfiguration.createCGValidatorConf(null);
		
		if(conf != null)
			return conf.getValidationUrl();
		
		return null;
	}
	
	public boolean useValidator(String roleName){
		// Roles absent from the configuration count as requiring the validator.
		CitigroupValidatorConfiguration conf = cgConf != null ? cgConf : CitigroupValidatorConfiguration.createCGValidatorConf(null);
		
		if(conf != null)
			return conf.roleUsesValidator(roleName);
		
		return false;
	}

	public void update(SecurityInfo info) {  
	}  
}
