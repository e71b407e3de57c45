/*
 * Binds date-time values that are expected to be present. The now() key binds the current
 * timestamp and records the current Date in the parameter map. Any other column is read as a
 * timestamp with no empty check. getSQLString renders an Oracle to_date call or quoted text.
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

/**
 * 参数封装字段：时间无null
 *
 */
public class DateStatement extends BaseStatement {
    private static final long serialVersionUID = 4073820323662361191L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            String v = parameter.getColumn();
            if (v.equalsIgnoreCase(KEY_NOW)) {
                pm.addParameter(v, new Date());
                cstm.setTimestamp(exeBean.getIndex(), new Timestamp(new Date().getTime()));
            } else {
                // Whatever pm.getTimestamp returns for the column is passed straight to the
                // driver, with no empty check.
                cstm.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
            }
        } else {
            cstm.registerOutParameter(exeBean.getIndex(), Types.DATE);
        }
        // The index advances for both in and out parameters, keeping positions aligned with the
        // placeholders.
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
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
            //现在
            if (exeBean.isOracle()) {
                sql = "to_date('" + DatePlus.date2DateString(new Date(), "yyyyMMddHHmmss") + "','yyyyMMddhh24miss')";
            } else {
                sql = "'" + DatePlus.date2DateString(new Date(), "yyyy/MM/dd HH:mm:ss") + "'";
            }
        } else {
            //存在的
            try {
                if (exeBean.isOracle()) {
                    // to_date with yyyyMMddhh24miss reads the fourteen digits produced by
                    // yyyyMMddHHmmss, with the hour in 24-hour form.
                    sql = "to_date('" + DatePlus.date2DateString(pm.getDate(v), "yyyyMMddHHmmss") + "','yyyyMMddhh24miss')";
                } else {
                    sql = "'" + DatePlus.date2DateString(pm.getDate(v), "yyyy/MM/dd HH:mm:ss") + "'";
                }
            } catch (Exception ex2) {
                // Any failure while reading or formatting the stored date renders the empty
                // literal '' instead of propagating, so building the SQL text does not abort.
                sql = "''";
            }
        }

        return sql;
    }
}
