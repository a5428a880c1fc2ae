package as.asac.asset.notifications.model;

import java.util.Date;

/**
 * A notification sent, or tried, for an asset: its classPK, the publish date it was sent for and
 * the status of the delivery.
 */
public class Notification {

	public Notification(long classPK, Date publishDate, int status) {
		_classPK = classPK;
		_publishDate = publishDate;
		_status = status;
	}

	public long getClassPK() {
		return _classPK;
	}

	public Date getPublishDate() {
		return _publishDate;
	}

	public int getStatus() {
		return _status;
	}

	private final long _classPK;
	private final Date _publishDate;
	private final int _status;

}
