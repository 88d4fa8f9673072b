/*
 * Builds the login authenticator from a list of validator factories. setConfiguration loads
 * ValidatorFactory elements from the file at
 * ZalmerioSecurityManager.AUTHENTICATOR_FACTORY_CONFIG_PATH, or from the given element when that
 * yields none. It then appends one factory per plugin validator, indexes the factories by id, and
 * turns the comma-separated selected ids into positions in validatorFactories. createLogin hands
 * the selected factory, or a MultiValdiatorsFactory over several, to a new ZalmerioLogin.
 * setConfiguration must run first, because the other calls read validatorFactories and
 * selectedIndexes; updateConfiguration writes the same attributes back.
 */
package zalmerio.eye.jaas.base;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.ValidatorFactory;
import zalmerio.eye.jaas.plugins.PluginValidatorFactory;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioAuthenticatorFactory implements AuthenticatorFactory 
{
	/**
	 * These attribute names are read by setConfiguration and written by updateConfiguration, so a
	 * saved configuration reloads with the same settings.
	 */
	protected final static String SELECTED_ID_ATT="selectedID";
	protected final static String EXT_USERS_TEMP_ATT="externalUsersTemp";
	protected final static String AUTO_CONNECT_APP_ATT="autoConnectApp";
	protected static Logger log = Logger.getLogger(ZalmerioAuthenticatorFactory.class);
	protected ValidatorFactory[] validatorFactories;
	/**
	 * Positions into validatorFactories, in the order the ids were listed; stays null until a
	 * selection is resolved by setSelectedIDs or set directly.
	 */
	int[] selectedIndexes;
	/**
	 * Copied into each login, where true marks unknown users temporary and false adds them to the
	 * realm.
	 */
	protected boolean externalUsersTemp=true;
    protected boolean autoConnectApp=false;
	/**
	 * Maps each id to its factory; with duplicate ids the later factory replaces the earlier one
	 * here, while both stay in the array.
	 */
	protected HashMap validatorsFactoryMap = new HashMap();
	
	/**
	 * Id of the factory in the "external" group, kept only while that factory is among the
	 * selected ids; getExternalValidator reads it.
	 */
	protected String externalValidatorId=null;
	
	    
		/* (non-Javadoc)
		 * @see zalmerio.eye.jaas.AuthenticatorFactory#setConfiguration(org.w3c.dom.Element)
		 */
		public void setConfiguration(Element elem)
		{
			// Stays null unless the config file yields a list, which is what triggers the fallback
			// to elem below.
			List validatorElems = null;
			
			FileInputStream inputStream =null;
			// When this file exists and parses, its validators take priority and the
			// ValidatorFactory children of elem are ignored.
			File configFile = new File(ZalmerioSecurityManager.AUTHENTICATOR_FACTORY_CONFIG_PATH);
			if (configFile.exists())
			{
				try
				{
					inputStream = new FileInputStream(configFile);
					Document doc = XMLUtil.parseXML(inputStream);
					if (doc != null)
					{
						NodeList list=doc.getElementsByTagName("AuthenticatorFactory");
						if (list != null && list.getLength() > 0)
						{
							// Only the first AuthenticatorFactory element in the file is read.
							Element rootElem=(Element)list.item(0);
							if (rootElem != null)
							{
								validatorElems=XMLUtil.getChildsElementsByTagName(rootElem, "ValidatorFactory");
							}
						}
					}
				}
				catch (Exception loadException)
				{
					// A parse failure is only logged, leaving validatorElems null, so the given
					// element's validators are used below.
					log.error(loadException);
				}
				finally
				{
					// Closing in finally releases the stream whether or not parsing failed; an
					// error while closing is ignored.
					try
					{
						if (inputStream != null) inputStream.close();
					}
					catch (Exception ee)
					{
						
					}
				}
			}
			if (validatorElems == null)
			{
				// no usable config file: read the validators from the given element
				validatorElems = XMLUtil.getChildsElementsByTagName(elem, "ValidatorFactory");				
			}
						
			// Each element names its factory class in its class attribute; a class that fails to
			// load or configure is logged and skipped, so the remaining factories still load.
			ArrayList list = new ArrayList();
			for (int i=0;i< validatorElems.size();i++)
			{
				Element validatorElem = (Element)validatorElems.get(i);
				if (validatorElem != null)
				{
					try
					{
						// If createObject returns null, the element is dropped without a log
						// entry.
						ValidatorFactory validatorFactory = (ValidatorFactory)ClassResourceManager.createObject(validatorElem.getAttribute("class"));
						if (validatorFactory != null)
						{
							validatorFactory.setConfiguration(validatorElem);
							list.add(validatorFactory);
						}
					}
					catch (Exception exc)
					{
						log.error("Failed to load validator"+validatorElem.getAttribute("class"), exc);
					}
				}
			}
			// Plugin factories go after the configured ones, so the configured factories keep the
			// same indexes whatever plugins exist.
			list.addAll(getPluginsValidators());
			validatorFactories = (ValidatorFactory[])list.toArray(new ValidatorFactory[list.size()]);
			
			for (int i=0;i< validatorFactories.length;i++)
			{
				validatorsFactoryMap.put(validatorFactories[i].getId(), validatorFactories[i]);
				
			}
			// The selection and both flags always come from elem, even when the validators came
			// from the config file; true and false are passed as the fallbacks for the two flags.
			String selectedId = elem.getAttribute(SELECTED_ID_ATT);
			setSelectedID(selectedId);
			this.externalUsersTemp=XMLUtil.getAttribute(elem, EXT_USERS_TEMP_ATT,true);
			this.autoConnectApp=XMLUtil.getAttribute(elem, AUTO_CONNECT_APP_ATT,false);

		}

		/**
		 * Wraps each plugin validator's metadata in a PluginValidatorFactory, together with its
		 * plugin key; it returns an empty list, not null, when there are no plugin validators.
		 */
		protected List<ValidatorFactory> getPluginsValidators() 
		{
			PluginManager pluginMgr = PluginManager.getInstance();
			List<PluginSubpartMetadata> validatorsMetadatas = pluginMgr.getAllValidatorsMetadatas();
			List<ValidatorFactory> result = new ArrayList<ValidatorFactory>();
			if (! validatorsMetadatas.isEmpty())
			{
				for (PluginSubpartMetadata validatorsMetadata : validatorsMetadatas) 
				{
					PluginValidatorFactory pluginFactory = new PluginValidatorFactory(validatorsMetadata, validatorsMetadata.getPluginKey());
					result.add(pluginFactory);
				}
			}
			return result;
		}

		/**
		 * Splits on commas and then restores commas inside ids, which updateConfiguration stores
		 * as XPLG_COMMA; for example, "ldap,db" becomes [ldap, db]. A null or empty string leaves
		 * the current selection unchanged.
		 */
		public void setSelectedID(String selectedId)
		{
			if (selectedId!= null && selectedId.length() > 0)
			{
				String[] selectedIds = selectedId.split(",");
				if (selectedIds != null)
				{
					for (int i=0;i<selectedIds.length;i++)
					{
						selectedIds[i]=selectedIds[i].replaceAll("XPLG_COMMA", ",");
					}
				}
				setSelectedIDs(selectedIds);
			}
		}
		
		/**
		 * Turns ids into positions; unknown ids are skipped, and duplicates and input order are
		 * kept. For example, factories [a,b,c] with ids [c,x,a] give selectedIndexes [2,0].
		 * validatorFactories must already be set.
		 */
		public void setSelectedIDs(String[] selectedIds)
		{
			if (this.validatorFactories.length> 0)
			{
				HashMap set = new HashMap();
				String extValidatorId=null;
				// Clears the external id first; it is set again below only if the external-group
				// factory is selected.
				setExternalValidatorId(extValidatorId);
				for (int i=0;i< validatorFactories.length;i++)
				{
					set.put(validatorFactories[i].getId(), new Integer(i));
					// When several factories are in the "external" group, the last one found is
					// used.
					if (validatorFactories[i].getGroup() != null && validatorFactories[i].getGroup().equals("external"))
					{
						extValidatorId=validatorFactories[i].getId();
					}
				}
				
				ArrayList indexList = new ArrayList();
				for (int i=0;i<selectedIds.length;i++)
				{
					if (set.containsKey(selectedIds[i]))
					{
						indexList.add(set.get(selectedIds[i]));
						if (extValidatorId != null && selectedIds[i].equals(extValidatorId))
						{
							setExternalValidatorId(extValidatorId);
						}
					}
				}
				selectedIndexes = new int[indexList.size()];
				for (int i=0;i<indexList.size();i++)
				{
					Integer verIndex = (Integer)indexList.get(i);
					selectedIndexes[i] = verIndex.intValue();
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see zalmerio.eye.jaas.AuthenticatorFactory#updateConfiguration(org.w3c.dom.Document, org.w3c.dom.Element)
		 */
		public void updateConfiguration(Document doc, Element elem)
		{
			// Each factory is written as a ValidatorFactory child whose class attribute is its
			// runtime class, the attribute setConfiguration reads to create it; plugin factories
			// are written as well.
			if (null != validatorFactories)
			{
				for (int i=0;i<validatorFactories.length;i++)
				{
					Element e=doc.createElement("ValidatorFactory");
					e.setAttribute("class", validatorFactories[i].getClass().getName());
					validatorFactories[i].updateConfiguration(doc, e);
					elem.appendChild(e);
				}
			}
			if (selectedIndexes != null && selectedIndexes.length >= 0)
			{
				final StringBuffer buffer = new StringBuffer();
				for (int i=0;i<selectedIndexes.length;i++)
				{
					if (i>0) buffer.append(",");
					String id = this.validatorFactories[selectedIndexes[i]].getId();
					// Commas inside an id are encoded so that splitting on commas in setSelectedID
					// keeps each id whole.
					id = id.replaceAll(",", "XPLG_COMMA");
					buffer.append(id);
				}
				elem.setAttribute(SELECTED_ID_ATT, buffer.toString());
			}
			elem.setAttribute(EXT_USERS_TEMP_ATT, String.valueOf(this.externalUsersTemp));
			elem.setAttribute(AUTO_CONNECT_APP_ATT, String.valueOf(this.autoConnectApp));		
	}

	
	    
	    /* (non-Javadoc)
		 * @see zalmerio.eye.jaas.AuthenticatorFactory#createLogin(zalmerio.eye.jaas.SecurityInfo)
		 */
	    public Authenticator createLogin(SecurityInfo info) throws Exception
	    {
	    	// Each call creates a new login; if no factory is chosen, the login has no validator.
	    	ZalmerioLogin login = new ZalmerioLogin();
	    	login.setSecurityInfo(info);
	    	
	    	ValidatorFactory  factory = createValidator();
	    	if (factory != null)
	    	{
	    	  // An exception from createValidator propagates out of createLogin.
	    	  login.setValidator(factory.createValidator(info));
	    	}
	    	login.setExternalUsersTemp(this.externalUsersTemp);
	    	login.setAutoConnectApp(this.autoConnectApp);
	    	return login;
	    }

	    /**
	     * Exactly one selected index returns that factory; any other selection array, including an
	     * empty one, is wrapped in a MultiValdiatorsFactory in selection order. With no selection
	     * array at all, the first factory is the default.
	     */
	    protected ValidatorFactory createValidator() 
	    {
	    	ValidatorFactory result = null;
	    	if (selectedIndexes != null && selectedIndexes.length>= 0)
	    	{
	    		if (selectedIndexes.length == 1)
	    		{
	    			result = this.validatorFactories[selectedIndexes[0]];
	    		}
	    		else
	    		{
	    			MultiValdiatorsFactory multiValidator = new MultiValdiatorsFactory();
	    			ArrayList list = new ArrayList();
	    			for (int i=0;i<selectedIndexes.length;i++)
	    			{
	    				list.add(this.validatorFactories[selectedIndexes[i]]);
	    			}
	    			multiValidator.setValidatorsFactory((ValidatorFactory[])list.toArray(new ValidatorFactory[list.size()]));
	    			result = multiValidator;
	    		}
	    	}
	    	else
	    	{
	    		if (this.validatorFactories != null && this.validatorFactories.length > 0)
	    		{
	    			result = this.validatorFactories[0];
	    		}
	    	}
	    	return result;
		}

		/**
		 * Builds a validator from the factory recorded as external and returns it only if it is an
		 * ExternalValidator; returns null otherwise, or when creating it throws.
		 */
		public ExternalValidator getExternalValidator(SecurityInfo info)
	    {
		if (this.getExternalValidatorId() != null)
	    	{
	    		ValidatorFactory factory = this.getValidatorById(this.getExternalValidatorId());
	    		if (factory != null)
	    		{
					try {
						Validator v =  factory.createValidator(info);
						if (v != null && v instanceof ExternalValidator)
						{
							return (ExternalValidator)v;
						}
					} catch (Exception e) {
						// a validator that cannot be created counts as none
					}	    			
	    		}
	    	}
	    	return null;
	    }

	    public ValidatorFactory[] getValidatorsFactories()
	    {
			return validatorFactories;
		}
	    
	    
	    public int[] getSelectedIndexes()
	    {
	    	return selectedIndexes;
	    }

	    /**
	     * Sets positions directly without updating externalValidatorId; each index must be a valid
	     * position in validatorFactories for createValidator and updateConfiguration to work.
	     */
	    public void setSelectedIndexes(int[] selectedIndexes)
	    {
	    	this.selectedIndexes=selectedIndexes;
	    }

	      
	    /**
	     * Returns null for an unknown id; the map is filled only by setConfiguration.
	     */
	    public ValidatorFactory getValidatorById(String id)
	    {
	    	return (ValidatorFactory)this.validatorsFactoryMap.get(id);    	
	    }

		public String getExternalValidatorId() 
		{
			return externalValidatorId;
		}

		public void setExternalValidatorId(String externalValidatorId) 
		{
			this.externalValidatorId = externalValidatorId;
		}
	   

}
