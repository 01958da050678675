package fenlerio.maxim.appFolders.activity;

import android.content.Intent;
import android.os.Bundle;

import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;

/**
 * The app's entry: the launcher starts it, and so does every folder shortcut with the data
 * "folder:<id>". It opens the start object or that folder for result, stays under it, and
 * finishes when it returns.
 */
public class Proxy extends BaseAFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String data = getIntent().getDataString();
        if (data != null && data.startsWith(Constants.SCHEME_FOLDER)) {
            AFUtil.openFolder(Integer.parseInt(data.substring(Constants.SCHEME_FOLDER.length())), null, this);
        } else {
            AFUtil.dispatchEntryPoint(this, false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }

    @Override
    protected String getPageName() {
        return "proxy";
    }
}
