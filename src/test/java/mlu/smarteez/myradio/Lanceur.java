package mlu.smarteez.myradio;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Démarre myRadio sous Robolectric, deux fois comme un utilisateur qui la rouvre, et affiche chaque
 * écran du lancement jusqu'au lecteur. Hors des tests : mvn -B test -Dtest=Lanceur
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur
{
	@Test
	public void lancer() throws Exception
	{
		Ecrans.serveur();
		Ecrans.accorderPermissions();
		for (int i = 1; i <= 2; i++)
		{
			System.out.println("===== Lancement " + i);
			Activity activity = Robolectric.buildActivity(Activity_01_Main.class).setup().get();
			while (true)
			{
				if (activity instanceof Activity_04_Player)
				{
					final View progress = activity.findViewById(R.id.progress_lv);
					Ecrans.attendre(() -> progress.getVisibility() == View.GONE, 10000);
				}
				System.out.println("[" + activity.getClass().getSimpleName() + "] " + Ecrans.textes(activity));
				if (activity instanceof Activity_04_Player) break;
				activity = Ecrans.ouvrir(Ecrans.suivant(10000));
			}
		}
	}
}
