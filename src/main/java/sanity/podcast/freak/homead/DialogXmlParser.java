/*
 * Collects attributes from XML elements during SAX parsing and exposes them through getters. Each
 * startElement call overwrites all eight fields, so after a parse they hold the last element seen,
 * with null for any attribute it lacked.
 */
package sanity.podcast.freak.homead;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DialogXmlParser extends DefaultHandler
{

	String text = null;
	String title = null;
	String packageName = null;
	String dialog = null;
	String bIcon = null;
	String shared = null;
	String link = null;
	String smart = null;
	
	public DialogXmlParser()
	{
		super();
	}
	
	public String getText()
	{
		return text;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getPackagename()
	{
		return packageName;
	}
	
	public boolean getDialog()
	{
		// Exact, case-sensitive match: "true" yields true, while "TRUE" or "1" yields false.
		if (dialog.equals("true"))
			return true;
		else
			return false;
	}
	
	public String getBIcon()
	{
		return bIcon;
	}
	
	public String getShared()
	{
		return shared;
	}
	
	public String getLink()
	{
		return link;
	}
	
	public boolean getSmart()
	{
		if (smart.equals("true"))
			return true;
		else
			return false;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
		// Every element replaces all fields, so a later element without these attributes resets
		// them to null.
		text = attributes.getValue("text");
		title = attributes.getValue("title");
		bIcon = attributes.getValue("bicon");
		dialog = attributes.getValue("dialog");
		packageName = attributes.getValue("package");
		shared = attributes.getValue("sharedp");
		link = attributes.getValue("link");
		smart = attributes.getValue("smart");
		
    }
	
	

}
