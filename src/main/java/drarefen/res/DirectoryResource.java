/*
 * Loads XML documents from a base directory first and falls back to the classpath, returning null
 * when neither has the name or parsing fails.
 */
package drarefen.res;

import java.io.File;

import drarefen.util.XMLUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class DirectoryResource extends BaseResource
{

	private String base = "";
	
	public String getPath(String fname)
	{
		return base + fname;
	}
	
	public void setBase(String path)
	{
		base = path;
		// Ensures a trailing separator because getPath and getDocument join base and name
		// directly: "conf" plus "a.xml" becomes "conf/a.xml".
		if(!base.endsWith("\\") && !base.endsWith("/"))
			base += File.separator;
	}
	
	public Document getDocument(String name)
	{
		Document doc=null;
		try
		{
			String path = base+name;
			File file = new File(path);
			if(file.exists() && file.isFile()){
				doc = XMLUtil.createDocument(path);
			}else if(DirectoryResource.class.getClassLoader().getResource(name)!=null){
				// A "!" in the resource URL path marks an entry inside a jar, which has no file of
				// its own, so it is read as a stream.
				if(StringUtils.indexOf(DirectoryResource.class.getClassLoader().getResource(name).getPath(), "!")>0){
					doc = XMLUtil.createDocument(DirectoryResource.class.getClassLoader().getResourceAsStream(name));
				}else{
					doc = XMLUtil.createDocument(FileUtils.toFile(DirectoryResource.class.getClassLoader().getResource(name)).getPath());
				}	
			}else{
				doc = null;
			}	
		}
		catch(Exception ex)
		{
			logger.fatal(ex);
		}
		return doc;
	}


	public String getBase() {
		return base;
	}
}
