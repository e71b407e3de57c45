/*
 * Expands an int[] from the parameter map into consecutive placeholders, one per element, and
 * renders the same values as a parenthesised list; callable statements are rejected.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.text.TextStringBuilder;

/**
 * 获取Obj设置成int类型Array
 *
 */
public class IntInStatement extends BaseStatement {

    private static final long serialVersionUID = 3683855377699735260L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        throw new SQLException("No this Type");
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        Object dd = pm.get(parameter.getColumn());
        // A value that is not an int[] binds nothing and leaves the index unchanged, so the SQL
        // must contain exactly one placeholder per element.
        if (dd instanceof int[]) {
            int[] dds = (int[]) dd;
            for (int i = 0; i < dds.length; i++) {
                pstm.setInt(exeBean.getIndex(), dds[i]);
                // The index advances per element, e.g. {4,7} binds 4 at the current position and 7
                // at the next.
                exeBean.addIndex();
            }
        }
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        Object dd = pm.get(parameter.getColumn());
        TextStringBuilder values = new TextStringBuilder();
        if (dd instanceof int[]) {
            int[] dds = (int[]) dd;
            for (int i = 0; i < dds.length; i++) {
                values.append(",").append(dds[i]);
            }
        }
        // ",a,b)" -> ",(a,b)" -> "(a,b)"
        values.append(")");
        // For {4,7} the builder holds ",4,7)"; inserting at position 1 gives ",(4,7)", and
        // substring(1) drops the leading comma.
        values.insert(1, "(");
        return values.substring(1);
    }
}
