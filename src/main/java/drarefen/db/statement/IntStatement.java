/*
 * Binds an integer column value from WParam without any empty-column check, so whatever pm.getInt
 * returns is what gets sent. set handles callable in and out parameters and add fills a prepared
 * placeholder; both advance the ExecuteBean index by one. getSQLString renders the number as
 * unquoted text and does not move the index.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

public class IntStatement extends BaseStatement {

	private static final long serialVersionUID = 6486928918443159529L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		if(parameter.isIn()){
			cstm.setInt(exeBean.getIndex(), pm.getInt(parameter.getColumn()));
		} else {
			//out parameter
			cstm.registerOutParameter(exeBean.getIndex(), java.sql.Types.INTEGER);
		}
		// Each parameter, in or out, uses exactly one position, so the following parameter binds
		// to the next one.
		exeBean.addIndex();
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		pstm.setInt(exeBean.getIndex(), pm.getInt(parameter.getColumn()));
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		// Concatenating with "" turns the int into its decimal text unquoted, so 42 renders as 42.
		return "" + pm.getInt(parameter.getColumn());
	}

}
