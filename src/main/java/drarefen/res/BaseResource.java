/*
 * Contract for looking up XML documents by file name: subclasses supply the path, an optional base
 * directory and the parsed DOM Document.
 */
package drarefen.res;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public abstract class BaseResource 
{
	public static final Log logger = LogFactory.getLog(BaseResource.class);
	
	public abstract String  getPath(String fname);
	public abstract void 	setBase(String path);
	public abstract String 	getBase();
	public abstract Document getDocument(String name);
}
