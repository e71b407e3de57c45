/*
 * Binds a string for a contains-style LIKE by wrapping the column text in percent wildcards on
 * both sides. set and add bind the wrapped value at the ExecuteBean's current position and then
 * advance it. getSQLString renders the same pattern as a quoted literal.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class LikeStringStatement extends BaseStatement {

	private static final long serialVersionUID = 3683855377699735260L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		if(parameter.isIn()){
			// "abc" binds as "%abc%". Any percent or underscore already in the value is passed
			// through unchanged and also acts as a wildcard.
			cstm.setString(exeBean.getIndex(), "%" + pm.getString(parameter.getColumn()) + "%");
		} else {
			//out parameter
			cstm.registerOutParameter(exeBean.getIndex(), java.sql.Types.VARCHAR);
		}
		exeBean.addIndex();
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		pstm.setString(exeBean.getIndex(), "%" + pm.getString(parameter.getColumn()) + "%");
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		// Quotes are doubled inside the wildcards: a'b renders as '%a''b%'.
		return "'%" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") + "%'";
	}

}
