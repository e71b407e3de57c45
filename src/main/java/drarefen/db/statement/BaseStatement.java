/*
 * Contract for per-type parameter handlers, which bind one value into a prepared or callable
 * statement or render it as SQL literal text.
 */
package drarefen.db.statement;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;

/**
 * 参数封装基类
 *
 */
public abstract class BaseStatement implements Serializable {
    /**
     * Column name that, matched ignoring case, selects the current time instead of a stored value.
     */
    public static final String KEY_NOW = "now()";

    public abstract void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException;

    public abstract void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException;

    public abstract String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException;
}
