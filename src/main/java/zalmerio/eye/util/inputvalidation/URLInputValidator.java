package zalmerio.eye.util.inputvalidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Validates the URL input parameters for possible
 * malicious inputs; it can use Javascript or internal
 * functions to detect if the input may be malicious
 * and how to clean the input
 * 
 * <code>{@link URLInputValidator}</code> configuration in
 * the Zalmerio xml configuration file
 * <br/>
 * <br/>
 * 
 * <b>Attributes</b>:
 * <table border="1">
 * <tr><td>name</td>
 * <td>name of the URL input validator</td>
 * </tr>
 * <br/>
 * <br/>
 * 
 * <b>Children</b>:
 * 
 * <table border="1">
 * <tr>
 * <td>ParamInputValidators</td>
 * <td>
 * Other {@link URLInputValidator} which must be applied
 * for this URL
 * Can contain 0 or more {@link URLInputValidator}
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>Include</td>
 * <td>
 * List of parameter names (separated by comma) which are validated
 * by this URL input validator
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>Exclude</td>
 * <td>
 * List of parameter names (separated by comma) which are excluded from be 
 * validated by this URL input validator
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>InputValidators</td>
 * <td>
 * List of {@link InputValidatorInfo}s used by this {@link URLInputValidator}
 * </td>
 * </tr>
 * 
 * </table>
 * <br/>
 * <br/>
 * 
 * <b>Example</b>:
<pre>
                  &lt;URLInputValidator
                  name=&quot;/a_sq*t1.jsp&quot;&gt;
                  
                  &lt;Include&gt;param1&lt;/Include&gt;
                  &lt;!-- 
                  &lt;Exclude&gt;cmd_a,exclude_test_a*&lt;/Exclude&gt;
                  --&gt;
                  
                  &lt;InputValidators&gt;
                  	&lt;InputValidator id=&quot;alphanumeric&quot;/&gt;
                  &lt;/InputValidators&gt;
                  
                  &lt;ParamInputValidators&gt;
                  	&lt;URLInputValidator name=&quot;obj&quot;&gt;
                  		&lt;InputValidators&gt;
                  			&lt;InputValidator id=&quot;text&quot;/&gt;
                  		&lt;/InputValidators&gt;
                  	&lt;/URLInputValidator&gt;
                  	
                  &lt;/ParamInputValidators&gt;
                  &lt;/URLInputValidator&gt;
 </pre> 
 * 
 * In this example, for the URL path <code>/a_sq*t1.jsp</code>
 * the parameter "param1" is validated with "alphanumeric"
 * and at the same time object "obj" is validated with the text
 * filter
 * 
 * 
 * <br/>
 * <br/>
 * <b>Usage</b>:
 * <br/>
 * If a URL accepts parameters, for each parameter input
 * an associated {@link URLInputValidator} specifies
 * how to validate the parameter value for possible
 * malicious values
 *
 */
public class URLInputValidator
{
	/**
	 * Javascript validator type
	 */
	protected static final String JAVASCRIPT_VALIDATOR_TYPE = "js";
	
	/**
	 * internal validator type
	 */
	protected static final String INTRENAL_VALIDATOR_TYPE = "internal";
	
	
	/**
	 * name constant for param name matching any name 
	 */
	protected static final String DEFAULT_KEY = "DEFAULT";
	
	public static final String URL_INPUT_VALIDATOR_TAG = "URLInputValidator";
	public static final String PARAM_INPUT_VALIDATOR_TAG = "ParamInputValidators";
	public static final String INPUT_VALIDATORS_TAG = "InputValidators";
	public static final String INPUT_VALIDATOR_TAG = "InputValidator";
	public static final String INCLUDE_TAG = "Include";
	public static final String EXCLUDE_TAG = "Exclude";
	public static final String NAME_ATT = "name";
	public static final String ID_ATT = "id";
	public static final String INHERIT_ATT = "inherit";
	
	/**
	 * type of this URL Input Validator
	 */
	protected String type = JAVASCRIPT_VALIDATOR_TYPE;

	/**
	 * the name of this validator (ie what url param this validator can validate)
	 */
	protected String name;

	/**
	 * map of {@link URLInputValidator}s for params;
	 * this is used if the validator is used
	 * in a same request for more parameters
	 * (for example:
	 * <pre>
	 * 	&lt;URLInputValidator
     	name=&quot;/a_sq*t1.jsp&quot;&gt;
     	
     		&lt;ParamInputValidators&gt;
	        	&lt;URLInputValidator name=&quot;obj&quot;&gt;
	        		&lt;InputValidators&gt;
	        		...
	        		</pre>
	 * allows to treat the param "obj" with a different type of validation than the outer validator
	 * 
	 * the key is the parameter name and the value is the associated {@link URLInputValidator}
	 * it should be used if this validator is used in the context of a param validator
	 * (that is it is a value of a ParamInputValidator entry)
	 */
	protected HashMap<String, URLInputValidator> paramNameInputValidators;
	
	/**
	 * pattern of the above map - 
	 * map of name pattern key and associated 
	 * param url patterns for the validator to be used
	 * used when no match is found in {@link URLInputValidator#paramNameInputValidators}
	 * key - the original pattern
	 * value - the regex pattern
	 */
	protected HashMap<String, Pattern> paramNamePatternsInputValidators;

	
	/**
	 * list of parameter names for which the input validators apply
	 * the rest of the parameters are not validated
	 */
	protected HashSet<String> includeParams;
	

	/**
	 * list of parameter names for which the input validators 
	 * must not be applied
	 */
	protected HashSet<String> excludeParams;
	
	/**
	 * map of regex patterns for includeParams
	 */
	protected HashMap<String, Pattern> includeParamsPatterns;
	

	/**
	 * map of regex patterns for excludeParams
	 */
	protected HashMap<String, Pattern> excludeParamsPatterns;
	
	/**
	 * list of {@link InputValidatorInfo} to apply
	 */
	protected List<String> inputValidators;
	
	/**
	 * Each section replaces its fields only when it is present and non-empty. Otherwise the fields
	 * keep their earlier values, which are null on a new instance. A null include list is read by
	 * getParamNameInputValidator as no include list.
	 */
	public void setConfiguration(Element elem)
	{
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		
		// process the include tags
		Element includeElem = XMLUtil.getElementByTagName(elem, INCLUDE_TAG);
		if(includeElem != null)
		{
			if(includeElem != null)
			{
				String data = XMLUtil.getElementData(includeElem);
				if(data != null)
				{
					data = data.trim();
					if(data.length() > 0)
					{
						// Items are split on commas but not trimmed, so "a, b" yields "a" and " b"
						// with a leading space.
						String[] includes = data.split(",");
						
						HashSet<String> includeParamsSet = new HashSet<String>();
						HashMap<String, Pattern> includeParamPatternsMap = new HashMap<String, Pattern>();
						for(int i = 0; i < includes.length; i++)
						{
							String include = includes[i];
							// Only '*' is rewritten, to ".*". For example, "exclude_test_a*"
							// becomes "exclude_test_a.*" and matches "exclude_test_abc". Other
							// characters keep their regex meaning, so '.' matches any character.
							// Include patterns keep their case.
							if(include.indexOf("*") != -1)
							{
								String includePattern = ZalmerioUtil.replaceAll(include, "*", ".*");
								Pattern p = Pattern.compile(includePattern);
								includeParamPatternsMap.put(include, p);
							}
							else
							{
								includeParamsSet.add(include);
							}
						}
						
						includeParams = includeParamsSet;
						includeParamsPatterns = includeParamPatternsMap;
					}
				}
			}
		} // end include tags
		
		// process the exclude tags
		Element excludeElem = XMLUtil.getElementByTagName(elem, EXCLUDE_TAG);
		if(excludeElem != null)
		{
			if(excludeElem != null)
			{
				String data = XMLUtil.getElementData(excludeElem);
				if(data != null)
				{
					data = data.trim();
					if(data.length() > 0)
					{
						String[] excludes = data.split(",");
						
						HashSet<String> excludeParamsSet = new HashSet<String>();
						HashMap<String, Pattern> excludeParamPatternsMap = new HashMap<String, Pattern>();
						for(int i = 0; i < excludes.length; i++)
						{
							String exclude = excludes[i];
							// Same rewrite as for Include. A name goes either into the pattern map
							// or into the exact set, never both.
							if(exclude.indexOf("*") != -1)
							{
								String excludePattern = 
									ZalmerioUtil.replaceAll(exclude, "*", ".*");
								
								Pattern p = Pattern.compile(excludePattern);
								excludeParamPatternsMap.put(exclude, p);
							}
							else
							{
								excludeParamsSet.add(exclude);
							}
						}
						
						excludeParams = excludeParamsSet;
						excludeParamsPatterns = excludeParamPatternsMap;
					}
				}
			}
		} // end exclude tags
		
		// process input validators
		Element inputValidatorsElem = 
			XMLUtil.getElementByTagName(elem, INPUT_VALIDATORS_TAG);
		
		if(inputValidatorsElem != null)
		{
			List<Element> list = 
				XMLUtil.getChildsElementsByTagName(inputValidatorsElem, 
					INPUT_VALIDATOR_TAG);
			if(list != null)
			{
				// InputValidator children without an id are skipped. The remaining ids keep
				// document order.
				List<String> inputValidatorsList = new ArrayList<String>();
				for(int i = 0; i < list.size(); i++)
				{
					Element e = list.get(i);
					String id = XMLUtil.getAttribute(e, ID_ATT, null);
					if(id != null)
					{
						inputValidatorsList.add(id);
					}
				}
				
				inputValidators = inputValidatorsList;
			}
		} // END process input validators
		
		// process param input validators
		Element paramsInputValidatorsElem = 
			XMLUtil.getElementByTagName(elem, PARAM_INPUT_VALIDATOR_TAG);
		
		if(paramsInputValidatorsElem != null)
		{
			List<Element> list = 
				XMLUtil.getChildsElementsByTagName(paramsInputValidatorsElem, 
					URL_INPUT_VALIDATOR_TAG);
			if(list != null)
			{
				HashMap<String, URLInputValidator> paramNameInputValidatorsMap = 
					new HashMap<String, URLInputValidator>();
				
				HashMap<String, Pattern> paramNamePatternsInputValidatorsMap =
					new HashMap<String, Pattern>();
				
				for(int i = 0; i < list.size(); i++)
				{
					Element e = list.get(i);
					
					URLInputValidator paramInputValidator = 
						new URLInputValidator();
					
					// Children are configured recursively, so each child may carry its own
					// Include, Exclude and nested ParamInputValidators.
					paramInputValidator.setConfiguration(e);
					
					// the name may hold several comma separated param names
					String name = paramInputValidator.getName();
					// One child instance is shared under every name in its list. For example,
					// "obj,item*" registers the same validator under "obj" and under "item*".
					String[] names = name.split(",");
					for(int j = 0; j < names.length; j++)
					{
						name = names[j];
					
						// Pattern names are also stored under their raw text, so a pattern match
						// can fetch the validator by that key. A child named "DEFAULT" is the
						// fallback used by getParamNameInputValidator.
						paramNameInputValidatorsMap.put(name, paramInputValidator);
						if(name.indexOf("*") != -1)
						{
							// Name patterns are lowercased and compared against the lowercased
							// parameter name, so a pattern match ignores case. The exact lookup
							// does not ignore case.
							String namePattern = 
								ZalmerioUtil.replaceAll(name, "*", ".*").toLowerCase();
							
							Pattern p = Pattern.compile(namePattern);
							paramNamePatternsInputValidatorsMap.put(name, p);
						}
					}
				}
				
				paramNameInputValidators = paramNameInputValidatorsMap;
				paramNamePatternsInputValidators = paramNamePatternsInputValidatorsMap;
			}
		} // end processing param input validators
	}
	
	/**
	 * gets the {@link URLInputValidator} for the given parameter name
	 * 
	 * @param paramName 
	 * 
	 * @return
	 * 	returns this URL input validator if this URL Input Validator 
	 * does not have any {@link URLInputValidator}s for parameter names; 
	 * otherwise the {@link URLInputValidator} that best suits the
	 * given parameter name, or null if none applies
	 */
	public URLInputValidator getParamNameInputValidator(String paramName)
	{
		// Without child validators, this validator applies to every parameter.
		if(paramNameInputValidators == null || 
				paramNameInputValidators.size() == 0)
		{
			return this;
		}
		
		// search for exact match first
		URLInputValidator paramNameInputValidator =
			paramNameInputValidators.get(paramName);
		
		// then search the name patterns
		if(paramNameInputValidator == null)
		{
			// HashMap order is unspecified, so when several patterns match, which validator wins
			// is not fixed.
			Iterator<Map.Entry<String,Pattern>> it = 
				paramNamePatternsInputValidators.entrySet().iterator();
			
			while(it.hasNext())
			{
				Map.Entry<String,Pattern> entry = it.next();
				String key = entry.getKey();
				Pattern p = entry.getValue();
				Matcher m = p.matcher(paramName.toLowerCase());
				if(m.matches())
				{
					paramNameInputValidator = 
						paramNameInputValidators.get(key);
					
					break;
				}
			}
		}
		
		// The "DEFAULT" child is used only when the parameter is in the include list (exactly or
		// by pattern) or when there is no include list. Otherwise the result is null. Exclude
		// lists are not consulted here.
		if(paramNameInputValidator == null)
		{
			boolean useDefault = false;
			
			if(includeParams != null && includeParams.size() > 0)
			{
				if(includeParams.contains(paramName))
				{
					useDefault = true;
				}
				else
				{
					// search in pattern map for include param pattern!
					if(includeParamsPatterns != null)
					{
						// Include patterns are matched against the name as given, without
						// lowercasing.
						Iterator<Pattern> it = includeParamsPatterns.values().iterator();
						while(it.hasNext())
						{
							Pattern p = it.next();
							Matcher m = p.matcher(paramName);
							if(m.matches())
							{
								useDefault = true;
							}
						}
					}
				}
			}
			else
			{
				// no param to include so use the default validator
				useDefault = true;
			}
			
			if(useDefault)
			{
				paramNameInputValidator =
					paramNameInputValidators.get(DEFAULT_KEY);
			}
		}
		
		return paramNameInputValidator;
	}
	
	public boolean validateInput(String input)
	{
		return true;
	}
	
	public String stripXSS(String value)
	{
		return value;
	}

	
	public String getName()
	{
		return name;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public List<String> getInputValidators()
	{
		return inputValidators;
	}


	public void setInputValidators(List<String> inputValidators)
	{
		this.inputValidators = inputValidators;
	}
}
