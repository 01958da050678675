/*
 * Plugs the app's data into Android's key/value backup. On backup it exports everything held by
 * the data manager into an in-memory buffer and writes it as one entity. On restore it hands the
 * entity stream to the importer. Failures in either direction are caught and logged by
 * ExternalUtil and never reach the backup framework. setDataManager must be called first; until
 * then both backup and restore do nothing.
 */
package fenlerio.maxim.appFolders.external;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import fenlerio.maxim.appFolders.data.AFDataManager;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

class DatabaseBackupHelper implements BackupHelper {
    /**
     * Single entity key; the whole exported data set is stored under it.
     */
    private static final String KEY = "key";

    private AFDataManager myDataManager = null;

    public void setDataManager(AFDataManager dataManager) {
        myDataManager = dataManager;
    }

    /**
     * oldState and newState are ignored, so each backup pass writes the full export rather than
     * only what changed.
     */
    @SuppressWarnings({"ConstantConditions"})
    public void performBackup(ParcelFileDescriptor oldState, final BackupDataOutput data, ParcelFileDescriptor newState) {
        if (myDataManager != null) {
            ExternalUtil.performExportAction(new ExportAction() {
                public void run() throws ParserConfigurationException, XmlPullParserException, IOException {
                    ByteArrayOutputStream databaseOutputStream = new ByteArrayOutputStream();

                    try {
                        AFExternalizer.exportData(myDataManager, databaseOutputStream, false);

                        byte[] bytes = databaseOutputStream.toByteArray();
                        int length = bytes.length;
                        // The header length must equal the number of bytes written next; both come
                        // from the same array, so they always agree.
                        data.writeEntityHeader(KEY, length);
                        data.writeEntityData(bytes, length);
                    } finally {
                        databaseOutputStream.close();
                    }
                }
            });
        }
    }

    public void writeNewStateDescription(ParcelFileDescriptor newState) {
        // nothing to write
    }

    public void restoreEntity(final BackupDataInputStream data) {
        if (myDataManager != null) {
            ExternalUtil.performImportAction(new ImportAction() {
                public void run() throws ParserConfigurationException, IOException, SAXException, InvalidDataException {
                    AFExternalizer.importData(myDataManager, data);
                }
            });
        }
    }
}
