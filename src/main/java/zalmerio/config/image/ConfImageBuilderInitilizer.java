/*
 * Declares the single hook that fills a ConfigurationImageBuilder from an HTTP request, with an
 * ErrorModel passed along.
 */
package zalmerio.config.image;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.error.ErrorModel;

public abstract class ConfImageBuilderInitilizer {	
	
	public abstract void updateConfImageBuilder(HttpServletRequest request, 
			ConfigurationImageBuilder builder, ErrorModel errmodel);
	
}
