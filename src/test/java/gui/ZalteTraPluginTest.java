package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ZalteTra.StrDefs;
import ZalteTra.ZalteTraPlugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ZalteTraPluginTest {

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

	@Test
	public void pluginOpensTheDialogAndModesSwitchTheStartButton() throws Exception {
		SwingUtilities.invokeAndWait(() -> new ZalteTraPlugin().run(""));
		JDialog dialog = null;
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isVisible() && StrDefs.PANE_TITLE.equals(((JDialog) w).getTitle()))
				dialog = (JDialog) w;
		assertNotNull(dialog);
		final AbstractButton start = button(dialog.getContentPane(), "Analyze");
		assertNotNull(start);
		final JDialog pane = dialog;
		SwingUtilities.invokeAndWait(() -> button(pane.getContentPane(), StrDefs.TRAINING).doClick());
		assertEquals("Train", start.getText());
		SwingUtilities.invokeAndWait(() -> button(pane.getContentPane(), StrDefs.EVALUATION).doClick());
		assertEquals("Validate", start.getText());
		SwingUtilities.invokeAndWait(() -> button(pane.getContentPane(), StrDefs.ANALYSIS).doClick());
		assertEquals("Analyze", start.getText());
		dialog.dispose();
	}
}
