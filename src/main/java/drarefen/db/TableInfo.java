/*
 * Holds one table's name and column metadata. Each ColumnInfo is kept in a map sorted by name and
 * in a list in the order it was first added. Primary-key and auto columns are also held in two
 * more sorted maps that share the same objects. addColumn must come before setPrimaryKey or
 * setAuto for a name, since those two ignore names not yet added.
 */
package drarefen.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableInfo {
	private String						name;
	private Map<String, ColumnInfo>		columns;
	private List<ColumnInfo>			columnsList;
	private Map<String, ColumnInfo>		pks;
	private Map<String, ColumnInfo>		autos;
	public TableInfo() {
		name = "";
		columns = new TreeMap<String, ColumnInfo>();
		columnsList = new ArrayList<ColumnInfo>();
		pks = new TreeMap<String, ColumnInfo>();
		autos = new TreeMap<String, ColumnInfo>();
	}

	public TableInfo(String name) {
		this.name = name;
		columns = new TreeMap<String, ColumnInfo>();
		columnsList = new ArrayList<ColumnInfo>();
		pks = new TreeMap<String, ColumnInfo>();
		autos = new TreeMap<String, ColumnInfo>();
	}

	/**
	 * A repeated name updates the existing ColumnInfo in place, so it keeps its first position in
	 * the list and the pk and auto maps see the change, while its pk and auto flags stay as they
	 * were. In both cases the stored column is returned.
	 */
	public ColumnInfo addColumn(String name, String type, int size, int precision, int scale, boolean canNull, String description) {
		if (!columns.containsKey(name)) {
			columns.put(name, new ColumnInfo(name, type, size, precision, scale, canNull, description));
			columnsList.add(columns.get(name));
		} else {
			columns.get(name).setDescription(description);
			columns.get(name).setCanNull(canNull);
			columns.get(name).setType(type);
			columns.get(name).setSize(size);
			columns.get(name).setPrecision(precision);
			columns.get(name).setScale(scale);
		}
		return columns.get(name);
	}

	public void setPrimaryKey(String name) {
		if (columns.containsKey(name)) {
			pks.put(name, columns.get(name));
			columns.get(name).setPk(true);
		}
	}

	public void setAuto(String name) {
		if (columns.containsKey(name)) {
			autos.put(name, columns.get(name));
			columns.get(name).setAuto(true);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, ColumnInfo> getColumns() {
		return columns;
	}

	public void setColumns(Map<String, ColumnInfo> columns) {
		this.columns = columns;
	}
	
	public List<ColumnInfo> getColumnsList() {
		return columnsList;
	}

	public void setColumnsList(List<ColumnInfo> columnsList) {
		this.columnsList = columnsList;
	}

	public Map<String, ColumnInfo> getPks() {
		return pks;
	}

	public void setPks(Map<String, ColumnInfo> pks) {
		this.pks = pks;
	}

	public Map<String, ColumnInfo> getAutos() {
		return autos;
	}

	public void setAutos(Map<String, ColumnInfo> autos) {
		this.autos = autos;
	}
}
