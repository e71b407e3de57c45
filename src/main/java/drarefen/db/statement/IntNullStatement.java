/*
 * Binds an integer column value from the request's WParam into JDBC statements, and sends a typed
 * SQL NULL when the column is empty. set handles CallableStatement in and out parameters, add
 * fills a PreparedStatement placeholder, and getSQLString renders the same value as literal SQL
 * text. set and add bind at the ExecuteBean's current placeholder position and then advance it,
 * while getSQLString leaves that position untouched.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

public class IntNullStatement extends BaseStatement {

	private static final long serialVersionUID = 6486928918443159529L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		if(parameter.isIn()){
			if(pm.isEmpty(parameter.getColumn())){
				// An empty column is bound as an INTEGER-typed null and never reaches getInt.
				cstm.setNull(exeBean.getIndex(), java.sql.Types.INTEGER);
			}else{
				cstm.setInt(exeBean.getIndex(), pm.getInt(parameter.getColumn()));
			}
		} else {
			//out parameter
			cstm.registerOutParameter(exeBean.getIndex(), java.sql.Types.INTEGER);
		}
		// The position advances after both branches, because an out parameter also takes a
		// placeholder slot; without this the next parameter would overwrite this one.
		exeBean.addIndex();
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		if(pm.isEmpty(parameter.getColumn())){
			pstm.setNull(exeBean.getIndex(), java.sql.Types.INTEGER);
		}else{
			pstm.setInt(exeBean.getIndex(), pm.getInt(parameter.getColumn()));
		}
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		if(pm.isEmpty(parameter.getColumn())){
			// The value is unquoted, so it reads as the SQL NULL keyword rather than the string
			// 'null'.
			return "null";
		}
		return "" + pm.getInt(parameter.getColumn());
	}

}
