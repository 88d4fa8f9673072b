/*
 * Holds how source files are handled after collection: an action type (default, keep, delete,
 * rename or move), an age with a time unit type, a rename prefix and suffix, and a move directory.
 * setConfiguration and getConfiguration read and write these values as attributes of an XML
 * element. getDefaultSourceFilesHandlingConfiguration builds an instance from a separator-joined
 * property value. When the type is 0, init or setConfiguration stores such a property-built
 * instance in defaultConfiguration. From then on, the is-predicates and every getter except
 * getSourceFilesHandlingType answer from that instance instead of from this object's own fields.
 */
package com.zalmerio.logcollection.sourcedatahandlers;

import com.zalmerio.logcollection.util.constants.Constants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SourceFilesHandlingConfiguration implements Serializable, Cloneable{
	
	private static final long serialVersionUID = 3825340092062024885L;
	
	public static final String SOURCE_FILES_HANDLING_CONFIGURATION_TAG = "SourceFilesHandlingConfiguration";
	public static final String SOURCE_FILES_HANDLING_TYPE_ATT = "sourceFilesHandlingType";
	public static final String HANDLE_SOURCE_FILES_AGE_ATT = "handleSourceFilesAge";
	public static final String HANDLE_SOURCE_FILES_TIME_UNIT_ATT = "handleSourceFilesTimeUnit";
	public static final String RENAME_FILES_PREFIX_ATT = "renameFilesPrefix";
	public static final String RENAME_FILES_SUFFIX_ATT = "renameFilesSuffix";
	public static final String MOVE_DIRECTORY_ATT = "moveDirectory";
	
	/**
	 * Type 0 means the property-defined default configuration is used, while 1 to 4 are concrete
	 * actions.
	 */
	public static final int DEFAULT_SOURCE_FILES_HANDLING_TYPE = 0;		
	public static final int KEEP_SOURCE_FILES_TYPE = 1;
	public static final int PURGE_SOURCE_FILES_TYPE = 2;
	public static final int RENAME_SOURCE_FILES_TYPE = 3;
	public static final int MOVE_SOURCE_FILES_TYPE = 4;
	
	protected boolean handleSourceFiles = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.handleSourceFiles", false);
	protected int sourceFilesHandlingType = DEFAULT_SOURCE_FILES_HANDLING_TYPE;	
	/**
	 * The initial -1 is also what an empty age token in the property key produces.
	 */
	protected long handleSourceFilesAge = -1;
	protected int handleSourceFilesTimeUnitType = 0;
	protected String renamedFilesPrefix = null;
	protected String renamedFilesSuffix = null;
	protected String moveDirectory = null;
	
	/**
	 * The whole sequence separates tokens, and "*" or ";" alone is also accepted as a separator;
	 * consecutive separators produce empty tokens.
	 */
	protected static final String KEY_TOKENS_SEPERATOR = "*;*";
	
	protected SourceFilesHandlingConfiguration defaultConfiguration = null;
	
	public static final String DEFAULT_RENAMED_FILE_PREFIX = "XPLG_DIGESTED_FILE_";
	/**
	 * SourceFilesHandler.getFileNameAddition replaces this placeholder with a timestamp.
	 */
	public static final String DATE_PLACEHOLDER = "[DATE]";
	public static final String DEFAULT_MOVE_DIRECTORY = "XPLG_DIGESTED";
	
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
	protected static final Logger log = Logger.getLogger(SourceFilesHandlingConfiguration.class);
	
	/**
	 * Lists all five type values in ascending order, from 0 to 4.
	 */
	public static int[] getSourceFilesHandlingTypes = {DEFAULT_SOURCE_FILES_HANDLING_TYPE, KEEP_SOURCE_FILES_TYPE, PURGE_SOURCE_FILES_TYPE, RENAME_SOURCE_FILES_TYPE, MOVE_SOURCE_FILES_TYPE};
	
	/**
	 * Matching is case-insensitive, and 'delete' maps to the purge type. Null, empty or unknown
	 * text, including 'default', gives type 0.
	 */
	public static int getSourceFileHandlingTypeValue(String description){
		if (description == null || description.isEmpty())
			return DEFAULT_SOURCE_FILES_HANDLING_TYPE;
		description = description.toLowerCase();
		if (description.equals("keep"))
			return KEEP_SOURCE_FILES_TYPE;
		if (description.equals("delete"))
			return PURGE_SOURCE_FILES_TYPE;
		if (description.equals("rename"))
			return RENAME_SOURCE_FILES_TYPE;
		if (description.equals("move"))
			return MOVE_SOURCE_FILES_TYPE;
		return DEFAULT_SOURCE_FILES_HANDLING_TYPE;
	}
	
	/**
	 * Any value outside 0 to 4 yields an empty string.
	 */
	public static String getSourceFilesHandlingTypeDescription(int sourceFileHandlingType){
		if (sourceFileHandlingType == DEFAULT_SOURCE_FILES_HANDLING_TYPE)
			return "Default";
		if (sourceFileHandlingType == KEEP_SOURCE_FILES_TYPE)
			return "Keep";
		if (sourceFileHandlingType == PURGE_SOURCE_FILES_TYPE)
			return "Delete";
		if (sourceFileHandlingType == RENAME_SOURCE_FILES_TYPE)
			return "Rename";
		if (sourceFileHandlingType == MOVE_SOURCE_FILES_TYPE)
			return "Move";
		return "";
	}
	
	/**
	 * When the type is 0, this attaches the property-built default. If the key property is missing
	 * or fails to parse, defaultConfiguration becomes null.
	 */
	public void init(){		
		if (getSourceFilesHandlingType() == DEFAULT_SOURCE_FILES_HANDLING_TYPE){
			defaultConfiguration = getDefaultSourceFilesHandlingConfiguration();
		}
	}
	
	/**
	 * This reads the raw type field rather than the delegating predicates, so a default-type
	 * object returns null. The age and rename parts still come through the delegating getters. For
	 * example, rename with prefix 'old_' and no suffix gives 'Rename source files older than <age>
	 * <unit> old_[FILE_NAME]'.
	 */
	public String getSourceFilesSummary(){
		StringBuilder builder = new StringBuilder();
		if (sourceFilesHandlingType == KEEP_SOURCE_FILES_TYPE)
			return "Keep source files";
		else if (sourceFilesHandlingType == PURGE_SOURCE_FILES_TYPE)
			return "Delete source files older than " + getFilesAgeDescription();		
		else if (sourceFilesHandlingType == RENAME_SOURCE_FILES_TYPE){
			if (getRenamedFilesPrefix() != null || getRenamedFilesSuffix() != null){
				builder.append(" ");
				if (getRenamedFilesPrefix() != null)
					builder.append(getRenamedFilesPrefix());
				builder.append("[FILE_NAME]");
				if (getRenamedFilesSuffix() != null)
					builder.append(getRenamedFilesSuffix());
			}
			return "Rename source files older than " + getFilesAgeDescription() + builder.toString();
		}
		else if (sourceFilesHandlingType == MOVE_SOURCE_FILES_TYPE)
			return "Move source files oder than " + getFilesAgeDescription() + " to " + getMoveDirectory();
		else
			return null;
	}
	
	protected String getFilesAgeDescription(){
		// The unit text comes from Constants.TimeUnits and is lowercased.
		return getHandleSourceFilesAge() + " " + Constants.TimeUnits.getUnitDescription(handleSourceFilesTimeUnitType).toLowerCase();
	}
	
	/**
	 * Each attribute is read with a fallback of type 0, age -1, unit 0 or null. When the resulting
	 * type is 0, the values read here are shadowed by the property-built default.
	 */
	public void setConfiguration(Element elem){		
		setSourceFilesHandlingType(XMLUtil.getAttribute(elem, SOURCE_FILES_HANDLING_TYPE_ATT, DEFAULT_SOURCE_FILES_HANDLING_TYPE));
		setHandleSourceFilesAge(XMLUtil.getAttribute(elem, HANDLE_SOURCE_FILES_AGE_ATT, -1));
		setHandleSourceFilesTimeUnitType(XMLUtil.getAttribute(elem, HANDLE_SOURCE_FILES_TIME_UNIT_ATT, 0));
		setRenamedFilesPrefix(XMLUtil.getAttribute(elem, RENAME_FILES_PREFIX_ATT, null));
		setRenamedFilesSuffix(XMLUtil.getAttribute(elem, RENAME_FILES_SUFFIX_ATT, null));
		setMoveDirectory(XMLUtil.getAttribute(elem, MOVE_DIRECTORY_ATT, null));
		if (getSourceFilesHandlingType() == 0){			
			defaultConfiguration = getDefaultSourceFilesHandlingConfiguration();
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SOURCE_FILES_HANDLING_CONFIGURATION_TAG);
		// The raw type is written, so a default-type object stays type 0 in the XML. The keep
		// check and the values written below go through the delegating methods, so they come from
		// the attached default when there is one.
		elem.setAttribute(SOURCE_FILES_HANDLING_TYPE_ATT, String.valueOf(sourceFilesHandlingType));
		if (!isKeep()){
			elem.setAttribute(HANDLE_SOURCE_FILES_AGE_ATT, String.valueOf(getHandleSourceFilesAge()));
			elem.setAttribute(HANDLE_SOURCE_FILES_TIME_UNIT_ATT, String.valueOf(getHandleSourceFilesTimeUnitType()));
			if (isRename()){
				if (getRenamedFilesPrefix() != null)
					elem.setAttribute(RENAME_FILES_PREFIX_ATT, getRenamedFilesPrefix());
				if (getRenamedFilesSuffix() != null)
					elem.setAttribute(RENAME_FILES_SUFFIX_ATT, getRenamedFilesSuffix());
			}
			else if (isMove()){
				if (getMoveDirectory() != null)
					elem.setAttribute(MOVE_DIRECTORY_ATT, getMoveDirectory());
			}
		}
		return elem;
	}
	
	public static SourceFilesHandlingConfiguration getDefaultSourceFilesHandlingConfiguration(){
		String defaultConfigurationKey = Configuration.getInstance().getPropertiesManager().getProperty("data.store.collection.defaultSourceFileHandlingConfigurationKey", null);
		if (defaultConfigurationKey != null){
			try{
				// The quoted '*;*' alternative is tried before a single '*' or ';', and the limit
				// of -1 keeps trailing empty tokens so all six positions exist. For example,
				// '2;7;5;;;' yields type 2, age 7, unit 5, and a null prefix, suffix and
				// directory. Fewer than six tokens, or a non-numeric number, raises an exception
				// that is logged, and null is returned.
				String[] tokens = defaultConfigurationKey.split(Pattern.quote(KEY_TOKENS_SEPERATOR) + "|[*;]", -1);
				SourceFilesHandlingConfiguration configuration = new SourceFilesHandlingConfiguration();
				String token = tokens[0];
				// Empty tokens or the literal token 'null' fall back: the type to keep, and the
				// age and unit to -1.
				int handlingType = (token != null && token.length() > 0 && !token.equals("null")) ? Integer.parseInt(token) : KEEP_SOURCE_FILES_TYPE;
				configuration.setSourceFilesHandlingType(handlingType);
				token = tokens[1];
				int sourceFilesAge = (token != null && token.length() > 0 && !token.equals("null")) ? Integer.parseInt(token) : -1;
				configuration.setHandleSourceFilesAge(sourceFilesAge);
				token = tokens[2];
				int sourceFilesTimeUnitType = (token != null && token.length() > 0 && !token.equals("null")) ? Integer.parseInt(token) : -1;
				configuration.setHandleSourceFilesTimeUnitType(sourceFilesTimeUnitType);
				token = tokens[3];
				// For the three string tokens, an empty token or the text 'null' becomes a null
				// value.
				if (token.length() == 0 || token.equals("null"))
					token = null;
				configuration.setRenamedFilesPrefix(token);
				token = tokens[4];
				if (token.length() == 0 || token.equals("null"))
					token = null;
				configuration.setRenamedFilesSuffix(token);
				token = tokens[5];
				if (token.length() == 0 || token.equals("null"))
					token = null;
				configuration.setMoveDirectory(token);
				return configuration;
			}
			catch(Exception e){
				log.error("Failed to create source files handling configuration from key " + defaultConfigurationKey, e);
			}
		}
		return null;
	}
	
	/**
	 * Unlike the other predicates, this one checks only the object's own type and never delegates.
	 */
	public boolean isDefault(){
		return (getSourceFilesHandlingType() == DEFAULT_SOURCE_FILES_HANDLING_TYPE);
	}
	
	/**
	 * Each of the four action predicates delegates when a default is attached. If that default
	 * itself has type 0 and nothing attached, all four predicates are false.
	 */
	public boolean isKeep(){
		if (defaultConfiguration != null)
			return defaultConfiguration.isKeep();
		return(getSourceFilesHandlingType() == KEEP_SOURCE_FILES_TYPE);
	}
	
	public boolean isPurge(){
		if (defaultConfiguration != null)
			return defaultConfiguration.isPurge();
		return (getSourceFilesHandlingType() == PURGE_SOURCE_FILES_TYPE);
	}
	
	public boolean isRename(){
		if (defaultConfiguration != null)
			return defaultConfiguration.isRename();
		return (getSourceFilesHandlingType() == RENAME_SOURCE_FILES_TYPE);
	}
	
	public boolean isMove(){
		if (defaultConfiguration != null)
			return defaultConfiguration.isMove();
		return (getSourceFilesHandlingType() == MOVE_SOURCE_FILES_TYPE);
	}
	
	@Override
	public Object clone(){
		SourceFilesHandlingConfiguration result = null;
		try{
			result = (SourceFilesHandlingConfiguration)super.clone();
		}
		catch(CloneNotSupportedException e){
			log.error("Failed to clone source files handling configuration", e);
		}
		return result;
	}

	/**
	 * This returns the object's own field even when a default configuration is attached.
	 */
	public int getSourceFilesHandlingType() {
		return sourceFilesHandlingType;
	}

	public void setSourceFilesHandlingType(int sourceFilesHandlingType) {
		this.sourceFilesHandlingType = sourceFilesHandlingType;
	}

	/**
	 * This getter and the ones below return the attached default's value when there is one. The
	 * setters always write this object's own fields, which are then shadowed.
	 */
	public long getHandleSourceFilesAge() {
		if (defaultConfiguration != null)
			return defaultConfiguration.getHandleSourceFilesAge();
		return handleSourceFilesAge;
	}

	public void setHandleSourceFilesAge(long handleSourceFilesAge) {
		this.handleSourceFilesAge = handleSourceFilesAge;
	}

	public int getHandleSourceFilesTimeUnitType() {
		if (defaultConfiguration != null)
			return defaultConfiguration.getHandleSourceFilesTimeUnitType();
		return handleSourceFilesTimeUnitType;
	}

	public void setHandleSourceFilesTimeUnitType(int handleSourceFilesTimeUnitType) {
		this.handleSourceFilesTimeUnitType = handleSourceFilesTimeUnitType;
	}
	
	public String getRenamedFilesPrefix(){
		if (defaultConfiguration != null)
			return defaultConfiguration.getRenamedFilesPrefix();
		return this.renamedFilesPrefix;
	}
	
	public void setRenamedFilesPrefix(String renamedFilesPrefix){
		this.renamedFilesPrefix = renamedFilesPrefix;
	}

	public String getRenamedFilesSuffix() {		
		if (defaultConfiguration != null)
			return defaultConfiguration.getRenamedFilesSuffix();
		return renamedFilesSuffix;
	}

	public void setRenamedFilesSuffix(String renamedFilesSuffix) {
		this.renamedFilesSuffix = renamedFilesSuffix;
	}

	public String getMoveDirectory() {
		if (defaultConfiguration != null)
			return defaultConfiguration.getMoveDirectory();
		return moveDirectory;
	}

	public void setMoveDirectory(String moveDirectory) {
		this.moveDirectory = moveDirectory;
	}
}
