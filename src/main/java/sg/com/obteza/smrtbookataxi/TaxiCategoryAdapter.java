/*
 * Supplies TaxiCategory entries to a spinner-style widget and labels each row with getCategory.
 * The closed view inflates the platform's simple_spinner_item, and drop-down rows inflate the
 * layout resource given to the constructor. Both reuse a recycled view by casting it to a
 * TextView. getItem returns the category itself, and getItemId returns its getId.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TaxiCategoryAdapter extends BaseAdapter
{	
	private Context context;
	/**
	 * Must inflate to a root TextView, because getDropDownView casts it directly.
	 */
	private int textViewResourceId;

	/**
	 * The caller's list is stored by reference, so the adapter reflects later changes to it.
	 */
	private ArrayList<TaxiCategory> categories;
	
	public TaxiCategoryAdapter(Context context, int textViewResourceId, ArrayList<TaxiCategory> categories)
	{
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.categories = categories;
	}
	
	public Object getItem(int position)
	{
		return categories.get(position);
	}
	
	public long getItemId(int position)
	{
		return categories.get(position).getId();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView textView = (TextView) convertView;
		
		if(textView == null)
		{
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View view = inflater.inflate(android.R.layout.simple_spinner_item, null);
	    	textView = (TextView) view;
		}
		
		TaxiCategory category = categories.get(position);
	    // A null category leaves a recycled view showing its earlier label.
	    if(category != null)
	    {
	    	textView.setText(category.getCategory());
	    }

		return textView;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		TextView textView = (TextView) convertView;
		
		if(textView == null)
		{
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View view = inflater.inflate(this.textViewResourceId, null);
	    	textView = (TextView) view;
		}
		
		TaxiCategory category = categories.get(position);
	    if(category != null)
	    {
	    	textView.setText(category.getCategory());
	    }
	    
		return textView;
	}
	
	public int getCount()
	{
		return this.categories.size();
	}
}
