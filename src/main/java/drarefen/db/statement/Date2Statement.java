/*
 * Binds date-only values. The stored value, or the current time for the now() key, is reformatted
 * to yyyy/MM/dd text and written back into the parameter map. The bound timestamp is then read
 * from that date-only text. getSQLString builds separate literals for Oracle, PostgreSQL and other
 * databases.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.util.DatePlus;
import drarefen.vo.WParam;

/**
 * 时间类(只有日期)
 *
 */
public class Date2Statement extends BaseStatement {
    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            String v = parameter.getColumn();
            // For now(), the current Date is stored under the key "now()" and then overwritten by
            // its yyyy/MM/dd text, so the timestamp is read back from date-only text.
            if (v.equalsIgnoreCase(KEY_NOW)) {
                pm.addParameter(v, new Date());
                pm.addParameter(v, pm.getTimeString(v, "yyyy/MM/dd"));
                cstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
            } else {
                // The caller's map entry is replaced with its date-only text, so later readers of
                // this column see the string, not the original value.
                pm.addParameter(v, pm.getTimeString(v, "yyyy/MM/dd"));
                cstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
            }
        } else {
            cstm.registerOutParameter(exeBean.getIndex(), Types.DATE);
        }

        // The index advances in both branches, so the next parameter binds to the following
        // position.
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        // Same conversion as set, without an out-parameter branch.
        if (v.equalsIgnoreCase(KEY_NOW)) {
            pm.addParameter(v, new Date());
            pm.addParameter(v, pm.getTimeString(v, "yyyy/MM/dd"));
            pstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
        } else {
            pm.addParameter(v, pm.getTimeString(v, "yyyy/MM/dd"));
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
            //现在
            if (exeBean.isOracle()) {
                sql = "to_date('" + DatePlus.date2DateString(new Date(), "yyyyMMdd") + "','yyyyMMdd')";
            } else if (exeBean.isPostgresql()) {
                sql = "to_timestamp('" + DatePlus.date2DateString(new Date(), "yyyy-MM-dd") + "','YYYY-MM-DD')";
            } else {
                sql = "'" + DatePlus.date2DateString(new Date(), "yyyy/MM/dd") + "'";
            }
        } else {
            //存在的
            try {
                if (exeBean.isOracle()) {
                    // Digits in the pattern are literal, so the text is eight date digits followed
                    // by 000000 and the time part is always zero.
                    sql = "to_date('" + DatePlus.date2DateString(pm.getDate(v), "yyyyMMdd000000") + "','yyyyMMdd000000')";
                } else if (exeBean.isPostgresql()) {
                    sql = "to_timestamp('" + DatePlus.date2DateString(pm.getDate(v), "yyyyMMdd000000") + "','YYYYMMDD000000')";
                } else {
                    sql = "'" + DatePlus.date2DateString(pm.getDate(v), "yyyy/MM/dd") + "'";
                }
            } catch (Exception ex2) {
                // A missing or unreadable value yields the empty string literal '' instead of an
                // exception.
                sql = "''";
            }
        }
        return sql;
    }
}
