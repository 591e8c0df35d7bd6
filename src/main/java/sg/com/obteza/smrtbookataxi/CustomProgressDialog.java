/*
 * Builds a progress dialog with an indeterminate spinner and the message to its right, centred in
 * a horizontal row inside a SimpleCustomDialog. create returns it without showing it, as managed
 * onCreateDialog code needs; show builds it and shows it at once.
 */
package sg.com.obteza.smrtbookataxi;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomProgressDialog
{
	public static Dialog show(Context context, CharSequence message)
	{
        Dialog dialog = create(context, message);
        dialog.show();
			
		return dialog;
	}
	
	public static Dialog create(Context context, CharSequence message)
	{
		SimpleCustomDialog.Builder builder = new SimpleCustomDialog.Builder(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new ProgressBar(context));
		
		TextView textView = new TextView(context);
		textView.setText(message);
		// A 20-pixel left padding separates the text from the spinner.
		textView.setPadding(20, 0, 0, 0);
		layout.addView(textView);
		
		builder.setContentView(layout);

		return builder.create();
	}
}
