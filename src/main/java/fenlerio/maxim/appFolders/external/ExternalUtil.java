/*
 * Runs export and import callbacks, turning any of their declared checked exceptions into a log
 * entry and a false result. A true result means the callback finished without throwing. Unchecked
 * exceptions are not caught and reach the caller.
 */
package fenlerio.maxim.appFolders.external;

import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

class ExternalUtil {
    private static final String TAG = ExternalUtil.class.getName();

    private static final String DATA_EXPORTING_FAILED = "Data exporting failed";
    private static final String DATA_IMPORTING_FAILED = "Data importing failed";

    /**
     * Returns false after logging when run throws a parser-configuration, pull-parser or I/O
     * error.
     */
    public static boolean performExportAction(ExportAction action) {
        try {
            action.run();
            return true;
        } catch (ParserConfigurationException e) {
            logExportException(e);
        } catch (XmlPullParserException e) {
            logExportException(e);
        } catch (IOException e) {
            logExportException(e);
        }
        return false;
    }

    /**
     * Same pattern for imports; an InvalidDataException is logged just like the XML and I/O
     * failures.
     */
    public static boolean performImportAction(ImportAction action) {
        try {
            action.run();
            return true;
        } catch (ParserConfigurationException e) {
            logImportException(e);
        } catch (IOException e) {
            logImportException(e);
        } catch (SAXException e) {
            logImportException(e);
        } catch (InvalidDataException e) {
            logImportException(e);
        }
        return false;
    }

    private static void logExportException(Throwable e) {
        Log.e(TAG, DATA_EXPORTING_FAILED, e);
    }

    private static void logImportException(Throwable e) {
        Log.e(TAG, DATA_IMPORTING_FAILED, e);
    }
}
