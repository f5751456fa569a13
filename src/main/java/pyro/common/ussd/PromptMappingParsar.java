/*
 * Parses a menu XML document with SAX into two maps: menu id to MenuInfo in document order, and
 * key id to key text. startElement switches on the element name, creating a MenuInfo for each menu
 * element and attaching inputprompt, validation, if, else, input and forward elements to the
 * latest one, while characters collects key text. Errors met while parsing are recorded rather
 * than thrown, then rethrown once the parse ends. getMappings replaces each inputprompt key id
 * with its key text, so it must run after parsing completes.
 */
package pyro.common.ussd;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PromptMappingParsar {

	public Object[] parsePromptMappingDocument(String file ) throws Exception{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			ActionMapping_DefaultHandler adHandler = new ActionMapping_DefaultHandler();
			saxParser.parse(file, adHandler);
			// Only the last recorded error survives, since each later one overwrites the field.
			if(adHandler.getException()!=null)
			{				
				throw adHandler.getException();
			}
			
			// Index 0 holds the menu mappings and index 1 the key texts; UssdMenuProcessor.init
			// casts them in that order.
			Object[] arr=new Object[2];
			arr[0]=adHandler.getMappings();
			arr[1]=adHandler.getKeyValues();
			
			return arr;
			
		}catch(Exception ex)
		{
			throw ex;
		}		
	}
	
	
	class ActionMapping_DefaultHandler extends DefaultHandler 
	{
		/**
		 * Key id to its text, assembled from the character chunks of each key element.
		 */
		HashMap keyValues= new HashMap();
		String keyId=null;

		/**
		 * Insertion order is kept so the first menu element in the file becomes the default menu.
		 */
		LinkedHashMap mappings=new LinkedHashMap();
		/**
		 * Name of the element just opened. characters() treats text as key text only inside a key
		 * element; endElement clears this.
		 */
		String tagName="";
		
		/**
		 * Latest menu element opened; the child elements that follow attach to it.
		 */
		MenuInfo menuInfo=null;
		
		Exception exception=null;
	    
		public void startElement(
	    	String uri,
	    	String localName,
	    	String qName,
	    	Attributes attributes
		) throws SAXException
		{
			tagName=qName;
					
			HashMap parameters = new HashMap();
			
			for ( int i = 0; i < attributes.getLength(); i++ )
			{
				String name = attributes.getQName( i );
				String value = attributes.getValue( i );
				parameters.put( name, value );
			}
			
			if(tagName.equals("key"))
			{
				keyId=(String)parameters.get("id");				
				// Clears earlier text for this id so a repeated key element replaces its text
				// rather than extending it.
				keyValues.remove(keyId);
			}else if(tagName.equals("menus"))
			{
				
			}else if(tagName.equals("menu"))
			{				
				menuInfo=new MenuInfo();
				menuInfo.id=(String)parameters.get("id");
				
				// A duplicate id records an error, but the new menu still replaces the old entry
				// in the map.
				if(mappings.containsKey(menuInfo.id))
				{
					exception=new Exception("Menu id : "+menuInfo.id + " already present");
				}
								
				mappings.put(menuInfo.id,menuInfo);
			}else if(tagName.equals("inputprompt"))
			{
				String id=(String)parameters.get("id");
				String keyid=(String)parameters.get("keyid");
				// An id attribute names a class prompt handed to InputAction; otherwise keyid
				// refers to a key element and is resolved in getMappings.
				if(id!=null){
					menuInfo.isClassInputPrompt=true;
					menuInfo.classInputPromptId=id;
				}else if(keyid!=null) {
					menuInfo.inputprompt=keyid;
				}else {
					exception= new Exception("Invalid inputprompt in Menu id : "+menuInfo.id);
				}
			}else if(tagName.equals("validation"))
			{
				String id=(String)parameters.get("id");
				if(id!=null){
					menuInfo.isClassValidation=true;
					menuInfo.classValidationId=id;
				}
			}else if(tagName.equals("if"))
			{
				if(menuInfo.validator==null)
				{
					menuInfo.validator=new Validator();
				}
				
				ValidationCondition vc=new ValidationCondition();
				String type=(String)parameters.get("type");
				// Any other type leaves type at 0, which never matches in isConditionSatified.
				if(type.equals("EQUAL"))
				{
					vc.type=1;
				}else if(type.equals("CONTAINS"))
				{
					vc.type=2;
				}
				
				vc.value=(String)parameters.get("value");
				vc.forwardname=(String)parameters.get("forwardname");
				// Conditions are kept in document order, which is the order Validator tests them.
				menuInfo.validator.ifConditions.add(vc);
				
			}else if(tagName.equals("else"))
			{
				ValidationCondition vc=new ValidationCondition();
				vc.type=-1;
				vc.forwardname=(String)parameters.get("forwardname");
				menuInfo.validator.elseCondition=vc;
			}else if(tagName.equals("input"))
			{
				String name=(String)parameters.get("name");
				if(name==null)
				{
					exception= new Exception("INPUT TAG EXCEPTION");
				}else {
					menuInfo.input=name;
				}
			}else if(tagName.equals("forward"))
			{
				if(menuInfo.forwards==null)
				{
					menuInfo.forwards=new HashMap();
				}
				
				String name=(String)parameters.get("name");
				String menuid=(String)parameters.get("menuid");
				
				// A forward without a name is stored under MenuInfo.DEFAULTFORWARD.
				if(name==null){
					menuInfo.forwards.put(MenuInfo.DEFAULTFORWARD,menuid);
				}else {
					menuInfo.forwards.put(name,menuid);
				}
			}				
			
		}
	
		public void endElement(
	    	String uri,
	    	String localName,
	    	String qName
		) throws SAXException {
			// Clearing here keeps text that follows the closing key tag, such as whitespace, out
			// of the key value.
			tagName="";
	    }
	
		public void characters(char ch[], int start, int length) throws SAXException {
			
			String value=new String(ch,start,length);
			
			// The parser may deliver the key text in several chunks, e.g. around an entity, so
			// each chunk is appended.
			if(tagName.equals("key"))
			{
				String text=(String)keyValues.get(this.keyId);
				keyValues.put(this.keyId,text==null ? value : text+value);
			}
		}
		
		/**
		 * Example: an inputprompt with keyid "welcome" and a key "welcome" holding "Hi" becomes
		 * "Hi"; a keyid with no key element becomes null, so hasPrompt then returns false for that
		 * menu.
		 */
		private LinkedHashMap getMappings()
		{
			Collection c=mappings.values();
			Iterator itr=c.iterator();
			
			while(itr.hasNext())
			{
				MenuInfo menuInfo=(MenuInfo)itr.next();
				if(menuInfo.inputprompt!=null)
				{
					menuInfo.inputprompt=(String)keyValues.get(menuInfo.inputprompt);
				}				
			}
			
			return mappings;
		}

		private HashMap getKeyValues()
		{
			return keyValues;
		}
		
		private Exception getException()
		{
			return exception;
		}
	}
}
