package zalmerio.eye.util.inputvalidation;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Maintains a map of URL input validators;
 * they allow validation of input to avoid
 * malicious inputs
 *
 */
public class URLInputValidators
{
	/**
	 * Tag names for the URLValidators section and for its lists of URLs to include and exclude.
	 */
	public static final String URL_VALIDATORS_TAG = "URLValidators";
	public static final String URLS_TO_INCLUDE_TAG = "URLsToInclude";
	public static final String URLS_TO_EXCLUDE_TAG = "URLsToExclude";

	
	protected HashMap<String, URLInputValidator> urlInputValidators;
	protected HashSet<URLInputValidator> urlInputValidatorToInclude;
	protected HashSet<URLInputValidator> urlInputValidatorToExclude;
}
