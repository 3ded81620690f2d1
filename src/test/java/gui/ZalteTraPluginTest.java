/*
 * Drives the plugin's Swing dialog on the event thread and checks its buttons. Mode buttons
 * relabel the start button, and closing the data confirmation during training leaves the start
 * button enabled and labelled Train. Dialogs are found among the visible windows by title, and
 * buttons by their text through a depth-first search of nested containers. A last test only checks
 * that a path pane built with an empty pattern accepts setKey without throwing.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.TestImages;
import ZalteTra.ZalteTraPlugin;

import gui.components.PathSelectionPane;

import ij.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ZalteTraPluginTest {

	/**
	 * Depth-first search that returns the first button whose text equals text, or null if neither
	 * c nor any of its children holds one.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
			if (comp instanceof Container) {
				AbstractButton b = button((Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Keeps the last visible JDialog with this title among all windows, and fails the test if
	 * there is none.
	 */
	private static JDialog dialog(String title) {
		JDialog dialog = null;
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle()))
				dialog = (JDialog) w;
		assertNotNull(dialog);
		return dialog;
	}

	@Test
	public void pluginOpensTheDialogAndModesSwitchTheStartButton() throws Exception {
		// The plugin is started on the event thread, as Swing requires, before the dialog is
		// looked up.
		SwingUtilities.invokeAndWait(() -> new ZalteTraPlugin().run(""));
		JDialog dialog = dialog(StrDefs.PANE_TITLE);
		final AbstractButton start = button(dialog.getContentPane(), "Analyze");
		assertNotNull(start);
		final JDialog pane = dialog;
		// Each click runs on the event thread; the label is read afterwards because invokeAndWait
		// waits until the click has been handled.
		SwingUtilities.invokeAndWait(() -> button(pane.getContentPane(), StrDefs.TRAINING).doClick());
		assertEquals("Train", start.getText());
		SwingUtilities.invokeAndWait(() -> button(pane.getContentPane(), StrDefs.EVALUATION).doClick());
		assertEquals("Validate", start.getText());
		SwingUtilities.invokeAndWait(() -> button(pane.getContentPane(), StrDefs.ANALYSIS).doClick());
		assertEquals("Analyze", start.getText());
		dialog.dispose();
	}

	@Test
	public void closingTheConfirmationCancelsTheTrainingOfTheDialogOpenedForTraining() throws Exception {
		TestImages.setUp();
		WindowManager.closeAllWindows();
		File dir = TestImages.folder();
		TestImages.save(TestImages.colour(TestImages.ISLETS_A), dir, "imgA");
		TestImages.save(TestImages.gt(TestImages.ISLETS_A, 255), dir, "imgA_gt");
		Parameters.setPath(Key.IN_TRAINING, dir.getPath());
		Parameters.setPattern(Key.GT_DIR, "gt");
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "islets.model").getPath());
		// Training mode over a folder holding imgA and its label file imgA_gt, which the pattern
		// gt matches.
		SwingUtilities.invokeAndWait(() -> new DialogTraining(new Parameters(), RunningMode.TRAINING));
		final JDialog pane = dialog(StrDefs.PANE_TITLE);
		final AbstractButton start = button(pane.getContentPane(), "Train");
		assertNotNull(start);
		SwingUtilities.invokeAndWait(() -> start.doClick());
		final JDialog confirm = dialog("Confirm data");
		// Sends the window-closing event the title-bar close button would send, instead of
		// choosing one of the dialog's options.
		SwingUtilities.invokeAndWait(() -> confirm.dispatchEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING)));
		assertTrue(start.isEnabled());
		assertEquals("Train", start.getText());
		pane.dispose();
	}

	@Test
	public void aPaneWithoutGroundTruthPatternTakesANewKey() {
		// There is no assertion: the test passes when building the pane and calling setKey throw
		// nothing.
		new PathSelectionPane(new Parameters(), StrDefs.LABEL_FOLDER, Key.GT_DIR, "", false).setKey(Key.IN_TRAINING);
	}
}
