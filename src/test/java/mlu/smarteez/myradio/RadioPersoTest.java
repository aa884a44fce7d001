/*
 * Robolectric tests of the personal-radio form in Activity_05_RadioPerso. Each test starts from
 * the prepared catalogue, fills the three fields with saisir and presses validate, then checks the
 * stored record, the error text or the player's list. As the assertions show, Ecrans.radio returns
 * fields by index: 1 the name, 2 the URL, 3 the logo and 4 the country.
 */
package mlu.smarteez.myradio;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ajouter ou modifier une radio personnelle. */
@RunWith(RobolectricTestRunner.class)
public class RadioPersoTest
{
	@Before
	public void avant() throws Exception
	{
		Ecrans.preparer();
		Ecrans.catalogue();
	}

	/**
	 * Fills name, URL and country, then presses validate. Returns the same activity so a test can
	 * inspect it or submit again with other values.
	 */
	private static Activity_05_RadioPerso saisir(Activity_05_RadioPerso saisie, String sNom, String sUrl, String sPays)
	{
		((EditText) saisie.findViewById(R.id.EditText1)).setText(sNom);
		((EditText) saisie.findViewById(R.id.EditText2)).setText(sUrl);
		((EditText) saisie.findViewById(R.id.EditText3)).setText(sPays);
		saisie.findViewById(R.id.Bouton_Valider_layout).performClick();
		return saisie;
	}

	@Test
	public void ajoutDepuisLeLecteurNumeroteLaRadioEtLAfficheDansLaListe() throws Exception
	{
		ActivityController<Activity_04_Player> controleur = Robolectric.buildActivity(Activity_04_Player.class).setup();
		Activity_04_Player lecteur = Ecrans.attendreLecteur(controleur.get());
		lecteur.findViewById(R.id.button_actions_add_layout).performClick();
		Intent intent = shadowOf(Ecrans.appli()).getNextStartedActivity();

		// Surrounding spaces are trimmed and the name is upper-cased, so " ma radio " becomes MA
		// RADIO. The country gets a capital first letter ("france" becomes France), and the first
		// personal key is Perso_0001.
		Activity_05_RadioPerso saisie = saisir((Activity_05_RadioPerso) Ecrans.ouvrir(intent), " ma radio ", "http://flux.radio-app.example/atlas", "france");
		assertTrue(saisie.isFinishing());
		assertEquals("MA RADIO", Ecrans.radio("Perso_0001")[1]);
		assertEquals("France", Ecrans.radio("Perso_0001")[4]);
		assertEquals("radio_perso", Ecrans.radio("Perso_0001")[3]);

		// A second form opened from the same intent gets the next key, Perso_0002; the one-letter
		// country b becomes B.
		saisir((Activity_05_RadioPerso) Ecrans.ouvrir(intent), "Autre", "http://flux.radio-app.example/jazz", "b");
		assertEquals("B", Ecrans.radio("Perso_0002")[4]);

		// Cycles the player through pause and resume before checking that the new radio is in its
		// list.
		controleur.pause().resume();
		assertNotEquals(-1, Ecrans.position(lecteur, "MA RADIO"));
	}

	@Test
	public void champVideOuNomExistantDonnentLeurMessageSansRienEnregistrer() throws Exception
	{
		// With an empty URL, TextView0 becomes visible and shows txt7.
		Activity_05_RadioPerso saisie = saisir(Robolectric.buildActivity(Activity_05_RadioPerso.class).setup().get(), "Nouvelle", "", "France");
		TextView message = (TextView) saisie.findViewById(R.id.TextView0);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(saisie.getString(R.string.options_add_radio_txt7), message.getText().toString());

		// A name matching an existing station regardless of case ("radio atlas") shows txt6
		// instead.
		saisir(saisie, "radio atlas", "http://flux.radio-app.example/atlas", "Maroc");
		assertEquals(saisie.getString(R.string.options_add_radio_txt6), message.getText().toString());

		saisir(saisie, "radio atlas", "", "Maroc");
		// With both faults, both messages appear, txt6 first, joined by a newline.
		assertEquals(saisie.getString(R.string.options_add_radio_txt6) + "\n" + saisie.getString(R.string.options_add_radio_txt7), message.getText().toString());
		// Nothing was saved: the catalogue's 5 radios remain and there is no RADIOPERSO
		// preference.
		assertEquals(5, Ecrans.radios().size());
		assertNull(Ecrans.preference("RADIOPERSO"));
	}

	@Test
	public void majModifieLaLigneEtLaRadioEnCours() throws Exception
	{
		saisir(Robolectric.buildActivity(Activity_05_RadioPerso.class).setup().get(), "Ma radio", "http://flux.radio-app.example/atlas", "France");
		// NOM marks MA RADIO as the current radio, so the update must also change the stored
		// current URL.
		Ecrans.appli().getSharedPreferences("AppPreferences", 0).edit().putString("NOM", "MA RADIO").commit();

		Intent intent = new Intent(Ecrans.appli(), Activity_05_RadioPerso.class)
				.putExtra("bMessage1", false).putExtra("bMessage2", false).putExtra("sClef", "Perso_0001")
				.putExtra("sNom", "MA RADIO").putExtra("sURL", "http://flux.radio-app.example/atlas").putExtra("sPays", "France").putExtra("sMode", "MAJ");
		Activity_05_RadioPerso saisie = Robolectric.buildActivity(Activity_05_RadioPerso.class, intent).setup().get();
		assertEquals(saisie.getString(R.string.options_modify_radio), ((TextView) saisie.findViewById(R.id.nom_section)).getText().toString());
		// Keeping the radio's own name does not raise the duplicate-name error in MAJ mode.
		saisir(saisie, "Ma radio", "http://flux.radio-app.example/jazz", "belgique");

		assertEquals("http://flux.radio-app.example/jazz", Ecrans.radio("Perso_0001")[2]);
		assertEquals("Belgique", Ecrans.radio("Perso_0001")[4]);
		// Because NOM matched, URLBDD takes the new address; the count stays 6, so the record was
		// updated rather than added.
		assertEquals("http://flux.radio-app.example/jazz", Ecrans.preference("URLBDD"));
		assertEquals(6, Ecrans.radios().size());
	}
}
