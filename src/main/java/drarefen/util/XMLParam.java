package drarefen.util;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * @method: 此类为XMLUtil工具类的实例.
 
 */
public class XMLParam {
	/**
	 * Set only by the create methods, and each one replaces it. A failed parse leaves it null,
	 * because XMLUtil logs the error and returns null instead of throwing.
	 */
	public Document doc;
	public XMLParam(){	
	}
	public void createNewDocument() {
		doc=XMLUtil.createDocument();
	}
	public void createDocumentFromString(String data) {
		doc=XMLUtil.createDocumentFromString(data);
	}
	public void createDocumentFromPath(String path) {
	    doc=XMLUtil.createDocument(path);	
	}   
	public void createDocument(InputStream is) {
		doc=XMLUtil.createDocument(is);
	}
	//----------属性-----------------------------------------------------
	/**
	 * 返回节点path的att属性
	 * 
	 * @param path
	 * @param att
	 * @return String
	 */
	public String getAttributeValue(String path, String att) {
		// A missing node and a missing attribute both give "", so an empty attribute cannot be
		// told apart from an absent one.
		return XMLUtil.getAttributeValue(doc, path, att);
	}
	/**
	 * 返回节点path的att属性
	 * 
	 * @param path
	 * @param att
	 * @return int
	 */
	public int getAttIntValue(String path, String att) {
		// Missing or non-numeric values log the parse error and give 0. Integer parsing does not
		// trim, so " 7" also reads as 0.
		return XMLUtil.getAttIntValue(doc, path, att);
	}
	/**
	 * 返回节点path的att属性
	 * 
	 * @param path
	 * @param att
	 * @return long
	 */
	public long getAttLongValue(String path, String att) {
		return XMLUtil.getAttLongValue(doc, path, att);
	}
	/**
	 * 返回节点path的att属性
	 * 
	 * @param path
	 * @param att
	 * @return boolean
	 */
	public boolean getAttBooleanValue(String path, String att) {
		return XMLUtil.getAttBooleanValue(doc, path, att);
	}
	/**
	 * 返回节点path的att属性
	 * 
	 * @param path
	 * @param att
	 * @return double
	 */
	public double getAttDoubleValue(String path, String att) {
		return XMLUtil.getAttDoubleValue(doc, path, att);
	}
	/**
	 * 返回node
	 * 
	 * @param node
	 * @return Node
	 */
	public Node getNode(String node) {
		// The argument is an XPath expression, not a tag name. The result is null when nothing
		// matches or the expression fails.
		return XMLUtil.getNode(doc, node);
	}
	/**
	 * 返回nodeList
	 * 
	 * @param node
	 * @return NodeList
	 */
	public NodeList getNodeList(String node) {
		return XMLUtil.getNodeList(doc, node);
	}
    /**
	 * 根据xpath的path返回节点文本内容 String
	 * 
	 * @param xpath
	 * @return String
	 */
    public String getNodeValue(String xpath){
    	return XMLUtil.getNodeValue(doc, xpath);

    }
    /**
	 * 根据xpath的path返回节点文本内容 int
	 * 
	 * @param xpath
	 * @return int
	 */
    public int getNodeIntValue(String xpath){
    	return XMLUtil.getNodeIntValue(doc, xpath);
    }      	
    /**
	 * 根据xpath的path返回节点文本内容 double
	 * 
	 * @param xpath
	 * @return double
	 */
    public double getNodeDoubleValue(String xpath){
    	return XMLUtil.getNodeDoubleValue(doc, xpath);
    }
    /**
	 * 根据xpath和pos返回指定位置的节点 Node
	 * 
	 * @param xpath
	 * @param pos
	 * @return Node
	 */
    public Node getPosNode(String xpath, int pos){
    	// pos is zero-based over the matches in document order, unlike XPath's one-based [n]. With
    	// three matches, pos 2 is the third and pos 3 gives null.
    	return XMLUtil.getPosNode(doc, xpath, pos);
    }
	/**
	 * 根据xpath替换节点值
	 * 
	 * @param xpath
	 * @param value
	 */
	public void setNodeValue(String xpath, String value) {
	  	Node node = XMLUtil.getNode(doc, xpath);
	  	// An unmatched path changes nothing.
	  	if (node == null) return;		
		XMLUtil.setNodeValue(node, value);
	}
	/**
	 * 根据xpath替换节点值
	 * 
	 * @param xpath
	 * @param value
	 */
	public void setCDATANodeValue(String xpath, String value) {
	  	Node node = XMLUtil.getNode(doc, xpath);
	  	if (node == null) return;
		XMLUtil.setCDATANodeValue(node, value);
	}
	/**
	 * 根据xpath替换節點屬性值
	 * 
	 * @param xpath
	 * @param attr: 屬性
	 * @param value: 屬性值
	 */
	public void setNodeAttr(String xpath, String attr, String value) {
		XMLUtil.setNodeAttr(doc, xpath, attr, value);
	}

	/**
	 * 根据xpath替换节点名称
	 * 
	 * @param xpath
	 * @param value
	 */
	public void setNodeName(String xpath, String value) {
		// The matched element is replaced by a new one with that name. Node references taken
		// before the call still point at the detached old element.
		XMLUtil.setNodeName(doc, xpath, value);
	}	
}
