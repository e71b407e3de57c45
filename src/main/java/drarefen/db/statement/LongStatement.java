/*
 * Binds a long column value from WParam, and registers out parameters as BIGINT. set and add bind
 * at the ExecuteBean's current position and then advance it by one. getSQLString renders the
 * number as unquoted text and does not move the index.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

public class LongStatement extends BaseStatement {

	private static final long serialVersionUID = -1859877757268026378L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		if(parameter.isIn()){
			// The value goes straight through getLong, with no empty-column null branch.
			cstm.setLong(exeBean.getIndex(), pm.getLong(parameter.getColumn()));
		} else {
			//out parameter
			cstm.registerOutParameter(exeBean.getIndex(), java.sql.Types.BIGINT);
		}
		// The index advances once per parameter, in or out, so later parameters line up.
		exeBean.addIndex();
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		pstm.setLong(exeBean.getIndex(), pm.getLong(parameter.getColumn()));
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		// The long becomes its decimal text unquoted, so 9000000000 renders as 9000000000.
		return "" + pm.getLong(parameter.getColumn());
	}

}
