/*
 * Renders each Element_Params row of a settings-style list from the listeview_params layout,
 * switching between a section-title look and an entry look based on the element's mode string.
 * getView reuses the recycled row when one is given, reads mode and notification from the item,
 * and sets the visibility of the title, the two separators, the name, the description and the
 * checkbox. The item count captured at construction decides which row is last, so separators stop
 * at the end of the list and between groups.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import classes.Element_Params;

import java.util.List;

import mlu.smarteez.myradio.R;

@SuppressWarnings("deprecation")
public class ListAdapter_Params extends ArrayAdapter<Element_Params>
{
	/**
	 * Number of elements when the adapter was built; used only to detect the last row in getView.
	 */
	private int iCount;
	private Context context;
	
	public ListAdapter_Params(Context context, int textViewResourceId,List<Element_Params> lParams)
	{
		super(context, textViewResourceId, lParams);

		this.context = context;
		iCount = lParams.size();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		String sMode, sNotification;

		// Assign the view we are converting to a local variable
		View v = convertView;

		// First check to see if the view is null. if so, we have to inflate it
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.listeview_params, parent,false);
		}
		
		Element_Params element = getItem(position);
		sMode = element.getMode();
		sNotification = element.getNotification();
		
		TextView tvTitre = (TextView) v.findViewById(R.id.titre);
		FrameLayout inter01 = (FrameLayout) v.findViewById(R.id.inter01);
		FrameLayout inter02 = (FrameLayout) v.findViewById(R.id.inter02);
		TextView tvName = (TextView) v.findViewById(R.id.text);
		TextView tvDescription = (TextView) v.findViewById(R.id.description);
		CheckBox ckBox = (CheckBox) v.findViewById(R.id.CheckBox);

		// Mode "Titre" marks a group header: only the title text and the inter01 divider show. A
		// recycled entry row must have its name, description, separator and checkbox hidden here.
		if (sMode.equals("Titre"))
		{
			tvTitre.setVisibility(View.VISIBLE);
			inter01.setVisibility(View.VISIBLE);
			tvName.setVisibility(View.GONE);
			tvDescription.setVisibility(View.GONE);
			inter02.setVisibility(View.GONE);
			ckBox.setVisibility(View.GONE);
			tvTitre.setText(element.getName());
		}
		else
		{
			tvTitre.setVisibility(View.GONE);
			inter01.setVisibility(View.GONE);
			tvName.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
			
			// The inter02 separator shows only when the next row has the same mode, so a run of
			// entries gets dividers between them but none before the next header. Example: modes
			// [Titre, A, A, Titre] give a separator under row 1 only. The last row is checked
			// first because getItem(position+1) would be past the end.
			if (position == iCount-1)
			{
				inter02.setVisibility(View.GONE);
			}
			else
			{
				if (getItem(position+1).getMode().equals(sMode))
				{
					inter02.setVisibility(View.VISIBLE);
				}
				else
				{
					inter02.setVisibility(View.GONE);
				}
			}
			
			// Notification "GONE" hides the checkbox. Any other value shows it, checked only for
			// "ON". Both states are set explicitly because the row may be recycled.
			if (sNotification.equals("GONE"))
			{
				ckBox.setVisibility(View.GONE);
			}
			else
			{
				ckBox.setVisibility(View.VISIBLE);
				
				if (sNotification.equals("ON"))
				{
					ckBox.setChecked(true);
				}
				else
				{
					ckBox.setChecked(false);
				}
			}
			
			tvName.setText(element.getName());
			tvDescription.setText(element.getDescription());
		}

		return v;
	}
}
