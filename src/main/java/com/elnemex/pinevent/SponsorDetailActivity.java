/*
 * Shows one sponsor passed in the intent as a serializable "sponsor" extra. The name appears in
 * the view and in the toolbar title, the link is rendered as an HTML anchor, the description is
 * rendered as HTML and the logo is loaded with Picasso. Without that extra the activity finishes
 * at once. Tapping the link opens it through ACTION_VIEW, and any menu item goes back.
 */
package com.elnemex.pinevent;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Sponsor;
import com.squareup.picasso.Picasso;

public class SponsorDetailActivity extends AppCompatActivity {

    private TextView textViewName;
    private TextView textViewUrl;
    private ImageView imageViewLogo;
    private TextView textViewDescription;
    private Sponsor sponsor;
    private Toolbar toolbar;
    private RelativeLayout websiteItemView;
    private TextView descriptionLabel;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsor_detail_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        textViewName = (TextView) findViewById(R.id.name_sponsor);
        textViewUrl = (TextView) findViewById(R.id.link_url);
        imageViewLogo = (ImageView) findViewById(R.id.logo_sponsor);
        textViewDescription = (TextView) findViewById(R.id.descrizione_sponsor);
        websiteItemView = (RelativeLayout) findViewById(R.id.websiteItemView);
        descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);

        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The return after finish stops the rest of onCreate, which needs sponsor to be non-null.
        if(getIntent() != null && getIntent().hasExtra("sponsor"))
            sponsor = (Sponsor) getIntent().getSerializableExtra("sponsor");
        else {
            finish();
            return;
        }


        textViewName.setText(sponsor.getName());
        getSupportActionBar().setTitle(sponsor.getName());

        // Hidden for a missing or empty link.
        if(sponsor.getLink() == null || sponsor.getLink().isEmpty())
            websiteItemView.setVisibility(View.GONE);

        // An empty description hides its label. A null one leaves the label visible and renders as
        // empty text through the fallback below.
        if(sponsor.getDescrizione() != null &&sponsor.getDescrizione().isEmpty())
            descriptionLabel.setVisibility(View.GONE);

        // Built even when the link is missing; in that case its row is already hidden above.
        String url = "<a href=\""+sponsor.getLink()+"\">"+sponsor.getLink()+"</a>";
        String descrizione = sponsor.getDescrizione() != null ? sponsor.getDescrizione() : "";

        // Android N added the overload that takes flags, so older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewUrl.setText(Html.fromHtml(url, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            textViewDescription.setText(Html.fromHtml(descrizione, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        }else{
            textViewUrl.setText(Html.fromHtml(url));
            textViewDescription.setText(Html.fromHtml(descrizione));
        }

        textViewUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap opens the raw link through ACTION_VIEW, not the rendered anchor. A link
                // no app can view (one without a scheme, say) does nothing.
                Uri uriURL = Uri.parse(sponsor.getLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, uriURL);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // The extended logo is used when it is non-empty; otherwise the plain logo is loaded.
        // Picasso fetches it asynchronously and fills the view when the image arrives.
        String logoUrl = !sponsor.getLogoEsteso().isEmpty() ? sponsor.getLogoEsteso() : sponsor.getLogo();

        Picasso.with(this).load(logoUrl).into(imageViewLogo);
    }

    /**
     * Every item, not only home, goes back; this is how the up arrow enabled in onCreate is
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
