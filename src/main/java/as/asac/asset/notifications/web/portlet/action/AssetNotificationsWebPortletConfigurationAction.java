/*
 * Saves the portlet's configuration form. The notification keys typed into numbered rows are
 * gathered into a JSON array stored as one preference, then the default action handles the rest of
 * the submitted preferences.
 */
package as.asac.asset.notifications.web.portlet.action;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;

import org.osgi.service.component.annotations.Component;

@Component(
		immediate = true,
		property = "javax.portlet.name=assetnotificationsweb",
		service = ConfigurationAction.class
	)
public class AssetNotificationsWebPortletConfigurationAction extends DefaultConfigurationAction {
	
	private static Log _log = LogFactoryUtil.getLog(AssetNotificationsWebPortletConfigurationAction.class);

	@Override
	public void processAction(PortletConfig portletConfig, ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {
		
		String portletResource = ParamUtil.getString(actionRequest, "portletResource");
		
		PortletPreferences preferences = actionRequest.getPreferences();
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();
		
		// rowIndexes lists the row numbers present on the form; if none are submitted the array is
		// empty and an empty JSON array is saved.
		int[] rowIndexes = ParamUtil.getIntegerValues(actionRequest, "rowIndexes", new int[0]);
		
		for (int i : rowIndexes) {
			
			String notificationsKey = ParamUtil.getString(actionRequest, "notificationsKey_"+i);
			
			// Blank rows are dropped, so with indexes 0, 1, 2 and row 1 left empty the array holds
			// two objects, each of the form {"notificationsKey": value}.
			if (Validator.isNotNull(notificationsKey)) {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
				jsonObject.put("notificationsKey", notificationsKey);
				
				jsonArray.put(jsonObject);
			}
			
			_log.info("notificationsKey_" + i);
			
		}
		
		preferences.setValue("notificationsKeys", jsonArray.toJSONString());
		
		// Runs after setValue so the default handling, which stores the request's preferences,
		// picks up the value set above.
		super.processAction(portletConfig, actionRequest, actionResponse);

	}
}
