/*
 * Sorts lists of WParam records by several keys in turn, with each key described by a short spec
 * string. compare walks the specs in list order and passes each one to sortUp or sortDown with its
 * two flag characters stripped off. It returns the first non-zero result it gets. The static sort
 * helpers wrap the specs in a new comparator and hand it to Collections.sort.
 */
package drarefen.vo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiComparator implements Comparator<WParam> {
	/**
	 * The specs are read again on every compare call, and each must have at least two characters
	 * or substring throws.
	 */
	private List<String> comparators;

	public MultiComparator(List<String> comparators) {
		this.comparators = comparators;
	}

	public MultiComparator(String... comparators) {
		this(Arrays.asList(comparators));
	}

	// Each entry: first char "1" = string compare, second char "1" = descending, rest = key name
	public int compare(WParam o1, WParam o2) {
		for (String c : comparators) {
			int result = 0;
			boolean isString = false;
			int state = 0;
			// Any first character other than 1 selects numeric comparison, so "01price" compares
			// getDouble("price") descending and "10name" compares names as strings ascending.
			if (StringUtils.equalsIgnoreCase(c.substring(0, 1), "1")) {
				isString = true;
			}
			if (StringUtils.equalsIgnoreCase(c.substring(1, 2), "1")) {
				state = 1;
			}
			if (state == 1) {
				result = sortDown(o1, o2, c.substring(2), isString);
			} else {
				result = sortUp(o1, o2, c.substring(2), isString);
			}
			// Later specs only break ties; if every spec gives 0 the records count as equal, and
			// Collections.sort keeps their original order.
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private int sortUp(WParam o1, WParam o2, String c, boolean isString) {
		if (isString) {
			if (o1.getString(c).compareTo(o2.getString(c)) < 0) {
				return -1;
			} else if (o1.getString(c).compareTo(o2.getString(c)) > 0) {
				return 1;
			} else {
				return 0;
			}
		} else {
			// If either value is NaN, both tests fail and the pair counts as equal.
			if (o1.getDouble(c) < o2.getDouble(c)) {
				return -1;
			} else if (o1.getDouble(c) > o2.getDouble(c)) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private int sortDown(WParam o1, WParam o2, String col, boolean isString) {
		if (isString) {
			if (o1.getString(col).compareTo(o2.getString(col)) > 0) {
				return -1;
			} else if (o1.getString(col).compareTo(o2.getString(col)) < 0) {
				return 1;
			} else {
				return 0;
			}
		} else {
			if (o1.getDouble(col) > o2.getDouble(col)) {
				return -1;
			} else if (o1.getDouble(col) < o2.getDouble(col)) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	public static void sort(List<WParam> list, String... comparators) {
		Collections.sort(list, new MultiComparator(comparators));
	}

	public static void sort(List<WParam> list, List<String> comparators) {
		Collections.sort(list, new MultiComparator(comparators));
	}
}
