/*
 * Shared base for items that stores the title fixed at construction and returns it unchanged.
 */
package fenlerio.maxim.appFolders.data.object;

abstract class BaseItem implements Item {
    private final String myTitle;

    public BaseItem( final String title ) {
        myTitle = title;
    }

    public String getTitle() {
        return myTitle;
    }
}
