/*
 * Holds the description of one statement parameter, set either through the four-argument
 * constructor or from an XML node. For a node, its text gives the column and its attributes give
 * the rest. Fields start as empty strings and size 0, so anything the chosen constructor does not
 * set stays empty.
 */
package drarefen.db;

import java.io.Serializable;

import drarefen.util.XMLUtil;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class Parameter implements Serializable {

	private static final long serialVersionUID = 609483360918522905L;
	protected String kind = "", condition = "", column = "", type = "", seqName = "", seqName2 = "", prefix = "";
	protected String format = "";
	protected int size = 0;

	private String out = "";// 1 表示存储过程使用的out参数

	/**
	 * Leaves condition, format, both sequence names, prefix and out empty, so isIn returns true
	 * for parameters built this way.
	 */
	public Parameter(String kind, String column, String type, int size) {
		super();
		this.kind = kind;
		this.column = column;
		this.type = type;
		this.size = size;
	}

	//@formatter:off
	public Parameter(Node node){
		// The type attribute is trimmed and then lower-cased, so " VARCHAR " becomes varchar; the
		// other attributes are only trimmed.
		this.type = StringUtils.lowerCase(XMLUtil.getAttributeValue(node, "type").trim());
		// The column comes from the node's own text content, not from an attribute.
		this.column = XMLUtil.getNodeValue(node).trim();
		this.kind = XMLUtil.getAttributeValue(node, "kind").trim();
		this.out= XMLUtil.getAttributeValue(node, "out").trim();
		this.format = XMLUtil.getAttributeValue(node, "format").trim();
		this.size = XMLUtil.getAttIntValue(node, "size");
		this.condition = XMLUtil.getAttributeValue(node, "condition").trim();
		this.seqName = XMLUtil.getAttributeValue(node, "seq").trim();
		this.seqName2=XMLUtil.getAttributeValue(node, "seq2").trim();
		this.prefix = XMLUtil.getAttributeValue(node, "prefix").trim();
	}
	//@formatter:on

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSeqName() {
		return seqName;
	}

	public void setSeqName(String seqName) {
		this.seqName = seqName;
	}

	public String getSeqName2() {
		return seqName2;
	}

	public void setSeqName2(String seqName2) {
		this.seqName2 = seqName2;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getOut() {
		return out;
	}

	/**
	 * Only the exact string 1 marks an out parameter. Empty, null, 0, or an untrimmed value passed
	 * to setOut such as " 1", all count as in.
	 */
	public boolean isIn() {
		return !StringUtils.equals(out, "1");
	}

	public void setOut(String out) {
		this.out = out;
	}

	@Override
	public String toString() {
		return "Parameter{" + "kind='" + kind + '\'' + ", condition='" + condition + '\'' + ", column='" + column
				+ '\'' + ", type='" + type + '\'' + ", seqName='" + seqName + '\'' + ", seqName2='" + seqName2 + '\''
				+ ", prefix='" + prefix + '\'' + ", format='" + format + '\'' + ", size=" + size + ", out='" + out
				+ '\'' + '}';
	}
}
