/*
 * Callback that receives the list of Package objects a sync has found.
 */
package fenlerio.maxim.appFolders.sync;

import java.util.List;

public interface PackagesSyncResultListener {

    public void onResult(List<fenlerio.maxim.appFolders.data.object.Package> foundPackages);
}
