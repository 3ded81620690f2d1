package ZalteTra;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Toolbar;

import inputprocessor.AVProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Image stack of the input images, with mouse actions on its window.
 */
public class IsletPlus extends ImagePlus {

	private AVProcessor avProcessor;

	// one flag per slice: the image counts in the results
	private List<Boolean> valid;

	/**
	 * A left click with the hand or rectangle tool hides or shows the overlay
	 */
	public MouseListener mouseSwitchContours = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			if ((Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE)
					&& e.getButton() == MouseEvent.BUTTON1)
				setHideOverlay(!getHideOverlay());
		}
	};

	/**
	 * A double click marks the current image valid or invalid
	 */
	public MouseListener mouseToggleValid = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() != 2)
				return;
			if (valid == null)
				valid = new ArrayList<>(Collections.nCopies(getStackSize(), Boolean.TRUE));
			final int idx = getCurrentSlice() - 1;
			valid.set(idx, !valid.get(idx));
			avProcessor.handleImageToggle(valid, idx);
		}
	};

	/**
	 * Adds the listener to the canvas of the shown image, once
	 */
	public void addClickListener(MouseListener listener) {
		ImageCanvas canvas = getCanvas();
		if (canvas != null && !Arrays.asList(canvas.getMouseListeners()).contains(listener))
			canvas.addMouseListener(listener);
	}

	public void setAVProcessor(AVProcessor avProcessor) {
		this.avProcessor = avProcessor;
	}
}
