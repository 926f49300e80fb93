package us.belsatia.fake.call;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows a downloaded promo image; a tap opens the promoted package's market page and closes the
 * dialog.
 */
public class AdDialog extends Dialog {

	public AdDialog(final Context context, final String packageName, Bitmap image) {
		super(context);
		// Must run before setContentView below, because Android rejects window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(image);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening a market link throws when no app can handle it; the dialog closes
				// either way.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					context.startActivity(intent);
				} catch (Exception e) {
				}
				dismiss();
			}
		});
		setContentView(imageView);
	}
}
