/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocompleteFragment (Google Places
 * API for Android, which is not served here). A framework Fragment with the search field (id
 * place_autocomplete_search_input, looked up by name in the app's merged resources) and its hint.
 * With no Places service to ask, a search (the field's search action) never finds a place: the
 * listener's onError is told, on the main thread, that the API is not available.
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

public class PlaceAutocompleteFragment extends Fragment {
    /** CommonStatusCodes.API_NOT_CONNECTED: the API the call needs is not there. */
    private static final int API_NOT_CONNECTED = 17;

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

    /** No search is ever made here, so there is nothing for the filter to narrow. */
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

    private void search(String query) {
        if (query.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(new Status(API_NOT_CONNECTED, "The Places API is not available"));
                }
            }
        });
    }
}
