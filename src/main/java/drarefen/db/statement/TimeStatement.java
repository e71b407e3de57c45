/*
 * Binds a time-of-day value read from pm with getTime, either on a callable statement (as an
 * input, or as a registered TIME output) or on a prepared statement. For SQL text it renders the
 * value as a quoted HH:mm:ss string. Each binding call advances the shared ExecuteBean index by
 * one.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

public class TimeStatement extends BaseStatement {
    private static final long serialVersionUID = 4073820323662361191L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();

        if (parameter.isIn()) { //in
            String v = parameter.getColumn();
            cstm.setTime(exeBean.getIndex(), pm.getTime(v));
        }
        else { //out
            cstm.registerOutParameter(exeBean.getIndex(), Types.TIME);
        }
        exeBean.addIndex();
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        pstm.setTime(exeBean.getIndex(), pm.getTime(v));
        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        String sql = "";
        try {
            // For example, five past nine in the morning renders as '09:05:00'.
            sql = "'" + pm.getTimeString(v, "HH:mm:ss") + "'";
        }
        catch (Exception ex2) {
            // Any exception while reading or formatting becomes the empty literal '' rather than
            // failing the statement.
            sql = "''";
        }
        return sql;
    }
}
