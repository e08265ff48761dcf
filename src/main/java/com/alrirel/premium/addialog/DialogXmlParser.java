/*
 * SAX handler that copies named attributes of parsed elements into string fields and exposes them
 * through getters, two of which turn "true" strings into booleans. Callers set it as the content
 * handler, parse a document, then read the getters.
 */
package com.alrirel.premium.addialog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DialogXmlParser extends DefaultHandler {

    /**
     * Each field holds one attribute of the most recent element, and null means that element
     * lacked it.
     */
    String text = null;
    String description = null;
    String title = null;
    String note = null;
    String hint = null;
    String packageName = null;
    String dialog = null;
    String bIcon = null;
    String shared = null;
    String link = null;
    String smart = null;

    public String getBIcon() {
        return bIcon;
    }

    /**
     * True only for the exact lowercase text "true", so a value such as "TRUE" gives false.
     */
    public boolean getDialog() {
        if (dialog.equals("true")) {
            return true;
        }
        return false;
    }
    public String getLink() {
        return link;
    }

    public String getPackagename() {
        return packageName;
    }

    public String getShared() {
        return shared;
    }

    public boolean getSmart() {
        if (smart.equals("true")) {
            return true;
        }
        return false;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Runs for every element and overwrites every field, null included, so after parsing the
     * fields hold the last element's attributes.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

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
