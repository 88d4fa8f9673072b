/*
 * Gives the application one Swing look and builds components that follow it. A single shared
 * instance is created when the class loads, and its constructor installs the system look and feel.
 * It then overrides UIManager defaults for fonts, white backgrounds, scrollbar and combo-box
 * colours, and field borders, which components created afterwards pick up. The factory methods
 * build labels, fields, lists, combo boxes, link labels and buttons from the static fonts and
 * colours. Other helpers load icons by configuration key or path, convert colours to and from hex,
 * and block mouse input with a wait cursor on a window's glass pane.
 */
package zalmerio.app.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.RootPaneContainer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import zalmerio.app.ui.LinkLabel;
import zalmerio.config.Configuration;

public class ZalmerioUIManager {

  /**
   * These fonts are public and not final, so they can be reassigned. UIManager keeps the Font
   * objects that init stored, so a reassignment affects only later factory calls, not the
   * installed defaults.
   */
  public static Font defaultFont = new Font("Verdana", Font.PLAIN, 14);
  public static Font defaultBoldFont = new Font("Verdana", Font.BOLD, 14);
  public static Font linkFont = new Font("Verdana", Font.BOLD, 14);
  public static Font headerFont = new Font("Verdana", Font.BOLD, 16);
  
  public static Font mediumFont = new Font("Verdana", Font.PLAIN, 12);
  public static Font mediumBoldFont = new Font("Verdana", Font.BOLD, 12);
  public static Font smallFont = new Font("Verdana", Font.PLAIN, 10);
  public static Font smallBoldFont = new Font("Verdana", Font.BOLD, 10);
  
  /**
   * getColor returns null for text that is not valid hex, so a bad literal here would leave the
   * constant null rather than failing.
   */
  public static final Color BROWN_COLOR = getColor("#A52A2A");// Brown
  public static final Color BROWSER_COLOR = getColor("#BCCFFC");
  
  /**
   * Field initializers run before the constructor body, so this border already exists when the
   * constructor calls init and stores it for combo boxes, text fields and password fields.
   */
  public Border comboBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(getColor("#96AAD8"), 1),BorderFactory.createEmptyBorder(1,1,1,1));
    
  public void init() {
    try {
      
      // All the puts share this try, so an exception from setLookAndFeel skips every override
      // below and leaves the look and feel's own values.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
              
      UIManager.getDefaults();
      UIManager.put("Label.font", defaultFont);
      UIManager.put("Label.background", Color.WHITE);
      UIManager.put("Viewport.background", Color.WHITE);
      UIManager.put("Panel.background", Color.WHITE);
      UIManager.put("RadioButton.background", Color.WHITE);
      UIManager.put("RadioButton.font", defaultFont);
      UIManager.put("CheckBox.background", Color.WHITE);
      UIManager.put("CheckBox.font", defaultFont);
      UIManager.put("Button.background", Color.WHITE);
      UIManager.put("ScrollBar.thumb", BROWSER_COLOR);
      UIManager.put("ScrollBar.trackForeground", getColor("#EFEFE4"));//off white
      UIManager.put("ComboBox.buttonBackground", BROWSER_COLOR);
      UIManager.put("ComboBox.buttonShadow", Color.WHITE);    
      UIManager.put("ComboBox.border", comboBorder);
      UIManager.put("TextField.border", comboBorder);
      UIManager.put("PasswordField.border", comboBorder);
      UIManager.put("ScrollPane.background", Color.WHITE);
      UIManager.put("TextPane.background", Color.WHITE);
      UIManager.put("ToolBar.background", Color.WHITE);
      UIManager.put("OptionPane.background", Color.WHITE);
      UIManager.put("OptionPane.font", defaultBoldFont);
      UIManager.put("SplitPane.background", getColor("#FF9900"));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

// Singleton pattern   
  private static final ZalmerioUIManager current = new ZalmerioUIManager();
    
  /**
   * The constructor runs during static initialization of the singleton field. The static fonts and
   * colours are declared above that field, so they are already set when init stores them; declared
   * below it, init would store nulls.
   */
  private ZalmerioUIManager() {
    init();
  }
  
  public static ZalmerioUIManager getInstance() {
    return current;
  }  
  
  /**
   * Scales only when the lookup produced an icon. A missing key or a failed load returns null
   * unchanged.
   */
  public ImageIcon createImageIconByKey(String key, int width, int height) {
    ImageIcon icon = createImageIconByKey(key);
    if (icon != null) {
      icon = setIconSize(icon, width, height);
    }
    return icon;
  }
  
  public ImageIcon createImageIconByKey(String key) {
    // The key is looked up in the configured UI properties, and its value is treated as a file
    // path, not a classpath resource.
    String path = Configuration.getInstance().getUIData().getProperty(key);
    if (path != null) {
      return createImageIconFromFile(path);
    }
    return null;
  }
  
  /** Returns an ImageIcon, or null if the path was invalid. */
  public ImageIcon createImageIcon(String path) {
    // Class.getResource resolves a path without a leading slash relative to this class's package,
    // and returns null when nothing is found; the URL overload then reports and returns null.
    URL imgURL = ZalmerioUIManager.class.getResource(path);
    return createImageIcon(imgURL);
  }
  
  public ImageIcon createImageIconFromFile(String path) {
    try {
      // The path is appended directly, so it should start with a separator: "/img/a.gif" becomes
      // "defaultroot/img/a.gif", relative to the working directory. File.toURL does not check that
      // the file exists, so a missing file still yields an icon rather than null.
      return createImageIcon(new File("defaultroot"+path).toURL());
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public ImageIcon createImageIcon(URL imgURL) {
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    } 
    else {
      System.err.println("Couldn't find file: " + imgURL);
      return null;
    }
  }  
  
  public ImageIcon setIconSize(ImageIcon icon, int width, int height) {
    // getScaledInstance stretches to exactly width by height; passing -1 for one dimension keeps
    // the aspect ratio.
    return new ImageIcon(icon.getImage().getScaledInstance(width, height, java.awt.Image.SCALE_DEFAULT));
  }
  
  /**
   * A "#" is added when absent, so "96AAD8" and "#96AAD8" both decode to RGB 150, 170, 216. Text
   * that Color.decode rejects gives null. A null argument fails at startsWith before the try.
   */
  public static Color getColor(String colorHex) {
    if (!colorHex.startsWith("#")) {
      colorHex = "#" + colorHex; 
    }
    try {
      return Color.decode(colorHex);
    }
    catch (Exception e) {
      return null;
    }
  }
    
  /**
   * Returns six uppercase hex digits with no "#", dropping alpha. For example, Color(165, 42, 42)
   * gives "A5" + "2A" + "2A" = "A52A2A", which getColor reads back. A null colour gives "".
   */
  public static String getColorHex(Color c) {
    if (c != null) {
      int red = c.getRed();
      int green = c.getGreen();
      int blue = c.getBlue();
      return getHex(c.getRed()) + getHex(c.getGreen()) + getHex(c.getBlue());
    }
    return "";
  }
    
  private static String getHex(int i) {
    String str = Integer.toHexString(i);
    // Pads single-digit components so each takes two characters: 10 becomes "a", then "0a", then
    // "0A".
    if (str.length() ==  1) {
      str = "0" + str;
    }
    return str.toUpperCase();
  }
  
  public JLabel createHeaderLabel(String txt) {
    JLabel lbl = new JLabel(txt);
    lbl.setFont(headerFont);
    lbl.setForeground(BROWN_COLOR);
    return lbl;
  }
  
  public JLabel createLabelIcon(ImageIcon icon) {
    JLabel lbl = new JLabel(icon);
    lbl.setFont(defaultFont);
    return lbl;
  }
  
  public JLabel createLabel(String txt) {
    JLabel lbl = new JLabel(txt);
    lbl.setFont(defaultFont);
    return lbl;
  }
  
  public JLabel createDescriptionLabel(String txt) {
    JLabel lbl = new JLabel(txt);
    lbl.setFont(smallFont);
    return lbl;
  }
  
  public JLabel createNoteLabel(String txt) {
    JLabel lbl = new JLabel(txt);
    lbl.setFont(defaultBoldFont);
    lbl.setForeground(Color.RED);
    return lbl;
  }
  
  public JTextField createTextField(String txt, int numCol) {
    JTextField field = new JTextField(txt, numCol);
    field.setFont(defaultFont);
    return field;
  }
  
  public JPasswordField createPasswordField(String txt, int numCol) {
    JPasswordField field = new JPasswordField(txt, numCol);
    field.setFont(defaultFont);
    return field;
  }
  
  public JTextArea createTextArea(String txt, int numRow, int numCol) {
    JTextArea area = new JTextArea(txt, numRow, numCol);
    area.setFont(defaultFont);
    return area;
  }
  
  /**
   * No font or background is set here; radio buttons and check boxes take the font and white
   * background from the defaults installed by init.
   */
  public JRadioButton createRadioButton(String txt) {
    return new JRadioButton(txt);
  }    
  
  public JCheckBox createCheckBox(String txt) {
    return new JCheckBox(txt);
  }
  
  public JComboBox createComboBox(ComboBoxModel model) {
    JComboBox cb = new JComboBox(model);
    // deriveFont(10f) keeps Verdana plain but at size 10, smaller than the 14-point text fields.
    cb.setFont(defaultFont.deriveFont(10f));
    return cb;
  }
  
  public JComboBox createComboBox(Object[] items) {
    return createComboBox(new DefaultComboBoxModel(items));
  }
  
  public JList createList(final Object[] objects) {
    return createList(createListModel(objects));
  }
  
  /**
   * The model reads the captured array itself. Later changes to its elements show up, but no list
   * events are fired. A null array fails on the first getSize call.
   */
  public ListModel createListModel(final Object[] objects) {
    return new AbstractListModel() {
      public int getSize()  {
        return objects.length;
       }
       public Object getElementAt(int i) {
         return objects[i];
       }
    };
  }
    
  public JList createList(ListModel model) {
    JList list = new JList(model);
    list.setBorder(BorderFactory.createLineBorder(BROWSER_COLOR));
    list.setFont(mediumFont);
    return list;
  } 
    
  public LinkLabel createLinkLabel(String txt, ActionListener listener) {
    return createLinkLabel(txt, "", listener);
  }

  public LinkLabel createLinkLabel(String txt, String link, ActionListener listener) {
    return createLinkLabel(txt, link, null, listener);
  }
  
  /**
   * A null listener adds nothing, and a null link leaves the label's link as it was; the shorter
   * overloads pass "" as the link and null as the icon. A null icon clears any icon.
   */
  public LinkLabel createLinkLabel(String txt, String link, Icon icon, ActionListener listener) {
    LinkLabel linkLbl = new LinkLabel(txt);
    if (listener != null) {
      linkLbl.addActionListener(listener);
    }
    if (link != null) {
      linkLbl.setLink(link);
    }
    linkLbl.setIcon(icon);
    linkLbl.setFont(linkFont);
    return linkLbl;
  }
  
  public JButton createButton(String txt) {
    JButton but = new JButton(txt);
    but.setFont(mediumFont);
    but.setBackground(Color.WHITE);
    // From outside in, the border is a 1-pixel rounded black line, a 2-pixel rounded line in
    // BROWSER_COLOR, then 6 pixels of empty space left and right.
    Border outBorder = new LineBorder(Color.BLACK,1,true);
    Border lineBorder = new LineBorder(BROWSER_COLOR,2,true);
    but.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(outBorder, lineBorder), BorderFactory.createEmptyBorder(0,6,0,6)));
    return but;
  }

  /**
   * One shared listener lets stopWaitCursor remove exactly the instance that startWaitCursor
   * added, so each start should be paired with a stop on the same root.
   */
  private static final MouseAdapter mouseAdapter = new MouseAdapter() {
     // Consume all mouse events, which stops them from being passed
     // to the actual recipients (the components underneath this one).
  };
  
  /**
   * A null root is ignored, which covers a component whose getRootPane lookup found no window.
   */
  public void startWaitCursor(RootPaneContainer root) {
    if (root != null) {
// Set the wait cursor.
// Intercept mouse events, so the user can't interact with the
// main frame.
      root.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      root.getGlassPane().addMouseListener(mouseAdapter);
// Need to do this, or the glass pane won't appear.
      root.getGlassPane().setVisible(true);
    }
  }

  public void stopWaitCursor(RootPaneContainer root) {
    if (root != null) {
// Restore the default cursor.
// Stop intercepting mouse events.
      root.getGlassPane().setCursor(Cursor.getDefaultCursor());
      root.getGlassPane().removeMouseListener(mouseAdapter);
// Hide the wait pane, since it's no longer needed.
      root.getGlassPane().setVisible(false);
    }
  }
  
  /**
   * getTopLevelAncestor returns null for a component not yet in a window. The cast fails with
   * ClassCastException if the ancestor is not a RootPaneContainer.
   */
  public RootPaneContainer getRootPane(JComponent comp) {
    return (RootPaneContainer)comp.getTopLevelAncestor();
  }
  
  /**
   * The charset is not consulted; every charset maps to "Helvetica".
   */
  public String getCharsetFontName(String charset) {
    return "Helvetica";
  }
    
  /**
   * A null font falls back to defaultFont. With a charset, the result keeps style and size but
   * switches family: Verdana bold 14 with "UTF-8" becomes Helvetica bold 14. With a null charset,
   * the font is returned unchanged.
   */
  public Font getCharsetFont(String charset, Font origFont) {
    if (origFont == null) {
      origFont = ZalmerioUIManager.defaultFont;
    }
    if (charset != null) {
      return new Font(getCharsetFontName(charset), origFont.getStyle(), origFont.getSize());
    }
    return origFont;
  }
  
  /**
   * Prints, in sorted order, each look-and-feel default whose key contains "SplitPane", with its
   * value. It does not create the singleton, so init's overrides are not applied first.
   */
  public static void main(String[] args) {
    UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
    java.util.Set set = uiDefaults.keySet();
    String[] keys = (String[]) set.toArray(new String[set.size()]);
    java.util.Arrays.sort(keys);
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].indexOf("SplitPane") >= 0) {
        System.out.println(keys[i]+" = "+uiDefaults.get(keys[i]));
      }
    }
  }
}
