/*
 * Binds a double column with no empty check, always calling pm.getDouble, and renders it as plain
 * numeric text for the SQL string.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

/**
 * 参数封装字段双精度类型
 *
 */
public class DoubleStatement extends BaseStatement {
    private static final long serialVersionUID = -8482551048447301084L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            // Unlike the nullable variant, an empty column is never bound as NULL; the result
            // depends entirely on what getDouble returns for it.
            cstm.setDouble(exeBean.getIndex(), pm.getDouble(parameter.getColumn()));
        } else {
            cstm.registerOutParameter(exeBean.getIndex(), Types.DOUBLE);
        }
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        pstm.setDouble(exeBean.getIndex(), pm.getDouble(parameter.getColumn()));
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        // Concatenation gives Double.toString output, e.g. 0.1 renders as 0.1 and 10 as 10.0.
        return "" + pm.getDouble(parameter.getColumn());
    }
}
