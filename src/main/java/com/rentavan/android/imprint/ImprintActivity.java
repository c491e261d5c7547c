/*
 * Shows the imprint page. The HTML string resource is turned into styled text, and its links
 * become tappable.
 */
package com.rentavan.android.imprint;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavan.android.R;

/**
 * Shows the imprint, an HTML text whose links open in the browser.
 */
public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
        TextView imprintText = (TextView) findViewById(R.id.imprint_text);
        imprintText.setText(Html.fromHtml(getString(R.string.imprint_text)));
        // Without LinkMovementMethod the links from Html.fromHtml would show as links but do
        // nothing when tapped.
        imprintText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
