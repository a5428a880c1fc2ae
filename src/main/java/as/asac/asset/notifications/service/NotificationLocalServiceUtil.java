/*
 * Keeps delivery records of asset notifications in the AsacNotification table over the portal's
 * JDBC connections. Each public method opens and closes its own connection from _getConnection,
 * which first creates the table if it is missing, so no setup call has to come first.
 * addNotification inserts a row, and fetchByCP_PD_NS tells whether a row with the same classPK,
 * publish date and status exists.
 */
package as.asac.asset.notifications.service;

import as.asac.asset.notifications.model.Notification;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Records the notifications in the portal's database, in a table the module creates where it is
 * missing.
 */
public class NotificationLocalServiceUtil {

	public static Notification addNotification(long classPK, Date publishDate, int status)
		throws SQLException {

		try (Connection connection = _getConnection();
			PreparedStatement ps = connection.prepareStatement(
				"insert into AsacNotification (classPK, publishDate, status) values (?, ?, ?)")) {

			ps.setLong(1, classPK);
			// A null publishDate throws NullPointerException here, and try-with-resources still
			// closes the connection.
			ps.setTimestamp(2, new Timestamp(publishDate.getTime()));
			ps.setInt(3, status);

			ps.executeUpdate();
		}

		return new Notification(classPK, publishDate, status);
	}

	public static Notification fetchByCP_PD_NS(long classPK, Date publishDate, int status)
		throws SQLException {

		try (Connection connection = _getConnection();
			PreparedStatement ps = connection.prepareStatement(
				"select classPK from AsacNotification where classPK = ? and publishDate = ? and " +
					"status = ?")) {

			ps.setLong(1, classPK);
			ps.setTimestamp(2, new Timestamp(publishDate.getTime()));
			ps.setInt(3, status);

			try (ResultSet rs = ps.executeQuery()) {
				// The row's content is not read: a match rebuilds the notification from the
				// arguments, and no match gives null.
				return rs.next() ? new Notification(classPK, publishDate, status) : null;
			}
		}
	}

	private static Connection _getConnection() throws SQLException {
		Connection connection = DataAccess.getConnection();

		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(
				"create table if not exists AsacNotification (classPK bigint not null, " +
					"publishDate timestamp not null, status integer not null)");
		}
		catch (SQLException sqle) {
			// The caller never receives the connection when the table statement fails, so it is
			// released here before the exception is rethrown.
			DataAccess.cleanUp(connection);

			throw sqle;
		}

		return connection;
	}

}
