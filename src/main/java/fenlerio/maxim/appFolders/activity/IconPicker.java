package fenlerio.maxim.appFolders.activity;

import android.os.Bundle;
import android.widget.GridView;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.iconPicker.IconAdapter;
import fenlerio.maxim.appFolders.activity.iconPicker.IconProvider;

/**
 * Shows the icons of one package in a grid; IconAdapter returns the picked icon as the result.
 */
public class IconPicker extends BaseAFActivity {

    private IconProvider myIconProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_icon);

        myIconProvider = new IconProvider(this, getIntent().getStringExtra(Constants.ICON_PACKAGE));
        final IconAdapter adapter = new IconAdapter(this, myIconProvider);
        myIconProvider.setAdapter(adapter);

        final GridView grid = new GridView(this);
        grid.setNumColumns(Constants.GRID_VIEW_NUM_COLUMNS);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(adapter);
        grid.setOnScrollListener(adapter);
        setContentView(grid);

        myIconProvider.init();

        onLoaded(null);
    }

    /**
     * Called by IconProvider when the package is not found or has no icons.
     */
    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the background loader.
        myIconProvider.onDestroy();
    }

    @Override
    protected String getPageName() {
        return "icon-picker";
    }
}
