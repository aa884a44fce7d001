/*
 * Robolectric tests of the station list in Activity_04_Player. Before each test the Ecrans helper
 * prepares the app, loads the catalogue and adds one personal radio, then the player activity is
 * built and awaited. Tests read the list through its adapter, click views and drain the main
 * looper so posted work runs before they assert. They check the list order, countries, logos and
 * their disk cache, sorting, the favourites filter, and each row's expand, favourite, share,
 * modify and delete actions.
 */
package mlu.smarteez.myradio;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import classes.Element_Radios_LV;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import loader.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** La liste des stations et les actions d'une ligne. */
@RunWith(RobolectricTestRunner.class)
public class ListeTest
{
	/**
	 * Logo address that RADIO ATLAS's row loads. Its String.hashCode() names the cached file, and
	 * the cache test gives the same address directly to ImageLoader.
	 */
	private static final String LOGO = "http://flux.radio-app.example/logos/atlas.png";
	/**
	 * Player activity built fresh in avant for each test; every helper looks up its views through
	 * it.
	 */
	private Activity_04_Player lecteur;

	@Before
	public void avant() throws Exception
	{
		Ecrans.preparer();
		Ecrans.catalogue();
		// Adds a personal radio with an unaccented country; the list later shows it as MA RADIO
		// with country Égypte, stored under key Perso_0001.
		Ecrans.radioPerso("http://flux.radio-app.example/atlas", "Egypte");
		lecteur = Ecrans.attendreLecteur(Robolectric.buildActivity(Activity_04_Player.class).setup().get());
	}

	/**
	 * Collects titles in adapter order, so assertions see whatever sort and filter the adapter
	 * currently applies, including rows that are not on screen.
	 */
	private List<String> noms()
	{
		ListView lv = (ListView) lecteur.findViewById(R.id.listview);
		List<String> noms = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			noms.add(((Element_Radios_LV) lv.getAdapter().getItem(i)).getTitre());
		return noms;
	}

	private void cliquer(int id) throws Exception
	{
		lecteur.findViewById(id).performClick();
		// Lets the main looper run one simulated second of posted and delayed work, so the click's
		// effects are in place before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private View cliquerLigne(String sNom, int id) throws Exception
	{
		// Runs the row's pending main-thread work and then looks the row up again rather than
		// reusing the old view, which the list may have rebuilt after the click.
		Ecrans.ligne(lecteur, sNom).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return Ecrans.ligne(lecteur, sNom);
	}

	private static int image(View ligne, int id)
	{
		// Reads from Robolectric's shadow the resource id that the ImageView's drawable was
		// created from.
		return shadowOf(((ImageView) ligne.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listeParNomAvecPaysLocalisesLogosEtRadiosPerso() throws Exception
	{
		// Alphabetical by title: the accented CHÉRIE sorts between BERLIN and MA, and the personal
		// radio sits among the catalogue stations.
		assertEquals(List.of("BERLIN WELLE", "CHÉRIE PARIS", "MA RADIO", "NORDIC JAZZ", "RADIO ATLAS", "RADIO MUETTE"), noms());
		View atlas = Ecrans.ligne(lecteur, "RADIO ATLAS");
		assertEquals("Maroc", ((TextView) atlas.findViewById(R.id.infos)).getText().toString());
		assertEquals("Égypte", ((TextView) Ecrans.ligne(lecteur, "MA RADIO").findViewById(R.id.infos)).getText().toString());
		assertEquals(R.drawable.radio_perso, image(Ecrans.ligne(lecteur, "MA RADIO"), R.id.img));

		final ImageView logo = (ImageView) atlas.findViewById(R.id.img);
		// The logo loads off the main thread, so the test polls for up to 10000 ms until a
		// BitmapDrawable is set.
		assertTrue(Ecrans.attendre(() -> logo.getDrawable() instanceof BitmapDrawable, 10000));
		File cache = new File(Environment.getExternalStorageDirectory(), "Smarteez/myRadio/stations");
		// The cache file is named by the decimal hashCode of the logo URL, under
		// Smarteez/myRadio/stations on external storage; a non-zero length shows the download was
		// written.
		assertTrue(new File(cache, String.valueOf(LOGO.hashCode())).length() > 0);

		// Une vue réutilisée pour une station sans logo ne garde ni le logo ni radio_perso d'avant
		ListView lv = (ListView) lecteur.findViewById(R.id.listview);
		// Passes first the ATLAS row (bitmap logo) and then the MA RADIO row (radio_perso) to
		// getView as the recycled view for RADIO MUETTE's position.
		int muette = Ecrans.position(lecteur, "RADIO MUETTE");
		assertNull(((ImageView) lv.getAdapter().getView(muette, atlas, lv).findViewById(R.id.img)).getDrawable());
		assertNull(((ImageView) lv.getAdapter().getView(muette, Ecrans.ligne(lecteur, "MA RADIO"), lv).findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void logoLuDuCacheQuandLeReseauManque() throws Exception
	{
		final ImageView premier = new ImageView(lecteur);
		// This first load has the network and fills the disk cache for LOGO.
		new ImageLoader(lecteur, 3000, "Smarteez/myRadio/stations").DisplayImage(LOGO, premier);
		assertTrue(Ecrans.attendre(() -> premier.getDrawable() != null, 10000));

		// Setting the proxy port to 1 is how the test cuts the download, so the second loader can
		// only get the logo from the cache the first one wrote.
		System.setProperty("http.proxyPort", "1");
		final ImageView second = new ImageView(lecteur);
		new ImageLoader(lecteur, 3000, "Smarteez/myRadio/stations").DisplayImage(LOGO, second);
		assertTrue(Ecrans.attendre(() -> second.getDrawable() instanceof BitmapDrawable, 10000));

		final ImageView absent = new ImageView(lecteur);
		new ImageLoader(lecteur, 3000, "Smarteez/myRadio/stations").DisplayImage("http://flux.radio-app.example/logos/absent.png", absent);
		// The condition is never true, so this call only waits the full 1000 ms before absent is
		// checked.
		Ecrans.attendre(() -> false, 1000);
		assertNull(absent.getDrawable());
	}

	@Test
	public void triParPaysPuisAlphabetique() throws Exception
	{
		// One click switches ORDRE to Par pays, which puts MA RADIO last.
		cliquer(R.id.button_actions_sort_layout);
		assertEquals("Par pays", Ecrans.preference("ORDRE"));
		assertEquals(List.of("NORDIC JAZZ", "BERLIN WELLE", "CHÉRIE PARIS", "RADIO ATLAS", "RADIO MUETTE", "MA RADIO"), noms());
		// Once sorted by country, the button's label offers the alphabetical order.
		assertEquals(lecteur.getString(R.string.options_sort_alphabetically), ((TextView) lecteur.findViewById(R.id.button_actions_sort_text)).getText().toString());

		cliquer(R.id.button_actions_sort_layout);
		assertEquals("Alphabétiquement", Ecrans.preference("ORDRE"));
		assertEquals("BERLIN WELLE", noms().get(0));
	}

	@Test
	public void favorisSeulementRefuseSansFavoriPuisFiltre() throws Exception
	{
		// With no favourite yet, the filter is refused with a toast and all 6 stations stay
		// listed.
		cliquer(R.id.button_actions_filter_layout);
		assertEquals(lecteur.getString(R.string.options_no_favoris), ShadowToast.getTextOfLatestToast());
		assertEquals(6, noms().size());

		// Expands the row to show its actions, then marks it as a favourite.
		cliquerLigne("CHÉRIE PARIS", R.id.expand);
		cliquerLigne("CHÉRIE PARIS", R.id.favoris_layout);
		cliquer(R.id.button_actions_filter_layout);
		// The filter state is kept in the SHOWFAVORIS preference; a second click turns it off and
		// brings back all 6 stations.
		assertEquals("ON", Ecrans.preference("SHOWFAVORIS"));
		assertEquals(List.of("CHÉRIE PARIS"), noms());

		cliquer(R.id.button_actions_filter_layout);
		assertEquals(6, noms().size());
	}

	@Test
	public void menuDesActionsSOuvreEtSeFerme() throws Exception
	{
		View ajout = lecteur.findViewById(R.id.button_actions_add_layout);
		// The actions button shows the add button and the blur overlay together; a second click
		// hides them with INVISIBLE, not GONE.
		cliquer(R.id.button_actions_layout);
		assertEquals(View.VISIBLE, ajout.getVisibility());
		assertEquals(View.VISIBLE, lecteur.findViewById(R.id.blur_screen).getVisibility());

		cliquer(R.id.button_actions_layout);
		assertEquals(View.INVISIBLE, ajout.getVisibility());
		assertEquals(View.INVISIBLE, lecteur.findViewById(R.id.blur_screen_click).getVisibility());
	}

	@Test
	public void ligneDepliee_favoriOuiPuisNon() throws Exception
	{
		// Expanding a catalogue station shows its action area, hides delete (which the test later
		// uses on MA RADIO) and sets the arrow to expand_top.
		View ligne = cliquerLigne("RADIO ATLAS", R.id.expand);
		assertEquals(View.VISIBLE, ligne.findViewById(R.id.action_layout).getVisibility());
		assertEquals(View.GONE, ligne.findViewById(R.id.delete_layout).getVisibility());
		assertEquals(R.drawable.expand_top, image(ligne, R.id.expand));

		ligne = cliquerLigne("RADIO ATLAS", R.id.favoris_layout);
		// Ecrans.radio gives the stored fields for key 12; index 5 is the favourite flag, toggled
		// between Oui and Non.
		assertEquals("Oui", Ecrans.radio("12")[5]);
		assertEquals(R.drawable.player_favoris_on, image(ligne, R.id.favoris));

		ligne = cliquerLigne("RADIO ATLAS", R.id.favoris_layout);
		assertEquals("Non", Ecrans.radio("12")[5]);
		assertEquals(R.drawable.player_favoris_off, image(ligne, R.id.favoris));
	}

	@Test
	public void partagerAjouteLAdresseDesSeulesRadiosPerso() throws Exception
	{
		cliquerLigne("RADIO ATLAS", R.id.expand);
		cliquerLigne("RADIO ATLAS", R.id.share_layout);
		Intent partage = shadowOf(Ecrans.appli()).getNextStartedActivity();
		// Sharing starts a chooser that wraps the send intent; for a catalogue station the text
		// names the station without any address.
		assertEquals(Intent.ACTION_CHOOSER, partage.getAction());
		String texte = ((Intent) partage.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(texte.contains("RADIO ATLAS") && !texte.contains("http"));

		cliquerLigne("MA RADIO", R.id.expand);
		cliquerLigne("MA RADIO", R.id.share_layout);
		partage = shadowOf(Ecrans.appli()).getNextStartedActivity();
		texte = ((Intent) partage.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// For a personal radio the stream URL ends the shared text.
		assertTrue(texte.endsWith("http://flux.radio-app.example/atlas"));
	}

	@Test
	public void modifierOuvreLaSaisieEnMajEtSupprimerApresConfirmation() throws Exception
	{
		cliquerLigne("MA RADIO", R.id.expand);
		cliquerLigne("MA RADIO", R.id.modify_layout);
		Intent modifier = shadowOf(Ecrans.appli()).getNextStartedActivity();
		// Modify opens Activity_05_RadioPerso in MAJ mode, with the radio's key, URL and stored
		// country passed as extras.
		assertEquals(Activity_05_RadioPerso.class.getName(), modifier.getComponent().getClassName());
		assertEquals("MAJ", modifier.getStringExtra("sMode"));
		assertEquals("Perso_0001", modifier.getStringExtra("sClef"));
		assertEquals("http://flux.radio-app.example/atlas", modifier.getStringExtra("sURL"));
		assertEquals("Égypte", modifier.getStringExtra("sPays"));

		cliquerLigne("MA RADIO", R.id.delete_layout);
		AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog, then idling, removes both the row and the stored record.
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, Ecrans.position(lecteur, "MA RADIO"));
		assertNull(Ecrans.radio("Perso_0001"));
	}
}
