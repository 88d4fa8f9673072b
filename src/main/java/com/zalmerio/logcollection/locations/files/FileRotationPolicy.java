/*
 * Holds how a collected log file is rotated: a type string (none, by date, by file size, or both),
 * a date granularity, a size and a size unit. setConfiguration fills these fields from the
 * attributes of a DOM element through the setters, and getConfiguration writes them back as a new
 * element. getConfiguration writes only the attributes that the current type uses. isDateRotation
 * and isSizeRotation classify the type, and the combined type counts as both.
 */
package com.zalmerio.logcollection.locations.files;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

/**
 * This class holds  log file rotation implementation details
 */
public class FileRotationPolicy implements Serializable
{
    private static final long serialVersionUID = -3186839629598785003L;
    public static final String NONE = "NONE";
    public static final String BY_DATE = "byDate";
    public static final String BY_FILE_SIZE = "byFileSize";
    public static final String BY_DATE_AND_FILE_SIZE = "byDateAndFileSize";

    public static final String HOURLY = "hourly";
    public static final String DAILY = "daily";
    public static final String FILE_ROTATION_POLICY_TAG = "FileRotationPolicy";
    public static final String ROTATION_POLICY_TYPE_ATT = "rotationPolicyType";
    public static final String DATE_ROTATION_TYPE_ATT = "dateRotationType";
    public static final String FILE_ROTATION_SIZE_ATT = "fileRotationSize";
    public static final String FILE_ROTATION_SIZE_UNIT_ATT = "fileRotationSizeUnit";

    /**
     * Both values are read from the properties manager once, when the class initializes, with
     * fallbacks of 10 and 3 when the properties are absent.
     */
    public static final long AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.autoRotationSizeForCompressedFiles", 10L);
    public static final int AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("collection.autoRotationSizeUnitForCompressedFiles", 3);

    /**
     * The no-argument constructor keeps this NONE default until setRotationType or
     * setConfiguration replaces it.
     */
    protected String rotationType = FileRotationPolicy.NONE;
    /**
     * Stays null unless it is set, and setDateRotationType stores any string without checking it
     * against HOURLY or DAILY.
     */
    protected String dateRotationType;
    protected long fileSize = 0;
    protected int fileSizeUnit = 0;

    public FileRotationPolicy(final String rotationType)
    {
        this.rotationType = rotationType;
    }

    public FileRotationPolicy()
    {
    }

    public String getRotationType()
    {
        return this.rotationType;
    }

    /**
     *
     * @param elem
     *            org.w3c.dom.Element
     */
    public void setConfiguration(final Element elem)
    {
        // Each lookup passes a fallback of the matching type (NONE, null, 0L and 0), so a bare
        // element yields a policy with no rotation, no date type and a size of zero.
        setRotationType(XMLUtil.getAttribute(elem, FileRotationPolicy.ROTATION_POLICY_TYPE_ATT, FileRotationPolicy.NONE));
        setDateRotationType(XMLUtil.getAttribute(elem, FileRotationPolicy.DATE_ROTATION_TYPE_ATT, null));
        setFileSize(XMLUtil.getAttribute(elem, FileRotationPolicy.FILE_ROTATION_SIZE_ATT, 0L));
        setFileSizeUnit(XMLUtil.getAttribute(elem, FileRotationPolicy.FILE_ROTATION_SIZE_UNIT_ATT, 0));
    }

    public Element getConfiguration(final Document doc)
    {
        // elem is returned as null when no element is built.
        Element elem = null;

        if (rotationType != FileRotationPolicy.NONE)
        {
            elem = doc.createElement(FileRotationPolicy.FILE_ROTATION_POLICY_TAG);

            elem.setAttribute(FileRotationPolicy.ROTATION_POLICY_TYPE_ATT, String.valueOf(rotationType));

            // The date attribute is written only for the two date-based types, and only when a
            // date type has been set.
            if ((rotationType.equals(FileRotationPolicy.BY_DATE_AND_FILE_SIZE) || rotationType.equals(FileRotationPolicy.BY_DATE)) && (dateRotationType != null))
            {
                elem.setAttribute(FileRotationPolicy.DATE_ROTATION_TYPE_ATT, dateRotationType);
            }
            // Size and unit are written for both size-based types even when they are zero. For
            // example, byFileSize with size 5 and unit 2 gives rotationPolicyType="byFileSize",
            // fileRotationSize="5" and fileRotationSizeUnit="2", and any stored date type is left
            // out.
            if (rotationType.equals(FileRotationPolicy.BY_DATE_AND_FILE_SIZE) || rotationType.equals(FileRotationPolicy.BY_FILE_SIZE))
            {
                elem.setAttribute(FileRotationPolicy.FILE_ROTATION_SIZE_ATT, String.valueOf(fileSize));
                elem.setAttribute(FileRotationPolicy.FILE_ROTATION_SIZE_UNIT_ATT, String.valueOf(fileSizeUnit));
            }
        }
        return elem;
    }

    public boolean isDateRotation()
    {
        // The null check keeps a null type from throwing, so null, NONE or any unrecognised string
        // returns false.
        return (rotationType != null && (rotationType.equals(FileRotationPolicy.BY_DATE_AND_FILE_SIZE) || rotationType.equals(FileRotationPolicy.BY_DATE)));
    }

    public boolean isSizeRotation()
    {
        // Uses the same null-safe test as isDateRotation, so byDateAndFileSize makes both methods
        // return true.
        return (rotationType != null && (rotationType.equals(FileRotationPolicy.BY_DATE_AND_FILE_SIZE) || rotationType.equals(FileRotationPolicy.BY_FILE_SIZE)));
    }

    /**
     * @param rotationType
     *            The rotationType to set.
     */
    public void setRotationType(final String rotationType)
    {
        this.rotationType = rotationType;
    }

    /**
     * @return Returns the dateRotationType.
     */
    public String getDateRotationType()
    {
        return dateRotationType;
    }

    /**
     * @param dateRotationType
     *            The dateRotationType to set.
     */
    public void setDateRotationType(final String dateRotationType)
    {
        this.dateRotationType = dateRotationType;
    }

    /**
     * @return Returns the fileSize.
     */
    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * @param fileSize
     *            The fileSize to set.
     */
    public void setFileSize(final long fileSize)
    {
        this.fileSize = fileSize;
    }

    /**
     * @return Returns the fileSizeUnit.
     */
    public int getFileSizeUnit()
    {
        return fileSizeUnit;
    }

    /**
     * @param fileSizeUnit
     *            The fileSizeUnit to set.
     */
    public void setFileSizeUnit(final int fileSizeUnit)
    {
        this.fileSizeUnit = fileSizeUnit;
    }
}
