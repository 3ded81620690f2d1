package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A {@link JSpinner} of double values.
 */
public class DoubleSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	public DoubleSpinner(double init, double min, double max, double step) {
		super(new SpinnerNumberModel(init, min, max, step));
	}

	public double get() {
		return ((Number) getValue()).doubleValue();
	}

	public void set(double value) {
		setValue(value);
	}

	/**
	 * Sets the number format of the spinner's own editor, which keeps its listeners
	 * @param pattern {@link java.text.DecimalFormat} pattern
	 */
	public void setFormat(String pattern) {
		NumberEditor editor = (NumberEditor) getEditor();
		editor.getFormat().applyPattern(pattern);
		editor.getTextField().setValue(getValue());
	}
}
