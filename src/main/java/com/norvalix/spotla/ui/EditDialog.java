/*
 * Shows the SSID passed to newInstance, a key field, and cancel and save buttons. The SSID travels
 * in the fragment arguments, so it is still there when the system recreates the fragment, and
 * onViewCreated reads it back to wire the buttons. An empty key only marks the field with an
 * error. Any other key goes to updateKey, a toast reports a failure, and the dialog closes either
 * way.
 */
package com.norvalix.spotla.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.NetworkState;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.connection.WifiNetwork;
import com.norvalix.spotla.R;

/**
 * Asks for the Wi-Fi key of the network with the given SSID and hands it to the SDK for that
 * network.
 */
public class EditDialog extends DialogFragment
{
    /**
     * Use this factory rather than the constructor: the system rebuilds a fragment through the
     * no-argument constructor, and the fragment gets back only its saved arguments.
     */
    public static EditDialog newInstance( String ssid )
    {
        EditDialog dialog = new EditDialog();
        Bundle args = new Bundle();
        args.putString( "ssid", ssid );
        dialog.setArguments( args );
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.dialog_edit_key, container, false );
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // Final so the save listener can capture it; the value comes from the arguments set in
        // newInstance.
        final String ssid = getArguments().getString( "ssid" );
        ( (TextView) view.findViewById( R.id.tv_edit_key_ssid ) ).setText( ssid );
        final EditText keyInput = (EditText) view.findViewById( R.id.et_edit_key );

        view.findViewById( R.id.btn_edit_key_cancel ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                dismiss();
            }
        } );

        Button saveButton = (Button) view.findViewById( R.id.btn_edit_key_save );
        saveButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String key = keyInput.getText().toString();
                // Only an empty string is rejected, so a key made of spaces goes through. On
                // rejection the dialog stays open so the user can type again.
                if ( key.isEmpty() )
                {
                    keyInput.setError( getString( R.string.edit_key_empty ) );
                    return;
                }
                if ( !updateKey( ssid, key ) )
                {
                    Toast.makeText( getContext(), R.string.edit_key_failed, Toast.LENGTH_LONG ).show();
                }
                // Reached after both success and failure, so a failed save closes the dialog right
                // after its toast.
                dismiss();
            }
        } );
    }

    /**
     * Finds the network by SSID among the SDK's networks, sets its key and updates it.
     */
    private boolean updateKey( String ssid, String key )
    {
        try
        {
            WiFiController manager = SolleVel.getConnectionManager();
            NetworkState state = manager.getNetworks();
            // The SDK may return no network state; that case ends the same way as an SSID that is
            // not found.
            if ( state == null )
            {
                return false;
            }
            for ( WifiNetwork network : state.getNetworkList() )
            {
                // The first network whose SSID matches exactly, case included, takes the key, and
                // later networks with the same SSID are not touched. A null ssid never matches.
                if ( ssid != null && ssid.equals( network.getSsid() ) )
                {
                    network.setWifiKey( key );
                    return manager.updateNetworkKey( network );
                }
            }
        }
        catch ( SmcException e )
        {
            // The SDK exception is printed and control falls through to false, so the caller shows
            // the failure toast.
            e.printStackTrace();
        }
        return false;
    }
}
