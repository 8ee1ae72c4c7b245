/*
 * Shows the saved coupon. On apply it trims the typed code, refuses it when empty, and otherwise
 * writes it to global_prefs and refreshes the label. A newly saved code replaces any earlier one,
 * and PlanDetailsActivity removes it after a successful purchase.
 */
package com.norvalix.spotla;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Keeps a coupon code in PREF_USER_DISCOUNT_CODE; PlanDetailsActivity applies it to the next
 * purchase.
 */
public class PromotionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        final SharedPreferences prefs = getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
        final TextView currentCoupon = findViewById(R.id.tv_current_coupon);
        final EditText couponInput = findViewById(R.id.et_coupon);
        showCoupon(currentCoupon, prefs.getString("PREF_USER_DISCOUNT_CODE", null));

        findViewById(R.id.btn_apply_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = couponInput.getText().toString().trim();
                // An empty code is refused, not saved, so this screen never stores an empty
                // coupon.
                if (code.isEmpty()) {
                    couponInput.setError(getString(R.string.error_coupon));
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_USER_DISCOUNT_CODE", code);
                editor.apply();
                showCoupon(currentCoupon, code);
                Toast.makeText(PromotionsActivity.this, R.string.coupon_saved, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showCoupon(TextView view, String code) {
        // null means no coupon is saved and selects the none text; any other code is formatted
        // into coupon_current.
        view.setText(code == null ? getString(R.string.coupon_none) : getString(R.string.coupon_current, code));
    }
}
