/*
 * Adds the portlet to the site-apps category of the product menu at order 900. It binds the
 * portlet whose javax.portlet.name matches the shared key and shows it only to company
 * administrators.
 */
package as.asac.asset.notifications.web.application.list;

import as.asac.asset.notifications.web.constants.AssetNotificationsWebPortletKeys;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
	immediate = true,
	property = {
		"panel.app.order:Integer=900",
		"panel.category.key=site-apps"
	},
	service = PanelApp.class
)
public class AssetNotificationsWebPortletPanelApp extends BasePanelApp {

	@Override
	public String getPortletId() {
		return AssetNotificationsWebPortletKeys.AssetNotificationsWeb;
	}

	// The target filter picks the portlet registered under the shared key, and unbind "-" means no
	// unbind method is called.
	@Override
	@Reference(
		target = "(javax.portlet.name=" + AssetNotificationsWebPortletKeys.AssetNotificationsWeb + ")",
		unbind = "-"
	)
	public void setPortlet(Portlet portlet) {
		super.setPortlet(portlet);
	}
	
	// Visibility depends only on the group's company, not on the site, so every site of one
	// company shows it alike.
	public boolean isShow(PermissionChecker permissionChecker, Group group) throws PortalException {
		return permissionChecker.isCompanyAdmin(group.getCompanyId());
	}

}
