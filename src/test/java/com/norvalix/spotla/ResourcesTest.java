/*
 * Checks that the resources the build produces resolve at run time. An app layout must inflate
 * with its buttons, and the captcha layout must inflate with each view of the expected widget type
 * under the ids of com.renberen.R. Values must also be readable by the raw numbers held in
 * com.sollevel.ResourceIds. The exact numeric ids are asserted, so a build that renumbers them
 * fails here.
 */
package com.norvalix.spotla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollevel.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resources the build makes with aapt: an app layout, the captcha layout under the fixed ids of
 * com.renberen.R, and engine values under the fixed numbers of com.sollevel.ResourceIds.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void inflatesAppLayout()
    {
        // Inflating with a null parent is enough here; the test only checks that the ids resolve
        // to views inside this layout.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_buy, null);

        Button topCities = view.findViewById(R.id.btn_top_cities);
        Button buy = view.findViewById(R.id.btn_buy);
        assertNotNull(topCities);
        assertNotNull(buy);
    }

    @Test
    public void inflatesCaptchaLayoutWithFixedIds()
    {
        // Pins the layout id to an exact number, because the id constant must match the one in the
        // built resource table.
        assertEquals(0x7f0b0033, com.renberen.R.layout.captcha_view);
        View view = LayoutInflater.from(context).inflate(com.renberen.R.layout.captcha_view, null);

        // Checks the widget type of each view as well as its presence, since code holding these
        // fixed ids casts the views to these types.
        assertTrue(view.findViewById(com.renberen.R.id.imageView1) instanceof ImageView);
        assertTrue(view.findViewById(com.renberen.R.id.buttonDone) instanceof ImageView);
        assertTrue(view.findViewById(com.renberen.R.id.buttonClose) instanceof ImageView);
        assertTrue(view.findViewById(com.renberen.R.id.buttonRefresh) instanceof ImageView);
        assertTrue(view.findViewById(com.renberen.R.id.errorTextView) instanceof TextView);
        assertTrue(view.findViewById(com.renberen.R.id.inputTextView1) instanceof EditText);
        assertTrue(view.findViewById(com.renberen.R.id.text_description) instanceof TextView);

        String description = context.getString(com.renberen.R.string.captcha_description);
        // The description is a format string; if it had no placeholder, String.format would drop
        // the argument and "Cafe" would be missing.
        assertTrue(String.format(description, "Cafe").contains("Cafe"));
    }

    @Test
    public void readsResourceIdsValueByNumber()
    {
        Resources resources = context.getResources();
        // The id is a plain int constant, so the following lines check the resource table itself:
        // an integer entry named service_checker_interval with the value 15 under that very
        // number.
        int id = ResourceIds.DimenIds.service_checker_interval;

        assertEquals(2131361816, id);
        assertEquals("integer", resources.getResourceTypeName(id));
        assertEquals("service_checker_interval", resources.getResourceEntryName(id));
        assertEquals(15, resources.getInteger(id));
        // String and bool values are also read by number, checking that the other ResourceIds
        // groups line up with the table too.
        assertEquals("KB", resources.getString(ResourceIds.StringIds.kilobyte));
        assertTrue(resources.getBoolean(ResourceIds.BoolIds.production_build));
    }
}
