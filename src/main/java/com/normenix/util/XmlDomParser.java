/*
 * Parses an XML file located through ResourceFile into a DOM Document and reads element text from
 * it. getDocument returns null when the resource resolves to no file. The getElementData helpers
 * return null rather than throwing when a tag, first child or text node is missing.
 */
package com.normenix.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDomParser {

    public static Document getDocument(String resource) throws Exception {

        File srcDirectory = ResourceFile.getFile(resource);

        if (srcDirectory == null)
            return null;

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        // external entities and DTDs are not resolved
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name is Xerces-specific; a factory that does not support it makes
        // setFeature throw ParserConfigurationException, which propagates out of getDocument.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        Document doc = documentBuilder.parse(srcDirectory);

        return doc;
    }

    public static String getElementData(Element el, String tag) {
        // getElementsByTagName searches all descendants in document order, so the match used may
        // be nested at any depth, and any later matches are ignored.
        NodeList list = el.getElementsByTagName(tag);
        if (list == null)
            return null;
        if (list.getLength() == 0)
            return null;
        el = (Element) list.item(0);
        return getElementData(el);
    }

    public static String getElementData(Element e) {
        if (e == null) {
            return null;
        }
        // Only the first child is read: <a>text</a> gives "text", but <a><b/>text</a> gives null.
        // Comments and CDATA sections are CharacterData too, so a leading comment's text is what
        // gets returned.
        Node n = e.getFirstChild();
        if (n == null) {
            return null;
        }
        if (n instanceof CharacterData) {
            CharacterData children = (CharacterData) n;
            return children.getData();
        }
        return null;
    }

}
