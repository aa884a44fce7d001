/*
 * Holds the app at a permissions step before moving on to the presentation or player screen.
 * onCreate builds a list of six permissions, two of them marked mandatory, and sets up the Next
 * button. onResume collects the permissions not yet granted into permissionArray and calls toMenu
 * once its check passes. The button either asks for the missing permissions or, after a denial
 * that can no longer be asked again, opens the app's system settings page. The outcome of the last
 * request is kept in the "Status" preference ("DENIED", "REJECTED" or empty), which the button and
 * onResume read, with a missing value mostly read as "DENIED".
 */
package mlu.smarteez.myradio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import classes.Element_Permission;

import java.util.ArrayList;
import java.util.List;

public class Activity_02_Permissions extends Activity {

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
	 * carry any other code.
	 */
	private final static int REQUEST_CODE_PERMISSION = 2;
	/**
	 * Permissions still not granted, rebuilt on each onResume; permissionArray is its array copy
	 * handed to requestPermissions.
	 */
	private ArrayList<String> permission;
	private String[] permissionArray;
	/**
	 * Set by onResume; when true, the screen moves on through toMenu.
	 */
	private boolean bPermissionsGood;
	/**
	 * True when at least one entry of ListPermissions is mandatory; it chooses which rules the
	 * button and onResume follow.
	 */
	private boolean bPermissionsRequired;
	private Context mContext;
	private Activity mActivity;
	private TextView tvNext;
	private List<Element_Permission> ListPermissions;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_02_permissions);
		bPermissionsRequired=false;

		this.mContext = this;
		this.mActivity=this;

		/*------------------------------------------
		* COULEURS DE LA BARRE DU SYSTEME
		*-----------------------------------------*/

		int iColor = 0;
		// ContextCompat.getColor covers API 23 and up and Resources.getColor covers 21 and 22;
		// below 21 the color stays 0 and is never applied.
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

		DisplayMetrics iMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(iMetrics);

		/*------------------------------------------
		* LOGO BIG
		*-----------------------------------------*/

		int width = iMetrics.widthPixels;
		int height = iMetrics.heightPixels;
		// The logo gets 80% of the screen's shorter side, e.g. 1080x1920 gives 1080*0.8=864 px, so
		// it fits in either orientation.
		int iWidth = (width <= height) ? width : height;

		ImageView iLogo= (ImageView)findViewById(R.id.biglogo);
		ViewGroup.LayoutParams iLogoParams = iLogo.getLayoutParams();
		iLogoParams.width=(int)(iWidth * 0.8);

		tvNext = (TextView)findViewById(R.id.bt_next);

		/*------------------------------------------
		* PERMISSIONS
		*-----------------------------------------*/

		ListPermissions = new ArrayList<Element_Permission>();
		ListPermissions.clear();
		// The second argument is the mandatory flag; only the two external storage entries pass
		// true.
		ListPermissions.add(new Element_Permission("android.permission.INTERNET",false));
		ListPermissions.add(new Element_Permission("android.permission.ACCESS_NETWORK_STATE",false));
		ListPermissions.add(new Element_Permission("android.permission.WAKE_LOCK",false));
		ListPermissions.add(new Element_Permission("android.permission.READ_PHONE_STATE",false));
		ListPermissions.add(new Element_Permission("android.permission.WRITE_EXTERNAL_STORAGE",true));
		ListPermissions.add(new Element_Permission("android.permission.READ_EXTERNAL_STORAGE",true));

		// Stops at the first mandatory entry; with the list above that is WRITE_EXTERNAL_STORAGE
		// at index 4, so bPermissionsRequired ends up true.
		for (int i = 0; i < ListPermissions.size(); i++) {
			boolean bMandatory=ListPermissions.get(i).isbObligatoire();
			if (bMandatory==true) {
				bPermissionsRequired = true;
				break;
			}
		}

		// With nothing mandatory, a stored or missing "DENIED" is reset to empty, so onResume does
		// not move on over an old refusal and the button asks again.
		if (!bPermissionsRequired && getPreferences("Status","DENIED").equals("DENIED")){
			setPreferences("Status","");
		}

		setNextButtons();
	}

	/**
	 * Sets the button label and click action from bPermissionsRequired and "Status"; it runs again
	 * after each request result so the label follows the latest answer.
	 */
	private void setNextButtons()
	{
		String sShared;

		if(!bPermissionsRequired)
		{
			sShared = getPreferences("Status","DENIED");

			tvNext.setText(mContext.getResources().getString(R.string.permission_suivant));
		}
		else { // "OUI"

			sShared = getPreferences("Status","DENIED");

			// Only "REJECTED" switches the label to the settings text; "DENIED", empty or missing
			// keeps the next label.
			if(sShared.equals("REJECTED")) tvNext.setText(mContext.getResources().getString(R.string.permission_parametres));
			else tvNext.setText(mContext.getResources().getString(R.string.permission_suivant));
		}

		tvNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bPermissionsRequired)
				{
					// A missing status reads as "DENIED", so the first tap asks for permissions;
					// an empty status makes the tap do nothing.
					if(getPreferences("Status","DENIED").equals("DENIED"))
					{
						ActivityCompat.requestPermissions(mActivity, permissionArray, REQUEST_CODE_PERMISSION);
					}
					else if(getPreferences("Status","DENIED").equals("REJECTED"))
					{
						// After a refusal that cannot be asked again, the system dialog no longer
						// appears, so the app details settings page is opened for the user to
						// grant it there.
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
						intent.setData(uri);
						mContext.startActivity(intent);
					}
				}
				else
				{
					// Without mandatory permissions, a request is made for any status except
					// "REJECTED".
					if(!getPreferences("Status","DENIED").equals("REJECTED"))
					{
						ActivityCompat.requestPermissions(mActivity, permissionArray, REQUEST_CODE_PERMISSION);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		permission = new ArrayList<String>();

		// Each permission is checked on its own and a granted one is left out, so a device that
		// has granted all of them yields an empty array.
		if (ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) permission.add("android.permission.INTERNET");
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) permission.add("android.permission.ACCESS_NETWORK_STATE");
		if (ContextCompat.checkSelfPermission(this, "android.permission.WAKE_LOCK") != PackageManager.PERMISSION_GRANTED) permission.add("android.permission.WAKE_LOCK");
		if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) permission.add("android.permission.READ_PHONE_STATE");

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) permission.add("android.permission.WRITE_EXTERNAL_STORAGE");
		if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) permission.add("android.permission.READ_EXTERNAL_STORAGE");

		permissionArray = new String[permission.size()];
		permission.toArray(permissionArray);

		// With mandatory permissions, the screen moves on only once every listed permission is
		// granted, e.g. after the user grants them in settings and comes back.
		if(bPermissionsRequired)
		{
			if (permission.size() > 0) {
				this.bPermissionsGood = false;
			} else {
				this.bPermissionsGood = true;
			}
		}
		else
		{
			// Without mandatory permissions, any stored answer, even a refusal, lets the screen
			// move on; the "" default means a missing key does not.
			if(getPreferences("Status","").equals("DENIED") || getPreferences("Status","").equals("REJECTED"))
			{
				this.bPermissionsGood = true;
			}
		}

		if (bPermissionsGood) {
			toMenu();
		}
	}

	/**
	 * Records the finished step under "checkSelfPermission", starts the next screen and finishes
	 * this one, so Back from there does not return here.
	 */
	private void toMenu() {
		setPreferences("checkSelfPermission","YES");

		// Presentation on the first run, player afterwards
		if (getPreferencesLong("EXECUTIONS", 0L) == 0L)
		{
			Intent intent = new Intent(mContext,Activity_03_Presentation.class);
			mContext.startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(mContext,Activity_04_Player.class);
			mContext.startActivity(intent);
		}
		finish();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each returned permission is matched by name against ListPermissions; only denials change
		// "Status", and when several are denied the last one in the array sets the value.
		if (requestCode == REQUEST_CODE_PERMISSION) {
			for (int iPermission = 0; iPermission < permissions.length; iPermission++)
			{
				String permission = permissions[iPermission];
				for (int iPermissionItem=0;iPermissionItem<ListPermissions.size(); iPermissionItem++)
				{
					if(ListPermissions.get(iPermissionItem).getsPermission().equals(permission))
					{
						if (grantResults[iPermission] == PackageManager.PERMISSION_DENIED)
						{
							// A rationale is still offered after an ordinary denial, so "DENIED"
							// lets the button ask again; false after a denial means the user chose
							// not to be asked again, stored as "REJECTED".
							if(mActivity.shouldShowRequestPermissionRationale(permission))
							{
								setPreferences("Status","DENIED");
							}
							else
							{
								setPreferences("Status","REJECTED");
							}
						}
					}
				}
			}
			// Refreshes the label so that a "REJECTED" result shows the settings text.
			setNextButtons();
		}
	}

	public void setPreferences(String item, String value)
	{
		// Reads and writes the private "AppPreferences" file, the same one
		// Activity_03_Presentation uses; commit writes synchronously before returning.
		this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = this.preferences.edit();

		editor.putString(item, value);
		editor.commit();
	}

	public String getPreferences(String Tag,String sDefaut)
	{
		this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		return this.preferences.getString(Tag, sDefaut);
	}

	public Long getPreferencesLong(String Tag,Long lDefaut)
	{
		this.preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		// The Long default is unboxed for getLong.
		return this.preferences.getLong(Tag, lDefaut);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without reaching the default handling, so Back never closes this
		// screen. All other keys, such as volume, go on to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
