/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocompleteFragment (Google Places
 * API for Android, which is not served here). A framework Fragment with the search field (id
 * place_autocomplete_search_input, looked up by name in the app's merged resources) and its hint.
 * With no Places service to ask, a search (the field's search action) looks the typed text up in a
 * small place directory (places/places.txt on the class path: name and viewport), matching the start
 * of the name without regard to case. The first match goes to the listener's onPlaceSelected, no
 * match to its onError with a not-found status, both on the main thread.
 */
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class PlaceAutocompleteFragment extends Fragment {
    /** CommonStatusCodes.ERROR: the search ended without a place. */
    private static final int ERROR = 13;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText searchInput;
    private CharSequence hint;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        searchInput = new EditText(context);
        int id = context.getResources().getIdentifier("place_autocomplete_search_input", "id",
                context.getPackageName());
        if (id != 0) {
            searchInput.setId(id);
        }
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint(hint);
        // The real fragment opens a full-screen autocomplete screen when the field is tapped and
        // suggests places while the user types. Here nothing happens until the keyboard sends an
        // editor action, and any action runs the lookup, not only search.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                search(view.getText().toString().trim());
                return true;
            }
        });
        layout.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** The directory holds only cities, so there is nothing for the filter to narrow. */
    public void setFilter(AutocompleteFilter filter) {
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchInput != null) {
            searchInput.setHint(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(final String query) {
        if (query.isEmpty()) {
            return;
        }
        final Place place = find(query);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (place != null) {
                    listener.onPlaceSelected(place);
                } else {
                    listener.onError(new Status(ERROR, "No place found for \"" + query + "\""));
                }
            }
        });
    }

    /** The first place in the directory whose name starts with the query, ignoring case; null if none. */
    private static Place find(String query) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Place.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] fields = line.split(";");
                if (line.startsWith("#") || !fields[0].regionMatches(true, 0, query, 0, query.length())) {
                    continue;
                }
                final LatLngBounds viewport = new LatLngBounds(
                        new LatLng(Double.parseDouble(fields[1]), Double.parseDouble(fields[2])),
                        new LatLng(Double.parseDouble(fields[3]), Double.parseDouble(fields[4])));
                return new Place() {
                    @Override
                    public CharSequence getName() {
                        return fields[0];
                    }

                    @Override
                    public LatLngBounds getViewport() {
                        return viewport;
                    }
                };
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("The place directory cannot be read", e);
        }
    }
}
