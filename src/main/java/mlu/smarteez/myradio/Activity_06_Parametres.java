/*
 * Shows the settings screen as a ListView of section headers and tappable entries, built by
 * setParamsList into an ArrayList and handed to ListAdapter_Params. The click listener takes the
 * tapped row's Element_Params and compares its name with the same string resources used to build
 * the list. Depending on the match, it opens another screen of the app, starts a share chooser, or
 * opens a store page. Store launches catch ActivityNotFoundException and only log it, while share
 * and in-app screens are started directly. Each external action also sends an analytics event
 * through myApplication.
 */
package mlu.smarteez.myradio;

import adapter.ListAdapter_Params;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import classes.Element_Params;

import java.util.ArrayList;

/**
 *
 * Paramètres
 *
 */

public class Activity_06_Parametres extends Activity {
    private ListView lParam;
    /**
     * Backing list for the adapter; setParamsList clears and refills it, so calling it again does
     * not duplicate rows.
     */
    private ArrayList<Element_Params> paramList;
    private Context mContext;
    private TextView tSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_06_parametres);

        //Context
        mContext = this;

        //La Status bar qui se transforme avec la couleur
        int couleur_status_bar;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            couleur_status_bar = ContextCompat.getColor(mContext, R.color.blanc);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            couleur_status_bar = mContext.getResources().getColor(R.color.blanc);
        } else {
            couleur_status_bar = Color.TRANSPARENT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(couleur_status_bar);
        }

        //Déclaration des éléments de l'écran et Bundle -----------------------------------------------------------------------------------------------------
        //Titre de l'écran
        tSection = (TextView) findViewById(R.id.nom_section);
        tSection.setText(getString(R.string.options_section_parametres));

        //Suivi des écrans
        myApplication.getInstance().trackScreen("Activity_06_Parametres");
        myApplication.getInstance().trackEvent("Application", "Activités", "Activity_06_Parametres");

        //Définiton de la ListView
        lParam = (ListView) findViewById(R.id.listview);
        // Must exist before setParamsList runs, because that method clears it first.
        paramList = new ArrayList<Element_Params>();

        //Ajout des informations
        setParamsList();

        //Ouvrir un écran après un clic sur un élément de la liste
        lParam.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

                // Rows are told apart only by their displayed text, so each branch below must
                // compare against the same resource used in setParamsList; a header row matches no
                // branch and a tap on it does nothing.
                String nom = ((Element_Params) listView.getItemAtPosition(position)).getName();

                if (nom.equals(getString(R.string.options_presentation))) {
                    Bundle b = new Bundle();
                    // The Bundle carries sMode "Paramètres" for Activity_03_Presentation to read.
                    b.putString("sMode", "Paramètres");
                    Intent monIntent = new Intent(mContext, Activity_03_Presentation.class);
                    monIntent.putExtras(b);
                    mContext.startActivity(monIntent);
                } else if (nom.equals(getString(R.string.options_share_android))) {
                    // A loading toast is shown before the chooser opens, unless the activity is
                    // finishing.
                    if (!isFinishing()) {
                        Toast.makeText(mContext, getString(R.string.message_chargement), Toast.LENGTH_LONG).show();
                    }

                    // A plain-text ACTION_SEND through a chooser lets the user pick any app that
                    // accepts shared text; the subject is the same message string followed by a
                    // full stop.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.options_share_message_03) + " (http://goo.gl/FkfmM2).");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.options_share_message_03) + ".");
                    mContext.startActivity(Intent.createChooser(emailIntent, getString(R.string.options_title_share)));

                    //Suivi des événements
                    myApplication.getInstance().trackEvent("Application", "Paramètres", "Partager l'application Android");
                } else if (nom.equals(getString(R.string.options_share_iphone))) {
                    if (!isFinishing()) {
                        Toast.makeText(mContext, getString(R.string.message_chargement), Toast.LENGTH_LONG).show();
                    }

                    // Same share as the entry above, but the text points to the other platform's
                    // store page.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.options_share_message_03) + " (https://itunes.apple.com/fr/app/myradio/id551452145).");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.options_share_message_03) + ".");
                    mContext.startActivity(Intent.createChooser(emailIntent, getString(R.string.options_title_share)));

                    //Suivi des événements
                    myApplication.getInstance().trackEvent("Application", "Paramètres", "Partager l'application iPhone");
                } else if (nom.equals(getString(R.string.options_rate))) {
                    if (!isFinishing()) {
                        Toast.makeText(mContext, getString(R.string.message_chargement), Toast.LENGTH_LONG).show();
                    }

                    Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    // The market: scheme opens the store app on this package's page. With no
                    // store app nothing opens.
                    storeIntent.setData(Uri.parse("market://details?id=" + "mlu.smarteez.myradio"));
                    // Without an app that handles the market scheme, the failure is only logged,
                    // and the user sees nothing besides the loading toast.
                    try { mContext.startActivity(storeIntent); }
                    catch (ActivityNotFoundException e) { Log.d("myRadio", "Pas de store : " + e); }

                    //Suivi des événements
                    myApplication.getInstance().trackEvent("Application", "Paramètres", "Évaluer l'application");
                } else if (nom.equals(getString(R.string.options_internet_01))) {
                    if (!isFinishing()) {
                        Toast.makeText(mContext, getString(R.string.message_chargement), Toast.LENGTH_LONG).show();
                    }

                    Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    // Same pattern as the rating entry, with a shorter id in the store URI.
                    storeIntent.setData(Uri.parse("market://details?id=" + "mlu.smarteez"));
                    try { mContext.startActivity(storeIntent); }
                    catch (ActivityNotFoundException e) { Log.d("myRadio", "Pas de store : " + e); }

                    //Suivi des événements
                    myApplication.getInstance().trackEvent("Application", "Paramètres", "Offre");
                } else if (nom.equals(getString(R.string.options_about))) {
                    // No extras are passed; Activity_07_Mentions builds its page from resources
                    // and preferences.
                    mContext.startActivity(new Intent(mContext, Activity_07_Mentions.class));
                }
            }
        });
    }

    /**
     * Rebuilds seven rows: "Titre" rows are section headers with an empty description, "Element"
     * rows are the tappable entries, and every row passes "GONE" as its last value. The scroll
     * position is kept across the rebuild.
     */
    public void setParamsList() {

        //Efface toute la liste
        paramList.clear();

        //Application
        paramList.add(new Element_Params(getString(R.string.options_section_application), "", "Titre", "GONE"));

        //Aide
        paramList.add(new Element_Params(getString(R.string.options_presentation), getString(R.string.options_presentation_description), "Element", "GONE"));

        //Partager
        paramList.add(new Element_Params(getString(R.string.options_share_android), getString(R.string.options_share_android_description), "Element", "GONE"));

        //Évaluer
        paramList.add(new Element_Params(getString(R.string.options_rate), getString(R.string.options_rate_description), "Element", "GONE"));

        //Informations
        paramList.add(new Element_Params(getString(R.string.options_section_informations), "", "Titre", "GONE"));

        //Internet
        paramList.add(new Element_Params(getString(R.string.options_internet_01), getString(R.string.options_internet_02), "Element", "GONE"));

        //À propos
        paramList.add(new Element_Params(getString(R.string.options_about), getString(R.string.options_about_description) + "\n", "Element", "GONE"));

        //Position / Scroll
        int index = lParam.getFirstVisiblePosition();
        // Scroll is saved as the first visible row plus the pixel offset of that row's top; on the
        // first call the list has no children yet, so v is null and top is 0.
        View v = lParam.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());
        // setAdapter returns the list to the top, so the index and offset saved above are restored
        // afterwards; for example, index 2 with top -15 puts row 2 back, scrolled 15 px past its
        // top.
        ListAdapter_Params adapter_arrayList = new ListAdapter_Params(mContext, R.layout.listeview_params, paramList);

        //Mettre à jour les données
        lParam.setAdapter(adapter_arrayList);

        //Récupérer la position / Scroll
        lParam.setSelectionFromTop(index, top);
    }

    @Override
    protected void onResume() {
        //Animations de passage d'écrans
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Reapplies the fade transition when the screen returns to the front.
        super.onResume();
    }
}
