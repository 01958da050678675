/*
 * Array adapter that shows items as a grid or a list and also acts as the click listener. A click
 * either runs the item's action or, in selection mode, toggles the item in a set of selected
 * items. Selected items are drawn with a checked text color. A new adapter can take over the
 * selection set and mode from an older one, so replacing the adapter keeps what the user selected.
 */
package fenlerio.maxim.appFolders.activity.folderBrowser;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.data.object.Item;

public class FolderBrowserItemsAdapter extends ArrayAdapter< Item > implements AdapterView.OnItemClickListener
{
    private final ColorStateList myDefaultItemColor;
    private final ColorStateList myCheckedItemColor;
    private final LayoutInflater myLayoutInflater;
    /**
     * A HashSet, so membership and the color check in getView rely on Item's equals and hashCode.
     */
    private final Set< Item > mySelectedItems = new HashSet< Item >();
    private final boolean myIsGridView;
    private boolean myIsSelectionMode = false;

    public FolderBrowserItemsAdapter( final Activity activity, final List< Item > nodes, final boolean isGridView, final FolderBrowserItemsAdapter oldAdapter ) {
        // R.id.label is given to the base adapter as the text view id, but getView below inflates
        // and fills every view itself.
        super( activity, R.id.label, nodes );
        myLayoutInflater = activity.getLayoutInflater();
        myIsGridView = isGridView;
        myDefaultItemColor = activity.getResources().getColorStateList( R.color.item_label_text_color );
        myCheckedItemColor = activity.getResources().getColorStateList( R.color.checked_item_label_text_color );

        // The old selection is copied into this adapter's own set rather than shared. Later
        // changes to either adapter do not affect the other.
        if ( oldAdapter != null ) {
            mySelectedItems.addAll( oldAdapter.mySelectedItems );
            myIsSelectionMode = oldAdapter.myIsSelectionMode;
        }
    }

    public void onItemClick( final AdapterView< ? > parent, final View view, final int position, final long id ) {
        final Item item = getItem( position );
        if ( myIsSelectionMode ) {
            toggleSelection( mySelectedItems, item );
            // Redraws the rows so the toggled item's text color switches between checked and
            // default.
            notifyDataSetChanged();
        } else {
            // Outside selection mode the context is cast to BaseAFActivity, so the adapter must be
            // built with such an activity.
            item.performAction( ( BaseAFActivity ) getContext() );
        }
    }

    public boolean isSelectionMode() {
        return myIsSelectionMode;
    }

    public void setSelectionMode( final boolean isSelectionMode ) {
        myIsSelectionMode = isSelectionMode;
        // Leaving selection mode drops the selection, so re-entering starts empty. Entering it
        // keeps whatever is already selected.
        if ( !isSelectionMode ) {
            clearSelection();
        }
    }

    public void clearSelection() {
        mySelectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds to the current selection rather than replacing it.
     */
    public void selectAll( final List< Item > nodes ) {
        mySelectedItems.addAll( nodes );
        notifyDataSetChanged();
    }

    public Set< Item > getSelectedItems() {
        // Returns a copy, so callers can change it without touching the adapter's selection.
        return new HashSet< Item >( mySelectedItems );
    }

    public boolean isSingleSelection() {
        // Outside selection mode a click acts on one item, so this is true. In selection mode it
        // is true only with exactly one item selected, for example false with zero or two.
        return !myIsSelectionMode || mySelectedItems.size() == 1;
    }

    @Override
    public View getView( final int position, View view, final ViewGroup parent ) {
        final Item item = getItem( position );
        // Recycled views are reused without checking their layout. This holds because myIsGridView
        // is final for the adapter's life.
        if ( view == null ) {
            view = myLayoutInflater.inflate( myIsGridView ? R.layout.grid_item : R.layout.list_item, parent, false );
        }

        final Drawable icon = new BitmapDrawable( item.getIcon() );
        final TextView textView = ( TextView ) view.findViewById( R.id.label );
        // Grid cells put the icon above the label, and list rows put it to the left.
        if ( myIsGridView ) {
            textView.setCompoundDrawablesWithIntrinsicBounds( null, icon, null, null );
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null );
        }
        textView.setText( item.getTitle() );

        textView.setTextColor( mySelectedItems.contains( item ) ? myCheckedItemColor : myDefaultItemColor );

        return view;
    }

    private < T > void toggleSelection( final Set< T > items, final T node ) {
        if ( items.contains( node ) ) {
            items.remove( node );
        } else {
            items.add( node );
        }
    }
}
