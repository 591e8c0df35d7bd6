/*
 * Supplies a list of PaymentType entries to a spinner-style widget and labels each row with the
 * entry's type text. The closed view uses the platform's simple_spinner_item layout, while
 * drop-down rows use the layout resource passed to the constructor. Both of these reuse a recycled
 * view by casting it to a TextView. Item ids come from each entry's getId. getItem does not return
 * the entry; it returns a freshly inflated, labelled view.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PaymentTypeAdapter extends BaseAdapter
{	
	private Context context;
	/**
	 * The layout resource for drop-down rows and getItem. Its root must be a TextView, because
	 * both places cast the inflated view directly.
	 */
	private int textViewResourceId;
	
	/**
	 * The constructor stores the caller's list reference, so later changes to that list show up
	 * here through getCount and the getters.
	 */
	private ArrayList<PaymentType> types;
	
	public PaymentTypeAdapter(Context context, int resource, ArrayList<PaymentType> types)
	{		
		this.context = context;
		this.types = types;
		this.textViewResourceId = resource;
	}
	
	/**
	 * Inflates a new TextView on every call and sets it to the label at position, so callers get a
	 * view rather than a PaymentType.
	 */
	public Object getItem(int position)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(this.textViewResourceId, null);
		
	    TextView textView = (TextView) view;
		textView.setText(types.get(position).getType());
		
		return view;
	}
	
	public long getItemId(int position)
	{
		return types.get(position).getId();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Any recycled view must be a TextView, or this cast throws.
		TextView textView = (TextView) convertView;
		
		if(textView == null)
		{
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View view = inflater.inflate(android.R.layout.simple_spinner_item, null);
	    	textView = (TextView) view;
		}
		
		PaymentType type = types.get(position);
	    // A null entry leaves a recycled view showing the label it had before.
	    if(type != null)
	    {
	    	textView.setText(type.getType());
	    }

		return textView;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		TextView textView = (TextView) convertView;
		
		if(textView == null)
		{
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View view = inflater.inflate(textViewResourceId, null);
	    	textView = (TextView) view;
		}
		
		PaymentType type = types.get(position);
	    if(type != null)
	    {
	    	textView.setText(type.getType());
	    }
	    
		return textView;
	}
	
	public int getCount()
	{
		return this.types.size();
	}
}
