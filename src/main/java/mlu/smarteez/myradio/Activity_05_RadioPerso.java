/*
 * Lets the user add a personal radio station or edit an existing one, using a form with three
 * fields for name, stream URL and country. onCreate reads the mode and the current values from the
 * Intent extras, fills the form, and attaches the validate button listener. That listener
 * normalises the input and checks for a duplicate name through BDD_Elements. It then either
 * updates the row (mode "MAJ") or inserts a new "Perso_NNNN" row, opening and closing the database
 * around each single call. The "AppPreferences" file holds a running counter that numbers new
 * radios, plus the saved NOM/URL entries, which are rewritten when the edited radio matches them.
 */
package mlu.smarteez.myradio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import bdd.BDD_Elements;

import classes.Element_Radios;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ajout / Modification d'une radio
 *
 */
public class Activity_05_RadioPerso extends Activity {
	/**
	 * Opened and closed around each read or write in the click listener, and never held open
	 * between clicks.
	 */
	private BDD_Elements elementBdd; //Base de données
	private SharedPreferences preferences; //Sauvegarder
	private TextView message, tSection;
	private EditText eNom, eUrl, ePays;
	/**
	 * sMode is "MAJ" for an edit and "ADD" otherwise; sClef is the key of the row to update and
	 * stays empty when adding.
	 */
	private String sNom, sURL, sMode, sClef, sPays;
	/**
	 * True when the radio in the form matches the saved NOM or URL preference; a successful save
	 * then rewrites those preferences with the new values.
	 */
	private boolean isPlaying = false;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_05_radioperso);
		
		//Animations de passage d'écrans
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		//Context
		mContext = this;

		//La Status bar qui se transforme avec la couleur
		int couleur_status_bar;

		// M and later use ContextCompat and Lollipop falls back to the Resources call; the
		// transparent value for older versions is never applied, because the window block below
		// also requires Lollipop.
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
			// The light status bar flag asks for dark icons so they stay readable on the white
			// bar.
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

			// The status bar color only shows when the window draws the system bar backgrounds and
			// the translucent flag is off, hence both flag changes before setStatusBarColor.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(couleur_status_bar);
		}

		//Base de données
		elementBdd = new BDD_Elements(mContext);

		//Suivi des écrans
		myApplication.getInstance().trackScreen("Activity_05_RadioPerso");
		myApplication.getInstance().trackEvent("Application", "Activités", "Activity_05_RadioPerso");

		//Déclaration des éléments de l'écran et Bundle -----------------------------------------------------------------------------------------------------
		//Titre de l'écran
		tSection = (TextView) findViewById(R.id.nom_section);

		//Récupération des données depuis l'Intent ------------------------------------------------------------------------------------------------------------

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// All seven keys must be present, including bMessage1 and bMessage2, which are never
			// read here; if any key is missing the screen falls back to an empty form in ADD mode,
			// the same as with no extras.
			if (b.containsKey("bMessage1") && b.containsKey("bMessage2") && b.containsKey("sClef") && b.containsKey("sNom") && b.containsKey("sURL") && b.containsKey("sPays") && b.containsKey("sMode")) {

				sClef = this.getIntent().getStringExtra("sClef");
				sNom = this.getIntent().getStringExtra("sNom");
				sURL = this.getIntent().getStringExtra("sURL");
				sPays = this.getIntent().getStringExtra("sPays");
				sMode = this.getIntent().getStringExtra("sMode");

			} else {
				sClef = "";
				sNom = "";
				sURL = "";
				sPays = "";
				sMode = "ADD";
			}
		} else {
			sClef = "";
			sNom = "";
			sURL = "";
			sPays = "";
			sMode = "ADD";
		}

		// Either match is enough, so renaming a radio whose URL is unchanged still treats it as
		// the saved one.
		if (getPreferences("NOM", "").equals(sNom)) {
			isPlaying = true;
		}
		if (getPreferences("URL", "").equals(sURL)) {
			isPlaying = true;
		}

		message = (TextView) findViewById(R.id.TextView0);
		eNom = (EditText) findViewById(R.id.EditText1);
		eUrl = (EditText) findViewById(R.id.EditText2);
		ePays = (EditText) findViewById(R.id.EditText3);

		// Any mode other than "MAJ" shows the add title.
		if (sMode.equals("MAJ")) {
			tSection.setText(getString(R.string.options_modify_radio));
		} else {
			tSection.setText(getString(R.string.options_add_radio));
		}

		eNom.setText(sNom);
		eUrl.setText(sURL);
		ePays.setText(sPays);

		((FrameLayout) findViewById(R.id.Bouton_Valider_layout)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String test_nom, test_url, test_pays;
				String test_pays_majuscule = "";

				// The name is upper-cased with Locale.US so that no device locale alters the
				// letters, and it is both checked for duplicates and stored in that form.
				test_nom = eNom.getText().toString().toUpperCase(Locale.US).trim();
				test_url = eUrl.getText().toString().trim();
				test_pays = ePays.getText().toString().trim();

				// Only the first letter of the country is capitalised and the rest is kept as
				// typed: "france" gives "France", "f" gives "F", and a blank field gives "", which
				// later blocks saving.
				if (test_pays.length() == 1) {
					test_pays_majuscule = test_pays.toUpperCase(Locale.US);
				} else if (test_pays.length() > 1) {
					test_pays_majuscule = test_pays.substring(0, 1).toUpperCase(Locale.US) + test_pays.substring(1);
				} else {
					test_pays_majuscule = "";
				}

				//Vérifier si cette station de radio existe déjà dans la liste
				boolean isExisting = false;
				elementBdd.openReadableDatabase();
				// The duplicate check only runs when adding, so an edit can keep its own name; in
				// MAJ mode isExisting stays false.
				if (!sMode.equals("MAJ")) {
					if (elementBdd.isExisting(test_nom)) {
						isExisting = true;
					} else {
						isExisting = false;
					}
				}
				elementBdd.close();

				// Saving needs no duplicate and all three trimmed fields non-empty; any other case
				// falls to the error branch, which keeps the screen open.
				if (!isExisting && !test_nom.equals("") && !test_url.equals("") && !test_pays_majuscule.equals("")) {
					if (sMode.equals("MAJ")) {
						elementBdd.openWritableDatabase();
						// Updates the row keyed by sClef, which came from the Intent in MAJ mode.
						elementBdd.updateEnregistrementPerso(sClef, test_nom, test_url, test_pays_majuscule);
						elementBdd.close();

						//Informer l'utilisateur par un Toast
						if (!((Activity) mContext).isFinishing()) {
							Toast.makeText(mContext, test_nom + " : " + getString(R.string.message_radio_modified), Toast.LENGTH_LONG).show();
						}
						// Keeps the saved NOM and URL entries in step with the edited radio;
						// URLBDD receives the same URL as URL.
						if (isPlaying) {
							setPreferences("NOM", test_nom);
							setPreferences("URL", test_url);
							setPreferences("URLBDD", test_url);
						}
						finish();
					} else {
						// The counter is incremented before use, so the first radio gets 1, and it
						// is committed at once, so the next add gets a new number.
						Long enregistrements = getPreferencesLong("RADIOPERSO", 0L);
						enregistrements++;
						setPreferencesLong("RADIOPERSO", enregistrements);
						String identifiant;
						identifiant = "";
						// Pads the number to four digits: 7 becomes "7", then "07", "007", "0007";
						// 42 becomes "0042"; 1234 stays "1234"; from 10000 upward the id is
						// "0000".
						if (enregistrements < 10000) identifiant = identifiant + enregistrements;
						else identifiant = "0000";
						if (enregistrements < 1000) identifiant = "0" + identifiant;
						if (enregistrements < 100) identifiant = "0" + identifiant;
						if (enregistrements < 10) identifiant = "0" + identifiant;
						List<Element_Radios> list_element_radios = new ArrayList<>();

						//Remettre à zéro le tableau
						list_element_radios.clear();

						//Ajout
						list_element_radios.add(new Element_Radios("Perso_" + identifiant, test_nom, test_url, "radio_perso", test_pays_majuscule, "Non"));

						elementBdd.openWritableDatabase();
						elementBdd.insertEnregistrement(list_element_radios);
						elementBdd.close();

						//Informer l'utilisateur par un Toast
						if (!((Activity) mContext).isFinishing()) {
							Toast.makeText(mContext, test_nom + " : " + getString(R.string.message_radio_added), Toast.LENGTH_LONG).show();
						}
						if (isPlaying) {
							setPreferences("NOM", test_nom);
							setPreferences("URL", test_url);
							setPreferences("URLBDD", test_url);
						}
						finish();
					}
				} else {
					// The keyboard is hidden so it does not cover the error message.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ePays.getWindowToken(), 0);

					// url is true when any of the three fields is empty, not only the URL field.
					boolean url = false;
					if (test_nom.equals("") || test_url.equals("") || test_pays_majuscule.equals("")) {
						url = true;
					} else {
						url = false;
					}

					if (isExisting) {
						message.setText(getString(R.string.options_add_radio_txt6));
					}

					if (url) {
						message.setText(getString(R.string.options_add_radio_txt7));
					}

					// When both problems apply, this replaces the single message set above with
					// both texts on two lines.
					if (isExisting && url) {
						message.setText(getString(R.string.options_add_radio_txt6) + "\n" + getString(R.string.options_add_radio_txt7));
					}

					if (isExisting || url) {
						message.setVisibility(View.VISIBLE);
						message.setTextColor(Color.RED);
					}
				}
			}
		});
	}

	//Préférences
	//Ecrire
	public void setPreferences(String nom, String valeur) {
		// Each of the four preference methods reopens the same private "AppPreferences" file;
		// commit writes synchronously, so values are stored before finish() runs.
		preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(nom, valeur);
		editor.commit(); //On sauvegarde
	}

	//Lire
	public String getPreferences(String nom, String valeur_defaut) {
		preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
		String retour = preferences.getString(nom, valeur_defaut);
		return retour;
	}

	//Préférences / Long
	//Ecrire
	public void setPreferencesLong(String nom, Long valeur) {
		preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(nom, valeur);
		editor.commit(); //On sauvegarde
	}

	//Lire
	public Long getPreferencesLong(String nom, Long valeur_defaut) {
		preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
		Long retour = preferences.getLong(nom, valeur_defaut);
		return retour;
	}

	@Override
	protected void onResume() {
		// Reapplies the fade transition each time the screen comes back to the front.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		super.onResume();
	}
}
