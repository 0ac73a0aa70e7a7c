package com.teltanor.component.chart;

/**
 * Interface for transforming a value
 * 
 */
public interface ValueTransform {

	/**
	 * Transforms the input value
	 * 
	 * @param value value to transform
	 * @return transformed value
	 */
	double transform(double value);

	final static class MirroredTransform implements ValueTransform {
		private double offset;
		private double slope;
		public MirroredTransform(double slope, double offset) {
			this.slope = slope;
			this.offset = offset;
		}
		@Override
		public final double transform(double value) {
			// A non-negative slope only scales; a negative slope mirrors about offset, e.g. slope
			// -1 and offset 5 map 3 to 13.
			if (slope >= 0) {
				return slope * value;
			}
			return 2 * offset - slope * value;
		}
	}
	
}
