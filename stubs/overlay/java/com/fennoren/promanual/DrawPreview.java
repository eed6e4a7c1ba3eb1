package com.fennoren.promanual;

/**
 * Stand-in for the preview overlay renderer (grid, angle line, capture-mode indicators drawn over
 * the camera preview). The renderer itself is not rebuilt here; this plain stand-in only takes the
 * calls the app makes so that the app runs.
 */
public class DrawPreview {

	/**
	 * Called after a setting the overlay shows has changed; the real renderer re-reads them here.
	 */
	public void updateSettings() {
	}
}
