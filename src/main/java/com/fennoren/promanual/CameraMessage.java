package com.fennoren.promanual;

import android.widget.Toast;

/**
 * Holds the last toast shown through it, so that the next one shown through it replaces it
 * instead of queueing behind it.
 */
public class CameraMessage {
	private Toast toast;

	public void show(Toast next) {
		if (toast != null) {
			toast.cancel();
		}
		toast = next;
		next.show();
	}
}
