/*
 * Shows the about page in a WebView. onCreate assembles an HTML string from string resources and
 * the VERSIONNAME preference. It passes the string through replace, which turns accented letters
 * and apostrophes into HTML entities and newlines into br tags. It then loads the result with
 * loadDataWithBaseURL. Preferences are only read here, through getPreferences.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Mentions
 *
 */
public class Activity_07_Mentions extends Activity {
	/**
	 * Reassigned on every preference call rather than set once.
	 */
	private SharedPreferences preferences;
	private TextView tSection;
	private WebView wDescription;
	private String sTexte;

	/**
	 * Public, unlike the other fields; set to this in onCreate.
	 */
	public Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_07_mentions);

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

		//Titre de l'écran
		tSection = (TextView) findViewById(R.id.nom_section);
		tSection.setText(getString(R.string.options_about));

		//Animation de passage d'écran
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		//Suivi des écrans
		myApplication.getInstance().trackScreen("Activity_07_Mentions");
		myApplication.getInstance().trackEvent("Application", "Activités", "Activity_07_Mentions");

		//Données du texte
		sTexte = "<html " + getString(R.string.dir) + ">" + "<body>";
		// The version shown comes from the VERSIONNAME preference, or the literal default when
		// that key has never been written.
		sTexte += "<p align=\"center\"><b><font color=\"#D9025E\"><br>myRadio " + getPreferences("VERSIONNAME", "V1.5") + "</font></b></p>";
		// Four sections follow, each pairing a bold coloured titre_0N resource with a grey
		// infos_0N paragraph.
		sTexte += "<p align=\"justify\"><b><font color=\"#51a6af\"><br>";
		sTexte += getString(R.string.titre_01);
		sTexte += "</font></b></p>";
		sTexte += "<p align=\"justify\"><font color=\"#999999\">";
		sTexte += getString(R.string.infos_01);
		sTexte += "</font></p>";

		sTexte += "<p align=\"justify\"><b><font color=\"#51a6af\">";
		sTexte += getString(R.string.titre_02);
		sTexte += "</font></b></p>";
		sTexte += "<p align=\"justify\"><font color=\"#999999\">";
		sTexte += getString(R.string.infos_02);
		sTexte += "</font></p>";

		sTexte += "<p align=\"justify\"><b><font color=\"#51a6af\">";
		sTexte += getString(R.string.titre_03);
		sTexte += "</font></b></p>";
		sTexte += "<p align=\"justify\"><font color=\"#999999\">";
		sTexte += getString(R.string.infos_03);
		sTexte += "</font></p>";

		sTexte += "<p align=\"justify\"><b><font color=\"#51a6af\">";
		sTexte += getString(R.string.titre_04);
		sTexte += "</font></b></p>";
		sTexte += "<p align=\"justify\"><font color=\"#999999\">";
		sTexte += getString(R.string.infos_04);
		sTexte += "</font></p>";

		sTexte += "</body></html>";

		//Remplace les caractères spéciaux
		sTexte = replace(sTexte);

		//Déclaration des composants de l'écran et Bundle ---------------------------------------------------------------------------------------------------
		wDescription = (WebView) findViewById(R.id.Browser);

		//Paramètres WebView
		wDescription.getSettings().setDefaultFontSize((int) (getResources().getDimension(R.dimen.texte_s) / getResources().getDisplayMetrics().density));
		// SINGLE_COLUMN lays the text out to fit the screen width.
		wDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		wDescription.setClickable(false);
		wDescription.setLongClickable(false);

		//Envoyer les données html
		wDescription.loadDataWithBaseURL(null, sTexte, "text/html", "utf-8", null);
	}

	//Remplace les caractères spéciaux
	public String replace(String chaine) {
		// Each call replaces every occurrence; the rule order doesn't matter, because every
		// replacement is made of ASCII entity text that no other rule matches.
		chaine = chaine.replace("À", "&Agrave;");
		chaine = chaine.replace("Á", "&Aacute;");
		chaine = chaine.replace("Â", "&Acirc;");
		chaine = chaine.replace("Ã", "&Atilde;");
		chaine = chaine.replace("Ä", "&Auml;");
		chaine = chaine.replace("Å", "&Aring;");
		chaine = chaine.replace("Æ", "&AElig;");
		chaine = chaine.replace("Ç", "&Ccedil;");
		chaine = chaine.replace("È", "&Egrave;");
		chaine = chaine.replace("É", "&Eacute;");
		chaine = chaine.replace("Ê", "&Ecirc;");
		chaine = chaine.replace("Ë", "&Euml;");
		chaine = chaine.replace("Ì", "&Igrave;");
		chaine = chaine.replace("Í", "&Iacute;");
		chaine = chaine.replace("Î", "&Icirc;");
		chaine = chaine.replace("Ï", "&Iuml;");
		chaine = chaine.replace("Ò", "&Ograve;");
		chaine = chaine.replace("Ó", "&Oacute;");
		chaine = chaine.replace("Ô", "&Ocirc;");
		chaine = chaine.replace("Õ", "&Otilde;");
		chaine = chaine.replace("Ö", "&Ouml;");
		chaine = chaine.replace("Ù", "&Ugrave;");
		chaine = chaine.replace("Ú", "&Uacute;");
		chaine = chaine.replace("Û", "&Ucirc;");
		chaine = chaine.replace("Ü", "&Uuml;");

		chaine = chaine.replace("à", "&agrave;");
		chaine = chaine.replace("á", "&aacute;");
		chaine = chaine.replace("â", "&acirc;");
		chaine = chaine.replace("ã", "&atilde;");
		chaine = chaine.replace("ä", "&auml;");
		chaine = chaine.replace("å", "&aring;");
		chaine = chaine.replace("æ", "&aelig;");
		chaine = chaine.replace("ç", "&ccedil;");
		chaine = chaine.replace("è", "&egrave;");
		chaine = chaine.replace("é", "&eacute;");
		chaine = chaine.replace("ê", "&ecirc;");
		chaine = chaine.replace("ë", "&euml;");
		chaine = chaine.replace("ì", "&igrave;");
		chaine = chaine.replace("í", "&iacute;");
		chaine = chaine.replace("î", "&icirc;");
		chaine = chaine.replace("ï", "&iuml;");
		chaine = chaine.replace("ð", "&eth;");
		chaine = chaine.replace("ñ", "&ntilde;");
		chaine = chaine.replace("ò", "&ograve;");
		chaine = chaine.replace("ó", "&oacute;");
		chaine = chaine.replace("ô", "&ocirc;");
		chaine = chaine.replace("õ", "&otilde;");
		chaine = chaine.replace("ö", "&ouml;");
		chaine = chaine.replace("ù", "&ugrave;");
		chaine = chaine.replace("ú", "&uacute;");
		chaine = chaine.replace("û", "&ucirc;");
		chaine = chaine.replace("ü", "&uuml;");

		//Apostrophe
		chaine = chaine.replace("'", "&apos;");
		chaine = chaine.replace("’", "&apos;");

		//Remplacer les retours à la ligne dans chaine par un retour à la ligne HTML
		chaine = chaine.replace("\n", "<br>");

		return chaine;
	}

	//Préférences
	//Ecrire
	public void setPreferences(String nom, String valeur) {
		// commit writes synchronously; nothing in this class calls this method.
		preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(nom, valeur);
		editor.commit();
	}

	//Lire
	public String getPreferences(String nom, String valeur_defaut) {
		// Reads the same "AppPreferences" file the other screens write, returning valeur_defaut
		// when the key is absent.
		preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
		String retour = preferences.getString(nom, valeur_defaut);
		return retour;
	}

	@Override
	protected void onResume() {
		// Reapplies the fade transition when the screen returns to the front.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		super.onResume();
	}
}
