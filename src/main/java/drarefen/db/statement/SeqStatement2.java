/*
 * Binds a sequence value that pm already holds under the column, instead of drawing a new one, so
 * the value must have been stored there beforehand. A non-empty format decides whether the value
 * is treated as text or as an int, both when binding and when rendering SQL.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class SeqStatement2 extends BaseStatement {
    private static final long serialVersionUID = 3145924132603561606L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        // Only prepared statements and SQL text are supported; a callable statement gets a
        // SQLException.
        throw new SQLException("No this Type");
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.getFormat().length() > 0) {
        	pstm.setString(exeBean.getIndex(), pm.getString(parameter.getColumn()));
        } else {
        	pstm.setInt(exeBean.getIndex(), pm.getInt(parameter.getColumn()));
        }

        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String sql = "";
        if (parameter.getFormat().length() > 0) {
            // Text values are quoted with each apostrophe doubled, so A'1 renders as 'A''1'; int
            // values are rendered bare.
            sql = "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") + "'";
        } else {
            sql = "" + pm.getInt(parameter.getColumn());
        }
        return sql;
    }
}
