package net.torlelix.note;

import android.app.Activity;

/**
 * Shows one of the info documents (agreement, privacy, license) named by the "Title" extra.
 */
public class InfoWebActivity extends Activity {
}
