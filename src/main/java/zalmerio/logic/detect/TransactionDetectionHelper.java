/*
 * Static helpers for transaction-detection results: formatting durations, byte sizes and
 * percentages as display text, turning a detection result graph into a
 * UITransactionParadigmBuilder either to render it as an image or to save it as a transaction,
 * building an HTML image map and paging controls, and comma-separated conversion of sets, maps and
 * lists. Both graph conversions start at the wrapper's head node, make it the builder's dummy node
 * "newdummy1", then recurse over outgoing edges and add one builder edge per graph edge (in host
 * mode, only when the host changes). createMappingString only links nodes that carry the lbmId and
 * dataReferenceKey UI properties added by getUIProperties during image building.
 */
package zalmerio.logic.detect;

import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.SimpleEdgeParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;

public class TransactionDetectionHelper
{
	/**
	 * Modes for populateMapFromString that choose which side of each "key=value" pair is parsed as
	 * Integer or Long; REGULAR_MAP_MODE keeps both as strings.
	 */
	public final static int REGULAR_MAP_MODE = 0;	
	public final static int INTEGER_KEY_MAP_MODE = 1;
	public final static int INTEGER_VALUE_MAP_MODE = 2;
	
	public final static int INTEGER_MAP_MODE = 3;
	public final static int LONG_VALUE_MAP_MODE = 4;
	
	/**
	 * Values stored as the "nodeType" UI property: LOGS_NODE when no result metadata is given,
	 * LOG_NODE when it is, HOSTS_NODE when nodes are grouped by host.
	 */
	public final static int LOGS_NODE = 0;
	public final static int HOSTS_NODE = 1;
	public final static int LOG_NODE = 2;
	

	/**
	 * Labels indexed in parallel with DateUtil.getTimeUnits(), so this array needs at least as
	 * many entries as that one.
	 */
	public final static String[] timeUnitsStr = { "ms","sec","min","hour","day"};
	/**
	 * Shared by getTimeString and the percentage methods; sizes use the separate format field.
	 */
	protected static DecimalFormat decFormat = new DecimalFormat();
	
	/**
	 * Binary multiples; sizes and sizesStr are parallel arrays in ascending order, and
	 * getSizeString scans them from the largest down.
	 */
	public final static double KB = 1024;
	public final static double MB = KB*1024;
	public final static double GB = MB*1024;
	public static double[] sizes = {1,KB,MB,GB};
	public static String[] sizesStr = {"","K","M","G"};
	
	protected static DecimalFormat format = new DecimalFormat();
	/**
	 * Both formats print at most two fraction digits, e.g. 1.5 stays "1.5" and 33.3333 becomes
	 * "33.33".
	 */
	static
	{
		decFormat.setMaximumFractionDigits(2);
		format.setMaximumFractionDigits(2);
	}
	
	protected static final Logger log = Logger.getLogger(TransactionDetectionHelper.class);
	
	/**
	 * The sign is prefixed separately and the magnitude is shown in the largest unit holding at
	 * least one whole unit. If the units were 1, 1000 and 60000 ms, 90000 would give 1.5 in the
	 * third unit's label.
	 */
	public static String getTimeString(long time) 
	{
		String result = time < 0 ? "-" : "";
		time = Math.abs(time);
		

		long[] timeUnits = DateUtil.getTimeUnits();
		long firstUnit;
		//		Find the biggest unit
		//		that will show non-zero result.
		for (int i=timeUnits.length;--i>=0;)
		{
			firstUnit = time / timeUnits[i];

			// The i == 0 test guarantees output even when no unit fits, so a time of 0 prints as 0
			// with the first label.
			if (firstUnit > 0 || i == 0)
			{
				result+=decFormat.format((double)time/timeUnits[i]) + " " + timeUnitsStr[i];
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Zero returns "0" with no suffix. Otherwise the value is shown in the largest unit it
	 * strictly exceeds, e.g. 1536 is above KB, giving 1.5 and "1.5K". Exactly 1024 is not above KB
	 * and prints in bytes. A size of 1 or below matches no unit and returns "".
	 */
	public static String getSizeString(long size)
	{
		if (size == 0) return "0";
		
		String result = "";
		double tmp;
		
		double dSize = size;
		
		for(int i = sizes.length;--i>=0;)
		{
			if(dSize > sizes[i]) 
			{
				tmp = dSize / sizes[i];
				if(tmp > 1) 
				{
					result = format.format(tmp);
					result += sizesStr[i];
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Shows how far source is above or below target. Source 150 and target 100 give 50 and "+50%";
	 * source 50 gives "-50%" (the minus comes from the formatter); equal values give "0%". A zero
	 * target returns "0" with no percent sign.
	 */
	public static String getRelativePercentageString(long source,long target)
	{
		String relativePercentageString = "0";
		if (target==0) return relativePercentageString;
		double relateivePercentage = getRelativePercentage(source,target); 
		relativePercentageString = getGeneralPercentageString(relateivePercentage);
		if (relateivePercentage>0) relativePercentageString = "+"+relativePercentageString;
		relativePercentageString+="%";
		return relativePercentageString;
	}	
	
	/**
	 * Has no zero check, so a zero target yields Infinity or NaN; getRelativePercentageString
	 * tests for zero before calling it.
	 */
	public static double getRelativePercentage(long source,long target)
	{
		double relativePercentage = 0;
		relativePercentage = ((double)source/(double)target)*100.0;
		relativePercentage-=100.0;
		return relativePercentage;
	}
		
	
	/**
	 * A zero target returns plain "0" with no percent sign; 1 of 3 gives 33.333… and "33.33%".
	 */
	public static String getPercentageString(long source,long target)
	{
		if (target==0) return "0";
		double percentage = getPercentage(source,target);
		return getPercentageString(percentage);
	}
	
	public static String getPercentageString(double percentage)
	{
		String percentageString = "0";
		percentageString = getGeneralPercentageString(percentage);
		percentageString+="%";
		return percentageString;
	}
	
	public static double getPercentage(long source,long target)
	{
		if(target==0) return 0;
		return ((double)source/(double)target)*100.0;
	}
	
		
	public static String getGeneralPercentageString(double percentage)
	{
		return decFormat.format(percentage);
	}
	
	
	
	
	/**
	 * Builds a fresh transaction in a new builder, mirrors the result graph into it and renders it
	 * at the given size and background. With logToHost null every result node gets its own builder
	 * node named by getNodeName. Otherwise nodes are named by the host that logToHost maps to
	 * their lbmId, and consecutive nodes on the same host share one node. With UI properties, the
	 * head node gets LOGS_NODE when resultMetaData is null and LOG_NODE otherwise, or HOSTS_NODE
	 * in host mode.
	 */
	public static JGraphImageDescriptor getJGraphImageDescriptor(TransactionDetectionResult result,
								HashMap logToHost,
								boolean addUIProperties,
								TransactionDetectionResult.ResultMetaData resultMetaData,
								int width,int height,
								String bgColor)
	{
		JGraphImageDescriptor descriptor = null;
		UITransactionParadigmBuilder builder = null;
		String previousHostName = null;
		TransactionDetectionNode node = null;
		NodeModelParadigm graphNode = null;
		
		builder = new UITransactionParadigmBuilder();
		builder.setEditTransaction(true);
		builder.createNewTransaction();
		
		TransactionDetectionResult.GraphWrapper wrapper = result.getParadigmWrapper();
		LogicDirectedGraph graph = wrapper.graph ;
		node = wrapper.head;
		graphNode = builder.setDummyAs("newdummy1", "routine");
		if (logToHost==null)
		{
			if(addUIProperties)
			{
				if (resultMetaData==null)
					graphNode.setUIObject(getUIProperties(node,resultMetaData,LOGS_NODE));		
				else
					graphNode.setUIObject(getUIProperties(node,resultMetaData,LOG_NODE));		
			}
			graphNode.setName(getNodeName(node,resultMetaData));
		}
		else
		{
			// A head whose lbmId has no host leaves both the name and previousHostName null, so
			// the first target with a known host always starts a new node.
			previousHostName = (String)logToHost.get(node.getLbmId());
			graphNode.setName(previousHostName);
			if(addUIProperties)
			{
				graphNode.setUIObject(getUIProperties(node,resultMetaData,HOSTS_NODE));		
			}
		} 
		
		addGraphNodeTargetsToBuilder(result,logToHost,previousHostName,builder,graph,node,graphNode,addUIProperties,resultMetaData);		
		descriptor = builder.getImageForGraph(width,height,bgColor);
		return descriptor;
	}
	

	
	/**
	 * Walks the result graph depth-first from node and mirrors each outgoing edge into the
	 * builder. graphNode is the builder node for node. In host mode it is reassigned as edges are
	 * added, so sibling edges chain off the node created for the previous sibling rather than all branching
	 * from the same parent. There is no visited set, so a cycle in the graph recurses without end.
	 */
	private static void addGraphNodeTargetsToBuilder(TransactionDetectionResult result,
													HashMap logToHost,
													String previousHostName,
													UITransactionParadigmBuilder builder,
													LogicDirectedGraph graph,
													TransactionDetectionNode node,
													NodeModelParadigm graphNode,
													boolean addUIProperties,
													TransactionDetectionResult.ResultMetaData resultMetaData)
	{
		List edges = null;
		SimpleEdgeParadigm edge = null;
		NodesEdgeParadigm newEdge = null;
		TransactionDetectionNode target = null;		
		
		String hostName = null;
		NodeModelParadigm targetGraphNode = null;
		
		long averageEdgeTime = -1;
		
		
		edges = graph.outgoingEdgesOf(node);
		
		//		See if this is a leaf node.
		if(edges.size()>0)
		{
			for(int i=0;i<edges.size();i++)
			{
				edge = (SimpleEdgeParadigm)edges.get(i);
				target = (TransactionDetectionNode)edge.getTarget();
				
				// Per-log mode: each edge creates a new target node, so a node reached by two
				// paths appears twice.
				if (logToHost==null)
				{
					newEdge = builder.addNewEdgeToRoutines(graphNode.getId(), 
							"routine",  
							"new",  
							"routine");
					// Edge time comes from the result itself without metadata, or from the
					// metadata keyed by result.getEdgeKey otherwise. A value of -1 leaves out the
					// "averageTime" UI entry.
					if (resultMetaData == null)
					{
						averageEdgeTime = result.getAverageEdgeTime(node, target);
						if (addUIProperties)
						{
							// The source node's UI properties are set again for every outgoing
							// edge with the same content; leaves get theirs in the else branch
							// below.
							graphNode.setUIObject(getUIProperties(node,resultMetaData,LOGS_NODE));
						}
					}
					else
					{
						averageEdgeTime = resultMetaData.getEdgeTime(result.getEdgeKey(node,target));
						if (addUIProperties)
						{
							graphNode.setUIObject(getUIProperties(node,resultMetaData,LOG_NODE));
						}
					}
					if (averageEdgeTime!=-1)
					{
						newEdge.putInUIData("averageTime",Long.toString(averageEdgeTime));
					}
					
					// The recursion below hangs off this target node.
					targetGraphNode = newEdge.getTargetParadigm();
					targetGraphNode.setName(getNodeName(target,resultMetaData));
				}
				else
				{
					// Host mode: a new node is added only when the target's host is known and
					// differs from the current one; otherwise the target merges into graphNode.
					// Hosts A, A, B along a path give two nodes, A then B. Targets with no host
					// entry are merged too.
					hostName =  (String)logToHost.get(target.getLbmId());
					
					
					if(hostName != null && !hostName.equals(previousHostName))
					{
						newEdge = builder.addNewEdgeToRoutines(graphNode.getId(), 
								"routine",  
								"new",  
								"routine");
							
						graphNode = newEdge.getTargetParadigm();
						graphNode.setName(hostName);				
						previousHostName = hostName;
						if (addUIProperties)
						{
							graphNode.setUIObject(getUIProperties(target,resultMetaData,HOSTS_NODE));
						}
					}
					targetGraphNode = graphNode;
				}
				// previousHostName may have changed above, so deeper levels compare against the
				// host of the node just created.
				addGraphNodeTargetsToBuilder(result,logToHost,previousHostName,builder,graph,target,targetGraphNode,addUIProperties,resultMetaData);
			}			
		}
		else
		{
			// Leaf: attach UI properties. In host mode graphNode may be a host node created for an
			// earlier log, and this call replaces its lbmId with the leaf's.
			if(logToHost == null)
			{
				if (resultMetaData == null)
				{
					if(addUIProperties)
					{
						graphNode.setUIObject(getUIProperties(node,resultMetaData,LOGS_NODE));
					}		
				}
				else
				{
					if(addUIProperties)
					{
						graphNode.setUIObject(getUIProperties(node,resultMetaData,LOG_NODE));
					}
				}
			}
			else
			{
				if(addUIProperties)
				{
					graphNode.setUIObject(getUIProperties(node,resultMetaData,HOSTS_NODE));		
				}
			}
		}
	}
	
	
	/**
	 * Appends the occurrence count from metadata, e.g. a log name plus " (12)", or " (N/A)" when
	 * the metadata returns -1. Without metadata only the log name is used.
	 */
	private static String getNodeName(TransactionDetectionNode node,TransactionDetectionResult.ResultMetaData resultMetaData)
	{
		StringBuffer nodeName = new StringBuffer();
		nodeName.append(node.getLbmName());
		if(resultMetaData != null)
		{
			int nodeOccurences = resultMetaData.getNodeOccurences(node.getKey());
			if (nodeOccurences == -1) nodeName.append(" (N/A)");
			else
			{					
				nodeName.append(" (");
				nodeName.append(nodeOccurences);
				nodeName.append(")");
			}
		}
		return nodeName.toString();
	}
	
	
	
	/**
	 * All properties use type "detection". lbmId and nodeType (as a decimal string) are always
	 * added; dataReferenceKey only when metadata exists and has a non-null key for the lbmId.
	 * createDescMap needs both lbmId and dataReferenceKey, so nodes built without metadata get no
	 * link.
	 */
	private static UIProperties getUIProperties(TransactionDetectionNode node,TransactionDetectionResult.ResultMetaData resultMetaData,int nodeType)
	{
		UIProperties uiProperties = new UIProperties();
		UIProperty uiProperty = null;
		
		//		Update LBM id.
		uiProperty = new UIProperty();
		uiProperty.setType("detection");
		uiProperty.setKey("lbmId");
		uiProperty.setValue(node.getLbmId());
		uiProperties.addProperty(uiProperty);
		
		if (resultMetaData!=null)
		{
			//		Update data reference key. 
			uiProperty = new UIProperty();
			uiProperty.setType("detection");
			uiProperty.setKey("dataReferenceKey");
			String dataReferenceKey = resultMetaData.getNodeDataReferenceKey(node.getLbmId());
			if(dataReferenceKey != null)
			{
				uiProperty.setValue(dataReferenceKey);
				uiProperties.addProperty(uiProperty);
			}
		}
		
		
		uiProperty = new UIProperty();
		uiProperty.setType("detection");
		uiProperty.setKey("nodeType");
		uiProperty.setValue(Integer.toString(nodeType));
		uiProperties.addProperty(uiProperty);
		return uiProperties;
	}
	
	
	/**
	 * Emits one HTML AREA rectangle per vertex that has a link, for use in a client-side image map
	 * over the rendered graph. Links and target windows come from createDescMap, keyed by the
	 * vertex's lbmId.
	 */
	public static String createMappingString(JGraphImage graphImg,HttpServletRequest request,String baseDirectory,boolean enableMouseActions) 
	{
		StringBuffer imageMap = new StringBuffer();
		Collection vertexes = graphImg.getAllVertexes();
	
		//	First, map each log id to its link
		//	and target window.
		HashMap map = createDescMap(graphImg,request,baseDirectory);
	
		NodeModelParadigm node = null;
		UIProperties uiProperties = null;
		UIProperty uiProperty = null;
		String lbmId = null;
		String href = null;
		
		String targetWindow = "_blank";
		
		for (Iterator iter = vertexes.iterator();iter.hasNext();)
		{
			Object obj = iter.next();
			// The vertex collection may hold other objects; only NodeModelParadigm instances can
			// carry the UI properties read below.
			if (!(obj instanceof NodeModelParadigm)) continue;
			
			node = (NodeModelParadigm)obj;

			// Each node is expected to carry a UIProperties object, as set by getUIProperties.
			uiProperties =(UIProperties)node.getUIObject();
			uiProperty = uiProperties.getProperty("detection", "lbmId");
			// lbmId is not reset per vertex, so a vertex lacking the property reuses the previous
			// vertex's value.
			if(uiProperty != null)
			{
				lbmId = uiProperty.getValue();
			}
			
			href = (String)map.get(lbmId+"_url");
			targetWindow = (String)map.get(lbmId+"_target");
			if(href == null) continue;
			
	 		Rectangle rec = graphImg.getRectangleForVertex(node);
			imageMap.append("<AREA SHAPE=\"RECT\"  COORDS=\"");
	 		 
			imageMap.append((int)rec.getMinX());
			imageMap.append(",");
			imageMap.append((int)rec.getMinY());
			imageMap.append(",");
			imageMap.append((int)rec.getMaxX());
			imageMap.append(",");
			// The bottom edge is extended 15 pixels past the vertex rectangle.
			imageMap.append((int)rec.getMaxY()+15);
			imageMap.append("\" ");
				
			imageMap.append("href=\""+href+"\" ");
			imageMap.append("target=\""+targetWindow+"\" ");
		
			// showPointer is a JavaScript function the hosting page must define.
			imageMap.append("onMouseOver=\"javascript:showPointer(true);\" ");
			imageMap.append("onMouseOut=\"javascript:showPointer(false);\" ");
			imageMap.append(">");
		}
	
		return imageMap.toString();
	}
	
	
	
	/**
	 * Maps lbmId + "_url" to a log view link and lbmId + "_target" to "_blank". Vertices sharing
	 * an lbmId overwrite each other's entries, so the last one wins.
	 */
	protected static HashMap createDescMap(JGraphImage graphImg,HttpServletRequest request,String baseDirectory) 
		{
		 HashMap result = new HashMap();
		 String href = null;
		 String targetWindow = "_blank";
		 //	Iterate on all vertexes to create mapping
		 //	between info and dataId for each vertex.
		Iterator it = graphImg.getAllVertexes().iterator();
	 	NodeModelParadigm node = null;
	 	UIProperties uiProperties = null;
	 	UIProperty uiProperty = null;
	 	String lbmId = null;
	 	String dataRefKey = null;
	 	while(it.hasNext())
		 	{
	 		
	 		lbmId = null;
	 		dataRefKey = null;
	 		
	 		node = (NodeModelParadigm)it.next();
	 		
			//		Read the log id and data reference key of the vertex
			uiProperties =(UIProperties)node.getUIObject();
			uiProperty = uiProperties.getProperty("detection", "lbmId");
			if (uiProperty!=null)
			{
				lbmId = uiProperty.getValue();
			}
			uiProperty = uiProperties.getProperty("detection", "dataReferenceKey");
			if (uiProperty!=null)
			{
				dataRefKey = uiProperty.getValue();
			}
			// A link needs both the log id and the data reference key; the key becomes the
			// zoomInKey parameter.
			if(lbmId == null || dataRefKey == null)
			{
				continue;
			}
			String targetUrl = baseDirectory;
			// The path is appended to baseDirectory with no separator, so baseDirectory must
			// already end with one.
			href = targetUrl+"loggers/logview.jsp?"+"logid="+lbmId+"&gotoMain=true&calls=-1"+
																"&zoomOutFromMainViewPage=true"+
																"&disableZoomOut=true"+
																"&opdirect=ZOOM_IN&zoomInKey="+dataRefKey; 
				
			
			result.put(lbmId+"_url",href);
			result.put(lbmId+"_target",targetWindow);
		
		}
		return result;
	}
	
	
	/**
	 * Renders prev/next arrows and a window of page links around the 1-based current page. If
	 * NUMBER_OF_PAGE_LINKS were 10 with 20 pages and page 2 current, firstPage = max(2-5-1, 0) = 0
	 * and lastPage = 7. That is under 10 links, so the window shifts right to lastPage = 10.
	 */
	public static String getPagingControls(TransactionDetectionResultQueryResult queryResult,String baseDirectory)
	{
		StringBuffer sb = new StringBuffer();
		String[] pagesList = queryResult.getPagesList();
		if(pagesList != null && pagesList.length!=0)
		{			
			int currentPage = queryResult.getCurrentPageNumber();			 
			
			int firstPage = Math.max(currentPage-(TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS / 2) - 1,0);
			int lastPage = Math.min(currentPage+(TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS / 2),pagesList.length);		
			
			if(lastPage-firstPage<TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS)
			{
				if (firstPage==0) // Move to the right
				{
					lastPage+=TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS-(lastPage-firstPage);
					if(lastPage>pagesList.length) lastPage = pagesList.length;
				}
				else if (lastPage==pagesList.length) // Move to the left
				{
					// Near the end the window shifts left instead, clamped at index 0.
					firstPage-=TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS-(lastPage-firstPage);
					if(firstPage<0) firstPage = 0;
				}
			}			
			
			
			// A single page link means nothing to page through, so no controls are rendered.
			if (firstPage ==  lastPage-1)
			{
				return "";
			}
			
			sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			sb.append("<tr>");
			sb.append("<td align=\"center\" cellpadding=\"0\" cellspacing=\"0\">");
			sb.append("<table border=\"0\">");
			sb.append("<tr>");
			if(currentPage>1)
			{
				sb.append("<td width=\"35\" align=\"right\"><a style=\"vertical-align:top;\" class=\"PAGING_TEXT\" title=\"previous results\" href=\"javascript:doPrev()\">prev</a></td>");
				sb.append("<td width=\"10\" align=\"left\"><a href=\"javascript:doPrev()\">");
				sb.append("<img style=\"vertical-align:middle\" title=\"previous results\" alt=\"previous results\" border=\"0\" src=\""+baseDirectory+"logic/images/detection/leftArrow.gif\"></a></td>");		 			
			}
			else
			{
				sb.append("<td width=\"45\">&nbsp;</td>");
			}
			
			for (int i=firstPage;i<lastPage;i++)
			{
				// Page entries are parsed as integers; the current page is drawn as a plain anchor
				// without an href.
				if(Integer.parseInt(pagesList[i])!=currentPage)
				{
					sb.append("<td><a class=\"PAGING_UNSELECTED_PAGE\" href=\"javascript:goToPage("+
							pagesList[i]+")\">&nbsp;"+pagesList[i]+"&nbsp;</a></nobr></td>");
				}
				else
				{
					sb.append("<td><a class=\"PAGING_SELECTED_PAGE\">&nbsp;"+pagesList[i]+"&nbsp;</a></td>");
				}
			}
			sb.append("</td>");
			if(currentPage<pagesList.length)
 			{
				sb.append("<td width=\"10\" align=\"right\"><a title=\"next results\" href=\"javascript:doNext()\">");
				sb.append("<img style=\"vertical-align:middle\" title=\"next results\" alt=\"next results\" border=\"0\" src=\""+baseDirectory+"logic/images/detection/rightArrow.gif\"></span></a></td>");
				sb.append("<td width=\"35\" align=\"left\"><a style=\"vertical-align:top;\" class=\"PAGING_TEXT\" title=\"next results\" href=\"javascript:doNext()\">next</a></td>");
			}
			sb.append("</tr>");
			sb.append("</table>");			
			sb.append("</td>");			
			sb.append("</tr>");
			sb.append("</table>");
			return sb.toString();
		}
		return "";
	}
	
	
	
	/**
	 * -1 means unknown. The first result's value always seeds the minimum, even if it is -1, and
	 * later -1 values are skipped. Values -1, 5, 3 give -1, then 5, then 3. An empty result list
	 * returns -1.
	 */
	public static long getMinInstanceTime(TransactionDetectionResultQueryResult queryResult)
	{
		long minInstanceTime = -1;
		long currentMinInstanceTime = -1;
		
		ArrayList results = queryResult.getResults();
		TransactionDetectionResult result = null;
		
		for(int i=0;i<results.size();i++)
		{
			result = (TransactionDetectionResult)results.get(i);
			currentMinInstanceTime = result.getMinInstanceTime();
			if((minInstanceTime==-1) || (currentMinInstanceTime!=-1 && currentMinInstanceTime<minInstanceTime))
			{
				minInstanceTime = currentMinInstanceTime;
			}
		}
		return minInstanceTime;
	}
	
	
	
	/**
	 * Starts at -1, so -1 results never win and an empty list returns -1.
	 */
	public static long getMaxInstanceTime(TransactionDetectionResultQueryResult queryResult)
	{
		long maxInstanceTime = -1;
		long currentMaxInstanceTime = -1;
		
		ArrayList results = queryResult.getResults();
		TransactionDetectionResult result = null;
		
		for(int i=0;i<results.size();i++)
		{
			result = (TransactionDetectionResult)results.get(i);
			currentMaxInstanceTime = result.getMaxInstanceTime();
			if(currentMaxInstanceTime>maxInstanceTime)
			{
				maxInstanceTime = currentMaxInstanceTime;
			}
		}
		return maxInstanceTime;
	}
	
	
	/**
	 * Joins elements' toString values with commas in iteration order, with no escaping, so
	 * elements containing commas do not survive populateSetFromString.
	 */
	public static String getSetAsString(HashSet set)
	{
		StringBuffer buffer = new StringBuffer();
		Iterator it = set.iterator();
		while(it.hasNext())
		{
			buffer.append(it.next());
			buffer.append(",");
		}
		if(buffer.length()>0)
		{
			buffer.deleteCharAt(buffer.length()-1);
		}
		return buffer.toString();
	}
	
	
	/**
	 * Empty pieces are skipped and every piece is added as a String, so "a,,b" adds "a" and "b".
	 */
	public static void populateSetFromString(String text,Set set)
	{
		String[] parts = text.split(",");
		for(int i=0;i<parts.length;i++)
		{
			if(parts[i].equals("")) continue;
			set.add(parts[i]);
		}
	}
	
	
	/**
	 * Writes "key=value" pairs separated by commas in the format populateMapFromString reads. Keys
	 * are cast to String, so any other key type throws ClassCastException.
	 */
	public static String getMapAsString(HashMap map)
	{
		StringBuffer buffer = new StringBuffer();
		Iterator it = map.keySet().iterator();
		
		String key = null;
		
		while(it.hasNext())
		{
			key = (String)it.next();
			
			buffer.append(key);
			buffer.append("=");
			buffer.append(map.get(key));
			buffer.append(",");
		}
		
		if(buffer.length()>0)
		{
			buffer.deleteCharAt(buffer.length()-1);
		}
		
		return buffer.toString();
	}
	
	
	public static void populateMapFromString(String text,Map map)
	{
		populateMapFromString(text,map,REGULAR_MAP_MODE);
	}
	
	/**
	 * Each comma-separated piece is split at its first "=", so a value may contain "=" but a key
	 * cannot. Pieces without "=" are ignored and an unknown mode adds nothing. "a=1,b=2" in
	 * INTEGER_VALUE_MAP_MODE puts Integer 1 and 2; a non-numeric piece in a numeric mode throws
	 * NumberFormatException.
	 */
	public static void populateMapFromString(String text,Map map,int mode)
	{
		String[] parts = text.split(",");
		for(int i=0;i<parts.length;i++)
		{
			if(parts[i].equals("")) continue;
			int index = parts[i].indexOf("=");
			if(index>-1)
			{
				String key = parts[i].substring(0,index);
				key = new String(key);
				
				String value = parts[i].substring(index+1);
				value = new String(value);
				
				if(mode==REGULAR_MAP_MODE)
				{
					map.put(key,value);
				}
				else if(mode==INTEGER_KEY_MAP_MODE)
				{
					map.put(Integer.valueOf(key),value);
				}
				else if(mode==INTEGER_VALUE_MAP_MODE)
				{
					map.put(key,Integer.valueOf(value));
				}
				else if(mode==INTEGER_MAP_MODE)
				{
					map.put(Integer.valueOf(key),Integer.valueOf(value));
				}
				else if(mode==LONG_VALUE_MAP_MODE)
				{
					map.put(key,Long.valueOf(value));
				}
				
				
			}
		}
	}
	
	
	/**
	 * Keeps list order; like the set form, it has no escaping, and populateListFromString drops
	 * empty elements.
	 */
	public static String getListAsString(List list)
	{
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<list.size();i++)
		{
			buffer.append(list.get(i));
			buffer.append(",");
		}
		if(buffer.length()>0)
		{
			buffer.deleteCharAt(buffer.length()-1);
		}
		return buffer.toString();
	}
	
	
	public static void populateListFromString(String text,List list)
	{
		String[] parts = text.split(",");
		for(int i=0;i<parts.length;i++)
		{
			if(parts[i].equals("")) continue;
			list.add(parts[i]);
		}
	}
	
	
		
	
	
	/**
	 * Mirrors the result graph into a new named transaction and saves it. A failed save is only
	 * logged and the builder is still returned, so the return value does not show whether saving
	 * worked. The head gets logic type 12 here; updateBuilder later sets 10 if the head has no
	 * outgoing edges.
	 */
	public static UITransactionParadigmBuilder saveResultAsTransaction(TransactionDetectionResult result,
																			String tranName)
	{
		UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder();
		
		TransactionDetectionResult.GraphWrapper wrapper = result.getParadigmWrapper();
		TransactionDetectionNode node = null;
		
		NodeModelParadigm graphNode = null;
		
		builder.setEditTransaction(true);
		builder.createNewTransaction();
		builder.getTransactionParadigm().setName(tranName);
		
		LogicDirectedGraph graph = wrapper.graph ;
		node = wrapper.head;
		graphNode = builder.setDummyAs("newdummy1","routine");
		graphNode.setName(node.getLbmName());
		graphNode.setLogicType(12L);
		
		updateBuilder(builder,graph,node,graphNode);
		
		try
		{
			UITransactionParadigmHelper.save(builder);
		}
		catch(Exception e)
		{
			log.error("Failed to save result as transaction",e);
		}
		return builder;
	}
	
	
	/**
	 * Like the image walk but without host grouping or UI properties: every edge adds a new target
	 * node, named after its log, with an "equals" function edge. Inner targets get
	 * SINGLE_LOGIC_TYPE, and a leaf's type is then replaced by 10 in the else branch.
	 */
	private static void updateBuilder(UITransactionParadigmBuilder builder,
												LogicDirectedGraph graph,
												TransactionDetectionNode node,
												NodeModelParadigm graphNode)
	{
		List edges = null;
		SimpleEdgeParadigm edge = null;
		NodesEdgeParadigm newEdge = null;
		TransactionDetectionNode targetNode = null;		
		NodeModelParadigm targetGraphNode = null;
		
		edges = graph.outgoingEdgesOf(node);
		
		//		See if this is a leaf node.
		if(edges.size()>0)
		{
			for(int i=0;i<edges.size();i++)
			{
				edge = (SimpleEdgeParadigm)edges.get(i);
				targetNode = (TransactionDetectionNode)edge.getTarget();
				newEdge = builder.addNewEdgeToRoutines(graphNode.getId(), 
																		"routine",  
																		"new",  
																		"routine");
				targetGraphNode = newEdge.getTargetParadigm();
				targetGraphNode.setName(targetNode.getLbmName());
				targetGraphNode.setLogicType(NodeModelParadigm.SINGLE_LOGIC_TYPE);
				newEdge.setName(builder.createDefaultEdgeName(graphNode,targetGraphNode));
				
				// Runs after the target node exists, because it looks up the data source and
				// atomic by the target's routine id.
				createFunctionEdge(builder,node,targetNode,graphNode,targetGraphNode);
				
				updateBuilder(builder,graph,targetNode,targetGraphNode);
			}			
		}
		else
		{
			graphNode.setLogicType(10L);
		}
	}
	
	
	/**
	 * Binds each endpoint's data source and atomic to its log id and names them after the log
	 * browsing manager. Then it sets an "equals" function between the node's single column on each
	 * side. A missing manager or atomic ends early with no function; if the target side fails, the
	 * source side stays updated.
	 */
	private static void createFunctionEdge(UITransactionParadigmBuilder builder,
											TransactionDetectionNode node,TransactionDetectionNode targetNode,
											NodeModelParadigm graphNode,NodeModelParadigm targetGraphNode)
	{
	
			//	Create function
			XplgDataSource sourceDataSource = builder.getDataSourceByRoutineId(graphNode.getId());
			sourceDataSource.setLbmId(node.getLbmId());
			LogBrowsingManager sourceLbm = sourceDataSource.createLogBrowsingManager();
			if(sourceLbm==null) return;
			
			ZalmeRioAtomicParadigm sourceAtomicParadigm = builder.getAtomicByRoutineId(graphNode.getId());
			
			if(sourceAtomicParadigm==null) return;
			
			sourceAtomicParadigm.setDataSourceId(node.getLbmId());
			sourceAtomicParadigm.setLbm(sourceLbm);
			sourceAtomicParadigm.setName(sourceLbm.getName());
			sourceDataSource.setName(sourceLbm.getName());
			
			int[] sourceColumns = new int[]{node.getColumnIndex()};
		
			XplgDataSource targetDataSource = builder.getDataSourceByRoutineId(targetGraphNode.getId());
			targetDataSource.setLbmId(targetNode.getLbmId());
			LogBrowsingManager targetLbm = targetDataSource.createLogBrowsingManager();
			if(targetLbm == null) return;
			
			ZalmeRioAtomicParadigm targetAtomicParadigm = builder.getAtomicByRoutineId(targetGraphNode.getId());
			
			if(targetAtomicParadigm==null) return;
			
			targetAtomicParadigm.setDataSourceId(targetNode.getLbmId());
			targetAtomicParadigm.setLbm(targetLbm);
			targetAtomicParadigm.setName(targetLbm.getName());
			targetDataSource.setName(targetLbm.getName());
			
			int[] targetColumns = new int[]{targetNode.getColumnIndex()};
			
			UITransactionParadigmHelper.updateEdgeFunction(builder, 
															"equals",      //	function   
															(RoutineParadigm)graphNode,
															(RoutineParadigm)targetGraphNode,
															null,
															sourceColumns,
															targetColumns);
			
	}
}
