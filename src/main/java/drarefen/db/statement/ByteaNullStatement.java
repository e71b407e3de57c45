/*
 * Binds a byte-array value from the parameter map into a prepared statement, or renders it as SQL
 * text; callable statements are rejected.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;

/**
 * 参数封装字段byte[]
 *
 */
public class ByteaNullStatement extends BaseStatement {

    private static final long serialVersionUID = 3683855377699735260L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        throw new SQLException("No this Type");
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        // The map value must be a byte[] or null; any other type fails this cast with a
        // ClassCastException.
        byte[] data = (byte[]) exeBean.getPm().get(parameter.getColumn());
        if (data == null) {
            pstm.setBytes(exeBean.getIndex(), null);
        } else {
            pstm.setBytes(exeBean.getIndex(), data);
        }
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        if (exeBean.getPm().isEmpty(parameter.getColumn())) {
            return "null";
        } else {
            // Single quotes are doubled so the text stays one SQL string literal, e.g. it's
            // becomes 'it''s'.
            return "'" + exeBean.getPm().getString(parameter.getColumn()).replace("'", "''") + "'";
        }
    }
}
