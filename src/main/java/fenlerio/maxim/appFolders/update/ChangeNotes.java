/*
 * Two parallel tables, where VERSION_NAMES[i] is a version label and CHANGES[i] is the string
 * resource with that version's notes. Both are in ascending version order and must keep the same
 * length and order, so a new version is added at the same position in each.
 */
package fenlerio.maxim.appFolders.update;

import fenlerio.maxim.appFolders.R;

public interface ChangeNotes {

    String[] VERSION_NAMES = {
        "0.0",
        "1.0",
        "1.0.1",
        "1.0.2",
        "1.0.3",
        "1.0.4",
        "1.0.5",
        "1.0.6",
        "1.0.7",
        "1.0.8",
        "1.1",
        "1.1.1",
        "1.2",
        "1.5",
        "1.5.1"
    };

    /**
     * Index 0 pairs "0.0" with change_notes_0_0, and both arrays hold 15 entries.
     */
    int[] CHANGES = {
        R.string.change_notes_0_0,
        R.string.change_notes_1_0,
        R.string.change_notes_1_0_1,
        R.string.change_notes_1_0_2,
        R.string.change_notes_1_0_3,
        R.string.change_notes_1_0_4,
        R.string.change_notes_1_0_5,
        R.string.change_notes_1_0_6,
        R.string.change_notes_1_0_7,
        R.string.change_notes_1_0_8,
        R.string.change_notes_1_1,
        R.string.change_notes_1_1_1,
        R.string.change_notes_1_2,
        R.string.change_notes_1_5,
        R.string.change_notes_1_5_1,
    };
}
