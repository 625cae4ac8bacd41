/*
 * A mutable style record for one shape, which drawing code fills through setters and reads back: a
 * Path and Region, a text label, a stroke width, a color and a drawing order. The defaults are a
 * stroke width of 0, black, a null path, region and label, and order 0 until setOrder is called.
 */
package com.draratro.smarttennissensor.view.util;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;

public class ShapeStyle {
	private int strokeWidth = 0;
	private Path path = null;
	private Region region = null;
	private String label = null;
	private int color = Color.BLACK;
	private int order;

	public ShapeStyle() {
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Path getPath() {
		return path;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Set Drawing order
	 * @param toStepOrder Order
	 */
	public void setOrder(int toStepOrder) {
		order = toStepOrder;
	}

	public Region getRegion() {
		return region;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Get Drawing order
	 * @return Order
	 */
	public int getOrder() {
		return order;
	}
}
