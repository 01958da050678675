/*
 * Contract for a chooser mode: read extras from the intent, seed the checked and disabled ids,
 * then act on the checked ids when the user confirms.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.Intent;

import java.util.Set;

import fenlerio.maxim.appFolders.data.AFDataManager;

public interface ChooserMode< ItemId_T >
{
    boolean isMultipleChoice();

    void loadState( Intent intent );
    void loadIds( AFDataManager dataManager, Set< ItemId_T > checkedIds, Set< ItemId_T > disabledIds );

    void processOk( Set< ItemId_T > checkedIds );

    boolean allowEmptyMultipleChoice();

    String getName();
}
