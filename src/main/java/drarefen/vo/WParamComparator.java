/*
 * Orders WParam records by a single key, either as strings or as doubles, ascending unless state
 * equals DOWM. compare picks sortDown or sortUp on each call, and both read col from the records
 * through getString or getDouble.
 */
package drarefen.vo;

import java.util.Comparator;

public class WParamComparator implements Comparator<WParam> {

	public static final int UP = 1;
	public static final int DOWM = -1;

	/**
	 * Defaults to string comparison, which the two-argument constructor keeps.
	 */
	private boolean isString = true;
	private String col;
	private int state;

	public WParamComparator(String col, int state) {
		this.col = col;
		this.state = state;
	}

	public WParamComparator(boolean isString, String col, int state) {
		this.isString = isString;
		this.col = col;
		this.state = state;
	}

	/**
	 * Leaves col null and state 0; state 0, like UP or any value other than DOWM, sorts ascending.
	 */
	public WParamComparator() {

	}

	public int compare(WParam o1, WParam o2) {
		if (state == WParamComparator.DOWM) {
			return sortDown(o1, o2);
		} else {
			return sortUp(o1, o2);
		}
	}

	private int sortUp(WParam o1, WParam o2) {
		if (isString) {
			if (o1.getString(col).compareTo(o2.getString(col)) < 0) {
				return -1;
			} else if (o1.getString(col).compareTo(o2.getString(col)) > 0) {
				return 1;
			} else {
				return 0;
			}
		} else {
			if (o1.getDouble(col) < o2.getDouble(col)) {
				return -1;
			} else if (o1.getDouble(col) > o2.getDouble(col)) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private int sortDown(WParam o1, WParam o2) {
		if (isString) {
			if (o1.getString(col).compareTo(o2.getString(col)) > 0) {
				return -1;
			} else if (o1.getString(col).compareTo(o2.getString(col)) < 0) {
				return 1;
			} else {
				return 0;
			}
		} else {
			// If either value is NaN, both tests fail and the records compare as equal.
			if (o1.getDouble(col) > o2.getDouble(col)) {
				return -1;
			} else if (o1.getDouble(col) < o2.getDouble(col)) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	public static void main(String[] args) {
	}

}
