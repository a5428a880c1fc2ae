/*
 * Decides whether a site's notification settings are complete and pushes one asset's notification
 * to the configured service. isConfigure requires the enabled flag, a host, a URL and a non-empty
 * key list, all read from the same PortletPreferences. createNotification builds a JSON body with
 * the asset's title in the site's default locale and the URL of its page, and posts it once per
 * key. It then tries to record the outcome through NotificationLocalServiceUtil, so a failed push
 * is stored with ERROR.
 */
package as.asac.asset.notifications.web.util;

import as.asac.asset.notifications.service.NotificationLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.portlet.PortletPreferences;

/**
 * Checks a site's notification settings and sends the push notification of an asset.
 */
public class NotificationUtil {

	/**
	 * These are the values written to the status column of each record.
	 */
	public static final int ERROR = 0;

	public static final int SUCCESS = 1;

	/**
	 * Sends the notification of the asset to notificationsURL once per key and records it, with
	 * SUCCESS only when every key's request was answered 2xx.
	 */
	public static void createNotification(
		PortletPreferences portletPreferences, AssetEntry assetEntry,
		ServiceContext serviceContext) {

		int status = SUCCESS;

		try {
			String notificationsHost = portletPreferences.getValue("notificationsHost", "");

			String protocol = notificationsHost.startsWith("http://") ? "HTTP" : "HTTPS";

			Layout layout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(
				assetEntry.getLayoutUuid(), assetEntry.getGroupId(), false);

			// The public page with the asset's layout UUID comes first, and the private one is
			// looked up only when no public page matches. With neither, the bare host becomes the
			// URL.
			if (layout == null) {
				layout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(
					assetEntry.getLayoutUuid(), assetEntry.getGroupId(), true);
			}

			JSONObject notification = JSONFactoryUtil.createJSONObject();

			notification.put(
				"title",
				assetEntry.getTitle(PortalUtil.getSiteDefaultLocale(assetEntry.getGroupId())));
			notification.put(
				"url",
				(layout == null) ? notificationsHost :
					LayoutUtil.getLayoutURL(layout, notificationsHost, protocol));

			// The body is built once and reused for every key; only the Authorization header
			// changes between requests.
			byte[] body = notification.toJSONString().getBytes(StandardCharsets.UTF_8);

			JSONArray notificationsKeys = getNotificationsKeys(portletPreferences);
			// An empty or malformed notificationsURL throws MalformedURLException here, before any
			// request is sent, and the catch below sets ERROR.
			URL notificationsURL = new URL(portletPreferences.getValue("notificationsURL", ""));

			for (int i = 0; i < notificationsKeys.length(); i++) {
				HttpURLConnection connection =
					(HttpURLConnection)notificationsURL.openConnection();

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty(
					"Authorization",
					notificationsKeys.getJSONObject(i).getString("notificationsKey"));
				connection.setRequestProperty("Content-Type", "application/json");

				// An I/O failure for one key jumps to the catch, so the keys after it are not
				// sent.
				try (OutputStream outputStream = connection.getOutputStream()) {
					outputStream.write(body);
				}

				// Any response outside 200 to 299 marks the whole notification ERROR, but the loop
				// goes on. For example, k1 answered 200 and k2 answered 403 still send both
				// requests and give one ERROR record.
				if ((connection.getResponseCode() / 100) != 2) {
					status = ERROR;
				}

				connection.disconnect();
			}
		}
		catch (Exception e) {
			_log.error(e, e);

			status = ERROR;
		}

		// This runs after a failed push too, so each attempt is recorded; a failure to record is
		// only logged.
		try {
			NotificationLocalServiceUtil.addNotification(
				assetEntry.getClassPK(), assetEntry.getPublishDate(), status);
		}
		catch (Exception e) {
			_log.error(e, e);
		}
	}

	public static JSONArray getNotificationsKeys(PortletPreferences portletPreferences)
		throws Exception {

		// A missing setting reads as an empty array, and a value that is not a JSON array makes
		// this throw.
		return JSONFactoryUtil.createJSONArray(
			portletPreferences.getValue("notificationsKeys", "[]"));
	}

	public static boolean isConfigure(PortletPreferences portletPreferences) {
		try {
			// The checks short-circuit in order, so the keys are parsed only when the flag, host
			// and URL pass. A key list that fails to parse counts as not configured.
			return GetterUtil.getBoolean(
					portletPreferences.getValue("notificationsEnabled", "false")) &&
				Validator.isNotNull(portletPreferences.getValue("notificationsHost", "")) &&
				Validator.isNotNull(portletPreferences.getValue("notificationsURL", "")) &&
				(getNotificationsKeys(portletPreferences).length() > 0);
		}
		catch (Exception e) {
			_log.error(e, e);

			return false;
		}
	}

	private static Log _log = LogFactoryUtil.getLog(NotificationUtil.class);

}
