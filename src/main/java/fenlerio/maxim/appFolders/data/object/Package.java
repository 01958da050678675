/*
 * Describes an installed package by name, version code and optional title. Sorting uses the
 * display name with case ignored, falling back to the package name when there is no title.
 * Equality and the hash use the package name only, so two packages with the same title compare as
 * 0 yet stay unequal.
 */
package fenlerio.maxim.appFolders.data.object;

public class Package implements Comparable<Package> {
    private final String myName;
    private final int myVersion;
    private final String myTitle;

    public Package( final String name, final int version, final String title ) {
        myName = name;
        myVersion = version;
        myTitle = title;
    }

    public String getDisplayName() {
        return myTitle == null ? myName : myTitle;
    }

    public String getName() {
        return myName;
    }

    public int getVersionCode() {
        return myVersion;
    }

    public String getTitle() {
        return myTitle;
    }

    public int compareTo( final Package that ) {
        // A package with both a null name and a null title has a null display name, and this
        // comparison then throws a NullPointerException.
        return getDisplayName().compareToIgnoreCase( that.getDisplayName() );
    }

    public boolean equals( final Object o ) {
        boolean result;
        if ( this == o ) {
            result = true;
        } else if ( !( o instanceof Package ) ) {
            result = false;
        } else {
            final Package aPackage = ( Package ) o;
            result = myName != null ? myName.equals( aPackage.myName ) : aPackage.myName == null;
        }
        return result;
    }

    public int hashCode() {
        return myName != null ? myName.hashCode() : 0;
    }
}
