/*
 * Turns the text of a trix operation into settings on a ComplexEventInfo. The static entry point
 * has TrixConfigHelper parse the text into a TrixConfigPojo, wraps both objects in a short-lived
 * helper, and then runs two passes in a fixed order. The first pass copies unique-id columns, cep
 * groups, type and name, node and time limits, rules, flags and the user's enrichment entries onto
 * the info. The second pass turns the group, type and name column queries into extra enrichment
 * requests and builds one MetaDataEnrichment from the whole request list. The second pass reads
 * what the first one wrote, so the order cannot be swapped, and both passes change the passed
 * ComplexEventInfo in place.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsHelper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.NamedEnrichment;
import zalmerio.eye.search.computation.function.complexevent.trix.TrixSyntaxException;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.EnrichmentBuilderRequest;
import zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo.TrixConfigPojo;
import zalmerio.eye.search.query.parser.ParseOperationRequest;
import zalmerio.eye.util.StringUtil;

public class ComplexEventConfigHelper {

    /**
     * Each of these four constants is read once from configuration when the class loads and holds
     * setting-name text. STRONG and MAX_EVENT_LIMIT appear in error messages, and the two
     * time-limit names are passed along to the time parser.
     */
    public static final String STRONG =
            Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.strong", "trix.uniqueIds.fields");
    public static final String MAX_EVENT_LIMIT =
            Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.maxEventLimit", "cepNode.maxEventLimit");

    public static final String LIMIT_TIME =
            Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.limitTime", "timeframe.limit");

    public static final String LIMIT_TIME_FROM_START =
            Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.syntax.limitTimeFromStart", "timeframe.limitFromStart");

    /**
     * The info being filled and the parsed config are set once by the constructor and shared by
     * every extract step.
     */
    protected ComplexEventInfo complexEventInfo;
    protected TrixConfigPojo trixConfigPojo;

    /**
     * An IOException comes from reading the unflattened JSON into the pojo, while invalid settings
     * raise ComplexEventException or TrixSyntaxException.
     */
    public static void updateComplexEventInfoFromOperationalData(ComplexEventInfo complexEventInfo, String operationData, ParseOperationRequest parseOperationRequest) throws IOException {
        TrixConfigPojo trixConfigPojo = TrixConfigHelper.buildTrixConfigInfoFromOperationData(operationData, parseOperationRequest);
        ComplexEventConfigHelper complexEventConfigHelper = new ComplexEventConfigHelper(complexEventInfo, trixConfigPojo);
        complexEventConfigHelper.updateComplexEventInfoBase();
        complexEventConfigHelper.updateEnrichments();
    }

    private ComplexEventConfigHelper(ComplexEventInfo complexEventInfo, TrixConfigPojo trixConfigPojo) {
        this.complexEventInfo = complexEventInfo;
        this.trixConfigPojo = trixConfigPojo;
    }

    private void updateComplexEventInfoBase() {
        try {

            // The unique-id fields are the only mandatory part. A null pojo, a missing trix or
            // uniqueIds section, or empty fields all fail here before anything on the info is
            // changed.
            if (trixConfigPojo == null || trixConfigPojo.getTrix() == null || trixConfigPojo.getTrix().getUniqueIds() == null || StringUtil.isEmpty(trixConfigPojo.getTrix().getUniqueIds().getFields())) {
                throw new ComplexEventException("trix function must have at least one " + STRONG + " column");
            }

            /* extract strong and weak columns */
            if (trixConfigPojo.getTrix() != null) {
                extractStrongColumns(trixConfigPojo.getTrix().getUniqueIds().getFields());
                // Weak columns are optional, and without a uniqueSubIds section the weak column
                // queries on the info are left untouched.
                if (trixConfigPojo.getTrix().getUniqueSubIds() != null) {
                    extractWeakColumns(trixConfigPojo.getTrix().getUniqueSubIds().getFields());
                }
            }

            // Groups, type and name are stored both as column queries and under the real-name
            // labels "groups", "type" and "name". updateEnrichments later reads these queries
            // back.
            if (trixConfigPojo.getCep() != null) {
                /* extract groups, type and name */
                extractGroups(trixConfigPojo.getCep().getGroups());
                extractType(trixConfigPojo.getCep().getType());
                extractName(trixConfigPojo.getCep().getName());
            }

            /* extract maxSizePerNode */
            if (trixConfigPojo.getCepNode() != null) {
                extractMaxSizePerNode(trixConfigPojo.getCepNode().getMaxEventLimit());
            }

            /* extract time limits */
            if (trixConfigPojo.getTimeframe() != null) {
                extractLimitTime(trixConfigPojo.getTimeframe().getLimit());
                extractLimitTimeFromStart(trixConfigPojo.getTimeframe().getLimitFromStart());
            }

            // The rule, filter and flag steps each handle an empty value themselves, so they run
            // even when the pojo lacks these settings.
            extractStartFilter(trixConfigPojo.getStartRule());
            extractEndFilter(trixConfigPojo.getEndRule());
            extractIncludeInStatisticsQueryFilter(trixConfigPojo.getIncludeInStatisticsQueryFilter());
            extractRunParallel(trixConfigPojo.getRunOnDataInParallel());
            extractChangesOnly(trixConfigPojo.getChangesOnly());


            // Custom enrichments are added before default ones, so their requests come first in
            // the info's request list and reach the metadata builder first.
            extractEnrichments(trixConfigPojo.getEnrichments(), false);
            extractEnrichments(trixConfigPojo.getDefaultEnrichments(), true);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds one EnrichmentBuilderRequest per map entry and appends the batch to the info's
     * request list only after every entry has passed. An unknown type therefore throws without
     * adding any request from this map.
     */
    private void extractEnrichments(Map<String, JsonNode> enrichmentsKeyToInfos, boolean isDefaultEnrichments) {

        if (MapUtils.isEmpty(enrichmentsKeyToInfos)) {
            return;
        }

        List<EnrichmentBuilderRequest> requests = new ArrayList<>();
        for (Map.Entry<String, JsonNode> keyToInfo : enrichmentsKeyToInfos.entrySet()) {

            String trimmedEnrichmentKey = keyToInfo.getKey();

            /**
             * 1. Create the request
             */
            EnrichmentBuilderRequest request = new EnrichmentBuilderRequest();
            request.setDefaultEnrichments(isDefaultEnrichments);

            /**
             * 2. check if the key is a type or some name
             */
            if (!ComplexEventEnrichmentsHelper.getInstance().hasEnrichmentType(trimmedEnrichmentKey)) {
                // A key that is not a registered type falls back to
                // TrixConfigMappings.DEFAULT_ENRICHMENT_TYPE, and the request name is set to that
                // same value. The object branch below later replaces that name with the trimmed
                // key.
                trimmedEnrichmentKey = TrixConfigMappings.DEFAULT_ENRICHMENT_TYPE;
                request.setEnrichmentName(trimmedEnrichmentKey);
            }

            // A text value such as " a, b " becomes the request info "a, b" after trimming and is
            // recorded as a real name under the request's name. An empty text leaves the info
            // unset.
            if (keyToInfo.getValue() instanceof TextNode) {


                /**
                 * 3. check if the inner value exists and can be parsed as text and convert the key value to name
                 */
                TextNode textNode = (TextNode) keyToInfo.getValue();
                // Unknown keys were replaced above, so this fails only when the default type
                // itself is not registered. The message then names the original key.
                if (ComplexEventEnrichmentsHelper.getInstance().hasEnrichmentType(trimmedEnrichmentKey)) {

                    /**
                     * 4. set the enrichment key to be the type of the enrichment
                     */
                    request.setEnrichmentType(trimmedEnrichmentKey);

                    /**
                     * 5. if there is defined info, initialize this info
                     */
                    String text = textNode.asText();
                    if (StringUtil.isNotEmpty(text)) {
                        text = text.trim();
                        request.setInfo(text);
                        complexEventInfo.addRealNames(request.getEnrichmentName(), text);
                    }
                } else {
                    throw new ComplexEventException("Enrichment with the type  " + keyToInfo.getKey() + " was not found in the system");
                }
            } else if (keyToInfo.getValue() instanceof ObjectNode) {
                /**
                 * 6. If there are inner entries in the enrichments, parse them
                 */
                ObjectNode objectNode = (ObjectNode) keyToInfo.getValue();
                // An object value such as {"x": "cols"} is named after the outer key, and each
                // inner key is treated as a type. All inner fields write to the same request, so
                // with several fields the type and info of the last one remain, while every
                // non-empty text is still added to the real names.
                Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();

                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> next = it.next();
                    String enrichmentType = next.getKey().trim();
                    // This overwrites the name set above for an unknown outer key, so object
                    // entries keep their own trimmed key as name.
                    request.setEnrichmentName(keyToInfo.getKey().trim());

                    if (ComplexEventEnrichmentsHelper.getInstance().hasEnrichmentType(enrichmentType)) {

                        /**
                         * 4. set the enrichment key to be the type of the enrichment
                         */
                        request.setEnrichmentType(enrichmentType);

                        /**
                         * 5. if there is defined info, initialize this info
                         */
                        String text = next.getValue().asText();
                        // Jackson's asText gives an empty string for nested objects or arrays, so
                        // such inner values set no info.
                        if (StringUtil.isNotEmpty(text)) {
                            text = text.trim();
                            request.setInfo(text);
                            complexEventInfo.addRealNames(request.getEnrichmentName(), text);
                        }
                    } else {
                        throw new ComplexEventException("Enrichment with the type  " + keyToInfo.getKey() + " was not found in the system");

                    }
                }
            }
            // Values that are neither text nor object, such as numbers or arrays, still add a
            // request that carries only the default flag and any name set above.
            requests.add(request);
        }
        complexEventInfo.getEnrichmentBuilderRequestList().addAll(requests);
    }

    /**
     * Groups, name and type share one pattern parser. The parsed set is both stored on the info
     * and registered as real names.
     */
    private void extractGroups(String operationData) {
        HashSet<String> groupColumnNameQueries = extractColumnNameQueriesFromPattern(operationData);
        complexEventInfo.setGroupColumnNameQueries(groupColumnNameQueries);
        complexEventInfo.addRealNames("groups", groupColumnNameQueries);
    }

    private void extractName(String operationData) {
        HashSet<String> nameColumnNameQueries = extractColumnNameQueriesFromPattern(operationData);
        complexEventInfo.setNameColumnNameQueries(nameColumnNameQueries);
        complexEventInfo.addRealNames("name", nameColumnNameQueries);
    }

    private void extractType(String operationData) {
        HashSet<String> typeColumnNameQueries = extractColumnNameQueriesFromPattern(operationData);
        complexEventInfo.setTypeColumnNameQueries(typeColumnNameQueries);
        complexEventInfo.addRealNames("type", typeColumnNameQueries);
    }

    /**
     * Start, end and statistics filters are set only for non-empty text, so a missing rule keeps
     * whatever the info already holds.
     */
    private void extractStartFilter(String startRule) {
        if (!StringUtil.isEmpty(startRule)) {
            complexEventInfo.setStartCondition(startRule);
        }
    }

    private void extractEndFilter(String endRule) {
        if (!StringUtil.isEmpty(endRule)) {
            complexEventInfo.setEndCondition(endRule);
        }
    }

    private void extractIncludeInStatisticsQueryFilter(String includeInStatisticsQueryFilter) {
        if (!StringUtil.isEmpty(includeInStatisticsQueryFilter)) {
            complexEventInfo.setIncludeInStatisticsQueryFilter(includeInStatisticsQueryFilter);
        }
    }

    private void extractStrongColumns(String operationData) {
        complexEventInfo.setStrongColumnNameQueries(extractColumnNameQueriesFromPattern(operationData));
    }

    private void extractWeakColumns(String operationData) {
        complexEventInfo.setWeakColumnNameQueries(extractColumnNameQueriesFromPattern(operationData));
    }

    /**
     * Only an explicit "true", in any letter case, turns changesOnly on. Any other value leaves
     * the info's current flag unchanged.
     */
    private void extractChangesOnly(String operationData) {
        if ("true".equalsIgnoreCase(operationData)) {
            complexEventInfo.setChangesOnly(true);
        }
    }

    /**
     * An explicit value is compared with "true" ignoring case, so "TRUE" enables and "yes" or "1"
     * disable. Only an empty value falls back to the configured default, which is false when the
     * property is absent.
     */
    private void extractRunParallel(String runParallelStr) {
        if (StringUtil.isNotEmpty(runParallelStr)) {

            if ("true".equalsIgnoreCase(runParallelStr)) {
                complexEventInfo.setRunParallel(true);
            } else {
                complexEventInfo.setRunParallel(false);
            }
        } else {
            //If not defined in the Trix function, get default value from the configuration,
            //'isMultiSourcesMergeFunction'
            boolean runParallel = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("complexQuery.computation.search.complex.trix.isMultiSourcesMergeFunction", false);
            complexEventInfo.setRunParallel(runParallel);
        }
    }

    /**
     * Worked cases: "500" sets 500, and "-2" is replaced by the configured default, which is
     * 10_000 when the property is absent. "abc" or "5.5" fail to parse and become a
     * TrixSyntaxException naming the MAX_EVENT_LIMIT setting, and an empty value leaves the info's
     * limit untouched.
     */
    private void extractMaxSizePerNode(String maxSizePerNode) {
        if (StringUtil.isNotEmpty(maxSizePerNode)) {
            try {
                int maxEventsPerNode = Integer.parseInt(maxSizePerNode);
                if (maxEventsPerNode == -2) {
                    //get default value from the configuration
                    maxEventsPerNode = Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsInt("complexQuery.computation.search.complex.trix.cepNode.maxEventsPerNodeDefaultValue", 10_000);
                }
                complexEventInfo.setMaxEventsPerNode(maxEventsPerNode);
            } catch (Exception e) {
                throw new TrixSyntaxException("failed to parse " + MAX_EVENT_LIMIT);
            }
        }
    }

    /**
     * Both time limits are parsed into a long by TrixConfigMappings.extractTimeFromString, with
     * the setting name passed alongside. Empty values skip the setter.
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

    /**
     * This is static so the static addSingleRequestToBuilder can reuse it to reparse
     * NamedEnrichment info.
     */
    private static HashSet<String> extractColumnNameQueriesFromPattern(String columns) {

        /**
         * Use the ColumnNameQueriesParser, in order to parse the column out of each list.
         */
        return ColumnNameQueriesParser.extractColumnNameQueries(columns);
    }

    /**
     * This must run after updateComplexEventInfoBase. Query-based requests are appended behind the
     * requests already in the list, and the metadata enrichment is built from the complete list.
     */
    private void updateEnrichments() {

        /* build enrichments for the groups, the type and the name */
        updateEnrichmentRequestsWithQueryBased();
        buildMetaDataEnrichment();
    }

    /**
     * Each non-empty set of group, type or name column queries becomes one request. Its type is
     * the label itself and its info is the whole set, and no name is set on it.
     */
    private void updateEnrichmentRequestsWithQueryBased() {
        if (CollectionUtils.isNotEmpty(complexEventInfo.getGroupColumnNameQueries())) {
            EnrichmentBuilderRequest req = new EnrichmentBuilderRequest();
            req.setEnrichmentType("groups");
            req.setInfo(complexEventInfo.getGroupColumnNameQueries());
            complexEventInfo.getEnrichmentBuilderRequestList().add(req);
        }

        if (CollectionUtils.isNotEmpty(complexEventInfo.getTypeColumnNameQueries())) {
            EnrichmentBuilderRequest req = new EnrichmentBuilderRequest();
            req.setEnrichmentType("type");
            req.setInfo(complexEventInfo.getTypeColumnNameQueries());
            complexEventInfo.getEnrichmentBuilderRequestList().add(req);
        }

        if (CollectionUtils.isNotEmpty(complexEventInfo.getNameColumnNameQueries())) {
            EnrichmentBuilderRequest req = new EnrichmentBuilderRequest();
            req.setEnrichmentType("name");
            req.setInfo(complexEventInfo.getNameColumnNameQueries());
            complexEventInfo.getEnrichmentBuilderRequestList().add(req);
        }
    }

    /**
     * Replaces any MetaDataEnrichment on the info with one built from every request currently in
     * the list.
     */
    private void buildMetaDataEnrichment() {
        MetaDataEnrichment.MetaDataEnrichmentBuilder metaDataEnrichmentBuilder = MetaDataEnrichment.builder();
        addEnrichmentsToBuilder(metaDataEnrichmentBuilder, complexEventInfo.getEnrichmentBuilderRequestList());
        MetaDataEnrichment metaDataEnrichment = metaDataEnrichmentBuilder.build();
        complexEventInfo.setMetaDataEnrichment(metaDataEnrichment);
    }

    private void addEnrichmentsToBuilder(MetaDataEnrichment.MetaDataEnrichmentBuilder metaDataEnrichmentBuilder, List<EnrichmentBuilderRequest> enrichmentBuilderRequestList) {
        if (!enrichmentBuilderRequestList.isEmpty()) {

            for (EnrichmentBuilderRequest request : enrichmentBuilderRequestList) {
                addSingleRequestToBuilder(metaDataEnrichmentBuilder, request);
            }
        }
    }

    /**
     * Looks up an enrichment instance by the request's type, and a null result means the request
     * is skipped without error. NamedEnrichment instances get the request name and have the info,
     * turned into a string, parsed again into column queries. Other enrichments receive the info
     * object as is, which for query-based requests is the HashSet of column queries.
     */
    private static void addSingleRequestToBuilder(MetaDataEnrichment.MetaDataEnrichmentBuilder metaDataEnrichmentBuilder,
            EnrichmentBuilderRequest request) {
        String enrichmentType = request.getEnrichmentType();
        try {
            /* get instance of the enrichment class */
            ComplexEventEnrichment complexEventEnrichment = ComplexEventEnrichmentsHelper.getInstance().getEnrichmentByKey(enrichmentType);
            if (complexEventEnrichment != null) {

                if (complexEventEnrichment instanceof NamedEnrichment) {
                    NamedEnrichment named = (NamedEnrichment) complexEventEnrichment;
                    named.setEnrichmentName(request.getEnrichmentName());
                    complexEventEnrichment.init(extractColumnNameQueriesFromPattern(request.getInfo().toString()));
                } else {
                    complexEventEnrichment.init(request.getInfo());
                }

                /* add the enrichment to the builder */
                metaDataEnrichmentBuilder.addEnrichment(complexEventEnrichment);
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            // The checked reflection exceptions from the lookup or from init are rethrown as
            // ComplexEventException naming the type and info.
            throw new ComplexEventException("failed to create instance of enrichment of type " + enrichmentType + " ,with info " +
                    request.getInfo(), e);
        }
    }

}
