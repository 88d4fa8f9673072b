/*
 * Builds the JGraph view for one vertex, choosing its icon and label from the type of the cell's
 * user object and drawing it through the inner LogicRenderer. The constructor looks up an image
 * path in UIPreferences, falls back to built-in image constants, loads and scales the image with
 * createImageIcon, and stores one renderer per view. getRenderer and getPerimeterPoint both
 * delegate to that renderer, so edges attach to the icon's outline rather than to the full cell
 * bounds. The renderer field stays null when the value is not a DefaultGraphCell or its user
 * object matches none of the branches.
 */
package zalmerio.logic.ui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

import zalmerio.config.Configuration;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.common.DummyParadigm;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.routine.status.RoutineDataStatusLogic;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;

public class LogicVertexView extends VertexView {

	/**
	 * Read from configuration each time a view is created; the default -1 leaves the font style
	 * alone, and a non-integer setting makes Integer.parseInt throw while the view is being
	 * constructed.
	 */
	public int DEFAULT_FONT_STYLE = Integer.parseInt(Configuration.getInstance().getUIData().getProperty("logic.jgraph.default.cell.font.style", "-1"));

	private static final long serialVersionUID = 1103740260476798893L;
	
	public static final int VERTEX_Y_ADDITION = 15;
	
	public static final String ROUTINE_RUNTIME_IMG_DIR = "logic/images/graph/runtime/routines/";
	
	public static final String ROUTIN_DUMMY_IMG = LogicVertexView.ROUTINE_RUNTIME_IMG_DIR + "routineDummy.gif";
	
	public static final String ROUTIN_DUMMY_ERROR_IMG = LogicVertexView.ROUTINE_RUNTIME_IMG_DIR + "routineDummyError.gif";
	
	public static final String ROUTIN_IMG = LogicVertexView.ROUTINE_RUNTIME_IMG_DIR + "routineRuntime.gif";
	public static final String ROUTIN_RUNTIME_ERROR_IMG = LogicVertexView.ROUTINE_RUNTIME_IMG_DIR + "routineRuntimeError.gif";
	
	public static final String ROUTIN_PRDGM_IMG = "logic/images/graph/routineParadigm.gif";
	
	
	public static final String TRANSACTION_IMG = "logic/images/graph/transactionRuntime.gif";
	public static final String TRANSACTION_PRDGM_IMG = "logic/images/graph/transactionParadigm.gif";
	
	
	public static final String SUB_TRANSACTION_RUNTIME_IMG_DIR = "logic/images/graph/runtime/transactions/";
	
	public static final String SUB_TRANSACTION_PRDGM_IMG = "logic/images/graph/subTransactionParadigm.gif";
	public static final String SUB_TRANSACTION_IMG = LogicVertexView.SUB_TRANSACTION_RUNTIME_IMG_DIR + "subTransactionRuntime.gif";
	public static final String SUB_TRANSACTION_RUNTIME_ERROR_IMG = LogicVertexView.SUB_TRANSACTION_RUNTIME_IMG_DIR + "subTransactionRuntimeError.gif";
	public static final String SUB_TRANSACTION_DUMMY_IMG = LogicVertexView.SUB_TRANSACTION_RUNTIME_IMG_DIR + "subTransactionDummy.gif";
	
	public static final String DUMMY_PRDGM_IMG = "logic/images/graph/dummyParadigm.gif";
	
	
	public static final String TRANSACTION_DETECTION_LOGS_IMG = "logic/images/detection/logs.gif";
	public static final String TRANSACTION_DETECTION_HOSTS_IMG = "logic/images/detection/hosts.gif";
	public static final String TRANSACTION_DETECTION_LOG_IMG = "logic/images/detection/log.gif";
	
	/**
	 * Token inside SEARCH_TRANSACTION_NODE_IMG that the constructor replaces with a search node
	 * colour to form a colour-specific image path.
	 */
	private static final String NODE_NAME_COLOR_PLACEHOLDER = "nodeNameColor";
	public static final String SEARCH_TRANSACTION_NODE_IMG = "logic/images/search/node" + LogicVertexView.NODE_NAME_COLOR_PLACEHOLDER + ".gif";
	
	
	public static final String OPEN_SUB_TRANSACTION_PRDGM_IMG = "logic/images/graph/openGroup.gif";
	public static final String CLOSE_SUB_TRANSACTION_PRDGM_IMG = "logic/images/graph/closeGroup.gif";
	

	/**
	 * Inner (non-static) class so installAttributes can read the enclosing view's
	 * DEFAULT_FONT_STYLE.
	 */
	public class LogicRenderer extends VertexRenderer {

		private static final long serialVersionUID = 972737621074279943L;

		/**
		 * Label and icon are fixed when the renderer is built; installAttributes only decides
		 * whether the label is shown.
		 */
		String text = null;
		ImageIcon icon;

		public LogicRenderer(ImageIcon icon, String txt) {
			text = txt;
			this.icon = icon;
		}

		@Override
		protected void installAttributes(CellView view) {
			// The superclass applies the cell's attributes first, so the settings below override
			// them.
			super.installAttributes(view);

			if (icon != null) {
				setIcon(icon);
				setIconTextGap(0);
			}

			// The same flag hides the label and skips the colour change, so a hidden name never
			// alters the foreground.
			boolean showNames = LogicGrapgConstants.isShowNames(view.getAllAttributes());
			if (showNames) {
				setText(text);
			} else {
				setText(null);
			}

			// Set the foreground according to the attributes.
			String nameColor = LogicGrapgConstants.getNameColor(view.getAllAttributes());
			if (showNames) {
				// Color.decode takes forms such as "#FF0000" or "0xFF0000"; a null or unparsable
				// colour throws, the exception is swallowed, and the foreground set by the
				// superclass stays.
				try {
					setForeground(Color.decode(nameColor));
				} catch (Exception e) {
				}
			}
			
			// Passing an int selects the deriveFont(int style) overload, so the setting is a style
			// (0 plain, 1 bold, 2 italic, 3 both), not a size.
			if (DEFAULT_FONT_STYLE >= 0) {
				setFont(getFont().deriveFont(DEFAULT_FONT_STYLE));
			}

			// Placing the text above the icon leaves the icon at the bottom of the cell, which is
			// the layout getPerimeterPoint assumes when it shrinks the bounds.
			this.setVerticalTextPosition(SwingConstants.TOP);

			// Remove Border
			this.setBorder(null);
		}

		@Override
		public Point2D getPerimeterPoint(VertexView view, Point2D source, Point2D p) {

			Rectangle2D bounds = view.getBounds();
			double x = bounds.getX();
			double y = bounds.getY();
			double width = bounds.getWidth();
			double height = bounds.getHeight();

			// Shrink the bounds to the icon, which sits centered at the bottom of the cell
			if (icon != null) {
				int imgWidth = icon.getIconWidth();
				int imgHeight = icon.getIconHeight();

				// Example: a 60x80 cell with a 32x32 icon gives wDiff 28 and hDiff 48, so x moves
				// right by 14, y moves down by 48, and the box becomes 32x32.
				double wDiff = width - imgWidth;
				double hDiff = height - imgHeight;

				x += wDiff / 2;
				y += hDiff;
				width -= wDiff;
				height -= hDiff;
			}

			double xCenter = x + width / 2;
			double yCenter = y + height / 2;
			double dx = p.getX() - xCenter; // Compute Angle
			double dy = p.getY() - yCenter;
			// atan2 returns an angle in (-pi, pi]; screen y grows downward, so negative angles
			// point above the centre.
			double alpha = Math.atan2(dy, dx);

			double xout = 0, yout = 0;
			double pi = Math.PI;
			double pi2 = Math.PI / 2.0;
			double beta = pi2 - alpha;
			// The angle from the centre to the bottom-right corner splits the four edges; a square
			// box gives pi/4.
			double diagonalAngle = Math.atan2(height, width);

			// Example: for a 32x32 box at the origin and p at (-100, 16), dy is 0 and alpha is pi,
			// so the left edge is chosen and the point is (0, 16).
			if (alpha < -pi + diagonalAngle || alpha > pi - diagonalAngle) { // Left edge
				xout = x;
				yout = yCenter - width * Math.tan(alpha) / 2;
			} else if (alpha < -diagonalAngle) { // Top Edge
				yout = y;
				// tan(beta) equals dx/dy, so on the top and bottom edges the offset from the
				// centre is half the height scaled by that ratio.
				xout = xCenter - height * Math.tan(beta) / 2;
			} else if (alpha < diagonalAngle) { // Right edge
				xout = x + width;
				yout = yCenter + width * Math.tan(alpha) / 2;
			} else { // Bottom Edge
				yout = y + height;
				xout = xCenter + height * Math.tan(beta) / 2;
			}
			// The point is created through the attribute map so its type matches the points JGraph
			// uses elsewhere.
			return view.getAttributes().createPoint(xout, yout);
		}
	}

	/**
	 * Path falls back to ZALMERIO_SITE_ROOT + image; a file under conf/ui/ with the same relative
	 * path overrides it. The image is always scaled to size, so size must have positive width and
	 * height.
	 */
	protected ImageIcon createImageIcon(String image, Dimension size) {
		String path = Configuration.ZALMERIO_SITE_ROOT + image;
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/" + image);
		if (file.exists()) {
			path = file.getAbsolutePath();
		}
		
		// ImageIcon waits for the scaled image to load, so getIconWidth and getIconHeight in
		// getPerimeterPoint report the scaled size.
		Image imgIcon = Toolkit.getDefaultToolkit().getImage(path);
		return new ImageIcon(imgIcon.getScaledInstance(size.width, size.height, Image.SCALE_DEFAULT));
	}

	/**
	 * Set only in the constructor; shared by getRenderer and getPerimeterPoint.
	 */
	VertexRenderer renderer = null;

	public CellViewRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Delegates so the edge end is computed against the icon-shrunken box rather than the whole
	 * cell.
	 */
	public Point2D getPerimeterPoint(Point2D source, Point2D p) {
		return renderer.getPerimeterPoint(this, source, p);
	}

	public LogicVertexView(Object value) {
		super(value);

		if (value instanceof DefaultGraphCell) {
			DefaultGraphCell cell = (DefaultGraphCell) value;
			// One size, taken from the cell's attributes, scales the image in whichever branch
			// matches.
			Dimension imageSize = LogicGrapgConstants.getImageSize(cell.getAttributes());
			Object userObject = ((DefaultGraphCell) value).getUserObject();

			// Each dummy type is tested before its general counterpart, so a dummy object that is
			// also an instance of the later type still gets the dummy image.
			if (userObject instanceof DummyParadigm) {

				DummyParadigm dummyParadigm = (DummyParadigm) userObject;
				String name = dummyParadigm.getName();
				dummyParadigm.getId();

				String image = LogicVertexView.DUMMY_PRDGM_IMG;
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);
			} else if (userObject instanceof DummyRoutine) {
				
				DummyRoutine dummyRoutine = (DummyRoutine) userObject;
				String name = dummyRoutine.getRoutineParadigm().getName();
				dummyRoutine.getRoutineParadigm().getId();
				
				// Paradigms of logic type 1 count as optional and use the plain dummy image; all
				// others use the error variant, each with its own preference key.
				boolean isOptional = dummyRoutine.getRoutineParadigm().isLogicFromType(1L);
				
				String image = isOptional ? 
						UIPreferences.getInstance().getPropertyForRoutineAsString(dummyRoutine.getRoutineParadigm(), "Images", "dummyRoutine") :
								UIPreferences.getInstance().getPropertyForRoutineAsString(dummyRoutine.getRoutineParadigm(), "Images", "dummyRoutineError");
				
				// A null or blank preference falls back to the built-in image for the same case.
				if (image == null || image.trim().equals("")) {
					image = isOptional ? LogicVertexView.ROUTIN_DUMMY_IMG : LogicVertexView.ROUTIN_DUMMY_ERROR_IMG;
				}
				
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);

			} else if (userObject instanceof Routine) {

				Routine routine = (Routine) userObject;
				String name = routine.getRoutineParadigm().getName();

				String image = UIPreferences.getInstance().getPropertyForRoutineAsString(routine.getRoutineParadigm(), "Images", "routineRuntime");

				// When the status of type "5" is the error status, the error image replaces
				// whatever the preference gave, because it is assigned after the lookup.
				RoutineStatus status = routine.getStatusByType("5");
				
				if (status != null && status.getStatus() == RoutineDataStatusLogic.ERROR_DATA_STATUS.getStatus()) {
					image = LogicVertexView.ROUTIN_RUNTIME_ERROR_IMG;
				}
				
				if (image == null || image.trim().equals("")) {
					image = LogicVertexView.ROUTIN_IMG;
				}

				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);

			} else if (userObject instanceof RoutineParadigm) {
				RoutineParadigm routineParadigm = (RoutineParadigm) userObject;
				String image = UIPreferences.getInstance().getPropertyForRoutineAsString(routineParadigm, "Images", "routineParadigm");
				
				// The paradigm's UI object must be a UIProperties instance; when it is null, only
				// the preference image and the default apply.
				UIProperties uiProperties = (UIProperties) routineParadigm.getUIObject();
				if (uiProperties != null) {
					UIProperty uiProperty = uiProperties.getProperty("detection", "nodeType");
					
					if (uiProperty != null) {
						String nodeTypeStr = uiProperty.getValue();
						
						if (nodeTypeStr != null) {
							// Detection node types 0, 1 and 2 select the logs, hosts and
							// single-log images; other numbers keep the preference image, and a
							// non-numeric value throws NumberFormatException out of the
							// constructor.
							int nodeType = Integer.parseInt(nodeTypeStr);
							
							if (nodeType == 0) {
								image = LogicVertexView.TRANSACTION_DETECTION_LOGS_IMG;
							} else if (nodeType == 1) {
								image = LogicVertexView.TRANSACTION_DETECTION_HOSTS_IMG;
							} else if (nodeType == 2) {
								image = LogicVertexView.TRANSACTION_DETECTION_LOG_IMG;
							}
						}
					}
					
					// The search property is checked after detection, so a search image set here
					// wins over a detection image.
					uiProperty = uiProperties.getProperty("search", "nodeType");
					
					if (uiProperty != null) {
						String nodeTypeStr = uiProperty.getValue();
						
						if (nodeTypeStr != null) {
							
							// A value that does not parse stays -1 and matches no case, leaving
							// the image unchanged.
							int nodeType = -1;
							try {
								nodeType = Integer.parseInt(nodeTypeStr);
							} catch (Exception e) {
							}
							
							if (nodeType == 0) {
								uiProperty = uiProperties.getProperty("search", "nodeNameColor");
								if (uiProperty != null) {
									String nodeNameColor = uiProperty.getValue();
									
									if (nodeNameColor != null && nodeNameColor.length() > 0 && !nodeNameColor.equals(SearchViewHelper.EMPTY_TRANSACTION_NODE_COLOR)) {
										// Example: a colour value "Red" would give
										// "logic/images/search/nodeRed.gif"; the empty-node colour
										// and empty strings keep the earlier image.
										image = ZalmerioUtil.replaceAll(LogicVertexView.SEARCH_TRANSACTION_NODE_IMG, LogicVertexView.NODE_NAME_COLOR_PLACEHOLDER, nodeNameColor);
									}
								}
							}
						}
					}
				}
					
				if (image == null || image.trim().equals("")) {
					image = LogicVertexView.ROUTIN_PRDGM_IMG;
				}
				
				// Only this branch takes the label from the object itself rather than from an
				// owning paradigm.
				renderer = new LogicRenderer(createImageIcon(image, imageSize), routineParadigm.getName());
			} else if (userObject instanceof DummyTransaction) {
				// The dummy transaction is handled through the Transaction type to reach its
				// paradigm's name and preferences.
				Transaction transaction = (Transaction) userObject;
				String name = transaction.getTransactionParadigm().getName();
				String image = UIPreferences.getInstance().getPropertyForTransactionAsString(transaction.getTransactionParadigm(), "Images", "dummySubTransaction");
				
				if(image == null || image.trim().equals("")) {
					image = LogicVertexView.SUB_TRANSACTION_DUMMY_IMG;
				}
				
				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);
				
			} else if (userObject instanceof Transaction) {
				Transaction transaction = (Transaction) userObject;
				String name = transaction.getTransactionParadigm().getName();

				String image = UIPreferences.getInstance().getPropertyForTransactionAsString(transaction.getTransactionParadigm(), "Images", "subTransactionRuntime");
				
				if (image == null || image.trim().equals("")) {
					image = LogicVertexView.SUB_TRANSACTION_IMG;
				}

				renderer = new LogicRenderer(createImageIcon(image, imageSize), name);

			} else if (userObject instanceof TransactionParadigm) {
				TransactionParadigm transactionParadigm = ((TransactionParadigm) userObject);
				String image = null;
				
				// Type 0 falls back to the transaction paradigm image when no preference is set.
				if (transactionParadigm.getTransactionType() == 0) {
					image = UIPreferences.getInstance().getPropertyForTransactionAsString(transactionParadigm, "Images", "transactionParadigm");
					if(image == null || image.trim().equals("")) {
						image = LogicVertexView.TRANSACTION_PRDGM_IMG;
					}
				} else {
					// Every non-zero transaction type is treated as a sub-transaction paradigm,
					// with its own preference key and default image.
					image = UIPreferences.getInstance().getPropertyForTransactionAsString(transactionParadigm, "Images", "subTransactionParadigm");
					if(image == null || image.trim().equals("")) {
						image = LogicVertexView.SUB_TRANSACTION_PRDGM_IMG;
					}
				}

				renderer = new LogicRenderer(createImageIcon(image, imageSize), transactionParadigm.getName());
			}
		}
	}
}
