package drarefen.db;

import lombok.Data;

/**
 * One column of a table read from database metadata by DaoGenerator; pk and auto start false and
 * are set by TableInfo.
 */
@Data
public class ColumnInfo {
    private String name;
    private String type;
    private int size;
    private int precision;
    private int scale;
    private boolean canNull;
    private String description;
    private boolean pk = false;
    private boolean auto = false;

    public ColumnInfo(String name, String type, int size, int precision, int scale, boolean canNull, String description) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.precision = precision;
        this.scale = scale;
        this.canNull = canNull;
        this.description = description;
    }
}
