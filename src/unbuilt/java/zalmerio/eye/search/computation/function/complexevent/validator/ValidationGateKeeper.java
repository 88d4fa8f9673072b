/*
 * Combines a list of validators into one. Opening and splitting need any validator to agree,
 * adding needs every validator to accept, and closing returns the first closing reason in list
 * order. Validators come from the nested builder, and the constructor indexes them by exact
 * runtime class so the start and end checks can be run alone on a single event. When
 * ComplexEventUtil.PRINT_LOGS is set, opening and closing print each validator's verdict after the
 * decision is made.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventUtil;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class ValidationGateKeeper implements ComplexEventValidator
{

    private List<ComplexEventValidator> complexEventValidators;
    /**
     * Keyed by exact runtime class; two validators of the same class both stay in the list, but
     * only the later one is found here.
     */
    private Map<Class<?>, ComplexEventValidator> classToValidators = new HashMap<>();

    private ValidationGateKeeper(List<ComplexEventValidator> complexEventValidators)
    {
        this.complexEventValidators = complexEventValidators;

        /* Fill the mapping for getValidatorByClass method */
        for (ComplexEventValidator complexEventValidator : this.complexEventValidators)
        {
            classToValidators.put(complexEventValidator.getClass(), complexEventValidator);
        }
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        boolean shouldOpen = false;
        // Stops at the first validator that says yes, so later ones are not asked; an empty list
        // never opens.
        for (ComplexEventValidator complexEventValidator : complexEventValidators)
        {
            if (complexEventValidator.shouldOpenUponAddition(complexEvent, event))
            {
                shouldOpen = true;
                break;
            }
        }

        if (ComplexEventUtil.PRINT_LOGS)
            complexEventValidators.forEach(v -> logOpeningCheck(complexEvent, event, v));

        return shouldOpen;
    }

    @Override
    public ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent,
                                                 SearchDataModelEvent event)
    {
        ClosingReason ret = ClosingReason.NOT_CLOSING;

        // List order picks the reason: if two validators both close, the reason from the one added
        // first is returned.
        for (ComplexEventValidator complexEventValidator : complexEventValidators)
        {
            ClosingReason closingReason = complexEventValidator.shouldCloseUponAddition(complexEvent, event);
            if (closingReason != ClosingReason.NOT_CLOSING)
            {
                ret = closingReason;
                break;
            }
        }

        if (ComplexEventUtil.PRINT_LOGS)
            complexEventValidators.forEach(v -> logClosingCheck(complexEvent, event, v));

        return ret;
    }

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        boolean allMatch = true;
        // One refusal rejects the event; an empty list accepts everything.
        for (ComplexEventValidator complexEventValidator : complexEventValidators)
        {
            if (!complexEventValidator.canAddEvent(complexEvent, event))
            {
                allMatch = false;
                break;
            }
        }

        if (ComplexEventUtil.PRINT_LOGS)
        {}

        return allMatch;
    }

    @Override
    public boolean shouldSplit(SearchDataModelComplexEvent complexEvent)
    {
        boolean anyMatch = false;
        // One validator asking for a split is enough; an empty list never splits.
        for (ComplexEventValidator complexEventValidator : complexEventValidators)
        {
            if (complexEventValidator.shouldSplit(complexEvent))
            {
                anyMatch = true;
                break;
            }
        }

        if (ComplexEventUtil.PRINT_LOGS)
        {}

        return anyMatch;
    }


    /**
     * True only when a StartQueryValidator itself, not a subclass, was added, since lookup matches
     * the exact class.
     */
    public boolean hasStartCondition()
    {
        return getValidatorByClass(StartQueryValidator.class) != null;
    }

    public boolean isStartEvent(SearchDataModelEvent event)
    {
        ComplexEventValidator complexEventValidator = getValidatorByClass(StartQueryValidator.class);
        if (complexEventValidator != null)
        {
            // Passing null works because StartQueryValidator's opening check never reads the
            // complex event.
            return complexEventValidator.shouldOpenUponAddition(null, event);
        }

        return false;
    }

    public boolean isEndEvent(SearchDataModelEvent event)
    {
        ComplexEventValidator complexEventValidator = getValidatorByClass(EndQueryValidator.class);
        if (complexEventValidator != null)
        {
            // Any reason other than NOT_CLOSING counts as an end; EndQueryValidator does not read
            // the null complex event.
            return complexEventValidator.shouldCloseUponAddition(null, event) != ClosingReason.NOT_CLOSING;
        }

        return false;
    }

    /**
     * Returns null when no validator of exactly this class was added.
     */
    protected ComplexEventValidator getValidatorByClass(Class<? extends ComplexEventValidator> clazz)
    {
        return classToValidators.getOrDefault(clazz, null);
    }

    /**
     * Runs the close check again on one validator, only to print its verdict together with its
     * class.
     */
    private static void logClosingCheck(SearchDataModelComplexEvent complexEvent,
                                        SearchDataModelEvent event,
                                        ComplexEventValidator v)
    {
        if (v.shouldCloseUponAddition(complexEvent, event) != ClosingReason.NOT_CLOSING)
        {
            System.out.println("closing yes " + v.getClass());
        }
        else
        {
            System.out.println("closing no " + v.getClass());
        }
    }

    private static void logOpeningCheck(SearchDataModelComplexEvent complexEvent,
                                        SearchDataModelEvent event,
                                        ComplexEventValidator v)
    {
        if (v.shouldOpenUponAddition(complexEvent, event))
        {
            System.out.println("opening yes " + v.getClass());
        }
        else
        {
            System.out.println("opening no " + v.getClass());
        }
    }

    /**
     * Collects validators in the order added, which is the order the gatekeeper asks them and so
     * decides which closing reason wins.
     */
    public static class ValidationGateKeeperBuilder
    {
        private List<ComplexEventValidator> createdInstance = new ArrayList<>();

        public static ValidationGateKeeperBuilder builder()
        {
            return new ValidationGateKeeperBuilder();
        }

        private ValidationGateKeeperBuilder()
        {
        }

        public ValidationGateKeeperBuilder addValidatorClass(ComplexEventValidator validator)
        {
            createdInstance.add(validator);
            return this;
        }

        public ValidationGateKeeper build()
        {
            // The builder's own list is handed over as is, so validators added to this builder
            // after build also join the built gatekeeper's checks but not its class lookup.
            return new ValidationGateKeeper(createdInstance);
        }
    }

}
