/*
 * Binds a trimmed column string that is right-padded with spaces to the parameter's size, for
 * comparison with fixed-width text. set and add bind the padded value at the ExecuteBean's current
 * position and then advance it. getSQLString renders the same padded text as a quoted literal.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class RPadStringStatement extends BaseStatement {

	private static final long serialVersionUID = -4466934021727996249L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		if(parameter.isIn()){
			// The value is trimmed first and then padded on the right, so " ab " with size 5
			// becomes "ab   ". StringUtils.rightPad returns a value longer than the size
			// unchanged, so nothing is cut.
			cstm.setString(exeBean.getIndex(), StringUtils.rightPad(pm.getTrimString(parameter.getColumn()), parameter.getSize()) );
		} else {
			//out parameter
			cstm.registerOutParameter(exeBean.getIndex(), java.sql.Types.VARCHAR);
		}
		// The index advances for in and out parameters alike, so the next parameter binds to the
		// following slot.
		exeBean.addIndex();
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		pstm.setString(exeBean.getIndex(), StringUtils.rightPad(pm.getTrimString(parameter.getColumn()), parameter.getSize()));
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		// Padding runs before the quotes are doubled, so the size counts the raw characters, and
		// the literal can be longer when the value contains quotes.
		return "'" + StringUtils.replace(StringUtils.rightPad(pm.getTrimString(parameter.getColumn()), parameter.getSize()), "'", "''") + "'";
	}

}
