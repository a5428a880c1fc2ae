/*
 * Builds the absolute URL of a page. A site with its own virtual host gets protocol, host,
 * optional language prefix and page path. Other sites get the given host followed by the language
 * prefix, /web or /group, the site path and the page path.
 */
package as.asac.asset.notifications.web.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Locale;

public class LayoutUtil {

	public static String getLayoutURL(Layout layout, String host, String protocol) throws PortalException {
		
		String layoutURL = "";
		
		LayoutSet layoutSet = layout.getLayoutSet();
		
		Company company = CompanyLocalServiceUtil.fetchCompany(layout.getCompanyId());
		
		Group group = layoutSet.getGroup();
		
		Locale locale = PortalUtil.getSiteDefaultLocale(group.getGroupId());
		
		boolean privateLayoutSet = layoutSet.getPrivateLayout();

		// The prefix is added only when the site's default locale differs from the portal default,
		// for example "/es" for a Spanish site.
		String localePath = Validator.equals(locale, LocaleUtil.getDefault()) ? "" : "/" + locale.getLanguage();
		String privateLayoutSetPath = privateLayoutSet ? "/group" : "/web";
		
		String virtualHost = layoutSet.getVirtualHostname();
		
		protocol = protocol.equals("HTTP") ? "http://" : "https://";
		String companyVirtualHost = company.getVirtualHostname();
		
		if (_log.isDebugEnabled()) {
			_log.debug("layout groupId: " + layout.getGroupId());
			_log.debug("layoutSet groupId: " + layoutSet.getGroupId());
			_log.debug("group: " + group.getDescriptiveName());
			_log.debug("privateLayoutSet: " + privateLayoutSet);
			_log.debug("localePath: " + localePath);
			_log.debug("privateLayoutSetPath: " + privateLayoutSetPath);
			_log.debug("virtualHost: " + virtualHost);
			_log.debug("companyVirtualHost: " + company.getVirtualHostname());
			_log.debug("company.getPortalURL(groupId): " + company.getPortalURL(layout.getGroupId()));
		}
		
		if (Validator.isNotNull(virtualHost)) {
			layoutURL = protocol + virtualHost + localePath + layout.getFriendlyURL();
		} else {
			layoutURL = host + localePath + privateLayoutSetPath + group.getFriendlyURL() + layout.getFriendlyURL();
		}
		
		return layoutURL;
	}
	
	private static Log _log = LogFactoryUtil.getLog(LayoutUtil.class);

}
