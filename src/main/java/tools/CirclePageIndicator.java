/*
 * Draws one circle per page of an attached ViewPager in a single colour, filled for the selected
 * page and outlined for the others. Nothing is drawn until setViewPager has been called and the
 * pager has an adapter. A page-change listener registered there updates iPage and invalidates the
 * view, so the dots follow swipes and setCurrentItem calls.
 */
package tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicateur de page : un point par page du ViewPager, le point de la page courante plein.
 */
public class CirclePageIndicator extends View
{
	private ViewPager mViewPager;
	private int iPage = 0;
	private Paint pPlein = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pVide = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		pPlein.setColor(Color.parseColor("#D9025E"));
		pVide.setColor(Color.parseColor("#D9025E"));
		pVide.setStyle(Paint.Style.STROKE);
	}

	public void setViewPager(ViewPager viewPager)
	{
		mViewPager = viewPager;
		iPage = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				iPage = position;
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) return;

		int iCount = mViewPager.getAdapter().getCount();
		// Radius is a quarter of the height and centres sit three radii apart, so the row is
		// centred horizontally: height 40, width 200, 6 pages gives radius 10, gap 30 and a first
		// centre at (200 - 5 * 30) / 2 = 25, then 55 up to 175.
		float fRayon = getHeight() / 4f;
		float fEcart = fRayon * 3;
		float fDebut = (getWidth() - (iCount - 1) * fEcart) / 2f;
		for (int i = 0; i < iCount; i++)
		{
			canvas.drawCircle(fDebut + i * fEcart, getHeight() / 2f, fRayon, (i == iPage) ? pPlein : pVide);
		}
	}
}
