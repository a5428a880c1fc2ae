/*
 * Adds a numeric notificationDate field to each indexed journal article that is the latest version
 * and approved, giving the scheduled check one date to range-search on. The date is the article's
 * last publish date when set. Otherwise a first version already past its publish date takes its
 * status date, and any other article takes the indexed publish date. Only postProcessDocument
 * changes anything; the other hooks just log.
 */
package as.asac.asset.notifications.web.search;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.model.JournalArticleConstants;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.IndexerPostProcessor;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Summary;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.osgi.service.component.annotations.Component;

@Component(
	immediate = true,
	property = {
		"indexer.class.name=com.liferay.journal.model.JournalArticle"
	},
	service = IndexerPostProcessor.class
)
public class JournalArticleIndexerPostProcesor implements IndexerPostProcessor {
	
	// Does nothing beyond debug logging, like the other query and summary hooks in this class.
	public void postProcessContextBooleanFilter(BooleanFilter contextBooleanFilter,
			SearchContext searchContext) throws Exception {
		_log.debug("postProcessContextBooleanFilter");

	}

	public void postProcessDocument(Document document, Object object) throws Exception {
		
		_log.debug("postProcessDocument: ");
		
		// The component is registered for JournalArticle only, so the indexed object is cast
		// without a check.
		JournalArticle journalArticle = (JournalArticle)object;

		String notificationDateKey = "notificationDate";
		
		// Formats dates as yyyyMMddHHmmss digit strings, which sort in time order when read as
		// numbers; one minute later adds 100 to the value when the hour doesn't roll over.
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss");
		
		Date now = new Date();
		
		// Read from the document the base indexer has already filled; missing values become false,
		// 0 or 0.0.
		boolean latest = GetterUtil.getBoolean(document.get("latest"));
		String publishDate = document.get(Field.PUBLISH_DATE);
		String displayDate = document.get(Field.DISPLAY_DATE);
		double version = GetterUtil.getDouble(document.get(Field.VERSION));
		int status = GetterUtil.getInteger(document.get(Field.STATUS));
		
		if (_log.isDebugEnabled()) {
			_log.debug(document);
			_log.debug("now: " + now);
			_log.debug("latest: " + latest);
			_log.debug("publishDate: " + publishDate);
			_log.debug("displayDate: " + displayDate);
			_log.debug("statusDate: " + dateFormat.format(journalArticle.getStatusDate()));
			_log.debug("statusUserName: " + journalArticle.getStatusByUserName());
			_log.debug("statusUserId: " + journalArticle.getStatusByUserId());
			_log.debug("version: " + version);
			_log.debug("status: " + status);
		}
		
		// Articles that are not the latest version or not approved get no notificationDate, so the
		// notification range search never matches them.
		if (latest && Validator.equals(status, WorkflowConstants.STATUS_APPROVED)) {
			// A last publish date, set when a scheduled article became approved, takes priority
			// over every other date.
			if (Validator.isNotNull(journalArticle.getLastPublishDate())) {
				document.addNumber(notificationDateKey, dateFormat.format(journalArticle.getLastPublishDate()));
			} else {
				// A missing indexed publish date parses to 0, which compares as already past.
				long publishDateValue = GetterUtil.getLong(publishDate);
				long nowDateValue = GetterUtil.getLong(dateFormat.format(now));
				
				// A first version whose publish date has already passed is stamped with its status
				// date, so it falls in the check window of its approval instead of one already
				// gone. All other cases keep the publish date, future ones included.
				if (Validator.equals(journalArticle.getVersion(), JournalArticleConstants.VERSION_DEFAULT) && publishDateValue < nowDateValue) {
	
					document.addNumber(notificationDateKey, dateFormat.format(journalArticle.getStatusDate()));
				} else {
					// The indexed publish date string is passed on unchanged as the number value.
					document.addNumber(notificationDateKey, publishDate);
				}
			}
		}
		
		
	}

	public void postProcessFullQuery(BooleanQuery fullQuery, SearchContext searchContext)
			throws Exception {
		_log.debug("postProcessFullQuery");

	}

	public void postProcessSearchQuery(BooleanQuery searchQuery, BooleanFilter fullQueryBooleanFilter,
			SearchContext searchContext) throws Exception {
		_log.debug("postProcessSearchQuery");

	}

	public void postProcessSummary(Summary summary, Document document, Locale locale, String snippet) {
		_log.debug("postProcessSummary");

	}
	
	public void postProcessContextQuery(BooleanQuery contextQuery, SearchContext searchContext)
			throws Exception {
		_log.debug("postProcessContextQuery");

	}

	public void postProcessSearchQuery(BooleanQuery searchQuery, SearchContext searchContext)
			throws Exception {
		_log.debug("postProcessSearchQuery");

	}
	
	private static final Log _log = LogFactoryUtil.getLog(
		JournalArticleIndexerPostProcesor.class);
}
