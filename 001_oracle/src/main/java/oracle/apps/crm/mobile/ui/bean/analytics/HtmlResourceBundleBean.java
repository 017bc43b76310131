/*
 * Looks up localized strings in the XLIFF resource bundle, which is loaded once into a static
 * field, and returns them as a key-to-text map; the report detail method asks for a fixed set of
 * five keys.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.util.HashMap;
import java.util.ResourceBundle;

import oracle.adfmf.util.XliffResourceBundle;

public class HtmlResourceBundleBean {
	public static final String RESOURCE_BUNDLE_PATH = "oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle";
	public static final ResourceBundle resourceBundle = XliffResourceBundle
			.getXliffResourceBundle(RESOURCE_BUNDLE_PATH);

	public HashMap<String, String> getTranslationsForReportDetail() {
		String[] translationsNeeded = new String[] { "Message", "EMail", "Social", "Cancel", "Calendar_Post" };
		return getTranslatedStrings(translationsNeeded);
	}

	/**
	 * Keys listed twice end up as one map entry, and a key missing from the bundle makes
	 * ResourceBundle.getString throw, so no map is returned at all.
	 */
	public HashMap<String, String> getTranslatedStrings(String[] translationsNeeded) {
		HashMap<String, String> translatedStrings = new HashMap<>();

		for (String translationKey : translationsNeeded) {
			translatedStrings.put(translationKey, resourceBundle.getString(translationKey));
		}

		return translatedStrings;
	}

}
