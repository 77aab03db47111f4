/*
 * Parses a server reply shaped as a single Response element wrapping one element that carries msg
 * and success attributes and a text body, and stores those in fields for the getters. Parse's
 * result reports only whether the document had that shape; IsSuccess reports the server's own
 * flag, so callers need to check both.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseXml {

	boolean success = false;
	String msg = "";
	String data = "";

	public ResponseXml() {
		// nothing to do
	}

	public boolean Parse(InputStream is)
	{
		boolean bRet = true;

		try 
		{    
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations and entity expansion where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			is.close();

			if (doc != null) {

				/* get <Response> ... </Response> */
				NodeList responseNodeList = doc.getElementsByTagName("Response");

				// Exactly one Response element is required; none or several make Parse return
				// false.
				if (responseNodeList.getLength() == 1 )
				{
					// Takes the first element child node, skipping any whitespace or other
					// non-element nodes before it.
					Node child = responseNodeList.item(0).getFirstChild();
					while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
						child = child.getNextSibling();
					}
					// If Response has no element child, e is null, and the next line throws; the
					// general catch turns that into false.
					Element e = (Element) child;

					msg = e.getAttribute("msg");
					String str = e.getAttribute("success");
					// Only the exact lowercase string "true" counts as success.
					success = (str.equals("true"));
					
					Node node = e.getFirstChild();
					if (node != null) {
						// Only a text first child fills data, so a body that starts with an
						// element or CDATA leaves data unchanged.
						if (node.getNodeType() == Node.TEXT_NODE) {
							data = node.getNodeValue();
						}
					}	
					else {
						LogUtil.e("ResponseXml","Unable to get element");
					}
				} else {
					bRet = false; // not formatted as expected just fail
				}

			} else {
				LogUtil.e("ResponseXml","Unable to parse input file");
				bRet = false;
			}


		}
		catch (ParserConfigurationException e) {
			LogUtil.e("DefinesLayout","Unable to create document");
			bRet = false;
		}
		catch(OutOfMemoryError e){
			LogUtil.e("ResponseXml","parseXmlFile: OutOfMemoryError: "+e.getLocalizedMessage());
			bRet = false;
		}
		catch (Exception e) {
			LogUtil.e("ResponseXml","parseXmlFile: Exception: "+e.getLocalizedMessage());
			bRet = false;
		}
		
		return bRet;
	}

	public boolean IsSuccess() {
		return success;
	}

	public String GetMsg() {
		return msg;
	}

	public String GetData() {
		return data;
	}

}
