/*
 * Supplies database-specific operations to the query layer: drawing numbers from a database
 * sequence through dual or from a counter table, running paged searches that first store a total
 * row count, and turning result rows into WParam maps keyed by column label. Each method works on
 * the connection held by the given DBAgent or ExecuteBean. The sequence methods catch every
 * exception, log it, set the agent's error flag and return 0 or the last value read instead of
 * throwing. The (1) markers in the templates are replaced as plain text before preparing, so table
 * and sequence names are spliced in rather than bound.
 */
package drarefen.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import drarefen.log.LogUtil;
import drarefen.vo.WParam;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class NormalDBAgent extends BaseQueryAgent {
	private static final String LOB_UPDATE_SQL = "update (1) set (2) = ? where (3)",
			LOB_SELECT_SQL = "select (2) from (1) where (3) for update",
			DUAL_NEXT_SEQ_SQL = "select (1).nextVal as seq from dual",
			SEQUENCE_SEQ_SELECT_SQL = "select seq from (1) where name = ? and id = ? for update",
			SEQUENCE_SEQ_INSERT_SQL = "insert into (1) (name,id,seq) values(?,?,1)",
			SEQUENCE_SEQ_UPDATE_SQL = "update (1) set seq=? where name= ? and id = ?";

	private static final String SEQUENCE_SEQ_SELECT_SQL2 = "select seq from (1) where name = ? for update";
	private static final String SEQUENCE_SEQ_INSERT_SQL2 = "insert into (1) (name,seq) values(?,1)";
	private static final String SEQUENCE_SEQ_UPDATE_SQL2 = "update (1) set seq=? where name= ?";

	@Override
	public int getSeq(DBAgent agent, String name) {
		// Stays 0 when the query returns no row or throws, so a failure shows up as 0 with the
		// error flag set.
		int seq = 0;
		// The sequence name is pasted in as text, so order_seq yields select order_seq.nextVal as
		// seq from dual.
		final String sql = StringUtils.replace(DUAL_NEXT_SEQ_SQL, "(1)", name);
		try {
			try (PreparedStatement statement = agent.connection.prepareStatement(sql);) {
				try (ResultSet rs = statement.executeQuery();) {
					if (rs.next()) {
						seq = rs.getInt("seq");
					}
				}
			}
		} catch (Exception ex) {
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	@Override
	public int getSequence(DBAgent agent, String name, String id) {
		// The counter table name comes from DBLoader and goes into all three statements; name and
		// id are bound as parameters.
		String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL, "(1)", DBLoader.instance().getSequenceTable());
		int seq = 0;
		try {
			// Reading with for update locks the row while the surrounding transaction is open, so
			// concurrent callers wait rather than read the same value. Example: stored seq 41 is
			// rewritten as 42 and 42 is returned.
			try (PreparedStatement statement = agent.connection.prepareStatement(sql);) {
				statement.setString(1, name);
				statement.setString(2, id);
				try (ResultSet rs = statement.executeQuery();) {
					if (rs.next()) {
						seq = rs.getInt("seq");
						try (PreparedStatement ps = agent.connection.prepareStatement(sql2)) {
							ps.setInt(1, seq + 1);
							ps.setString(2, name);
							ps.setString(3, id);
							ps.executeUpdate();
						}
						// Only reached after the update succeeded, so the result matches the
						// stored value; if the update throws, the old value is returned with
						// the error flag set.
						seq++;
					} else {
						// There is no row yet for this name and id, so one starting at 1 is
						// inserted and 1 is returned. If the insert throws, seq is still 0.
						try (PreparedStatement ps = agent.connection.prepareStatement(sql1)) {
							ps.setString(1, name);
							ps.setString(2, id);
							ps.executeUpdate();
						}
						seq = 1;
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	@Override
	public int getSequence(DBAgent agent, String name) {
		// Same read, lock and increment flow as the three-argument overload, with the row matched
		// on name alone.
		String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		int seq = 0;
		try {
			try (PreparedStatement statement = agent.connection.prepareStatement(sql);) {
				statement.setString(1, name);
				try (ResultSet rs = statement.executeQuery();) {
					if (rs.next()) {
						seq = rs.getInt("seq");
						try (PreparedStatement ps = agent.connection.prepareStatement(sql2)) {
							ps.setInt(1, seq + 1);
							ps.setString(2, name);
							ps.executeUpdate();
						}
						seq++;
					} else {
						try (PreparedStatement ps = agent.connection.prepareStatement(sql1)) {
							ps.setString(1, name);
							ps.executeUpdate();
						}
						seq = 1;
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	@Override
	public int updateClob(DBAgent agent, String table, String column, String condition, String data) {
		// Both LOB updates pass the same template to updateLob, along with the table, column,
		// condition and the string or byte data.
		return updateLob(agent, LOB_UPDATE_SQL, table, column, condition, data);
	}

	@Override
	public int updateBlob(DBAgent agent, String table, String column, String condition, byte[] data) {
		return updateLob(agent, LOB_UPDATE_SQL, table, column, condition, data);
	}

	@Override
	public List<WParam> search(ExecuteBean executeBean, int start, int size, String orderBy) throws SQLException {
		// Size 0 means no paging: one query runs and no total is stored.
		if (size == 0) {
			return executeQuery(executeBean, start, size, orderBy);
		} else {
			// Without a connection the agent, if there is one, records the error, and an empty
			// list is returned before any query runs.
			if (executeBean.getConnection() == null) {
				if (executeBean.getAgent() != null) {
					executeBean.getAgent().setNowError("No Connection");
				}
				return new ArrayList<>();
			}
			// Count pass: it runs with start 0, size 0 and no ordering while calculateTotal is
			// set. The total column of its first row, or 0 when there is none, goes into pm under
			// query_agent_total_record, and the flag is cleared before the requested page is
			// fetched.
			executeBean.setCalculateTotal(true);
			List<WParam> total = executeQuery(executeBean, 0, 0, "");
			int t = 0;
			if (!total.isEmpty()) {
				t = total.get(0).getInt("total");
			}
			executeBean.getPm().add("query_agent_total_record", t);
			executeBean.setCalculateTotal(false);
			return executeQuery(executeBean, start, size, orderBy);
		}

	}

	@Override
	public List<WParam> executeUpdateQuery(ExecuteBean exeBean, WParam pm) throws SQLException {
		// Returns a new empty list for any input; pm is not read.
		return new ArrayList<>();
	}

	@Override
	public void getLob(ResultSet rs, ResultSetMetaData metaData, WParam param, List<Integer> indexes)
			throws SQLException {
		// Only LONGVARBINARY columns among the given indexes are read. Their bytes are decoded as
		// UTF-8 and stored under the column label, as fetch keys it. A null stream adds
		// nothing, and read errors are logged and skipped.
		for (int k = 0; k < indexes.size(); k++) {
			int i = indexes.get(k);
			String name = metaData.getColumnLabel(i);
			if (metaData.getColumnType(i) == Types.LONGVARBINARY) {
				try {
					InputStream in = rs.getBinaryStream(i);
					if (in != null) {
						String data = IOUtils.toString(in, StandardCharsets.UTF_8.name());
						in.close();
						param.addParameter(name, data);
					}
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}
	}

	@Override
	public void fetch(List<WParam> dataList, ResultSet rs, int size) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();

		while (true) {
			// Rows are added until dataList holds size entries, counting entries it already held;
			// size 0 reads every remaining row. Example: with 3 entries already present and size
			// 5, only 2 more rows are read.
			if (size == 0 || dataList.size() < size) {
				if (rs.next()) {
					WParam param = new WParam();
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						param.addParameter(metaData.getColumnLabel(i), rs.getObject(i));
					}
					dataList.add(param);
				} else {
					break;
				}
			} else {
				break;
			}
		}
	}

}
