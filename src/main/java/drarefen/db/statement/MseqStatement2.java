/*
 * Binds a sequence value that is already in WParam under the column name rather than drawing a new
 * one. A non-empty format pattern selects string binding and an empty one selects int binding, the
 * same test that MseqStatement uses when it stores the value. getSQLString renders the value with
 * the matching quoting, and callable statements are rejected.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class MseqStatement2 extends BaseStatement {

	private static final long serialVersionUID = -3561245530406065527L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		// Only prepared statements are supported, so any callable use fails.
		throw new SQLException("No this Type");
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		// A non-empty format means the value is held as text such as "0007", so it is bound as a
		// string to keep the leading zeros.
		if(parameter.getFormat().length() > 0){
			pstm.setString(exeBean.getIndex(),pm.getString(parameter.getColumn()));
		}else{
			pstm.setInt(exeBean.getIndex(),pm.getInt(parameter.getColumn()));
		}
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		String sql = "";
		if(parameter.getFormat().length() > 0){
			// Formatted values render quoted with their quotes doubled, so 0007 renders as '0007'.
			sql = "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") + "'";
		}else{
			sql = "" + pm.getInt(parameter.getColumn());
		}
		return sql;
	}

}
