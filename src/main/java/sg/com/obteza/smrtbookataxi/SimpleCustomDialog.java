package sg.com.obteza.smrtbookataxi;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A dialog in the app's style that shows only the given view (the progress dialog's spinner and
 * text); no title and no buttons.
 */
public class SimpleCustomDialog extends Dialog {

	protected SimpleCustomDialog(Context context) {
		super(context, R.style.Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private final Context context;
		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public SimpleCustomDialog create() {
			SimpleCustomDialog dialog = new SimpleCustomDialog(context);
			if (contentView != null) {
				dialog.setContentView(contentView);
			}
			return dialog;
		}
	}
}
