package mojo;

/**
 * A series of keyframes with {@code componentCount} values each, sampled in
 * 16.16 fixed point with one of five interpolation modes (linear, blended,
 * cubic, step, cosine).
 */
public final class InterpolatedCurve
		extends ResourceList {

	/**
	 * Ascending key times; the last one is the duration.
	 */
	private int[] keyTimes;

	/**
	 * Key values, {@code componentCount} per key.
	 */
	private int[] keyValues;

	/**
	 * Number of values per key.
	 */
	private int componentCount;

	/**
	 * Interpolation mode, 0 to 4.
	 */
	private int interpolation;

	/**
	 * Index of the key segment found by the last sample; the search starts
	 * there.
	 */
	private int lastIndex;

	@Override
	public final void load(DataReader reader) {
		keyTimes = reader.readIntArray();
		keyValues = reader.readIntArray();
		componentCount = reader.readUnsignedByte();
		interpolation = reader.readUnsignedByte();
		// Reading the last key time here makes an empty key array fail at load time, not at the
		// first sample.
		this.getDuration();
	}

	/**
	 * Returns the length of this animation.
	 */
	public final int getDuration() {
		return keyTimes[keyTimes.length - 1];
	}

	/**
	 * Static buffer for the return value of {@code sample}.
	 */
	private static final int[] tempResult = new int[4];

	/**
	 * Samples this curve at {@code time} into a shared array. Not thread safe.
	 */
	public final int[] sample(int time) {
		sampleInto(time, tempResult);
		return tempResult;
	}

	/**
	 * Samples this curve at time {@code t} and stores the results in
	 * {@code result}.
	 */
	public final void sampleInto(int t, int[] result) {
		int lt, rt;
		// Times past the end clamp to the last key.
		t = Math.min(t, keyTimes[keyTimes.length - 1]);
		int index = lastIndex;
		if (t >= keyTimes[keyTimes.length - 1]) {
			// At or past the end, the last segment is used, so t maps to fraction 1.
			index = (keyTimes.length - 1) - 1;
		} else if (t > keyTimes[0]) {
			lt = 0;
			rt = keyTimes.length - 1;
			// The search starts from the previous segment, so sampling with steadily rising times
			// usually ends at once. The loop stops when keyTimes[index] <= t < keyTimes[index +
			// 1].
			while (!(t >= keyTimes[index] && t < keyTimes[index + 1])) {
				if (t < keyTimes[index]) {
					rt = index;
				} else {
					// ie. t >= keyTimes[index+1]
					lt = index;
				}
				index = (lt + rt) / 2;
			}
		} else {
			index = 0;
		}
		lastIndex = index;
		lt = keyTimes[lastIndex];
		rt = keyTimes[lastIndex + 1];
		// The fraction within the segment is in 16.16. For keys at 100 and 200, time 150 gives
		// 32768 (0.5).
		lt = t - lt << 16;
		rt = rt - keyTimes[lastIndex] << 16;
		t = FixedMath.div(lt, rt);
		int a, b, c, last;
		switch (interpolation) {
			case 0:
				// linear
				lt = componentCount * lastIndex;
				for (int n = 0; n < componentCount; n++) {
					a = keyValues[lt];
					b = keyValues[componentCount + lt];
					result[n] = a + FixedMath.mul(t, b - a);
					lt++;
				}
				break;
			case 1:
				// blends the line through the current keys with the line
				// through the next ones
				lt = componentCount * lastIndex;
				last = componentCount * (keyTimes.length - 1);
				for (int n = 0; n < componentCount; n++) {
					a = keyValues[lt];
					b = keyValues[componentCount + lt];
					// Reads past the last key clamp to the last key.
					c = keyValues[Math.min(last + n, lt + 2 * componentCount)];
					a = a + FixedMath.mul(b - a, t);
					c = b + FixedMath.mul(c - b, t - 65536);
					rt = FixedMath.mul(t, t);
					result[n] = FixedMath.mul(a, 65536 - rt) + FixedMath.mul(c, rt);
					lt++;
				}
				break;
			case 2:
				// cubic through the previous, current and next two keys
				lt = componentCount * lastIndex;
				last = componentCount * (keyTimes.length - 1);
				for (int n = 0; n < componentCount; n++) {
					a = keyValues[lt];
					b = keyValues[componentCount + lt];
					// Before the first key, the first key stands in for the previous one.
					int prev = keyValues[Math.max(n, lt - componentCount)];
					c = keyValues[Math.min(last + n, lt + 2 * componentCount)] - b - prev + a;
					rt = FixedMath.mul(t, t);
					int cubic = FixedMath.mul(FixedMath.mul(c, t), rt);
					int m = FixedMath.mul(prev - a - c, rt) + cubic;
					result[n] = a + (FixedMath.mul(b - prev, t) + m);
					lt++;
				}
				break;
			case 3:
				// step
				lt = componentCount * lastIndex;
				for (int n = 0; n < componentCount; n++) {
					result[n] = keyValues[lt++];
				}
				break;
			case 4:
				// cosine: t = (1 - cos(t * pi)) / 2
				lt = componentCount * lastIndex;
				// 32768 is one half in 16.16.
				t = 65536 - FixedMath.cos(FixedMath.mul(t, FixedMath.FIXED_PI));
				t = FixedMath.mul(t, 32768);
				for (int n = 0; n < componentCount; n++) {
					a = keyValues[lt];
					b = keyValues[componentCount + lt];
					result[n] = a + FixedMath.mul(t, b - a);
					lt++;
				}
				break;
			default:
				break;
		}
	}
}
