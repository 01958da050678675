/*
 * Defines a fixed set of two folder layouts: grid with id 0 and list with id 1, each with a
 * display string resource and a lowercase name. Lookups by id or by name fall back to the default
 * layout read from preferences. If the stored preference id matches neither layout, a constant
 * default is used.
 */
package fenlerio.maxim.appFolders.data.object;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;

public class FolderViewType {
    public static FolderViewType GRID = new FolderViewType( 0, R.string.grid, "grid" );
    public static FolderViewType LIST = new FolderViewType( 1, R.string.list, "list" );

    private final int myId;
    private final String myName;
    private final int myTextResId;

    private FolderViewType( final int id, final int textResId, final String name ) {
        myId = id;
        myTextResId = textResId;
        myName = name;
    }

    public int getId() {
        return myId;
    }

    public int getTextResId() {
        return myTextResId;
    }

    public String getName() {
        return myName;
    }

    public static FolderViewType getById( final Integer id ) {
        // A null or unknown id, such as 5, yields the default rather than null.
        if ( id != null ) {
            if ( GRID.getId() == id.intValue() ) {
                return GRID;
            }
            if ( LIST.getId() == id.intValue() ) {
                return LIST;
            }
        }
        return getDefault();
    }

    public static FolderViewType getByName( final String name ) {
        // The match ignores case, so "Grid" gives GRID; null or an unmatched name falls back to
        // the default.
        return GRID.getName().equalsIgnoreCase( name ) ? GRID :
               LIST.getName().equalsIgnoreCase( name ) ? LIST : getDefault();
    }

    private static FolderViewType getDefault() {
        final int defaultFolderViewId = AFPreferences.getDefaultFolderViewTypeId();
        // Checks the preference id against both layouts first; any other stored value, e.g. 7,
        // ends at the constant.
        return GRID.getId() == defaultFolderViewId ? GRID :
               LIST.getId() == defaultFolderViewId ? LIST : Constants.DEFAULT_DEFAULT_FOLDER_VIEW_TYPE;
    }
}
