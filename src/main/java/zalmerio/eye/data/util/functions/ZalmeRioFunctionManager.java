/*
 * Loads function and format definitions from XML files under the system and user configuration
 * directories. It also builds a class loader over jar and zip libraries so that expressions can
 * call external function classes. Construction runs init, which fills the simple and aggregate
 * function maps, then the format map, then builds the resolver mapper from new simple-function
 * instances, and finally builds the class loader. getAggFunctions reads the aggregate map and the
 * class loader to turn an expression into function instances. checkForChanged rebuilds only the
 * class loader; the maps are re-read only by init.
 */
package zalmerio.eye.data.util.functions;

import com.japisoft.formula.FunctionResolver;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.config.ZalmeRioFunctionAggConfig;
import zalmerio.eye.data.util.functions.config.ZalmeRioFunctionSimpleConfig;
import zalmerio.eye.data.util.functions.config.ZalmeRioFunctionsMgrConfig;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.impl.ZalmeRioExtCustomFunction;
import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.media.db.DBMedia.JarZipFilter;

public class ZalmeRioFunctionManager {

	protected static final Logger log = Logger.getLogger( ZalmeRioFunctionManager.class );

	public final static String FUNCTIONS_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/";
	public final static String FUNCTIONS_USER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/user/";
	public final static String FORMATS_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/formats/";
	public final static String FORMATS_USER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/user/formats/";

	public final static String FUNCTIONS_LIB_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/lib/";
	public final static String FUNCTIONS_LIB_USER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/user/lib/";

	/**
	 * Declared after log and the path constants, so static initialization has assigned them before
	 * this eager instance runs init.
	 */
	private static ZalmeRioFunctionManager current = new ZalmeRioFunctionManager(  );
	
	/**
	 * Values are ZalmeRioFunctionSimpleConfig objects, as getSimpleFunctions casts them;
	 * aggFunctions holds ZalmeRioFunctionAggConfig values under String keys, and formats maps a
	 * format type to its ZalmeRioFunctionFormat.
	 */
	protected HashMap simpleFunctions = new HashMap();
	protected HashMap aggFunctions = new HashMap();
	protected HashMap formats = new HashMap();
			
	/**
	 * Stays null when no simple function was created, so callers of getFunctionsResolverMapper
	 * must handle null.
	 */
	protected ZalmeRioFunctionResolverMapper resolverMapper = null;

	/**
	 * Null when neither lib directory yields a jar, zip or classes entry; loadFunctionClass then
	 * falls back to this class's own loader.
	 */
	protected URLClassLoader cload = null;
	
	/**
	 * These watch only the lib directories; checkForChanged uses them to decide when to rebuild
	 * cload.
	 */
	protected FileWatcher userWatcher = new FileWatcher(FUNCTIONS_LIB_USER_PATH);
	protected FileWatcher systemWatcher = new FileWatcher(FUNCTIONS_LIB_SYSTEM_PATH);
	
	public ZalmeRioFunctionManager() {
		init();
	}

	/**
	 * current is assigned eagerly when the class initializes, so the locked branch runs only if it
	 * is null.
	 */
	public static ZalmeRioFunctionManager getInstance() {
		if ( current == null ) {
			synchronized( ZalmeRioFunctionManager.class ) {
				if ( current == null ) {
					current = new ZalmeRioFunctionManager();
				}
			}
		}

		return current;
	}

	/**
	 * System directories are read before user directories, and putAll and put overwrite existing
	 * keys, so a user file replaces a system entry with the same key. Within one directory, the
	 * winner for a duplicate key follows the listFiles order, which is unspecified.
	 */
	protected void init() {

		simpleFunctions.clear();
		aggFunctions.clear();
		File f = new File(FUNCTIONS_SYSTEM_PATH);
		if (f.exists()) {
			File[] files = f.listFiles();
			for (int i=0;files!=null && i<files.length;i++) {
				if (files[i].isFile()) {
					addConfig(files[i]);
				}
			}
		}
		f = new File(FUNCTIONS_USER_PATH);
		if (f.exists()) {
			File[] files = f.listFiles();
			for (int i=0;files!=null && i<files.length;i++) {
				if (files[i].isFile()) {
					addConfig(files[i]);
				}
			}
		}

		formats.clear();
		f = new File(FORMATS_SYSTEM_PATH);
		if (f.exists()) {
			File[] files = f.listFiles();
			for (int i=0;files!=null && i<files.length;i++) {
				if (files[i].isFile()) {
					addFormat(files[i]);
				}
			}
		}
		f = new File(FORMATS_USER_PATH);
		if (f.exists()) {
			File[] files = f.listFiles();
			for (int i=0;files!=null && i<files.length;i++) {
				if (files[i].isFile()) {
					addFormat(files[i]);
				}
			}
		}

		// Each call creates new function instances from the configs. If none are created, the
		// mapper from an earlier run is kept.
		ZalmerioFunction[] functions = getSimpleFunctions();
		if (functions!=null && functions.length>0) {
			resolverMapper = new ZalmeRioFunctionResolverMapper();
			resolverMapper.setZalmeRioFunctions(functions);
		}

		initialzeFunctionsClassLoader();
	}

	/**
	 * Merges one config file into both maps; a file that is missing, is named void.txt or fails to
	 * parse adds nothing.
	 */
	protected void addConfig(File f) {
		ZalmeRioFunctionsMgrConfig config = getConfig(f);
		if (config!=null) {
			simpleFunctions.putAll(config.getSimpleFunctions());
			aggFunctions.putAll(config.getAggFunctions());
		}
	}

	/**
	 * Synchronized so that concurrent rebuilds from checkForChanged don't interleave. User lib
	 * entries are added before system ones, and URLClassLoader asks its parent first and then
	 * searches its URLs in order, so a class present in both lib directories is loaded from the
	 * user copy. If anything throws, the error is logged and cload keeps its previous value.
	 */
	public synchronized void initialzeFunctionsClassLoader() {
		if (cload!=null) {
			cload.clearAssertionStatus();
		}
		URLClassLoader temp = null;
		try {
			ArrayList urlsList = new ArrayList();
			File f = new File(FUNCTIONS_LIB_USER_PATH).getAbsoluteFile();

			if (f.exists()) {
				File[] allDrivers = f.listFiles(new JarZipFilter());
				if (allDrivers!=null) {
					for (int i=0;i<allDrivers.length;i++) {
						urlsList.add( allDrivers[i].toURL() );
					}
				}
				
				// For an existing directory, toURL ends with a slash, which URLClassLoader treats
				// as a directory of unpacked class files.
				File classesFile = new File(f, "classes");
				if (classesFile.exists()) {
					urlsList.add(classesFile.toURL());
				}
			}
			
			f = new File(FUNCTIONS_LIB_SYSTEM_PATH).getAbsoluteFile();
			
			if (f.exists()) {
				File[] allDrivers = f.listFiles(new JarZipFilter());
				if (allDrivers!=null) {
					for (int i=0;i<allDrivers.length;i++) {
						urlsList.add( allDrivers[i].toURL() );
					}
				}

				File classesFile = new File(f, "classes");
				if (classesFile.exists()) {
					urlsList.add(classesFile.toURL());
				}
			}
			
			URL[] urls = (URL[]) urlsList.toArray( new URL[urlsList.size()]);
			if (urls.length > 0) {
				temp = new URLClassLoader( urls, getClass().getClassLoader() );
				this.cload = temp;
			} else {
				// With no entries the loader is dropped, so lookups go through this class's own
				// loader.
				this.cload = null;

			}

		} catch (Throwable e) {
			log.error("Failed to initialzeDriverClassLoader", e);
		}
	}

	public ZalmeRioFunctionsMgrConfig getConfig( File f ) {

		// void.txt is skipped by name. Any parse or configuration exception is logged and returns
		// null, so one bad file doesn't stop init from loading the rest.
		if ( f == null || !f.getAbsoluteFile().exists() || f.getName().equalsIgnoreCase( "void.txt" ) )
			return null;
		try {

			Document doc = XMLUtil.parseXML( ( f.getAbsolutePath() ) );
			if ( doc == null )
				return null;

			Element elem = doc.getDocumentElement();
			if ( elem == null )
				return null;

			ZalmeRioFunctionsMgrConfig config = new ZalmeRioFunctionsMgrConfig();
			config.setConfiguration(elem);

			return config;

		} catch (Exception e) {

			log.error( "Failed to get function config for file " + f, e );

			return null;
		}

	}

	/**
	 * Returns the live map, so a caller's changes affect later getAggFunctions calls.
	 */
	public HashMap getAggFunctionsMap() {
		return aggFunctions;
	}

	public void setAggFunctions(HashMap aggFunctions) {
		this.aggFunctions = aggFunctions;
	}

	public HashMap getSimpleFunctionsMap() {
		return simpleFunctions;
	}
	
	/**
	 * Replaces the map without rebuilding resolverMapper, which keeps the functions from the last
	 * init.
	 */
	public void setSimpleFunctions(HashMap simpleFunctions) {
		this.simpleFunctions = simpleFunctions;
	}

	/**
	 * Works in two passes. First, every configured key found as a case-insensitive substring adds
	 * a new instance from createAggFunction, unless that returns null. Then each class.Name(
	 * reference adds an external instance. Because matching is by substring, a key sum also
	 * matches an expression containing cumsum(x).
	 */
	public ZalmerioAggFunction[] getAggFunctions (String expression) {
		ArrayList list = new ArrayList();

		if (expression==null || expression.length()==0) {
			return new ZalmerioAggFunction[0];
		}
		String expressionOrig = expression;
		expression = expression.toLowerCase();

		Iterator iter = aggFunctions.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			if (expression.indexOf( key.toLowerCase() )>=0) {
				ZalmeRioFunctionAggConfig config = (ZalmeRioFunctionAggConfig)aggFunctions.get(key);
				ZalmerioAggFunction func = config.createAggFunction();				
				if (func != null) {
					list.add(func);
				}
			}    		
		}

		// external functions are referenced as class.<fully.qualified.Name>(...)
		Pattern pat = Pattern.compile( "class\\.([\\.\\w]+)\\s*\\(" );
		// Runs on the original text because class names are case-sensitive; for class.org.x.Median
		// (a), group 1 is org.x.Median. The captured name may hold only letters, digits,
		// underscores and dots.
		Matcher matcher = pat.matcher( expressionOrig );

		while ( matcher != null && matcher.find() ) {
			String funcClass = matcher.group(1);
			if (funcClass != null && funcClass.length() > 0) {
				// A class that loads but is neither a ZalmerioAggFunction nor a FunctionResolver
				// is skipped. A class that fails to load goes on to the else branch below.
				Class funcType = loadFunctionClass( funcClass );
				if ( funcType != null && !ZalmerioAggFunction.class.isAssignableFrom( funcType )
						&& !FunctionResolver.class.isAssignableFrom( funcType ) ) {
					continue;
				}
				Object obj = funcType != null ? ClassResourceManager.createObject( funcClass, cload  ) : null;
				ZalmerioAggFunction func = null;
				if (obj != null) {
					if (obj instanceof ZalmerioAggFunction) {
						func = (ZalmerioAggFunction)obj;
						if (func != null) {
							list.add(func);
						}
					} else if (obj instanceof FunctionResolver) {
						func = new ZalmeRioExtCustomFunction( (FunctionResolver)obj );
						list.add(func);
					}

				} else {
					// Reached when the class did not load or createObject gave null; a
					// ZalmeRioExtCustomFunction with no resolver is added so the reference still
					// appears in the result.
					func = new ZalmeRioExtCustomFunction();
					list.add(func);
				}

				// A function without its own key gets class.<name>, such as class.org.x.Median. A
				// class referenced twice yields two entries with the same key.
				if (func != null && (func.getFunctionKey() == null || func.getFunctionKey().length() == 0)) {
					func.setFunctionKey("class."+funcClass);
				}
			}
		}

		return (ZalmerioAggFunction[]) list.toArray(new ZalmerioAggFunction[ list.size() ] );
	}

	/**
	 * Passing false loads the class without running its static initializers; a missing or
	 * unlinkable class returns null.
	 */
	private Class loadFunctionClass( String className ) {
		ClassLoader loader = cload != null ? cload : getClass().getClassLoader();
		try {
			return Class.forName( className, false, loader );
		} catch ( ClassNotFoundException e ) {
			return null;
		} catch ( LinkageError e ) {
			return null;
		}
	}

	/**
	 * Builds new instances from every simple config on each call, leaving out configs whose
	 * createSimpleFunction returns null.
	 */
	public ZalmerioFunction[] getSimpleFunctions() {

		ArrayList list = new ArrayList();

		Iterator iter = simpleFunctions.values().iterator();
		while (iter.hasNext()) {
			ZalmeRioFunctionSimpleConfig config = (ZalmeRioFunctionSimpleConfig)iter.next();
			ZalmerioFunction func = config.createSimpleFunction();
			if (func != null) {
				list.add(func);
			}
		}

		return (ZalmerioFunction[]) list.toArray(new ZalmerioFunction[ list.size() ] );
	}

    public ZalmeRioFunctionResolverMapper getFunctionsResolverMapper() {
    	return resolverMapper;
    }

	public HashMap getFormatsMap() {
		return formats;
	}

	public void setFormats(HashMap formats) {
		this.formats = formats;
	}

	/**
	 * The array order follows HashMap iteration and is unspecified.
	 */
	public ZalmeRioFunctionFormat[] getFormats() {
		Collection col = formats.values();
		return (ZalmeRioFunctionFormat[]) col.toArray(new ZalmeRioFunctionFormat[col.size()]);
	}

	/**
	 * Keyed by format.getType() rather than by file name, so a later format with the same type
	 * replaces the earlier one.
	 */
	public void addFormat(ZalmeRioFunctionFormat format) {
		formats.put(format.getType(), format);
	}

	public ZalmeRioFunctionFormat getFormat(String type) {
		return (ZalmeRioFunctionFormat) formats.get(type);
	}

	protected void addFormat(File f) {
		ZalmeRioFunctionFormat format = getFormatByType(f);
		if (format!=null) {
			addFormat(format);
		}
	}

	/**
	 * Tries type.xml in the user formats directory first and falls back to the system directory
	 * only when the user file is absent or fails to load, matching init, where user formats
	 * overwrite system ones.
	 */
	public ZalmeRioFunctionFormat getFormatByType( String type ) {

		ZalmeRioFunctionFormat result = null;

		File f = new File(FORMATS_USER_PATH + type + ".xml");

		if ( f.exists() )
			result = getFormatByType( f );

		if ( result == null ) {

			f = new File( FORMATS_SYSTEM_PATH + type + ".xml" );

			if ( f.exists() )
				result = getFormatByType( f );
		}

		return result;

	}

	/**
	 * Returns null for a missing file, for void.txt, and for any parse or creation exception,
	 * which is logged.
	 */
	public ZalmeRioFunctionFormat getFormatByType(File f) {

		if (f == null || !f.getAbsoluteFile().exists() || f.getName().equalsIgnoreCase( "void.txt" ) )
			return null;
		try {

			Document doc = XMLUtil.parseXML( ( f.getAbsolutePath() ) );
			if ( doc == null )
				return null;

			Element elem = doc.getDocumentElement();
			if ( elem == null )
				return null;

			// Configurator.createInstance builds the object from the element, and the cast assumes
			// the result is a ZalmeRioFunctionFormat.
			ZalmeRioFunctionFormat format = (ZalmeRioFunctionFormat) Configurator.createInstance(elem);
			if (format != null) {
				format.setConfiguration( elem );
			}

			return format;

		} catch (Exception e) {

			log.error( "Failed to get function format for file " + f, e );

			return null;
		}

	}
	
	/**
	 * Only the class loader is rebuilt; the function and format maps keep what init loaded.
	 * Because of ||, the user watcher is not queried when the system watcher already reports a
	 * change.
	 */
	public void checkForChanged() {
		if (systemWatcher.isFileChanged(true) || userWatcher.isFileChanged(true)) {
			initialzeFunctionsClassLoader();
		}
	}

	/**
	 * Instantiates by class name through cload, which is null when the lib directories give no
	 * entries.
	 */
	public Object getExternalObject( String classKey ) {
		
		return ClassResourceManager.createObject( classKey, cload );
	}

	public URLClassLoader getCload() {
    	return cload;
    }
}
