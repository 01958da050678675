package fenlerio.maxim.appFolders.external;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import static fenlerio.maxim.appFolders.AppTestSupport.childFolders;
import static fenlerio.maxim.appFolders.AppTestSupport.createFolder;
import static fenlerio.maxim.appFolders.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The agent backs up under Robolectric, where the preferences and files helpers write nothing
     * and the folder data does. Its restore reads the entity through BackupDataInputStream, which
     * Robolectric's BackupDataInput never ends (it answers 0 bytes, not -1), so the import that
     * DatabaseBackupHelper runs is driven here with the backed-up bytes.
     */
    @Test
    public void backupAgentSavesTheFolderDataAsXmlThatTheHelpersImportRestores() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        final AFBackupAgent agent = Robolectric.buildBackupAgent(AFBackupAgent.class).create().get();
        final File state = new File(RuntimeEnvironment.getApplication().getCacheDir(), "state");
        final BackupDataOutput output = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, output, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));

        final BackupDataEntity database = shadowOf(output).getEntities().get(0);
        assertEquals("database:key", database.key());
        assertTrue(new String(database.data(), "UTF-8").contains("<folder name=\"Games\""));

        write(data -> data.removeFolders(games));
        write(data -> {
            try {
                AFExternalizer.importData(data, new ByteArrayInputStream(database.data()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(List.of("Games"), childFolders(0));
    }
}
