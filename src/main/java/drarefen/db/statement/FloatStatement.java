/*
 * Binds a float column via pm.getFloat with no empty check, registers out parameters as FLOAT, and
 * renders the value as Float.toString text.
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
 * 参数封装字段
 *
 */
public class FloatStatement extends BaseStatement {

    private static final long serialVersionUID = -3022079774223612405L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            // The value is bound with float precision, roughly seven significant decimal digits.
            cstm.setFloat(exeBean.getIndex(), pm.getFloat(parameter.getColumn()));
        } else {
            cstm.registerOutParameter(exeBean.getIndex(), Types.FLOAT);
        }
        // The index advances in both branches, so placeholder positions stay in step.
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        pstm.setFloat(exeBean.getIndex(), pm.getFloat(parameter.getColumn()));
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        // Concatenation yields Float.toString text, e.g. 1.5f renders as 1.5 and 2f as 2.0.
        return "" + pm.getFloat(parameter.getColumn());
    }
}
