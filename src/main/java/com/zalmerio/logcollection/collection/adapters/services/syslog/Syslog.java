/*
 * Describes one syslog service instance (id, name, type, host) together with the set of collection
 * unit ids attached to it and a SyslogConfiguration. setConfiguration and getConfiguration convert
 * it from and to a Syslog XML element, storing the unit ids as one comma-separated attribute. The
 * configuration object is held through getConf and setConf and is not part of the XML.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class Syslog
{
  public static final String SYSLOG_TAG = "Syslog";

  public static final String ID_ATT = "id";
  public static final String NAME_ATT = "name";
  public static final String TYPE_ATT = "type";
  public static final String HOST_ATT = "host";
  public static final String COLLECTION_UNITS_ATT = "collectionUnits";

  /**
   * Values for the type attribute; setType accepts any string.
   */
  public static final String SYSLOGD_TYPE = "syslogd";
  public static final String WINDOWS_SYSLOG_TYPE = "windowsSyslog";

  protected String id;
  protected String name;
  protected String type;
  protected String host;

  /**
   * Set semantics drop duplicate ids and keep no order.
   */
  protected HashSet collectionUnits = new HashSet(); //collection units ids

  protected SyslogConfiguration configuration;

  /**
   * Recreates the set if setCollectionUnits left it null.
   */
  public void addCollectionUnit(String cuId)
  {
    if (collectionUnits == null)
    {
      collectionUnits = new HashSet();
    }
    collectionUnits.add(cuId);
  }

  public void removeCollectionUnit(String cuId)
  {
    if (collectionUnits != null)
    {
      collectionUnits.remove(cuId);
    }
  }

  /**
   * Replaces the unit set, so ids added earlier are lost. The attribute is split on commas with no
   * trimming: "cu1,cu2,cu1" gives {cu1, cu2}, and "cu1, cu2" keeps " cu2" with its leading space.
   * An absent or empty attribute leaves the set empty.
   */
  public void setConfiguration(Element elem)
  {
    setId(XMLUtil.getAttribute(elem, ID_ATT, null));
    setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
    setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
    setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));

    String cuIds = XMLUtil.getAttribute(elem, COLLECTION_UNITS_ATT, null);
    collectionUnits = new HashSet();
    if (cuIds != null && cuIds.length() > 0)
    {
      String[] cuIdsArr = cuIds.split(",");
      for (int i = 0; i < cuIdsArr.length; i++)
      {
        addCollectionUnit(cuIdsArr[i]);
      }
    }
  }

  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement(SYSLOG_TAG);

    if (id != null)
    {
      elem.setAttribute(ID_ATT, id);
    }
    if (name != null)
    {
      elem.setAttribute(NAME_ATT, name);
    }
    if (type != null)
    {
      elem.setAttribute(TYPE_ATT, type);
    }
    if (host != null)
    {
      elem.setAttribute(HOST_ATT, host);
    }

    String cuIds = null;

    // Joins ids with commas in the set's iteration order, which may differ from the order they
    // were read in. An empty set leaves the attribute out rather than writing an empty value.
    if (collectionUnits != null && collectionUnits.size() > 0)
    {
      StringBuffer sb = new StringBuffer();
      Iterator it = collectionUnits.iterator();
      while (it.hasNext())
      {
        String cuId = (String) it.next();
        if (sb.length() > 0)
        {
          sb.append(",");
        }
        sb.append(cuId);
      }
      cuIds = sb.toString();
    }

    if (cuIds != null)
    {
      elem.setAttribute(COLLECTION_UNITS_ATT, cuIds);
    }

    return elem;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  /**
   * Copies the ids into a new array in iteration order; changing the array does not touch the set.
   */
  public String[] getCollectionUnits()
  {
    Iterator it = collectionUnits.iterator();
    List list = new LinkedList();
    while (it.hasNext())
    {
      list.add((String) it.next());
    }
    return (String[]) list.toArray(new String[list.size()]);
  }

  public void setCollectionUnits(HashSet collectionUnits)
  {
    this.collectionUnits = collectionUnits;
  }

  public SyslogConfiguration getConf()
  {
    return configuration;
  }

  public void setConf(SyslogConfiguration configuration)
  {
    this.configuration = configuration;
  }

}
