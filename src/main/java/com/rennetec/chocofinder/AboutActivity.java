/*
 * Shows an about screen. onCreate inflates the layout, binds the views and then fills them, so
 * populate can rely on every field being set. The about text is rendered from an HTML string
 * resource with tappable links, and the version line joins the app name with ActivityHelper's
 * version and build string. Tapping the logo opens a website through ActivityHelper.
 */
package com.rennetec.chocofinder;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.jalvetix.bespoke.base.ActivityHelper;

public class AboutActivity extends Activity implements View.OnClickListener {
    private TextView mAboutText;
    private TextView mVersionText;
    private View mIkaLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        bindUI();
        populate();
    }

    private void bindUI() {
        mAboutText = (TextView) findViewById(R.id.about_text);
        mVersionText = (TextView) findViewById(R.id.version);
        mIkaLogo = findViewById(R.id.ikalogo);
        mIkaLogo.setOnClickListener(this);
    }

    private void populate() {
        mAboutText.setText(Html.fromHtml(getString(R.string.about_message)));
        // Without LinkMovementMethod the links from the HTML would still be drawn but would not
        // respond to taps.
        mAboutText.setMovementMethod(LinkMovementMethod.getInstance());
        mVersionText.setText(getString(R.string.app_name) + "  " +
                ActivityHelper.getVersionAndBuildNumber(this));
    }

    @Override
    public void onClick(View v) {
        if(v == mIkaLogo) {
            ActivityHelper.openJalvetixWebsite(this);
        }
    }
}
