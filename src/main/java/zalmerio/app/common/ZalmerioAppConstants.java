/*
 * Collects shared constants: names for the current log, module, template and other objects, an
 * operation key with its add and edit values, filter kind names, object type names, attribute
 * names for header, message, forward and refresh data, and names for paths and lists. Callers use
 * these fields so each name has one spelling; HELP_LOCATION, for one, is the query parameter name
 * in help links.
 */
package zalmerio.app.common;

public class ZalmerioAppConstants {

	/**
	 * Read from the system properties once, when the class loads, so it holds the platform line
	 * separator.
	 */
	public static final String SEP = System.getProperty("line.separator");

	public static final String CURRENT_LOG = "CURRENT_LOG";
	public static final String LOG_ID = "LOG_ID";

	public static final String MODULE_ID = "MODULE_ID";

	public static final String CURRENT_MODULE = "CURRENT_MODULE";

	public static final String MAGICDIR_ID = "MAGICDIR_ID";

	public static final String OP = "OP";
	public static final String ADD_OP = "ADD";
	public static final String EDIT_OP = "EDIT";

	public static final String ERROR_OBJ = "ERROR_OBJ";
	public static final String BUILDER = "BUILDER";
	public static final String HELP_LOCATION = "Location";

	public static final String TEMP_OBJ = "TEMP_OBJ";

	public static final String STRING_FILTER = "StringFilter";

	public static final String PRIORITY_FILTER = "PriorityFilter";
	public static final String DATE_FILTER = "DateFilter";
	public static final String CHOICE_FILTER = "ChoiceFilter";
	public static final String MULTI_FILTER = "MultiFilter";

	public static final String LOG_TYPE = "Log";
	public static final String MODULE_TYPE = "Module";

	public static final String HEADER_TITLE_ATT = "HeaderTitle";
	public static final String MESSAGE_ATT = "Message";
	public static final String FORWARD_URL_ATT = "ForwardURL";
	public static final String DO_REFRSH_ATT = "DoRefresh";

	public static final String TEMPLATE_ID = "templateId";
	public static final String CURRENT_TEMPLATE = "CURRENT_TEMPLATE";
	public static final String WIZARD_PATH = "wizardPath";

	public static final String EXPORT_FLOW = "EXPORT_FLOW";

	public static final String LOG_FULL_PATH = "LOG_FULL_PATH";

	public static final String MAGIC_DIRECTORY_FULL_PATH = "MAGIC_DIRECTORY_FULL_PATH";

	public static final String PATTERNS_LIST = "PATTERNS_LIST";

	public static final String LINKS_TYPE = "LINKS_TYPE";

	/**
	 * The two link-type codes are the plain integers 1 and 2.
	 */
	public static final int OK_LINK_TYPE = 1;
	public static final int OK_CANCEL_LINK_TYPE = 2;

}
