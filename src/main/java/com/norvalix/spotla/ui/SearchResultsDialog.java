/*
 * Dialog that asks the server for hotspots inside a map rectangle and shows a one-line result for
 * the searched city. newInstance stores the city name and the north-east and south-west corner
 * coordinates as fragment arguments. onViewCreated reads them back and sends a find-hotspots
 * request through Volley. Its callbacks replace the loading row with the result text, or close the
 * dialog with an error toast. show is overridden so the dialog is added through a transaction that
 * tolerates state loss.
 */
package com.norvalix.spotla.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.R;
import com.norvalix.spotla.requests.FindHotspotsRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsDialog extends DialogFragment
{

    /**
     * Fragment arguments survive re-creation of the fragment, so the search parameters outlive a
     * rebuilt dialog.
     */
    public static SearchResultsDialog newInstance( String city, double neLat, double neLng, double swLat, double swLng )
    {

        SearchResultsDialog instance = new SearchResultsDialog();

        Bundle bundle = new Bundle();
        bundle.putString( "city", city );
        bundle.putDouble( "nelat", neLat );
        bundle.putDouble( "nelng", neLng );
        bundle.putDouble( "swlat", swLat );
        bundle.putDouble( "swlng", swLng );

        instance.setArguments( bundle );

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.dialog_search_results, container, false );
    }

    @Override
    public void onViewCreated( final View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        final LinearLayout loadingLayout = (LinearLayout) view.findViewById( R.id.ll_loading_results );
        final TextView resultsView = (TextView) view.findViewById( R.id.tv_search_result );

        // The result text stays hidden until a successful response fills it.
        resultsView.setVisibility( View.GONE );


        // Without arguments no request is sent and the loading row stays visible.
        if ( getArguments() != null )
        {

            Response.Listener<String> resultsReceivedListener = new Response.Listener<String>()
            {
                @Override
                public void onResponse( String response )
                {
                    // The loading row is hidden before parsing. A malformed response therefore
                    // leaves neither the loading row nor a result on screen.
                    loadingLayout.setVisibility( View.GONE );
                    try
                    {

                        JSONObject res = new JSONObject( response );

                        boolean resSuccess = res.getBoolean( "success" );

                        if ( resSuccess )
                        {

                            String cityArg = getArguments().getString( "city" );

                            // The city and the server message are joined with no separator, so any
                            // spacing has to come from the message.
                            String results = cityArg + res.getString( "message" );

                            resultsView.setText( results );
                            resultsView.setVisibility( View.VISIBLE );

                        }
                        else if ( getContext() != null && getDialog() != null )
                        {
                            Toast.makeText( getContext(), "Something went wrong", Toast.LENGTH_LONG ).show();
                            getDialog().dismiss();
                        }

                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }
                }
            };


            Response.ErrorListener requestErrorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse( VolleyError error )
                {
                    loadingLayout.setVisibility( View.GONE );
                    // Uses the same context-and-dialog guard as the success path before it toasts
                    // and dismisses.
                    if ( getContext() != null && getDialog() != null )
                    {
                        Toast.makeText( getContext(), "Something went wrong", Toast.LENGTH_LONG ).show();
                        getDialog().dismiss();
                    }

                    if ( error != null && error.networkResponse != null )
                    {
                        try
                        {
                            Log.d( "Error", error.networkResponse.statusCode + " ==== " + new String( error.networkResponse.data, "UTF-8" ) );
                        }
                        catch ( UnsupportedEncodingException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
            };


            // The request gets the corners in the order NE latitude, NE longitude, SW latitude, SW
            // longitude.
            FindHotspotsRequest findHotspotsRequest = new FindHotspotsRequest( getArguments().getDouble( "nelat" ),
                    getArguments().getDouble( "nelng" ),
                    getArguments().getDouble( "swlat" ),
                    getArguments().getDouble( "swlng" ),
                    resultsReceivedListener,
                    requestErrorListener );

            RequestQueue queue = Volley.newRequestQueue( getContext() );

            queue.add( findHotspotsRequest );

        }

    }

    @Override
    public void show( FragmentManager manager, String tag )
    {
        // The dialog is added in its own transaction and pushed on the back stack, so Back removes
        // it. commitAllowingStateLoss lets it be shown after the host has saved its state, but
        // then this add may not be restored later.
        try
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add( this, tag ).addToBackStack( null );
            ft.commitAllowingStateLoss();
        }
        catch ( IllegalStateException ex )
        {
            // An IllegalStateException from the transaction is only logged, and the dialog is not
            // shown.
            Log.e( "IllegalStateException", "Exception", ex );
        }
    }

}
