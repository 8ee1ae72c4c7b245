package com.norvalix.spotla.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import testing.Wait;

/** A4: the city search field on the start screen, and the hotspot count for a city's bounds. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsDialogTest {

    @Test
    public void citySearchAsksPlacesAndCountsTheCitysHotspots() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            standIns.backend.addHotspot(48.8566, 2.3522);
            standIns.backend.addHotspot(48.8700, 2.3000);
            standIns.backend.addHotspot(51.5074, -0.1278);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            // The Places stand-in finds no place: the app says so.
            EditText search = activity.findViewById(R.id.place_autocomplete_search_input);
            assertEquals("City", search.getHint().toString());
            search.setText("Paris");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertTrue(Wait.until(2000, () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast())));

            // A place found shows its hotspot count, from its viewport.
            SearchResultsDialog dialog = SearchResultsDialog.newInstance("Paris", 48.9022, 2.4699, 48.8156, 2.2241);
            dialog.show(activity.getSupportFragmentManager(), "SearchResultsDialog");
            activity.getSupportFragmentManager().executePendingTransactions();
            final TextView result = dialog.getView().findViewById(R.id.tv_search_result);
            assertTrue(Wait.until(5000, () -> result.getVisibility() == View.VISIBLE));
            assertEquals("Paris has 2 hotspots", result.getText().toString());
            assertEquals(View.GONE, dialog.getView().findViewById(R.id.ll_loading_results).getVisibility());
        }
    }

    @Test
    public void unreachableBackendClosesTheResults() throws Exception {
        MainActivity activity;
        try (StandIns standIns = StandIns.start()) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        final SearchResultsDialog dialog = SearchResultsDialog.newInstance("Paris", 48.9, 2.5, 48.8, 2.2);
        dialog.show(activity.getSupportFragmentManager(), "SearchResultsDialog");

        assertTrue(Wait.until(5000, () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }
}
