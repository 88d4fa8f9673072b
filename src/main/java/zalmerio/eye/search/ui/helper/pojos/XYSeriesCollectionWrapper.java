/*
 * Carries a chart dataset, an optional second dataset, a step length, a set of data members and a
 * maximum value. It also holds three lookup collections that are filled or replaced after
 * construction. The shorter constructor delegates to the longer one with no second dataset. Every
 * getter returns the stored reference itself, so changes a caller makes to a returned set or map
 * are seen by every other holder.
 */
package zalmerio.eye.search.ui.helper.pojos;

import java.util.HashMap;
import java.util.HashSet;

import org.jfree.data.xy.AbstractIntervalXYDataset;

public class XYSeriesCollectionWrapper {
  
  protected AbstractIntervalXYDataset collection;
  protected AbstractIntervalXYDataset typesCollection;
  protected long step;
  /**
   * This empty set is always replaced, because both constructors end up assigning the dataMembers
   * argument, including null.
   */
  protected HashSet dataMembers = new HashSet();
  protected double maxValue;
  /**
   * Starts empty, unlike seriesToIds, so callers can add to it without a null check.
   */
  protected HashSet addLastValuesSet = new HashSet();
  /**
   * Raw types accept any key and value; nothing here checks what goes in.
   */
  protected HashMap seriesToGraphTypes = new HashMap();
  /**
   * Null until setSeriesToIds is called, so readers of getSeriesToIds must handle null.
   */
  protected HashMap seriesToIds = null;

  public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection,
                                   long step, 
                                   HashSet dataMembers,
                                   double maxValue) {
    // Passes null as the second dataset, so getTypesCollection returns null for objects built here
    // until setTypesCollection is called.
    this(collection, null, step, dataMembers, maxValue);
  }
  
  public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection,
                                   AbstractIntervalXYDataset typesCollection,
                                   long step, 
                                   HashSet dataMembers,
                                   double maxValue) {
    this.collection = collection;
    this.typesCollection = typesCollection;
    this.step = step;
    this.dataMembers = dataMembers;
    this.maxValue = maxValue;
  }

  public AbstractIntervalXYDataset getCollection() {
    return collection;
  }

  public void setCollection(AbstractIntervalXYDataset collection) {
    this.collection = collection;
  }

  public long getStep() {
    return step;
  }

  public void setStep(long step) {
    this.step = step;
  }

  public HashSet getDataMembers() {
    return dataMembers;
  }

  public void setDataMembers(HashSet dataMembers) {
    this.dataMembers = dataMembers;
  }

  public double getMaxValue() {
    return maxValue;
  }

  public void setMaxValue(double maxValue) {
    this.maxValue = maxValue;
  }

  public AbstractIntervalXYDataset getTypesCollection() {
    return typesCollection;
  }

  public void setTypesCollection(AbstractIntervalXYDataset typesCollection) {
    this.typesCollection = typesCollection;
  }
  
  public HashSet getAddLastValuesSet() {
    return addLastValuesSet;
  }

  public void setAddLastValuesSet(HashSet addLastValuesSet) {
    this.addLastValuesSet = addLastValuesSet;
  }

  public HashMap getSeriesToGraphTypes() {
    return seriesToGraphTypes;
  }

  public void setSeriesToGraphTypes(HashMap seriesToGraphTypes) {
    this.seriesToGraphTypes = seriesToGraphTypes;
  }

  public HashMap getSeriesToIds() {
    return seriesToIds;
  }

  public void setSeriesToIds(HashMap seriesToIds) {
    this.seriesToIds = seriesToIds;
  }

}
