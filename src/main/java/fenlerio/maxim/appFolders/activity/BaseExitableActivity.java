package fenlerio.maxim.appFolders.activity;

import android.view.Menu;
import android.view.MenuItem;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.R;

/**
 * Activity whose options menu ends with an exit item that closes every screen of the app.
 */
public abstract class BaseExitableActivity extends BaseAFActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Subclasses inflate their own items first and then call this, so exit comes last.
        getMenuInflater().inflate(R.menu.exit_menu_item, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.exit_menu_item) {
            trackEvent("exit", "", 0);

            AFApplication.getInstance().finishAllActivities();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
