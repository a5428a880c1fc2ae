/*
 * Runs the module on the Portal class from stubs. Each test starts a fresh portal with one site,
 * company 10 and group 20 with en_US, and deploys the bundle's components before driving them as
 * the portal would. The tests cover the scheduled check and its push requests, the
 * notificationDate the indexer post processor writes, page URLs, who sees the panel app, the last
 * publish date given to a scheduled article going live, and saving the settings.
 */
package as.asac.asset.notifications.web;

import static org.junit.Assert.*;

import as.asac.asset.notifications.service.NotificationLocalServiceUtil;
import as.asac.asset.notifications.web.portlet.action.AssetNotificationsWebPortletConfigurationAction;
import as.asac.asset.notifications.web.util.*;

import com.liferay.application.list.PanelApp;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.messaging.MessageListener;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.logging.*;

import javax.servlet.http.HttpServletRequest;

import org.junit.*;

import stubs.*;

public class AssetNotificationsTest {

	@Before
	public void setUp() throws Exception {
		Portal.start();

		_group = Start.addSite(10, 20, "en_US", "");

		Portal.deploy("as.asac.asset.notifications.web");
	}

	@Test
	public void testCheckSendsEachDueArticleOnceAndRetriesRefusedPushes() throws Exception {
		try (PushServer pushServer = new PushServer("k1", "k2")) {
			_settings(pushServer.getURL(), "k1", "k2");
			// Only article 51 is expected to be pushed. Article 52 differs only in its last
			// argument, 61 against 60, and article 53 is dated tomorrow.
			Portal.reindex(Start.addArticle(_group, 51, 1, _now, 60));
			Portal.reindex(Start.addArticle(_group, 52, 1, _now, 61));
			Portal.reindex(Start.addArticle(_group, 53, 1, _future, 60));
			Portal.fire();
			// Firing twice checks that an article already recorded is not pushed again: two keys
			// give exactly two requests.
			Portal.fire();

			String json = "{\"title\":\"Article 51\",\"url\":\"http://localhost/web/site/news\"}";

			assertEquals(List.of("k1 " + json, "k2 " + json), pushServer.received);
			// Document 0 is article 51's, the first one indexed.
			assertTrue(_recorded(51, 0, NotificationUtil.SUCCESS));

			_settings(pushServer.getURL(), "k1", "refused");
			Portal.reindex(Start.addArticle(_group, 54, 1, _now, 60));
			Portal.fire();
			Portal.fire();

			// Four requests in all means two more for article 54 over the two fires.
			assertEquals(4, pushServer.received.size());
			// Document 3 is article 54's, after those of articles 51, 52 and 53.
			assertTrue(_recorded(54, 3, NotificationUtil.ERROR));

			// An empty notificationsURL fails isConfigure, so article 55 is not pushed and the
			// count stays at 4.
			_settings("", "k1");
			Portal.reindex(Start.addArticle(_group, 55, 1, _now, 60));
			Portal.fire();

			assertEquals(4, pushServer.received.size());
		}

		MessageListener messageListener = _component(MessageListener.class);

		// The trigger here keeps only its interval and unit, so this pins CheckAssetsUtil.OFFSET
		// at 15 minutes.
		assertEquals("15 minute", Portal.scheduled.get(messageListener).getWrappedTrigger());

		Portal.deactivate(messageListener);

		assertTrue(Portal.scheduled.isEmpty());
	}

	@Test
	public void testIndexerPostProcessorSetsNotificationDate() throws Exception {
		JournalArticle article = Start.addArticle(_group, 51, 1, _past, 0);

		// A last publish date wins over the date the article was added with.
		article.setLastPublishDate(_future);

		assertEquals(_format(_future), _notificationDate(article));

		article = Start.addArticle(_group, 52, 1, new Date(0), 0);

		article.setStatusDate(_past);

		assertEquals(_format(_past), _notificationDate(article));
		assertEquals(_format(_future), _notificationDate(Start.addArticle(_group, 53, 1, _future, 0)));

		article = Start.addArticle(_group, 54, 1, _past, 0);

		// Once version 2 exists, version 2 carries the date and version 1, no longer the latest,
		// is indexed with an empty notificationDate.
		assertEquals(_format(_past), _notificationDate(Start.addArticle(_group, 54, 2, _past, 0)));
		assertEquals("", _notificationDate(article));

		article = Start.addArticle(_group, 55, 1, _past, 0);

		// A draft gets no notificationDate.
		article.setStatus(WorkflowConstants.STATUS_DRAFT);

		assertEquals("", _notificationDate(article));
	}

	@Test
	public void testLayoutURL() throws Exception {
		Layout layout = Portal.models(Layout.class, model -> true).get(0);

		// A public page with no virtual host gives the host followed by /web, the site name and
		// the page.
		assertEquals("http://h/web/site/news", LayoutUtil.getLayoutURL(layout, "http://h", "HTTP"));

		Portal.models.clear();
		Start.addSite(10, 21, "fr_FR", "www.site.com");
		layout = Portal.models(Layout.class, model -> true).get(0);

		// With a virtual host the given host is ignored and the site's fr locale prefixes the
		// path. Only the exact string HTTP yields http, so lower-case http gives https.
		assertEquals("http://www.site.com/fr/news", LayoutUtil.getLayoutURL(layout, "h", "HTTP"));
		assertEquals("https://www.site.com/fr/news", LayoutUtil.getLayoutURL(layout, "h", "http"));

		layout.getLayoutSet().setVirtualHostname("");
		layout.getLayoutSet().setPrivateLayout(true);

		// A private page with no virtual host falls back to the host and the /group path.
		assertEquals("h/fr/group/site/news", LayoutUtil.getLayoutURL(layout, "h", "HTTP"));
	}

	@Test
	public void testPanelAppShowsToCompanyAdministrators() throws Exception {
		PanelApp panelApp = _component(PanelApp.class);

		assertTrue(panelApp.isShow(Start.companyAdmin(10), _group));
		assertFalse(panelApp.isShow(Start.companyAdmin(11), _group));
		assertEquals("assetnotificationsweb", panelApp.getPortlet().getPortletId());
	}

	@Test
	public void testScheduledArticleGoingLiveGetsLastPublishDate() throws Exception {
		assertTrue(_goLive(WorkflowConstants.STATUS_SCHEDULED, null));
		assertFalse(_goLive(WorkflowConstants.STATUS_DRAFT, null));
		// A request carrying a ThemeDisplay gets no new date, even from the scheduled status.
		assertFalse(_goLive(WorkflowConstants.STATUS_SCHEDULED, new ThemeDisplay()));
	}

	@Test
	public void testSettingsAreSavedForTheSite() throws Exception {
		var parameters = Start.settings("h", "u", "40", "60", "a", "", "b");
		var log = new ByteArrayOutputStream();
		var handler = new StreamHandler(log, new SimpleFormatter());

		Logger.getLogger(AssetNotificationsWebPortletConfigurationAction.class.getName()).addHandler(handler);
		Portal.processAction("assetnotificationsweb", _group, Start.companyAdmin(10), parameters);
		handler.flush();

		// The keys must not be written to the configuration action's log.
		assertFalse(log.toString().contains(": b"));

		// Company 10, group 20, owner type 2 and plid 0 form the same key that processAction
		// builds from PREFS_OWNER_TYPE_GROUP and PREFS_PLID_SHARED.
		var preferences = Portal.preferences(10L, 20L, 2, 0L, "assetnotificationsweb");

		assertEquals("[{\"notificationsKey\":\"a\"},{\"notificationsKey\":\"b\"}]", preferences.getValue("notificationsKeys", null));
		// The URL u and the class type ids 60 are compared as one string.
		assertEquals("u60", preferences.getValue("notificationsURL", null) + preferences.getValue("notificationsClassTypeIds", null));

		parameters.remove("rowIndexes");
		Portal.processAction("assetnotificationsweb", _group, Start.companyAdmin(10), parameters);

		// Without rowIndexes the key list is saved empty.
		assertEquals("[]", preferences.getValue("notificationsKeys", null));
	}

	private <T> T _component(Class<T> type) {
		// This is the first deployed component of the type, and get throws when none was deployed.
		return type.cast(Portal.components.keySet().stream().filter(type::isInstance).findFirst().get());
	}

	private String _format(Date date) {
		// This is the same pattern the portal here gives for index dates, so results compare
		// directly with the indexed notificationDate.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	// Approves a later version of yesterday's article from this status; true if it got a new date.

	private boolean _goLive(int status, ThemeDisplay themeDisplay) throws Exception {
		JournalArticle article = Start.addArticle(_group, 51 + status, 2, _past, 0);
		ServiceContext serviceContext = new ServiceContext();

		article.setStatus(status);
		serviceContext.setRequest(Portal.proxy(HttpServletRequest.class, (proxy, method, args) -> themeDisplay));

		Portal.journalArticleLocalService().updateStatus(1, article, WorkflowConstants.STATUS_APPROVED, "", serviceContext, null);

		// The reindex that updateStatus runs must carry yesterday's date exactly when no last
		// publish date was set.
		assertEquals(article.getLastPublishDate() == null, _format(_past).equals(Portal.index.get(Portal.index.size() - 1).get("notificationDate")));

		return article.getLastPublishDate() != null;
	}

	private String _notificationDate(JournalArticle article) throws Exception {
		Portal.reindex(article);

		return Portal.index.get(Portal.index.size() - 1).get("notificationDate");
	}

	private boolean _recorded(long classPK, int document, int status) throws Exception {
		// The date is read from the indexed document at that position, so a record matches only if
		// it was stored with that document's notificationDate.
		return NotificationLocalServiceUtil.fetchByCP_PD_NS(classPK, Portal.index.get(document).getDate("notificationDate"), status) != null;
	}

	private void _settings(String url, String... keys) throws Exception {
		Portal.processAction("assetnotificationsweb", _group, Start.companyAdmin(10), Start.settings("http://localhost", url, "40", "60", keys));
	}

	private Group _group;
	/**
	 * _future and _past lie one day, 86,400,000 ms, either side of the moment the test object is
	 * built.
	 */
	private final Date _future = new Date(System.currentTimeMillis() + 86400000);
	private final Date _now = new Date();
	private final Date _past = new Date(System.currentTimeMillis() - 86400000);

}
