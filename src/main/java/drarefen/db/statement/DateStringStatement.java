/*
 * Binds a date column as formatted text rather than a temporal type. It uses the parameter's own
 * format, or yyyy/MM/dd when none is given, and registers out parameters as VARCHAR.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数封装字段
 *
 */
public class DateStringStatement extends BaseStatement {
    private static final long serialVersionUID = 4073820323662361191L;

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            String format = parameter.getFormat();
            // StringUtils.isEmpty treats both null and "" as missing, so either falls back to the
            // default pattern.
            if (StringUtils.isEmpty(format)) {
                format = "yyyy/MM/dd";
            }
            // The value is sent through setString, so the database receives text in the chosen
            // pattern rather than a DATE.
            cstm.setString(exeBean.getIndex(), pm.getTimeString(parameter.getColumn(), format));
        } else {
            cstm.registerOutParameter(exeBean.getIndex(), Types.VARCHAR);
        }
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String format = parameter.getFormat();
        if (StringUtils.isEmpty(format)) {
            format = "yyyy/MM/dd";
        }
        // Same formatting as set; add has no out-parameter case.
        pstm.setString(exeBean.getIndex(), pm.getTimeString(parameter.getColumn(), format));
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String format = parameter.getFormat();
        if (StringUtils.isEmpty(format)) {
            format = "yyyy/MM/dd";
        }
        // The formatted text is returned quoted, as the string it is bound as.
        return "'" + pm.getTimeString(parameter.getColumn(), format) + "'";
    }
}
