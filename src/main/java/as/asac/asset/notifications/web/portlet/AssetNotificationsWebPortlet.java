package as.asac.asset.notifications.web.portlet;

import as.asac.asset.notifications.web.constants.AssetNotificationsWebPortletKeys;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import javax.portlet.Portlet;

import org.osgi.service.component.annotations.Component;

/**
 * The site's notification settings, opened from Site Administration. Its preferences belong to
 * the site (owner type group, plid 0), where CheckAssetsUtil reads them.
 */
@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.display-category=category.hidden",
		"com.liferay.portlet.preferences-owned-by-group=true",
		"com.liferay.portlet.preferences-unique-per-layout=false",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=" + AssetNotificationsWebPortletKeys.AssetNotificationsWeb,
		"javax.portlet.resource-bundle=content.Language"
	},
	service = Portlet.class
)
public class AssetNotificationsWebPortlet extends MVCPortlet {
}
