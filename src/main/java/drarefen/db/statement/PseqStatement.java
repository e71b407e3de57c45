/*
 * Draws a sequence number keyed by a sequence name plus a second key, which is read from WParam
 * under the column named by the parameter's prefix. It binds the result into a prepared statement
 * and stores it back into WParam under the column name. With a format pattern, the prefix text is
 * also put in front of the formatted number; without one, only the bare number is bound. Callable
 * statements are rejected.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class PseqStatement extends BaseStatement {

	private static final long serialVersionUID = 1188217204057487809L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		// Sequence generation is supported only for prepared statements, so any callable use
		// fails.
		throw new SQLException("No this Type");
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		if(parameter.getFormat().length() > 0){
			NumberFormat formatter = new DecimalFormat(parameter.getFormat());
			// The prefix column's value serves both as the second sequence key and as the leading
			// text of the result.
			String seqName2 = pm.getString(parameter.getPrefix());
			int seq = exeBean.getAgent().getSequence(parameter.getSeqName(),seqName2);
			// A prefix "A", format "000" and sequence 12 give "A012".
			String seq2 = seqName2 + formatter.format(seq);
			pstm.setString(exeBean.getIndex(),seq2);
			// The composed text is stored back, so getSQLString can render it as a quoted literal.
			pm.addParameter(parameter.getColumn().trim(), seq2);
		}else{
			// Here the prefix only selects which counter is used, and the bound value is the bare
			// int.
			String seqName2 = pm.getString(parameter.getPrefix());
			int seq = exeBean.getAgent().getSequence(parameter.getSeqName(),seqName2);
			pstm.setInt(exeBean.getIndex(),seq);
			// The int is stored, matching the getInt read in getSQLString's unformatted branch.
			pm.addParameter(parameter.getColumn().trim(), seq);
		}
		exeBean.addIndex();
	}

	@Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		WParam pm = exeBean.getPm();
		String sql = "";
		if(parameter.getFormat().length() > 0){
			sql = "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") + "'";
		}else{
			// An unformatted sequence renders unquoted, so 12 renders as 12.
			sql = "" + pm.getInt(parameter.getColumn());
		}
		return sql;
	}

}
