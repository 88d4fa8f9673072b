/*
 * Hex color chooser panel built from a painted grid of color cells, two swatches and two hex
 * fields. Moving the mouse over the grid previews the color under the pointer in the 'actual'
 * pair, clicking stores it in the 'selected' pair, and pressing Enter in either field parses its
 * hex text into its own pair. getColor re-reads the selected field each time, so that text is the
 * chooser's value. showChooserColor wraps the panel in a modal dialog with ok and cancel links and
 * returns that value once the dialog closes.
 */
package zalmerio.app.views.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;

/**
 * A simple color chooser panel with a color table and hex input fields.
 */
public class ZalmerioColorChooser extends AbstractColorChooserPanel {

	/**
	 * Hover preview pair, written by setActualColor; the selected pair below holds the value
	 * getColor reports.
	 */
	protected JPanel actualColorPanel;
	protected JTextField actualColorFld;

	protected JPanel selectedColorPanel;
	protected JTextField selectedColorFld;

	public ZalmerioColorChooser() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		setLayout(new BorderLayout());

		final ColorPicker picker = new ColorPicker();
		picker.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				setSelectedColor(picker.getColorFor(p.x, p.y));
			}
		});

		picker.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				setActualColor(picker.getColorFor(p.x, p.y));
			}
		});

		JLabel lbl = manager.createLabel("Click to select:");

		JLabel selectedLbl = manager.createLabel("Selected color:");
		selectedColorFld = manager.createTextField("", 8);
		selectedColorPanel = new JPanel();
		selectedColorPanel.setPreferredSize(new Dimension(105, 25));
		selectedColorPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// If parsing yields null, setSelectedColor leaves the swatch and text as they are.
		selectedColorFld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectedColor(ZalmerioUIManager.getColor(selectedColorFld.getText().trim()));
			}
		});

		JLabel actualLbl = manager.createLabel("Actual color:");
		actualColorFld = manager.createTextField("", 8);
		actualColorPanel = new JPanel();
		actualColorPanel.setPreferredSize(new Dimension(105, 25));
		actualColorPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		actualColorFld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setActualColor(ZalmerioUIManager.getColor(actualColorFld.getText().trim()));
			}
		});

		// Two columns: rows 0 to 4 on the left hold the selected pair, the prompt and the grid;
		// rows 0 to 2 on the right hold the actual pair.
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		setLayout(gb);
		c.insets.left = 10;
		c.insets.top = 10;
		c.insets.right = 10;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;

		gb.setConstraints(selectedColorPanel, c);
		add(selectedColorPanel);

		c.gridy = 1;
		gb.setConstraints(selectedLbl, c);
		add(selectedLbl);

		c.gridy = 2;
		c.insets.top = 2;
		gb.setConstraints(selectedColorFld, c);
		add(selectedColorFld);

		c.gridy = 3;
		c.insets.top = 20;
		gb.setConstraints(lbl, c);
		add(lbl);

		c.gridy = 4;
		// The grid row absorbs extra height, which keeps the rows above packed at the top.
		c.weighty = 1;
		c.insets.top = 2;
		c.insets.bottom = 10;
		gb.setConstraints(picker, c);
		add(picker);

		c.gridy = 0;
		c.gridx = 1;
		c.insets.left = 20;
		c.insets.top = 10;
		c.insets.bottom = 0;
		c.weighty = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.NORTHWEST;

		gb.setConstraints(actualColorPanel, c);
		add(actualColorPanel);

		c.gridy++;
		gb.setConstraints(actualLbl, c);
		add(actualLbl);

		c.gridy++;
		c.insets.top = 2;
		gb.setConstraints(actualColorFld, c);
		add(actualColorFld);

	}

	public ZalmerioColorChooser(Color c) {
		this();
		// A null color is ignored, so the selected field then starts empty.
		setColor(c);
	}

	public void updateChooser() {
	}

	protected void buildChooser() {
	}

	public String getDisplayName() {
		return "Hex";
	}

	public Icon getSmallDisplayIcon() {
		return null;
	}

	public Icon getLargeDisplayIcon() {
		return null;
	}

	public void setColor(Color c) {
		setSelectedColor(c);
	}

	public Color getColor() {
		// Re-read the text field so that a hex color typed by the user
		// is picked up even if Enter was not pressed.
		Color c = ZalmerioUIManager.getColor(selectedColorFld.getText().trim());
		// Writing the color back normalises the field text and repaints the swatch; if parsing
		// yields null, nothing is updated and null is returned.
		setSelectedColor(c);
		return c;
	}

	public void setActualColor(Color c) {
		if (c != null) {
			actualColorPanel.setBackground(c);
			actualColorFld.setText(ZalmerioUIManager.getColorHex(c));
		}
	}

	public void setSelectedColor(Color c) {
		if (c != null) {
			selectedColorPanel.setBackground(c);
			selectedColorFld.setText(ZalmerioUIManager.getColorHex(c));
		}
	}

	/**
	 * With the defaults the table is 9 by 9 blocks of 3 by 3 sub-cells, each 4 pixels square,
	 * which gives 27 cells and 108 pixels each way.
	 */
	class ColorPicker extends JComponent {
		int cellSize = 4;
		int colorStep = 9;
		/**
		 * ceil(sqrt(9)) = 3 sub-cells per side give 9 blue levels; corrector = 255 / 8 = 31 by
		 * integer division, so levels run 0, 31, ..., 248.
		 */
		int substep = (int) Math.ceil(Math.sqrt(colorStep));
		int corrector = 255 / (colorStep - 1);

		public ColorPicker() {
			int w = cellSize * colorStep * substep;
			setPreferredSize(new Dimension(w, w));
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintColorTable(g);
		}

		protected void paintColorTable(Graphics g) {
			int x = 0, y = 0;
			Color c, origColor = g.getColor();

			for (int rowBlock = 0; rowBlock < colorStep; rowBlock++) {
				for (int rowSub = 0; rowSub < substep; rowSub++) {
					x = 0;
					for (int colBlock = 0; colBlock < colorStep; colBlock++) {
						for (int colSub = 0; colSub < substep; colSub++) {
							c = getColorFor(rowBlock, rowSub, colBlock, colSub);
							g.setColor(c);
							g.fillRect(x, y, cellSize, cellSize);
							x += cellSize;
						}
					}
					y += cellSize;
				}
			}
			g.setColor(origColor);
		}

		/**
		 * Example: pixel (50, 13) is cell column 12, row 3, so rowBlock 1, rowSub 0, colBlock 4,
		 * colSub 0. That gives red 31, green 124 and blue (2 + 0) * 31 = 62, because row block 1
		 * is mirrored.
		 */
		public Color getColorFor(int x, int y) {
			x = x / cellSize;
			y = y / cellSize;
			return getColorFor(y / substep, y % substep, x / substep, x % substep);
		}

		protected Color getColorFor(int rowBlock, int rowSub, int colBlock, int colSub) {
			int blue = 0, green = 0, red = 0;
			int nicel1 = 0, nicel3 = 0;

			// red follows the row block, green the column block
			red = Math.round(rowBlock * corrector);
			green = Math.round(colBlock * corrector);

			// inside odd blocks the sub-cell order is mirrored so that
			// neighbouring blocks blend into each other
			if ((rowBlock / 2) - Math.round(rowBlock / 2.0) != 0)
				nicel1 = substep - 1 - rowSub;
			else
				nicel1 = rowSub;

			// Halving minus rounded halving is -1 for odd blocks and 0 for even ones: block 3
			// gives 1 - 2, and block 4 gives 2 - 2.
			if ((colBlock / 2) - Math.round(colBlock / 2.0) != 0)
				nicel3 = substep - 1 - colSub;
			else
				nicel3 = colSub;

			// blue depends on both sub-cell positions:
			blue = Math.round((nicel1 + (nicel3 * substep)) * corrector);

			// Color(int, int, int) throws IllegalArgumentException above 255; inside the 108-pixel
			// table each channel peaks at 8 * 31 = 248.
			if (red > 255)
				red = 255;

			if (green > 255)
				green = 255;

			if (blue > 255)
				blue = 255;

			return new Color(red, green, blue);
		}
	}

	/**
	 * 
	 * @param parentComponent
	 * @param c
	 * @return selected color or reverted to c, if user pressed cancel
	 */
	public static Color showChooserColor(Component parentComponent, final Color c) {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        
        final ZalmerioColorChooser chooser = new ZalmerioColorChooser(c);
        
		JPanel pnl = new JPanel(new BorderLayout());
		LinkLabel okLbl = manager.createLinkLabel("ok", null);
		LinkLabel cancelLbl = manager.createLinkLabel("cancel", null);
		JPanel linksPanel = ViewsCreator.createLinksPanel(new LinkLabel[] { okLbl, cancelLbl });
		pnl.add(chooser, BorderLayout.CENTER);
		pnl.add(linksPanel, BorderLayout.SOUTH);

		// An empty options array removes the pane's default buttons, which leaves the two links.
		JOptionPane pane = new JOptionPane(pnl, JOptionPane.PLAIN_MESSAGE);
		pane.setOptions(new Object[] { });
		pane.setBackground(Color.WHITE);
		pane.setBorder(null);
		pane.setPreferredSize(new Dimension(300, 300));

		final JDialog dialog = pane.createDialog(parentComponent, "Color Chooser");
		// Cancel first writes the starting color back into the selected field; either link then
		// hides the dialog, which lets show() return.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == cancelLbl)
					chooser.setColor(c);
				dialog.setVisible(false);
			}
		};

		okLbl.addActionListener(l);
		cancelLbl.addActionListener(l);

		// The dialog from createDialog is modal, so show() blocks until it is hidden; closing the
		// window skips the restore and returns whatever the selected field then holds.
		dialog.show();
		return chooser.getColor();
	}

}
