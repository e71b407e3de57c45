/*
 * Drives XMLParam and XMLUtil through a full cycle. It parses a string, reads nodes and attributes
 * by slash paths, and changes values, attributes, CDATA and element names. The result is
 * serialized, stored to a file and read back, and a last part builds a document from scratch.
 */
package drarefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XMLUtilTest {

    @Test
    void parseReadSetRenameStore(@TempDir Path dir) {
        XMLParam xp = new XMLParam();
        xp.createDocumentFromString("<root><item id=\"7\" ok=\"true\"><name>a</name><qty>3</qty></item><item id=\"8\"><name>b</name></item></root>");
        assertEquals("a", xp.getNodeValue("root/item/name"));
        assertEquals(3, xp.getNodeIntValue("root/item/qty"));
        // With two item elements, a plain path reads the first one; getPosNode with index 1 picks
        // the second.
        assertEquals(7, xp.getAttIntValue("root/item", "id"));
        assertTrue(xp.getAttBooleanValue("root/item", "ok"));
        assertEquals(2, xp.getNodeList("root/item").getLength());
        assertEquals("b", XMLUtil.getNodeValue(xp.getPosNode("root/item", 1), "name"));
        // A path that matches nothing yields an empty string for the attribute.
        assertEquals("", xp.getAttributeValue("root/none", "id"));

        xp.setNodeValue("root/item/name", "c");
        // Each later step finds its element by the id set here, so the order matters: id 8 becomes
        // 9, and the item is then found by id 9 for the CDATA write and the rename.
        xp.setNodeAttr("root/item[@id='8']", "id", "9");
        xp.setCDATANodeValue("root/item[@id='9']/name", "<d>");
        xp.setNodeName("root/item[@id='9']", "entry");
        assertEquals("c", xp.getNodeValue("root/item/name"));
        assertEquals("<d>", xp.getNodeValue("root/entry[@id='9']/name"));
        String text = XMLUtil.toString(xp.doc, "UTF-8");
        // The CDATA section survives serialization unchanged.
        assertTrue(text.contains("<entry id=\"9\"><name><![CDATA[<d>]]></name></entry>"), text);
        assertTrue(XMLUtil.toString(xp.getNode("root/entry"), "UTF-8").contains("<entry id=\"9\">"));

        String path = dir.resolve("out.xml").toString();
        XMLUtil.store(xp.doc, path, "UTF-8");
        XMLParam stored = new XMLParam();
        stored.createDocumentFromPath(path);
        assertEquals("9", stored.getAttributeValue("root/entry", "id"));

        Document doc = XMLUtil.createDocument();
        XMLUtil.createRootElement(doc, "r");
        XMLUtil.appendChildElement(doc.getDocumentElement(), "k", "v");
        assertEquals("v", XMLUtil.getNodeValue(doc, "r/k"));
        // Malformed XML gives null instead of throwing.
        assertNull(XMLUtil.createDocumentFromString("<broken"));
    }
}
