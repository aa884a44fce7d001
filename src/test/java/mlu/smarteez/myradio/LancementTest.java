/*
 * Launch tests: Ecrans.lancer follows the screens from Activity_01_Main until the player has
 * loaded its list, then the test checks the database file, its rows and the preferences. Several
 * lancer calls in one test act as successive launches that share one database and one preference
 * file, so each call builds on the state left by the one before.
 */
package mlu.smarteez.myradio;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Le lancement, la base des stations et son rafraîchissement. */
@RunWith(RobolectricTestRunner.class)
public class LancementTest
{
	@Before
	public void avant() throws Exception
	{
		Ecrans.preparer();
	}

	@Test
	public void premierLancementConstruitLaBaseEtOuvreLeLecteur() throws Exception
	{
		Activity_04_Player lecteur = Ecrans.lancer();

		assertNotNull(lecteur);
		assertTrue(Ecrans.appli().getDatabasePath("radios.db").exists());
		// The first launch creates the database with no station rows and stores this exact string
		// as sVersionBDD.
		assertEquals(0, Ecrans.radios().size());
		assertEquals("201903151709", Ecrans.preference("sVersionBDD"));
	}

	@Test
	public void relancementRemplaceLeCatalogueEtGardeFavorisEtRadiosPerso() throws Exception
	{
		Ecrans.lancer();
		Ecrans.lancer();
		// Only the second launch fills the table from the served catalogue.
		assertEquals("CHÉRIE PARIS", Ecrans.radio("27")[1]);

		// A personal radio is inserted and station 27 is made a favourite before the third launch
		// replaces the catalogue.
		Ecrans.radioPerso("http://flux.radio-app.example/atlas", "France");
		bdd.BDD_Elements bdd = new bdd.BDD_Elements(Ecrans.appli());
		bdd.openWritableDatabase();
		bdd.setFavoris("27", "Oui");
		bdd.close();
		Ecrans.lancer();

		// Six rows are the five catalogue stations plus the personal radio; station 27 keeps its
		// favourite flag through the replacement.
		assertEquals(6, Ecrans.radios().size());
		assertEquals("Oui", Ecrans.radio("27")[5]);
		assertEquals("MA RADIO", Ecrans.radio("Perso_0001")[1]);
	}

	@Test
	public void telechargementVideOuEnEchecGardeLaListe() throws Exception
	{
		Ecrans.lancer();
		Ecrans.lancer();

		File vide = File.createTempFile("stations", ".tsv");
		// A catalogue file holding only a comment line: launching against it must keep the five
		// rows already stored.
		Files.write(vide.toPath(), "# aucune station\n".getBytes());
		Ecrans.serveur(vide);
		Ecrans.lancer();
		assertEquals(5, Ecrans.radios().size());

		// With http.proxyPort set to 1, the next launch must still leave the five rows in place.
		System.setProperty("http.proxyPort", "1");
		Ecrans.lancer();
		assertEquals(5, Ecrans.radios().size());
	}

	@Test
	public void permissionManquanteOuvreLEcranDesPermissions() throws Exception
	{
		// Only READ_PHONE_STATE is missing, and that is enough for the main screen to open the
		// permissions screen.
		shadowOf(Ecrans.appli()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Activity_01_Main accueil = Robolectric.buildActivity(Activity_01_Main.class).setup().get();
		assertFalse(accueil.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		Intent suivant = Ecrans.suivant(10000);
		assertEquals(Activity_02_Permissions.class.getName(), suivant.getComponent().getClassName());
	}

	@Test
	public void avisDemandeAuVingtiemeLancementPuisPlusTardDoubleLeSeuil() throws Exception
	{
		// Starting from EXECUTIONS 18, the next launch shows no review dialog and the one after it
		// does.
		Ecrans.appli().getSharedPreferences("AppPreferences", 0).edit().putLong("EXECUTIONS", 18L).commit();
		Ecrans.lancer();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Ecrans.lancer();
		AlertDialog avis = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Ecrans.appli().getString(R.string.message_review), shadowOf(avis).getMessage().toString());
		avis.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// "Later" doubles the threshold: the dialog appeared at 20, so EXECUTIONMAX becomes 40.
		assertEquals(40L, Ecrans.appli().getSharedPreferences("AppPreferences", 0).getLong("EXECUTIONMAX", 0L));

		// « Oui » sans application de store : rien ne s'ouvre
		Ecrans.appli().getSharedPreferences("AppPreferences", 0).edit().putLong("EXECUTIONS", 39L).commit();
		// With EXECUTIONS set to 39, the next launch reaches the new threshold of 40 and shows the
		// dialog again.
		Ecrans.lancer();
		// Activity checking is on, so clicking "Yes" with no store app installed must start
		// nothing.
		shadowOf(Ecrans.appli()).checkActivities(true);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Ecrans.appli()).getNextStartedActivity());
	}
}
