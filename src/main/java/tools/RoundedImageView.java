/*
 * Clips the image to a circle centred in the view, with a radius of half its smaller side, before
 * ImageView draws it. The save and restore pair stops the clip from affecting anything drawn later
 * on the same canvas.
 */
package tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView dont l'image est découpée en rond (logos des stations).
 */
public class RoundedImageView extends ImageView
{
	private Path pCercle = new Path();

	public RoundedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		pCercle.reset();
		pCercle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(pCercle);
		super.onDraw(canvas);
		canvas.restore();
	}
}
