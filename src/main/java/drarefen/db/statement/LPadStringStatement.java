/*
 * Binds a trimmed column string that is left-padded with spaces to the parameter's size, which
 * suits fixed-width text compared right-aligned. set and add bind the padded value at the
 * ExecuteBean's current position and then advance it. getSQLString produces the same padded text
 * as a quoted literal.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class LPadStringStatement extends BaseStatement {

	private static final long serialVersionUID = -4466934021727996249L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		if(parameter.isIn()){
			// The value is trimmed first and then padded, so " 12 " with size 5 becomes "   12".
			// StringUtils.leftPad returns a value longer than the size unchanged, so nothing is
			// truncated.
			cstm.setString(exeBean.getIndex(), StringUtils.leftPad(pm.getTrimString(parameter.getColumn()), parameter.getSize()) );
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
		pstm.setString(exeBean.getIndex(), StringUtils.leftPad(pm.getTrimString(parameter.getColumn()), parameter.getSize()));
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		// Padding runs before the quotes are doubled, so the size counts the raw characters, and a
		// value containing quotes gives a longer literal.
		return "'" + StringUtils.replace(StringUtils.leftPad(pm.getTrimString(parameter.getColumn()), parameter.getSize()), "'", "''") + "'";
	}

}
