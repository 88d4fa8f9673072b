/*
 * Holds the settings of an external service: its run and stop commands, two LocationInfo objects
 * for where its configuration lives and where it runs, and an untyped confData slot.
 * setConfiguration fills the commands and locations from an XML element, and getConfiguration
 * writes them back as a ServiceConfiguration element with the locations as children. Id, type,
 * name, restart command and confData are plain fields that neither XML method reads or writes.
 */
package com.zalmerio.logcollection.collection.adapters.services;

import com.zalmerio.logcollection.locations.LocationInfo;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ServiceConfiguration
{
  public static final String SERVICE_CONFIGURATION_TAG = "ServiceConfiguration";
  public static final String CONF_LOCATION_ID_ATT = "confLocationId";
  public static final String EXEC_LOCATION_ID_ATT = "execLocationId";
  public static final String RUN_COMMAND_ATT = "runCommand";
  public static final String STOP_COMMAND_ATT = "stopCommand";
  public static final String STATUS_COMMAND_ATT = "statusCommand";

  protected String id;
  protected String type;
  protected String name;
  protected LocationInfo confLocation;
  protected LocationInfo execLocation;
  protected String runCommand;
  protected String stopCommand;
  protected String restartCommand;
  /**
   * Untyped here; SyslogConfiguration keeps a SyslogConfData in it.
   */
  protected Object confData;

  public ServiceConfiguration(LocationInfo confLocation)
  {
	  this.confLocation = confLocation;
  }

  public ServiceConfiguration()
  {
  }

  public boolean load()
  {
	  return true;
  }

  public boolean save()
  {
	  return true;
  }

  /**
   * Each LocationInfo child is instantiated by Configurator from the element itself, configured,
   * and matched by id against the two id attributes. Children that fail to instantiate or have no
   * id are skipped, and one object fills both fields when both ids are equal. A field whose id
   * matches no child keeps its earlier value. Example: confLocationId="c1" with children c1 and e1
   * sets only confLocation and leaves execLocation as it was.
   */
  public void setConfiguration(Element elem)
  {
	  setRunCommand(XMLUtil.getAttribute(elem, RUN_COMMAND_ATT, null));
	  setStopCommand(XMLUtil.getAttribute(elem, STOP_COMMAND_ATT, null));

	  String confLocationId = XMLUtil.getAttribute(elem, CONF_LOCATION_ID_ATT, null);
	  String execLocationId = XMLUtil.getAttribute(elem, EXEC_LOCATION_ID_ATT, null);

	  List list = XMLUtil.getChildsElementsByTagName(elem, "LocationInfo");
	  if (list != null)
	  {
		  for (int i = 0; i < list.size(); i++)
		  {
			  Element e = (Element)list.get(i);
			  if (e != null)
			  {
				  //create instance
				  LocationInfo info = (LocationInfo)Configurator.createInstance(e);
				  if (info != null)
				  {
					  info.setConfiguration(e);
					  if (info.getId() != null)
					  {
						  if (info.getId().equals(confLocationId))
							  confLocation = info;
						  if (info.getId().equals(execLocationId))
							  execLocation = info;
					  }
				  }

			  }
		  }
	  }
  }

  /**
   * Each location adds its id attribute and its own element as a child. A location without an id
   * still adds its child but no id attribute, so setConfiguration cannot match it back to a field.
   * Null commands are left out.
   */
  public Element getConfiguration(Document doc)
  {
	  Element elem = doc.createElement(SERVICE_CONFIGURATION_TAG);

	  if (runCommand != null)
		  elem.setAttribute(RUN_COMMAND_ATT, runCommand);
	  if (stopCommand != null)
		  elem.setAttribute(STOP_COMMAND_ATT, stopCommand);
	  if (confLocation != null)
	  {
		  if (confLocation.getId() != null)
			  elem.setAttribute(CONF_LOCATION_ID_ATT, confLocation.getId());
		  Element e = confLocation.getConfiguration(doc);
		  if (e != null)
			  elem.appendChild(e);
	  }
	  if (execLocation != null)
	  {
		  if (execLocation.getId() != null)
			  elem.setAttribute(EXEC_LOCATION_ID_ATT, execLocation.getId());
		  Element e = execLocation.getConfiguration(doc);
		  if (e != null)
			  elem.appendChild(e);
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
  public String getType()
  {
    return type;
  }
  public void setType(String type)
  {
    this.type = type;
  }
  public String getName()
  {
    return name;
  }
  public void setName(String name)
  {
    this.name = name;
  }
  public LocationInfo getConfLocation()
  {
    return confLocation;
  }
  public void setConfLocation(LocationInfo confLocation)
  {
    this.confLocation = confLocation;
  }
  public LocationInfo getExecLocation()
  {
    return execLocation;
  }
  public void setExecLocation(LocationInfo execLocation)
  {
    this.execLocation = execLocation;
  }
  public String getRunCommand()
  {
    return runCommand;
  }
  public void setRunCommand(String runCommand)
  {
    this.runCommand = runCommand;
  }
  public String getStopCommand()
  {
    return stopCommand;
  }
  public void setStopCommand(String stopCommand)
  {
    this.stopCommand = stopCommand;
  }
  public String getRestartCommand()
  {
    return restartCommand;
  }
  public void setRestartCommand(String restartCommand)
  {
    this.restartCommand = restartCommand;
  }
  public Object getConfData()
  {
    return confData;
  }
  public void setConfData(Object confData)
  {
    this.confData = confData;
  }

}
