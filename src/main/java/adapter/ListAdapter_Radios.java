/*
 * Renders radio stations as expandable rows: each shows a logo, a title and a country, and an
 * expanded row adds delete, modify, share and favourite actions. Expansion state lives on each
 * Element_Radios_LV through getFull and setFull; the expand button flips it and calls
 * notifyDataSetChanged so getView redraws the row. The favourite and delete actions write through
 * a BDD_Elements instance that is opened and closed around each change, then mirror the change on
 * the in-memory element or list. Logos come from an ImageLoader built with the given folder, and
 * the constructor's list size, lowered on each delete, marks the last row for the footer.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bdd.BDD_Elements;

import classes.Element_Radios_LV;

import java.util.List;

import loader.ImageLoader;

import mlu.smarteez.myradio.Activity_04_Player;
import mlu.smarteez.myradio.Activity_05_RadioPerso;
import mlu.smarteez.myradio.R;
import mlu.smarteez.myradio.myApplication;

import tools.RoundedImageView;

@SuppressWarnings("deprecation")
public class ListAdapter_Radios extends ArrayAdapter<Element_Radios_LV>
{
	/**
	 * Database helper shared by every row's listeners; each listener opens it writable and closes
	 * it after its change.
	 */
	private BDD_Elements elementBdd;

	public List<Element_Radios_LV> lRadios;
	private Context mContext;

	/**
	 * Rows held when the adapter was built, minus deletions made through this adapter; compared
	 * with position to show the footer on the last row.
	 */
	private int iCount;
	public ImageLoader imageLoader;

	public ListAdapter_Radios(Context context, Application application, int textViewResourceId,List<Element_Radios_LV> lRadios, String sFolder)
	{
		super(context, textViewResourceId, lRadios);

		this.lRadios = lRadios;
		mContext = context;

		elementBdd = new BDD_Elements(context);

		iCount = lRadios.size();
		
		imageLoader = new ImageLoader(context, 3000, sFolder);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		String sPays, sURL, sImage, sFavoris;
		boolean bFull;

		// Assign the view we are converting to a local variable
		View v = convertView;

		// First check to see if the view is null. if so, we have to inflate it
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.listeview_radios, parent,false);
		}

		// Values used inside the click listeners are final so the anonymous classes can capture
		// them; they hold this position's data as of the moment the row was bound.
		final Element_Radios_LV radio = getItem(position);
		final String id = radio.getId();
		final String nom = radio.getTitre();
		sImage = radio.getImage();
		sFavoris = radio.getFavoris();
		sPays = radio.getPays();
		sURL = radio.getUrl();
		bFull = radio.getFull();

		RoundedImageView imgRadio = (RoundedImageView) v.findViewById(R.id.img);
		TextView tvTitre = (TextView) v.findViewById(R.id.titre);
		TextView tvInfos = (TextView) v.findViewById(R.id.infos);		
		FrameLayout layAction = (FrameLayout) v.findViewById(R.id.action_layout);
		final ImageView imgExpand = (ImageView) v.findViewById(R.id.expand);
		final ImageView imgFavoris = (ImageView) v.findViewById(R.id.favoris);
		final View vFooter = v.findViewById(R.id.footer);

		final LinearLayout layDelete = (LinearLayout) v.findViewById(R.id.delete_layout);
		final LinearLayout layModify = (LinearLayout) v.findViewById(R.id.modify_layout);
		final LinearLayout layShare = (LinearLayout) v.findViewById(R.id.share_layout);
		final LinearLayout layFavoris = (LinearLayout) v.findViewById(R.id.favoris_layout);

		// Ids starting with "Perso" always get the radio_perso drawable and load no logo. Elsewhere an
		// empty image name clears the view. Either way the loader drops the recycled view's old logo.
		if (id.startsWith("Perso"))
		{
			imageLoader.DisplayImage("", imgRadio);
			imgRadio.setImageResource(R.drawable.radio_perso);
		}
		else
		{
			imageLoader.DisplayImage(sImage, imgRadio);
		}
		
		tvTitre.setText(nom);
		tvInfos.setText(sPays);

		// The listener flips the element's full flag using bFull as read when the row was bound.
		// Activity_04_Player.InitListView is called first, then notifyDataSetChanged rebinds rows
		// so the action area opens or closes.
		imgExpand.setOnClickListener(new View.OnClickListener(){
		
	        @Override
	        public void onClick(View v){
	        	Activity_04_Player.InitListView();
	        	
	            if (bFull)
	            {
		        	radio.setFull(false);
	            }
	            else
	            {
		        	radio.setFull(true);
	            }
	            
                notifyDataSetChanged();
	        }
		});
		
		// Expanded rows get an upward arrow and a visible action strip. Every listener is attached
		// again on each bind, replacing whatever a recycled view held for an earlier row.
		if (bFull)
		{
        	imgExpand.setImageResource(R.drawable.expand_top);
        	
        	layAction.setVisibility(View.VISIBLE);
        	
        	// Delete and modify apply only to user-added stations, recognised by the "Perso" key
        	// prefix. Other rows hide both so a recycled view does not keep them.
        	if (id.startsWith("Perso"))
        	{
            	layDelete.setVisibility(View.VISIBLE);
            	layDelete.setOnClickListener(new View.OnClickListener() 
            	{
                	public void onClick(View v) 
                	{
                		myApplication.getInstance().trackEvent("Long_Clic", "Supprimer", "Supprimer");

                		// On bâtit le message
                    	AlertDialog.Builder alertadd = new AlertDialog.Builder(mContext);
                    	alertadd.setIcon(android.R.drawable.ic_dialog_alert);
                    	alertadd.setTitle(nom);
                    	// setCancelable(false) means back or an outside touch will not dismiss the
                    	// dialog; the user must pick yes or no.
                    	alertadd.setMessage(mContext.getString(R.string.options_remove_radio)+" ?").setCancelable(false).setPositiveButton(mContext.getString(R.string.button_yes), new DialogInterface.OnClickListener() 
                    	{
                    		public void onClick(DialogInterface dialog, int whichButton) 
                    		{
                                // Yes removes the database rows whose key starts with this id,
                                // drops the element from the adapter, and lowers iCount so the
                                // footer moves to the new last row.
                                elementBdd.openWritableDatabase();
                                elementBdd.removeEnregistrement(id);
                                elementBdd.close();
                                
                                ListAdapter_Radios.this.remove(radio);

                                iCount--;
                                
                                notifyDataSetChanged();
                    		}
                    	}).setNegativeButton(mContext.getString(R.string.button_no), new DialogInterface.OnClickListener() 
                    	{
                    		public void onClick(DialogInterface dialog, int id) 
                    		{
                    			dialog.cancel();
                    		}
                    	});

                    	AlertDialog alertDialog = alertadd.create();

                    	// The dialog is shown only while the hosting activity is not finishing.
                    	// mContext is cast to Activity here, so the adapter must be built with an
                    	// Activity context.
                    	if(!((Activity)mContext).isFinishing())
                		{
                			alertDialog.show();
                		}
                	}
            	});

            	layModify.setVisibility(View.VISIBLE);
            	layModify.setOnClickListener(new View.OnClickListener() 
            	{
                	public void onClick(View v) 
                	{
                		myApplication.getInstance().trackEvent("Long_Clic", "Modifier", "Modifier");

                		// Opens the edit screen in "MAJ" mode with the station's key, name, URL
                		// and country as extras; both message flags are passed as false.
                		Bundle mBundle = new Bundle();
                		mBundle.putBoolean("bMessage1", false);
                		mBundle.putBoolean("bMessage2", false);
                		mBundle.putString("sClef", id);
                   		mBundle.putString("sNom", nom);
                		mBundle.putString("sURL", sURL);
                		mBundle.putString("sPays", sPays);
                    	mBundle.putString("sMode","MAJ");
                    
                    	Intent mIntent = new Intent(mContext, Activity_05_RadioPerso.class);
                    	mIntent.putExtras(mBundle);

                    	mContext.startActivity(mIntent);
                	}
				});
        	}
        	else
        	{
            	layDelete.setVisibility(View.GONE);
            	layModify.setVisibility(View.GONE);
        	}

        	layShare.setVisibility(View.VISIBLE);
        	layShare.setOnClickListener(new View.OnClickListener() 
        	{
            	public void onClick(View v) 
            	{
            		myApplication.getInstance().trackEvent("Long_Clic", "Partage", "Partage");

            		// Share text is the station name between two string resources. User-added
            		// stations also get their stream URL appended after a blank line.
            		String sShareMessage = mContext.getString(R.string.options_share_message_01) + " " + nom + " " + mContext.getString(R.string.options_share_message_02);

					if (id.startsWith("Perso"))
					{
						sShareMessage += "\n\n" + mContext.getString(R.string.options_share_message_04) + " " + sURL;
					}

		            Intent sendIntent = new Intent();
		            sendIntent.setAction(Intent.ACTION_SEND);
		            sendIntent.setType("text/plain");
		            sendIntent.putExtra(Intent.EXTRA_TEXT, sShareMessage);
		            sendIntent.putExtra(Intent.EXTRA_SUBJECT, nom+"\n");

		            mContext.startActivity(Intent.createChooser(sendIntent, mContext.getString(R.string.options_title_share)));
            	}
			});

        	layFavoris.setVisibility(View.VISIBLE);
        	// The star shows on only when the element's cached value is "Oui"; any other value
        	// shows it off.
        	if (sFavoris.equals("Oui"))
        	{
            	imgFavoris.setImageResource(R.drawable.player_favoris_on);
        	}
        	else
        	{
            	imgFavoris.setImageResource(R.drawable.player_favoris_off);
        	}
        		
        	layFavoris.setOnClickListener(new View.OnClickListener()
        	{
			   	public void onClick(View v) 
			   	{
			   		// The toggle reads the favourite flag from the database rather than from the
			   		// element, writes the opposite value and copies it onto the element so later
			   		// binds agree. isFavoris returns "Non" when no row matches the key, which
			   		// leads to the "Oui" branch.
			   		elementBdd.openWritableDatabase();
			        	
			        if (elementBdd.isFavoris(id).equals("Oui"))
			        {
			        	imgFavoris.setImageResource(R.drawable.player_favoris_off);
			        	elementBdd.setFavoris(id, "Non");
			        	radio.setFavoris("Non");
		            }
			        else
			        {
			        	imgFavoris.setImageResource(R.drawable.player_favoris_on);
			           	elementBdd.setFavoris(id, "Oui");
			        	radio.setFavoris("Oui");
			        }
		            
			        myApplication.getInstance().trackEvent("Long_Clic", "Favoris", "Favoris");
		            
			        elementBdd.close();
		                
			        notifyDataSetChanged();	// On rafraichit la liste		 
			    }
			});		    
		 }
		 else
		 {
	        	// Collapsed rows hide the strip and every action so a recycled view does not show
	        	// another row's actions.
	        	layAction.setVisibility(View.GONE);
	        	imgExpand.setImageResource(R.drawable.expand_bottom);
	        		
	        	layDelete.setVisibility(View.GONE);
	        	layModify.setVisibility(View.GONE);
	        	layShare.setVisibility(View.GONE);
	        	layFavoris.setVisibility(View.GONE);
		}

		// The footer shows only under the last row; with iCount 5, only position 4 gets it.
		if (position == iCount-1)
		{
        	vFooter.setVisibility(View.VISIBLE);
		}
		else
		{
        	vFooter.setVisibility(View.GONE);
		}
	
		return v;
	}
	
	/**
	 * True only when an active network exists and reports connected; a null active network gives
	 * false.
	 */
	public boolean isNetworkAvailable() 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
