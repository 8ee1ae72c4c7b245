/*
 * Shows a dialog whose whole content is the static dialog_top_cities layout, with no arguments,
 * data loading or listeners.
 */
package com.norvalix.spotla.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvalix.spotla.R;

public class TopCitiesDialog extends DialogFragment
{
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate(R.layout.dialog_top_cities, container);
    }

}
