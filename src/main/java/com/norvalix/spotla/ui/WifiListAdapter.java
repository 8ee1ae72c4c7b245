/*
 * Backs a list of scanned Wi-Fi networks. Each row shows the network name, a badge and logo shown
 * only for networks where isIpassNetwork is true, and a signal icon. The icon is chosen from the
 * network's UI signal level and whether the network needs a pre-shared key. Rows are recycled
 * through convertView, so the badge views are set in both branches on every call.
 */
package com.norvalix.spotla.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvalix.spotla.R;
import com.fendatro.smartconnect.connection.WifiNetwork;

import java.util.List;

public class WifiListAdapter extends ArrayAdapter<WifiNetwork>
{

    private LayoutInflater   inflater;
    /**
     * This is the same list passed to ArrayAdapter, so changes to it appear after a data-change
     * notification.
     */
    private List<WifiNetwork> cards;

    public WifiListAdapter( Context context, List<WifiNetwork> list )
    {
        super( context, R.layout.list_wifi_item, list );
        this.cards = list;
        this.inflater = LayoutInflater.from( context );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        if ( convertView == null )
        {
            convertView = this.inflater.inflate( R.layout.list_wifi_item, parent, false );
        }

        TextView ssidText = (TextView) convertView.findViewById( R.id.tv_ssid );
        TextView ipassText = (TextView) convertView.findViewById( R.id.tv_is_fna );
        ImageView fnaLogo = (ImageView) convertView.findViewById( R.id.iv_fna_logo );
        ImageView wifiState = (ImageView) convertView.findViewById( R.id.iv_wifi_state );

        WifiNetwork wifiNetwork = cards.get( position );

        ssidText.setText( wifiNetwork.getSsid() );

        // Both views are switched in each branch because a recycled row may still show the badge
        // from another network.
        if (wifiNetwork.isIpassNetwork())
        {
            ipassText.setVisibility( View.VISIBLE );
            fnaLogo.setVisibility( View.VISIBLE );
        }
        else
        {
            ipassText.setVisibility( View.GONE );
            fnaLogo.setVisibility( View.GONE );
        }

        int signalLevel = wifiNetwork.getUiSignalLevel();

        boolean requiresPsk = wifiNetwork.requiresPsk();

        // Levels 0 to 3 map to the 1- to 4-bar icons, each with a lock variant when a key is
        // required. Any other level leaves the image unchanged, so a recycled row keeps its
        // previous icon.
        switch ( signalLevel )
        {
            case 0:
                wifiState.setImageResource( requiresPsk? R.drawable.ic_signal_wifi_1_bar_lock_black_24dp:R.drawable.ic_signal_wifi_1_bar_black_24dp );
                break;
            case 1:
                wifiState.setImageResource( requiresPsk? R.drawable.ic_signal_wifi_2_bar_lock_black_24dp:R.drawable.ic_signal_wifi_2_bar_black_24dp );
                break;
            case 2:
                wifiState.setImageResource( requiresPsk? R.drawable.ic_signal_wifi_3_bar_lock_black_24dp:R.drawable.ic_signal_wifi_3_bar_black_24dp );
                break;
            case 3:
                wifiState.setImageResource( requiresPsk? R.drawable.ic_signal_wifi_4_bar_lock_black_24dp:R.drawable.ic_signal_wifi_4_bar_black_24dp );
                break;
            default:
        }

        return convertView;
    }




}
