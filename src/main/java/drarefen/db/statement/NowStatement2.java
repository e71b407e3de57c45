/*
 * Binds a timestamp that is already stored in WParam under the column name rather than taking the
 * current time. set accepts only in parameters, while add binds without a direction check; both
 * advance the ExecuteBean index. getSQLString renders the stored time as an Oracle to_date call
 * or, on other databases, as quoted text.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

public class NowStatement2 extends BaseStatement {

    private static final long serialVersionUID = -6710611537036115120L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
            throws SQLException {
        WParam pm = exeBean.getPm();

        if(parameter.isIn()){
            
            // Whatever pm.getTimestamp returns for the column, including for an empty one, is
            // passed to the driver unchanged.
            cstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(parameter.getColumn()));
            exeBean.addIndex();
            return;
        }
        // Out parameters are refused, and the index is not advanced on this path.
        throw new SQLException("No this Type");
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();        
        // Nothing is written back to WParam, because the value already comes from there.
        pstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(parameter.getColumn()));
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter)
            throws SQLException {
        WParam pm = exeBean.getPm();
        String sql = "";
        if(exeBean.isOracle()){
            // The format passed to getTimeString and the to_date mask describe the same
            // fourteen-digit layout, so the text converts back exactly.
            sql = "to_date('"+ pm.getTimeString(parameter.getColumn(),"yyyyMMddHHmmss") + "','yyyyMMddhh24miss')";
        }else{
            // Non-Oracle databases receive the time as quoted yyyy/MM/dd HH:mm:ss text.
            sql = "'" + pm.getTimeString(parameter.getColumn(),"yyyy/MM/dd HH:mm:ss") + "'";
        }
        return sql;
    }

}
