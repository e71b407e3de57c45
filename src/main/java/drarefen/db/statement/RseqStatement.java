package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

/**
 * Binds a generated text id for inserts; stored procedure calls are not supported.
 */
public class RseqStatement extends BaseStatement {
    private static final long serialVersionUID = 1420104181633607981L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        // Callable statements always fail for this type.
        throw new SQLException("No this Type");
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        // If building the id throws, for example when seqName is not a number, the insert fails.
        String id = "";
        try {
            String systemTime = Long.toHexString(System.currentTimeMillis());
            // nextInt(50000) yields 0 to 49999, so this hex part is 1 to 4 digits ("0" to "c34f").
            String random = Integer.toHexString(new Random().nextInt(50000));

            // id = hex time, padded by the length given in seqName, followed by a random hex part
            id = StringUtils.rightPad(systemTime, Integer.parseInt(parameter.getSeqName()) - random.length()) + random;
        }
        catch (Exception e) {
            throw new SQLException(e);
        }
        pstm.setString(exeBean.getIndex(), id);
        pm.addParameter(parameter.getColumn(), id);

        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        // Renders the column value held in pm, which add set to the generated id.
        return "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") +"'";
    }
}
