/*
 * Stands for the Venn chart's "other" set, with a fixed name and tooltip type and counts of the
 * intersections and single sets it gathers. Its displayed sum is the configuration-scaled largest
 * sum of the remaining sets when that is positive, and the size field otherwise.
 */
package zalmerio.eye.site.ui.charts.view.data.venn;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import zalmerio.config.Configuration;

public class VennOtherGroup extends VennGroup
{
    protected int size ;

    protected double valueSum ;

    protected int numberOfIntersections ;

    protected int numberOfIndividualSets ;



    /**
     * Every instance returns "other" and ignores the name field, so by VennGroup.equals any two
     * VennOtherGroup objects are equal.
     */
    @Override
    public String getName() {

        return "other" ;
    }



    public int getSize() {
        return size;
    }



    public void setSize(int size) {
        this.size = size;
    }



    public double getValueSum() {
        return valueSum;
    }



    public void setValueSum(double valueSum) {
        this.valueSum = valueSum;
    }



    public int getNumberOfIntersections() {
        return numberOfIntersections;
    }



    public void setNumberOfIntersections(int numberOfIntersections) {
        this.numberOfIntersections = numberOfIntersections;
    }



    public int getNumberOfIndividualSets() {
        return numberOfIndividualSets;
    }



    public void setNumberOfIndividualSets(int numberOfIndividualSets) {
        this.numberOfIndividualSets = numberOfIndividualSets;
    }



    @Override
    public String getTooltipType() {

        return "other" ;
    }

    /**
     * Capitalized unlike getName, and a new set on each call.
     */
    @Override
    public Set<String> getSets() {

        return new HashSet<>(Collections.singleton("Other"));
    }

    protected double maxSumBetweenAllSetsBesideOtherSet ;



    /**
     * With a largest remaining-set sum of 50 and the default 120 percent, the result is round(50 *
     * 1.2) = 60; a zero or negative maximum or percentage returns size instead, and the sum built
     * by addTooltipElement is not used here.
     */
    @Override
    public double getSum() {

        if (this.maxSumBetweenAllSetsBesideOtherSet > 0) {
            // by default, even when "other" is at 0, we still want to show it. The code below scales the "other"
            double scalePercentage = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("widget.charts.venn.other.set.scale.percentage", 120);

            if (scalePercentage > 0) {

                // taking the max value of sets (non-empty) and scaling it by the multiplier
                return Math.round(maxSumBetweenAllSetsBesideOtherSet * (scalePercentage/100));
            }
            else {
                return this.size;
            }
        }
        else {
            return this.size;
        }

    }



    public void setMaxSumBetweenAllSetsBesideOtherSet(double maxSumBetweenAllSetsBesideOtherSet) {
        this.maxSumBetweenAllSetsBesideOtherSet = maxSumBetweenAllSetsBesideOtherSet;
    }




    /**
     * Returns valueSum, not the initialValue field inherited from VennGroup.
     */
    public double getInitialValue() {
        return getValueSum();
    }
}
