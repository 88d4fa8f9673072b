/*
 * Chains record transformers, passing a record through each one in array order and returning
 * whatever the last one produced. The children come from nested RecordTransformer elements in
 * setConfiguration and are written back as child elements by getConfiguration, so the
 * configuration round-trips.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.RecordTransformer;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class MultiRecordTransformer extends RecordTransformer {
  /**
   * Empty by default, which makes transformRecord return its input unchanged.
   */
  RecordTransformer[] transformers = new RecordTransformer[0];

  public MultiRecordTransformer() {
  }

  public MultiRecordTransformer(RecordTransformer[] transformers) {
    this.setTransformers(transformers);
  }

  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    ArrayList transList = new ArrayList();
    List list = XMLUtil.getChildsElementsByTagName(elem, "RecordTransformer");
    for (int i = 0; i < list.size(); i++) {
      Element e = (Element) list.get(i);
      RecordTransformer tran = (RecordTransformer) Configurator.createInstance(e);
      tran.setConfiguration(e);
      transList.add(tran);
    }
    // Replaces any previously set children instead of appending to them.
    this.setTransformers( (RecordTransformer[])transList.toArray(new RecordTransformer[transList.size()]));
  }

  public Element getConfiguration(Document doc) {
    Element e = super.getConfiguration(doc);
    for (int i = 0; i < transformers.length; i++) {
      e.appendChild(transformers[i].getConfiguration(doc));
    }
    return e;
  }

  public zalmerio.eye.data.Record transformRecord(zalmerio.eye.data.Record rec) {
    for (int i = 0; i < transformers.length; i++) {
      // A child may return a different record object, and later children work on that object.
      rec = transformers[i].transformRecord(rec);
    }
    return rec;
  }

  public RecordTransformer[] getTransformers() {
    return transformers;
  }

  public void setTransformers(RecordTransformer[] transformers) {
    this.transformers = transformers;
  }

}
