/*
 * Draws a value from the ExecuteBean agent's sequence named by seqName and binds it into a
 * prepared statement. It also records the value in pm under the trimmed column, so getSQLString
 * can render it from pm without drawing again. Callable statements are rejected.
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

public class SeqStatement extends BaseStatement {

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        throw new SQLException("No this Type");
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        // With a non-empty format the number goes through DecimalFormat and is bound as text; for
        // example, the pattern "00000" turns 42 into "00042".
        if (parameter.getFormat().length() > 0) {
            NumberFormat formatter = new DecimalFormat(parameter.getFormat());
            int seq = exeBean.getAgent().getSeq(parameter.getSeqName());
            String seq2 = formatter.format(seq);
            pstm.setString(exeBean.getIndex(), seq2);
            pm.addParameter(parameter.getColumn().trim(), seq2);
        } else {
            int seq = exeBean.getAgent().getSeq(parameter.getSeqName());
            pstm.setInt(exeBean.getIndex(), seq);
            pm.addParameter(parameter.getColumn().trim(), seq);
        }

        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String sql = "";
        // This test mirrors add: formatted values were stored as strings and are quoted with
        // apostrophes doubled, while plain values are read back as an int.
        if (parameter.getFormat().length() > 0) {
            sql = "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") + "'";
        } else {
            sql = "" + pm.getInt(parameter.getColumn());
        }
        return sql;
    }
}
