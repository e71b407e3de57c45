/*
 * Holds a record of named values in a map whose keys are lower-cased both when stored and when
 * looked up, so "Name" and "NAME" reach the same entry. Values are kept as given, and the typed
 * getters fetch the raw object through get and leave conversion to ParamUtil. addCase, getCase,
 * getCaseString and remove use keys exactly as passed, and set(WParam) copies keys as they are
 * stored in the other record. Entries they touch may therefore be reachable only through the
 * exact-case methods.
 */
package drarefen.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drarefen.util.ParamUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class WParam implements Serializable {
	private static final long serialVersionUID = -2836556640415683988L;
	/**
	 * getMap returns this same map, so changes made through it show up here.
	 */
	protected Map<String, Object> values;

	public WParam() {
		this.values = new HashMap<>();
	}

	/**
	 * Keeps the passed map itself, not a copy, so later changes on either side are seen by both;
	 * keys already in it are not lower-cased, so mixed-case keys are found only through getCase.
	 */
	public WParam(HashMap<String, Object> dd) {
		this.values = dd;
	}

	public <U> void set(String name, U value) {
		this.values.put(name.toLowerCase(), value);
	}

	public void set(WParam wpm) {
		this.values.putAll(wpm.getMap());
	}

	public void set(Map<String, Object> map) {
		map.forEach((k, v) -> {
			this.values.put(k.toLowerCase(), v);
		});
	}

	public <U> WParam addParameter(String name, U value) {
		this.values.put(name.toLowerCase(), value);
		return this;
	}

	public <U> WParam add(String name, U value) {
		this.values.put(name.toLowerCase(), value);
		return this;
	}

	/**
	 * Reads the arguments as name/value pairs: addAll("A", 1, "b", 2) stores a=1 and b=2, a
	 * trailing odd element is ignored, and a name that is not a String throws ClassCastException.
	 */
	public <U> WParam addAll(U... keys) {
		for (int i = 0; i < keys.length - 1; i += 2) {
			this.values.put(StringUtils.lowerCase((String) keys[i]), keys[i + 1]);
		}
		return this;
	}

	/**
	 * Stores the name without lower-casing, so get("Name") will not find an entry added as "Name";
	 * getCase reads it back.
	 */
	public <U> WParam addCase(String name, U value) {
		this.values.put(name, value);
		return this;
	}

	public void clear() {
		if (this.values != null) {
			this.values.clear();
		}
	}

	/**
	 * Copies only the top-level map, so nested WParam or list values are shared between the
	 * original and the copy.
	 */
	public WParam clone() {
		WParam c = new WParam();
		c.getMap().putAll(this.getMap());
		return c;
	}

	public boolean contains(String key) {
		return this.values.containsKey(key.toLowerCase());
	}

	public boolean equals(String key, String data) {
		return StringUtils.equals(getString(key), data);
	}

	public boolean equalsIgnoreCase(String key, String data) {
		return StringUtils.equalsIgnoreCase(getString(key), data);
	}

	public Object get(String name) {
		if (name == null) {
			return null;
		}
		return this.values.get(name.toLowerCase());
	}

	public Object getCase(String name) {
		if (name == null) {
			return null;
		}
		return this.values.get(name);
	}

	public List<WParam> getWParamList(String key) {
		key = key.toLowerCase();
		Object v = this.get(key);
		if (v instanceof List<?>) {
			// The cast does not check the list elements; a list of other objects fails only when
			// an element is used as a WParam.
			return (List<WParam>) v;
		} else {
			return new ArrayList<WParam>();
		}
	}

	public boolean getBoolean(String key) {
		try {
			// Boolean.parseBoolean yields true only for "true" in any letter case; "1", "yes" and
			// every other string give false.
			return Boolean.parseBoolean(this.getString(key));
		} catch (Exception ex) {
			return false;
		}
	}

	public double getCeil(String key, int n) {
		double value = this.getDouble(key);
		return ParamUtil.getCeil(value, n);
	}

	public Date getDate(String name) {
		return ParamUtil.getDate(this.get(name));
	}

	public String getDecimalFormat(String name, String format) {
		double v = this.getDouble(name);
		return ParamUtil.getDecimalFormat(v, format);
	}

	public double getDouble(String key) {
		return ParamUtil.getDouble(this.get(key));
	}

	public BigDecimal getBigDecimal(String key) {
		return ParamUtil.getBigDecimal(this.get(key));
	}

	public float getFloat(String name) {
		return ParamUtil.getFloat(this.get(name));
	}

	public double getFloor(String key, int n) {
		double value = this.getDouble(key);
		return ParamUtil.getFloor(value, n);
	}

	public int size(String name) {
		return ParamUtil.size(this.get(name));
	}

	public int getInt(String name) {
		return ParamUtil.getInt(this.get(name));
	}

	public long getLong(String name) {
		return ParamUtil.getLong(this.get(name));
	}

	public String getLowerCase(String key) {
		return this.getString(key).toLowerCase();
	}

	/**
	 * Writes through the returned map skip key lower-casing.
	 */
	public Map<String, Object> getMap() {
		return this.values;
	}

	public String[] getParameterValues(String name) {
		Object value = this.get(name);
		return ParamUtil.getParameterValues(value);
	}

	public double getRound(String key, int n) {
		double value = this.getDouble(key);
		return ParamUtil.getRound(value, n);
	}

	public short getShort(String name) {
		return ParamUtil.getShort(this.get(name));
	}

	public String getString(String name) {
		Object value = this.get(name);
		return ParamUtil.getString(value);
	}

	public String join(String name, String sep) {
		Object value = this.get(name);
		return ParamUtil.join(value, sep);
	}

	public String getCaseString(String name) {
		Object value = this.getCase(name);
		return ParamUtil.getString(value);
	}

	public Timestamp getTimestamp(String name) {
		return ParamUtil.getTimestamp(this.get(name));
	}

	public Time getTime(String name) {
		return ParamUtil.getTime(this.get(name));
	}

	public String getTimeString(String name, String formatString) {
		Object value = this.get(name);
		return ParamUtil.getTimeString(value, formatString);
	}

	public String getTimeString(String name, String formatString, String timeZone) {
		Object value = this.get(name);
		return ParamUtil.getTimeString(value, formatString, timeZone);
	}

	public String getTrimString(String key) {
		return this.getString(key).trim();
	}

	public WParam getWParam(String key) {
		key = key.toLowerCase();
		// Returns null both when the key is absent and when its value is not a WParam, so callers
		// cannot tell the two cases apart.
		if (this.values.containsKey(key)) {
			Object v = this.values.get(key);
			if (v instanceof WParam) {
				return (WParam) v;
			}
		}
		return null;
	}

	public int indexOf(String key, String data) {
		return StringUtils.indexOf(this.getString(key), data);
	}

	public boolean isEmpty(String key) {
		return StringUtils.isEmpty(this.getString(key));
	}

	/**
	 * NumberUtils.isDigits accepts only the characters 0-9, so "-5", "1.0" and "" give false;
	 * isNumber below also accepts signs, decimals and forms such as "1e3".
	 */
	public boolean isInteger(String key) {
		return NumberUtils.isDigits(this.getString(key));
	}

	public boolean isNotEmpty(String key) {
		return StringUtils.isNotEmpty(this.getString(key));
	}

	public boolean isNumber(String key) {
		return NumberUtils.isCreatable(this.getString(key));
	}

	public boolean isTrimEmpty(String key) {
		return StringUtils.isEmpty(this.getTrimString(key));
	}

	/**
	 * Removes the key exactly as given, unlike set and get, so an entry stored as "name" is not
	 * removed by remove("Name").
	 */
	public void remove(String key) {
		this.values.remove(key);
	}

	public boolean startsWith(String key, String prefix) {
		return StringUtils.startsWith(this.getString(key), prefix);
	}

	public boolean startsWithIgnoreCase(String key, String prefix) {
		return StringUtils.startsWithIgnoreCase(this.getString(key), prefix);
	}

	public String substring(String key, int bindex) {
		return StringUtils.substring(this.getString(key), bindex);
	}

	public String substring(String key, int bindex, int eindex) {
		return StringUtils.substring(this.getString(key), bindex, eindex);
	}

	/**
	 * Trims both sides before comparing, so a stored " ab " equals "ab ".
	 */
	public boolean tequals(String key, String data) {
		return StringUtils.equals(this.getTrimString(key), StringUtils.trim(data));
	}

	public boolean tequalsIgnoreCase(String key, String data) {
		return StringUtils.equalsIgnoreCase(this.getTrimString(key), StringUtils.trim(data));
	}

	public String toString() {
		return ParamUtil.toJsonString(this);
	}

}
