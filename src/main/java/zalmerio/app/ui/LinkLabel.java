package zalmerio.app.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * LinkLabel.java
 * 
 * Simple Link label class, support actions, like JButton. But in doesn't support
 * MouseEvent for showing clicked action
 * 
 * @see javax.swing.JButton
 */
public class LinkLabel extends JLabel implements MouseListener, MouseMotionListener {
	
	protected String link;
	
	// if true only text link is action aware
	protected boolean onlyTextLink = true;
	
	/**
	 * @see javax.swing.JLabel#JLabel(String, int)
	 */
	public LinkLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		init();
	}
	
	/**
	 * @see javax.swing.JLabel#JLabel(String)
	 */
	public LinkLabel(String text) {
		super(text);
		init();
	}

	/**
	 * Constructor
	 * 
	 * @param text
	 * @param link
	 */
	public LinkLabel(String text, String link) {
		super(text);
		setLink(link);
		init();
	}
	
	/**
	 * @see javax.swing.JLabel#JLabel()
	 */
	public LinkLabel() {
		init();
	}
	
	/**
	 * Gui initaliazation
	 */
	private void init() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setForeground(Color.blue);
		// Motion tracking is wired only if onlyTextLink is set at construction; turning it on
		// later with setOnlyTextLink gives no hand cursor updates over the text.
		if(onlyTextLink) addMouseMotionListener(this);
		addMouseListener(this);
	}

	/**
	 * @return link to be done
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Return true if only text link is action aware, othewise
	 * action is fired when all label is clicked, by default true
	 * 
	 * @return true is only text link
	 */
	public boolean isOnlyTextLink() {
		return onlyTextLink;
	}
	
	/**
	 * Sets weather action should be aware only of clicking text link
	 * 
	 * @param onlyTextLink action is aware only of text clicking if true
	 */
	public void setOnlyTextLink(boolean onlyTextLink) {
		this.onlyTextLink = onlyTextLink;
	}

	/**
	 * Empty mouse clicked, real action is performed in mouseReleased,
	 * @see #mouseReleased(MouseEvent)
	 * 
	 * @param e mouse event
	 */
	public void mouseClicked(MouseEvent e) {}
	
	/**
	 * Mouse enter areal, changes mouse cursor if necessary
	 * 
	 * @param e mouse event
	 * @see #mouseEntered0(MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
		mouseEntered0(e);
	}

	/**
	 * Mouse exit areal, changes mouse cursor if necessary
	 * 
	 * @param e mouse event
	 * @see #mouseExited0(MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
		mouseExited0(e);
	}

	/**
	 * Empty mouse pressed action, real action is performed in mouseReleased,
	 * @see #mouseReleased(MouseEvent)
	 * 
	 * @param e mouse event
	 */
	public void mousePressed(MouseEvent e) {}
	
	/**
	 * If mouse is released inside areal, fires action, otherwise empty action
	 * 
	 * @param e mouse event
	 */
	public void mouseReleased(MouseEvent e) {
		// Firing on release rather than click lets a press that is dragged off the text area
		// cancel the action.
		if(isMouseInRectangle(e))
			fireActionPerformed();
	}
	
	/**
	 * Empty mouse dragged action, real action is performed in mouseReleased,
	 * @see #mouseReleased(MouseEvent)
	 * 
	 * @param e mouse event
	 */
	public void mouseDragged(MouseEvent e) {}
	
	
	/**
	 * Change mouse icon to hand on entered label
	 * 
	 * @param e mouse entered event
	 */
	public void mouseEntered0(MouseEvent e) {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	
	/**
	 * Change mouse icon to default on exit from label
	 * 
	 * @param e mouse exited event
	 */
	public void mouseExited0(MouseEvent e) {
		setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Mouse moved
	 * 
	 * @param e mouse event
	 */
	public void mouseMoved(MouseEvent e) {
		// The cursor is toggled on every move so it shows a hand only over the text area, not the
		// whole label.
		if(isMouseInRectangle(e))
			mouseEntered0(e);
		else
			mouseExited0(e);
	}
	
	/**
	 * Return true if point of mouse is in area
	 * 
	 * @param e mousse event
	 * @return true if point of mouse is in area
	 */
	private boolean isMouseInRectangle(MouseEvent e) {
		Rectangle r = getInnerArea();
		return r.contains(e.getPoint());
	}
	
	/**
	 * If onlyTextLink action area is text link with icon
	 * otherwise all JLabel area
	 * 
	 * @return Rectangle action area
	 */
	private Rectangle getInnerArea() {
		// Starts from the label bounds minus border insets; with onlyTextLink false this whole
		// inner area is clickable.
		Rectangle r = SwingUtilities.calculateInnerArea(this, new Rectangle());
		if(onlyTextLink) {
			int width = 0, height = 0;
			String txt = getText();
			if(txt != null) {
				// Width and height stay 0 for null text, leaving only the icon, if any, as the hot
				// area.
				width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), getText());
				height = getFontMetrics(getFont()).getHeight();
			}
			Icon icon = getIcon();
			if(icon != null) {
				// The gap counts only when both text and icon are present, matching how JLabel
				// lays them out.
				if(txt != null) width += getIconTextGap();
				width += icon.getIconWidth();
				height = Math.max(height, icon.getIconHeight());
			}
			// Centering rounds each half separately; for an inner width of 101 and text width 40
			// the offset is 51 - 20 = 31.
			if(getHorizontalAlignment() == JLabel.CENTER)
				r.x += Math.round(r.width / 2f) - Math.round(width / 2f);
			else if(getHorizontalAlignment() == JLabel.RIGHT)
				// width without insets
				r.x += r.width - width;
			
			// LEFT and TOP alignment leave the origin at the inner area corner, so only CENTER and
			// RIGHT/BOTTOM shift it.
			if(getVerticalAlignment() == JLabel.CENTER)
				r.y += Math.round(r.height / 2f) - Math.round(height / 2f);
			else if(getVerticalAlignment() == JLabel.BOTTOM)
				// height without insets
				r.y += r.height - height;
			// The action area shrinks to the content size, so clicks in the label's padding do not
			// fire the link.
			r.width = width;
			r.height = height;
		}
		return r;
	}

	/**
	 * Add action listener
	 * 
	 * @param l action listener
	 */
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}
	
	/**
	 * Remove action listener
	 * 
	 * @param l action listener
	 */
	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}
		
	/**
	 * Fires action to all listeners
	 */
	protected void fireActionPerformed() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		ActionEvent e = null;
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			// The listener list stores class and instance pairs, hence the step of two and the i+1
			// lookup.
			if (listeners[i]==ActionListener.class) {
				if(e == null) {
					String actionCommand;
					actionCommand = getText();
					// One event is built lazily and shared by all listeners; its action command is
					// the label text, not the link.
					e = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,
												actionCommand,
												System.currentTimeMillis(),
												0);
				}
				((ActionListener)listeners[i+1]).actionPerformed(e);
			}
		}
	}
	
}
