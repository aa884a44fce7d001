/*
 * Robolectric tests for the permissions, presentation, settings and about screens. Each test
 * starts from Ecrans.preparer, builds the activity, clicks its views and then checks the next
 * activity started, the stored preferences or the content the screen shows. Every test begins with
 * all manifest permissions granted, and a test denies only the ones it needs.
 */
package mlu.smarteez.myradio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import classes.Element_Params;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tools.CirclePageIndicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Permissions, présentation, paramètres, à propos. */
@RunWith(RobolectricTestRunner.class)
public class EcransTest
{
	@Before
	public void avant() throws Exception
	{
		// Stops any player service left by an earlier test, restarts the local HTTP server from
		// stubs/stations.tsv and grants the permissions.
		Ecrans.preparer();
	}

	private static String texte(View v)
	{
		return ((TextView) v).getText().toString();
	}

	@Test
	public void permissionsRefuseesSansJustificationMenentAuxReglages() throws Exception
	{
		// Only the two storage permissions are denied, so the request made on the next click must
		// contain exactly these two, in this order.
		shadowOf(Ecrans.appli()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity_02_Permissions ecran = Robolectric.buildActivity(Activity_02_Permissions.class).setup().get();
		View suivant = ecran.findViewById(R.id.bt_next);
		// onKeyDown returns false for a volume key, so this screen leaves the key to the system.
		assertFalse(ecran.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(ecran.getString(R.string.permission_suivant), texte(suivant));

		suivant.performClick();
		String[] demandees = shadowOf(ecran).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, demandees);

		// Request code 2 with both permissions refused: the screen stores "REJECTED" under Status
		// and relabels the button so it leads to the settings.
		ecran.onRequestPermissionsResult(2, demandees, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals("REJECTED", Ecrans.preference("Status"));
		assertEquals(ecran.getString(R.string.permission_parametres), texte(suivant));
		suivant.performClick();
		// The second click opens this package's details page in the system settings, and the
		// screen stays open instead of finishing.
		Intent reglages = shadowOf(Ecrans.appli()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, reglages.getAction());
		assertEquals(Uri.fromParts("package", "mlu.smarteez.myradio", null), reglages.getData());
		assertFalse(ecran.isFinishing());
	}

	@Test
	public void permissionsAccordeesMenentALaPresentationPuisAuLecteur() throws Exception
	{
		Robolectric.buildActivity(Activity_02_Permissions.class).setup();
		// With no EXECUTIONS count stored, granted permissions lead to the presentation; once
		// EXECUTIONS is 1, the next build goes straight to the player.
		assertEquals(Activity_03_Presentation.class.getName(), shadowOf(Ecrans.appli()).getNextStartedActivity().getComponent().getClassName());

		Ecrans.appli().getSharedPreferences("AppPreferences", 0).edit().putLong("EXECUTIONS", 1L).commit();
		Robolectric.buildActivity(Activity_02_Permissions.class).setup();
		assertEquals(Activity_04_Player.class.getName(), shadowOf(Ecrans.appli()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void presentationSixPagesIndicateurFlecheEtFermerVersLeLecteur() throws Exception
	{
		Activity_03_Presentation presentation = Robolectric.buildActivity(Activity_03_Presentation.class).setup().get();
		ViewPager pages = (ViewPager) presentation.findViewById(R.id.pager);
		assertEquals(6, pages.getAdapter().getCount());
		assertFalse(presentation.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Idling the main looper lets the pager lay out its first page, so getChildAt(0) and the
		// view heights are available.
		shadowOf(Looper.getMainLooper()).idle();
		View page = pages.getChildAt(0);
		assertEquals(presentation.getString(R.string.presentation_01_titre), texte(page.findViewById(R.id.prez_titre)));
		RelativeLayout cadre = (RelativeLayout) page.findViewById(R.id.ShowView);
		// The arrow is a child of the ShowView frame and is looked up by that numeric id.
		ImageView fleche = (ImageView) cadre.findViewById(20150115);
		assertNotNull(fleche.getDrawable());
		int iHauteur = page.findViewById(R.id.prez_image).getHeight();
		assertTrue(iHauteur > 0);
		// Integer arithmetic: an image 500 pixels high puts the arrow at 500 * 31 / 100 = 155.
		assertEquals(iHauteur * 31 / 100, ((ViewGroup.MarginLayoutParams) fleche.getLayoutParams()).topMargin);

		CirclePageIndicator indicateur = (CirclePageIndicator) presentation.findViewById(R.id.CirclePageIndicator);
		pages.setCurrentItem(4);
		// setCurrentItem calls the indicator's listener directly, so its private iPage already
		// reads 4 here.
		assertEquals(4, (int) ReflectionHelpers.getField(indicateur, "iPage"));

		presentation.findViewById(R.id.Close).performClick();
		assertEquals(Activity_04_Player.class.getName(), shadowOf(Ecrans.appli()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(presentation.isFinishing());
	}

	@Test
	public void parametresOuvrentPresentationPartageAvisApplisEtAPropos() throws Exception
	{
		Activity_06_Parametres parametres = Robolectric.buildActivity(Activity_06_Parametres.class).setup().get();
		ListView liste = (ListView) parametres.findViewById(R.id.listview);
		// Seven rows, row 0 being the application section header; clicking it later must start
		// nothing.
		assertEquals(7, liste.getAdapter().getCount());
		assertEquals(parametres.getString(R.string.options_section_application), ((Element_Params) liste.getAdapter().getItem(0)).getName());
		String textes = Ecrans.textes(parametres);
		assertTrue(textes.contains(parametres.getString(R.string.options_section_informations)) && textes.contains(parametres.getString(R.string.options_about_description)));

		// performItemClick is given no view, only the position and id; row 1 opens the
		// presentation in "Paramètres" mode, and closing it there finishes without starting the
		// player.
		liste.performItemClick(null, 1, 1);
		Intent presentation = shadowOf(Ecrans.appli()).getNextStartedActivity();
		assertEquals("Paramètres", presentation.getStringExtra("sMode"));
		Activity_03_Presentation ecran = (Activity_03_Presentation) Ecrans.ouvrir(presentation);
		ecran.findViewById(R.id.Close).performClick();
		assertTrue(ecran.isFinishing());
		assertNull(shadowOf(Ecrans.appli()).getNextStartedActivity());

		liste.performItemClick(null, 2, 2);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(Ecrans.appli()).getNextStartedActivity().getAction());
		liste.performItemClick(null, 3, 3);
		// Rows 3 and 5 open store pages, one for this package and one for the package prefix.
		assertEquals(Uri.parse("market://details?id=mlu.smarteez.myradio"), shadowOf(Ecrans.appli()).getNextStartedActivity().getData());
		liste.performItemClick(null, 5, 5);
		assertEquals(Uri.parse("market://details?id=mlu.smarteez"), shadowOf(Ecrans.appli()).getNextStartedActivity().getData());
		// Sans application de store, rien ne s'ouvre et l'écran reste
		shadowOf(Ecrans.appli()).checkActivities(true);
		liste.performItemClick(null, 3, 3);
		liste.performItemClick(null, 5, 5);
		// Activity checking is turned off again before the remaining rows are clicked.
		shadowOf(Ecrans.appli()).checkActivities(false);
		assertNull(shadowOf(Ecrans.appli()).getNextStartedActivity());
		liste.performItemClick(null, 0, 0);
		assertNull(shadowOf(Ecrans.appli()).getNextStartedActivity());
		// Row 6 opens the legal mentions screen.
		liste.performItemClick(null, 6, 6);
		assertEquals(Activity_07_Mentions.class.getName(), shadowOf(Ecrans.appli()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aProposMontreLaVersionEtQuatreSectionsEnEntites() throws Exception
	{
		// The stored VERSIONNAME is shown on the page as "myRadio V1.7".
		Ecrans.appli().getSharedPreferences("AppPreferences", 0).edit().putString("VERSIONNAME", "V1.7").commit();
		Activity_07_Mentions mentions = Robolectric.buildActivity(Activity_07_Mentions.class).setup().get();
		// The page is checked through the HTML last passed to loadDataWithBaseURL.
		String html = shadowOf((WebView) mentions.findViewById(R.id.Browser)).getLastLoadDataWithBaseURL().data;

		assertTrue(html.startsWith("<html dir=\"ltr\"><body>"));
		assertTrue(html.contains("myRadio V1.7"));
		// Accented letters and the apostrophe appear as HTML entities, and no raw é is left in the
		// page.
		assertTrue(html.contains("&Eacute;diteur") && html.contains("Donn&eacute;es") && html.contains("Confidentialit&eacute;") && html.contains("Contact"));
		assertTrue(html.contains("n&apos;est"));
		assertFalse(html.contains("é"));
	}
}
