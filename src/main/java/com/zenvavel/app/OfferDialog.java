/*
 * Shows a cancellable offer popup from the dialog_offer layout. It holds an HTML-rendered message
 * and an image loaded by Glide, each hidden when its input is empty, and both the close and OK
 * buttons just dismiss it.
 */
package com.zenvavel.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class OfferDialog {

	public static void show(Context context, String title, String message, String imageUrl) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_offer);
		// A transparent window background lets the layout's own shape show without the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);

		ImageView offerImage = dialog.findViewById(R.id.offerImage);
		ImageView closeButton = dialog.findViewById(R.id.closeButton);
		TextView offerMessage = dialog.findViewById(R.id.offerMessage);
		Button okButton = dialog.findViewById(R.id.okButton);

		if (message != null && !message.isEmpty()) {
			offerMessage.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
			offerMessage.setVisibility(View.VISIBLE);
		} else {
			offerMessage.setVisibility(View.GONE);
		}

		// The literal text "null" counts as no image as well.
		if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
			offerImage.setVisibility(View.VISIBLE);
			Glide.with(context)
					.load(imageUrl)
					.placeholder(R.drawable.placeholder_offer)
					.error(R.drawable.placeholder_offer)
					.into(offerImage);
		} else {
			offerImage.setVisibility(View.GONE);
		}

		closeButton.setOnClickListener(v -> dismissOnClose(dialog, v));
		okButton.setOnClickListener(v -> dismissOnOk(dialog, v));

		dialog.show();
	}

	private static void dismissOnClose(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private static void dismissOnOk(Dialog dialog, View v) {
		dialog.dismiss();
	}
}
