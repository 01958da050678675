/*
 * Saves and loads all folder data as labelled XML files under app_folders/data on external
 * storage, one file per label named label.xml. Each public export or import opens a write data
 * action on the current thread and runs inside the shared export or import action wrapper. It
 * reports success as a boolean and returns false on a data-layer failure. The package-level
 * overloads do the stream work. Export builds a DOM with a folders root that records the default
 * folder path, lets the data manager add the folders, and serializes it. Import parses the file,
 * checks the root, reloads the manager and restores the default folder preference.
 */
package fenlerio.maxim.appFolders.external;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;
import fenlerio.maxim.common.util.Ref;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AFExternalizer {
    private static final String MAIN_DIRECTORY = "app_folders";
    private static final String DATA_DIRECTORY = "data";
    private static final String FILE_NAME_POSTFIX = ".xml";
    /**
     * Length of the .xml suffix, used to strip it when file names are turned back into labels.
     */
    private static final int FILE_NAME_POSTFIX_LENGTH = FILE_NAME_POSTFIX.length();

    private static final String FOLDERS_ELEMENT = "folders";
    private static final String DEFAULT_FOLDER_PATH_ATTRIBUTE = "defaultFolderPath";

    public static boolean exportData( final String label ) {
        // A holder is needed because the anonymous classes below cannot assign to a local
        // variable; it starts false, so a DBException or a set that is never reached leaves false.
        final Ref<Boolean> result = new Ref<Boolean>( false );
        try {
            DataUtil.performWriteDataActionInCurrentThread( AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
                public void process( final AFDataManager manager ) {
                    result.setValue( ExternalUtil.performExportAction( new ExportAction() {
                        public void run() throws ParserConfigurationException, XmlPullParserException, IOException {
                            final File file = getDataFileByLabel( label );
                            createIfNeeded( file );
                            // Opened without append, so an existing file with this label is
                            // overwritten from the start.
                            final BufferedOutputStream outputStream = new BufferedOutputStream(
                                    new FileOutputStream( file, false ) );
                            try {
                                // Files written here always use indented output.
                                exportData( manager, outputStream, true );
                            } finally {
                                outputStream.close();
                            }
                        }
                    } ) );
                }
            } );
        } catch ( final DBException e ) {
            result.setValue( false );
        }
        return result.getValue();
    }

    /**
     * useIndents switches the serializer's indent-output feature.
     */
    static void exportData( final AFDataManager manager, final OutputStream stream, final boolean useIndents )
            throws ParserConfigurationException, XmlPullParserException, IOException {
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        final Element folders = document.createElement( FOLDERS_ELEMENT );
        document.appendChild( folders );

        // The default folder is stored by path, not id, so the import side can map it to whatever
        // id that folder has after reloading.
        final String defaultFolderPath = manager.getFolderPath( AFPreferences.getDefaultFolderId() );
        folders.setAttribute( DEFAULT_FOLDER_PATH_ATTRIBUTE, defaultFolderPath );

        // The manager appends the folder data as children of the root element.
        manager.writeExternal( folders );

        final XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
        serializer.setOutput( stream, "UTF-8" );
        serializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", useIndents );
        XmlHelper.emitNode( document, serializer );
    }

    public static boolean importData( final String label ) {
        final Ref<Boolean> result = new Ref<Boolean>( false );
        try {
            DataUtil.performWriteDataActionInCurrentThread( AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
                public void process( final AFDataManager manager ) {
                    result.setValue( ExternalUtil.performImportAction( new ImportAction() {
                        public void run() throws ParserConfigurationException, IOException, SAXException, InvalidDataException {
                            final File file = getDataFileByLabel( label );
                            final BufferedInputStream inputStream = new BufferedInputStream( new FileInputStream( file ) );
                            try {
                                importData( manager, inputStream );
                            } finally {
                                inputStream.close();
                            }
                        }
                    } ) );
                }
            } );
        } catch ( final DBException e ) {
            result.setValue( false );
        }
        return result.getValue();
    }

    static void importData( final AFDataManager manager, final InputStream stream )
            throws ParserConfigurationException, IOException, SAXException, InvalidDataException {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Asks the parser to drop whitespace between elements and to leave comments out of the
        // tree.
        documentBuilderFactory.setIgnoringElementContentWhitespace( true );
        documentBuilderFactory.setIgnoringComments( true );
        try {
            // Rejects any DOCTYPE declaration where the parser supports this feature; where it
            // does not, parsing goes on without it.
            documentBuilderFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch ( final ParserConfigurationException e ) {
            // the platform parser does not support this feature
        }

        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Every warning, error and fatal error is rethrown, so the parse stops at the first
        // problem of any level.
        documentBuilder.setErrorHandler( new MyErrorHandler() );

        // Parsing and the root-element check come before any state changes, so a malformed file
        // leaves the current data and the proxy task untouched.
        final Element folders = getFoldersElement( documentBuilder.parse( stream ) );

        AFApplication.getInstance().finishProxyTask( true );

        manager.readExternal( folders );

        // The root folder is the starting value and is also passed to findFolderIdByPath as its
        // fallback.
        int defaultFolderId = Constants.ROOT_FOLDER_ID;

        final String defaultFolderPath = folders.getAttribute( DEFAULT_FOLDER_PATH_ATTRIBUTE );
        if ( defaultFolderPath != null ) {
            defaultFolderId = manager.findFolderIdByPath( defaultFolderPath, defaultFolderId );
        }

        try {
            // A failure to store the resolved id is rethrown as an IOException carrying only its
            // message.
            AFPreferences.setDefaultFolderId( defaultFolderId );
        } catch ( final DBException e ) {
            throw new IOException( e.getLocalizedMessage() );
        }
    }

    public static boolean labelExists( final String label ) {
        // True only for a regular file at the label's path; a directory of that name does not
        // count.
        return getDataFileByLabel( label ).isFile();
    }

    public static void loadAllLabels( final List<String> labels ) {
        // listFiles gives null when the directory is missing or cannot be listed; the list is then
        // left untouched and unsorted.
        final File[] files = getDataDirectory().listFiles();
        if ( files != null ) {
            for ( final File file : files ) {
                // Empty files are skipped, for example a zero-length work.xml, as are names
                // without the suffix such as notes.txt; backup.xml yields the label backup.
                if ( !file.isDirectory() && file.length() != 0 ) {
                    final String fileName = file.getName();
                    if ( fileName.endsWith( FILE_NAME_POSTFIX )) {
                        labels.add( fileName.substring(0, fileName.length() - FILE_NAME_POSTFIX_LENGTH ) );
                    }
                }
            }
            // Sorts the whole list, including any entries the caller put in beforehand.
            Collections.sort( labels );
        }
    }

    /**
     * Looks only at direct children and returns the first element whose tag matches exactly, or
     * null.
     */
    public static Element findChildElementByTag( final Node parent, final String tagName ) {
        final NodeList children = parent.getChildNodes();
        final int length = children.getLength();
        for ( int i = 0; i < length; i++ ) {
            final Node node = children.item( i );
            if ( node instanceof Element ) {
                final Element element = ( Element ) node;
                if ( tagName.equals( element.getTagName() ) ) {
                    return element;
                }
            }
        }
        return null;
    }

    private static void createIfNeeded( final File file ) throws IOException {
        final File parentFile = file.getParentFile();
        if ( parentFile != null ) {
            // The mkdirs result is not checked; if the directory cannot be made, createNewFile or
            // the later stream open throws instead.
            parentFile.mkdirs();
        }
        // Returns false without error when the file already exists.
        file.createNewFile();
    }

    private static Element getFoldersElement( final Document document ) throws InvalidDataException {
        final Element foldersElement = findChildElementByTag( document, FOLDERS_ELEMENT );
        if ( foldersElement == null ) {
            final String message = String.format( "\"%s\" element not found in data file", FOLDERS_ELEMENT );
            throw new InvalidDataException( new Exception( message ) );
        }
        return foldersElement;
    }

    private static File getDataFileByLabel( final String label ) {
        return new File( getDataDirectory(), label + FILE_NAME_POSTFIX );
    }

    private static File getDataDirectory() {
        // Resolved on every call from the current external storage root.
        return new File( new File( Environment.getExternalStorageDirectory(), MAIN_DIRECTORY ), DATA_DIRECTORY );
    }

    private static class MyErrorHandler implements ErrorHandler {
        public void error( final SAXParseException x ) throws SAXException {
            throw x;
        }

        public void fatalError( final SAXParseException x ) throws SAXException {
            throw x;
        }

        public void warning( final SAXParseException x ) throws SAXException {
            throw x;
        }
    }
}
