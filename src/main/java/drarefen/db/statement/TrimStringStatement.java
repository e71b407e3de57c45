/*
 * Binds a string from pm read through getTrimString. set binds an input or registers a VARCHAR
 * output on a callable statement, add binds a prepared statement, and getSQLString renders a
 * quoted literal. set and add each advance the shared ExecuteBean index by one.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;

import org.apache.commons.lang3.StringUtils;

public class TrimStringStatement extends BaseStatement {
    private static final long serialVersionUID = -4466934021727996249L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean,
                    Parameter parameter) throws SQLException {

        // Out parameters take no value from pm; only the VARCHAR type is registered at the current
        // index.
        if (parameter.isIn()) { //in
            cstm.setString(exeBean.getIndex(),
                           exeBean.getPm().getTrimString(parameter.getColumn()));
        } else { //out
            cstm.registerOutParameter(exeBean.getIndex(), Types.VARCHAR);
        }
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean,
                  Parameter parameter) throws SQLException {

        pstm.setString(exeBean.getIndex(),
                       exeBean.getPm().getTrimString(parameter.getColumn()));
        exeBean.addIndex();
    }


    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {

        // Apostrophes in the value from getTrimString are doubled to keep the literal closed, so
        // it's gives 'it''s'.
        return "'" +
               StringUtils.replace(exeBean.getPm().getTrimString(parameter.getColumn()), "'", "''") + "'";
    }
}
