/* Stand-in for the Kettle class org.pentaho.di.core.xml.XMLHandler: only the members this project and the stand-in's TableOutputMeta call. */
package org.pentaho.di.core.xml;

import org.pentaho.di.core.Const;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes and reads the small XML fragments that step settings are stored in.
 */
public final class XMLHandler {
    private XMLHandler() {
    }

    /**
     * "&lt;tag&gt;value&lt;/tag&gt;" and a line end; a null value gives an empty element.
     */
    public static String addTagValue(String tag, String value) {
        // An empty string gives "<tag></tag>" here; Kettle's XMLHandler writes "<tag/>" for an
        // empty value just as for null.
        if (value == null) {
            return "<" + tag + "/>" + Const.CR;
        }
        return "<" + tag + ">" + escape(value) + "</" + tag + ">" + Const.CR;
    }

    /**
     * Text of the first child element named tag; null when there is none or it is empty.
     */
    public static String getTagValue(Node node, String tag) {
        Node child = getSubNode(node, tag);
        if (child == null) {
            return null;
        }
        String text = child.getTextContent();
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * First child element named tag, or null.
     */
    public static Node getSubNode(Node node, String tag) {
        return getSubNodeByNr(node, tag, 0);
    }

    /**
     * Number of child elements named tag.
     */
    public static int countNodes(Node node, String tag) {
        int count = 0;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (tag.equals(children.item(i).getNodeName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The nr-th (from 0) child element named tag, or null.
     */
    public static Node getSubNodeByNr(Node node, String tag, int nr) {
        int count = 0;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (tag.equals(child.getNodeName())) {
                if (count == nr) {
                    return child;
                }
                count++;
            }
        }
        return null;
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
