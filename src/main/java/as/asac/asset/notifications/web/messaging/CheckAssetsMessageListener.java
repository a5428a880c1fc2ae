/*
 * Schedules and runs the periodic asset check. OSGi injects the trigger factory and the scheduler
 * helper through the setters before activate runs. activate builds an interval trigger of
 * CheckAssetsUtil.OFFSET minutes and registers this listener on the scheduler dispatch
 * destination. Each dispatch then calls CheckAssetsUtil.checkAssets, and deactivate unregisters
 * the listener so that no check runs after the component stops.
 */
package as.asac.asset.notifications.web.messaging;

import as.asac.asset.notifications.web.util.CheckAssetsUtil;

import com.liferay.portal.kernel.messaging.BaseMessageListener;
import com.liferay.portal.kernel.messaging.DestinationNames;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.SchedulerEntryImpl;
import com.liferay.portal.kernel.scheduler.TimeUnit;
import com.liferay.portal.kernel.scheduler.Trigger;
import com.liferay.portal.kernel.scheduler.TriggerFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Runs the scheduled check every CheckAssetsUtil.OFFSET minutes, so that windows overlap.
 */
@Component(immediate = true, service = CheckAssetsMessageListener.class)
public class CheckAssetsMessageListener extends BaseMessageListener {

	@Activate
	protected void activate() {
		String className = CheckAssetsMessageListener.class.getName();

		// The class name serves as both the job name and the group name, and no start or end date
		// is given.
		Trigger trigger = _triggerFactory.createTrigger(
			className, className, null, null, CheckAssetsUtil.OFFSET, TimeUnit.MINUTE);

		_schedulerEngineHelper.register(
			this, new SchedulerEntryImpl(className, trigger), DestinationNames.SCHEDULER_DISPATCH);
	}

	@Deactivate
	protected void deactivate() {
		_schedulerEngineHelper.unregister(this);
	}

	@Override
	protected void doReceive(Message message) {
		// Nothing in the message is used, so every dispatch runs the same full check.
		CheckAssetsUtil.checkAssets();
	}

	@Reference(unbind = "-")
	protected void setSchedulerEngineHelper(SchedulerEngineHelper schedulerEngineHelper) {
		_schedulerEngineHelper = schedulerEngineHelper;
	}

	@Reference(unbind = "-")
	protected void setTriggerFactory(TriggerFactory triggerFactory) {
		_triggerFactory = triggerFactory;
	}

	private SchedulerEngineHelper _schedulerEngineHelper;
	private TriggerFactory _triggerFactory;

}
