/*
 * Operations whose implementation depends on the Android API level; VersionUtil selects one
 * implementation when the class loads and shares it.
 */
package fenlerio.maxim.appFolders.version;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public interface VersionDependentTools {

    void enableScrollBarFading(View view);

    String getManufacturer();

    int showApplicationInfo(Context activity, String packageName);

    void setNoAnimation(Intent intent);

    void onDataChanged(String packageName);
}
