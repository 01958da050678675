/*
 * Hooks the app into the Android backup service under three fixed keys: shared preferences, the
 * files in the app's files directory, and the folder database. Backup and restore both run inside
 * a write data action on the calling thread, wrapped in the export or import action. Each hands
 * the active data manager to the database helper before the framework walks the helpers. A
 * data-layer failure surfaces as an IOException, so the backup framework sees an ordinary I/O
 * error.
 */
package fenlerio.maxim.appFolders.external;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class AFBackupAgent extends BackupAgentHelper {
    /**
     * These keys tag each helper's data in the backup set, and restore finds helpers by the same
     * keys, so a renamed key no longer matches data already backed up.
     */
    private static final String PREFERENCES_KEY = "preferences";
    private static final String FILES_KEY = "files";
    private static final String DATABASE_KEY = "database";

    private DatabaseBackupHelper myDatabaseBackupHelper;

    public void onCreate() {
        myDatabaseBackupHelper = new DatabaseBackupHelper();

        addHelper( PREFERENCES_KEY, new SharedPreferencesBackupHelper( this, Constants.PREFERENCES_FILE_NAME ) );
        // The file list is captured once when the agent is created; files added later are not
        // covered by this helper instance.
        addHelper( FILES_KEY, new FileBackupHelper( this, AFApplication.getInstance().fileList() ) );
        addHelper( DATABASE_KEY, myDatabaseBackupHelper );
    }

    public void onBackup( final ParcelFileDescriptor oldState, final BackupDataOutput data,
                          final ParcelFileDescriptor newState ) throws IOException {
        try {
            DataUtil.performWriteDataActionInCurrentThread( AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
                public void process( final AFDataManager manager ) {
                    ExternalUtil.performExportAction( new ExportAction() {
                        public void run() throws ParserConfigurationException, XmlPullParserException, IOException {
                            // Must come before the super call, which runs the database helper, so
                            // that the helper works with this action's manager.
                            myDatabaseBackupHelper.setDataManager( manager );
                            // Other code that synchronizes on the same lock cannot read or change
                            // the flag while it is temporarily false during the backup.
                            synchronized ( AFPreferences.ourAppsWereLoadedLock ) {
                                final boolean oldAppsWereLoadedValue = AFPreferences.wereAppsLoaded();
                                AFPreferences.setAppsWereLoaded( false );
                                try {
                                    AFBackupAgent.super.onBackup( oldState, data, newState );
                                } finally {
                                    // Puts back the earlier value even when the backup throws.
                                    AFPreferences.setAppsWereLoaded( oldAppsWereLoadedValue );
                                }
                            }
                        }
                    } );
                }
            } );
        } catch ( final DBException e ) {
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new IOException( e.getLocalizedMessage() );
        }
    }

    public void onRestore( final BackupDataInput data, final int appVersionCode,
                           final ParcelFileDescriptor newState ) throws IOException {
        try {
            DataUtil.performWriteDataActionInCurrentThread( AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
                public void process( final AFDataManager manager ) {
                    ExternalUtil.performImportAction( new ImportAction() {
                        public void run() throws ParserConfigurationException, IOException, SAXException, InvalidDataException {
                            // As in onBackup, the manager is set first so that the database helper
                            // restores into it.
                            myDatabaseBackupHelper.setDataManager( manager );
                            AFBackupAgent.super.onRestore( data, appVersionCode, newState );
                        }
                    } );
                }
            } );
        } catch ( final DBException e ) {
            throw new IOException( e.getLocalizedMessage() );
        }
    }
}
