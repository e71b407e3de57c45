/*
 * Binds a double column that may be absent. An empty value becomes SQL NULL typed DOUBLE;
 * otherwise the value is read with pm.getDouble. getSQLString mirrors this with null or the
 * number's text.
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
public class DoubleNullStatement extends BaseStatement {
    private static final long serialVersionUID = -8482551048447301084L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            if (pm.isEmpty(parameter.getColumn())) {
                cstm.setNull(exeBean.getIndex(), Types.DOUBLE);
            } else {
                cstm.setDouble(exeBean.getIndex(), pm.getDouble(parameter.getColumn()));
            }
        } else {
            // Out parameters are registered as DOUBLE whatever value the map holds.
            cstm.registerOutParameter(exeBean.getIndex(), Types.DOUBLE);
        }
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (pm.isEmpty(parameter.getColumn())) {
            // Because emptiness is checked first, getDouble is only called on columns that have a
            // value.
            pstm.setNull(exeBean.getIndex(), Types.DOUBLE);
        } else {
            pstm.setDouble(exeBean.getIndex(), pm.getDouble(parameter.getColumn()));
        }
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (pm.isEmpty(parameter.getColumn())) {
            return "null";
        } else {
            // String concatenation uses Double.toString, so 2.5 renders as 2.5 and a whole 3 as
            // 3.0.
            return "" + pm.getDouble(parameter.getColumn());
        }
    }
}
