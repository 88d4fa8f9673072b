/*
 * Groups other verifiers by id and runs them as one unit, folding the children's boolean outcomes
 * into a single group result under a rule type. Each execute entry point resolves the ids to live
 * verifiers through the site's VerifierManager. It drops those the caller may not see or that no
 * longer exist, and hands the list to the protected execute that does the folding. The ids, rule
 * type, data sources and variables round-trip through getConfiguration and setConfiguration as
 * XML. When failure mode is on, each run also writes the group's configuration and result under a
 * per-id temp directory.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

/**
 * This is the basic class for all the verifiers groups (the verifiers that
 * include other verifiers, where there is some relationship between them...)
 */
@SuppressWarnings("unchecked")
public class MultiVerifier extends Verifier {

    /**
     * Type name returned by getType, plus the XML tag and attribute names that getConfiguration
     * writes and setConfiguration reads back.
     */
    public static final String MULTI_TYPE = "MultiVerifier";
    public static final String VERIFIER_REF_TAG = "VerifierRef";
    public static final String VERIFIER_REF_ID_ATT = "id";
    public static final String RULE_TYPE_ATT = "ruleType";

    private static final long serialVersionUID = 1022710857856048073L;

    /**
     * Values of ruleType: 0 combines the child outcomes with AND and 1 combines them with OR, as
     * applied in the protected execute.
     */
    protected static final int AT_LEAST_ONE_RULE = 0;
    protected static final int ALL_RULE = 1;

    /**
     * the datasources that defined for this group level
     */
    protected ZalmerioDataSources dataSources;

    /**
     * Group-level variables; this class only stores them and writes them to, or reads them from,
     * the Variables XML element.
     */
    protected GroupVerifierVariables variables;

    /**
     * The ruleType is a rule set for evaluation the boolean result of this
     * group , the rule will be applied on tha booleans resukt of all sub
     * verifiers in the group the ruleType can be: atLeastOne or All
     */
    protected String[] verifiersIds;
    /**
     * Starts at 0, the AND rule. Any value other than 0 or 1 matches no switch case, so the fold
     * keeps its start value: with ruleType 5 and any non-error child, the group reports success.
     */
    protected int ruleType = 0;

    public MultiVerifier() {
        // Starts empty so the child lookups and the configuration loop work before any ids are
        // set.
        verifiersIds = new String[0];

    }

    /**
     * Builds a result tree with no outcomes: one empty child result per visible, resolvable child,
     * each built by that child's own createEmptyResult, so nested groups yield nested empty trees.
     */
    @Override
    public VerifierResult createEmptyResult(UserContext userContext) throws Exception{
        VerifierResult result = new VerifierResult();
        result.setSource(this);
        List list = getChildsVerifiers(userContext);
        for (int i = 0; i < list.size(); i++) {
            Verifier ver = (Verifier) list.get(i);
            if (ver == null)
                continue;
            if (userContext == null || userContext.isVerifierVisible(ver.getId())) {
                VerifierResult childResult = ver.createEmptyResult(userContext);
                result.addChild(childResult);
            }
        }
        return result;
    }

    /**
     * execute all the verifiers that defined into it; if the rule type is
     * AT_LEAST_ONE_RULE -> the result will be successful only if all the
     * verifiers inside succeed, if the rule type is ALL_RULE -> the result will
     * be successful if at least one of the verifiers inside succeeds
     *
     * @return - the result of the group
     */
    @Override
    public VerifierResult execute(UserContext userContext) throws Exception {
        VerifierResult result = null;
        try {
            // Process info is recorded under the system user context rather than the caller's, and
            // the finally block removes it even when a child throws.
            addProcessInfo(SystemUserConext.getSystemUserContext(), this.status, "Executing group monitor");
            // On this path children fire no events and no event is fired for the group.
            result = execute(userContext, getChildsVerifiers(userContext), false);
        } finally {
            removeProcessInfo();
        }
        return result;
    }

    /**
     * Resolves verifiersIds to verifiers in array order. An id is kept only if user is null or can
     * see it and the manager finds a verifier for it; unknown ids are silently dropped. Same logic
     * as the UserContext overload below.
     */
    protected List getChildsVerifiers(UserSecurity user) {
        ArrayList list = new ArrayList();
        VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
        for (int i = 0; i < verifiersIds.length; i++) {
            if (user == null || user.isVerifierVisible(verifiersIds[i])) {
                Verifier ver = manager.getVerfierFromId(verifiersIds[i]);
                if (ver != null)
                    list.add(ver);
            }
        }
        return list;
    }

    /**
     * A null userContext disables the visibility filter, so every resolvable id is returned.
     */
    protected List getChildsVerifiers(UserContext userContext) {
        ArrayList list = new ArrayList();
        VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
        for (int i = 0; i < verifiersIds.length; i++) {
            if (userContext == null || userContext.isVerifierVisible(verifiersIds[i])) {
                Verifier ver = manager.getVerfierFromId(verifiersIds[i]);
                if (ver != null)
                    list.add(ver);
            }
        }
        return list;
    }

    /**
     * execute with firing the result event into the manager
     */
    @Override
    public VerifierResult execute(UserContext userContext, boolean fireEvents, boolean childrenFireEvents)
            throws Exception {
        VerifierResult result = null;
        try {
            addProcessInfo(SystemUserConext.getSystemUserContext(), this.status, "Executing group monitor");
            // childrenFireEvents is passed to each child as both its own fireEvents and its
            // children's flag, so event firing, once enabled, spreads down the whole tree.
            result = execute(userContext, getChildsVerifiers(userContext), childrenFireEvents);
            if (fireEvents) {
                // The group event carries the base properties derived from the result; the
                // UserSecurity overload fires its event without them.
                Properties props = getBaseProperties(result);
                fireEvent(new VerifierEvent(this, result, props));
            }
        } finally {
            removeProcessInfo();
        }
        return result;
    }

    /**
     * execute for specific user
     *
     * @param user
     * @param fireEvents
     * @return
     */
    public VerifierResult execute(UserSecurity user, boolean fireEvents, boolean childrenFireEvents) throws Exception {
        VerifierResult result = null;
        // register decides whether this call may run now. If it may not and waiting is off, null
        // is returned at once. If it may not but waiting is on, the thread waits on this object
        // for at most monitor.registerWait milliseconds (default 600000, ten minutes) and then
        // returns getExternalResult.
        boolean canRun = register(isWaitForFinishExecting());
        if (!canRun && !isWaitForFinishExecting())
            return null;

        if (!canRun) {
            // wait must be called while holding this object's monitor, hence the synchronized
            // block; it also returns early if another thread notifies this object.
            synchronized (this) {
                wait(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.registerWait", 600000L));
            }
            return getExternalResult();
        } else
            try {
                // A fresh UserContext for the given user, so the visibility checks and the process
                // info use that user.
                UserContext userContext = null;
                try {
                    userContext = new UserContext();
                    userContext.setUser(user);
                } catch (Exception e) {
                    throw e;
                }
                try {
                    addProcessInfo(userContext, this.status, "Executing group monitor");
                    result = execute(userContext, getChildsVerifiers(userContext), childrenFireEvents);
                    if (fireEvents) {
                        fireEvent(new VerifierEvent(this, result));
                    }
                    return result;
                }
                catch (Exception e) {
                    throw e;
                }
            } finally {
                // Runs only on the path that registered; unRegister receives null when execution
                // threw before a result was assigned.
                removeProcessInfo();
                unRegister(result);
            }
    }


    /**
     * execute with flag of firing event; children do not fire events
     */
    @Override
    public VerifierResult execute(UserContext userContext, boolean fireEvents) throws Exception {
        return execute(userContext,fireEvents,false);
    }

    /**
     * execute all verifiers defined in the verifiers list
     *
     * @return
     */
    protected VerifierResult execute(UserContext userContext, List verifiers, boolean childrenFireEvents) throws Exception {
        VerifierResult result = new VerifierResult();
        result.setSource(this);
        // Start value of the fold: true for AND, so one non-success turns it false; false for OR,
        // so one success turns it true.
        boolean suc = true;
        if (ruleType == ALL_RULE)
            suc = false;

        boolean haveVerifiersResult = false;
        // Children run one after another in list order. A child whose result is an error is
        // neither folded nor added as a child result. Example with children success, failure,
        // success: under ruleType 0 suc goes true, false, false and the group fails; under
        // ruleType 1 it goes true, true, true and the group succeeds.
        for (int i = 0; i < verifiers.size(); i++) {
            Verifier ver = (Verifier) verifiers.get(i);
            if (userContext != null && !userContext.isVerifierVisible(ver))
                continue;
            if (ver == null)
                continue;
            // Each child inherits this group's wait-for-finish setting before it runs.
            ver.setWaitForFinishExecting(isWaitForFinishExecting());
            VerifierResult childResult = ver.execute(userContext,childrenFireEvents, childrenFireEvents);
            if (!childResult.isError()) {
                switch (ruleType) {
                    case AT_LEAST_ONE_RULE:
                        suc = suc && childResult.isSuccess();
                        break;
                    case ALL_RULE:
                        suc = suc || childResult.isSuccess();
                }
                // Records that at least one child gave a usable outcome: either the fold is
                // currently true or the child explicitly failed.
                if (suc || childResult.isFailure())
                    haveVerifiersResult = true;
                result.addChild(childResult);
            }
        }
        // With no children, or only error children, no success value is set and the group gets
        // status 2 with an explanatory message instead.
        if (haveVerifiersResult)
            result.setSuccess(suc);
        else
            result.setStatus(2, "There are some child monitors with no status");

        // Saving comes after the fold, so the stored result already holds every added child
        // result.
        if (useFailureMode()) {
            saveVerifierData(userContext, result);
        }
        return result;
    }

    /**
     * Writes the configuration first, then the result; an exception in the first step skips the
     * second.
     */
    public void saveVerifierData(UserContext userContext,  VerifierResult result) throws Exception {
        saveVerifierTempConfiguration(userContext);
        saveVerifierResult(result);
    }

    public void saveVerifierTempConfiguration(UserContext userContext) throws Exception {
        // For id g1 the path is VERIFIERS_TEMP_DIR followed by g1/conf/g1.xml, so the id directory
        // sits inside VERIFIERS_TEMP_DIR only when that constant ends with a separator.
        String file = VerifierManager.VERIFIERS_TEMP_DIR + getId() + "/" + "conf" + "/" + getId() + ".xml";
        File f = new File(file);
        boolean parentExists = f.getParentFile().exists();
        if (!parentExists) {
            parentExists = f.getParentFile().mkdirs();
        }
        // If the directory neither exists nor can be created, nothing is written and no error is
        // raised.
        if (!parentExists)
            return;
        SiteManagment.getInstance().getVerifierManager().addVerifier(this, file, userContext, false, false, false);
    }

    public void saveVerifierResult(VerifierResult result) throws Exception {
        // Same layout as the configuration file but under a results directory: VERIFIERS_TEMP_DIR
        // followed by g1/results/g1.xml for id g1.
        String file = VerifierManager.VERIFIERS_TEMP_DIR + getId() + "/" + "results" + "/" + getId() + ".xml";
        File f = new File(file);
        boolean parentExists = f.getParentFile().exists();
        if (!parentExists) {
            parentExists = f.getParentFile().mkdirs();
        }
        if (!parentExists)
            return;
        SiteManagment.getInstance().getVerifierManager().saveVerifierResult(result, getId(), file);

    }

    /**
     * get the configuration of the verifier - the descendant class must invoke
     * the base class getConfiguration for putting on the document the
     * information of the base class
     *
     * @param doc - the xml document to crate the Element
     * @return - the xml element that represent the verifier configuration
     */
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // ruleType is written as its decimal number. It is followed by one VerifierRef element per
        // id in array order, then the data sources and variables elements when present.
        elem.setAttribute(RULE_TYPE_ATT, String.valueOf(getRuleType()));
        if (verifiersIds != null)
            for (int i = 0; i < verifiersIds.length; i++) {
                Element e = doc.createElement(VERIFIER_REF_TAG);
                e.setAttribute(VERIFIER_REF_ID_ATT, verifiersIds[i]);
                elem.appendChild(e);
            }
        if (dataSources != null) {
            Element e = dataSources.getConfiguration(doc);
            if (e != null)
                elem.appendChild(e);
        }

        if (variables != null) {
            Element e = variables.getConfiguration(doc);
            if (e != null)
                elem.appendChild(e);
        }

        return elem;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // The ruleType attribute must parse as an int, or Integer.parseInt throws
        // NumberFormatException.
        setRuleType(Integer.parseInt(elem.getAttribute(RULE_TYPE_ATT)));
        updateVerifiersConfiguration(elem);
        // When the DataSources or Variables element is absent, the current field is kept rather
        // than cleared.
        Element appSourcesElem = XMLUtil.getFirstElementByTagName(elem, "DataSources");
        if (appSourcesElem != null) {
            ZalmerioDataSources dataSources = new ZalmerioDataSources();
            dataSources.setConfiguration(appSourcesElem);
            setDataSources(dataSources);
        }
        Element variablesElem = XMLUtil.getFirstElementByTagName(elem, "Variables");
        if (variablesElem != null) {
            GroupVerifierVariables variables = new GroupVerifierVariables();
            variables.setConfiguration(variablesElem);
            setVariables(variables);
        }
    }

    /**
     * Replaces verifiersIds with the id attributes of the VerifierRef children in document order;
     * no VerifierRef children yields an empty array.
     */
    protected void updateVerifiersConfiguration(Element elem) {
        List list = XMLUtil.getChildsElementsByTagName(elem, VERIFIER_REF_TAG);
        String[] ids = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            ids[i] = e.getAttribute(VERIFIER_REF_ID_ATT);
        }
        setVerifiersIds(ids);
    }

    public String[] getVerifiersIds() {
        return verifiersIds;
    }

    public void setVerifiersIds(String[] ids) {
        verifiersIds = ids;
    }

    @Override
    public String getType() {
        return MULTI_TYPE;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int type) {
        ruleType = type;
    }

    /**
     * Removes only the first entry equal to id and leaves the array unchanged when none matches.
     * Example: removing b from [a, b, c] finds index 1, copies a, then copies the 1 element after
     * index 1, giving [a, c].
     */
    public void removeId(String id) {
        int index = -1;
        for (int i = 0; i < verifiersIds.length; i++)
            if (verifiersIds[i].equals(id)) {
                index = i;
                break;
            }
        if (index >= 0) {
            String[] tmp = new String[verifiersIds.length - 1];
            System.arraycopy(verifiersIds, 0, tmp, 0, index);
            System.arraycopy(verifiersIds, index + 1, tmp, index, tmp.length - index);
            verifiersIds = tmp;
        }
    }


    @Override
    public void updateVerifiers(PackingUnitIdsMaps idsMap) {
        // A null map leaves the ids as they are.
        if (idsMap == null)
            return;
        ZalmerioUtil.replaceValuesByKey(verifiersIds, idsMap.getVerifiersIdsMapping());
    }

    @Override
    public void update(Verifier verifier) {

    }

    public ZalmerioDataSources getDataSources() {
        return dataSources;
    }

    public void setDataSources(ZalmerioDataSources dataSources) {
        this.dataSources = dataSources;
    }

    /**
     * Equal only if the base comparison passes and the other is a MultiVerifier (a RootVerifier
     * qualifies) with the same name, compared null-safely, and the same ids in the same order.
     */
    @Override
    public boolean compareToVerifier(Verifier verifier) {
        if (!super.compareToVerifier(verifier))
            return false;
        if (verifier instanceof MultiVerifier) {
            MultiVerifier multiVerifier = (MultiVerifier) verifier;
            if (!Objects.equals(name, multiVerifier.name))
                return false;
            if (!Arrays.equals(verifiersIds, multiVerifier.verifiersIds))
                return false;
            return true;
        }
        return false;
    }

    @Override
    public void updateFromNewVerifier(Verifier verifier) {
        super.updateFromNewVerifier(verifier);
        if (verifier instanceof MultiVerifier) {
            MultiVerifier multiVerifier = (MultiVerifier) verifier;
            // Takes the other verifier's name and its id array itself, so both verifiers then hold
            // the same array object.
            setName(multiVerifier.name);
            setVerifiersIds(multiVerifier.verifiersIds);
        }
    }

    public GroupVerifierVariables getVariables() {
        return variables;
    }

    public void setVariables(GroupVerifierVariables variables) {
        this.variables = variables;
    }
}
