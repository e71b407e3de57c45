/*
 * Binds the value returned by ThreadCenter.getUser() into prepared or callable statements and
 * records it in WParam under the column name. set and add advance the ExecuteBean index after
 * binding. getSQLString calls ThreadCenter again instead of reading WParam, so the rendered text
 * matches the bound value only while getUser() keeps returning the same value.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class OpStatement extends BaseStatement {

	private static final long serialVersionUID = 1387212431784488821L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		
		if(parameter.isIn()){
			// An in parameter gets the user value; an out parameter is only registered as VARCHAR.
			cstm.setString(exeBean.getIndex(),ThreadCenter.getUser());
		}else{
			//out parameter
			cstm.registerOutParameter(exeBean.getIndex(), java.sql.Types.VARCHAR);
		}
		
		// This runs after both branches, so the user value is recorded in WParam even for an out
		// parameter.
		pm.addParameter(parameter.getColumn().trim(), ThreadCenter.getUser());
		exeBean.addIndex();
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();

		pstm.setString(exeBean.getIndex(),ThreadCenter.getUser());
		// The stored copy lets later parameters or steps read the user value from WParam under the
		// trimmed column name.
		pm.addParameter(parameter.getColumn().trim(), ThreadCenter.getUser());
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		// Quotes in the user value are doubled, so O'Neil renders as 'O''Neil'.
		return "'" + StringUtils.replace(ThreadCenter.getUser(), "'", "''") +"'";
	}

}
