/*
 * Parses a trix operation string into a config object and copies its settings onto a
 * ComplexEventInfo, then turns the collected enrichment requests into one MetaDataEnrichment. The
 * static entry point builds the pojo through TrixConfigHelper and wraps it with the info in a
 * helper. It then calls updateComplexEventInfoBase before updateEnrichments. That order matters
 * because updateEnrichments reads the group, type and name queries and the request list that the
 * first step fills. Both steps change the shared complexEventInfo and append to its enrichment
 * request list rather than replacing it.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsHelper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.trix.TrixSyntaxException;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.EnrichmentBuilderRequest;
import zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo.TrixConfigPojo;
import zalmerio.eye.util.StringUtil;

public class ComplexEventConfigHelper {
    /**
     * These four constants appear only in error messages. Each is read from configuration once at
     * class load and falls back to the dotted key shown, e.g. "trix.uniqueIds.fields" for STRONG.
     */
    public static final String STRONG = Configuration.getInstance().
            getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.strong", "trix.uniqueIds.fields");
    public static final String MAX_EVENT_LIMIT = Configuration.getInstance().
            getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.maxEventLimit", "cepNode.maxEventLimit");
    public static final String LIMIT_TIME = Configuration.getInstance().
            getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.limitTime", "timeframe.limit");
    public static final String LIMIT_TIME_FROM_START = Configuration.getInstance().
            getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.limitTimeFromStart", "timeframe.limitFromStart");
    protected ComplexEventInfo complexEventInfo;
    protected TrixConfigPojo trixConfigPojo;


    /**
     * The IOException comes from parsing the operation data into the pojo; validation and
     * enrichment failures surface as unchecked ComplexEventException or TrixSyntaxException.
     */
    public static void updateComplexEventInfoFromOperationalData(ComplexEventInfo complexEventInfo, String operationData) throws IOException {
        TrixConfigPojo trixConfigPojo = TrixConfigHelper.buildTrixConfigInfoFromOperationData(operationData);
        ComplexEventConfigHelper complexEventConfigHelper = new ComplexEventConfigHelper(complexEventInfo, trixConfigPojo);
        complexEventConfigHelper.updateComplexEventInfoBase();
        //here we need to add the enrichments to the complex event based on whats in complexEventInfo
        complexEventConfigHelper.updateEnrichments();
    }


    /**
     * Instances come only from the static entry point, so each helper works on exactly one pojo
     * and one info object.
     */
    private ComplexEventConfigHelper(ComplexEventInfo complexEventInfo, TrixConfigPojo trixConfigPojo) {
        this.complexEventInfo = complexEventInfo;
        this.trixConfigPojo = trixConfigPojo;
    }

    /**
     * Sections that are absent from the pojo leave the matching info values untouched, except
     * run-parallel, which always receives a value.
     */
    public void updateComplexEventInfoBase() {
        try {
            // A missing pojo, trix section, uniqueIds section or empty field list is rejected
            // first, so every later step can rely on getTrix() and its uniqueIds being present.
            if (trixConfigPojo == null || trixConfigPojo.getTrix() == null || trixConfigPojo.getTrix().getUniqueIds() == null
                    || StringUtil.isEmpty(trixConfigPojo.getTrix().getUniqueIds().getFields())) {
                throw new ComplexEventException("trix function must have at least one " + STRONG + " column");
            }
            if (trixConfigPojo.getTrix() != null) {
                extractStrongColumns(trixConfigPojo.getTrix().getUniqueIds().getFields());
                // Weak (sub-id) columns are optional, unlike the strong columns checked above.
                if (trixConfigPojo.getTrix().getUniqueSubIds() != null) {
                    extractWeakColumns(trixConfigPojo.getTrix().getUniqueSubIds().getFields());
                }
            }
            if (trixConfigPojo.getCep() != null) {
                extractGroups(trixConfigPojo.getCep().getGroups());
                extractType(trixConfigPojo.getCep().getType());
                extractName(trixConfigPojo.getCep().getName());
            }
            if (trixConfigPojo.getCepNode() != null) {
                extractMaxSizePerNode(trixConfigPojo.getCepNode().getMaxEventLimit());
            }
            if (trixConfigPojo.getTimeframe() != null) {
                extractLimitTime(trixConfigPojo.getTimeframe().getLimit());
                extractLimitTimeFromStart(trixConfigPojo.getTimeframe().getLimitFromStart());
            }
            // These steps run even when the cep, cepNode and timeframe sections are missing,
            // because each one handles empty input itself.
            extractStartFilter(trixConfigPojo.getStartRule());
            extractEndFilter(trixConfigPojo.getEndRule());
            extractRunParallel(trixConfigPojo.getRunOnDataInParallel());
            extractChangesOnly(trixConfigPojo.getChangesOnly());
            // Explicit enrichments are appended before the default ones, and the query-based ones
            // are added later in updateEnrichments. The builder receives the enrichment classes in
            // that order.
            extractEnrichment(trixConfigPojo.getEnrichments());
            extractEnrichment(trixConfigPojo.getDefaultEnrichments());
        } catch (Exception e) {
           throw e;
        }

    }



    /**
     * Every key is checked against the registered enrichment types, and requests are collected in
     * a local list. As a result, one unknown key throws before any request from this map reaches
     * complexEventInfo. An empty value leaves the request's info unset, and a non-empty one is
     * trimmed.
     */
    private void extractEnrichment(Map<String, String> enrichmentsKeyToInfos) {
        //first we need to make sure all enrichments exist
        if (MapUtils.isEmpty(enrichmentsKeyToInfos)) {
            return;
        }


        List<EnrichmentBuilderRequest> requests = new ArrayList<>();
        for (Map.Entry<String, String> keyToInfo : enrichmentsKeyToInfos.entrySet()) {
            EnrichmentBuilderRequest request = new EnrichmentBuilderRequest();
            String trimmedEnrichmentKey = keyToInfo.getKey();
            if (!ComplexEventEnrichmentsHelper.getInstance().hasEnrichmentType(trimmedEnrichmentKey)) {
                throw new ComplexEventException("Enrichment with the type  " + keyToInfo.getKey() + " was not found in the system");
            }
            request.setEnrichmentType(trimmedEnrichmentKey);
            if (StringUtil.isNotEmpty(keyToInfo.getValue())) {
                request.setInfo(keyToInfo.getValue().trim());
            }
            requests.add(request);
        }

        // Appends rather than replaces, so the explicit and default maps both add to the same
        // list.
        complexEventInfo.getEnrichmentBuilderRequestList().addAll(requests);
    }


    /**
     * Group, name and type patterns are each parsed into a set of column name queries, and null
     * values from the pojo are passed straight to the parser.
     */
    private void extractGroups(String operationData) {
        complexEventInfo.setGroupColumnNameQueries(extractColumnNameQueriesFromPattern(operationData));
    }

    private void extractName(String operationData) {
        complexEventInfo.setNameColumnNameQueries(extractColumnNameQueriesFromPattern(operationData));
    }

    private void extractType(String operationData) {
        complexEventInfo.setTypeColumnNameQueries(extractColumnNameQueriesFromPattern(operationData));
    }

    private void extractStartFilter(String startRule) {
        if (!StringUtil.isEmpty(startRule)) {
            // Only a non-empty rule is set, so an empty rule keeps whatever start condition the
            // info already had.
            complexEventInfo.setStartCondition(startRule );
        }
    }

    private void extractEndFilter(String endRule) {
        if (!StringUtil.isEmpty(endRule)) {
            complexEventInfo.setEndCondition(endRule );
        }
    }

    private void extractStrongColumns(String operationData) {
        complexEventInfo.setStrongColumnNameQueries(extractColumnNameQueriesFromPattern(operationData));
    }

    private void extractWeakColumns(String operationData) {
        complexEventInfo.setWeakColumnNameQueries(extractColumnNameQueriesFromPattern(operationData));
    }

    private void extractChangesOnly(String operationData) {
        // Only "true", ignoring case, changes the flag. Any other value, including "false", leaves
        // the existing flag unchanged, unlike extractRunParallel.
        if ("true".equalsIgnoreCase(operationData)) {
            complexEventInfo.setChangesOnly(true);
        }
    }

    /**
     * A non-empty value sets true only for "true" (any case), so "yes" gives false. An empty or
     * null value falls back to the configured property, which defaults to false.
     */
    private void extractRunParallel(String runParallelStr) {
        if (StringUtil.isNotEmpty(runParallelStr)) {
            if ("true".equalsIgnoreCase(runParallelStr)) {
                complexEventInfo.setRunParallel(true);
            } else {
                complexEventInfo.setRunParallel(false);
            }
        }
        else {
            boolean runParallel = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.isMultiSourcesMergeFunction", false);
            complexEventInfo.setRunParallel(runParallel);
        }
    }

    /**
     * For example, "500" sets 500. "5k" throws a TrixSyntaxException naming MAX_EVENT_LIMIT, and
     * the parse exception is not attached.
     */
    private void extractMaxSizePerNode(String maxSizePerNode) {
        if (StringUtil.isNotEmpty(maxSizePerNode)) {
            try {
                complexEventInfo.setMaxEventsPerNode(Integer.parseInt(maxSizePerNode));
            } catch (Exception e) {
                throw new TrixSyntaxException("failed to parse " + MAX_EVENT_LIMIT);
            }

        }
    }

    /**
     * For example, "10 minutes" is converted to a step-based amount by extractTimeFromString, and
     * LIMIT_TIME_FROM_START only labels its error messages.
     */
    private void extractLimitTimeFromStart(String limitTimeFromStart) {
        if (StringUtil.isNotEmpty(limitTimeFromStart)) {
            long result = TrixConfigMappings.extractTimeFromString(limitTimeFromStart, LIMIT_TIME_FROM_START);
            complexEventInfo.setLimitTimeFromStart(result);
        }
    }

    private void extractLimitTime(String limitTime) {
        if (StringUtil.isNotEmpty(limitTime)) {
            long result = TrixConfigMappings.extractTimeFromString(limitTime, LIMIT_TIME);
            complexEventInfo.setLimitTime(result);
        }
    }


    private Set<String> extractColumnNameQueriesFromPattern(String columns) {
        return ColumnNameQueriesParser.extractColumnNameQueries(columns);
    }

    /**
     * This must follow updateComplexEventInfoBase, which fills the query sets and request list
     * that are read here.
     */
    public void updateEnrichments() {
        updateEnrichmentRequestsWithQueryBased();
        //now build the actual classes
        buildMetaDataEnrichment();
    }

    /**
     * Adds one request for each non-empty query set under the fixed types "groups", "type" and
     * "name", with the set itself as info. Calling this twice would add the same requests again.
     */
    private void updateEnrichmentRequestsWithQueryBased() {
        if (CollectionUtils.isNotEmpty(this.complexEventInfo.getGroupColumnNameQueries())) {
            EnrichmentBuilderRequest req = new EnrichmentBuilderRequest();
            req.setEnrichmentType("groups");
            req.setInfo(complexEventInfo.getGroupColumnNameQueries());
            this.complexEventInfo.getEnrichmentBuilderRequestList().add(req);
        }
        if (CollectionUtils.isNotEmpty(this.complexEventInfo.getTypeColumnNameQueries())) {
            EnrichmentBuilderRequest req = new EnrichmentBuilderRequest();
            req.setEnrichmentType("type");
            req.setInfo(complexEventInfo.getTypeColumnNameQueries());
            this.complexEventInfo.getEnrichmentBuilderRequestList().add(req);
        }
        if (CollectionUtils.isNotEmpty(this.complexEventInfo.getNameColumnNameQueries())) {
            EnrichmentBuilderRequest req = new EnrichmentBuilderRequest();
            req.setEnrichmentType("name");
            req.setInfo(complexEventInfo.getNameColumnNameQueries());
            this.complexEventInfo.getEnrichmentBuilderRequestList().add(req);
        }
    }

    /**
     * Builds from the whole accumulated request list and replaces any MetaDataEnrichment already
     * on the info.
     */
    private void buildMetaDataEnrichment() {
        MetaDataEnrichment.MetaDataEnrichmentBuilder metaDataEnrichmentBuilder = MetaDataEnrichment.MetaDataEnrichmentBuilder.builder();
        addEnrichmentsToBuilder(metaDataEnrichmentBuilder, complexEventInfo.getEnrichmentBuilderRequestList());
        MetaDataEnrichment build = metaDataEnrichmentBuilder.build();

        complexEventInfo.setMetaDataEnrichment(build);
    }


    /**
     * An empty list leaves the builder with no enrichment classes, which still produces a
     * MetaDataEnrichment.
     */
    private void addEnrichmentsToBuilder(MetaDataEnrichment.MetaDataEnrichmentBuilder metaDataEnrichmentBuilder, List<EnrichmentBuilderRequest> enrichmentBuilderRequestList) {
        if (!enrichmentBuilderRequestList.isEmpty()) {
            for (EnrichmentBuilderRequest request : enrichmentBuilderRequestList) {
                addSingleRequestToBuilder(metaDataEnrichmentBuilder, request);
            }
        }
    }

    /**
     * Looks up the enrichment for the request's type key and initialises it with the request info,
     * which is either a trimmed string or a set of column queries. Each of the four reflective
     * exceptions is wrapped in a ComplexEventException that names the type and the info.
     */
    private static void addSingleRequestToBuilder(MetaDataEnrichment.MetaDataEnrichmentBuilder metaDataEnrichmentBuilder, EnrichmentBuilderRequest request) {
        String enrichmentType = request.getEnrichmentType();
        ComplexEventEnrichment complexEventEnrichment = null;
        try {
            complexEventEnrichment = ComplexEventEnrichmentsHelper.getInstance().getEnrichmentByKey(enrichmentType);
            complexEventEnrichment.init(request.getInfo());
            metaDataEnrichmentBuilder.addEnrichmentClass(complexEventEnrichment);
            return;
        }
        catch (NoSuchMethodException e) {
            throw new ComplexEventException("failed to create instance of enrichment of type " + enrichmentType + " ,with info " + request.getInfo(), e);
        } catch (InvocationTargetException e) {
            throw new ComplexEventException("failed to create instance of enrichment of type " + enrichmentType + " ,with info " + request.getInfo(), e);
        } catch (IllegalAccessException e) {
            throw new ComplexEventException("failed to create instance of enrichment of type " + enrichmentType + " ,with info " + request.getInfo(), e);
        } catch (InstantiationException e) {
            throw new ComplexEventException("failed to create instance of enrichment of type " + enrichmentType + " ,with info " + request.getInfo(), e);
        }
    }



}
