package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierChkOverwrite;
import ZalteTra.util.ParamReader;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * This subclass of {@link JPanel} contains:
 * <ul>
 * <li> a label
 * <li> a text field
 * <li> a filechooser
 * </ul>
 * 
 *
 */
public class PathSelectionPane extends JPanel  {
	/**
	 * Indicates whether the text field opens the chooser for files (true) or directories (false).
	 */
	private static final long serialVersionUID = 1L;
	private final int dirFieldWidth = 30;

	// Contains initial: true = choose path, false = choose filename
	private boolean getPath = true;

	// if true, file selection, else directories
	private boolean fileSel = false; 

	private Parameters params;
	private JTextField pathField;
	/**
	 * panel with the text field for the explicit pattern to be looked for in the names
	 */
	private JPanel pattInPanel;
	private JPanel pattExPanel;
	
	private String titleStr;
	private JLabel title;

	private Key key;
	private String pattern;
	private String exPatt;

	private Map<String, JTextField> patternMap = new HashMap<>();

	/**
	 * Constructor with the default pattern label and no external pattern
	 * 
	 * @param params   GUI data structure {@link Parameters}
	 * @param titleStr label to be shown
	 * @param key      key tag
	 * @param pathTipText hint in case of mouseover
	 * @param fileSel  if true, file selection, else directories
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pathTipText, boolean fileSel) {
		this(  params,  titleStr,  key, "Pattern",  pathTipText,  fileSel, "");
	}
	
	
	/**
	 * Constructor having a mandatory pattern and no external pattern
	 * 
	 * @param params   GUI data structure {@link Parameters}
	 * @param titleStr label to be shown
	 * @param key      key tag
	 * @param pathTipText hint in case of mouseover
	 * @param fileSel  if true, file selection, else directories
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTipText, boolean fileSel) {
		this(  params,  titleStr,  key, pattern, pathTipText,  fileSel, "");
	}

	/**
	 * Only adds Tiff, JPEG and PNG filters to the list; click selects the accept-all filter
	 * afterwards, so these filters only narrow the view when picked by hand.
	 */
	private void setImageFileFilter(JFileChooser chooser) {
		FileFilter filter;
		filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
		chooser.addChoosableFileFilter(filter);	
		filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("PNG file", "png");
		chooser.addChoosableFileFilter(filter);
	}
	
	/**
	 * Builds one label plus text field row, registers the field in patternMap under the label text
	 * and adds the row to this pane. Two rows with the same label text share one map entry, and
	 * the later field replaces the earlier one.
	 */
	private JPanel patternFieldSetup(String pattern, Key key) {
		JPanel panel = new JPanel();
		panel.setBorder(new CompoundBorder());
		panel.setLayout(new MigLayout("ins 0", "", ""));
		JLabel pattInLabel = new JLabel(pattern);
		panel.add(pattInLabel, "");
		JTextField field = new JTextField();
		patternMap.put(pattern, field);
		// The field starts from the stored pattern of the key passed in, which is not always the
		// pane's own key.
		field.setText(Parameters.getPattern(key));
		field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
		panel.add(field, "growx, span, push, wrap");
		add(panel, "wrap, span, push, growx");
		return panel;
	}
	/**
	 * 
	 * @param params   GUI data structure {@link Parameters}
	 * @param titleStr label to be shown
	 * @param key      key tag
	 * @param pattern  standard pattern displayed in a second row of the dialog
	 * @param pathTipText hint in case of mouseover
	 * @param fileSel  if true, file selection, else directories
	 * @param exPatt   external pattern, empty if not shown
	 * 
	 * @see #pathListener
	 * @see #fileListener
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTipText, boolean fileSel, String exPatt) {
		this.params = params;
		this.titleStr = titleStr;
		this.key = key;
		this.fileSel = fileSel; 
		this.pattern = pattern;
		this.exPatt = exPatt;
		
		// Only these two titles switch getPath off; every other title leaves it true.
		if(titleStr == StrDefs.CLASSIFIER_WRITE || 
				titleStr == StrDefs.CLASSIFIER_READ) {
			getPath = false;
		}
		setLayout(new MigLayout("ins 0", "[][grow, fill]"));

		pathField = new JTextField(dirFieldWidth);
		pathField.setToolTipText(pathTipText);
		// Apply a mouse listener to the text field
		if (fileSel)
			pathField.addMouseListener(fileListener);
		else
			pathField.addMouseListener(pathListener);
		pathField.setText(Parameters.getPath(key));
		title = new JLabel(titleStr);

		add(title, "growx, span 2, push, wrap");
		add(pathField, "span 2, growx, push, wrap");

		// Pattern rows exist only for directory panes, so file panes have nothing in patternMap.
		if(!fileSel) {
			if(pattern != "" && pattern != null) {
				pattInPanel = patternFieldSetup(pattern, key);
				textFocusSetup(patternMap.get(pattern), pattInListener);
			}
			// The external row always edits the GT_DIR pattern, whatever key this pane holds.
			if(exPatt != "") {
				pattExPanel = patternFieldSetup(exPatt, Key.GT_DIR);
				textFocusSetup(patternMap.get(exPatt), pattExListener);
			}			
		}
	};

	/**
	 * Precondition: a pattern row exists. On a file pane, or one built without a pattern,
	 * patternMap.get(pattern) returns null and setText throws.
	 */
	public void setKey(Key key) {
		this.key = key;
		pathField.setText(Parameters.getPath(key));
		String t1 = Parameters.getPattern(key);
		patternMap.get(pattern).setText(t1);
		// If GT in a path separate from input
		if(! Parameters.useSingleDir)  {
			if (pattExPanel != null) {
				// With separate directories the external row is hidden for IN_TRAINING and shown
				// for every other key.
				boolean visibility = key != Key.IN_TRAINING;
				pattExPanel.setVisible(visibility);			
			}
		} else if (pattExPanel != null) {
			// With a single directory the external row keeps its visibility and only its text is
			// refreshed.
			String t2 = Parameters.getPattern(Key.GT_DIR);
			patternMap.get(exPatt).setText(t2);
		}
	}
	
	public void setTitle(String titleStr) {
		title.setText(titleStr);
		this.titleStr = titleStr;
	}

	public void setPath(Key key) {
		pathField.setText(Parameters.getPath(key));
	}
	
	/**
	 * The key argument is not read; the main pattern field always gets the GT_DIR pattern.
	 */
	public void setGTPattern(Key key) {
		// Show the GT pattern in the pattern field
		patternMap.get(pattern).setText(Parameters.getPattern(Key.GT_DIR));
	}
			
	// Listeners
	
	public FocusAdapter pattInListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			// Runs only on focus loss, so text that never loses focus is not stored. The pane's
			// key is read at event time, so after setKey an edit goes to the new key.
			JTextField src = (JTextField)e.getSource();
			String text = src.getText();
			Parameters.setPattern(key, text);
		}
	};

	public FocusAdapter pattExListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			JTextField src = (JTextField)e.getSource();
			String text = src.getText();
			Parameters.setPattern(Key.GT_DIR, text);
		}
	};
		public MouseInputAdapter pathListener = new MouseInputAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			click(e, true);
		}
	};

	public MouseInputAdapter fileListener = new MouseInputAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			click(e, false);
		}
	};
	
	
	/**
	 * This getPath parameter hides the field of the same name; the value set in the constructor is
	 * not read here.
	 */
	private void click(MouseEvent e, boolean getPath) {
		boolean cancelled = false;

		// SET LOOK AND FEEL
		try {
			// The look and feel change applies to the whole application. On failure it is only
			// printed, and the chooser opens with the current one.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}

		// Create a file/dir chooser
		JFileChooser chooser = new JFileChooser();
		// If the text is not an existing directory its parent is used. For empty text or a bare
		// name the parent is null, and JFileChooser then opens its default directory.
		File pfile = new File(pathField.getText());
		if (pfile.exists() && pfile.isDirectory())
			chooser.setCurrentDirectory(pfile);
		else
			chooser.setCurrentDirectory(pfile.getParentFile());
		chooser.setDialogTitle(titleStr);
		setImageFileFilter(chooser);
		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		if (getPath) {
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else {
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		// Show a save or open dialog until a path is chosen or cancelled
		JTextField src = (JTextField) e.getSource();
		String path = "";
		// checkFile can return an empty string, which shows the dialog again. Only Cancel leaves
		// the loop without a path.
		while (path.isEmpty() && !cancelled) {
			int chooserOutput;
			// A save dialog is used only when overwrite checking is on and this pane selects
			// files.
			if (Parameters.classifierOwriteCheck && fileSel)
				chooserOutput = chooser.showSaveDialog(chooser);
				else chooserOutput = chooser.showOpenDialog(chooser);

			if (chooserOutput == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				if (getPath) {
					// In path mode a chosen file is reduced to its directory.
					if (file.isFile()) {
						path = file.getParent().toString();
					} else
						path = file.toString();
				} else {
					path = ClassifierChkOverwrite.checkFile(file);					
				}
				if (!path.isEmpty()) {
					// Read before the field is overwritten, so CLASSIFIER_NAME can keep the
					// previous name under OLD_CLASSIFIER_NAME.
					String oldPath = src.getText();
					src.setText(path);
					Parameters.setPath(key, path);
					// Also becomes the start directory for later ImageJ open dialogs.
					OpenDialog.setDefaultDirectory(path);
					switch (key) {
					case IN_EVAL:
						ParamReader.readParams(key);
						break;
					case CLASSIFIER_NAME:
						Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
						break;
					default:
						break;
					}
					// Case on single directory 
					if(Parameters.useSingleDir) {
						switch(key) {
						case IN_TRAINING:
						case IN_EVAL:
							Parameters.setPath(Key.GT_DIR, path);
							break;
						case OUTPUT_A:
							Parameters.setPath(Key.VALIDATION, path);
						default:
						}
					}
				}
			} else if (chooserOutput == JFileChooser.CANCEL_OPTION) {
				cancelled = true;
			}
		}
	}

	/**
	 * Listens on any field to update the parameters field
	 * 
	 * @param obj object to set the listener to
	 * @param listener focus listener to add
	 */
	private void textFocusSetup(JTextField obj, FocusListener listener) {
		obj.addFocusListener(listener);
	}
}
