/*
 * Binds a date-time parameter whose column is either KEY_NOW, matched without regard to case, or
 * the name of a value in pm. For KEY_NOW the current time is used, and a Date is also stored in pm
 * under that name; otherwise pm supplies the value. set covers callable statements, including
 * TIMESTAMP output registration, add covers prepared statements, and getSQLString writes a literal
 * for the target database.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.util.DatePlus;
import drarefen.vo.WParam;

public class TimestampStatement extends BaseStatement {
    private static final long serialVersionUID = 1826116029756433218L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();

        if (parameter.isIn()) { //in
            String v = parameter.getColumn();
            if (v.equalsIgnoreCase(KEY_NOW)) {
            	// The stored Date and the bound Timestamp come from separate clock reads, so they
            	// may differ slightly.
            	pm.addParameter(v, new Date());
            	cstm.setTimestamp(exeBean.getIndex(), new Timestamp(new Date().getTime()));
            } else {
            	cstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
            }
        } else { //out
            cstm.registerOutParameter(exeBean.getIndex(), Types.TIMESTAMP);
        }
        exeBean.addIndex();
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        if (v.equalsIgnoreCase(KEY_NOW)) {
        	pm.addParameter(v, new Date());
        	pstm.setTimestamp(exeBean.getIndex(), new Timestamp(new Date().getTime()));
        } else {
        	pstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
        }
        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        String sql = "";
        if (v.equalsIgnoreCase(KEY_NOW)) {
            // For Oracle, the 14-digit yyyyMMddHHmmss text is wrapped in to_date with the matching
            // yyyyMMddhh24miss mask; other databases get a quoted yyyy/MM/dd HH:mm:ss string.
            if (exeBean.isOracle()) {
                sql = "to_date('" + DatePlus.date2DateString(new Date(), "yyyyMMddHHmmss") + "'," +
                "'yyyyMMddhh24miss')";
            } else {
                sql = "'" + DatePlus.date2DateString(new Date(), "yyyy/MM/dd HH:mm:ss") + "'";
            }
        } else {
            try {
                if (exeBean.isOracle()) {
                    sql = "to_date('" + DatePlus.date2DateString(pm.getDate(v), "yyyyMMddHHmmss") + "'," +
                    "'yyyyMMddhh24miss')";
                } else {
                    sql = "'" + DatePlus.date2DateString(pm.getDate(v), "yyyy/MM/dd HH:mm:ss") + "'";
                }
            } catch (Exception ex2) {
                // A value that pm cannot provide as a Date, or that fails to format, renders as
                // the empty literal ''; the KEY_NOW branch has no such fallback.
                sql = "''";
            }
        }
        return sql;
    }
}
