/*
 * Binds a user value that is already stored in WParam under the column name, so it relies on
 * nothing outside WParam. set binds in parameters as strings and registers out parameters as
 * VARCHAR; add binds the same string; both advance the ExecuteBean index. getSQLString renders the
 * value as a quoted literal and does not move the index.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class OpStatement2 extends BaseStatement {

    private static final long serialVersionUID = 1387212431784488821L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
            throws SQLException {
        WParam pm = exeBean.getPm();
        
        if(parameter.isIn()){
            // The value is read from WParam rather than from the current user, so it must be
            // stored there before binding.
            cstm.setString(exeBean.getIndex(), pm.getString(parameter.getColumn()));
        }else{
            //out parameter
            cstm.registerOutParameter(exeBean.getIndex(), java.sql.Types.VARCHAR);
        }
        // The index advances for in and out parameters alike, so the following parameter lands on
        // the next placeholder.
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();

        // Nothing is written back, because the value already lives in WParam.
        pstm.setString(exeBean.getIndex(),pm.getString(parameter.getColumn()));
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter)
            throws SQLException {
        WParam pm = exeBean.getPm();
        // Single quotes are doubled so the literal stays closed: a'b renders as 'a''b'.
        return "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") +"'";
    }
}
