/*
 * Holds the portlet name that the components registering, targeting or looking up this portlet
 * share.
 */
package as.asac.asset.notifications.web.constants;

public class AssetNotificationsWebPortletKeys {

	public static final String AssetNotificationsWeb = "assetnotificationsweb";
	
}
