/*
 * Callback for an export step run through ExternalUtil, which catches and logs the checked
 * exceptions declared here.
 */
package fenlerio.maxim.appFolders.external;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xmlpull.v1.XmlPullParserException;

interface ExportAction {
    void run() throws ParserConfigurationException, XmlPullParserException, IOException;
}
