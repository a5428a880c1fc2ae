/*
 * Stand-in for Liferay Portal 7.1, the host of this module, which can't run here. It answers the
 * module's portal calls from models its caller adds, reached as the kernel reaches them; deploys
 * the bundle's components as the OSGi runtime would; and plays the JournalArticle indexer, the
 * search engine, the journal service, the scheduler and the portal's database (H2 in memory).
 */
package stubs;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.kernel.bean.*;
import com.liferay.portal.kernel.json.*;
import com.liferay.portal.kernel.messaging.*;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.portlet.*;
import com.liferay.portal.kernel.scheduler.*;
import com.liferay.portal.kernel.search.*;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.filter.*;
import com.liferay.portal.kernel.search.generic.*;
import com.liferay.portal.kernel.search.query.FieldQueryFactory;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.permission.*;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.*;
import com.liferay.registry.*;

import java.lang.reflect.*;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.jar.Manifest;

import javax.portlet.*;
import javax.portlet.PortletPreferences;
import javax.servlet.http.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.h2.jdbcx.JdbcDataSource;

import org.w3c.dom.*;

public class Portal {

	public static final Map<Object, Element> components = new HashMap<>();
	public static final List<Document> index = new ArrayList<>();
	public static final List<Object> models = new ArrayList<>();
	public static final Map<String, PortletPreferences> preferences = new HashMap<>();
	public static BasicRegistryImpl registry;
	public static final Map<MessageListener, Trigger> scheduled = new HashMap<>();

	/**
	 * A model: getX and isX answer property x (where it is a map, its value for the first
	 * argument), setX sets it, and any other call answers nothing.
	 */
	public static <T> T bean(Class<T> type, Object... properties) {
		Map<String, Object> map = new HashMap<>();

		for (int i = 0; i < properties.length; i += 2) {
			map.put((String)properties[i], properties[i + 1]);
		}

		return proxy(
			type,
			(proxy, method, args) -> {
				String property = method.getName().replaceFirst("^(get|set|is)(.)", "$2");

				property = Character.toLowerCase(property.charAt(0)) + property.substring(1);

				if (method.getName().startsWith("set")) {
					return map.put(property, args[0]);
				}

				Object value = map.get(property);

				if (value instanceof Map<?, ?> values) {
					value = values.get(args[0]);
				}

				return (value != null) ? value : _empty(method.getReturnType());
			});
	}

	public static void deactivate(Object component) throws Exception {
		// Only the deactivate method is called, and the component's services stay in the registry,
		// unlike Declarative Services, which unregisters them.
		_call(component, components.remove(component).getAttribute("deactivate"));
	}

	/**
	 * Deploys the components of the bundle with this symbolic name, each once the services it
	 * references are there: binds them, activates it and registers its services.
	 */
	public static void deploy(String symbolicName) throws Exception {
		for (URL url : Collections.list(_loader.getResources("META-INF/MANIFEST.MF"))) {
			var attributes = new Manifest(url.openStream()).getMainAttributes();

			if (!symbolicName.equals(attributes.getValue("Bundle-SymbolicName"))) {
				continue;
			}

			List<Element> pending = new ArrayList<>();

			for (String descriptor : attributes.getValue("Service-Component").split(",")) {
				pending.add(
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
						_loader.getResource(descriptor).openStream()).getDocumentElement());
			}

			while (!pending.isEmpty()) {
				Element component = pending.stream().filter(
					element -> _references(element) != null).findFirst().get();
				Object instance = _loader.loadClass(
					_elements(component, "implementation").get(0).getAttribute("class")
				).getConstructor().newInstance();
				List<Object> services = _references(component);

				for (int i = 0; i < services.size(); i++) {
					_call(
						instance, _elements(component, "reference").get(i).getAttribute("bind"),
						services.get(i));
				}

				// activate is called with no arguments and only when the descriptor names it.
				// Declarative Services also passes the context or properties an activate method
				// declares, and defaults the name to activate.
				_call(instance, component.getAttribute("activate"));

				Map<String, Object> properties = new HashMap<>();

				for (Element property : _elements(component, "property")) {
					// Only the value attribute is read, so a multi-valued property written as
					// element text is registered empty. Every value stays a String whatever its
					// declared type.
					properties.put(property.getAttribute("name"), property.getAttribute("value"));
				}

				for (Element provide : _elements(component, "provide")) {
					registry.registerService(provide.getAttribute("interface"), instance, properties);
				}

				if (instance instanceof javax.portlet.Portlet) {
					registry.registerService(
						Portlet.class,
						bean(Portlet.class, "portletId", properties.get("javax.portlet.name")),
						properties);
				}

				pending.remove(component);
				components.put(instance, component);
			}
		}
	}

	// The scheduler delivers its message to every registered listener.

	public static void fire() throws Exception {
		// Each call gives every registered listener an empty Message, whatever its trigger, while
		// the real scheduler fires each job on its own schedule.
		for (MessageListener messageListener : new ArrayList<>(scheduled.keySet())) {
			messageListener.receive(new Message());
		}
	}

	// The journal service as the portal hands it out, through its service wrapper.

	public static JournalArticleLocalService journalArticleLocalService() {
		for (Object service : _services("com.liferay.portal.kernel.service.ServiceWrapper", "")) {
			if (service instanceof JournalArticleLocalService journalArticleLocalService) {
				return journalArticleLocalService;
			}
		}

		return registry.getService(JournalArticleLocalService.class);
	}

	public static <T> List<T> models(Class<T> type, Predicate<T> predicate) {
		return models.stream().filter(type::isInstance).map(type::cast).filter(predicate).toList();
	}

	public static PortletPreferences preferences(Object... ids) {
		Map<String, String> map = new HashMap<>();

		return preferences.computeIfAbsent(
			Arrays.asList(ids).toString(),
			key -> proxy(
				PortletPreferences.class,
				(proxy, method, args) -> switch (method.getName()) {
					// setValue shows in later reads at once and store does nothing, while portal
					// preferences persist only on store; getValues and other calls answer null.
					case "getValue" -> map.getOrDefault(args[0], (String)args[1]);
					case "setValue" -> map.put((String)args[0], (String)args[1]);
					default -> null;
				}));
	}

	/**
	 * Posts a settings form to the portlet's configuration action, from the site's Site
	 * Administration, for the user with this permission checker.
	 */
	public static void processAction(
			String portletName, Group group, PermissionChecker permissionChecker,
			Map<String, String[]> parameters)
		throws Exception {

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(
			_company(group.getCompanyId()));
		themeDisplay.setLayout(bean(Layout.class, "typeControlPanel", true));
		themeDisplay.setPermissionChecker(permissionChecker);
		themeDisplay.setScopeGroupId(group.getGroupId());

		Object actionRequest = Proxy.newProxyInstance(
			_loader, new Class<?>[] {ActionRequest.class, HttpServletRequest.class},
			(proxy, method, args) -> switch (method.getName()) {
				case "getAttribute" -> args[0].equals(WebKeys.THEME_DISPLAY) ? themeDisplay :
					args[0].equals(WebKeys.PORTLET_ID) ? portletName : null;
				case "getParameter" -> parameters.getOrDefault(args[0], new String[1])[0];
				case "getParameterMap" -> parameters;
				case "getParameterValues" -> parameters.get(args[0]);
				case "getPreferences" -> preferences(
					group.getCompanyId(), group.getGroupId(), PortletKeys.PREFS_OWNER_TYPE_GROUP,
					PortletKeys.PREFS_PLID_SHARED, portletName);
				case "getSession" -> proxy(
					HttpSession.class,
					(session, sessionMethod, sessionArgs) ->
						sessionMethod.getName().equals("getAttribute") ? _session.get(sessionArgs[0]) :
							_session.put((String)sessionArgs[0], sessionArgs[1]));
				default -> null;
			});

		for (Object configurationAction : _services(
				ConfigurationAction.class.getName(), "(javax.portlet.name=" + portletName + ")")) {

			((ConfigurationAction)configurationAction).processAction(
				null, (ActionRequest)actionRequest, proxy(ActionResponse.class, (proxy, method, args) -> null));
		}
	}

	public static <T> T proxy(Class<T> type, InvocationHandler invocationHandler) {
		return type.cast(Proxy.newProxyInstance(_loader, new Class<?>[] {type}, invocationHandler));
	}

	/**
	 * Indexes the article with the fields the portal's JournalArticle indexer gives it, runs the
	 * registered IndexerPostProcessors on the document and stores it in place of the earlier one.
	 */
	public static void reindex(JournalArticle article) throws Exception {
		Document document = new DocumentImpl();

		document.addKeyword(Field.UID, article.getId());
		document.addKeyword(Field.ENTRY_CLASS_NAME, JournalArticle.class.getName());
		document.addKeyword(Field.ENTRY_CLASS_PK, article.getResourcePrimKey());
		document.addKeyword(Field.COMPANY_ID, article.getCompanyId());
		document.addKeyword(Field.GROUP_ID, article.getGroupId());
		document.addKeyword(
			"latest",
			models(
				JournalArticle.class,
				other -> (other.getResourcePrimKey() == article.getResourcePrimKey()) &&
					(other.getVersion() > article.getVersion())).isEmpty());
		document.addKeyword(Field.STATUS, article.getStatus());
		document.addKeyword(Field.VERSION, String.valueOf(article.getVersion()));
		document.addDate(Field.DISPLAY_DATE, article.getDisplayDate());
		document.addDate(Field.PUBLISH_DATE, article.getDisplayDate());

		for (IndexerPostProcessor indexerPostProcessor : _indexerPostProcessors()) {
			indexerPostProcessor.postProcessDocument(document, article);
		}

		index.removeIf(other -> other.getUID().equals(document.getUID()));
		index.add(document);
	}

	public static void start() {
		for (Map<?, ?> map : List.of(components, preferences, scheduled)) {
			map.clear();
		}

		index.clear();
		models.clear();

		registry = new BasicRegistryImpl();

		RegistryUtil.setRegistry(registry);

		for (Class<?> clazz : List.of(
				FieldQueryFactory.class, IndexerRegistry.class, IndexSearcherHelper.class,
				JournalArticleLocalService.class, SchedulerEngineHelper.class,
				SearchEngineHelper.class, TriggerFactory.class)) {

			registry.registerService(clazz.getName(), proxy(clazz, Portal::_service));
		}

		JdbcDataSource dataSource = new JdbcDataSource();

		dataSource.setURL("jdbc:h2:mem:portal" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");

		new InfrastructureUtil().setDataSource(dataSource);

		PortalBeanLocatorUtil.setBeanLocator(proxy(BeanLocator.class, Portal::_service));
		PropsUtil.setProps(proxy(Props.class, Portal::_service));

		new CalendarFactoryUtil().setCalendarFactory(proxy(CalendarFactory.class, Portal::_service));
		new DateFormatFactoryUtil().setDateFormatFactory(
			proxy(DateFormatFactory.class, Portal::_service));
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(
			proxy(FastDateFormatFactory.class, Portal::_service));
		new JSONFactoryUtil().setJSONFactory(proxy(JSONFactory.class, Portal::_service));
		new PortalUtil().setPortal(proxy(com.liferay.portal.kernel.util.Portal.class, Portal::_service));
		new PortletPermissionUtil().setPortletPermission(
			proxy(PortletPermission.class, Portal::_service));
	}

	private static void _call(Object instance, String methodName, Object... args)
		throws Exception {

		for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(methodName) &&
					(method.getParameterCount() == args.length)) {

					method.setAccessible(true);
					method.invoke(instance, args);

					return;
				}
			}
		}
	}

	private static List<Element> _elements(Element element, String tagName) {
		List<Element> elements = new ArrayList<>();
		NodeList nodeList = element.getElementsByTagName(tagName);

		for (int i = 0; i < nodeList.getLength(); i++) {
			elements.add((Element)nodeList.item(i));
		}

		return elements;
	}

	private static Object _empty(Class<?> type) {
		return (type.isPrimitive() && (type != void.class)) ?
			Array.get(Array.newInstance(type, 1), 0) : null;
	}

	private static IndexerPostProcessor[] _indexerPostProcessors() {
		Object[] services = _services(
			IndexerPostProcessor.class.getName(),
			"(indexer.class.name=" + JournalArticle.class.getName() + ")");

		return Arrays.copyOf(services, services.length, IndexerPostProcessor[].class);
	}

	private static Object _json(Object json) {
		Class<?> type = (json instanceof org.json.JSONArray) ? JSONArray.class : JSONObject.class;

		return proxy(
			type,
			(proxy, method, args) -> {
				if (json instanceof org.json.JSONArray array) {
					switch (method.getName()) {
						case "getJSONObject":
							return _json(array.getJSONObject((int)args[0]));
						case "length":
							return array.length();
						case "put":
							// put wraps its argument as a JSON object, unlike the portal's
							// JSONArray, which adds any value. Calls not handled here answer the
							// JSON text whatever their return type.
							array.put(new org.json.JSONObject(args[0].toString()));

							return proxy;
					}
				}
				else if (json instanceof org.json.JSONObject object) {
					switch (method.getName()) {
						case "getString":
							return object.optString((String)args[0]);
						case "put":
							object.put((String)args[0], args[1]);

							return proxy;
					}
				}

				return json.toString();
			});
	}

	private static <T> T _model(Class<T> type, Predicate<T> predicate) {
		return models(type, predicate).stream().findFirst().orElse(null);
	}

	// The search engine's part.

	private static boolean _matches(Object query, Document document) {
		if ((query instanceof Query fullQuery) && (fullQuery.getPreBooleanFilter() != null) &&
			!_matches(fullQuery.getPreBooleanFilter(), document)) {

			return false;
		}

		List<BooleanClause<?>> clauses = new ArrayList<>();

		if (query instanceof BooleanQueryImpl booleanQuery) {
			clauses.addAll(booleanQuery.clauses());
		}
		else if (query instanceof BooleanFilter booleanFilter) {
			clauses.addAll(booleanFilter.getMustBooleanClauses());
			clauses.addAll(booleanFilter.getMustNotBooleanClauses());
			clauses.addAll(booleanFilter.getShouldBooleanClauses());
		}
		else {
			String[] term = (query instanceof TermRangeQueryImpl termRangeQuery) ?
				new String[] {
					termRangeQuery.getField(), termRangeQuery.getLowerTerm(),
					termRangeQuery.getUpperTerm()
				} :
				(query instanceof TermFilter termFilter) ?
					new String[] {termFilter.getField(), termFilter.getValue(), null} :
					new String[] {
						((TermQueryImpl)query).getQueryTerm().getField(),
						((TermQueryImpl)query).getQueryTerm().getValue(), null
					};

			for (String value : document.getValues(term[0])) {
				// Terms match by exact string equality with no analysis. A range is compared as
				// longs with both ends included, whatever its includesLower and includesUpper
				// flags.
				if (value.equals(term[1]) ||
					((term[2] != null) && (Long.parseLong(value) >= Long.parseLong(term[1])) &&
					 (Long.parseLong(value) <= Long.parseLong(term[2])))) {

					return true;
				}
			}

			return false;
		}

		boolean must = false;
		boolean should = false;
		boolean shouldMatched = false;

		for (BooleanClause<?> clause : clauses) {
			boolean matches = _matches(clause.getClause(), document);
			BooleanClauseOccur occur = clause.getBooleanClauseOccur();

			if (occur.equals(BooleanClauseOccur.SHOULD)) {
				should = true;
				shouldMatched |= matches;
			}
			else if (matches != occur.equals(BooleanClauseOccur.MUST)) {
				return false;
			}

			must |= occur.equals(BooleanClauseOccur.MUST);
		}

		return must || !should || shouldMatched;
	}

	// The services the component references, or null while one is missing.

	private static List<Object> _references(Element component) {
		List<Object> services = new ArrayList<>();

		for (Element reference : _elements(component, "reference")) {
			Object[] matches = _services(
				reference.getAttribute("interface"), reference.getAttribute("target"));

			if (matches.length == 0) {
				return null;
			}

			// Only the first matching service is bound, whatever the reference's cardinality and
			// policy, and later registrations are never bound.
			services.add(matches[0]);
		}

		return services;
	}

	// The portal's services and factories, by the name of the method called.

	private static Object _service(Object proxy, Method method, Object[] args) throws Exception {
		return switch (method.getName()) {
			case "check" -> {
				// Any company administrator of the group's company passes and everyone else is
				// refused, whatever portlet and action are named, unlike PortletPermission, which
				// checks the user's permissions.
				if (!((PermissionChecker)args[0]).isCompanyAdmin(_group((long)args[1]).getCompanyId())) {
					throw new PrincipalException();
				}

				yield null;
			}
			case "createJSONArray" -> _json(
				(args == null) ? new org.json.JSONArray() : new org.json.JSONArray((String)args[0]));
			case "createJSONObject" -> _json(new org.json.JSONObject());
			case "createQuery" -> new TermQueryImpl((String)args[0], (String)args[1]);
			// The trigger keeps only the interval and time unit as text, and the job name, group
			// and dates are dropped.
			case "createTrigger" -> bean(Trigger.class, "wrappedTrigger", args[4] + " " + args[5]);
			case "escapeRedirect", "getHttpServletRequest", "getOriginalServletRequest" -> args[0];
			case "fetchClassName" -> _model(
				ClassName.class, className -> className.getClassNameId() == (long)args[0]);
			case "fetchCompany" -> _company((long)args[0]);
			case "fetchEntry" -> _model(
				AssetEntry.class,
				assetEntry -> assetEntry.getClassName().equals(args[0]) &&
					(assetEntry.getClassPK() == (long)args[1]));
			case "fetchLayoutByUuidAndGroupId" -> _model(
				Layout.class,
				layout -> layout.getUuid().equals(args[0]) && (layout.getGroupId() == (long)args[1]) &&
					(layout.isPrivateLayout() == (boolean)args[2]));
			case "fetchPreferences" -> preferences.get(Arrays.asList(args).toString());
			case "get" -> PropsKeys.INDEX_DATE_FORMAT_PATTERN.equals(args[0]) ? "yyyyMMddHHmmss" : null;
			case "getActiveGroups", "getCompanyGroups" -> models(
				Group.class,
				group -> (group.getCompanyId() == (long)args[0]) &&
					((args.length > 2) || (group.isActive() == (boolean)args[1])));
			case "getArray" -> new String[0];
			case "getBooleanClauseFactory" -> new BooleanClauseFactoryImpl();
			case "getBooleanQueryFactory" -> new BooleanQueryFactoryImpl();
			case "getCalendar" -> Calendar.getInstance();
			case "getClassLoader" -> _loader;
			case "getCompanies" -> models(Company.class, company -> true);
			case "getDefaultSearchEngineId", "getSearchEngineId" -> "SYSTEM_ENGINE";
			case "getDefaultUser" -> _company((long)args[0]).getDefaultUser();
			case "getGroup" -> _group((long)args[0]);
			case "getIndexer" -> _journalArticleIndexer;
			case "getLiferayPortletRequest" -> bean(
				LiferayPortletRequest.class, "portletName",
				((PortletRequest)args[0]).getAttribute(WebKeys.PORTLET_ID));
			case "getPortletId" -> ((PortletRequest)args[0]).getAttribute(WebKeys.PORTLET_ID);
			case "getSearchEngine" -> proxy(SearchEngine.class, Portal::_service);
			case "getSimpleDateFormat" -> new SimpleDateFormat((String)args[0]);
			case "getSiteDefaultLocale" -> Locale.forLanguageTag(
				_group((long)args[0]).getDefaultLanguageId().replace('_', '-'));
			case "getTermQueryFactory" -> new TermQueryFactoryImpl();
			case "getTermRangeQueryFactory" -> new TermRangeQueryFactoryImpl();
			case "locate" -> proxy(_loader.loadClass((String)args[0]), Portal::_service);
			case "register" -> scheduled.put(
				(MessageListener)args[0], ((SchedulerEntry)args[1]).getTrigger());
			case "search" -> {
				HitsImpl hits = new HitsImpl();

				// Every matching document is returned, with start, end and sort ignored, while the
				// search engine pages and orders its hits.
				hits.setDocs(
					index.stream().filter(
						document -> _matches(args[1], document)).toArray(Document[]::new));
				hits.setLength(hits.getDocs().length);

				yield hits;
			}
			case "unregister" -> scheduled.remove(args[0]);
			case "updateStatus" -> {
				JournalArticle article = (JournalArticle)args[1];

				// Only the status is set and the article reindexed, with no change to dates,
				// versions, assets or workflow as the journal service makes.
				article.setStatus((int)args[2]);

				reindex(article);

				yield article;
			}
			default -> throw new UnsupportedOperationException(method.getName());
		};
	}

	private static Company _company(long companyId) {
		return _model(Company.class, company -> company.getCompanyId() == companyId);
	}

	private static Group _group(long groupId) {
		return _model(Group.class, group -> group.getGroupId() == groupId);
	}

	private static Object[] _services(String serviceName, String target) {
		try {
			Object[] services = registry.getServices(
				serviceName, "(&(objectClass=" + serviceName + ")" + target + ")");

			return (services == null) ? new Object[0] : services;
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static final ClassLoader _loader = Portal.class.getClassLoader();

	private static final Indexer<?> _journalArticleIndexer = proxy(
		Indexer.class,
		(proxy, method, args) -> switch (method.getName()) {
			case "getIndexerPostProcessors" -> _indexerPostProcessors();
			case "getSearchEngineId" -> "SYSTEM_ENGINE";
			default -> _empty(method.getReturnType());
		});

	private static final Map<String, Object> _session = new HashMap<>();

}
