package norvolin.handydatalogger;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings in res/xml/preferences.xml, kept in the default shared preferences that
 * TableActivity reads.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
