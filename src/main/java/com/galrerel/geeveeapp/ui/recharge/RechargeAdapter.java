/*
 * Lists in-app products by their reference name. Each row view is reused together with a holder
 * kept in its tag, so a recycled row skips inflation and view lookup.
 */
package com.galrerel.geeveeapp.ui.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.model.InAppProduct;

public class RechargeAdapter extends ArrayAdapter<InAppProduct> 
{
	private LayoutInflater inflator;
	private Context mContext;


	public RechargeAdapter(final Context context) 
	{
		// The resource id 0 is never used for inflation, because getView is overridden and
		// inflates its own row layout.
		super(context, (int) 0);

		this.mContext = context;

		this.inflator = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so an id refers to a different product whenever the list
		// contents shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		MainListHolder mHolder;
		// A layout is inflated only when there is no recycled view. The holder caches the TextView
		// so findViewById runs once per new row rather than on every bind.
		if (convertView == null) 
		{
			mHolder = new MainListHolder();
			v = this.inflator.inflate(R.layout.layout_recharge_adapter, null);

			
				mHolder.text = (TextView) v.findViewById(R.id.recharge_text);
				
			

			v.setTag(mHolder);
		} 
		else 
		{
			mHolder = (MainListHolder) v.getTag();
		}
		
		// Every bind, whether the row is new or recycled, overwrites the text, so a reused row
		// never shows a previous product's name.
		mHolder.text.setText(getItem(position).getReference_name());


		return v;
	}
	
	

	class MainListHolder 
	{
		private TextView text;
	}


}
