/*
 * Binds a string from pm under the parameter's column. set binds an input or registers a VARCHAR
 * output on a callable statement, add binds a prepared statement, and getSQLString renders a
 * quoted literal. Binding calls advance the shared ExecuteBean index by one.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class StringStatement extends BaseStatement {
    private static final long serialVersionUID = 3683855377699735260L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
                    Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        
        if (parameter.isIn()) { //in
            cstm.setString(exeBean.getIndex(), pm.getString(parameter.getColumn()));
        } else { //out
            cstm.registerOutParameter(exeBean.getIndex(), Types.VARCHAR);
        }
        // The index advances for out parameters too, because each registered output takes its own
        // position.
        exeBean.addIndex();
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
                  Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
    	pstm.setString(exeBean.getIndex(), pm.getString(parameter.getColumn()));
        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        // Apostrophes are doubled so the value stays inside the literal; for example, it's renders
        // as 'it''s'.
        return "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") + "'";
    }
}
