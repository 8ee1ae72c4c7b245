/*
 * Keeps the cards as JSON objects in one list that the adapter also displays, together with the
 * current default card id. onCreate fills the screen from the stored user and, when a Stripe
 * customer exists, loads its cards with a CardsRequest. The fragment callbacks below then change
 * the list, re-sort it, and write back either the new default card or the customer and default
 * card, through a UserStore that stays open until onDestroy.
 */
package com.norvalix.spotla;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norvalix.spotla.card.CreditCardDetailFragment;
import com.norvalix.spotla.card.NewCreditCardFragment;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.request.CardsRequest;
import com.norvalix.spotla.ui.CreditCardAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's saved cards (default first). Tapping a card shows it in fl_card_info with
 * CreditCardDetailFragment; the add button shows NewCreditCardFragment there. Their results
 * update the list and the stored user's Stripe customer and default card.
 */
public class PaymentMethodsActivity extends AppCompatActivity
        implements CreditCardDetailFragment.CardActionListener, NewCreditCardFragment.NewCardListener {

    /**
     * This is the same list object the adapter was given, so it is only cleared and refilled,
     * never replaced; a new list would leave the adapter showing the old cards.
     */
    private final List<JSONObject> cards = new ArrayList<>();
    private CreditCardAdapter adapter;
    private UserStore userStore;
    /**
     * showCard reads this to flag the default card; every path that changes it also updates the
     * adapter's copy.
     */
    private String defaultCardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);

        // Stays open for the whole life of the activity because the callbacks write to it;
        // onDestroy closes it.
        userStore = new UserStore(this);
        userStore.open();
        User user = userStore.getUser();
        defaultCardId = user.getDefaultCard();

        // The adapter starts with the stored default id; showCards replaces it with the backend's
        // value.
        adapter = new CreditCardAdapter(this, cards, defaultCardId);
        ListView cardList = findViewById(R.id.lv_cards);
        cardList.setAdapter(adapter);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCard(position);
            }
        });

        Button addButton = findViewById(R.id.btn_add_card);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInCardInfo(NewCreditCardFragment.newInstance());
            }
        });

        final ProgressBar progressBar = findViewById(R.id.pb_loading_cards);
        String stripeId = user.getStripeId();
        // A user without a Stripe customer (stored as "null") has no cards yet.
        if (stripeId == null || stripeId.isEmpty() || stripeId.equals("null")) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject res = new JSONObject(response);
                    JSONArray list = res.getJSONArray("cards");
                    List<JSONObject> received = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        received.add(list.getJSONObject(i));
                    }
                    // The backend's default id replaces the stored one. If default is missing,
                    // getString throws and the list stays empty.
                    showCards(received, res.getString("default"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentMethodsActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                if (error != null && error.networkResponse != null) {
                    Log.d("Error", error.networkResponse.statusCode + " ==== " + new String(error.networkResponse.data));
                }
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new CardsRequest(stripeId, successListener, errorListener));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userStore.close();
    }

    private void showCards(List<JSONObject> received, String defaultCardId) {
        this.defaultCardId = defaultCardId;
        // Clearing and refilling in place keeps the adapter's reference valid, and sortList runs
        // only after the new default id is set, so it sorts with that id.
        cards.clear();
        cards.addAll(received);
        adapter.setmDefaultCardId(defaultCardId);
        adapter.sortList();
    }

    private void showCard(int position) {
        try {
            JSONObject card = cards.get(position);
            // The position indexes the same list the adapter shows. It is passed on so a later
            // delete removes the matching entry, and the default flag compares this card's id with
            // defaultCardId.
            showInCardInfo(CreditCardDetailFragment.newInstance(card.getString("id"), card.getString("last4"),
                    card.getString("exp_month"), card.getString("exp_year"), card.getString("name"),
                    card.getString("brand"), card.getString("customer"),
                    card.getString("id").equals(defaultCardId), position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showInCardInfo(Fragment fragment) {
        // replace removes whatever fragment fl_card_info already holds, so the detail and new-card
        // views never stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_card_info, fragment).commit();
    }

    @Override
    public void onFragmentDeleteFinish(int position, String defaultCardId) {
        // position is the index that showCard passed to CreditCardDetailFragment.
        cards.remove(position);
        this.defaultCardId = defaultCardId;
        adapter.setmDefaultCardId(defaultCardId);
        adapter.sortList();
        // Only the default card is written back; a delete or default change leaves the Stripe
        // customer as it was.
        userStore.updateUser(defaultCardId);
    }

    @Override
    public void onFragmentDefaultFinish(String defaultCardId) {
        this.defaultCardId = defaultCardId;
        adapter.setmDefaultCardId(defaultCardId);
        adapter.sortList();
        userStore.updateUser(defaultCardId);
    }

    @Override
    public void onNewCardCreated(List<JSONObject> cards, String customerId, String defaultCardId) {
        showCards(cards, defaultCardId);
        // Both ids are saved here, and PlanDetailsActivity needs the customer and the default card
        // before it will buy a plan.
        userStore.updateUser(customerId, defaultCardId);
    }

    /**
     * Nothing to undo, because the list and the stored user change only once a card is created.
     */
    @Override
    public void onNewCardCancelled() {
    }
}
