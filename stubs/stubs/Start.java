/*
 * The start: plays the host with one site, saves its settings, indexes one article due now, runs
 * the scheduled check and prints what was pushed and recorded. The tests add models with its
 * helpers.
 */
package stubs;

import as.asac.asset.notifications.service.NotificationLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.*;

public class Start {

	public static JournalArticle addArticle(
		Group group, long resourcePrimKey, double version, Date displayDate, long classTypeId) {

		JournalArticle article = Portal.bean(
			JournalArticle.class, "id", resourcePrimKey * 100 + (long)version, "resourcePrimKey",
			resourcePrimKey, "companyId", group.getCompanyId(), "groupId", group.getGroupId(),
			"version", version, "status", WorkflowConstants.STATUS_APPROVED, "displayDate",
			displayDate, "statusDate", new Date());

		Portal.models.add(article);
		Portal.models.add(
			Portal.bean(
				AssetEntry.class, "className", JournalArticle.class.getName(), "classPK",
				resourcePrimKey, "classTypeId", classTypeId, "groupId", group.getGroupId(),
				"layoutUuid", "display-page", "title",
				Map.of(Locale.US, "Article " + resourcePrimKey)));

		return article;
	}

	/**
	 * A company with one site, whose public display page /news has this virtual host or none.
	 */
	public static Group addSite(
		long companyId, long groupId, String languageId, String virtualHostname) {

		Group group = Portal.bean(
			Group.class, "groupId", groupId, "companyId", companyId, "active", true, "site", true,
			"friendlyURL", "/site", "defaultLanguageId", languageId);

		// The JournalArticle class name gets the fixed classNameId 40 here, whereas Liferay
		// assigns class name ids from its counter, so main passes "40" as
		// notificationsClassNameIds to make the saved settings match this article type.
		Portal.models.addAll(
			List.of(
				group,
				Portal.bean(
					Company.class, "companyId", companyId, "defaultUser",
					Portal.bean(User.class, "userId", companyId + 1)),
				Portal.bean(
					ClassName.class, "classNameId", 40L, "className",
					JournalArticle.class.getName()),
				Portal.bean(
					Layout.class, "uuid", "display-page", "groupId", groupId, "companyId",
					companyId, "friendlyURL", "/news", "layoutSet",
					Portal.bean(
						LayoutSet.class, "group", group, "virtualHostname", virtualHostname))));

		return group;
	}

	public static PermissionChecker companyAdmin(long companyId) {
		return Portal.bean(
			PermissionChecker.class, "companyAdmin", Map.of(companyId, true));
	}

	public static void main(String[] args) throws Exception {
		Portal.start();

		Group group = addSite(10, 20, "en_US", "");

		Portal.deploy("as.asac.asset.notifications.web");

		try (PushServer pushServer = new PushServer("key-1")) {
			Portal.processAction(
				"assetnotificationsweb", group, companyAdmin(10),
				settings("http://localhost:8080", pushServer.getURL(), "40", "", "key-1"));
			Portal.reindex(addArticle(group, 51, 1, new Date(), 0));
			Portal.fire();

			System.out.println("Pushed: " + pushServer.received);
			System.out.println(
				"Recorded SUCCESS: " +
					(NotificationLocalServiceUtil.fetchByCP_PD_NS(
						51, Portal.index.get(0).getDate("notificationDate"), 1) != null));
		}
	}

	/**
	 * The settings form's post, with one key row per key.
	 */
	public static Map<String, String[]> settings(
		String host, String url, String classNameIds, String classTypeIds, String... keys) {

		Map<String, String[]> parameters = new HashMap<>();

		parameters.put("cmd", new String[] {"update"});
		parameters.put("preferences--notificationsEnabled--", new String[] {"true"});
		parameters.put("preferences--notificationsHost--", new String[] {host});
		parameters.put("preferences--notificationsURL--", new String[] {url});
		parameters.put("preferences--notificationsClassNameIds--", new String[] {classNameIds});
		parameters.put("preferences--notificationsClassTypeIds--", new String[] {classTypeIds});

		String[] rowIndexes = new String[keys.length];

		for (int i = 0; i < keys.length; i++) {
			parameters.put("notificationsKey_" + i, new String[] {keys[i]});

			rowIndexes[i] = String.valueOf(i);
		}

		parameters.put("rowIndexes", new String[] {String.join(",", rowIndexes)});

		return parameters;
	}

}
