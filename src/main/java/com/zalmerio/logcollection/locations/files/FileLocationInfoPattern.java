package com.zalmerio.logcollection.locations.files;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

/**
 * Base class of a file location info pattern
 */
public abstract class FileLocationInfoPattern implements Cloneable, Serializable {

    private static final long serialVersionUID = 6431936770123811561L;

    /**
     * The pattern
     */
    protected String pattern;

    /**
     * True if this pattern is a regular expression. If so, matched values following this
     * pattern should be replaced with parts of the original text that matched those expressions
     */
    protected boolean isRegExp;

    /**
     * The position of this pattern in the pattern list
     */
    protected int position;

    /**
     * Maps a pattern type name to the class that implements it. getPatternByType creates instances
     * through this map, so each type returned by getType must be registered here.
     */
    protected static final HashMap patterns;

    protected static final Logger log = Logger.getLogger(FileLocationInfoPattern.class);

    static {

        patterns = new HashMap();

        patterns.put("date", "com.zalmerio.logcollection.locations.files.patterns.DatePattern");

        patterns.put("fileName", "com.zalmerio.logcollection.locations.files.patterns.FileNamePattern");

        patterns.put("simple", "com.zalmerio.logcollection.locations.files.patterns.SimpleFileLocationInfoPattern");

        patterns.put("fileSeqId", "com.zalmerio.logcollection.locations.files.patterns.FileSeqIdPattern");

    }

    /**
     * Returns a file locaiton info pattern from the passed type
     * @param type The type of the pattern to create
     * @return the created pattern
     */
    public static FileLocationInfoPattern getPatternByType(String type) {

        // A new instance is created by reflection on each call. The caller sets the pattern text
        // and position afterwards.
        String clsName = (String) patterns.get(type);
        return (FileLocationInfoPattern) Configurator.createInstance(clsName);
    }

    /**
     * The type of this pattern
     * @return the type of this pattern
     */
    public abstract String getType();

    /**
     * Returns the value of this pattern based on the passed FileLocationInfoQuery object
     * @param query the query object
     * @return the value for this pattern
     */
    public abstract String getValue(FileLocationInfoQuery query);

     /**
      * Used to build the MessageFormat in FileLocationInfo.accept. Returned as is, so any quote or
      * brace characters in the text keep their MessageFormat meaning.
      */
     public String getFormatString() {

        return this.getPattern();
    }

    /**
     * Returns true, if the info of this file location info pattern changes over time
     * @return true if this pattern is dynamic, false otherwise
     */
    public boolean isDynamic() {

        return false;
    }

    /**
     * Constructor
     */
    public FileLocationInfoPattern()
    {
        // nothing to do
    }

    /**
     * Constructor with specifit pattern parameter
     * @param pattern The pattern
     */
    public FileLocationInfoPattern(String pattern)
    {

        this(pattern, false, 0);
    }

    /**
     * Constructor with all pattern attributes
     * @param pattern The pattern
     * @param isRegExp True if the pattern is a regular expression
     * @param position The position of this pattern in the pattern list
     */
    public FileLocationInfoPattern(String pattern, boolean isRegExp, int position)
    {

        this.pattern = pattern;

        this.isRegExp = isRegExp;

        this.position = position;
    }

    /**
     * @return the pattern
     */
    public String getPattern()
    {

        return pattern;
    }

    /**
     * @param pattern the pattern to set
     */
    public void setPattern(String pattern)
    {

        this.pattern = pattern;
    }

    /**
     * @return the isRegExp
     */
    public boolean isRegExp()
    {

        return isRegExp;
    }

    /**
     * @param isRegExp the isRegExp to set
     */
    public void setRegExp(boolean isRegExp)
    {

        this.isRegExp = isRegExp;
    }

    /**
     * @return the position
     */
    public int getPosition()
    {

        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(int position)
    {

        this.position = position;
    }

    /**
     * Clones this object
     */
    @Override
    public Object clone() {

        FileLocationInfoPattern pattern = null;
        try {
            // Shallow copy, which is enough because the fields are a String, a boolean and an int.
            // The class is Cloneable, so the catch branch is not reached.
            pattern = (FileLocationInfoPattern) super.clone();
        } catch (CloneNotSupportedException e) {

            log.error("Failed to clone file location info with pattern " + pattern, e);
        }

        return pattern;
    }
}
