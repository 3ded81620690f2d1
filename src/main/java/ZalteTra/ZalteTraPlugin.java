package ZalteTra;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/**
 * ImageJ plugin (Plugins &gt; ZalteTra): opens the ZalteTra dialog.
 */
public class ZalteTraPlugin implements PlugIn {

	@Override
	public void run(String arg) {
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
	}
}
