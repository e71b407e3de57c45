/*
 * Binds full date-time values that may be absent. The now() key binds the current timestamp and
 * records the current Date in the parameter map. An empty column binds SQL NULL, and any other
 * column is read as a timestamp. getSQLString mirrors these cases, using to_date for Oracle and
 * quoted text elsewhere.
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
 * 参数封装字段日期类型
 *
 */
public class DateNullStatement extends BaseStatement {
    private static final long serialVersionUID = 4073820323662361191L;

    @Override
    public void set(CallableStatement statement, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            String v = parameter.getColumn();
            if (v.equalsIgnoreCase(KEY_NOW)) {
                // Storing the current Date under the key "now()" leaves it in the parameter map
                // for code that reads the map after binding.
                pm.addParameter(v, new Date());
                statement.setTimestamp(exeBean.getIndex(), new Timestamp(new Date().getTime()));
            } else if (pm.isEmpty(parameter.getColumn())) {
                // Empty values bind a NULL typed as DATE, so no timestamp conversion is attempted.
                statement.setNull(exeBean.getIndex(), Types.DATE);
            } else {
                statement.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
            }
        } else {
            statement.registerOutParameter(exeBean.getIndex(), Types.DATE);
        }
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement statement, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        if (v.equalsIgnoreCase(KEY_NOW)) {
            pm.addParameter(v, new Date());
            statement.setTimestamp(exeBean.getIndex(), new Timestamp(new Date().getTime()));
        } else if (pm.isEmpty(parameter.getColumn())) {
            statement.setNull(exeBean.getIndex(), Types.DATE);
        } else {
            statement.setTimestamp(exeBean.getIndex(), pm.getTimestamp(v));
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
                // Java's HH:mm:ss and Oracle's hh24miss both use 24-hour time, so the fourteen
                // digits round-trip, e.g. 2 pm is written as 14 in the hour slot.
                sql = "to_date('" + DatePlus.date2DateString(new Date(), "yyyyMMddHHmmss") + "','yyyyMMddhh24miss')";
            } else {
                // Other databases get a quoted yyyy/MM/dd HH:mm:ss string; unlike the date-only
                // handler, there is no PostgreSQL branch here.
                sql = "'" + DatePlus.date2DateString(new Date(), "yyyy/MM/dd HH:mm:ss") + "'";
            }
        } else if (pm.isEmpty(parameter.getColumn())) {
            // Unquoted null, so an empty column becomes SQL NULL in the rendered text.
            sql = "null";
        } else {
            //存在的
            if (exeBean.isOracle()) {
                sql = "to_date('" + DatePlus.date2DateString(pm.getDate(v), "yyyyMMddHHmmss") + "','yyyyMMddhh24miss')";
            } else {
                sql = "'" + DatePlus.date2DateString(pm.getDate(v), "yyyy/MM/dd HH:mm:ss") + "'";
            }
        }

        return sql;
    }
}
