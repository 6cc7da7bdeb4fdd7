package stec.lang;

/**
 * Sorts any indexed container in place through count/extract/replace, ascending by compare.
 * Three-way partitioning around the middle element: every pass leaves the pivot out of both
 * parts, so it ends even for an inconsistent compare, and the smaller part is sorted first
 * so the recursion stays shallow.
 */
public abstract class QuickSort {

	/** Less than 0 when a sorts before b. */
	public abstract int compare(Object a, Object b);

	public abstract int count(Object array);

	public abstract Object extract(Object array, int index);

	public abstract void replace(Object array, int index, Object value);

	/** Sorts array in place and returns the same object. */
	public Object sort(Object array) {
		// An empty container gives hi -1, and nothing is done.
		sort(array, 0, count(array) - 1);
		return array;
	}

	private void sort(Object array, int lo, int hi) {
		while (lo < hi) {
			// The middle element becomes the pivot at lo; >>> keeps lo + hi from turning negative.
			swap(array, lo, (lo + hi) >>> 1);
			Object pivot = extract(array, lo);
			int lt = lo;
			int i = lo + 1;
			int gt = hi;
			// Keeps [lo, lt) less than the pivot, [lt, i) equal and (gt, hi] greater.
			while (i <= gt) {
				int c = compare(extract(array, i), pivot);
				if (c < 0) {
					swap(array, lt++, i++);
				} else if (c > 0) {
					swap(array, i, gt--);
				} else {
					i++;
				}
			}
			// Recursing into the smaller part and looping on the larger keeps the depth
			// logarithmic.
			if (lt - lo < hi - gt) {
				sort(array, lo, lt - 1);
				lo = gt + 1;
			} else {
				sort(array, gt + 1, hi);
				hi = lt - 1;
			}
		}
	}

	private void swap(Object array, int i, int j) {
		if (i != j) {
			Object tmp = extract(array, i);
			replace(array, i, extract(array, j));
			replace(array, j, tmp);
		}
	}
}
