/*
 * Wraps the journal article local service. When an article moves from scheduled to approved and
 * its service context has no theme display, its last publish date is set to the current time
 * before the normal status update runs. All other calls pass straight through to the wrapped
 * service.
 */
package as.asac.asset.notifications.web.search;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceWrapper;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
	immediate = true,
	property = {
	},
	service = ServiceWrapper.class
)
public class JournalArticleServiceWrapper extends JournalArticleLocalServiceWrapper {

	private static final Log _log = LogFactoryUtil.getLog(
		JournalArticleServiceWrapper.class);

	// Starts with no wrapped service; the referenced setter below supplies it, so updateStatus
	// relies on that injection having happened first.
	public JournalArticleServiceWrapper() {
		super(null);
	}
	
	@Override
	public JournalArticle updateStatus(long userId, JournalArticle article,
			int status, String articleURL, ServiceContext serviceContext,
			Map<String, Serializable> workflowContext) throws PortalException {
		
		if (_log.isDebugEnabled()) {
			_log.debug("updateStatus DATE: " + new Date());
			_log.debug("updateStatus version: " + article.getVersion());
			_log.debug("updateStatus article: " + article.getStatus());
			_log.debug("updateStatus status: " + status);
			_log.debug("updateStatus groupId: " + serviceContext.getThemeDisplay());
		}

		// All three conditions must hold: a service context carrying a theme display, or any other
		// status pair such as draft to approved, leaves the date untouched.
		if (Validator.isNull(serviceContext.getThemeDisplay()) 
				&& Validator.equals(article.getStatus(), WorkflowConstants.STATUS_SCHEDULED)
				&& Validator.equals(status, WorkflowConstants.STATUS_APPROVED)) {
			
			article.setLastPublishDate(new Date());
		}
		
		// Delegates with the same article object, so the date set above travels with it.
		return super.updateStatus(userId, article, status, articleURL, serviceContext, workflowContext);
	}

	@Reference(unbind = "-")
	private void setJournalArticleLocalService(
		JournalArticleLocalService journalArticleLocalService) {

		setWrappedService(journalArticleLocalService);
	}

}
