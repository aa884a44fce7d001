/*
 * Shows a six-page swipeable tour, each page with an image, a title, a description and an arrow
 * drawn over the image at a position set per page. onCreate styles the status bar, reports the
 * screen to myApplication's tracking, reads the launch mode and fills the pager through
 * PresentationAdapter, with a CirclePageIndicator bound to the pager. The mode decides how the
 * screen closes: "Paramètres" just finishes, while any other mode, including the default "Init",
 * goes on to the player. Arrow placement waits until each page image has been laid out, because
 * its size is known only then.
 */
package mlu.smarteez.myradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import classes.Element_Presentation;

import java.util.ArrayList;
import java.util.List;

import tools.CirclePageIndicator;

public class Activity_03_Presentation extends Activity {

    private List<Element_Presentation> ListPresentation;
    private PagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Launch mode from the "sMode" extra, "Init" when absent; Close and Back compare it with
     * "Paramètres".
     */
    private String sMode;
    public Context mContext;
    private SharedPreferences preferences;
    /**
     * Log tag for the arrow size messages in onGlobalLayout.
     */
    private String TAG="myRadio";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_03_presentation);

        this.mContext = this;

        /*------------------------------------------
        * COULEURS DE LA BARRE DU SYSTEME
        *-----------------------------------------*/

            int iColor = 0;
            // ContextCompat.getColor covers API 23 and up and Resources.getColor covers 21 and 22;
            // the color is applied only from 21 on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) iColor = ContextCompat.getColor(this.mContext, R.color.blanc);
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) iColor = this.mContext.getResources().getColor(R.color.blanc);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                Window iWindow = getWindow();
                iWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // The window must draw the bar background and have translucency cleared, otherwise
                // setStatusBarColor has no visible effect.
                iWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                iWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                iWindow.setStatusBarColor(iColor);
            }

        /*------------------------------------------------------------------------------------------
        * MODE (Init ou Paramètres)
        *-----------------------------------------------------------------------------------------*/

            myApplication.getInstance().trackScreen("Activity_03_Presentation");
            myApplication.getInstance().trackEvent("Application", "Activités", "Activity_03_Presentation");

            Bundle extras = getIntent().getExtras();
            // The key is checked first so that a missing extra falls back to "Init" rather than
            // null, which the later sMode.equals calls would throw on.
            if(extras!=null && extras.containsKey("sMode") ) { this.sMode = getIntent().getStringExtra("sMode"); }
            else { this.sMode = "Init"; }

        /*------------------------------------------
        * PAGES
        *-----------------------------------------*/

        ListPresentation = new ArrayList<Element_Presentation>();
        ListPresentation.clear();

        // The two integers on each page place the arrow as percentages of the image size in
        // onGlobalLayout; the first page's 63 and 31 are the ones in the example there.
        ListPresentation.add(new Element_Presentation(R.drawable.presentation_02, getString(R.string.presentation_01_titre), getString(R.string.presentation_01_description), 63, 31, R.drawable.presentation_arrow_01));
        ListPresentation.add(new Element_Presentation(R.drawable.presentation_02, getString(R.string.presentation_02_titre), getString(R.string.presentation_02_description), 15, 43, R.drawable.presentation_arrow_01));
        ListPresentation.add(new Element_Presentation(R.drawable.presentation_03, getString(R.string.presentation_03_titre), getString(R.string.presentation_03_description), 50, 50, R.drawable.presentation_arrow_02));
        ListPresentation.add(new Element_Presentation(R.drawable.presentation_03, getString(R.string.presentation_04_titre), getString(R.string.presentation_04_description), 50, 58, R.drawable.presentation_arrow_02));
        ListPresentation.add(new Element_Presentation(R.drawable.presentation_03, getString(R.string.presentation_05_titre), getString(R.string.presentation_05_description), 50, 66, R.drawable.presentation_arrow_02));
        ListPresentation.add(new Element_Presentation(R.drawable.presentation_01, getString(R.string.presentation_06_titre), getString(R.string.presentation_06_description), 60, 24, R.drawable.presentation_arrow_01));

        mAdapter = new PresentationAdapter(this, ListPresentation);

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Pages sit edge to edge with no gap.
        mPager.setPageMargin(0);

        CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.CirclePageIndicator);
        mIndicator.setViewPager(mPager);

        Button bClose = (Button) findViewById(R.id.Close);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Paramètres" only finishes, returning to the screen below; any other mode starts
                // the player first and then finishes, so this screen is not left behind it.
                if(sMode.equals("Paramètres"))
                {
                        finish();
                }
                else
                {
                        Intent intent = new Intent(mContext,Activity_04_Player.class);
                        mContext.startActivity(intent);
                        finish();
                };
            }
        });
    }

    /*------------------------------------------
    * PREFERENCES
    *-----------------------------------------*/

    public void setPreferences(String item, String value)
    {
        // Same private "AppPreferences" file that Activity_02_Permissions reads, so a long stored
        // here under "EXECUTIONS" is the value it checks; each helper fetches the preferences
        // again, and commit writes synchronously.
        this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = this.preferences.edit();

        editor.putString(item, value);
        editor.commit();
    }

    public String getPreferences(String Tag, String sDefaut)
    {
        this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        return this.preferences.getString(Tag, sDefaut);
    }

    public void setPreferencesLong(String item, Long value)
    {
        this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = this.preferences.edit();

        editor.putLong(item, value);
        editor.commit();
    }

    public Long getPreferencesLong(String Tag,Long lDefaut)
    {
        this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        return this.preferences.getLong(Tag, lDefaut);
    }

    public void setIntPreferences(String item, int value)
    {
        this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = this.preferences.edit();

        editor.putInt(item, value);
        editor.commit();
    }

    /**
     * Returns iDefaut when the key is missing.
     */
    public int getIntPreferences(String Tag,int iDefaut)
    {
        this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        return this.preferences.getInt(Tag, iDefaut);
    }

    /*------------------------------------------
    * ON RESUME
    *-----------------------------------------*/

    @Override
    protected void onResume()
    {
        // Swaps the default transition for a fade whenever the screen comes to the front.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        super.onResume();
    }

    /*------------------------------------------
    * BOUTON RETOUR
    *-----------------------------------------*/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes only in "Paramètres" mode. In first-run mode it is swallowed, so
                // Close is the only way forward. It returns false either way, and every other key,
                // such as volume, goes on to the default handling.
                if(sMode.equals("Paramètres"))
                {
                    finish();
                }
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*------------------------------------------
    * ADAPTER
    *-----------------------------------------*/

    public class PresentationAdapter extends PagerAdapter
    {
        /**
         * Inflater obtained from the context passed at construction and used for every page.
         */
        LayoutInflater Inflater = null;
        List<Element_Presentation> list;
        /**
         * Each instantiateItem call overwrites these, so they hold the views of the most recently
         * built page, not necessarily the one on screen.
         */
        private TextView tPrezTitre;
        private TextView tPrezDescription;

        public PresentationAdapter (Context context, List<Element_Presentation> list) {
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.list = list;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            // Inflated with attachToRoot false and added to container at the end, so the page is
            // attached exactly once.
            LinearLayout LLLayout = (LinearLayout)Inflater.inflate(R.layout.viewpager_presentation, container, false);

            final RelativeLayout ShowView = (RelativeLayout) LLLayout.findViewById(R.id.ShowView);
            // Each page keeps its own image for its layout callback.
            final ImageView iImage = (ImageView)LLLayout.findViewById(R.id.prez_image);
            tPrezTitre = (TextView)LLLayout.findViewById(R.id.prez_titre);
            tPrezDescription=(TextView)LLLayout.findViewById(R.id.prez_description);

            iImage.setImageResource(list.get(position).getImage());
            tPrezTitre.setText(list.get(position).getTitle());
            tPrezDescription.setText(list.get(position).getDescription());

            // The image height is still zero before layout, so the arrow is sized and placed in a
            // global layout callback that runs once.
            iImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                int height = iImage.getHeight();
                // Width follows a 340:600 ratio to the height, e.g. a height of 1200 gives
                // 1200*340/600=680.
                int width=height*340/600;

                Log.d(TAG, "width : " + width);
                Log.d(TAG, "height : " + height);

                ImageView iFleche = new ImageView(mContext);
                BitmapFactory.Options iIoBitmap = new BitmapFactory.Options();
                // Decodes the page's arrow drawable with default options; CENTER_INSIDE then fits
                // it into the arrow box.
                Bitmap bFleche   = BitmapFactory.decodeResource(mContext.getResources(), list.get(position).getArrow(), iIoBitmap);
                // The same fixed id is passed as the ALIGN_PARENT_TOP value below, where any
                // non-zero value turns the rule on.
                iFleche.setId(20150115);
                iFleche.setAdjustViewBounds(true);
                iFleche.setImageBitmap(bFleche);
                iFleche.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                ViewGroup.LayoutParams iParams = ShowView.getLayoutParams();
                // Gives ShowView the computed width, the same width the arrow size and left margin
                // are taken from.
                iParams.width=width;

                // The arrow box is 30% of that width at a 250:200 aspect, e.g. 680 gives 204 wide
                // and 204*200/250=163 high after integer division.
                int iWidthFleche=(int)(width*0.3);
                int iHeightFleche=iWidthFleche* 200/250;

                int iWidthPourcent=list.get(position).getWidthPurcent();
                int iHeightPourcent=list.get(position).getHeightPurcent();

                // Left margin uses the width percent, and the top margin (iMarginTop) uses the
                // height percent. For example, 680*63/100=428 and 1200*31/100=372.
                int iMarginLeft=width*iWidthPourcent/100;
                int iMarginTop=height*iHeightPourcent/100;

                // Margins count from ShowView's top-left corner, because the arrow is aligned to
                // the parent top and has no other horizontal rule.
                RelativeLayout.LayoutParams iFlecheParams = new RelativeLayout.LayoutParams(iWidthFleche,iHeightFleche);
                iFlecheParams.setMargins(iMarginLeft, iMarginTop,0, 0);
                iFlecheParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,20150115);

                ShowView.addView(iFleche,iFlecheParams);

                // Removing the listener stops later layout passes from adding another arrow; below
                // API 16 only the older removeGlobalOnLayoutListener name exists.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    iImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    iImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

            // The page view itself serves as the key object that isViewFromObject compares
            // against.
            container.addView(LLLayout);
            return LLLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the page view, so it is removed directly.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v.equals(obj);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
            // existing ones.
            return POSITION_NONE;
        }
    }
}
