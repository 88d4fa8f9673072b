/*
 * Combines an ordered list of validators into a single validator and answers questions about the
 * start and end queries. Opening, closing and splitting take effect as soon as any validator asks
 * for them, and the first reason other than NOT_CLOSING wins. Adding needs every validator to
 * agree. Each loop stops at its first decisive answer, so the order in which validators were given
 * to the builder decides the reported closing reason and which validators get called. A map keyed
 * by concrete class lets the start and end helpers find the query validators and reach their
 * filter wrappers.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventUtil;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class ValidationGateKeeper implements ComplexEventValidator {

    /**
     * Holds the builder's list itself, not a copy; its order is the evaluation order.
     */
    private List<ComplexEventValidator> complexEventValidators;
    /**
     * Keyed by exact runtime class, so a subclass is not found under its parent's key. If two
     * validators share a class, only the last one added is kept here, though both stay in the
     * list.
     */
    private Map<Class<?>, ComplexEventValidator> classToValidators = new HashMap<>();

    private ValidationGateKeeper(List<ComplexEventValidator> complexEventValidators) {
        this.complexEventValidators = complexEventValidators;

        for (ComplexEventValidator complexEventValidator : this.complexEventValidators) {
            classToValidators.put(complexEventValidator.getClass(), complexEventValidator);
        }
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // An empty list gives false; later validators are not consulted after the first yes.
        boolean shouldOpen = false;
        for (ComplexEventValidator complexEventValidator : complexEventValidators) {
            // stop at 1st open
            if (complexEventValidator.shouldOpenUponAddition(complexEvent, event)){
                shouldOpen = true;
                break;
            }
        }

        return shouldOpen;
    }

    @Override
    public ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // The identity check against NOT_CLOSING works because only shared instances exist.
        // Example: a SizeValidator listed before an EndQueryValidator reports
        // VOLUME_CLOSING_REASON when both would close.
        ClosingReason ret = ClosingReason.NOT_CLOSING;
        for (ComplexEventValidator complexEventValidator : complexEventValidators) {
            ClosingReason closingReason = complexEventValidator.shouldCloseUponAddition(complexEvent, event);
            if (closingReason != ClosingReason.NOT_CLOSING) {
                ret = closingReason;
                break;
            }
        }

        return ret;
    }

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // Starts true, so an empty list accepts every event, and a single refusal rejects it.
        boolean allMatch = true;
        for (ComplexEventValidator complexEventValidator : complexEventValidators) {
            if (!complexEventValidator.canAddEvent(complexEvent, event)) {
                allMatch = false;
                break;
            }
        }
        return allMatch;
    }

    @Override
    public boolean shouldSplit(SearchDataModelComplexEvent complexEvent) {
        // Any one validator asking for a split decides; an empty list never splits.
        boolean anyMatch = false;
        for (ComplexEventValidator complexEventValidator : complexEventValidators) {
            if (complexEventValidator.shouldSplit(complexEvent)) {
                anyMatch = true;
                break;
            }
        }
if (ComplexEventUtil.PRINT_LOGS){
}
        return anyMatch;
    }

    public boolean hasStartCondition() {
        // Only checks that a StartQueryValidator was registered, by exact class.
        return getValidatorByClass(StartQueryValidator.class) != null;
    }

    public boolean isStartEvent(SearchDataModelEvent event) {
        // The cast holds because each map value is stored under its own exact class. Acceptance
        // comes from the filter wrapper, so a plain event is tested against the start query rather
        // than read from meta info.
        StartQueryValidator complexEventValidator = (StartQueryValidator)getValidatorByClass(StartQueryValidator.class);
        if (complexEventValidator != null) {
            return complexEventValidator.filterWrapper.isRecordAccepted(event);
        } else {
            return false;
        }
    }

    public boolean isEndEvent(SearchDataModelEvent event) {
        // Same lookup as isStartEvent but for the end query; returns false when no
        // EndQueryValidator was registered.
        EndQueryValidator complexEventValidator = (EndQueryValidator)getValidatorByClass(EndQueryValidator.class);
        if (complexEventValidator != null) {
            return complexEventValidator.filterWrapper.isRecordAccepted(event);
        } else {
            return false;
        }
    }

    protected ComplexEventValidator getValidatorByClass(Class<? extends ComplexEventValidator> clazz) {
        // A missing class yields null, which both helpers check before use.
        return classToValidators.getOrDefault(clazz, null);
    }

    /**
     * Re-runs one validator's close check and prints its class with a yes or no verdict to
     * standard output.
     */
    private static void printClosingDecision(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event, ComplexEventValidator v) {
        if (v.shouldCloseUponAddition(complexEvent, event) != ClosingReason.NOT_CLOSING) {
            System.out.println("closing yes " + v.getClass());
        } else {
            System.out.println("closing no " + v.getClass());
        }
    }

    /**
     * Re-runs one validator's open check and prints its class with a yes or no verdict to standard
     * output.
     */
    private static void printOpeningDecision(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event, ComplexEventValidator v) {
        if (v.shouldOpenUponAddition(complexEvent, event)) {
            System.out.println("opening yes " + v.getClass());
        } else {
            System.out.println("opening no " + v.getClass());
        }
    }

    /**
     * Collects validators in call order, which becomes the gate keeper's evaluation order.
     */
    public static class ValidationGateKeeperBuilder {

        private List<ComplexEventValidator> createdInstance = new ArrayList<>();

        public static ValidationGateKeeperBuilder builder() {
            return new ValidationGateKeeperBuilder();
        }

        private ValidationGateKeeperBuilder() {
        }

        /**
         * Duplicates are kept in the list and all are evaluated; returns this so calls can be
         * chained.
         */
        public ValidationGateKeeperBuilder addValidatorClass(ComplexEventValidator validator) {
            createdInstance.add(validator);
            return this;
        }

        /**
         * Passes the collected list itself, so two gate keepers built from one builder share the
         * same list.
         */
        public ValidationGateKeeper build() {
            return new ValidationGateKeeper(this.createdInstance);
        }
    }
}
