/*
 * For every active site with configured notification preferences, finds the assets whose indexed
 * notificationDate lies within OFFSET minutes either side of now. It creates one notification per
 * asset and date unless a successful one already exists. checkAssets walks companies, then their
 * sites, reads the site-scoped preferences of this portlet, turns class name ids into class names
 * and calls searchAssets, which queries the index for latest entries of that group inside the
 * window. Each hit is mapped back to its asset entry, filtered by class type when it is a journal
 * article, and handed to NotificationUtil.
 */
package as.asac.asset.notifications.web.util;

import as.asac.asset.notifications.service.NotificationLocalServiceUtil;
import as.asac.asset.notifications.web.constants.AssetNotificationsWebPortletKeys;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.BooleanClause;
import com.liferay.portal.kernel.search.BooleanClauseFactoryUtil;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.BooleanQueryFactoryUtil;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.FacetedSearcher;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.Query;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.portlet.PortletPreferences;

public class CheckAssetsUtil {
	
	private static Log _log = LogFactoryUtil.getLog(CheckAssetsUtil.class);
	
	/**
	 * Half-width of the search window in minutes; with 15 the window spans 30 minutes centred on
	 * the current time.
	 */
	public static int OFFSET = 15;
	
	public static void checkAssets() {
		String portletId = AssetNotificationsWebPortletKeys.AssetNotificationsWeb;

		// Failures before or outside the company loop, such as loading the companies, are logged
		// by the outer catch and end the whole run.
		try {
			// Preferences are looked up as owned by the group with the shared plid, so the
			// settings are per site, not per page.
			int ownerType = PortletKeys.PREFS_OWNER_TYPE_GROUP;

			long plid = PortletKeys.PREFS_PLID_SHARED;
			
			List<Company> companies = CompanyLocalServiceUtil.getCompanies();

			DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss");
			
			// All three calendars are taken once at the start, so every company and group in one
			// run shares the same window and the same service context dates.
			Calendar displayCalendar = CalendarFactoryUtil.getCalendar();
			Calendar displayCalendarGT = CalendarFactoryUtil.getCalendar();
			Calendar displayCalendarLT = CalendarFactoryUtil.getCalendar();

			displayCalendarGT.add(Calendar.MINUTE, OFFSET);
			displayCalendarLT.add(Calendar.MINUTE, -OFFSET);

			Date displayDateGT = displayCalendarGT.getTime();
			Date displayDateLT = displayCalendarLT.getTime();

			// With now at 10:00 and OFFSET 15, the bounds format to the digits of 09:45:00 and
			// 10:15:00, matching the format the indexer writes into notificationDate.
			String displayDateFormatGT = dateFormat.format(displayDateGT);
			String displayDateFormatLT = dateFormat.format(displayDateLT);
			
			if (_log.isDebugEnabled()) {
				_log.debug("offset: " + OFFSET);
				_log.debug("displayDateLT: " + displayDateLT + ", displayTimeLT: " + displayDateLT.getTime() + ", displayDateFormatLT: " + displayDateFormatLT);
				_log.debug("displayDateGT: " + displayDateGT + ", displayTimeGT: " + displayDateGT.getTime() + ", displayDateFormatGT: " + displayDateFormatGT);
			}

			for (Company company : companies) {
				
				long companyId = company.getCompanyId();
				
				if (_log.isDebugEnabled()) {
					_log.debug("------ COMPANY: " + company.getWebId() + " (" + companyId + ") ---------");
				}
				
				if (Validator.isNotNull(company)) {
					
					// Errors inside one company are logged here; they skip that company's
					// remaining groups but let the next company run.
					try {
						// The company's default user becomes the acting user for the notifications
						// created below.
						User user = UserLocalServiceUtil.getDefaultUser(companyId);
					
						// Start and end of ALL_POS return every group; only active sites are processed
						// below.
						List<Group> groups = GroupLocalServiceUtil.getCompanyGroups(companyId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
						
						for (Group group : groups) {
							
							long groupId = group.getGroupId();
							
							long ownerId = groupId;
							
							if (group.isActive() && group.isSite()) {
								
								_log.debug("------ GROUP: " + group.getDescriptiveName() + " (groupId: " + groupId + ") ---------");
								
								// A fresh service context for each site carries the company, site
								// and acting user into notification creation.
								ServiceContext serviceContext = new ServiceContext();
								
								serviceContext.setCompanyId(companyId);
								serviceContext.setScopeGroupId(groupId);
								serviceContext.setCreateDate(displayCalendar.getTime());
								serviceContext.setModifiedDate(displayCalendar.getTime());
								serviceContext.setUserId(user.getUserId());
								
								// Returns null when the site never saved this portlet's
								// configuration, and such sites are passed over.
								PortletPreferences portletPreferences = PortletPreferencesLocalServiceUtil.fetchPreferences(
										companyId, ownerId, ownerType, plid, portletId);

								if (Validator.isNotNull(portletPreferences)) {

									boolean notificationsEnabled = GetterUtil.getBoolean(portletPreferences.getValue("notificationsEnabled", "false"));
									
									String notificationsHost = portletPreferences.getValue("notificationsHost", "");
									String notificationsURL = portletPreferences.getValue("notificationsURL", "");
									String notificationsKey = portletPreferences.getValue("notificationsKeys", "");

									// Comma-separated id lists; an empty preference gives an empty
									// array, which later means no class type filtering.
									long notificationsClassTypeIds[] = GetterUtil.getLongValues(StringUtil.split(portletPreferences.getValue("notificationsClassTypeIds", "")));

									long notificationsClassNameIds[] = GetterUtil.getLongValues(StringUtil.split(portletPreferences.getValue("notificationsClassNameIds", "")));

									if (_log.isDebugEnabled()) {
										_log.debug("notificationsEnabled: " + notificationsEnabled);
										_log.debug("notificationsHost: " + notificationsHost);
										_log.debug("notificationsURL: " + notificationsURL);
										_log.debug("notificationsKey: " + notificationsKey);
									}
									
									// Sites whose preferences NotificationUtil.isConfigure rejects
									// are skipped before any search runs.
									if (!NotificationUtil.isConfigure(portletPreferences)) {
										
										_log.debug("Configuración de Notificaciones PUSH NO establecida");
										
										continue;
									}
									
									String[] entryClassNames = new String[0];
									
									// Class name ids that don't resolve are dropped, so there may
									// be fewer searched class names than configured ids.
									for (long notificationsClassNameId : notificationsClassNameIds) {
										
										ClassName className = ClassNameLocalServiceUtil.fetchClassName(notificationsClassNameId);
										
										if (Validator.isNotNull(className)) {
											entryClassNames = ArrayUtil.append(entryClassNames, className.getClassName());
										}
									}
									
									if (_log.isDebugEnabled()) {
										_log.debug("companyId: " + companyId);
										_log.debug("groupId: " + groupId);
										_log.debug("entryClassNames: " + StringUtil.merge(entryClassNames));
										_log.debug("notificationsClassTypeIds: " + StringUtil.merge(notificationsClassTypeIds));
										_log.debug("displayDateFormatLT: " + displayDateFormatLT);
										_log.debug("displayDateFormatGT: " + displayDateFormatGT);
									}
									Hits hits = searchAssets(companyId, groupId, entryClassNames, notificationsClassTypeIds, displayDateFormatLT, displayDateFormatGT);
									
									_log.debug("hits: " + hits.getLength());
									
									for (Document doc : hits.getDocs()) {
										
										_log.debug(doc);

										String className = doc.get("entryClassName");
										// A missing or non-numeric entryClassPK throws here, and
										// the company-level catch then ends processing of the rest
										// of this company.
										long classPK = Long.parseLong(doc.get("entryClassPK"));
										
										AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(className, classPK);
										
										if (_log.isDebugEnabled()) {
											_log.debug("assetEntry: " + assetEntry);
										}
										
										if (Validator.isNotNull(assetEntry)) {
											
											// Class type ids only narrow journal articles. With
											// ids {301}, an article of type 302 is skipped, any
											// other asset class passes, and an empty list lets
											// everything through.
											if (ArrayUtil.isEmpty(notificationsClassTypeIds)
													|| !Validator.equals(assetEntry.getClassName(), JournalArticle.class.getName())
													|| ArrayUtil.contains(notificationsClassTypeIds, assetEntry.getClassTypeId())) {
												
												// The entry's publish date is replaced by the
												// indexed notificationDate, so the duplicate lookup
												// and createNotification both key on the date the
												// notification was scheduled for.
												Date notificationDate = doc.getDate("notificationDate");
												
												assetEntry.setPublishDate(notificationDate);
												
												// Only a record with NotificationUtil.SUCCESS for
												// this classPK and date counts as already sent, so a
												// hit found again by a later run is not notified
												// twice.
												if (Validator.isNull(NotificationLocalServiceUtil.fetchByCP_PD_NS(assetEntry.getClassPK(), assetEntry.getPublishDate(), NotificationUtil.SUCCESS))) {
													
													NotificationUtil.createNotification(portletPreferences, assetEntry, serviceContext);

												} else {
													_log.debug("Notificación ya enviada : assetEntry{classPK: " + assetEntry.getClassPK() + ", publishDate: " + assetEntry.getPublishDate() + "}");
												}

											} else {
												
												_log.debug("No se crea la notifiacion");
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						_log.error(e);
					}
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Builds a search limited to the company, the group and the given entry class names. It has
	 * three required clauses: notificationDate between the two formatted bounds, latest equal to
	 * true, and groupId equal to the group.
	 */
	private static Hits searchAssets(
			long companyId, 
			long groupId, 
			String entryClassNames[], 
			long notificationsClassTypeIds[], 
			String displayDateFormatLT, 
			String displayDateFormatGT) throws Exception {

		SearchContext searchContext = new SearchContext();

		searchContext.setCompanyId(companyId);
		searchContext.setGroupIds(new long[] {groupId});
		searchContext.setEntryClassNames(entryClassNames);

		// Clauses are appended one by one to this initially empty array and then set on the
		// context together.
		BooleanClause<Query>[] booleanClauses = new BooleanClause[0];

		//publishDate
		
		BooleanQuery booleanQueryPublishDate = BooleanQueryFactoryUtil.create(searchContext);
		
		booleanQueryPublishDate.addRangeTerm("notificationDate", displayDateFormatLT, displayDateFormatGT);
		
		BooleanClause<Query> booleanClausePublishDate = BooleanClauseFactoryUtil.create(searchContext, booleanQueryPublishDate, BooleanClauseOccur.MUST.getName());
		
		booleanClauses = ArrayUtil.append(booleanClauses, booleanClausePublishDate);
		
		//visible
		
		BooleanQuery booleanQueryVisible = BooleanQueryFactoryUtil.create(searchContext);
		
		booleanQueryVisible.addRequiredTerm("latest", true);
		
		BooleanClause<Query> booleanClauseVisible = BooleanClauseFactoryUtil.create(searchContext, booleanQueryVisible, BooleanClauseOccur.MUST.getName());
		
		booleanClauses = ArrayUtil.append(booleanClauses, booleanClauseVisible);

		//groupId
		
		BooleanQuery booleanQueryGroupId = BooleanQueryFactoryUtil.create(searchContext);
		
		booleanQueryGroupId.addRequiredTerm("groupId", groupId);
		
		BooleanClause<Query> booleanClauseGroupId = BooleanClauseFactoryUtil.create(searchContext, booleanQueryGroupId, BooleanClauseOccur.MUST.getName());
		
		booleanClauses = ArrayUtil.append(booleanClauses, booleanClauseGroupId);
		
		//set booleanClauses
		
		searchContext.setBooleanClauses(booleanClauses);
		
		// The faceted searcher runs the query across the indexers of the entry class names set on
		// the context.
		Indexer indexer = FacetedSearcher.getInstance();

		return indexer.search(searchContext);
	}
}
