package drarefen.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * @method: XML结点的创建，读取功能工具类
 *
 */
public class XMLUtil {
    /**
     * All methods are static. Most of them catch every exception, log it, and return "", 0, false
     * or null instead of throwing.
     */
    public static final Log logger =LogFactory.getLog(XMLUtil.class);

	/**
	 * 创建不加载外部实体的DocumentBuilderFactory
	 * @return DocumentBuilderFactory
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These settings stop parsing from loading external general entities, external parameter
		// entities or an external DTD. A parser that lacks one of these features throws
		// ParserConfigurationException, which the create methods catch before returning null.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	/**
	 * 创建xml document 
	 * @param is InputStream
	 * @return Document Object
	 */	
	public static Document createDocument(InputStream is) {
		Document xmlDoc = null;
		try {
			// Any failure, such as a null stream or malformed XML, is logged and yields null.
			xmlDoc = newDocumentBuilderFactory().newDocumentBuilder()
					.parse(is);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return xmlDoc;
	}
	
	/**
	 * 创建xml document 
	 * @data String配置数据
	 * @return Document Object
	 */	
	public static Document createDocumentFromString(String data) {
		try {
			// A null data throws here, is logged, and null is returned.
			InputSource in = new InputSource(new StringReader(data));
			// 创建解析器
			DOMParser parser = new DOMParser();
			// These are the same three features as in newDocumentBuilderFactory, so string input
			// is parsed under the same entity rules as stream and file input.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(in);
			return parser.getDocument();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * 创建Document
	 * @path XML文件路径
	 * @return Document Object
	 */
	public static Document createDocument(String path) {
		Document xmlDoc = null;

		// try-with-resources closes the file even when parsing fails. A missing file is logged and
		// yields null.
		try (InputStream conf_fstream = new FileInputStream(path)) {
			xmlDoc = newDocumentBuilderFactory()
					.newDocumentBuilder().parse(conf_fstream);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return xmlDoc;
	}
	
	/**
	 * 创建document对象并返回
	 * @return Document Object
	 */
	public static Document createDocument() {
		Document xmlDoc = null;
		
		try {
			// This builds an empty document and parses nothing, so no entity features are set.
			xmlDoc = (DocumentBuilderFactory.newInstance()).newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			logger.error(e.getMessage(), e);
		}	
		return xmlDoc;
	}
	

	/**
	 * 创建根元素
	 * @param doc Document对象
	 * @param root 元素名称
	 */
	public static void createRootElement(Document doc, String root) {
			// A Document holds only one element child. A second call throws a DOMException, which
			// is not caught here.
			Element elmt = doc.createElement(root);
			doc.appendChild(elmt);
	}
	

	/**
	 * 增加子元素
	 * @param parent 父元素
	 * @param childName 子元素名称
	 * @param childValue 子元素值
	 * @param cdata 是否用cdata节点包裹值
	 * @return Element
	 */
	public static Element appendChildElement(Node parent, String childName,
			String childValue, boolean cdata) {
		// parent must belong to a document. A Document itself has no owner document, so adding the
		// root element needs createRootElement or an overload that takes doc.
		Document doc = parent.getOwnerDocument();
		return appendChildElement(doc, parent, childName, childValue, cdata);
	}
	
	/**
	 * 增加子元素
	 * @param parent 父元素
	 * @param childName 子元素名称
	 * @param childValue 子元素值
	 * @return Element
	 */
	public static Element appendChildElement(Node parent, String childName, String childValue) {
		Document doc = parent.getOwnerDocument();
		return appendChildElement(doc, parent, childName, childValue, false);
	}
	/**
	 * 删除指定节点
	 * @param node 节点
	 */
	public static void removeChildElement( Node node) {
		// node must have a parent. A detached node or the Document itself throws a
		// NullPointerException here.
		Node pa=node.getParentNode();
		pa.removeChild(node);
	}
	/**
	 * 增加子元素
	 * @param node 父元素
	 * @param childName 子元素名称
	 * @param cdata 是否用cdata节点包裹值
	 * @return Element
	 */
	public static Element appendChildElement(Node node, String childName, boolean cdata) {
		Document doc = node.getOwnerDocument();
		return appendChildElement(doc, node, childName, null, cdata);
	}
	
	/**
	 * 增加子元素
	 * @param node 父元素
	 * @param childName 子元素名称
	 * @return Element
	 */
	public static Element appendChildElement(Node node, String childName) {
		Document doc = node.getOwnerDocument();
		return appendChildElement(doc, node, childName, null, false);
	}	
	
	
	/**
	 * 在父元素结点下增加子元素
	 * @param doc Document对象
	 * @param parent 父元素
	 * @param childName 子元素名称
	 * @param childValue 子元素值
	 * @param cdata 是否用cdata节点包裹值
	 * @return Element
	 */
	public static Element appendChildElement(Document doc, Node parent, String childName,
			String childValue, boolean cdata) {
		// The element is attached before its content. A null childValue leaves it empty, and cdata
		// then has no effect.
		Element elmt = doc.createElement(childName);
		parent.appendChild(elmt);
		if (childValue!=null && cdata) {
			elmt.appendChild(doc.createCDATASection(childValue));
		}else if (childValue!=null) {
			elmt.appendChild(doc.createTextNode(childValue));
		}
		return elmt;
	}
	
	/**
	 * 在父元素结点下增加子元素
	 * @param doc Document对象
	 * @param parent 父元素
	 * @param childName 子元素名称
	 * @param cdata 是否用cdata节点包裹值
	 * @return Element
	 */
	public static Element appendChildElement(Document doc, Node parent, String childName, boolean cdata) {
		return appendChildElement(doc, parent, childName, null, cdata);
	}
	
	/**
	 * 在父元素结点下增加子元素
	 * @param doc Document对象
	 * @param parent 父元素
	 * @param childName 子元素名称
	 * @return Element
	 */
	public static Element appendChildElement(Document doc, Node parent, String childName) {
		return appendChildElement(doc, parent, childName, null, false);
	}

	/**
	 * 获取指定节点的属性值，
	 * @param node 节点
	 * @param att 属性名称
	 * @return 属性值
	 */
	public static String getAttributeValue(Node node, String att) {
		// node must be an element, because other node types return null from getAttributes(). An
		// absent attribute gives "", the same as an empty one.
		if (node.getAttributes().getNamedItem(att) == null) {
			return "";
		}
		return node.getAttributes().getNamedItem(att).getNodeValue();
	}
	
	/**
	 * 获取指定节点的属性值（int），
	 * @param node 节点
	 * @param att 属性名称
	 * @return 属性值
	 */
	public static int getAttIntValue(Node node, String att) {
		String value = getAttributeValue(node, att);
		int result = 0;
		try {
			// Nothing is logged here, unlike the Document overload. A missing attribute ("") and
			// text like "0x1F" both give 0.
			result = Integer.parseInt(value);
		} catch (Exception ex) {
			result = 0;
		}
		return result;
	}

	/**
	 * 获取指定节点的属性值（boolean），
	 * @param node 节点
	 * @param att 属性名称
	 * @return 属性值
	 */
	public static boolean getAttBooleanValue(Node node, String att) {
		String value = getAttributeValue(node, att);
		boolean result = false;
		try {
			// parseBoolean never throws. Only "true", in any letter case, gives true; "1", "yes"
			// and "" all give false.
			result = Boolean.parseBoolean(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 获取指定节点的属性值（double），
	 * @param node 节点
	 * @param att 属性名称
	 * @return 属性值
	 */
	public static double getAttDoubleValue(Node node, String att) {
		String value = getAttributeValue(node, att);
		double result = 0;
		try {
			// A missing attribute arrives here as "", so a NumberFormatException is logged before
			// 0 is returned. parseDouble trims surrounding whitespace.
			result = Double.parseDouble(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 获取指定节点的属性值（float），
	 * @param node 节点
	 * @param att 属性名称
	 * @return 属性值
	 */
	public static float getAttFloatValue(Node node, String att) {
		String value = getAttributeValue(node, att);
		float result = 0.0f;
		try {
			result = Float.parseFloat(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 获取指定节点的属性值，
	 * @param doc Document对象
	 * @param path 节点路径
	 * @param att 属性名称
	 * @return 属性值
	 */
	public static String getAttributeValue(Document doc, String path, String att) {
		try {
			// path is an XPath expression, and only the first match in document order is read. A
			// syntax error in the expression is logged and gives "".
			Node node = XPathAPI.selectSingleNode(doc, path);
			if (node == null) {
				return "";
			}
			return getAttributeValue(node, att);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return "";
		}
	}

	/**
	 * 获取指定结点的int属性值
	 * 
	 * @param doc
	 *            Document对象
	 * @param xpath
	 *            节点路径
	 * @param att
	 *            属性名称
	 */
	public static int getAttIntValue(Document doc, String xpath, String att) {
		String value = getAttributeValue(doc, xpath, att);
		int result = 0;
		try {
			// Integer.parseInt does not trim, so " 8" logs an error and gives 0, while the double
			// reader accepts it.
			result = Integer.parseInt(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/*
	 * 获取指定结点的long属性值
	 * 
	 * @param doc
	 *            Document对象
	 * @param xpath
	 *            节点路径
	 * @param att
	 *            属性名称
	 */
	public static long getAttLongValue(Document doc, String xpath, String att) {
			
		String value = getAttributeValue(doc, xpath, att);
		long result = 0;
		try {
			result = Long.parseLong(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;

	}

	/*
	 * 获取指定结点的long属性值
	 * 
	 * @param node Node对象
	 * 
	 * @param att 属性名称
	 */
	public static long getAttLongValue(Node node, String att) {
		String value = getAttributeValue(node, att);
		long result = 0;
		try {
			result = Long.parseLong(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/*
	 * 获取指定结点的boolean值
	 * 
	 * @param doc
	 *            Document对象
	 * @param xpath
	 *            节点路径
	 * @param att
	 *            属性名称
	 */
	public static boolean getAttBooleanValue(Document doc, String xpath, String att) {
		String value = getAttributeValue(doc, xpath, att);
		boolean result = false;
		try {
			result = Boolean.parseBoolean(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 获取指定结点的double属性值
	 * @param doc Document对象
	 * @param xpath 节点路径
	 * @param att 属性名称
	 */
	public static double getAttDoubleValue(Document doc, String xpath, String att) {
		String value = getAttributeValue(doc, xpath, att);
		double result = 0;
		try {
			result = Double.parseDouble(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 获取指定结点的float属性值
	 * @param doc Document对象
	 * @param xpath 节点路径
	 * @param att 属性名称
	 */
	public static float getAttFloatValue(Document doc, String xpath, String att) {
		String value = getAttributeValue(doc, xpath, att);
		float result = 0;
		try {
			result = Float.parseFloat(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 获取指定结点的文本值
	 * @param doc Document对象
	 * @param path 节点路径
	 */	
	public static String getNodeValue(Document doc, String path) {
		String value = "";
		try {
			Node node = XPathAPI.selectSingleNode(doc, path);
			if (node != null) {
				// Only the first text child is read, so <a>x<b/>y</a> gives "x". If a matched
				// element has no text child, the exception is logged and "" is returned.
				value = XPathAPI.selectSingleNode(node, "text()").getNodeValue();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * 获取指定结点的文本值
	 * @param root Root节点对象
	 * @param xpath 相对节点路径
	 */
	public static String getNodeValue(Node root, String xpath) {
		String value = "";
		try {
			Node node = XPathAPI.selectSingleNode(root, xpath);
			if (node != null) {

				// node 节点再取 text node
				value = XPathAPI.selectSingleNode(node, "text()").getNodeValue();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * 获取指定结点的文本值
	 * @param node 节点对象
	 */
	public static String getNodeValue(Node node) {
		String value = "";
		try {
			// The check runs first, so a node without text gives "" without logging an error.
			if (XPathAPI.selectSingleNode(node, "text()") != null) {
				value = XPathAPI.selectSingleNode(node, "text()").getNodeValue();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * 获取指定结点的文本值
	 * @param node 节点对象
	 */
	public static int getNodeIntValue(Node node) {
		String value = getNodeValue(node);
		int result = 0;
		try {
			// The text is taken exactly as stored. An indented element whose text is "\n  5\n"
			// gives 0 here, while getNodeDoubleValue gives 5.0.
			result = Integer.parseInt(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 获取指定结点的文本值
	 * @param node Root节点对象
	 * @param xpath 相对节点路径
	 */
	public static int getNodeIntValue(Node node, String xpath) {
		String value = getNodeValue(node, xpath);
		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 获取指定结点的文本值
	 * @param doc Document对象
	 * @param xpath 节点路径
	 */
	public static int getNodeIntValue(Document doc, String xpath) {
		String value = getNodeValue(doc, xpath);
		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 获取指定结点的文本值
	 * @param node 节点对象
	 */
	public static long getNodeLongValue(Node node) {
		String value = getNodeValue(node);
		long result = 0;
		try {
			result = Long.parseLong(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 获取指定结点的文本值
	 * @param node Root节点对象
	 * @param xpath 相对节点路径
	 */
	public static long getNodeLongValue(Node node, String xpath) {
		String value = getNodeValue(node, xpath);
		long result = 0;
		try {
			result = Long.parseLong(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 获取指定结点的文本值
	 * @param doc Document对象
	 * @param xpath 节点路径
	 */
	public static long getNodeLongValue(Document doc, String xpath) {
		String value = getNodeValue(doc, xpath);
		long result = 0;
		try {
			// This overload returns 0 silently, while the other long readers log the parse error.
			result = Long.parseLong(value);
		} catch (Exception ex) {
			result = 0;
		}
		return result;
	}


	/**
	 * 获取指定结点的文本值
	 * @param node 节点对象
	 */
	public static double getNodeDoubleValue(Node node) {
		String value = getNodeValue(node);
		double result = 0;
		try {
			result = Double.parseDouble(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 获取指定结点的文本值
	 * @param node Root节点对象
	 * @param xpath 相对节点路径
	 */
	public static double getNodeDoubleValue(Node node, String xpath) {
		String value = getNodeValue(node, xpath);
		double result = 0;
		try {
			result = Double.parseDouble(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 获取指定结点的文本值
	 * @param doc Document对象
	 * @param xpath 节点路径
	 */
	public static double getNodeDoubleValue(Document doc, String xpath) {
		String value = getNodeValue(doc, xpath);
		double result = 0;
		try {
			result = Double.parseDouble(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 获取指定结点Node
	 * @param doc Document对象
	 * @param node 节点路径
	 * @return Node
	 */
	public static Node getNode(Document doc, String node) {
		Node value = null;
		try {
			value = XPathAPI.selectSingleNode(doc, node);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * 获取指定结点Node
	 * @param doc Node对象
	 * @param node 节点路径
	 * @return Node
	 */
	public static Node getNode(Node doc, String node) {
		Node value = null;
		try {
			value = XPathAPI.selectSingleNode(doc, node);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * 返回指定位置的节点Node
	 * @param doc Document对象
	 * @param path 节点路径
	 * @param pos 位置
	 * @return Node
	 */
	public static Node getPosNode(Document doc, String path, int pos) {
		NodeList list = null;
		try {
			list = XPathAPI.selectNodeList(doc, path);
			// pos is zero-based over the matches in document order. A pos past the end gives null,
			// and for a negative pos, item() gives null. With three matches, pos 2 is the third.
			if (pos >= list.getLength()) return null;

			return list.item(pos);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * 返回指定位置的节点Node
	 * @param root Node对象
	 * @param path 节点路径
	 * @param pos 位置
	 * @return Node
	 */
	public static Node getPosNode(Node root, String path, int pos) {
		NodeList list = null;
		try {
			list = XPathAPI.selectNodeList(root, path);
			if (pos >= list.getLength()) return null;

			return list.item(pos);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 获取指定结点NodeList
	 * @param doc Document对象
	 * @param node 节点路径
	 * @return NodeList
	 */
	public static NodeList getNodeList(Document doc, String node) {
		NodeList value = null;
		try {
			// When nothing matches, the list is empty rather than null. null is returned only when
			// evaluating the expression throws, which is logged.
			value = XPathAPI.selectNodeList(doc, node);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * 获取指定结点NodeList
	 * @param root Node对象
	 * @param node 节点路径
	 * @return NodeList
	 */
	public static NodeList getNodeList(Node root, String node) {
		NodeList value = null;
		try {
			value = XPathAPI.selectNodeList(root, node);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * 设置指定节点名称
	 * @param doc Document对象
	 * @param path 节点路径 
	 * @param value 名称
	 */
	public static void setNodeName(Document doc, String path, String value) {
		try {
			Node node = XPathAPI.selectSingleNode(doc, path);
			if (node != null) {
				// The new element takes the old one's place before the content moves, so its
				// position among its siblings is kept.
				Element elmt = doc.createElement(value);
				node.getParentNode().replaceChild(elmt, node);
				NamedNodeMap map = node.getAttributes();
				// Attributes are cloned because an Attr still owned by the old element cannot be
				// added to another element.
				for (int i = 0; i < map.getLength(); i++) {
					elmt.getAttributes().setNamedItem(map.item(i).cloneNode(true));
				}
				// 逐个移动子节点到新元素
				while (node.getFirstChild() != null) {
					elmt.appendChild(node.getFirstChild());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	
	/**
	 * 设置指定节点文本值
	 * @param node 节点
	 * @param value 字符串
	 */
	public static void setNodeValue(Node node, String value) {
		try {
			if (node != null && value != null) {
				// Only the first child is rewritten, and any later children stay. If the first
				// child is an element, the DOM ignores setNodeValue and nothing changes.
				if (node.getFirstChild() == null) {
					node.appendChild(node.getOwnerDocument().createTextNode(value));
				} else {
					node.getFirstChild().setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
		
	/**
	 * 设置指定节点文本值(CDATA)
	 * @param node 节点
	 * @param value 字符串
	 */
	public static void setCDATANodeValue(Node node, String value) {

		try {
			if (node != null && value != null) {
				if (node.getFirstChild() == null) {
					node.appendChild(node.getOwnerDocument().createCDATASection(value));
				} else {
					// A first child that is not CDATA, such as a text node, is replaced by a new
					// CDATA section. Any later children stay.
					if (node.getFirstChild().getNodeType()!=Node.CDATA_SECTION_NODE){
						node.replaceChild(node.getOwnerDocument().createCDATASection(value), node.getFirstChild());
					}else node.getFirstChild().setNodeValue(value);
			
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
		
	/**
	 * 设置指定节点值
	 * @param doc Document对象
	 * @param path 节点路径 
	 * @param value 值
	 */
	public static void setNodeValue(Document doc, String path, String value) {
		try {
			Node node = XPathAPI.selectSingleNode(doc, path);
			if (node != null && value != null) {
				if (node.getFirstChild() == null) {
					node.appendChild(doc.createTextNode(value));
				} else {
					node.getFirstChild().setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * 设置指定节点值
	 * @param root Node对象
	 * @param path 节点路径 
	 * @param value 值
	 */
	public static void setNodeValue(Node root, String path, String value) {
		try {
			Node node = XPathAPI.selectSingleNode(root, path);
			if (node != null && value != null) {
				if (node.getFirstChild() == null) {
					// root must not be the Document itself, since the text node is created from
					// its owner document.
					node.appendChild(root.getOwnerDocument().createTextNode(value));
				} else {
					node.getFirstChild().setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * 设置指定节点值(CDATA)
	 * @param root Node对象
	 * @param path 节点路径 
	 * @param value 值
	 */
	public static void setCDATANodeValue(Node root, String path, String value) {
		try {
			Node node = XPathAPI.selectSingleNode(root, path);
			if (node != null && value != null) {
				if (node.getFirstChild() == null) {
					node.appendChild(root.getOwnerDocument().createCDATASection(value));
				} else {
					if (node.getFirstChild().getNodeType()!=Node.CDATA_SECTION_NODE){
						node.replaceChild(root.getOwnerDocument().createCDATASection(value), node.getFirstChild());
					}else  node.getFirstChild().setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * 设置指定节点值(CDATA)
	 * @param doc Document对象
	 * @param path 节点路径 
	 * @param value 值
	 */
	public static void setCDATANodeValue(Document doc, String path, String value) {
		try {
			Node node = XPathAPI.selectSingleNode(doc, path);
			if (node != null && value != null) {
				if (node.getFirstChild() == null) {
					node.appendChild(doc.createCDATASection(value));
				} else {
					if (node.getFirstChild().getNodeType()!=Node.CDATA_SECTION_NODE){
						node.replaceChild(doc.createCDATASection(value), node.getFirstChild());
					}else  node.getFirstChild().setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 设置指定节点值
	 * @param root Root节点对象
	 * @param node 相对节点路径 
	 * @param pos  位置
	 * @param value 值
	 */
	public static void setPosNodeValue(Node root, String node, int pos, String value) {
		try {
			NodeList list = XPathAPI.selectNodeList(root, node);
			if (list == null) return;

			// pos is zero-based. A null value leaves the node unchanged.
			if (pos < list.getLength()) {
				Node rNode = list.item(pos);
				if (value != null) {
					if (rNode.getFirstChild() == null) {
						rNode.appendChild(root.getOwnerDocument().createTextNode(value));
					} else {
						rNode.getFirstChild().setNodeValue(value);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * 设置指定节点属性
	 * @param root Document对象
	 * @param path 节点路径
	 * @param attr 属性
	 * @param value 值
	 */
	public static void setNodeAttr(Document root, String path, String attr, String value) {
		try {
			Node node = XPathAPI.selectSingleNode(root, path);
			if (node != null && value != null) {
				// The attribute is created when absent and overwritten otherwise. A null value
				// changes nothing.
				if (node.getAttributes().getNamedItem(attr) == null) {
					Attr att = root.createAttribute(attr);
					att.setNodeValue(value);
					node.getAttributes().setNamedItem(att);
				} else {
					node.getAttributes().getNamedItem(attr).setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}



	/**
	 * 设置指定节点属性
	 * @param root Node对象
	 * @param path 节点路径
	 * @param attr 属性
	 * @param value 值
	 */
	public static void setNodeAttr(Node root, String path, String attr, String value) {
		try {
			Node node = XPathAPI.selectSingleNode(root, path);
			if (node != null && value != null) {
				if (node.getAttributes().getNamedItem(attr) == null) {
					// root must be inside a document, not the Document itself, because the
					// attribute is created from its owner document.
					Attr att = root.getOwnerDocument().createAttribute(attr);
					att.setNodeValue(value);
					node.getAttributes().setNamedItem(att);
				} else {
					node.getAttributes().getNamedItem(attr).setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * 设置指定节点属性
	 * @param root Node对象
	 * @param attr 属性
	 * @param value 值
	 */
	public static void setNodeAttr(Node root,  String attr, String value) {
		try {
			if (root != null && value != null) {
				if (root.getAttributes().getNamedItem(attr) == null) {
					Attr att = root.getOwnerDocument().createAttribute(attr);
					att.setNodeValue(value);
					root.getAttributes().setNamedItem(att);
				} else {
					root.getAttributes().getNamedItem(attr).setNodeValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}
	
	/**
	 * 设置指定节点位置的属性
	 * @param root Root节点对象
	 * @param node 相对节点路径 
	 * @param attr 属性
	 * @param pos  位置
	 * @param value 值
	 */
	public static void setPosNodeAttr(Node root, String node, String attr, int pos, String value) {
		// attr comes before pos in the argument list here.
		try {
			NodeList list = XPathAPI.selectNodeList(root, node);
			if (list == null) return;

			if (pos < list.getLength()) {
				Node rNode = list.item(pos);

				if (value != null) {
					if (rNode.getAttributes().getNamedItem(attr) == null) {
						Attr att = root.getOwnerDocument().createAttribute(attr);
						att.setNodeValue(value);

						rNode.getAttributes().setNamedItem(att);
					} else {
						rNode.getAttributes().getNamedItem(attr).setNodeValue(value);
					}
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}
	/**
	 * 保存document到指定路径下的文件(缺省用big5保存)
	 * @param doc Document对象
	 * @param path 保存路径
	 */
	public static void store(Document doc, String path) {
		// big5 is used both for the XML declaration and for the file bytes.
		store(doc, path, "big5");
	}
	
	/**
	 * 保存document到指定路径下的文件
	 * @param doc Document对象
	 * @param path 保存路径
	 * @param encoding 字符编码
	 */
	public static void store(Document doc, String path, String encoding) {
		try {
			StringWriter strResponse = new StringWriter();
			OutputFormat format = new OutputFormat(doc);
			
			// The same encoding is declared by the serializer and used for the bytes written
			// below, so the file matches its own declaration.
			format.setEncoding(encoding);
		 	format.setIndenting(true);
			format.setIndent(2);
			// Line ends are fixed as CRLF, unlike toString(Node, String), which uses the platform
			// separator.
			format.setLineSeparator( "\r\n");
			
			XMLSerializer serial = new XMLSerializer(strResponse, format);

			// 真正生成文档
			serial.asDOMSerializer();
			// Only the document element is serialized, so top-level siblings of it, such as
			// comments, are not written.
			serial.serialize(doc.getDocumentElement());
			String xmlString = strResponse.toString();
			// Passing false truncates any existing file before writing.
			try (FileOutputStream os = new FileOutputStream(path, false)) {
				os.write(xmlString.getBytes(encoding));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * 从doc中获取xml 字符串值, 缺省编码big5
	 * @param doc Document对象
	 * @return String
	 */
	public static String toString(Document doc) {
		try {
			StringWriter strResponse = new StringWriter();
			OutputFormat format = new OutputFormat(doc);
			// The declaration names big5, but the result is a Java string, so whoever writes it
			// out must encode it as big5 for the two to agree. No indenting is applied here.
			format.setEncoding("big5");
			
			XMLSerializer serial = new XMLSerializer(strResponse, format);
			
			// 真正生成文档
			serial.asDOMSerializer();
			serial.serialize(doc.getDocumentElement());

			return strResponse.toString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
			return "";
	}
	
	/**
	 * 从doc中获取xml 字符串值
	 * @param doc Document对象
	 * @param encode 字符编码
	 * @return String
	 */
	public static String toString(Document doc, String encode) {
		try {
			StringWriter strResponse = new StringWriter();
			OutputFormat format = new OutputFormat(doc);
			format.setEncoding(encode);
			
			XMLSerializer serial = new XMLSerializer(strResponse, format);
			
			// 真正生成文档
			serial.asDOMSerializer();
			serial.serialize(doc.getDocumentElement());

			return strResponse.toString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
			return "";
	}	
	
	/**
	 * 从node中获取xml 字符串值
	 * @param node 节点(Element)
	 * @param encode 字符编码
	 * @return String
	 */
	public static String toString(Node node, String encode) {
		try {
			StringWriter strResponse = new StringWriter();
			OutputFormat format = new OutputFormat(node.getOwnerDocument());
			format.setEncoding(encode);
			
		 	format.setIndenting(true);
			format.setIndent(2);
			format.setLineSeparator(System.getProperty("line.separator"));
			
			XMLSerializer serial = new XMLSerializer(strResponse, format);

			// 真正生成文档
			serial.asDOMSerializer();
			// node must be an Element. Anything else fails the cast, is logged, and gives "".
			serial.serialize((Element)node);

			return strResponse.toString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		
		return "";
	}	

}
