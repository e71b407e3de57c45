/*
 * Always supplies the constant "N" for its placeholder and ignores any value in the parameter map.
 * It records "N" under the trimmed column name, so the map reflects what was sent.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

/**
 * 默认N
 *
 */
public class DefaultNStatement extends BaseStatement {

    private static final long serialVersionUID = 1991849692691507634L;

    @Override
    public void set(CallableStatement statement, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            statement.setString(exeBean.getIndex(), "N");
            // The column name is trimmed before it is used as the key, so " flag " and "flag"
            // write the same entry.
            pm.addParameter(parameter.getColumn().trim(), "N");
            exeBean.addIndex();
        } else {
            // Only input parameters are supported; an out parameter raises an SQLException without
            // advancing the index.
            throw new SQLException("No this Type");
        }
    }

    @Override
    public void add(PreparedStatement statement, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        statement.setString(exeBean.getIndex(), "N");
        pm.addParameter(parameter.getColumn().trim(), "N");
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        return "'N'";
    }
}
