/*
 * Binds the current time as a Timestamp and records the same moment in WParam under the column
 * name, which lets getSQLString render it after binding. set accepts only in parameters, while add
 * binds without a direction check; both advance the ExecuteBean index. getSQLString formats the
 * stored time per database: Oracle gets a to_date call and other databases get a quoted string.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

public class NowStatement extends BaseStatement {


	private static final long serialVersionUID = -6710611537036115120L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();

		if(parameter.isIn()){
			// A single Date feeds both the bound Timestamp and the stored value, so the two share
			// one instant.
			Date now = new Date();
			Timestamp st = new Timestamp(now.getTime());
			cstm.setTimestamp(exeBean.getIndex(), st);
			pm.addParameter(parameter.getColumn().trim(), now);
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
		Date now = new Date();
		Timestamp st = new Timestamp(now.getTime());
        pstm.setTimestamp(exeBean.getIndex(), st);
		pm.addParameter(parameter.getColumn().trim(), now);
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		String sql = "";
		// Oracle receives an explicit to_date conversion, and the format passed to getTimeString
		// matches the to_date mask digit for digit, with HH pairing with hh24.
		if(exeBean.isOracle()){
			sql = "to_date('"+ pm.getTimeString(parameter.getColumn(),"yyyyMMddHHmmss") + "','yyyyMMddhh24miss')";
		}else{
			// Other databases receive quoted text in the yyyy/MM/dd HH:mm:ss layout and convert it
			// themselves.
			sql = "'" + pm.getTimeString(parameter.getColumn(),"yyyy/MM/dd HH:mm:ss") + "'";
		}
		return sql;
	}

}
