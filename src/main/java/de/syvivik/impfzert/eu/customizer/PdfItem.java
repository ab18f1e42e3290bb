/*
 * Describes one text line of a certificate overlay: a position given as page fractions, a rotation
 * in radians and a function that extracts the text from CertificationData.
 */
package de.syvivik.impfzert.eu.customizer;

import de.syvivik.impfzert.eu.json.CertificationData;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class PdfItem {
	private final float x;
	private final float y;
	private final float r;
	private final Function<CertificationData, String> mapper;

	public PdfItem(float x, float y, Function<CertificationData, String> mapper) {
		this.x = x;
		this.y = y;
		this.mapper = mapper;
		// Zero marks an unrotated item, which the customizers test with exact equality.
		this.r = 0;
	}

	public PdfItem(float x, float y, double r, Function<CertificationData, String> mapper) {
		this.x = x;
		this.y = y;
		this.mapper = mapper;
		this.r = (float)r;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getR() {
		return r;
	}

	@NotNull
	public String getText(@NotNull CertificationData data){
		return mapper.apply(data);
	}
}
