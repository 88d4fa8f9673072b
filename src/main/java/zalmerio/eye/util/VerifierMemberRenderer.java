/*
 * Builds an XML verifier tree as a string: a "tree" element holding nested "item" elements. The
 * constructor stores the verifier to show, the user context used for child lookups, and two id
 * maps. getTreeXML hands the verifier to renderVerifierMember, which calls itself for each child
 * it renders and gets verifiers from the manager held by SiteManagment. The selected map decides
 * which leaf items are checked, and the visited map decides which multi verifiers are opened with
 * their children rendered. The static helpers fill such id maps from the verifier hierarchy.
 */
package zalmerio.eye.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class VerifierMemberRenderer {
	
public static final String XTREE_TAG="tree";
	
public static final String XTREE_ITEM_TAG="item";
	
public static final String USER_DATA_TAG="userdata";
	
public static final String ID_ATT="id";
	
public static final String TEXT_ATT="text";
	
public static final String TOOLTIP_ATT="tooltip";
	
public static final String IMAGE0_ATT="im0";
	
public static final String IMAGE1_ATT="im1";
	
public static final String IMAGE2_ATT="im2";
	
public static final String STYLE_ATT="style";
	
public static final String OPEN_ATT="open";
	
public static final String CALL_ATT="call";
	
public static final String CHILD_ATT="child";
	
	public static final String NAME_ATT="name";
	
public static final String CHECKED_ATT="checked";
	
public static final String RADIO_ATT="radio";
	
public static final String NO_CHECKBOX_ATT="nocheckbox";
	
public static final String DISABLED_ATT="disabled";
	
	
	
	UserContext userContext;
	Verifier ver;
	/**
	 * Ids of verifiers shown checked. An item matches by its raw id or by its type-prefixed widget
	 * id.
	 */
	HashMap selectedVerMap;
	/**
	 * Ids of multi verifiers to open. For the open attribute either id form matches, but rendering
	 * children checks only the raw id.
	 */
	HashMap visitedVerMap;
	String treeRootId;
	/**
	 * False wraps the verifier in a new tree element with id treeRootId; true returns only the
	 * verifier's subtree, as a tree element keyed by its widget id.
	 */
	boolean treeNodeExists;
	
	public VerifierMemberRenderer()
	{}
	public VerifierMemberRenderer(Verifier ver,UserContext userContext,HashMap selected,HashMap visited,boolean treeExists,String treeRootId)
	{
		this.userContext=userContext;
		this.ver=ver;
		this.selectedVerMap=selected;
		this.visitedVerMap=visited;
		this.treeNodeExists=treeExists;
		this.treeRootId=treeRootId;
	}
	/**
	 * Returns null when no verifier is set or when building or serialising throws; otherwise
	 * returns the serialised element.
	 */
	public String getTreeXML()
	{
		if(ver==null)
		{
			return null;
		}
		Document doc=null;
		Element elem=null;
		try
		{
		doc=XMLUtil.buildXml();
		
		if(ver!=null)
		{
			if(treeNodeExists==false)
			{
				elem=doc.createElement(XTREE_TAG);
				elem.setAttribute(ID_ATT,treeRootId);
				Element  e=this.renderVerifierMember(ver,doc,treeNodeExists,null);
				if(e!=null)
				{
					elem.appendChild(e);
				}
			}
			else
			{
			VerifierManager verManager=SiteManagment.getInstance().getVerifierManager();
			if(verManager!=null)
			{
			Verifier parent=verManager.getParentVerifier(ver.getId());
			
			// With treeNodeExists true the subtree's children are always rendered, because
			// renderVerifierMember opens a multi verifier whenever treeExists is true.
			elem=renderVerifierMember(ver,doc,treeNodeExists,parent);
			}
			}
		}
		else
		{
			elem=addVerifierRootElement(doc);
		}
		return XMLUtil.getXml(elem,false);
		}
		
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Builds one element, and for an opened multi verifier also its children, each rendered with
	 * treeExists false so every nested node is an item. Returns null only for a null member.
	 */
	public Element renderVerifierMember(Verifier member,Document doc,boolean treeExists,Verifier parent)
	{
	   if(member==null)
	   {
		   return null;
	   }
	   VerifierManager  mgmt=SiteManagment.getInstance().getVerifierManager();
	   String name= member.getName();
		String type=member.getType();
		String closeImg=MenuUtil.imageVerifierClose;
		String openImg=MenuUtil.imageVerifierOpen;
		String widgetId=member.getId();
		if(type!=null&&type.length()>0)
		{
			// For example, type MultiVerifier and id 42 give MultiVerifier-42; a null or empty
			// type keeps the raw id.
			widgetId=type+"-"+widgetId;
		}
		
	   // Double quotes become single quotes, then each backslash is doubled, so say "x" in a\b
	   // becomes say 'x' in a\\b; a null name becomes empty.
	   name=name==null?"":name.replaceAll("\"","'");
	   name=name.replaceAll("\\\\","\\\\\\\\");
	   
	   Element elem=null;
	   
	   if(!treeExists)
	   {
		 
		   elem=doc.createElement(this.XTREE_ITEM_TAG);
		   elem.setAttribute(this.TEXT_ATT,name);
		   elem.setAttribute(this.ID_ATT,widgetId);
		   elem.setAttribute(this.IMAGE0_ATT,closeImg);
		   elem.setAttribute(this.IMAGE1_ATT,openImg);
		   elem.setAttribute(this.IMAGE2_ATT,closeImg);
		   // A multi verifier always gets child=1 here, even with no children, and gets open=true
		   // when either form of its id was visited; any other item gets checked=1 when selected.
		   if(type.equals("MultiVerifier"))
		   {
			  elem.setAttribute(this.CHILD_ATT,"1");
			  if(this.visitedVerMap!=null&&(visitedVerMap.containsKey(member.getId())||visitedVerMap.containsKey(widgetId)))
			  {
				  elem.setAttribute(this.OPEN_ATT,"true");
			  }
		   }
		   else
		   {
			   if(selectedVerMap!=null&&((this.selectedVerMap.containsKey(member.getId())||(selectedVerMap.containsKey(widgetId)))))
			   {
				   elem.setAttribute(this.CHECKED_ATT,"1");
			   }
		   }
		   
		   
	   }
	   else
	   {
		   elem=doc.createElement(this.XTREE_TAG);
		   elem.setAttribute(this.ID_ATT,widgetId);
		   elem.setAttribute(this.OPEN_ATT,"true");
	   }
	   
	   Verifier ver=null;
	   List members=null;
	   try
	   {
		   // The cast throws for any verifier that is not a MultiVerifier; the exception is
		   // swallowed, so ver stays null and such items get no children.
		   ver=(MultiVerifier)mgmt.getVerfierFromId(member.getId());
	   }
	   catch(Exception e)
	   {}
	   // Children are rendered only for rootVerifier, for the top of an existing tree node, or for
	   // a multi verifier whose raw id is in the visited map; the rest keep only child=1.
	   if(ver!=null&&(ver.getId().equals("rootVerifier")||(treeExists==true||(this.visitedVerMap!=null&&visitedVerMap.containsKey(ver.getId())))))
	   {
		   elem.setAttribute(this.OPEN_ATT,"true");
		   
	 	  members=mgmt.getChildsForVerifier(this.userContext,ver.getId(),false);
	 	  if(members!=null)
	 	  {
	 	  for(int i=0;i<members.size();i++)
	 	  {
	 		  Verifier child=(Verifier)members.get(i);
	 		  
	 		  
	 		  Element childElem= renderVerifierMember(child,doc,false,ver);
	 		  if(childElem!=null)
	 		  {
	 		  elem.appendChild(childElem);
	 		  }
	 		  
	 	  }
	 	  }
	   } 
	 	  return elem;
	   
	}
	/**
	 * Builds a fixed Monitors root: a tree element with id "XplgNode- ", trailing space included,
	 * holding one item with widget id Verifier-rootVerifier and child=1, with no children
	 * rendered.
	 */
	public Element addVerifierRootElement(Document doc)
	{
		
		Element xplgNodeElement=doc.createElement(XTREE_TAG);
		  xplgNodeElement.setAttribute(ID_ATT,"XplgNode- ");
		  xplgNodeElement.setAttribute(this.OPEN_ATT,"true");
		String name="Monitors";
		String type="Verifier";
		String closeImg=MenuUtil.imageVerifierClose;
		String openImg=MenuUtil.imageVerifierOpen;
		String widgetId="rootVerifier";
		if(type!=null&&type.length()>0)
		{
			widgetId=type+"-"+widgetId;
		}
		Element elem=null;
		elem=doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(this.TEXT_ATT,name);
		elem.setAttribute(this.ID_ATT,widgetId);
		elem.setAttribute(IMAGE0_ATT,closeImg);
		elem.setAttribute(IMAGE1_ATT,openImg);
		elem.setAttribute(IMAGE2_ATT,closeImg);
		elem.setAttribute(CHILD_ATT,"1");
		xplgNodeElement.appendChild(elem);
		return xplgNodeElement;
	}
	/**
	 * Sorts the ids found under multiid into the two maps, each keyed and valued by the id; a
	 * multi verifier child is also descended into. Each call has its own catch, so a failure stops
	 * only that level's loop, and entries already added stay.
	 */
	public static void addAllMultiVerifierChildren(String multiid,HashMap multiVerifiers,HashMap verifiers)
	{
		try
		{
			VerifierManager mgmt=SiteManagment.getInstance().getVerifierManager();
			MultiVerifier multi=(MultiVerifier)mgmt.getVerfierFromId(multiid);
			if(multi!=null)
			{
				List members=mgmt.getAllChildsForVerifier(multiid);
				for(int i=0;i<members.size();i++)
				{
				 Verifier member=(Verifier)members.get(i);
					
					
					String id=member.getId();
					if(member.getType().equals("MultiVerifier"))
					{
						
						multiVerifiers.put(id,id);
						addAllMultiVerifierChildren(id,multiVerifiers,verifiers);
					}
					else
					{
						verifiers.put(id,id);
					}
				}
			}
		}
		catch(Exception e)
		{}
	}
	/**
	 * Returns a new map of the direct parent ids of the given ids, with rootVerifier left out.
	 * Only one level up is looked up, and a null input returns null.
	 */
	public static HashMap addAllVerParents(HashMap verifiers) 
	{
		if(verifiers==null)
		{
			return null;
		}
		Iterator it=verifiers.keySet().iterator();
		HashMap parentVisitedVer=new HashMap();
		while(it.hasNext())
		{
			String id=(String)it.next();
			
			try{
			Verifier ver=SiteManagment.getInstance().getVerifierManager().getParentVerifier(id);
			if(ver!=null)
			{
				if(!ver.getId().equals("rootVerifier"))
				{
					parentVisitedVer.put(ver.getId(),ver.getId());
				}
			}
			else
			{
				// An id with no parent ends the whole scan, so ids after it in the map's
				// unspecified iteration order are never looked up.
				break;
			}
			}
			catch(Exception e)
			{
				// A lookup that throws skips just that id.
				continue;
			}
		}
		
		return parentVisitedVer;
	}
	
}
