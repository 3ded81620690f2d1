/*
 * Builds the settings window for choosing between training, evaluation and analysis runs, and
 * starts the chosen run. Every choice is written at once into static fields and storage of
 * Parameters, which the processors read later, so the dialog keeps almost no state of its own. The
 * radio-button listeners set the shared mode field, reload the stored parameters for that mode,
 * retitle the path panes and switch the card panel. The start button then sends control through
 * startComputation to a Processor (training, after a confirmation dialog) or to an AVProcessor
 * (analysis and evaluation). The constructor must read the parameters before it builds the panes,
 * and it attaches the mode listeners before it clicks the default mode's button.
 */
package gui;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierChkOverwrite;
import ZalteTra.util.ParamReader;

import gui.components.DoubleSpinner;
import gui.components.PathSelectionPane;
import gui.components.RadioButtons;
import gui.components.SpinnerPane;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import inputprocessor.AVProcessor;
import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * The window that is actually shown is a separate JDialog built in the constructor. This object is
 * the start button's ActionListener and holds the fields that the anonymous listeners share.
 */
public class DialogTraining extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	
	private Parameters params;
	private JTextField patternLab = new JTextField();
	
	private IsletPlus img;
	private ImagePlus gt, segmented;
	/**
	 * A new Processor is created each time training starts. The buttons of the confirmation dialog
	 * use whichever instance is current when they are clicked.
	 */
	private Processor processor;
	private RadioButtons startinfo;
	/**
	 * Starts as ANALYSIS to match the preselected btnAnalysis and the "Analyze" caption. The mode
	 * listeners rewrite it, and startComputation and the confirmation dialog read it.
	 */
	private RunningMode mode = RunningMode.ANALYSIS;
	private JButton startBtn = new JButton("Analyze");
	private JButton saveBtn = new JButton("Save");
	private JButton loadBtn = new JButton("Load");
	private JButton infoBtn = new JButton("About");
	private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING);
	private JRadioButton btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);	
	private JRadioButton btnValidation = new JRadioButton(StrDefs.EVALUATION);
	
	private PathSelectionPane fileDirSel;
	private PathSelectionPane labelDirSel;
	private PathSelectionPane resultDirSel;
	/**
	 * labelDirSel and labelDirSelV are only built when Parameters.useSingleDir is false. Otherwise
	 * labelDirSel is set to null, labelDirSelV keeps its default null, and the listeners check for
	 * null before using them.
	 */
	private PathSelectionPane labelDirSelV;
	private PathSelectionPane resultDirSelV;
	
	/**
	 * Holds the pixel-size and islet-size spinners. It is visible only in analysis mode.
	 */
	private JPanel spinners;
	
	/**
	 * Brings the current ImageJ image to the front if there is one. Otherwise it uses the old
	 * title stored for the training input. If there is no current image and that title is empty,
	 * it does nothing.
	 */
	private void windowToFront(Parameters params) {
		final String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
		ImagePlus cur = WindowManager.getCurrentImage();
		if (cur != null) {
			String t = cur.getTitle();
			WindowManager.toFront((Frame)WindowManager.getWindow(t));
		}
		else if (!oldTitle.isEmpty()) {
			WindowManager.toFront((Frame)WindowManager.getWindow(oldTitle));
		}
	}

	/**
	 * The confirmation dialog is non-modal, so this method returns as soon as the dialog is shown,
	 * and the start button stays disabled until a choice is made. Training starts only if the mode
	 * is still TRAINING when "use data" is clicked.
	 */
	private void startTraining() {
		JDialog dialog = new JDialog((Frame)null, "Confirm data", false);
		
		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());
		
		JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
		cp.add(l, BorderLayout.NORTH);
		
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());
		
		JButton useData = new JButton(StrDefs.USE_DATA);
		useData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disposing first removes the confirmation window before the background worker is
				// started with execute().
				dialog.dispose();
				
				if (mode == RunningMode.TRAINING) {
					Processor.TrainingWorker trainingWorker = processor.new TrainingWorker(startBtn);
					trainingWorker.execute();
				}
			}
		});
		p.add(useData);
		
		JButton no = new JButton(StrDefs.CANCEL_SEL);
		no.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel must put the button back into its "Train" state because startComputation
				// disabled it before showing this dialog.
				startBtnEnable("Train");
				processor.cancel();
				dialog.dispose();
			}
		});
		p.add(no);
		cp.add(p, BorderLayout.SOUTH);
		// closing the window cancels as the Cancel button does
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				no.doClick();
			}
		});
		
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.toFront();
	}
	
	/**
	 * Looks only at the current CLASSIFIER_NAME path. OLD_CLASSIFIER_NAME is not considered here.
	 */
	private boolean classFileExist() {
		return new File(Parameters.getPath(Key.CLASSIFIER_NAME)).exists();
	}
	
	/**
	 * Works in two steps. An existing, not yet confirmed classifier file is handed to
	 * ClassifierChkOverwrite. A missing file is marked as confirmed at once. The second step
	 * rejects a GT folder that equals the training folder when the GT pattern is empty, and then
	 * resets the confirmation. startComputation reads Parameters.classifierConfirmed rather than
	 * the return value, so both are kept in step.
	 */
	private boolean confirmClassifier() {
		boolean result = true;

		if (classFileExist() && !Parameters.classifierConfirmed) {
			final File f = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
			ClassifierChkOverwrite.checkFile(f);
		} else {
			Parameters.classifierConfirmed = true;
		}
		
		// Example: training input "/data/t", GT dir "/data/t" and GT pattern "" show the error, so
		// training does not start. The same folders with GT pattern "gt" pass.
		if (Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)) &&
				Parameters.getPattern(Key.GT_DIR).equals("")) {
			
			IJ.error(StrDefs.SAME_DIR_ERROR);
			Parameters.classifierConfirmed = false;
			result = false;
		}
		
		return result;
	}

	private void runValidation() {
		AVProcessor vp = new AVProcessor(startBtn);
		vp.run();
	}
	
	private void runAnalysis() {
		AVProcessor ap = new AVProcessor(RunningMode.ANALYSIS, startBtn);
		ap.run();
	}
		
	/**
	 * Each run disables the button with a progress caption. Every path that stops before a worker
	 * runs must call startBtnEnable to restore it.
	 */
	private void startBtnDisable(String text) {
		startBtn.setText(text);
		startBtn.setEnabled(false);
	}
	
	private void startBtnEnable(String text) {
		startBtn.setEnabled(true);
		startBtn.setText(text);
	}
	
	/**
	 * Closes all ImageJ windows before any mode starts, so images left over from earlier runs are
	 * not reused.
	 */
	private void startComputation() {
		WindowManager.closeAllWindows();
		
		switch (mode) {
		case TRAINING:
				// In single-folder mode the labels are taken from the training input folder. This
				// makes the same-folder check in confirmClassifier depend only on the GT pattern.
				if (Parameters.useSingleDir)
					Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
				
				confirmClassifier();
				
				// Uses the static flag, so a classifier not yet confirmed leaves the button
				// unchanged and skips training.
				if (Parameters.classifierConfirmed) {
					startBtnDisable("Training..");
					windowToFront(params);

					processor = new Processor(mode);
					// If the ground truth and images cannot be prepared, the confirmation dialog
					// is skipped and the button is restored.
					boolean gtPrepared = processor.getGTandImg();
					if (gtPrepared)
						startTraining();
					else {
						startBtnEnable("Train");
						return;
					}
				}
			
			break;
			
		case ANALYSIS:
				startBtnDisable("Analyzing..");
				runAnalysis();
			break;
		case VALIDATION:
			// Evaluation applies the same single-folder rule, but with the evaluation input
			// folder.
			if (Parameters.useSingleDir)
				Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_EVAL));
			
				startBtnDisable("Validating..");
				runValidation();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only startBtn registers this object as its listener. The other buttons use their own
		// anonymous listeners.
		if (e.getSource()==startBtn) { // RUN button pressed
			startComputation();
		}
	}
	
	/**
	 * Prefers the current classifier name over the old one. For example, if only the old file
	 * exists, the pane is pointed at OLD_CLASSIFIER_NAME. If neither exists, an error is shown and
	 * the pane is left unchanged.
	 */
	private void testExistClassifier(PathSelectionPane pane) {
		final File newClasf = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
		final File oldClasf = new File(Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
		if (!newClasf.exists() && !oldClasf.exists())
			IJ.error("You have to select an existing classifier!");
		else
			pane.setPath(newClasf.exists() ? Key.CLASSIFIER_NAME : Key.OLD_CLASSIFIER_NAME);
	}
	
	/**
	 * Builds a labelled spinner with range 0 to lim and step inc. Every change is stored with
	 * Parameters.setDouble.
	 */
	private JPanel spinnerPane(String prompt, double init, double lim, double inc, final Key key, String units) {
		JPanel pane = new JPanel(new MigLayout("ins 0"));
		JLabel label = new JLabel(prompt);
		pane.add(label);
		final DoubleSpinner spinner = new DoubleSpinner(init, 0.0, lim, inc);
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Pixel size and islet size are also copied, as floats, into the fields that other
				// code reads directly.
				final double val = spinner.get();
				switch (key) { 
				case PIXSIZE:
					Parameters.dXpixNorm = (float)val;
					break;
				case THRDIAM:
					Parameters.thrDiam = (float)val;
					break;
				default: break;
				}
				Parameters.setDouble(key, val);
			}
		});
		JSpinner.NumberEditor numEditor = (JSpinner.NumberEditor)spinner.getEditor();
		final JTextField editor = numEditor.getTextField();
		editor.addFocusListener(new FocusListener() {
			@Override public void focusGained(FocusEvent e) {}
			@Override
			public void focusLost(FocusEvent e) {
				// Committing the typed text on focus loss stores edits that were never confirmed
				// with Enter. Text that is not a number makes parseDouble throw
				// NumberFormatException here.
				final String str = editor.getText().trim();
				final double val = Double.parseDouble(str);
				spinner.set(val);
			}
		});
		
		pane.add(spinner);
		pane.add(new JLabel(units), "wrap 1");
		return pane;
	}
	
	/**
	 * The flag is written only when a button is clicked. Preselecting Color does not itself set
	 * Parameters.useClassifier.
	 */
	private JPanel classifierSwitcher() {
		JPanel pane = new JPanel();
		pane.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		pane.setLayout(new MigLayout("wrap 1, fillx"));
		pane.add(new JLabel("Input images"), "center");
		
		ButtonGroup classSwRadio = new ButtonGroup();
		
		JRadioButton btnColor = new JRadioButton("Color", true);
		btnColor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Parameters.useClassifier = true;
			}
		});
		
		JRadioButton btnBW = new JRadioButton("segmented (B/W)");
		btnBW.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Parameters.useClassifier = false;
			}
		});
		
		classSwRadio.add(btnColor);
		classSwRadio.add(btnBW);
		btnColor.setVerticalTextPosition(SwingConstants.TOP);
		btnColor.setHorizontalTextPosition(SwingConstants.CENTER);
		btnBW.setVerticalTextPosition(SwingConstants.TOP);
		btnBW.setHorizontalTextPosition(SwingConstants.CENTER);
		RadioButtons switchSel = new RadioButtons();
		switchSel.add(btnColor);
		switchSel.add(btnBW);
		pane.add(switchSel, "center");
		
		return pane;
	}

	private JPanel getParamPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new MigLayout("ins 0, wrap 1", "[left, grow, fill, push]"));
		
		spinners = new JPanel(new MigLayout("ins 0", "[center, grow][center, grow]"));
		
		// The current Parameters values become the initial spinner values. Pixel size is shown
		// with three decimals.
		final SpinnerPane pixSizeSpinner = new SpinnerPane("Pixel size:", Parameters.dXpixNorm, 9.99, 0.01, Key.PIXSIZE, "µm");
		pixSizeSpinner.getSpinner().setFormat("#0.000");
		final JPanel pixSizePane = pixSizeSpinner.getPane();
		final JPanel thrDiamPane = new SpinnerPane("Islet size>", Parameters.thrDiam, 1e3, 10, Key.THRDIAM, "µm").getPane();
		spinners.add(pixSizePane);
		spinners.add(thrDiamPane);
		
		pane.add(spinners);
		
		// operator;
		final JPanel opPane = new JPanel(new MigLayout("ins 0", "[][grow, fill, push]"));
		opPane.add(new JLabel("Operator"), "");
		final JTextField op = new JTextField(Parameters.operator);
		// The operator name is saved to the field and to persistent storage only when the text
		// field loses focus.
		op.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				final String s = op.getText();
				Parameters.operator = s;
				Parameters.storage.putString(Key.OPERATOR, s);
			}
		});
		opPane.add(op, "growx, push");
		pane.add(opPane);
		
		return pane;
	}
	
	/**
	 * Order matters here: the locale and look-and-feel are set first, then the stored parameters
	 * for the default mode are read, then the panes are built from them.
	 */
	public DialogTraining(final Parameters params, RunningMode defaultMode) {
		
		this.params = params;
		
		// use dot as decimal separator in number formats
		Locale.setDefault(Locale.Category.FORMAT, Locale.ENGLISH);
		 
		// Any failure to set the look-and-feel is only printed, and the dialog continues with the
		// current look-and-feel.
		try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); } 
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) { e1.printStackTrace(); }
		 
		// Reads the stored values before any pane is built, so the panes show values for the
		// default mode.
		ParamReader.readParams(defaultMode.key());
		String classifier = StrDefs.CLASSIFIER_READ;
		
		//	ensure correct GT, VAL directory:
		Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
		// Evaluation results go to the analysis output folder under the pattern "val".
		Parameters.setPath(Key.VALIDATION, Parameters.getPath(Key.OUTPUT_A));
		Parameters.setPattern(Key.VALIDATION, "val");
		JDialog trainingPane = new JDialog(); 
		trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));
		trainingPane.setTitle(StrDefs.PANE_TITLE);
		ButtonGroup modeSelRadio = new ButtonGroup();
		modeSelRadio.add(btnTraining);
		modeSelRadio.add(btnValidation);
		modeSelRadio.add(btnAnalysis);
		RadioButtons modeSel = new RadioButtons();
		modeSel.add(btnTraining);
		modeSel.add(btnValidation);
		modeSel.add(btnAnalysis);
		trainingPane.add(modeSel);
		
		// Picks the input key that the file pane edits for the default mode. Any other mode value
		// throws before the window is built.
		Key key = null;
		boolean fileSel = false; // ignore
		switch (defaultMode) {
		case ANALYSIS: key = Key.IN_ANALYSIS; break;
		case TRAINING: key = Key.IN_TRAINING; break;
		case VALIDATION: key = Key.IN_EVAL; break;
		default: throw new IllegalStateException("defaultMode not defined");
		}
	//	File selections for image and GT; 
		if (Parameters.useSingleDir)
			fileDirSel = new PathSelectionPane(
				params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel, "GT pattern");
		else
			fileDirSel = new PathSelectionPane(
					params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel);
	
		// In single-folder mode this pane has an extra GT-pattern field, which takes the place of
		// the separate label folder panes.
		trainingPane.add(fileDirSel);
		
	// togglable parameter panel:
		trainingPane.add(getParamPane());
	
	// Classifier selection PLUS write output or read input
		
		final PathSelectionPane classifierSel = new PathSelectionPane(
			params, classifier, Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true);

		trainingPane.add(classifierSel);
	// OR only output result folder selections
		resultDirSel = new PathSelectionPane(
				params, StrDefs.OUTPUT_FOLDER_A, Key.OUTPUT_A, "", StrDefs.OUTPUT_PATH_TIP, false); 
		// Both result panes edit OUTPUT_A, so analysis and evaluation write to the same folder
		// under different titles.
		resultDirSelV = new PathSelectionPane(
				params, StrDefs.OUTPUT_FOLDER_V, Key.OUTPUT_A, "", StrDefs.OUTPUT_PATH_TIP, false); 

	// TOGGLE BETWEEN GT OR input selection.
	// A CardLayout  
		final CardLayout cards = new CardLayout();
		// Each card is named by RunningMode.toString(), the same name that cards.show uses to
		// switch between them.
		final JPanel panels = new JPanel(cards);
		final JPanel analysisPanel = new JPanel();
		analysisPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		final JPanel trainingPanel = new JPanel();
		trainingPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		final JPanel validationPanel = new JPanel();
		validationPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		// The training and evaluation cards get their own label panes, both bound to GT_DIR.
		if (!Parameters.useSingleDir) {
			labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR,
				StrDefs.LABEL_PATH_TOOLTIP, false);
			labelDirSelV = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR,
					StrDefs.LABEL_PATH_TOOLTIP, false);
			trainingPanel.add(labelDirSel);
			validationPanel.add(labelDirSelV);
		}
		else {
			labelDirSel = null;
		}
		final JLabel text = new JLabel(StrDefs.HELP_CONTOURS);
		text.setLayout(new MigLayout("ins 0", ""));
		analysisPanel.add(resultDirSel);
		analysisPanel.add(classifierSwitcher());
		analysisPanel.add(text);
		validationPanel.add(resultDirSelV);
		panels.add(analysisPanel, RunningMode.ANALYSIS.toString());
		panels.add(trainingPanel, RunningMode.TRAINING.toString());
		panels.add(validationPanel, RunningMode.VALIDATION.toString());
		
		trainingPane.add(panels);
		// 'RUN' button and 'Info' button
		startBtn.setBackground(Color.GREEN);
		startinfo = new RadioButtons();
		startBtn.addActionListener(this);

		startinfo.vSetup(startBtn, infoBtn);
		trainingPane.add(startinfo);

		trainingPane.pack();

		// Shows the analysis card at first because mode starts as ANALYSIS. Any other default mode
		// switches cards through doClick at the end.
		cards.show(panels, mode.toString());
		
		trainingPane.setVisible(true);
		// Analysis reads an existing classifier, so it turns off the overwrite check and resize
		// and checks that a classifier file exists.
		btnAnalysis.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
			    mode = RunningMode.ANALYSIS;
			    ParamReader.readParams(mode.key());
			    spinners.setVisible(true);
			    Parameters.classifierOwriteCheck = false;
			    Parameters.resize = false;
			    fileDirSel.setTitle(StrDefs.INPUT_FOLDER_A);
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
			    testExistClassifier(classifierSel);
			    fileDirSel.setKey(Key.IN_ANALYSIS);
			    cards.show(panels, mode.toString());
			    startBtn.setText("Analyze");
			 }
			});
			
		// Training writes a classifier, so it turns on the overwrite check and resize and does not
		// require an existing file.
		btnTraining.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.TRAINING;
				ParamReader.readParams(mode.key());
				spinners.setVisible(false);
				Parameters.classifierOwriteCheck = true;
				Parameters.resize = true;
				fileDirSel.setKey(Key.IN_TRAINING);
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
				if (labelDirSel != null)
					labelDirSel.setGTPattern(Key.GT_DIR);
				classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);
				cards.show(panels, mode.toString());
				startBtn.setText("Train");
			 }
			});
		
		// Evaluation reads an existing classifier as analysis does, but it hides the spinners and
		// uses the evaluation input key.
		btnValidation.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.VALIDATION;
				ParamReader.readParams(mode.key());
				spinners.setVisible(false);
				Parameters.classifierOwriteCheck = false;
				Parameters.resize = false;
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
				testExistClassifier(classifierSel);
				fileDirSel.setKey(Key.IN_EVAL);
				if (labelDirSelV != null)
					labelDirSelV.setGTPattern(Key.GT_DIR);
				cards.show(panels, mode.toString());
				startBtn.setText("Validate");
			 }
			});
		
		// The About button only shows a message and does not change any parameters.
		infoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				IJ.showMessage("About", StrDefs.ABOUT);
			}
		});
		// open in the default mode as if its button were pressed
		if (defaultMode == RunningMode.TRAINING)
			btnTraining.doClick();
		else if (defaultMode == RunningMode.VALIDATION)
			btnValidation.doClick();
	}

}
