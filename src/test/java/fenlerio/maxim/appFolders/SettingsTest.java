package fenlerio.maxim.appFolders;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenlerio.maxim.appFolders.activity.AppChooser;
import fenlerio.maxim.appFolders.activity.FAQActivity;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.appFolders.data.object.FolderViewType;

import static fenlerio.maxim.appFolders.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void everyRowShowsAndTogglesFlipAndPersist() {
        final Settings settings = startSettings();
        final List<String> shown = rowTexts(settings);
        // Titles that must each appear as a row, section headers included.
        for (int id : new int[] {R.string.root_folder, R.string.root_folder_name, R.string.open_root_folder,
                R.string.root_folder_options, R.string.default_folder, R.string.open_default_folder,
                R.string.folders_view, R.string.same_view_for_all_folders, R.string.miscellaneous,
                R.string.open_on_start, R.string.close_folders_on_application_launching, R.string.export_ellipsis,
                R.string.import_ellipsis, R.string.reload_all_apps_ellipsis, R.string.help, R.string.show_hints,
                R.string.faq, R.string.change_notes, R.string.check_for_update, R.string.send_feedback_ellipsis,
                R.string.security_information, R.string.about}) {
            // The message is the missing title itself.
            assertTrue(string(id), shown.contains(string(id)));
        }
        // The root folder name row shows the root's current name.
        assertTrue(shown.contains("Applications"));

        choose(settings, string(R.string.close_folders_on_application_launching));
        choose(settings, string(R.string.same_view_for_all_folders));
        choose(settings, string(R.string.show_hints));
        // All three options start switched on, so one choose each turns them off.
        assertFalse(AFPreferences.mustCloseFolderOnAppLaunch());
        assertFalse(AFPreferences.mustShareFolderViewType());
        assertFalse(AFPreferences.mustShowHints());
        assertFalse(checkedRow(settings, R.string.show_hints).isChecked());
        // A freshly built screen shows the default view row, which appears only once sharing is
        // off.
        assertTrue(rowTexts(startSettings()).contains(string(R.string.default_view)));

        // The open screen needs a refresh before it shows the new row.
        option(settings, R.id.refresh_menu_item);
        choose(settings, string(R.string.default_view));
        chooseFromMenu(R.id.list_menu_item);
        assertEquals(FolderViewType.LIST, AFPreferences.getDefaultFolderViewType());
        // The default view row shows the list choice.
        assertTrue(rowTexts(settings).contains(string(R.string.list)));
    }

    @Test
    public void rootFolderIsRenamedOpenedAndOfferedItsOptions() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        AFPreferences.setDefaultFolderId(games);
        final Settings settings = startSettings();

        choose(settings, string(R.string.root_folder_name));
        answer("Home", false);
        waitUntil(() -> rowTexts(settings).contains("Home"));
        final String[] rootName = new String[1];
        read(data -> rootName[0] = data.getRootFolderName());
        // The new name is stored as the root folder's name, not only shown.
        assertEquals("Home", rootName[0]);

        choose(settings, string(R.string.open_root_folder));
        // Open actions carry the folder id in a "folder:" data URI.
        assertEquals("folder:0", shadowOf(settings).getNextStartedActivity().getDataString());
        choose(settings, string(R.string.open_default_folder));
        assertEquals("folder:" + games, shadowOf(settings).getNextStartedActivity().getDataString());

        choose(settings, string(R.string.root_folder_options));
        chooseFromMenu(R.id.choose_apps_menu_item);
        final Intent chooseApps = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppChooser.class.getName(), chooseApps.getComponent().getClassName());
        assertEquals(0, chooseApps.getIntExtra("fenlerio.maxim.appFolders.AppChooser.folderToChooseAppsId", -1));

        choose(settings, string(R.string.root_folder_options));
        chooseFromMenu(R.id.copy_to_menu_item);
        final Intent copy = shadowOf(settings).getNextStartedActivity();
        // Copy opens the item chooser in mode 4 with the root as the only folder to copy.
        assertEquals(4, copy.getIntExtra("fenlerio.maxim.appFolders.ItemChooser.chooserMode", -1));
        assertEquals(Arrays.asList(0), copy.getIntegerArrayListExtra("fenlerio.maxim.appFolders.FolderChooser.folderIds"));

        choose(settings, string(R.string.root_folder_options));
        chooseFromMenu(R.id.make_default_menu_item);
        waitUntil(() -> AFPreferences.getDefaultFolderId() == 0);
        choose(settings, string(R.string.root_folder_options));
        chooseFromMenu(R.id.open_on_start_menu_item);

        choose(settings, string(R.string.root_folder_options));
        chooseFromMenu(R.id.add_to_home_screen_menu_item);
        answer("Home", false);
        waitUntil(() -> string(R.string.shortcut_was_successfully_added_to_home_screen).equals(toast()));
        // Open-on-start at 775 made the root, id 0, the start object, and adding the shortcut
        // leaves that choice unchanged.
        assertEquals(0, AFPreferences.getStartObjectId());
    }

    @Test
    public void defaultFolderAndStartObjectAreChosenHere() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        final Settings settings = startSettings();

        choose(settings, string(R.string.default_folder));
        final FolderChooser defaultChooser = startNext(settings, FolderChooser.class);
        choose(defaultChooser, "Applications/Games");
        pressOk(defaultChooser);
        waitUntil(defaultChooser::isFinishing);
        assertEquals(games, AFPreferences.getDefaultFolderId());

        choose(settings, string(R.string.open_on_start));
        chooseFromMenu(R.id.folder_menu_item);
        final FolderChooser startChooser = startNext(settings, FolderChooser.class);
        choose(startChooser, "Applications/Games");
        pressOk(startChooser);
        waitUntil(startChooser::isFinishing);
        assertEquals(games, AFPreferences.getStartObjectId());

        choose(settings, string(R.string.open_on_start));
        chooseFromMenu(R.id.settings_menu_item);
        // Choosing Settings stores -999 as the start object.
        waitUntil(() -> AFPreferences.getStartObjectId() == -999);
        // The screen is refreshed by hand so its rows show the new start object and the default
        // folder path.
        settings.updateData(null);
        waitUntil(() -> rowTexts(settings).contains(string(R.string.settings)) && rowTexts(settings).contains("Applications/Games"));
    }

    @Test
    public void exportsUnderALabelAndImportsItBack() throws Exception {
        final Settings settings = startSettings();
        choose(settings, string(R.string.import_ellipsis));
        // The neutral button leads to the saved labels, and with no export yet there is only a
        // toast.
        press(DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> string(R.string.there_is_no_data_to_import).equals(toast()));

        final int games = createFolder(0, "Applications", "Games");
        write(data -> data.setFolderViewType(games, FolderViewType.LIST));
        choose(settings, string(R.string.export_ellipsis));
        // A label made only of spaces keeps the OK button disabled.
        type("   ", false);
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        answer("my/data", false);
        waitUntil(() -> string(R.string.data_was_successfully_exported).equals(toast()));
        // The slash is filtered out, so the file is named "mydata.xml".
        assertTrue(new File(Environment.getExternalStorageDirectory(), "app_folders/data/mydata.xml").isFile());

        choose(settings, string(R.string.export_ellipsis));
        answer("mydata", false);
        // Reusing a label asks before overwriting.
        assertTrue(texts(latestDialog()).contains(string(R.string.label_already_exists, "mydata")));
        // The earlier success toast has the same text, so it is cleared first; otherwise the wait
        // below would pass at once.
        ShadowToast.reset();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> string(R.string.data_was_successfully_exported).equals(toast()));

        write(data -> data.removeFolders(games));
        createFolder(0, "Applications", "Other");

        choose(settings, string(R.string.import_ellipsis));
        press(DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog()).contains("mydata"));
        chooseFromMenu(0);
        waitUntil(() -> string(R.string.data_was_successfully_imported).equals(toast()));
        // Import replaces the folders: "Other", created after the export, is gone.
        assertEquals(Arrays.asList("Games"), childFolders(0));
        final int importedGames = childFolderId(0, "Games");
        read(data -> assertEquals(FolderViewType.LIST, data.getFolderViewType(importedGames)));
    }

    @Test
    public void reloadsAllApps() throws Exception {
        installApp(MAIL, "Mail", 1);
        final Settings settings = startSettings();
        // Same version with a new label, which a full sync ignores; only a reload of all apps
        // stores "Post".
        installApp(MAIL, "Post", 1);

        choose(settings, string(R.string.reload_all_apps_ellipsis));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> string(R.string.apps_were_successfully_reloaded).equals(toast()));
        final List<AppItem> apps = new ArrayList<AppItem>();
        read(data -> data.loadChildApps(0, apps));
        final List<String> titles = new ArrayList<String>();
        for (AppItem app : apps) {
            titles.add(app.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Post"));
        assertTrue(AFPreferences.wereAppsLoaded());
    }

    @Test
    public void helpShowsFaqNotesMarketFeedbackSecurityAndAbout() {
        final Settings settings = startSettings();
        // Dialogs shown on first start are closed first so they can't be taken as the latest
        // dialog below.
        closeFirstStartDialogs();

        choose(settings, string(R.string.faq));
        final FAQActivity faq = startNext(settings, FAQActivity.class);
        assertEquals(string(R.string.press_the_question_to_see_the_answer), toast());
        final List<String> faqTexts = texts(faq.findViewById(android.R.id.content));
        // Questions and answers alternate, so 32 texts are 16 pairs, and the last question sits at
        // 30 just before its answer.
        assertEquals(32, faqTexts.size());
        assertEquals(string(R.string.question_1), faqTexts.get(0));
        assertEquals(string(R.string.question_last), faqTexts.get(30));
        // The FAQ content is nested two layouts deep; inside, child 2 is the second question and
        // child 3 its answer.
        final ViewGroup questions = (ViewGroup) ((ViewGroup) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        final TextView answer = (TextView) questions.getChildAt(3);
        assertEquals(string(R.string.answer_2), answer.getText().toString());
        assertEquals(View.GONE, answer.getVisibility());
        questions.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());

        choose(settings, string(R.string.change_notes));
        assertTrue(texts(latestDialog()).contains(string(R.string.change_notes_1_5_1)));
        assertTrue(texts(latestDialog()).contains(string(R.string.change_notes_0_0)));

        choose(settings, string(R.string.check_for_update));
        assertEquals("market://details?id=fenlerio.maxim.appFolders", shadowOf(settings).getNextStartedActivity().getDataString());

        choose(settings, string(R.string.send_feedback_ellipsis));
        press(DialogInterface.BUTTON_NEUTRAL);
        final Intent plain = (Intent) shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@feedback.example", plain.getDataString());
        // The plain feedback mail carries no body text.
        assertNull(plain.getStringExtra(Intent.EXTRA_TEXT));
        choose(settings, string(R.string.send_feedback_ellipsis));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        final Intent withInfo = (Intent) shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The positive choice adds device and version details to the body.
        assertTrue(withInfo.getStringExtra(Intent.EXTRA_TEXT).contains("Application version: 1.5.1"));

        choose(settings, string(R.string.security_information));
        assertTrue(texts(latestDialog()).contains(string(R.string.security_information_text)));

        choose(settings, string(R.string.about));
        waitUntil(() -> texts(latestDialog()).contains("App Folders 1.5.1\nCopyright © 2010-2011 " + string(R.string.author)));
    }

    private static CheckedTextView checkedRow(Settings settings, int textId) {
        final ListView list = (ListView) waitForList(settings);
        // Builds the row's view straight from the adapter to read its checked state.
        return (CheckedTextView) list.getAdapter().getView(rowOf(list, string(textId)), null, list);
    }

    private static Settings startSettings() {
        final Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Waits until the row list exists so callers can read rows at once.
        waitForList(settings);
        return settings;
    }
}
