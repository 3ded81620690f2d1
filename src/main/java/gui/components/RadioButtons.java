package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A row of buttons, centred.
 */
public class RadioButtons extends JPanel {
	private static final long serialVersionUID = 1L;

	public RadioButtons() {
		super(new MigLayout("ins 0, center"));
	}

	/**
	 * Lays out the start button, wide, and the info button beside it
	 */
	public void vSetup(JButton start, JButton info) {
		setLayout(new MigLayout("ins 0, fillx", "[grow, fill][]"));
		add(start, "growx");
		add(info);
	}
}
