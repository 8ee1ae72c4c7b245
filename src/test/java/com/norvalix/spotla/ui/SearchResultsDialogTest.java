/*
 * Tests the City search on MainActivity's start screen against hotspots seeded into
 * standIns.backend. search types a name, fires the search action, waits for the
 * SearchResultsDialog to show its count, and reads that text before closing the dialog. The
 * failure tests expect a toast reading "Something went wrong", either for an unknown place or when
 * the backend has gone.
 */
package com.norvalix.spotla.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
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

/** The city search field on the start screen, and the hotspot count for a city's bounds. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsDialogTest {

    @Test
    public void citySearchFindsTheCityAndCountsItsHotspots() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // Two hotspots lie in Lisbon and one in London, so Lisbon's bounds hold 2 and
            // Amsterdam's hold none. The result names the city "Lisbon" although "lisbon" was
            // typed.
            standIns.backend.addHotspot(38.7223, -9.1393);
            standIns.backend.addHotspot(38.7139, -9.1334);
            standIns.backend.addHotspot(51.5074, -0.1278);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            EditText field = activity.findViewById(R.id.place_autocomplete_search_input);
            assertEquals("City", field.getHint().toString());

            assertEquals("Lisbon has 2 hotspots", search(activity, "lisbon"));
            assertEquals("Amsterdam has 0 hotspots", search(activity, "Amsterdam"));

            // A name Places does not know: the app says so.
            field.setText("Atlantis");
            // onEditorAction with IME_ACTION_SEARCH acts like pressing the keyboard's search key.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertTrue(Wait.until(2000, () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    /** Types the city into the City field and searches; the results dialog's text, then closes it. */
    private static String search(MainActivity activity, String city) {
        EditText field = activity.findViewById(R.id.place_autocomplete_search_input);
        field.setText(city);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        FragmentManager fm = activity.getSupportFragmentManager();
        // The dialog, its view and the result text each appear asynchronously. All three are
        // checked in one polled condition, in that order, so no lookup runs on something that does
        // not exist yet.
        assertTrue(Wait.until(5000, () -> fm.findFragmentByTag("SearchResultsDialog") != null
                && fm.findFragmentByTag("SearchResultsDialog").getView() != null
                && fm.findFragmentByTag("SearchResultsDialog").getView().findViewById(R.id.tv_search_result)
                        .getVisibility() == View.VISIBLE));
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("SearchResultsDialog");
        // Once the count is shown, the loading row must be hidden.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.ll_loading_results).getVisibility());
        String text = ((TextView) dialog.getView().findViewById(R.id.tv_search_result)).getText().toString();
        dialog.dismiss();
        return text;
    }

    @Test
    public void unreachableBackendClosesTheResults() throws Exception {
        MainActivity activity;
        try (StandIns standIns = StandIns.start()) {
            // The activity is built inside the try block, so the backend is already closed when
            // the dialog is shown below.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // The dialog is created directly from a name and four coordinates, so this test does not
        // depend on a place lookup.
        final SearchResultsDialog dialog = SearchResultsDialog.newInstance("Paris", 48.9, 2.5, 48.8, 2.2);
        dialog.show(activity.getSupportFragmentManager(), "SearchResultsDialog");

        assertTrue(Wait.until(5000, () -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }
}
