/*
 * Models one Venn chart set: its display names, the tooltip entries whose amounts add up to its
 * sum, the intersections it belongs to, and its legend and label flags. getSets reports only the
 * group's own name, and subclasses override it to return member sets or a fixed name. Equality and
 * hashing use getName alone, so overriding getName also changes how groups compare in sets and
 * maps.
 */
package zalmerio.eye.site.ui.charts.view.data.venn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartData;

public class VennGroup extends ZalmeRioChartData
{
    protected String name ;         // how the set is called (could be 'name', 'host', etc)
    protected String labelName;


    protected Map<String, Double> tooltipElements ;     // tooltip element name -> amount; amounts are added to sum
    protected Set<String> sets ;        // names of the sets making up an intersection

    /**
     * Running total of every amount passed to addTooltipElement; it starts at 0 and is never
     * reduced.
     */
    protected double sum;
    protected boolean hideLabel ;

    protected String groupID;

    protected String legendName ;
    protected boolean showLegend ;

    protected String tooltipName ;
    protected boolean isTooltipNameDifferentFromLabelName ;

    protected double initialValue ;

    protected List<VennIntersection> setsIntersections ;

    /**
     * Boxed, so it stays null until setIntersectionAmountPerSet is called.
     */
    protected Double intersectionAmountPerSet ;


    /**
     * Starts with empty tooltip, set-name and intersection collections so the add methods work at
     * once; name and groupID stay null.
     */
    public VennGroup ()
    {

        this.tooltipElements = new HashMap<>();
        this.sets = new HashSet<>() ;
        this.sum = 0 ;
        this.hideLabel = false ;

        this.showLegend = false ;

        this.setsIntersections = new ArrayList<>();
    }



    public String getName ()
    {
        return name;
    }




    public void setName (String name)
    {
        this.name = name;
    }




    public Map<String, Double> getTooltipElements ()
    {
        return tooltipElements;
    }




    /**
     * The amount is added to sum even when the name is already present: adding a=2 then a=3 leaves
     * a=3 in the map but a sum of 5. A null amount throws NullPointerException when unboxed.
     */
    public void addTooltipElement (String name, Double amount)
    {

        this.sum += amount;
        this.tooltipElements.put(name, amount);
    }




    public double getSum ()
    {

        return sum;
    }




    public int getTooltipSize() {
        return tooltipElements.size();
    }




    /**
     * Returns a new one-element set holding name and ignores the sets field; changes to the result
     * do not reach the group.
     */
    public Set<String> getSets ()
    {

        return new HashSet<>(Collections.singleton(this.name));
    }




    /**
     * Counts the sets field, which can differ from getSets().size(): a plain group with two stored
     * names reports 2 here and 1 there.
     */
    public int getSetsSize() {
        return sets.size();
    }




    public void setSets (Set<String> sets)
    {
        this.sets = sets;
    }




    /**
     * Groups are equal when getName matches, whatever their other fields; calling it on a group
     * whose name is null throws NullPointerException.
     */
    @Override
    public boolean equals (Object o)
    {
        if ( this == o )
        {
            return true ;
        }
        if ( ! ( o instanceof VennGroup vennGroup ) )
        {
            return false ;
        }

        return getName().equals(vennGroup.getName());
    }




    @Override
    public int hashCode ()
    {

        return Objects.hash(getName());
    }




    @Override
    public String toString ()
    {

        return "VennGroup{" + "name='" + name + "'}";
    }




    public String getLabelName ()
    {
        return labelName;
    }




    public void setLabelName (String labelName)
    {
        this.labelName = labelName;
    }




    public boolean isHideLabel ()
    {
        return hideLabel;
    }




    public void setHideLabel (boolean hideLabel)
    {
        this.hideLabel = hideLabel;
    }




    public String getGroupID ()
    {
        return groupID;
    }




    public void setGroupID (String groupID)
    {
        this.groupID = groupID;
    }




    public String getLegendName ()
    {
        return legendName;
    }




    public void setLegendName (String legendName)
    {
        this.legendName = legendName;
    }



    /**
     * Fixed tooltip kind for plain groups and intersections; VennOtherGroup returns "other".
     */
    public String getTooltipType(){
        return "default" ;
    }

    public boolean isShowLegend ()
    {
        return showLegend;
    }




    public void setShowLegend (boolean showLegend)
    {
        this.showLegend = showLegend;
    }


    /**
     * Appends without a duplicate check, so the same intersection added twice is listed twice.
     */
    public void addIntersectionToSet(VennIntersection intersection) {
        this.setsIntersections.add(intersection);
    }

    public List<VennIntersection> getSetsIntersections() {
        return setsIntersections;
    }



    public Double getIntersectionAmountPerSet() {
        return intersectionAmountPerSet;
    }



    public void setIntersectionAmountPerSet(Double intersectionAmountPerSet) {
        this.intersectionAmountPerSet = intersectionAmountPerSet;
    }



    public String getTooltipName() {
        return tooltipName;
    }




    public void setTooltipName(String tooltipName) {
        this.tooltipName = tooltipName;
    }




    public boolean isTooltipNameDifferentFromLabelName() {
        return isTooltipNameDifferentFromLabelName;
    }




    public void setTooltipNameDifferentFromLabelName(boolean tooltipNameDifferentFromLabelName) {
        isTooltipNameDifferentFromLabelName = tooltipNameDifferentFromLabelName;
    }
}
