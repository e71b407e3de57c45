/*
 * Draws a number from a named sequence through the ExecuteBean's agent, binds it into a prepared
 * statement and writes it back into WParam under the column name. When the parameter has a format
 * pattern, the number is bound as formatted text; otherwise it is bound as an int. getSQLString
 * reads the stored value back from WParam, so it shows the generated number only after add has run
 * on the same WParam. Callable statements are rejected.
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

public class MseqStatement extends BaseStatement {

	private static final long serialVersionUID = -3561245530406065527L;

	@Override
	public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter)
			throws SQLException {
		// Sequence generation is supported only for prepared statements, so any callable use fails
		// here.
		throw new SQLException("No this Type");
	}

	@Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
			Parameter parameter) throws SQLException {
		WParam pm = exeBean.getPm();
		// A non-empty format selects the text branch, and getSQLString applies the same test, so
		// the stored and rendered forms agree.
		if(parameter.getFormat().length() > 0){
			NumberFormat formatter = new DecimalFormat(parameter.getFormat());
			int seq = 0;
			// With no second name, the one-key getSequence overload is used; otherwise the two-key
			// overload is used.
			if(StringUtils.isEmpty(parameter.getSeqName2())){
				seq = exeBean.getAgent().getSequence(parameter.getSeqName());
			}else{
				seq = exeBean.getAgent().getSequence(parameter.getSeqName(),parameter.getSeqName2());
			}
			// DecimalFormat pads to the pattern: format "0000" with sequence 7 gives "0007".
			String seq2 = formatter.format(seq);
			pstm.setString(exeBean.getIndex(),seq2);
			// The generated text is stored under the trimmed column name, so getSQLString and
			// later parameters can read it back.
			pm.addParameter(parameter.getColumn().trim(), seq2);
		}else{
			int seq = 0;
			
			if(StringUtils.isEmpty(parameter.getSeqName2())){
				seq = exeBean.getAgent().getSequence(parameter.getSeqName());
			}else{
				seq = exeBean.getAgent().getSequence(parameter.getSeqName(),parameter.getSeqName2());
			}
			
			pstm.setInt(exeBean.getIndex(),seq);
			// The unformatted number is stored as an int, matching the getInt read in
			// getSQLString.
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
			// An unformatted sequence renders unquoted, so 7 renders as 7.
			sql = "" + pm.getInt(parameter.getColumn());
		}
		return sql;
	}
}
