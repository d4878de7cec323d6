/*
 * Confirming opens the URI from the market_uri string resource; declining dismisses MainActivity's
 * noteDialog.
 */
package net.torlelix.note;

import android.content.Intent;
import android.net.Uri;

import net.torlelix.note.dialog.ConfirmClickListener;

class MainMarketDialogListener implements ConfirmClickListener {
	final MainActivity main;

	MainMarketDialogListener(MainActivity ma) {
		main = ma;
	}

	@Override
	public void onPositive() {
		Uri marketUri = Uri.parse(main.getString(R.string.market_uri));
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		// CLEAR_TASK only takes effect together with NEW_TASK; the target opens in a fresh task.
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		main.startActivity(marketIntent);
	}

	@Override
	public void onNegative() {
		main.noteDialog.dismiss();
	}
}
