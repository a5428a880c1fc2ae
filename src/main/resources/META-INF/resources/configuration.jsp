<%@ include file="/init.jsp" %>

<%
JSONArray notificationsKeys = NotificationUtil.getNotificationsKeys(portletPreferences);

int rows = Math.max(notificationsKeys.length(), 1);

String rowIndexes = "0";

for (int i = 1; i < rows; i++) {
	rowIndexes += "," + i;
}
%>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />
	<aui:input name="rowIndexes" type="hidden" value="<%= rowIndexes %>" />

	<aui:input label="notifications-enabled" name="preferences--notificationsEnabled--" type="checkbox" value='<%= GetterUtil.getBoolean(portletPreferences.getValue("notificationsEnabled", "false")) %>' />
	<aui:input label="notifications-host" name="preferences--notificationsHost--" type="text" value='<%= portletPreferences.getValue("notificationsHost", "") %>' />
	<aui:input label="notifications-url" name="preferences--notificationsURL--" type="text" value='<%= portletPreferences.getValue("notificationsURL", "") %>' />
	<aui:input label="notifications-class-name-ids" name="preferences--notificationsClassNameIds--" type="text" value='<%= portletPreferences.getValue("notificationsClassNameIds", "") %>' />
	<aui:input label="notifications-class-type-ids" name="preferences--notificationsClassTypeIds--" type="text" value='<%= portletPreferences.getValue("notificationsClassTypeIds", "") %>' />

	<div id="<portlet:namespace />notificationsKeys">

		<%
		for (int i = 0; i < rows; i++) {
			String notificationsKey = (i < notificationsKeys.length()) ? notificationsKeys.getJSONObject(i).getString("notificationsKey") : "";
		%>

			<div class="lfr-form-row lfr-form-row-inline">
				<div class="row-fields">
					<aui:input label="notifications-key" name='<%= "notificationsKey_" + i %>' type="text" value="<%= notificationsKey %>" />
				</div>
			</div>

		<%
		}
		%>

	</div>

	<aui:button type="submit" />
</aui:form>

<aui:script use="liferay-auto-fields">
	new Liferay.AutoFields(
		{
			contentBox: '#<portlet:namespace />notificationsKeys',
			fieldIndexes: '<portlet:namespace />rowIndexes',
			namespace: '<portlet:namespace />'
		}
	).render();
</aui:script>
