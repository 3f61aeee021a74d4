/*
 * Lets the user change a wine's stored bottle count. showBottleCountMenu checks cellar access and
 * opens a popup under the count view. The popup's add and remove buttons hand the tasting to a
 * BottleCountMenuListener, which can call the static helpers here to write the new count through
 * WineDb and show a toast.
 */
package com.elvifen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class BottleCountMenu {
	
	public static void showBottleCountMenu(
			final Context ctxt, 
			final View bottleCountView,
			final BottleCountMenuListener listener, 
			final WsTasting tasting){
	    User user = Factory.instance().getUser();
	    // Without cellar access at the current time, the about screen for the cellar option opens
	    // instead of the popup.
	    if (user.hasCellarAccess(System.currentTimeMillis()) == false) {
	    	AboutDetailsActivity.start(ctxt, AboutDetailsActivity.OPTION_CELLAR);
	    } else {
	        LayoutInflater layoutInflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = layoutInflater.inflate(R.layout.bottle_count_popup, null);
	
	        final BetterPopupWindow popupWindow = new BetterPopupWindow(bottleCountView);
	        popupWindow.setContentView(view);
	
	        popupWindow.showLikePopDownMenu();

	        // add bottle listener
	        Button btnAdd = (Button) view.findViewById(R.id.increment_bottle_count);
	        btnAdd.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View v) {
	                // The popup closes before the listener runs, so a listener that refreshes the
	                // screen does not leave it open.
	                popupWindow.dismiss();
	                listener.onIncrementBottleCount(tasting);
	            }
	
	        });
	        
	        // remove bottle listener
	        Button btnRemove = (Button) view.findViewById(R.id.decrement_bottle_count);
	        btnRemove.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View v) {
	            	popupWindow.dismiss();
	            	listener.onDecrementBottleCount(tasting);
	            }
	
	        });
	    }
	}
	
	/**
	 * A missing count is treated as 0, so a wine with no count becomes 1; a count of 3 becomes 4.
	 */
	public static void incrementBottleCount(Context ctxt, WsTasting tasting) {
		WsWine wine = tasting.getWine();
		//Increment bottle count
		WineDb.updateBottleCount(
				ctxt,
	            wine,
	            (wine.getBottleCountAsInteger() == null ? 0 : wine.getBottleCountAsInteger()) + 1
	        );

		// Send toast message
		Toast.makeText(ctxt, wine.getShortName() + " " + ctxt.getString(R.string.added), Toast.LENGTH_SHORT).show();
	}
	
	public static void decrementBottleCount(Context ctxt, WsTasting tasting) {
		WsWine wine = tasting.getWine();
		// A null count is read as 0, the same as in incrementBottleCount.
		int bottleCount = wine.getBottleCountAsInteger() == null ? 0 : wine.getBottleCountAsInteger();
		// Keeps the count from going below zero: at 0 nothing is written and only the "can't
		// remove" toast appears.
		if (bottleCount > 0) {
			// Decrement bottle count
			WineDb.updateBottleCount(ctxt, wine, bottleCount - 1);
            // Send toast message
            Toast.makeText(ctxt, wine.getShortName() + " " + ctxt.getString(R.string.removed), Toast.LENGTH_SHORT).show();
		} else {
            // Send toast message
            Toast.makeText(ctxt, R.string.Cant_remove_bottle, Toast.LENGTH_SHORT).show();
		}
	}
}
