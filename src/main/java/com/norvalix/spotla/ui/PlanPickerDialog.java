/*
 * Dialog that fetches the subscription plans from the server and labels four purchase buttons with
 * each plan's price per interval. On a tap it opens either the plan details screen or the login
 * screen, passing that plan's fields as intent extras. The plans request is sent from
 * onViewCreated. Its success callback stores the array in planList and only then reveals the
 * buttons, so the click handlers, which read planList, cannot run before it is set. The labels and
 * the handlers share one fixed mapping: array positions 3, 2, 1 and 0 are one week, one month,
 * three months and six months.
 */
package com.norvalix.spotla.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.LoginActivity;
import com.norvalix.spotla.PlanDetailsActivity;
import com.norvalix.spotla.R;
import com.norvalix.spotla.requests.PlansRequest;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanPickerDialog extends DialogFragment
{

    /**
     * Plans array from the last successful response; it is null until then.
     */
    private JSONArray planList;

    /**
     * Takes no arguments; all plan data comes from the network request.
     */
    public static PlanPickerDialog newInstance()
    {

        return new PlanPickerDialog();
    }


    /**
     * Converts the amount in cents to a price per interval unit: amount / (100 * interval_count).
     * For amount "2999" and interval_count 3 this gives 9.9966..., which "##.00" renders as
     * "10.00". Values under one lose the leading zero, so 0.5 becomes ".50".
     */
    String formatIntervalPrice( JSONObject plan ) throws JSONException
    {

        double total = Double.parseDouble( plan.getString( "amount" ) ) / ( 100 * plan.getDouble( "interval_count" ) );

        String formatted = new DecimalFormat( "##.00" ).format( total );

        return formatted;
    }


    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState )
    {

        return inflater.inflate( R.layout.dialog_plans_buy, container );
    }

    @Override
    public void onViewCreated( final View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        TextView promo = (TextView) view.findViewById( R.id.tv_promo );


        SpannableString ss = new SpannableString( "Get 2-Day Free Trial now. Coupon Code: wifi4u" );

        // Bolds the final six characters, which are exactly the coupon code after "Coupon Code: ".
        ss.setSpan( new StyleSpan( Typeface.BOLD ), ss.length() - 6, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        promo.setText( ss );

        final LinearLayout buttonsHolder = (LinearLayout) view.findViewById( R.id.btns_buy );
        // Only the success callback shows this holder again. If the request fails or the response
        // holds fewer than four plans, the buttons never appear.
        buttonsHolder.setVisibility( View.GONE );

        final Button oneWeekBtn = (Button) view.findViewById( R.id.btn_one_week );
        final Button oneMonthBtn = (Button) view.findViewById( R.id.btn_one_month );
        final Button threeMonthsBtn = (Button) view.findViewById( R.id.btn_three_months );
        final Button sixMonthsBtn = (Button) view.findViewById( R.id.btn_six_months );

        final LinearLayout loadingPlansHolder = (LinearLayout) view.findViewById( R.id.ll_loading_plans );
        loadingPlansHolder.setVisibility( View.VISIBLE );


        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse( VolleyError error )
            {
                // Toasts and dismisses only while the fragment still has a context and a dialog; a
                // reply that arrives after the dialog closed would otherwise reach null objects.
                if ( getContext() != null && getDialog() != null )
                {
                    Toast.makeText( getContext(), "Something went wrong", Toast.LENGTH_LONG ).show();
                    getDialog().dismiss();
                }

                // Logs the HTTP status and UTF-8 body only when the server actually answered;
                // failures with no reply have no networkResponse.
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

        Response.Listener<String> successListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse( String response )
            {

                try
                {

                    JSONObject res = new JSONObject( response );

                    // A missing "success" key throws JSONException, which the catch below only
                    // logs, and the loading row stays visible.
                    Boolean resSuccess = res.getBoolean( "success" );

                    if ( resSuccess )
                    {

                        // Index 3 must be the weekly plan and index 0 the six-month plan. With
                        // fewer than four entries, getJSONObject throws, the error is only logged,
                        // and the dialog stays on its loading view.
                        planList = res.getJSONArray( "plans" );

                        String weekPlanName = "1 week for $" + formatIntervalPrice( planList.getJSONObject( 3 ) ) + "/" + planList.getJSONObject( 3 ).getString( "interval" );

                        oneWeekBtn.setText( weekPlanName );

                        String monthPlanName = "1 month for $" + formatIntervalPrice( planList.getJSONObject( 2 ) ) + "/" + planList.getJSONObject( 2 ).getString( "interval" );

                        oneMonthBtn.setText( monthPlanName );

                        String thrMonthPlanName = "3 months for $" + formatIntervalPrice( planList.getJSONObject( 1 ) ) + "/" + planList.getJSONObject( 1 ).getString( "interval" );

                        threeMonthsBtn.setText( thrMonthPlanName );

                        String sixMonthPlanName = "6 months for $" + formatIntervalPrice( planList.getJSONObject( 0 ) ) + "/" + planList.getJSONObject( 0 ).getString( "interval" );

                        sixMonthsBtn.setText( sixMonthPlanName );

                        loadingPlansHolder.setVisibility( View.GONE );

                        buttonsHolder.setVisibility( View.VISIBLE );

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

        PlansRequest stringReq = new PlansRequest( successListener, errorListener );

        // Each view creation builds a new Volley queue for this one request.
        RequestQueue queue = Volley.newRequestQueue( getContext() );

        queue.add( stringReq );


        // Each click handler passes the same index used for its button's label, so the label and
        // the opened plan match.
        oneWeekBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                openPlanDetails( 3 );

            }
        } );
        oneMonthBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                openPlanDetails( 2 );

            }
        } );


        threeMonthsBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                openPlanDetails( 1 );

            }
        } );


        sixMonthsBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                openPlanDetails( 0 );

            }
        } );

    }

    /**
     * The target is the details screen for a logged-in user and the login screen otherwise. Both
     * intents carry the same five extras read from planList at the given index.
     */
    private void openPlanDetails( int index )
    {

        try
        {
            Intent openPlanDetailsIntent;

            if ( isUserLoggedIn() )
            {
                openPlanDetailsIntent = new Intent( getContext(), PlanDetailsActivity.class );
            }
            else
            {
                openPlanDetailsIntent = new Intent( getContext(), LoginActivity.class );
            }

            String planId = planList.getJSONObject( index ).getString( "id" );
            String planName = planList.getJSONObject( index ).getString( "name" );
            // plan_price is the amount in cents divided by 100, as a plain double string: "2999"
            // gives "29.99" and "500" gives "5.0". This differs from the two-decimal
            // plan_interval_price.
            String planPrice = String.valueOf( Double.parseDouble( planList.getJSONObject( index ).getString( "amount" ) ) / 100 );

            openPlanDetailsIntent.putExtra( "plan_id", planId );
            openPlanDetailsIntent.putExtra( "plan_price", planPrice );
            openPlanDetailsIntent.putExtra( "plan_name", planName );
            openPlanDetailsIntent.putExtra( "plan_interval", planList.getJSONObject( index ).getString( "interval" ) );
            openPlanDetailsIntent.putExtra( "plan_interval_price", formatIntervalPrice( planList.getJSONObject( index ) ) );

            startActivity( openPlanDetailsIntent );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }


    }


    /**
     * Reads the login flag from the private "global_prefs" file. It returns false when the
     * fragment is detached or the flag was never written.
     */
    private boolean isUserLoggedIn()
    {
        if ( getActivity() != null )
        {
            SharedPreferences prefs = getActivity().getSharedPreferences( "global_prefs", Context.MODE_PRIVATE );

            return prefs.getBoolean( "PREF_USER_LOGGED_IN", false );
        }

        return false;
    }


}
