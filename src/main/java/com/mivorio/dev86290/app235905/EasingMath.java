package com.mivorio.dev86290.app235905;

public final class EasingMath {
	// t: current time, c: change in value, d: duration; starts at 0

	static public float easeOutCubic(float t, float c, float d) {
		// t=0 gives 0 and t=d gives c. For t=d/2, x=-0.5, giving 0.875c.
		float x = t / d - 1.0F;
		return (x * (x * x) + 1.0F) * c + 0.0F;
	}
}
