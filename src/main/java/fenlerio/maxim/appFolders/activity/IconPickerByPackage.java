package fenlerio.maxim.appFolders.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.data.object.Package;
import fenlerio.maxim.appFolders.sync.PackagesSyncResultListener;
import fenlerio.maxim.appFolders.sync.SyncUtil;
import fenlerio.maxim.common.IntentUtil;

/**
 * Lists the installed packages; the chosen one is opened in IconPicker, and the icon picked there
 * becomes this screen's result.
 */
public class IconPickerByPackage extends BaseAFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_app);
        setContentView(R.layout.loading);

        SyncUtil.syncPackages(this, new PackagesSyncResultListener() {
            @Override
            public void onResult(final List<Package> foundPackages) {
                final List<String> names = new ArrayList<String>(foundPackages.size());
                for (Package pkg : foundPackages) {
                    names.add(pkg.getDisplayName());
                }

                setContentView(R.layout.list);
                final ListView list = (ListView) findViewById(R.id.list);
                list.setAdapter(new ArrayAdapter<String>(IconPickerByPackage.this, R.layout.list_item, R.id.label, names));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        pickIcon(foundPackages.get(position).getName());
                    }
                });

                onLoaded(null);
            }
        });
    }

    /**
     * The icon is handed back to the screen that asked for it, which handles it there; so the
     * result is not passed on to FolderIconUtil here. A cancelled pick returns to the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_PICK_ICON && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected String getPageName() {
        return "icon-picker-by-package";
    }

    private void pickIcon(String packageName) {
        trackEvent("pick-package", packageName, 0);

        final Intent intent = IntentUtil.prepareExplicitIntent(this, Constants.ACTION_PICK_ICON, IconPicker.class);
        intent.putExtra(Constants.ICON_PACKAGE, packageName);
        startActivityForResult(intent, Constants.REQUEST_PICK_ICON);
    }
}
