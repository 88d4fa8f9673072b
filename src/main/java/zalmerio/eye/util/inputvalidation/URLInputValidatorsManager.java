/*
 * Reads URL input-validation rules from a base XML file and an optional user XML file, then
 * answers which validator applies to a URL and whether a URL is excluded. The singleton
 * constructor runs load() and then init(). load() passes each file through setConfiguration, which
 * builds new collections for each section and assigns them to the fields, so sections read from
 * the user file replace, rather than merge with, those from the base file. Validator lookup tries
 * the exact URL, then the wildcard names, then a DEFAULT entry that the include list gates. init()
 * separately gathers script infos from the "inputValidation" script group.
 */
package zalmerio.eye.util.inputvalidation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptInfo;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

public class URLInputValidatorsManager {
    /**
     * Lazily created by getInstance(); creating it reads both configuration files and the script
     * infos.
     */
    private static URLInputValidatorsManager current = null;

    /**
     * Assigned by init() only when the script group has at least one script, so it can stay null.
     */
    protected List<ZalmerioScriptInfo> scriptInfosList;

    /**
     * Keyed by InputValidatorInfo id; entries whose id is null are dropped.
     */
    protected HashMap<String, InputValidatorInfo> inputValidatorInfos;

    protected HashSet<String> includeUrls;
    /**
     * Wildcard include entries, keyed by their configured text; entries without '*' go to
     * includeUrls instead.
     */
    protected HashMap<String, Pattern> includeUrlPatterns;

    protected HashSet<String> excludeUrls;
    protected HashMap<String, Pattern> excludeUrlPatterns;

    /**
     * Every comma-separated validator name maps to its validator here, wildcard names and DEFAULT
     * included, so a URL equal to a wildcard name's literal text is found by a direct get.
     */
    protected HashMap<String, URLInputValidator> urlInputValidators;
    /**
     * Holds only the wildcard names; getURLInputValidator uses the matching key to look the
     * validator up again in urlInputValidators.
     */
    protected HashMap<String, Pattern> urlPatternsInputValidators;

    protected final static String DEFAULT_KEY = "DEFAULT";
    protected final static String INPUT_VALIDATOR_INFOS_TAG = "InputValidatorInfos";
    protected final static String URL_INPUT_VALIDATORS_TAG = "URLInputValidators";
    protected final static String INCLUDE_TAG = "Include";
    protected final static String EXCLUDE_TAG = "Exclude";

    protected static final Logger log = Logger.getLogger(URLInputValidatorsManager.class);

    public static URLInputValidatorsManager getInstance() {
        if (current == null) {
            synchronized (URLInputValidatorsManager.class) {
                if (current == null) {
                    current = new URLInputValidatorsManager();
                }
            }
        }
        return current;
    }

    private URLInputValidatorsManager() {
        load();
        init();
    }

    /**
     * The user file is read only if the base file exists, and it is read second so its sections
     * win.
     */
    public void load() {
        File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/urlInputValidators.xml").getAbsoluteFile();
        if (f.exists()) {
            load(f);

            f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/urlInputValidators.user.xml").getAbsoluteFile();
            if (f.exists()) {
                load(f);
            }
        }
    }

    /**
     * Any exception, including one thrown inside setConfiguration, is logged without its stack
     * trace and not rethrown; sections assigned before the failure stay in effect.
     */
    protected void load(File f) {
        try {
            Document doc = XMLUtil.parseXML(f.getAbsolutePath());
            if (doc != null) {
                Element elem = doc.getDocumentElement();
                if (elem != null) {
                    setConfiguration(elem);
                }
            }
        } catch (Exception e) {
            log.error("Failed to parse configuration merge xml " + f);
        }
    }

    protected void init() {
        ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("inputValidation");
        List<ZalmerioScriptWrapper> list = groupWrapper == null ? null : groupWrapper.getScriptsInfoList();
        List<ZalmerioScriptInfo> infosList = new ArrayList<ZalmerioScriptInfo>();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                ZalmerioScriptWrapper scriptWrapper = list.get(i);
                ZalmerioScriptInfo scriptInfo = scriptWrapper.getInfo();
                if (scriptInfo == null) {
                    // A wrapper whose info has not been built yet is initialised first so
                    // getInfo() can be read again.
                    scriptWrapper.init();
                    scriptInfo = scriptWrapper.getInfo();
                }
                infosList.add(scriptInfo);
            }
            scriptInfosList = infosList;
        }
    }

    protected void setConfiguration(Element elem) {
        //Setting InputValidatorInfos
        Element inputValidatorInfosElem = XMLUtil.getElementByTagName(elem, INPUT_VALIDATOR_INFOS_TAG);
        // The map is replaced whenever the InputValidatorInfo list is non-null, and a duplicate id
        // keeps the later element.
        if (inputValidatorInfosElem != null) {
            List<Element> list = XMLUtil.getChildsElementsByTagName(inputValidatorInfosElem,
                    "InputValidatorInfo");
            if (list != null) {
                HashMap<String, InputValidatorInfo> infosMap = new HashMap<String, InputValidatorInfo>();
                for (int i = 0; i < list.size(); i++) {
                    Element e = list.get(i);
                    InputValidatorInfo inputValidatorInfo = new InputValidatorInfo();
                    inputValidatorInfo.setConfiguration(e);
                    String id = inputValidatorInfo.getId();
                    if (id != null) {
                        infosMap.put(id, inputValidatorInfo);
                    }
                }
                inputValidatorInfos = infosMap;
            }
        }

        Element urlInputValidatorsElem = XMLUtil.getElementByTagName(elem, URL_INPUT_VALIDATORS_TAG);

        //Setting includeUrls & include pattern
        Element includeElem = XMLUtil.getElementByTagName(urlInputValidatorsElem, INCLUDE_TAG);
        if (includeElem != null) {
            if (includeElem != null) {
                String data = XMLUtil.getElementData(includeElem);
                if (data != null) {
                    data = data.trim();
                    if (data.length() > 0) {
                        // Entries are split on commas but not trimmed, so "a.jsp, b.jsp" stores "
                        // b.jsp" with a leading space, which never equals "b.jsp".
                        String[] includes = data.split(",");
                        HashSet<String> includeUrlsSet = new HashSet<String>();
                        HashMap<String, Pattern> includeUrlPatternsMap = new HashMap<String, Pattern>();
                        for (int i = 0; i < includes.length; i++) {
                            String include = includes[i];
                            if (include.indexOf("*") != -1) {
                                String includePattern =
                                        ZalmerioUtil.replaceAll(include, "*", ".*");
                                Pattern p = Pattern.compile(includePattern);
                                includeUrlPatternsMap.put(include, p);
                            } else {
                                includeUrlsSet.add(include);
                            }
                        }
                        // Both include collections are replaced only when the Include text is
                        // non-blank; blank text leaves earlier values in place.
                        includeUrls = includeUrlsSet;
                        includeUrlPatterns = includeUrlPatternsMap;
                    }
                }
            }
        }
        //Setting excludeUrls & exclude pattern
        Element excludeElem = XMLUtil.getElementByTagName(urlInputValidatorsElem, EXCLUDE_TAG);
        if (excludeElem != null) {
            if (excludeElem != null) {
                String data = XMLUtil.getElementData(excludeElem);
                if (data != null) {
                    data = data.trim();
                    if (data.length() > 0) {
                        // Exclude entries are parsed exactly as the include entries above.
                        String[] excludes = data.split(",");
                        HashSet<String> excludeUrlsSet = new HashSet<String>();
                        HashMap<String, Pattern> excludeUrlPatternsMap = new HashMap<String, Pattern>();
                        for (int i = 0; i < excludes.length; i++) {
                            String exclude = excludes[i];
                            if (exclude.indexOf("*") != -1) {
                                String excludePattern =
                                        ZalmerioUtil.replaceAll(exclude, "*", ".*");
                                Pattern p = Pattern.compile(excludePattern);
                                excludeUrlPatternsMap.put(exclude, p);
                            } else {
                                excludeUrlsSet.add(exclude);
                            }
                        }
                        excludeUrls = excludeUrlsSet;
                        excludeUrlPatterns = excludeUrlPatternsMap;
                    }
                }
            }
        }

        //Seting URLInputValidators(s) configuration
        List<Element> list = XMLUtil.getChildsElementsByTagName(urlInputValidatorsElem,
                "URLInputValidator");
        if (list != null) {
            HashMap<String, URLInputValidator> urlInputValidatorsMap = new HashMap<String, URLInputValidator>();
            HashMap<String, Pattern> urlPatternsInputValidatorsMap = new HashMap<String, Pattern>();

            for (int i = 0; i < list.size(); i++) {
                Element e = list.get(i);
                URLInputValidator urlInputValidator = new URLInputValidator();
                urlInputValidator.setConfiguration(e);
                String name = urlInputValidator.getName();
                String[] names = name.split(",");
                for (int j = 0; j < names.length; j++) {
                    name = names[j];
                    // A name repeated in a later URLInputValidator element overwrites the earlier
                    // mapping.
                    urlInputValidatorsMap.put(name, urlInputValidator);
                    if (name.indexOf("*") != -1) {
                        String namePattern = ZalmerioUtil.replaceAll(name, "*", ".*");
                        Pattern p = Pattern.compile(namePattern);
                        urlPatternsInputValidatorsMap.put(name, p);
                    }
                }
            }

            urlInputValidators = urlInputValidatorsMap;
            urlPatternsInputValidators = urlPatternsInputValidatorsMap;
        }
    }

    /**
     * Checks the exact set first and then each wildcard pattern; excludeUrlPatterns is assigned
     * together with excludeUrls, so it is non-null here.
     */
    public boolean isExcludeUrl(String url) {
        if (excludeUrls == null) return false;
        boolean isExclude = excludeUrls.contains(url);
        if (!isExclude) {
            for (Pattern p : excludeUrlPatterns.values()) {
                Matcher m = p.matcher(url);
                if (m.matches()) {
                    isExclude = true;
                    break;
                }
            }
        }
        return isExclude;
    }

    public URLInputValidator getURLInputValidator(String url) {
        if (urlInputValidators == null) return null;

        URLInputValidator urlInputValidator = urlInputValidators.get(url);
        if (urlInputValidator == null) {
            // HashMap iteration order is unspecified, so when two wildcard names match the same
            // URL, the configuration order does not decide which one is returned.
            for (Map.Entry<String, Pattern> entry : urlPatternsInputValidators.entrySet()) {
                String key = entry.getKey();
                Pattern p = entry.getValue();
                Matcher m = p.matcher(url);
                if (m.matches()) {
                    urlInputValidator = urlInputValidators.get(key);
                    break;
                }
            }
        }
        if (urlInputValidator == null) {
            boolean useDefault = false;
            // A null or empty includeUrls set selects DEFAULT without consulting
            // includeUrlPatterns.
            if (includeUrls == null || includeUrls.size() <= 0) useDefault = true;
            else {
                if (includeUrls.contains(url)) useDefault = true;
                else if (includeUrlPatterns != null) {
                    loopp:
                    for (Pattern p : includeUrlPatterns.values()) {
                        Matcher m = p.matcher(url);
                        if (m.matches()) {
                            useDefault = true;
                            break loopp;
                        }
                    }
                }
            }

            // Returns null when DEFAULT is not configured or the URL is outside the include list.
            urlInputValidator = useDefault ? urlInputValidators.get(DEFAULT_KEY) : null;
        }

        return urlInputValidator;
    }

    /**
     * Returns null when no infos were loaded or the id is unknown.
     */
    public InputValidatorInfo getInputValidatorInfo(String id) {
        if (inputValidatorInfos != null)
            return inputValidatorInfos.get(id);
        return null;
    }

    public List<ZalmerioScriptInfo> getScriptInfosList() {
        return scriptInfosList;
    }

    public void setScriptInfosList(List<ZalmerioScriptInfo> scriptInfosList) {
        this.scriptInfosList = scriptInfosList;
    }
}
