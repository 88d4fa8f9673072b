/*
 * Path entry widget made of a label, a text field holding a file path and a Browse button. The
 * button opens a JFileChooser starting at the typed path and writes the chosen file's absolute
 * path back into the field. The selection mode set by setFileSelectionMode is applied each time
 * the dialog opens. The static showFileChooser overloads all funnel into one that shows an open
 * dialog and returns the chosen File, or null if the user did not approve.
 */
package zalmerio.app.views.widgets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import zalmerio.app.common.ZalmerioUIManager;

public class ZalmerioFileChooser  extends JPanel{
	protected JTextField chooserFld;
	protected JButton chooserBtn;
	protected int fileSelectionMode = JFileChooser.FILES_ONLY;
	
	public ZalmerioFileChooser(){
		this("path");
	}
	
	/**
	 * 
	 * @param lblTxt if null or "", the text field gets no left inset
	 */
	public ZalmerioFileChooser(String lblTxt) {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		// With no label text, column 0 carries nothing visible, so the field gets no left gap.
		boolean isLblEmpty = lblTxt == null || lblTxt.length() == 0;
		
		JLabel chooserLbl = manager.createLabel(lblTxt);
		chooserFld = manager.createTextField("", 40);
		chooserBtn = manager.createButton("Browse...");

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
    
        setLayout(gb);
	
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;

        gb.setConstraints(chooserLbl, c);
        add(chooserLbl);
		
        c.gridx = 1;
        c.insets.left = isLblEmpty ? 0 : 5;
        gb.setConstraints(chooserFld, c);
        add(chooserFld);
		
        c.gridx = 2;
        // The button column takes all extra width, so the label and field keep their preferred
        // sizes at the left edge.
        c.weightx = 1;
		c.insets.left = 5;
        gb.setConstraints(chooserBtn, c);
        add(chooserBtn);
        
		chooserBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				openFileChooser();
			}
		});
	}
  
	public void setChooserTextColumn(int columns){
		chooserFld.setColumns(columns);
	}
	
	public void openFileChooser(){
		// Browsing starts from whatever path is in the field; only an approved choice replaces the
		// text, so cancelling leaves it unchanged.
		JFileChooser chooser = new JFileChooser(chooserFld.getText().trim());
		chooser.setFileSelectionMode(fileSelectionMode);
		int returnVal = chooser.showOpenDialog(ZalmerioFileChooser.this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			if (f != null)
				chooserFld.setText(f.getAbsolutePath());
		}
	}
  
	/**
	 * Listeners go on the Browse button, so they fire on button presses only, not on edits in the
	 * text field.
	 */
	public void addActionListener(ActionListener l){
		chooserBtn.addActionListener(l);
	}
	public void removeActionListener(ActionListener l){
		chooserBtn.removeActionListener(l);
	}
  
	/**
	 * JFileChooser compatibility method. Delegates to getFilePath()
	 * @return the file, or null if the path is empty
	 */
	public File getFile(){
		// Because the path is trimmed, a field holding only spaces also yields null.
		String filePath = getFilePath();
		if (filePath.length() > 0)
			return new File(filePath);
		else
			return null; 
	}

	public String getFilePath() {
		return chooserFld.getText().trim();
	}

	public void setBrowseVisible(boolean b){
		chooserBtn.setVisible(b);
	}

	public void setFileSelectionMode(int mode){
		fileSelectionMode = mode;
	}

	public void setFilePath(String path){
		chooserFld.setText(path);
	}

	/**
	 * JFileChooser compatibility method. Delegates to setFilePath()
	 */
	public void setFile(File f){
		// A null file is ignored, which leaves the previous path in the field.
		if (f != null)	
			setFilePath(f.getAbsolutePath());
	}


	public static File showFileChooser(JComponent parent, File selectedFile)	{
		return showFileChooser(parent, selectedFile, (FileFilter[]) null);
	}

	public static File showFileChooser(JComponent parent, File selectedFile, int fileSelectionMode){
		// Null filters skip the filter loop, so the chooser keeps its default filter.
		return showFileChooser(parent, selectedFile, null, fileSelectionMode);
	}
	
	public static File showFileChooser(JComponent parent, File selectedFile, FileFilter[] filters){
		return showFileChooser(parent, selectedFile, filters, JFileChooser.FILES_ONLY);
	}
	
	public static File showFileChooser(JComponent parent, File selectedFile, FileFilter[] filters, int fileSelectionMode) {
		JFileChooser chooser = createFileChooser(selectedFile, filters, fileSelectionMode);
		return showFileChooser(parent, chooser);
	}

	
	public static File showFileChooser(JComponent parent, JFileChooser chooser) {
		int returnVal = chooser.showOpenDialog(parent);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			// user chose file
			return chooser.getSelectedFile();
		}
		else
			return null;
	}

	public static JFileChooser createFileChooser(File selectedFile, FileFilter[] filters,
			int fileSelectionMode) {
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(selectedFile);
		chooser.setFileSelectionMode(fileSelectionMode);
		
		// setFileFilter makes each filter current in turn, so the last one in the array ends up
		// selected.
		if (filters != null)
			for(int i=0; i<filters.length; i++)
				chooser.setFileFilter(filters[i]);
		
		return chooser;
	}	
}
