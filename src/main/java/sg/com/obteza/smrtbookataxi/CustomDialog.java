package sg.com.obteza.smrtbookataxi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog in the app's style with an optional title, message, content view and up to three
 * buttons. Its views are built in code: the title (android.R.id.title), the message
 * (android.R.id.message), the content view, then a row with the buttons that were set
 * (android.R.id.button2 negative, button3 neutral, button1 positive).
 *
 * A button only calls its listener with the dialog and its DialogInterface.BUTTON_* constant; it
 * does not dismiss the dialog, so a listener can keep it open (e.g. on a refused time). A button
 * set without a listener just dismisses.
 */
public class CustomDialog extends Dialog {

	protected CustomDialog(Context context) {
		super(context, R.style.Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		// Indexed by -which - 1: BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2), BUTTON_NEUTRAL (-3).
		private static final int[] BUTTON_IDS = {
				android.R.id.button1, android.R.id.button2, android.R.id.button3 };
		// Left to right in the button row.
		private static final int[] BUTTON_ORDER = {
				DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_POSITIVE };

		protected final Context context;
		private CharSequence title;
		private CharSequence message;
		private View contentView;
		private final CharSequence[] buttonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListeners =
				new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
		}

		protected Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonTexts[-which - 1] = text;
			buttonListeners[-which - 1] = listener;
			return this;
		}

		public CustomDialog create() {
			return build(new CustomDialog(context));
		}

		/**
		 * Lays out the views in the given dialog and wires its buttons.
		 */
		protected <D extends Dialog> D build(final D dialog) {
			Context ctx = dialog.getContext();
			int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);

			LinearLayout root = new LinearLayout(ctx);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad, pad, pad / 2);

			if (title != null) {
				TextView titleView = new TextView(ctx);
				titleView.setId(android.R.id.title);
				titleView.setText(title);
				titleView.setTextSize(20);
				titleView.setTypeface(Typeface.DEFAULT_BOLD);
				titleView.setPadding(0, 0, 0, pad / 2);
				root.addView(titleView);
			}

			if (message != null) {
				TextView messageView = new TextView(ctx);
				messageView.setId(android.R.id.message);
				messageView.setText(message);
				messageView.setTextSize(16);
				messageView.setPadding(0, 0, 0, pad / 2);
				if (message instanceof Spanned) {
					// Lets the links in a formatted message be tapped.
					messageView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				root.addView(messageView);
			}

			if (contentView != null) {
				root.addView(contentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			LinearLayout buttonRow = new LinearLayout(ctx);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			for (final int which : BUTTON_ORDER) {
				final int i = -which - 1;
				if (buttonTexts[i] == null) {
					continue;
				}
				Button button = new Button(ctx);
				button.setId(BUTTON_IDS[i]);
				button.setText(buttonTexts[i]);
				final DialogInterface.OnClickListener listener = buttonListeners[i];
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						}
					}
				});
				buttonRow.addView(button, new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			if (buttonRow.getChildCount() > 0) {
				root.addView(buttonRow, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			dialog.setContentView(root);
			return dialog;
		}
	}
}
