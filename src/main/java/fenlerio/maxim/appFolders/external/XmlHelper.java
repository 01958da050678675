/*
 * Writes a DOM tree out through an XmlPull serializer by walking it recursively. A document node
 * opens the serialized document, emits its root element and closes the document. Each element
 * emits its start tag, then its attributes, then its children, then its end tag. Only document and
 * element nodes are supported.
 */
package fenlerio.maxim.appFolders.external;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

class XmlHelper {
    public static void emitNode(Node node, XmlSerializer serializer) throws IOException {
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            Document doc = (Document)node;

            serializer.startDocument("UTF-8", true);

            emitNode(doc.getDocumentElement(), serializer);

            serializer.endDocument();
        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element)node;

            serializer.startTag(element.getNamespaceURI(), element.getTagName());
            emitAttributes(element, serializer);
            emitChildren(element, serializer);

            serializer.endTag(element.getNamespaceURI(), element.getTagName());
        } else {
            // Text, comments and every other node kind stop the walk here, so the tree must
            // contain no text or whitespace nodes between elements.
            throw new UnsupportedOperationException("Cannot emit "+node+" of type "+node.getNodeType());
        }
    }

    private static void emitAttributes(Node node, XmlSerializer serializer) throws IOException {
        NamedNodeMap attributes = node.getAttributes();

        if (attributes != null) {
            int length = attributes.getLength();

            for (int i = 0; i < length; i++) {
                Attr attr = (Attr) attributes.item(i);
                // Attributes are written before any child, because the serializer accepts them
                // only right after startTag.
                serializer.attribute(attr.getNamespaceURI(), attr.getName(), attr.getValue());
            }
        }
    }

    private static void emitChildren(Node parent, XmlSerializer serializer) throws IOException {
        NodeList children = parent.getChildNodes();

        int length = children.getLength();
        for (int i = 0; i < length; i++) {
            emitNode(children.item(i), serializer);
        }
    }
}
