/*
 * Holds one log collection policy's settings, reads them from an XML element and writes them back,
 * and answers questions about collection, storage and scheduling from them. setConfiguration fills
 * the fields from a LogCollectionPolicy element, and getConfiguration rebuilds an element in the
 * same layout, so the two must change together when a setting is added. Many getters walk a chain
 * from the default packet writer to its file location info to its rotation policy, and return a
 * fixed fallback when a link is missing. Storage status is refreshed through a runtime data
 * object. The jobs custom host comes from an explicit value, a pattern in the description, or a
 * cached property map shared by all policies.
 */
package com.zalmerio.logcollection.system;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.SourcePolicy;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.util.constants.Constants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.media.Account;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.DataEncryptionInfo;

/**
 * Cloneable lets clone call super.clone without CloneNotSupportedException; clone then replaces
 * the writer map, storage policy, checksum location, source policy and forwarder map with copies.
 */
public class LogCollectionPolicy implements Cloneable {
    protected static final Logger log = Logger.getLogger(LogCollectionPolicy.class);
    /**
     * The tag and attribute names below are used both when reading in setConfiguration and when
     * writing in getConfiguration, so renaming one changes the stored XML format in both
     * directions.
     */
    public static final String LOG_COLLECTION_POLICY_TAG = "LogCollectionPolicy";
    public static final String DEFAULT_POLICY_ATT = "defaultPolicy";
    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String DESCRIPTION_ATT = "description";
    public static final String DEFAULT_WRITER_ID_ATT = "defaultWriterId";
    public static final String DEFAULT_MAIL_RECIPIENTS_ATT = "mailRecipients";
    public static final String ASSIGNED_NODE = "assignedNode";
    public static final String JOB_PRIORITY_ATT = "jobPriority";
    public static final String COLLECTION_TAG = "Collection";
	public static final String STORAGE_TAG = "Storage";
	public static final String DEFAULT_SCHEDULER_TAG = "DefaultScheduler";
    public static final String DEFAULT_CHECKSUM_LOCATION_INFO_TAG = "DefaultChecksumLocationInfo";
    public static final String LIVE_COLLECTION_INTERVAL_ATT = "liveCollectionInterval";
    public static final String FORWARD_DATA_ONLY_ATT = "forwardDataOnly";
    public static final String DATA_FORWARDERS_TAG = "DataForwarders";

    /**
     * Starting value of archiveFileName; setConfiguration does not read it from XML and
     * getConfiguration does not write it.
     */
    public static final String DEFAULT_ARCHIVE_FILE_PREFIX = "all";

    public static final String DEFAULT_LOG_COLLECTION_POLICY_ID = "defaultLogCollectionPolicy";
	public static final String DEFAULT_MONITOR_LOG_COLLECTION_POLICY_ID = "defaultMonitorsLogCollectionPolicy";
	
	/**
	 * Read in setConfiguration, but written back by getConfiguration only when the host was set
	 * explicitly rather than taken from the description.
	 */
	public static final String JOBS_CUSTOM_HOST_ATT = "jobsCustomHost";

	/**
     * tells if this policy is the default one
     */
    protected boolean defaultPolicy = false;

    /**
     * collection policy id
     */
    protected String id;
    /**
     * collection policy name
     */
    protected String name;
    /**
     * description of this collection policy
     */
    protected String description;

    /**
     * file prefix used in transferring packets to archive
     */
    protected String archiveFileName = DEFAULT_ARCHIVE_FILE_PREFIX;

    /**
     * writers list
     */
    protected HashMap writers = new HashMap();

    /**
     * default writer id
     */
    protected String defaultWriterId;

	/**
	 * defines storage settings specific to local storage
	 */
	protected StoragePolicy storagePolicy;

    /**
     * location info to be used for generating a checksum file for each source file whose data is collected by this policy
     */
    protected FileLocationInfo defaultChecksumLocationInfo = null;
    /**
     * scheduled operation running this policy's collection
     */
    protected XpoScheduledOperation schedOp;

    /**
     * determines how source files that are automatically added to this collection policy handle file rotations (if collecting archive files,
     * should all of them be forwarded to this collection policy, should only some files be allowed to be collected, if so, which ones ?
     * (based on when files were created,
     * last modified interval and/or keywords that files should include in their filenames)
     */
    protected SourcePolicy sourcePolicy;

	/**
	 * list of recipients that are notified when the associated collection task fails.
	 */
	protected String mailRecipients;

	/**
	 * specifies the instance that should run the log collection job
	 */
	protected String assignedNode;

	/**
	 * priority to be used when executing this policy's collection job to get data from its sources
	 */
	protected int jobPriority = -1;

    /**
     * the interval between two consecutive collection jobs when using live collection feature
     */
    protected String liveCollectionInterval;

    /**
     * config for source files handling
     */
    protected SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = null;

    /**
     * a map holding configurations of data forwarders to be used (if any) to forward received data to external appliances/archives
     */
    protected HashMap<String, DataForwarderWrapper> dataForwardersWrappers;

    /**
     * in the case when we have associated data forwarders, tells if we should forward only the data, not collecting files to xplogServer
     */
    protected boolean forwardDataOnly = false;

    /**
     * defines settings regarding encryption of the data before transferring it to  xplogServer (or forwarding it).
     */
	protected DataEncryptionInfo dataEncryptionInfo;

    /**
     * defined the custom host to be used for collection jobs of this collection policy
     */
	protected String jobsCustomHost = null;

	/**
	 * True when jobsCustomHost was derived by updateJobsCustomHostFromDesc rather than set
	 * directly. setJobsCustomHost clears it, and getConfiguration skips writing the host while it
	 * is true, so a derived host is not stored as an explicit attribute.
	 */
	protected boolean customHostUseByDesc = false;

    /**
     * constructor for an empty LogCollectionPolicy
     */
    public LogCollectionPolicy() {

    }

    /**
     * This method sets this object xml configuration
     *
     * @param elem XML element representing the configuration of this object
     */
    public void setConfiguration(org.w3c.dom.Element elem) {
        // Scalar attributes are read first. A missing id, name or description becomes an empty
        // string, while a missing writer id or mail recipient list stays null, which
        // getConfiguration then omits.
        this.defaultPolicy = XMLUtil.getAttribute(elem, DEFAULT_POLICY_ATT, false);
        this.id = XMLUtil.getAttribute(elem, ID_ATT, "");
        this.name = XMLUtil.getAttribute(elem, NAME_ATT, "");
        this.description = XMLUtil.getAttribute(elem, DESCRIPTION_ATT, "");
        this.defaultWriterId = XMLUtil.getAttribute(elem, DEFAULT_WRITER_ID_ATT, null);

		this.mailRecipients = XMLUtil.getAttribute(elem, DEFAULT_MAIL_RECIPIENTS_ATT, null);

		// The assigned node is kept only in a cluster without dynamic allocation, and only when
		// Configuration allows the node as master or processor. Otherwise assignedNode keeps its
		// previous value, null for a new policy, and canRun falls back to the unassigned rules.
		String assignedNodeTmp = XMLUtil.getAttribute(elem, ASSIGNED_NODE, null);
		if (assignedNodeTmp != null && assignedNodeTmp.trim().length() > 0 &&
				Configuration.getInstance().isCluster() &&
				!Configuration.getInstance().isDynamicAllocation()) {

			boolean isAllowedMasterOrProcessor = Configuration.getInstance().isAllowedMasterOrProcessor(assignedNodeTmp, true);
			if (isAllowedMasterOrProcessor) {
				this.assignedNode = assignedNodeTmp;
			}
		}

		// -1 means no priority; getConfiguration writes the value back only when
		// JobExecutionPolicy.isValidPriority accepts it.
		this.jobPriority = XMLUtil.getAttribute(elem, JOB_PRIORITY_ATT, -1);

		// The live interval falls back to the system-wide property when the attribute is absent.
		// Because getConfiguration writes any non-null interval, a saved policy then carries that
		// global default as its own value.
		String defaultLiveCollectionInterval = Configuration.getInstance().getPropertiesManager()
				.getProperty("collection.live.defaultCollectionInterval");
		this.liveCollectionInterval = XMLUtil.getAttribute(elem, LIVE_COLLECTION_INTERVAL_ATT, defaultLiveCollectionInterval);

		// Read before updateJobsCustomHostFromDesc runs at the end. A non-empty value here makes
		// that call return early, so an explicit host wins over one named in the description.
		this.jobsCustomHost = XMLUtil.getAttribute(elem, JOBS_CUSTOM_HOST_ATT, null);

        if (elem != null) {
            org.w3c.dom.Element collectionElement = XMLUtil.getFirstElementByTagName(elem, COLLECTION_TAG);
            if (collectionElement != null) {
                // Each PacketWriter child is created by Configurator from its element and then
                // configured from it. When the policy has no defaultWriterId attribute, every
                // writer is added as default, so the last one wins: writers A then B leave B as
                // default. When the attribute is present, the id read above stays in force.
                List list = XMLUtil.getChildsElementsByTagName(collectionElement, "PacketWriter");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        org.w3c.dom.Element pwElem = (org.w3c.dom.Element) list.get(i);
                        PacketWriter pw = (PacketWriter) Configurator.createInstance(pwElem);
                        if (pw != null) {
                            pw.setConfiguration(pwElem);
                            this.addWriter(pw, XMLUtil.getAttribute(elem, DEFAULT_WRITER_ID_ATT, null) == null);
                        }
                    }
                }

                // The schedule is built only when this instance is not in agent mode and data
                // volume is not disabled; otherwise schedOp keeps its earlier value. It is marked
                // external, and multi-processor when an assigned node survived the cluster checks
                // above, so assignedNode must be resolved before this block.
                org.w3c.dom.Element jobElem = XMLUtil.getFirstElementByTagName(collectionElement, "ScheduleOp");
                if (jobElem != null
						&& !Configuration.getInstance().isAgentMode()
						&& !SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()) {
					schedOp = new XpoScheduledOperation();
					schedOp.setConfiguration(jobElem);
					schedOp.setExternal(true);

					if (assignedNode != null && assignedNode.trim().length() > 0) {
						schedOp.setMultiProcessor(true);
					}
				}

                // A checksum location is taken only if the created LocationInfo is a
                // FileLocationInfo. Any other type, or null from Configurator, leaves the current
                // value unchanged. The value is stored through the non-shallow setter.
                org.w3c.dom.Element e = XMLUtil.getFirstElementByTagName(collectionElement, DEFAULT_CHECKSUM_LOCATION_INFO_TAG);
                if (e != null) {
                    org.w3c.dom.Element locationInfoElem = XMLUtil.getFirstElementByTagName(e, "LocationInfo");
                    if (locationInfoElem != null) {
                        LocationInfo info = (LocationInfo) Configurator.createInstance(locationInfoElem);
                        if (info != null) {
                            info.setConfiguration(locationInfoElem);
                        }
                        if (info instanceof FileLocationInfo) {
                            this.setDefaultChecksumLocationInfo((FileLocationInfo) info);
                        }
                    }
                }

				// The created object is kept only when it is a SourcePolicy, and it is configured
				// before being stored; anything else is ignored.
				e = XMLUtil.getFirstElementByTagName(collectionElement, "SourcePolicy");
				if (e != null) {
					Object o = null;
					o = Configurator.createInstance(e);
					if (o instanceof SourcePolicy sp) {
						sp.setConfiguration(e);
						this.setSourcePolicy(sp);
					}
				}
            }

			// Storage settings come from the StoragePolicy child of the Storage element; without
			// that child, storagePolicy keeps its earlier value.
			org.w3c.dom.Element storageElement = XMLUtil.getFirstElementByTagName(elem, STORAGE_TAG);
			if (storageElement != null) {
				org.w3c.dom.Element storagePolicyElement = XMLUtil.getFirstElementByTagName(storageElement, "StoragePolicy");
				if (storagePolicyElement != null) {
					this.storagePolicy = new StoragePolicy();
					this.storagePolicy.setConfiguration(storagePolicyElement);
				}
			}


            // After this block sourceFilesHandlingConfiguration is always set, either configured
            // from XML or created fresh and set up by init(). Later code and getConfiguration
            // therefore do not need a separate missing-element case.
            org.w3c.dom.Element sourceFilesHandlingConfigurationElem = XMLUtil.getFirstElementByTagName(elem, "SourceFilesHandlingConfiguration");
            if (sourceFilesHandlingConfigurationElem != null) {
                sourceFilesHandlingConfiguration = new SourceFilesHandlingConfiguration();
                sourceFilesHandlingConfiguration.setConfiguration(sourceFilesHandlingConfigurationElem);
            } else {
                // generate a default one
                sourceFilesHandlingConfiguration = new SourceFilesHandlingConfiguration();
                sourceFilesHandlingConfiguration.init();
            }

            // An absent attribute resets forwardDataOnly to false rather than keeping a previous
            // value.
            setForwardDataOnly(XMLUtil.getAttribute(elem, FORWARD_DATA_ONLY_ATT, false));

            org.w3c.dom.Element dataForwardersElem = XMLUtil.getFirstElementByTagName(elem, DATA_FORWARDERS_TAG);
            if (dataForwardersElem != null) {
                // Each DataForwarder child becomes a wrapper keyed by its id. A repeated id
                // replaces the earlier wrapper, so only the last one with a given id remains.
                List list = XMLUtil.getChildsElementsByTagName(dataForwardersElem, "DataForwarder");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        org.w3c.dom.Element dataForwarderElem = (org.w3c.dom.Element) list.get(i);
                        DataForwarderWrapper dataForwarderWrapper = new DataForwarderWrapper();
                        dataForwarderWrapper.setConfiguration(dataForwarderElem);
                        addDataForwarderWrapper(dataForwarderWrapper);
                    }
                }
            }

			// Encryption settings stay null when the element is missing, and getConfiguration then
			// writes no element for them.
			org.w3c.dom.Element dataEncyptionInfoElem = XMLUtil.getFirstElementByTagName(elem, "DataEncryptionInfo");
			if (dataEncyptionInfoElem != null) {
				this.dataEncryptionInfo = new DataEncryptionInfo();
				this.dataEncryptionInfo.setConfiguration(dataEncyptionInfoElem);
			}
        }

		// Runs after the description and jobsCustomHost have been read, so it sees this element's
		// values. It may fill an empty host from the description pattern or from the per-policy
		// property map.
		updateJobsCustomHostFromDesc();
    }

    /**
     * Appends a new packet writer to this policy writers
     *
     * @param writer the new writer
     */
    public void addWriter(PacketWriter writer) {
        // The one-argument form always makes the added writer the default.
        addWriter(writer, true);
    }

    /**
     * Writers are keyed by getId(), so adding a writer with an existing id replaces the stored
     * one. When isDefault is true the default id moves to this writer; when false the default id
     * is left untouched, even if it names no writer yet. A null writer is ignored.
     */
    public void addWriter(PacketWriter writer, boolean isDefault) {
        if (writer != null) {
            this.writers.put(writer.getId(), writer);
            if (isDefault) {
                this.defaultWriterId = writer.getId();
            }
        }
    }

    /**
     * HashMap.clone makes a shallow copy, so callers can add or remove entries without changing
     * the policy, but the writer objects are the same instances.
     */
    public HashMap getWriters() {
        return (HashMap) writers.clone();
    }

    /**
     * Creates the trigger through Configurator and configures it from the same element. Returns
     * null for a null element or when creation yields null.
     */
    protected XpoCronTrigger createTrigger(org.w3c.dom.Element triggerElem) {
        XpoCronTrigger trigger = null;
        if (triggerElem != null) {
            trigger = (XpoCronTrigger) Configurator.createInstance(triggerElem);
            if (trigger != null) {
                trigger.setConfiguration(triggerElem);
            }
        }

        return trigger;
    }

    public void setDefaultWriterId(String defaultWriterId) {
        this.defaultWriterId = defaultWriterId;
    }

    /**
     * Returns the stored instance, not a copy as getDefaultPacketWriter does; null when no writer
     * has that id.
     */
    public PacketWriter getPacketWriter(String id) {
        return (PacketWriter) writers.get(id);
    }

    /**
     * Returns a clone of the default writer, so callers can change it without touching the stored
     * one. Null when no default id is set or the id names no stored writer. Each call makes a new
     * clone, so every helper below that calls it works on its own copy.
     */
    public PacketWriter getDefaultPacketWriter() {
        PacketWriter pw = null;
        if (this.defaultWriterId != null) {
            pw = (PacketWriter) this.writers.get(defaultWriterId);

            // return a copy of the writer
            if (pw != null) {
                pw = (PacketWriter) pw.clone();
            }
        }
        return pw;
    }

    /**
     * Narrows the cloned default writer to FilePacketWriter; any other writer type gives null.
     */
    public FilePacketWriter getDefaultFilePacketWriter() {
        PacketWriter packetWriter = getDefaultPacketWriter();
        if (packetWriter instanceof FilePacketWriter) {
            return (FilePacketWriter) packetWriter;

        }
        return null;
    }

    /**
     * This and the following getters read one setting from the default file writer and return a
     * fixed fallback when there is none: true for append, message digest and initial target; false
     * for line feed, packet delimiter and compression; null for the checksum algorithm.
     */
    public boolean isAppend() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            return filePacketWriter.isAppend();
        }
        return true;
    }

    public boolean isAddLineFeed() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            return filePacketWriter.isAddLineFeed();
        }
        return false;
    }

    public boolean isAddPacketDelimiter() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            return filePacketWriter.isAddPacketDelimiter();
        }
        return false;
    }

    public boolean isWritePacketDataToMessageDigest() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            return filePacketWriter.isWritePacketDataToMessageDigest();
        }
        return true;
    }

    public boolean isWriteToInitialTarget() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            return filePacketWriter.isWriteToInitialTarget();
        }
        return true;
    }

    public boolean isCompressed() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            return filePacketWriter.isCompressed();
        }
        return false;
    }

    public String getCheckSumAlgorithm() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            return filePacketWriter.getCheckSumAlgorithm();
        }
        return null;
    }

    /**
     * Walks from the default file writer to its location info. Returns null when either is missing
     * or the location is not file based. The getters below build on it and fall back to null,
     * false or 0.
     */
    public FileLocationInfo getDefaultFileLocationInfo() {
        FilePacketWriter filePacketWriter = getDefaultFilePacketWriter();
        if (filePacketWriter != null) {
            LocationInfo locationInfo = filePacketWriter.getLocationInfo();
            if (locationInfo instanceof FileLocationInfo) {
                return (FileLocationInfo) locationInfo;

            }
            return null;
        }
        return null;
    }

    public String getPath() {
        FileLocationInfo fileLocationInfo = getDefaultFileLocationInfo();
        if (fileLocationInfo != null) {
            return fileLocationInfo.getPath();

        }
        return null;
    }

    public String[] getIncludePatterns() {
        FileLocationInfo fileLocationInfo = getDefaultFileLocationInfo();
        if (fileLocationInfo != null) {
            return fileLocationInfo.getIncludePatterns();

        }
        return null;
    }

    public String[] getExcludePatterns() {
        FileLocationInfo fileLocationInfo = getDefaultFileLocationInfo();
        if (fileLocationInfo != null) {
            return fileLocationInfo.getExcludePatterns();

        }
        return null;
    }

    public boolean isCompress() {
        FileLocationInfo fileLocationInfo = getDefaultFileLocationInfo();
        if (fileLocationInfo != null) {
            return fileLocationInfo.isCompress();

        }
        return false;
    }

    public Account getAccount() {
        FileLocationInfo fileLocationInfo = getDefaultFileLocationInfo();
        if (fileLocationInfo != null) {
            return fileLocationInfo.getAccount();

        }
        return null;
    }

    public FileRotationPolicy getRotationPolicy() {
        FileLocationInfo fileLocationInfo = getDefaultFileLocationInfo();
        if (fileLocationInfo != null) {
            return fileLocationInfo.getRotationPolicy();

        }
        return null;
    }

    /**
     * The rotation getters go one level deeper, through the location's FileRotationPolicy. Without
     * a rotation policy the type strings are null and the size and unit are 0.
     */
    public String getRotationType() {
        FileRotationPolicy rotationPolicy = getRotationPolicy();
        if (rotationPolicy != null) {
            return rotationPolicy.getRotationType();

        }
        return null;
    }

    public String getDateRotationType() {
        FileRotationPolicy rotationPolicy = getRotationPolicy();
        if (rotationPolicy != null) {
            return rotationPolicy.getDateRotationType();

        }
        return null;
    }

    public long getFileSize() {
        FileRotationPolicy rotationPolicy = getRotationPolicy();
        if (rotationPolicy != null) {
            return rotationPolicy.getFileSize();

        }
        return 0;
    }

    public int getFileSizeUnit() {
        FileRotationPolicy rotationPolicy = getRotationPolicy();
        if (rotationPolicy != null) {
            return rotationPolicy.getFileSizeUnit();

        }
        return 0;
    }

    /**
     * @return The XML representation of this object
     */
    public org.w3c.dom.Element getConfiguration(org.w3c.dom.Document doc) {
        // Attributes are written first, with id and name set unconditionally and the optional ones
        // only when set. Leaving fields out lets setConfiguration's defaults apply when this
        // element is read back.
        org.w3c.dom.Element logCollectionPolicyElem = doc.createElement(LOG_COLLECTION_POLICY_TAG);
        logCollectionPolicyElem.setAttribute(DEFAULT_POLICY_ATT, String.valueOf(this.defaultPolicy));
        logCollectionPolicyElem.setAttribute(ID_ATT, this.id);
        logCollectionPolicyElem.setAttribute(NAME_ATT, this.name);
        if (this.description != null) {
            logCollectionPolicyElem.setAttribute(DESCRIPTION_ATT, this.description);
        }
        if (this.defaultWriterId != null) {
            logCollectionPolicyElem.setAttribute(DEFAULT_WRITER_ID_ATT, this.defaultWriterId);
        }
		if (this.mailRecipients != null) {
			logCollectionPolicyElem.setAttribute(DEFAULT_MAIL_RECIPIENTS_ATT, this.mailRecipients);
		}

		if (this.assignedNode != null) {
			logCollectionPolicyElem.setAttribute(ASSIGNED_NODE, this.assignedNode);
		}

		if (JobExecutionPolicy.isValidPriority(jobPriority)) {
			logCollectionPolicyElem.setAttribute(JOB_PRIORITY_ATT, String.valueOf(jobPriority));
		}

		if (this.liveCollectionInterval != null) {
			logCollectionPolicyElem.setAttribute(LIVE_COLLECTION_INTERVAL_ATT, this.liveCollectionInterval);
		}

		// A host derived from the description is left out, so it is recomputed on load instead of
		// becoming an explicit attribute.
		if (StringUtil.isNotEmpty(getJobsCustomHost()) && !customHostUseByDesc) {
			logCollectionPolicyElem.setAttribute(JOBS_CUSTOM_HOST_ATT, getJobsCustomHost());
		}

        // The Collection element is appended to the policy element before the schedule, checksum
        // and source policy children are added to it; the DOM keeps the reference, so later
        // appends still land inside it. Writers are written in HashMap iteration order, and the
        // defaultWriterId attribute above is what preserves which one is default.
        org.w3c.dom.Element collectionElement = doc.createElement(COLLECTION_TAG);
        if (writers != null) {
            Iterator it = writers.values().iterator();
            while (it.hasNext()) {
                PacketWriter pw = (PacketWriter) it.next();
                org.w3c.dom.Element e = pw.getConfiguration(doc);
                if (e != null) {
                    collectionElement.appendChild(e);
                }
            }
        }
        logCollectionPolicyElem.appendChild(collectionElement);

        // The schedule, checksum location and source policy are nested inside Collection, which is
        // where setConfiguration looks for them.
        if (schedOp != null) {
            org.w3c.dom.Element e = schedOp.getConfiguration(doc);
            if (e != null) {
				collectionElement.appendChild(e);
            }
        }

        LocationInfo info = getDefaultChecksumLocationInfo();
        if (info != null) {
            org.w3c.dom.Element defaultChecksumLocationInfoElem = doc.createElement(DEFAULT_CHECKSUM_LOCATION_INFO_TAG);
            // The wrapper element is added only when the location produced an element, so an empty
            // DefaultChecksumLocationInfo is never written.
            org.w3c.dom.Element locationInfoElem = info.getConfiguration(doc);
            if (locationInfoElem != null) {
                defaultChecksumLocationInfoElem.appendChild(locationInfoElem);
                collectionElement.appendChild(defaultChecksumLocationInfoElem);
            }
        }

        if (sourcePolicy != null) {
            org.w3c.dom.Element sourcePolicyElem = sourcePolicy.getConfiguration(doc);
            if (sourcePolicyElem != null) {
                collectionElement.appendChild(sourcePolicyElem);
            }
        }

		// Storage is written even without a storage policy, as an empty element; setConfiguration
		// then finds no StoragePolicy child and leaves storage unset.
		org.w3c.dom.Element storageElement = doc.createElement(STORAGE_TAG);
		if (storagePolicy != null) {
			org.w3c.dom.Element e = storagePolicy.getConfiguration(doc);
			if (e != null) {
				storageElement.appendChild(e);
			}
		}

		logCollectionPolicyElem.appendChild(storageElement);

		// Written as a direct child of the policy element, which is where setConfiguration looks
		// for SourceFilesHandlingConfiguration.
		if (sourceFilesHandlingConfiguration != null) {
			org.w3c.dom.Element e = sourceFilesHandlingConfiguration.getConfiguration(doc);
			if (e != null) {
				logCollectionPolicyElem.appendChild(e);
			}
		}

        // forwardDataOnly is always written, as "true" or "false".
        logCollectionPolicyElem.setAttribute(FORWARD_DATA_ONLY_ATT, String.valueOf(isForwardDataOnly()));

        // The DataForwarders element is written only when at least one wrapper exists.
        if (dataForwardersWrappers != null && dataForwardersWrappers.size() > 0) {
            org.w3c.dom.Element dataForwardersElem = doc.createElement(DATA_FORWARDERS_TAG);
            Iterator<DataForwarderWrapper> it = dataForwardersWrappers.values().iterator();
            while (it.hasNext()) {
                DataForwarderWrapper wrapper = it.next();
                org.w3c.dom.Element dataForwarderElem = wrapper.getConfiguration(doc);
                if (dataForwarderElem != null) {
                    dataForwardersElem.appendChild(dataForwarderElem);
                }
            }
            logCollectionPolicyElem.appendChild(dataForwardersElem);
        }

		if (this.dataEncryptionInfo != null) {
			org.w3c.dom.Element dataEncyptionInfoElem = this.dataEncryptionInfo.getConfiguration(doc);
			if (dataEncyptionInfoElem != null) {
				logCollectionPolicyElem.appendChild(dataEncyptionInfoElem);
			}
		}


        return logCollectionPolicyElem;
    }

    /**
     * Returns the configured checksum location. When there is none and useDefault is true, it
     * returns a new FileLocationInfo pointing at the collection infos directory without storing
     * it, so each such call yields a fresh object.
     */
    public FileLocationInfo getChecksumLocationInfo(boolean useDefault) {
        FileLocationInfo checksumLocationInfo = getDefaultChecksumLocationInfo();
        if (checksumLocationInfo == null && useDefault) {
            checksumLocationInfo = new FileLocationInfo();
            checksumLocationInfo.setPath(LogCollectionHelper.getCollectionInfosDirectory());
        }
        return checksumLocationInfo;
    }

    public boolean isDefaultPolicy() {
        return defaultPolicy;
    }

    public void setDefaultPolicy(boolean defaultPolicy) {
        this.defaultPolicy = defaultPolicy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
		// Changing the description can change a derived jobs custom host, so the host is
		// recomputed here; an explicitly set host is kept.
		updateJobsCustomHostFromDesc();
	}

    public String getArchiveFileName() {
        return archiveFileName;
    }

    public void setArchiveFileName(String archiveFileName) {
        this.archiveFileName = archiveFileName;
    }

	public StoragePolicy getStoragePolicy() {
		return storagePolicy;
	}

	public void setStoragePolicy(StoragePolicy storagePolicy) {
		this.storagePolicy = storagePolicy;
	}

	public XpoScheduledOperation getSchedOp() {
        return schedOp;
    }

    public void setSchedOp(XpoScheduledOperation schedOp) {
        this.schedOp = schedOp;
    }

    public boolean isScheduled() {
        // Counts as scheduled only when an operation exists and its state equals 1.
        return schedOp != null && schedOp.getState() == 1;
	}

    public FileLocationInfo getDefaultChecksumLocationInfo() {
        return defaultChecksumLocationInfo;
    }

    public void setDefaultChecksumLocationInfo(FileLocationInfo defaultChecksumLocationInfo) {
        setDefaultChecksumLocationInfo(defaultChecksumLocationInfo, false);
    }

    /**
     * Stores the new location first. If the same instance was already set, nothing more happens.
     * shalow true, as clone passes, skips the block that resolves the collection infos directory
     * when there was no earlier location.
     */
    public void setDefaultChecksumLocationInfo(FileLocationInfo defaultChecksumLocationInfo, boolean shalow) {
        FileLocationInfo previousChecksumLocationInfo = getDefaultChecksumLocationInfo();

        this.defaultChecksumLocationInfo = defaultChecksumLocationInfo;
        if (previousChecksumLocationInfo == defaultChecksumLocationInfo) {
            return;
        }
        if (!shalow) {
            if (previousChecksumLocationInfo == null) {
                String dir = LogCollectionHelper.getCollectionInfosDirectory();
                if (dir != null) {
                    previousChecksumLocationInfo = new FileLocationInfo();
                    previousChecksumLocationInfo.setPath(dir);
                }
            }
        }
    }

    public SourcePolicy getSourcePolicy() {
        return sourcePolicy;
    }

    public void setSourcePolicy(SourcePolicy sourcePolicy) {
        this.sourcePolicy = sourcePolicy;
    }

	public String getMailRecipients() {
		return mailRecipients;
	}

	public void setMailRecipients(String mailRecipients) {
		this.mailRecipients = mailRecipients;
	}

	public String getAssignedNode() {
		return assignedNode;
	}

	public void setAssignedNode(String assignedNode) {
		this.assignedNode = assignedNode;
	}

	public int getJobPriority() {
		return jobPriority;
	}

	public void setJobPriority(int jobPriority) {
		this.jobPriority = jobPriority;
	}

	public String getLiveCollectionInterval() {
		return liveCollectionInterval;
	}

	public void setLiveCollectionInterval(String liveCollectionInterval) {
		this.liveCollectionInterval = liveCollectionInterval;
	}

	/**
	 * Refreshes volumes through updateStorageVolume, then sets status 0, 1 or 2. A max of 0 or
	 * less, or a negative current volume, leaves status 0. Alerts go out only on the master.
	 * Status 0 resets both alert timestamps to -1. Any exception is logged and swallowed, so
	 * callers never see a failure here.
	 */
	public void updateStorageStatus0(LogCollectionPolicyRuntimeData runtimeData) {
		if (runtimeData == null) {
			return;
		}

		try {
			updateStorageVolume(runtimeData);

			// 0 = normal, 1 = nearly exceeded, 2 = exceeded
			int storageStatus = 0;
			if (runtimeData.getCurrentStorageVolume() >= 0 && runtimeData.getMaxStorageVolume() > 0) {
				// Reaching the max gives status 2 at once; the percentage check runs only below
				// the max. The max > 0 test above also keeps the division below from dividing by
				// zero.
				if (runtimeData.getCurrentStorageVolume() >= runtimeData.getMaxStorageVolume()) {
					storageStatus = 2;
				} else {
					int STORAGE_CAPACITY_ALERT_THRESHOLD = Configuration.getInstance().getPropertiesManager().
							getPropertyAsInt("collection.storageCapacityAlertThreshold", 90);

					// 1.0 * forces floating-point division; with long operands 950 / 1000 would
					// give 0. With those numbers usage is 95.0, which meets the default threshold
					// of 90, so the status becomes 1.
					double usage = (1.0 * runtimeData.getCurrentStorageVolume()) / runtimeData.getMaxStorageVolume() * 100;
					if (usage >= STORAGE_CAPACITY_ALERT_THRESHOLD) {
						storageStatus = 1;
					}
				}
			}
			runtimeData.setStorageStatus(storageStatus);

			if (storageStatus != 0) {
				if (Configuration.getInstance().isMaster()) {
					String storagePath = null;
					// The default writer's file location supplies the storage path shown in the
					// alert; with no writer the path is null.
					FilePacketWriter pw = (FilePacketWriter) getDefaultPacketWriter();

					FileLocationInfo writerLocationInfo = pw != null ? pw.getFileLocationInfo()
							: null;

					if (writerLocationInfo != null) {
						storagePath = writerLocationInfo.getPath();
					}

					LogCollectionSystemManager.sendAlert(storagePath, mailRecipients, runtimeData);
					// The alert time is recorded per status, so runtime data tracks the last
					// near-capacity warning and the last stop alert separately.
					if (storageStatus == 1) {
						runtimeData.setLastStorageVolumeAlert(System.currentTimeMillis());
					} else if (storageStatus == 2) {
						runtimeData.setLastCollectionStopAlert(System.currentTimeMillis());
					}
				}
			} else {
				runtimeData.setLastStorageVolumeAlert(-1);
				runtimeData.setLastCollectionStopAlert(-1);
			}
		} catch (Exception e) {
			log.error("Failed to updateStorageStatus0 of collection policy " + getName(), e);
		}
	}

	/**
	 * Capacity is read again at most once per interval: collection.checkStorageInterval, default
	 * 300000 ms (5 minutes), or collection.checkExceededStorageInterval while the status is 2. A
	 * last-check value of -1 forces an immediate read.
	 */
	protected void updateStorageVolume(LogCollectionPolicyRuntimeData runtimeData) {
		long checkStorageInterval = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("collection.checkStorageInterval", 5 * 60 * 1000);

		if (runtimeData.getStorageStatus() == 2) {
			checkStorageInterval = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsLong("collection.checkExceededStorageInterval", 5 * 60 * 1000);
		}

		if (runtimeData.getLastStorageVolumeCheck() == -1
				|| System.currentTimeMillis() - runtimeData.getLastStorageVolumeCheck() > checkStorageInterval) {
			// The check time advances before the read, so a failed or malformed capacity result is
			// not retried until the next interval.
			runtimeData.setLastStorageVolumeCheck(System.currentTimeMillis());
			long[] capacity = getCapacity(true);
			// Volumes update only when the helper returns exactly two values, used first and max
			// second; otherwise the old values stay.
			if (capacity != null && capacity.length == 2) {
				runtimeData.setCurrentStorageVolume(capacity[0]);
				runtimeData.setMaxStorageVolume(capacity[1]);
			}
		}
	}

	/**
	 * Gets storage used space volume and storage max allowed volume for this collection policy
	 */
	public long[] getCapacity() {
		// Passes false to the helper, while updateStorageVolume uses the true form; both return
		// the helper's array for this policy id.
		return getCapacity(false);
	}

	/**
	 * Gets storage used space volume and storage max allowed volume for this collection policy
	 */
	public long[] getCapacity(boolean skipSizeCheckWhenNotLimited) {
		return LogCollectionHelper.getLogCollectionPolicyCapacity(getId(), skipSizeCheckWhenNotLimited);
	}

    public String toString() {
        // Only id and name appear, for example "id=p1, name=web".
        StringBuffer buffer = new StringBuffer();
        buffer.append("id=");
        buffer.append(id);
        buffer.append(", name=");
        buffer.append(name);
        return buffer.toString();
    }

	public String toSummaryString() {
		return toSummaryString(true);
	}

	public String toSummaryString(boolean includeCapacity) {
		return toSummaryString(includeCapacity, true);
	}

	/**
	 * Builds a one-line summary by appending optional parts, each after a comma except the storage
	 * path. Parts whose source is missing are skipped, so the result can be empty or begin with a
	 * comma when there is no path.
	 */
	public String toSummaryString(boolean includeCapacity, boolean includeAssignedNode) {
		StringBuffer buffer = new StringBuffer();

		PacketWriter pw = getDefaultPacketWriter();
		if (pw != null && pw instanceof FilePacketWriter fpw) {
			LocationInfo li = fpw.getLocationInfo();
			if (li instanceof FileLocationInfo fli) {
				String path = fli.getPath(false, false);
				if (path != null) {
					buffer.append("storage path: ");
					buffer.append(path);

					if (includeCapacity) {
						String capacityStr = "";

						// A positive max adds "out of" followed by the formatted max; a max of 0
						// or less leaves only the used part, and if formatting gives nothing for
						// both, no parentheses are added.
						long[] capacity = getCapacity();
						String current = ZalmerioUtil.formatSize(capacity[0]);
						String total = capacity[1] > 0 ? ZalmerioUtil.formatSize(capacity[1]) : null;

						if (current != null) {
							capacityStr = "used " + current;
							if (total != null) {
								capacityStr += " out of " + total;
							}
						} else if (total != null) {
							capacityStr = "max disk space: " + total;
						}

						if (capacityStr.length() > 0) {
							buffer.append(" (");
							buffer.append(capacityStr);
							buffer.append(")");
						}
					}

				}
			}

			String checkSum = fpw != null ? fpw.getCheckSumAlgorithm() : "";

			// Only these three algorithm names are shown; any other value, including null, adds
			// nothing.
			boolean md5Selected = checkSum != null && checkSum.equals("MD5");
			boolean sha1Selected = checkSum != null && checkSum.equals("SHA1");
			boolean sha256Selected = checkSum != null && checkSum.equals("SHA-256");
			if (md5Selected || sha1Selected || sha256Selected) {
				buffer.append(", checksum algorithm: ");
				if (md5Selected) {
					buffer.append("MD5");
				} else if (sha1Selected) {
					buffer.append("SHA1");
				} else if (sha256Selected) {
					buffer.append("SHA-256");
				}
			}
		}

		XpoScheduledOperation schedOp = getSchedOp();
		if (schedOp != null) {
			String schedOpSummary = ZalmerioUtil.convertSchedulerCronToDisplayFormat(schedOp);

			if (schedOpSummary != null && schedOpSummary.length() > 0) {
				buffer.append(", scheduling: ");
				buffer.append(schedOpSummary);
			}
		}

		StoragePolicy storagePolicy = getStoragePolicy();
		if (storagePolicy != null) {
			// Retention and archive ages appear only when positive, with the unit text from
			// Constants.TimeUnits. The archive age is shown only while archiving is enabled.
			long deleteFilesAge = storagePolicy.getDeleteFilesAge();
			int deleteFilesTimeUnitType = storagePolicy.getDeleteFilesTimeUnitType();
			if (deleteFilesAge > 0) {
				buffer.append(", retention: ");
				buffer.append(deleteFilesAge);
				buffer.append(" ");
				buffer.append(Constants.TimeUnits.getUnitDescription(deleteFilesTimeUnitType));
			}

			if (storagePolicy.isEnableArchiving()) {
				long archiveFilesAge = storagePolicy.getArchiveFilesAge();
				int archiveFilesTimeUnitType = storagePolicy.getArchiveFilesTimeUnitType();
				if (archiveFilesAge > 0) {
					buffer.append(", archive: ");
					buffer.append(archiveFilesAge);
					buffer.append(" ");
					buffer.append(Constants.TimeUnits.getUnitDescription(archiveFilesTimeUnitType));
				}
			}
		}

		if (includeAssignedNode) {
			String assignedNode = getAssignedNode();
			// The node is trimmed before display, and a blank node is skipped.
			if (assignedNode != null && assignedNode.trim().length() > 0) {
				buffer.append(", assigned instance: ");
				buffer.append(assignedNode.trim());
			}
		}

		return buffer.toString();
	}

	/**
	 * Without an assigned node, the job runs on a standalone instance, on the master, or on any
	 * instance under dynamic allocation. With one, the decision goes to
	 * Configuration.shouldRunTaskByAssignedNode with a keep-alive timeout, default 300000 ms, and
	 * alert text in extraData naming the policy and the node.
	 */
	public boolean canRun() {
		if (this.assignedNode == null) {
			return !Configuration.getInstance().isCluster() ||
					Configuration.getInstance().isMaster() ||
					Configuration.getInstance().isDynamicAllocation();
		} else {
			long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().
					getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout",
							5 * 60 * 1000);

			HashMap<String, Object> extraData = new HashMap<>();
			extraData.put("TASK_NAME", this.getName());
			extraData.put("MACHINE_NAME", this.assignedNode);
			extraData.put("ACTION_DESCRIPTION_SUBJECT", "collecting data");
			extraData.put("ACTION_DESCRIPTION", "collecting data from logs which are members of the " + this.getName() +
				" collection policy");
			extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "collection of policy " + this.getName());

			if (!Configuration.shouldRunTaskByAssignedNode(this.assignedNode,
					assignedNodeKeepAliveTimeout, extraData)) {
				return false;
			}

			return true;
		}
	}

    /**
     * The map is created on first use. Null wrappers are ignored, and a wrapper with an existing
     * id replaces the old one.
     */
    public void addDataForwarderWrapper(DataForwarderWrapper dataForwarderWrapper) {
        if (dataForwarderWrapper != null) {
            if (dataForwardersWrappers == null) {
                dataForwardersWrappers = new HashMap<>();
            }
            dataForwardersWrappers.put(dataForwarderWrapper.getId(), dataForwarderWrapper);
        }
    }

    public DataForwarderWrapper removeDataForwarderWrapper(String id) {
        if (dataForwardersWrappers != null) {
            return dataForwardersWrappers.remove(id);
        }
        return null;
    }

    /**
     * Returns null, not an empty array, when there are no wrappers, so callers must check for
     * null.
     */
    public DataForwarderWrapper[] getDataForwardersWrappersArray() {
        if (dataForwardersWrappers != null && dataForwardersWrappers.size() > 0) {
            return dataForwardersWrappers.values().toArray(new DataForwarderWrapper[dataForwardersWrappers.size()]);
        }
        return null;
    }

    /**
     * super.clone copies every field by reference; the mutable parts below are then replaced with
     * copies so edits on the clone do not reach this policy. schedOp,
     * sourceFilesHandlingConfiguration and dataEncryptionInfo are not replaced and stay shared.
     * Returns null if super.clone fails.
     */
    public Object clone() {
        LogCollectionPolicy policy = null;
		try {
			policy = (LogCollectionPolicy) super.clone();
			// Writers are cloned one by one into a new map. defaultWriterId came over with
			// super.clone, and addWriter changes it only when isDefault is true, so the clone
			// keeps this policy's default id.
			if (policy.writers != null) {
				policy.writers = new HashMap();
				PacketWriter defaultWriter = policy.getDefaultPacketWriter();
                for (Object o : writers.values()) {
                    PacketWriter pw = (PacketWriter) ((PacketWriter) o).clone();
                    boolean isDefault = defaultWriter != null && pw.getId().equals(defaultWriter.getId());
                    policy.addWriter(pw, isDefault);
                }
			}

			if (this.storagePolicy != null) {
				// The storage policy is copied with clone(true), so the clone gets its own
				// instance.
				StoragePolicy storagePolicy = (StoragePolicy) this.storagePolicy.clone(true);
				policy.setStoragePolicy(storagePolicy);
			}

			if (this.defaultChecksumLocationInfo != null) {
				FileLocationInfo defaultChecksumLocationInfo = (FileLocationInfo) this.defaultChecksumLocationInfo.clone();
				// shalow true makes the setter store the copy without resolving the collection
				// infos directory.
				policy.setDefaultChecksumLocationInfo(defaultChecksumLocationInfo, true);
			}

			if (this.sourcePolicy != null) {
				SourcePolicy sourcePolicy = (SourcePolicy) this.sourcePolicy.clone();
				policy.setSourcePolicy(sourcePolicy);
			}

			// Forwarders are copied into a new map under their existing keys, each wrapper cloned.
			if (dataForwardersWrappers != null) {
				HashMap<String, DataForwarderWrapper> map = new HashMap<>();

				for (Map.Entry<String, DataForwarderWrapper> entry : dataForwardersWrappers.entrySet()) {
					String id = entry.getKey();
					DataForwarderWrapper dataForwarderWrapper = entry.getValue();

					dataForwarderWrapper = (DataForwarderWrapper) dataForwarderWrapper.clone();
					map.put(id, dataForwarderWrapper);
				}

				policy.dataForwardersWrappers = map;
			}
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone log collection policy " +
                    (this.id != null ? this.id : ""), e);
        }
        return policy;
    }

    public SourceFilesHandlingConfiguration getSourceFilesHandlingConfiguration() {
        return sourceFilesHandlingConfiguration;
    }

    public void setSourceFilesHandlingConfiguration(SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration) {
        this.sourceFilesHandlingConfiguration = sourceFilesHandlingConfiguration;
    }

    public HashMap<String, DataForwarderWrapper> getDataForwardersWrappers() {
        return dataForwardersWrappers;
    }

    public void setDataForwardersWrappers(HashMap<String, DataForwarderWrapper> dataForwardersWrappers) {
        this.dataForwardersWrappers = dataForwardersWrappers;
    }

    public boolean isForwardDataOnly() {
        return forwardDataOnly;
    }

    public void setForwardDataOnly(boolean forwardDataOnly) {
        this.forwardDataOnly = forwardDataOnly;
    }

	public DataEncryptionInfo getDataEncryptionInfo() {
		return dataEncryptionInfo;
	}

	public void setDataEncryptionInfo(DataEncryptionInfo dataEncryptionInfo) {
		this.dataEncryptionInfo = dataEncryptionInfo;
	}

	/**
	 * An explicit host, meaning non-empty and not derived, is left alone. Otherwise the old
	 * derived value is cleared and a new one is looked up. customHostUseByDesc is set only when
	 * the lookup finds a host, so a later call can derive again after the description changes.
	 */
	protected void updateJobsCustomHostFromDesc() {
		if (!this.customHostUseByDesc && StringUtil.isNotEmpty(getJobsCustomHost())) {
			return;
		}

		customHostUseByDesc = false;
		this.jobsCustomHost = null;

		this.jobsCustomHost = getCustomHostForPolicy(this);
		if (StringUtil.isNotEmpty(this.jobsCustomHost)) {
			customHostUseByDesc = true;
		}
	}

	public String getJobsCustomHost() {
		return jobsCustomHost;
	}

	/**
	 * Any explicit value, even null or empty, clears the derived flag. A null or empty value lets
	 * the next description change derive a host again.
	 */
	public void setJobsCustomHost(String jobsCustomHost) {
		this.jobsCustomHost = jobsCustomHost;
		this.customHostUseByDesc = false;
	}

	//the policy description may contain e.g. jobsCustomHost=<host>
	private static final Pattern customHostPattern = Pattern.compile(Configuration.getInstance().getPropertiesManager()
			.getProperty("jobs.collection.customHostDescPattern", "jobsCustomHost=(\\S+)"));

	/**
	 * Reload period for the per-policy host map, default 300000 ms. This and the description
	 * pattern are read once when the class loads, so later changes to those two properties are not
	 * picked up.
	 */
	private static final long jobsCustomHostPerPolicyReloadTime = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("jobs.collection.jobsCustomHostPerPolicy.reloadTime", 5 * 60 * 1000);

	/**
	 * Cache shared by all policies: the parsed host map and when it was loaded. The starting -1
	 * makes the first lookup load it.
	 */
	private static Properties customHostProperties = null;
	private static long customHostPropertiesLastUpdate = -1;

	/**
	 * The description is checked first. With the default pattern, the description "nightly
	 * jobsCustomHost=host-a" yields "host-a", the run of non-whitespace after the key. Only when
	 * that finds nothing is the property map consulted; it is reloaded when older than the reload
	 * time. The lookup tries the policy name first, then its id.
	 */
	public static String getCustomHostForPolicy(LogCollectionPolicy policy) {
		String customHost = null;
		String description = policy.getDescription();

		if (StringUtil.isNotEmpty(description)) {
			Matcher matcher = customHostPattern.matcher(description);

			if (matcher.find()) {
				customHost = matcher.group(1);
			}
		}

		if (customHost == null) {
			Properties prop = customHostProperties;
			boolean needUpdate = System.currentTimeMillis() - customHostPropertiesLastUpdate >
					jobsCustomHostPerPolicyReloadTime;

			if (needUpdate) {
				//property value holds policy name or id to host mappings
				String propsStr = Configuration.getInstance().getPropertiesManager()
						.getProperty("jobs.collection.jobsCustomHostPerPolicy", "");

				// Both branches stamp the load time, so an empty property is not read again on
				// every call before the period passes; an empty property also clears the cached
				// map.
				if (StringUtils.isNotEmpty(propsStr)) {
					prop = ZalmerioUtil.getPropertiesFromString(propsStr);
					customHostPropertiesLastUpdate = System.currentTimeMillis();
					customHostProperties = prop;
				} else {
					prop = null;
					customHostPropertiesLastUpdate = System.currentTimeMillis();
					customHostProperties = null;
				}
			}

			if (prop != null) {
				//try by name, then by id
				customHost = prop.getProperty(policy.getName());
				if (customHost == null) {
					customHost = prop.getProperty(policy.getId());
				}
			}
		}

		return customHost;
	}

}
