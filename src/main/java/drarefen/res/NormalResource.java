/*
 * Loads XML documents and their paths only from the classpath; a base directory plays no part, so
 * setBase does nothing and getBase is empty.
 */
package drarefen.res;

import drarefen.util.XMLUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class NormalResource extends BaseResource 
{
	
	public String getPath(String fname)
	{
		// A name not on the classpath yields an empty path rather than null.
		if(NormalResource.class.getClassLoader().getResource(fname)==null){
			return "";
		}
		try{
			return NormalResource.class.getClassLoader().getResource(fname).getPath();
		}catch(Exception e){
			logger.warn(e.getMessage(), e);
			return "";
		}
	}
	
	public Document getDocument(String name)
	{
		Document doc=null;
		try
		{
			if(NormalResource.class.getClassLoader().getResource(name)==null){
				return null;
			}
			// Jar entries, whose URL path holds a "!", are parsed from a stream; plain files are
			// parsed by their file path.
			if(StringUtils.indexOf(NormalResource.class.getClassLoader().getResource(name).getPath(), "!")>0){
				doc = XMLUtil.createDocument(NormalResource.class.getClassLoader().getResourceAsStream(name));
			}else{
				doc = XMLUtil.createDocument(FileUtils.toFile(NormalResource.class.getClassLoader().getResource(name)).getPath());
			}	
		}
		catch(Exception ex)
		{
			logger.fatal(ex);
		}
		return doc;
	}

	
	@Override
	public void setBase(String path) {
		
		
	}

	public String getBase() {
		return "";
	}

}
