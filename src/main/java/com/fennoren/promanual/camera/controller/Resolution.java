package com.fennoren.promanual.camera.controller;

/**
 * A picture or video size in pixels.
 */
public class Resolution {
	public final int width;
	public final int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
