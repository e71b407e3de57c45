/*
 * Binds a short read from pm under the parameter's column. set binds an input or registers a
 * SMALLINT output on a callable statement, add binds a prepared statement, and getSQLString
 * renders the number unquoted. set and add each advance the shared ExecuteBean index by one.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

public class ShortStatement extends BaseStatement {
    private static final long serialVersionUID = -7542785822600528651L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();

        if (parameter.isIn()) { //in
            cstm.setShort(exeBean.getIndex(), pm.getShort(parameter.getColumn()));
        } else { //out
            cstm.registerOutParameter(exeBean.getIndex(), Types.SMALLINT);
        }
        exeBean.addIndex();
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        pstm.setShort(exeBean.getIndex(), pm.getShort(parameter.getColumn()));
        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        // Concatenating with "" turns the short into its decimal text, so 7 renders as 7 with no
        // quotes.
        return "" + pm.getShort(parameter.getColumn());
    }
}
