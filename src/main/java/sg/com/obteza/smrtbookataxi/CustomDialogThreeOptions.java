/*
 * Gives the app's dialog a third button by reusing CustomDialog.Builder's slot arrays and layout
 * code. It adds no views or click handling of its own.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A CustomDialog with a third, neutral button (android.R.id.button3) between the negative and
 * positive ones. Its Builder only narrows the return types so that chains can end in
 * setNeutralButton.
 */
public class CustomDialogThreeOptions extends CustomDialog {

	protected CustomDialogThreeOptions(Context context) {
		super(context);
	}

	public static class Builder extends CustomDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setTitle(CharSequence title) {
			super.setTitle(title);
			return this;
		}

		@Override
		public Builder setMessage(CharSequence message) {
			super.setMessage(message);
			return this;
		}

		@Override
		public Builder setContentView(View view) {
			super.setContentView(view);
			return this;
		}

		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(text, listener);
			return this;
		}

		@Override
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setNegativeButton(text, listener);
			return this;
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			// BUTTON_NEUTRAL is -3, so setButton stores the text and listener in slot 2, which
			// build maps to android.R.id.button3.
			setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
			return this;
		}

		@Override
		public CustomDialogThreeOptions create() {
			// build is generic in the dialog type, so it hands back this subclass without a cast.
			return build(new CustomDialogThreeOptions(context));
		}
	}
}
