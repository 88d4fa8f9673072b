/*
 * Chains a list of data-pattern transformers into one, passing each row through them in array
 * order so that every child sees the previous child's output. setConfiguration builds the children
 * from nested DataPatternTransformer elements, and getConfiguration writes them back as child
 * elements, so a saved configuration reloads into the same chain. The variants that take a query
 * skip any child whose isUseable rejects that query, while the other variants run every child.
 * Extra columns, reset, list collection and update permission are forwarded to each child.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class MultiDataTransformer extends DataPatternTransformer {
  /**
   * Starts empty, so a chain built with the default constructor passes rows through unchanged.
   */
  DataPatternTransformer[] transformers = new DataPatternTransformer[0];

  public MultiDataTransformer() {
  }

  public MultiDataTransformer(DataPatternTransformer[] transformers) {
    this.setTransformers(transformers);
  }

  public void setConfiguration(Element elem) {
    // Delegates with a fresh request so that children always receive one.
    this.setConfiguration(elem, new LbmRequest());
  }

  public void setConfiguration(Element elem, LbmRequest lbmRequest) {
    super.setConfiguration(elem);
    ArrayList transList = new ArrayList();
    List list = XMLUtil.getChildsElementsByTagName(elem,
        "DataPatternTransformer");
    for (int i = 0; i < list.size(); i++) {
      Element e = (Element) list.get(i);
      DataPatternTransformer tran = (DataPatternTransformer) Configurator.
          createInstance(e);
      // Configurator creates each child from its own element, and the child is configured with the
      // same request as the parent.
      tran.setConfiguration(e, lbmRequest);
      transList.add(tran);
    }
    // Replaces any previously set children instead of appending to them.
    this.setTransformers( (DataPatternTransformer[]) transList.toArray(new
      DataPatternTransformer[transList.size()]));
  }

  public Element getConfiguration(Document doc) {
    Element e = super.getConfiguration(doc);
    for (int i = 0; i < transformers.length; i++) {
      e.appendChild(transformers[i].getConfiguration(doc));
    }
    return e;
  }

  public Object[] transformDataPattern(Object[] data) {
    for (int i = 0; i < transformers.length; i++) {
      // The array returned by one child is what the next child receives, so a child may replace
      // the row.
      data = transformers[i].transformDataPattern(data);
    }
    return data;
  }

  public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header) {
    for (int i = 0; i < transformers.length; i++) {
      data = transformers[i].transformDataPattern(data, header);
    }
    return data;
  }

  public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header,
                                       DataPatternTransformerQuery query) {
    for (int i = 0; i < transformers.length; i++) {
      // For example, a MaskerDataTransformer child is skipped when the query's isMaskData is
      // false, while the remaining children still run in order.
      if (transformers[i].isUseable(query)) {
        data = transformers[i].transformDataPattern(data, header, query);
      }
    }
    return data;
  }
  
  public Object[] transformUnparsedDataPattern(Object[] data, LogDataSourceHeader header,
      DataPatternTransformerQuery query) {
    for (int i = 0; i < transformers.length; i++) {
      if (transformers[i].isUseable(query)) {
        data = transformers[i].transformUnparsedDataPattern(data, header, query);
      }
    }
    return data;
  }

  public DataPatternTransformer[] getTransformers() {
    return transformers;
  }

  public void setTransformers(DataPatternTransformer[] transformers) {
    this.transformers = transformers;
  }

  public int getExtraColumns() {
    if (this.transformers == null) {
      return 0;
    }
    int count = 0;
    for (int i = 0; i < transformers.length; i++) {
      // The total is the sum over the children, so two children that each add one column report
      // two.
      count += transformers[i].getExtraColumns();
    }
    return count;
  }
  
  public void addTransformerToList(List list) {
    if (this.transformers != null) {
      for (int i = 0; i < transformers.length; i++) {
        // Nested chains add their own children through this same call.
        transformers[i].addTransformerToList(list);
      }
    }
    
  }
  
  public void reset() {
    if (this.transformers != null) {
      for (int i = 0; i < transformers.length; i++) {
        transformers[i].reset();
      }
    }    
  }
  
  public boolean isAllowDataPatternUpdate() {
    if (this.transformers != null) {
      for (int i = 0; i < transformers.length; i++) {
        // Returns true as soon as any child allows the update; an empty chain returns false.
        if (transformers[i].isAllowDataPatternUpdate()) {
          return true;
        }
      }
    }
    return false;
  }

}
