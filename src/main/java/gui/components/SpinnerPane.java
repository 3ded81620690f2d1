package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A prompt, a {@link DoubleSpinner} and its units; the value goes into
 * {@link Parameters} and is kept between ImageJ runs.
 */
public class SpinnerPane {

	private final JPanel pane;
	private final DoubleSpinner spinner;

	/**
	 * @param prompt label before the spinner
	 * @param init   initial value
	 * @param lim    largest value
	 * @param inc    step
	 * @param key    {@link Key#PIXSIZE} or {@link Key#THRDIAM}
	 * @param units  label after the spinner
	 */
	public SpinnerPane(String prompt, double init, double lim, double inc, final Key key, String units) {
		pane = new JPanel(new MigLayout("ins 0"));
		pane.add(new JLabel(prompt));
		// The lower bound of 0 keeps negative sizes out.
		spinner = new DoubleSpinner(init, 0.0, lim, inc);
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				final double val = spinner.get();
				// Only PIXSIZE and THRDIAM have static fields. Any other key is only stored
				// through setDouble.
				switch (key) {
				case PIXSIZE:
					Parameters.dXpixNorm = (float)val;
					break;
				case THRDIAM:
					Parameters.thrDiam = (float)val;
					break;
				default: break;
				}
				// The value is stored after the static field, so it is kept for the next ImageJ
				// run.
				Parameters.setDouble(key, val);
			}
		});
		// This cast holds only while the spinner uses a JSpinner.NumberEditor.
		final JTextField editor = ((JSpinner.NumberEditor)spinner.getEditor()).getTextField();
		editor.addFocusListener(new FocusListener() {
			@Override public void focusGained(FocusEvent e) {}
			@Override
			public void focusLost(FocusEvent e) {
				try {
					// Takes typed text when the field loses focus, so a value typed without
					// pressing Enter still counts.
					spinner.set(Double.parseDouble(editor.getText().trim()));
				} catch (IllegalArgumentException ex) {
					// not a plain number: the editor keeps its own value
				}
			}
		});
		pane.add(spinner);
		pane.add(new JLabel(units), "wrap 1");
	}

	public JPanel getPane() {
		return pane;
	}

	public DoubleSpinner getSpinner() {
		return spinner;
	}
}
