/*
 * Draws logic edges as filled polygons instead of stroked lines, coloured by edge status and
 * labelled with an elapsed time. The constructor reads the edge's user object once and caches two
 * statuses, a formatted time and whether the target node counts as reached. The inner renderer
 * reads those cached fields when JGraph asks it to install attributes, build the shape, place the
 * label and paint. Forward edges form a stepped path that turns LINE_OFFSET_BREAK_WIDTH pixels
 * after the source; backward edges are rows of dots plus a short bar into the target.
 */
package zalmerio.logic.ui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.status.EdgeTimeStatusLogic;
import zalmerio.logic.edge.status.EdgeTopologyStatusLogic;

public class LogicEdgeView extends EdgeView {
	/**
	 * Line thickness in pixels from the UI configuration, 3 when the property is absent; a
	 * non-numeric value throws NumberFormatException when the view is built.
	 */
	public int LINE_WIDTH=Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.edge.line.width","3"));
	/**
	 * Horizontal distance from the source anchor to the vertical leg of a forward edge, 30 by
	 * default; label placement uses the same distance.
	 */
	public  int LINE_OFFSET_BREAK_WIDTH=Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.edge.line.offsetBreak","30"));

	private static final long serialVersionUID = -7007683935340369697L;
	/**
	 * One renderer per view, as an inner class, so it can read this view's cached status and time
	 * fields.
	 */
	LogicEdgeRenderer renderer=new LogicEdgeRenderer();
	LogicEdgeStatus tStat=null;
	LogicEdgeStatus fStat=null;
	/**
	 * Label text; it stays null when the user object gives no time, and is empty when a node
	 * timestamp is missing.
	 */
	String diffTime=null;
	/**
	 * Decides between the grey and green edge colours in the renderer.
	 */
	boolean passCon=false;
	
	public LogicEdgeView(Object cell) {
		super(cell);
		if(cell instanceof DefaultEdge){
			Object obj=((DefaultEdge)cell).getUserObject();
			if(obj instanceof InnerLogicEdge) {
				InnerLogicEdge edge=(InnerLogicEdge) obj;
				// Statuses looked up by type key; installAttributes compares them with the
				// failed-time and error-flow statuses.
				tStat=edge.getStatusByType("3");
				fStat=edge.getStatusByType("4");
				NodeRuntimeInstance source = edge.getSourceNode();
				NodeRuntimeInstance target = edge.getTargetNode();
				if (source != null && source.getId() != null && target != null && target.getId() != null) {
					// -1 marks an unknown creation time, so the difference is taken only when both
					// are known, e.g. target 5000 and source 2000 give 3000 for
					// DateUtil.formatTime.
					if ((target.getCreatedTimeStamp()!=-1 && source.getCreatedTimeStamp()!=-1)) {
						long time = target.getCreatedTimeStamp() - source.getCreatedTimeStamp();
						diffTime = DateUtil.formatTime(time);
					} else {
						diffTime = "";
					}
				}
				// The target counts as reached only with an id that is non-empty and neither "0"
				// nor "-1"; id "17" sets passCon, id "-1" does not.
				passCon=target!=null && target.getId()!=null && target.getId().length()>0 && !target.getId().equals("0") &&  !target.getId().equals("-1") ;
			}else if(obj instanceof NodesEdgeParadigm){
				NodesEdgeParadigm edge=(NodesEdgeParadigm) obj;
				// Paradigm edges take their time from UI data, preferring averageTime over time;
				// both are parsed as long, so a non-numeric string throws NumberFormatException.
				String averageTimeStr = (String) edge.getFromUIData("averageTime");
				String timeStr = (String) edge.getFromUIData("time");
				if (averageTimeStr != null) {
					long time = Long.parseLong(averageTimeStr);
					diffTime = DateUtil.formatTime(time);
				}else if(timeStr!=null){
					long time = Long.parseLong(timeStr);
					diffTime = DateUtil.formatTime(time);
				}
				
			}
		}
	}
	
	@Override
	public CellViewRenderer getRenderer() {
		return renderer;
	}

	/**
	 * installAttributes sets the colour, line width, font and label that createShape,
	 * getLabelPosition and paint then use.
	 */
	public class LogicEdgeRenderer extends EdgeRenderer {

		
		private static final long serialVersionUID = -733685688628118346L;

		boolean timeProblem=false;
		boolean flowProblem=false;
		boolean isTopPosition=false;
		String label="";
		
		@Override
		protected void installAttributes(CellView view) {
			super.installAttributes(view);
			label="";
			boolean isSelected=LogicGrapgConstants.isSelected(view.getAllAttributes());

			// A failed time status or an error-flow status sets the matching flag, and either flag
			// turns the edge red further down.
			if(tStat!=null && (tStat.getStatus()==EdgeTimeStatusLogic.FAILED_STATUS.getStatus())){
				timeProblem=true;
			}
			if(fStat!=null && (fStat.getStatus()==EdgeTopologyStatusLogic.ERROR_FLOW_STATUS.getStatus())){
				if(timeProblem){
				}
				flowProblem=true;
			}
			

			// With a known time the formatted time becomes the label and is laid along the edge.
			if(diffTime!=null){
				GraphConstants.setLabelAlongEdge(view.getAllAttributes(), true); 
				label=diffTime;
			}else{
				double diffY=Math.abs(getSource().getBounds().getCenterY()-getTarget().getBounds().getCenterY());
				isTopPosition=(diffY<10 && label!=null && label.length()>0);
			}
			// The label, possibly empty, is stored as the cell value in the view's attributes.
			GraphConstants.setValue(view.getAllAttributes(), label);
			// Colour precedence: light grey by default, the hex green when the target is reached,
			// red for any problem, one shade darker when selected; line and text share it.
			Color clr=(passCon?Color.decode("#4FCD18"):Color.GRAY.brighter());
			if(flowProblem || timeProblem) clr=Color.red;
			lineWidth=LINE_WIDTH;			
			if(isSelected) clr=clr.darker();
			setForeground(clr);
			fontColor=clr;
			setFont(getFont().deriveFont(10f).deriveFont(Font.PLAIN));
		}
		
		@Override
		public Point2D getLabelPosition(EdgeView view) {
			// Label anchors match createShape: 7 pixels right of the source, 6 pixels left of the
			// target, both 10 pixels below the vertex centre.
			Point startP=new Point((int)getSource().getBounds().getMaxX()+7 , (int)getSource().getBounds().getCenterY() +10 );
			Point endP=new Point( (int)getTarget().getBounds().getMinX()-6, (int)getTarget().getBounds().getCenterY() +10 );
			boolean up=startP.y<endP.y?false:true;
			FontMetrics metrics = fontGraphics.getFontMetrics();						
			int sw = metrics.stringWidth(label);
			// Level edges centre the label between the anchors; bent ones put it past the vertical
			// leg by half the text width plus 2, 8 pixels above the target level, e.g. start x
			// 100, break 30, width 40 gives x 152.
			if(startP.y==endP.y){
				return view.getAttributes().createPoint(startP.x+((endP.x-startP.x)/2), endP.y-8);
			}else{
				boolean forward=endP.x>startP.x?true:false;
				if(forward){
					return view.getAttributes().createPoint(startP.x + LINE_OFFSET_BREAK_WIDTH +(sw/2)+2, (up?endP.y-8:endP.y-8));
				}else{
					return view.getAttributes().createPoint(endP.x - ( LINE_OFFSET_BREAK_WIDTH + (sw/2)+2), (up?endP.y-8:endP.y-8));
				}
			}			
		}
		
		@Override
		protected Shape createShape() {
			// The default shape is built first, then its end decorations and path are cleared so
			// only the polygon and dots below are drawn.
			super.createShape();
			view.beginShape=null;
			view.endShape=null;
			view.sharedPath.reset();
			view.lineShape=null;
			
			Point startP=new Point((int)getSource().getBounds().getMaxX()+7 , (int)getSource().getBounds().getCenterY() +10 );
			Point endP=new Point( (int)getTarget().getBounds().getMinX()-6, (int)getTarget().getBounds().getCenterY() +10 );
			Polygon pol = new Polygon();
			// lineWidth/2 is split with floor and ceil so the two halves add up to the width, e.g.
			// 3 gives 1 above and 2 below.
			int offsetUp= (int)Math.floor(lineWidth/2);
			int offsetDown= (int)Math.ceil(lineWidth/2);			
			int lineOffsetEnd= LINE_OFFSET_BREAK_WIDTH;
			// The inner corner sits one line width before the outer one, so the vertical leg keeps
			// the same thickness as the horizontal ones.
			int lineOffsetStart= lineOffsetEnd-(int)lineWidth;
			boolean forward=startP.x<endP.x;
			if(startP.y==endP.y){		
				pol.addPoint(startP.x, startP.y-offsetDown);
				pol.addPoint(endP.x, endP.y-offsetDown);				
				pol.addPoint(endP.x, endP.y+offsetUp);
				pol.addPoint(startP.x,startP.y+offsetUp);				
			}else{				
				boolean up=startP.y>endP.y?true:false;
				// Eight points trace the outline of the stepped edge; up swaps which side of the
				// centre line is outer so the outline does not cross itself.
				if(forward){		
					pol.addPoint(startP.x,up?startP.y+offsetUp:startP.y-offsetDown);
					pol.addPoint(startP.x+lineOffsetEnd,up?startP.y+offsetUp:startP.y-offsetDown);
					pol.addPoint(startP.x+lineOffsetEnd,up?endP.y+offsetUp:endP.y-offsetDown);
					pol.addPoint(endP.x,up?endP.y+offsetUp:endP.y-offsetDown);
					pol.addPoint(endP.x,up?endP.y-offsetDown:endP.y+offsetUp);
					pol.addPoint(startP.x+lineOffsetStart,up?endP.y-offsetDown:endP.y+offsetUp);
					pol.addPoint(startP.x+lineOffsetStart,up?startP.y-offsetDown:startP.y+offsetUp);
					pol.addPoint(startP.x,up?startP.y-offsetDown:startP.y+offsetUp);										
				}else{
					// backward edge: dotted stubs at both ends plus a short segment into the target
					int pointEdgeLength=4;
					int firstPointGap=3;
					int pointGap=7;
					int startPoint=30;
					int numOfPoints=3;
					Ellipse2D ellipse;
					// Three 4-pixel dots 7 pixels apart, starting 3 pixels after the source
					// anchor, are appended as separate ellipses.
					for(int i=0 ; i<numOfPoints ; i++){
						ellipse= new Ellipse2D.Float(startP.x+firstPointGap+(i*pointGap), startP.y-(int)Math.floor(lineWidth/2)-pointEdgeLength/2, pointEdgeLength, pointEdgeLength);
						view.sharedPath.append(ellipse, false);
					}
					for(int i=0 ; i<numOfPoints ; i++){
						// This second row uses the fixed x of startPoint, 30, rather than a vertex
						// position; the bar into the target then starts at 30+3+3*7 = 54.
						ellipse= new Ellipse2D.Float(startPoint+firstPointGap+(i*pointGap), endP.y-(int)Math.floor(lineWidth/2)-pointEdgeLength/2, pointEdgeLength, pointEdgeLength);
						view.sharedPath.append(ellipse, false);
					}					
					pol.addPoint(startPoint+firstPointGap+(numOfPoints*pointGap),endP.y-offsetDown);
					pol.addPoint(endP.x,endP.y-offsetDown);
					pol.addPoint(endP.x,endP.y+offsetUp);
					pol.addPoint(startPoint+firstPointGap+(numOfPoints*pointGap),endP.y+offsetUp);
					
					view.sharedPath.append(pol, false);					
				}													
			}
			// The backward branch has already appended its own polygon, so only forward and level
			// edges append it here.
			if(forward || startP.y==endP.y){
				view.sharedPath.append(pol, false);
			}
			 // lineShape receives a copy of the path, and paint fills that copy rather than
			 // stroking it.
			 view.lineShape=(GeneralPath) view.sharedPath.clone();
			return view.sharedPath;
		}
		
		@Override
		public void paint(Graphics g) {
			
			Shape edgeShape = this.view.getShape();
			if (edgeShape != null) {				
				Graphics2D g2 = (Graphics2D) g;
				g2.setStroke(new BasicStroke(lineWidth, 0, 0));
				translateGraphics(g);
				g.setColor(getForeground());
				if(this.view.lineShape!=null){
					g2.fill(this.view.lineShape);

				}
				if (selected) {

				}
				// The label is skipped while this edge's cell is being edited in the graph.
				if (graph.get() != null
						&& ((JGraph) graph.get()).getEditingCell() != this.view
								.getCell() && label != null) {
					g2.setStroke(new BasicStroke(1));
					g.setFont(getFont());
					paintLabel(g, label, getForeground());
				}
			}
			
		}
		
		/**
		 * Draws the text centred on the point from getLabelPosition; background and border, when
		 * present, use the edge colour too.
		 */
		protected void paintLabel(Graphics g, String label, Color clr) {
			Point2D p = getLabelPosition(view);
			if (p != null && label != null && label.length()>0) {			
				int sw = metrics.stringWidth(label);
				int sh = metrics.getHeight();				
				Graphics2D g2 = (Graphics2D) g;		
				boolean applyTransform = isLabelTransform(label);			
				double angle = 0;
				g2.translate(p.getX(), p.getY());
				if (applyTransform) {
					angle = getLabelAngle(label);
					g2.rotate(angle);
				}
				if (isOpaque()) {
					g.setColor(clr);
					g.fillRect(-sw / 2 - 1, -sh / 2 - 1, sw + 2, sh + 2);
				}
				if (borderColor != null) {
					g.setColor(clr);
					g.drawRect(-sw / 2 - 1, -sh / 2 - 1, sw + 2, sh + 2);
				}
				g.setColor(clr);				
				int dx = -sw / 2;
				int dy = sh / 4;
				if (applyTransform) {
					if (borderColor == null && !isOpaque()) {
						dy = -metrics.getDescent();
					}
				}				
				g.drawString(label, dx, dy);
				// Rotation and translation are undone in reverse order, leaving the Graphics state
				// as it was before the label.
				if (applyTransform) {
					g2.rotate(-angle);
				}
				g2.translate(-p.getX(), -p.getY());
			}
		}
		
		/**
		 * Labels always stay horizontal: this returns false and the angle below is 0.
		 */
		private boolean isLabelTransform(String label2) {
			return false;
		}
		private double getLabelAngle(String label2) {
			return 0.0;
		}	
	}


}
