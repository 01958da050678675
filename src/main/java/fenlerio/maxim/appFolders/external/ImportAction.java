/*
 * Callback for an import step run through ExternalUtil, which logs and swallows the checked
 * exceptions declared here.
 */
package fenlerio.maxim.appFolders.external;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

interface ImportAction {
    void run() throws ParserConfigurationException, IOException, SAXException, InvalidDataException;
}
