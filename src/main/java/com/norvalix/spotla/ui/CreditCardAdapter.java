/*
 * Backs a list of saved payment cards held as JSON objects. Each row shows a masked number and a
 * brand logo loaded from the app's assets, and it gets a grey background when its id matches the
 * default card id. The adapter keeps the same list it passes to ArrayAdapter, so sortList reorders
 * the shown rows in place. setmDefaultCardId only swaps the id, and the rows show the change once
 * sortList or a data-change notification redraws them.
 */
package com.norvalix.spotla.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvalix.spotla.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardAdapter extends ArrayAdapter<JSONObject>
{

    private LayoutInflater  inflater;
    private List<JSONObject> cards;
    private String defaultCardId;

    public CreditCardAdapter( Context context, List<JSONObject> cards, String defaultCardId )
    {
        super( context, R.layout.list_credit_card_item, cards );
        this.defaultCardId = defaultCardId;
        this.cards = cards;
        this.inflater = LayoutInflater.from( context );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        if ( convertView == null )
        {
            // A row is inflated only when no recycled view is offered. A reused view keeps what it
            // last showed until the lines below overwrite it.
            convertView = this.inflater.inflate( R.layout.list_credit_card_item, parent, false );
        }

        RelativeLayout rl = (RelativeLayout) convertView.findViewById( R.id.rl_item_card );
        ImageView brandImage = (ImageView) convertView.findViewById( R.id.iv_card_brand );
        TextView cardNumberTextView = (TextView) convertView.findViewById( R.id.tv_card_number );

        JSONObject card = cards.get( position );

        InputStream menuStream = null;

        try
        {
            cardNumberTextView.setText( "XXXX XXXX XXXX " + card.getString( "last4" ) );

            if ( card.getString( "id" ).equals( defaultCardId ) )
            {
                rl.setBackgroundColor( 0xffcccccc );
            }
            else
            {
                rl.setBackgroundColor( 0x00000000 );
            }

            // The asset name is the brand lower-cased with spaces turned to underscores, so a
            // brand "Some Brand" opens "some_brand.png".
            String brand = card.getString( "brand" ).toLowerCase();
            brand = brand.replace( " ", "_" );

            menuStream = getContext().getAssets().open( brand + ".png" );


            Drawable d = Drawable.createFromStream( menuStream, null );
            brandImage.setImageDrawable( d );

        }
        catch ( JSONException e )
        {
            // A missing JSON field or a missing asset is only logged. The row is still returned,
            // holding whatever was set before the failure.
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            // The asset stream is closed whether or not decoding succeeded; it is still null if
            // open itself failed.
            if ( menuStream != null )
            {
                try
                {
                    menuStream.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }


        return convertView;
    }

    public void setmDefaultCardId( String defaultCardId )
    {
        this.defaultCardId = defaultCardId;
    }

    public void sortList()
    {
        // The comparator puts the default card first and treats every other pair as equal.
        // Collections.sort is stable, so the other cards keep their existing relative order.
        Comparator<JSONObject> c = new Comparator<JSONObject>()
        {
            @Override
            public int compare( JSONObject o1, JSONObject o2 )
            {
                try
                {
                    if ( o1.getString( "id" ).equals( defaultCardId ) )
                    {
                        return -1;
                    }
                    else if ( o2.getString( "id" ).equals( defaultCardId ) )
                    {
                        return 1;
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
                return 0;
            }
        };

        Collections.sort( cards, c );

        // Needed because the backing list was reordered directly; without it the list view keeps
        // drawing the old order.
        notifyDataSetChanged();

    }
}
