package tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Voile qui assombrit le lecteur pendant que le menu des actions est ouvert. Il ne prend aucun
 * toucher : les clics passent à la vue de dessous.
 */
public class untouchableView extends View
{
	public untouchableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}
}
