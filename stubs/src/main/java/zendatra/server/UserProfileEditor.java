/* Stand-in for the host's zendatra.server.UserProfileEditor: written from the project's calls (the host itself can't be had). */
package zendatra.server;

import java.io.*;
import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.resource.*;
import zendatra.shared.*;

/**
 * Reads and changes a user's topics. A topic is a binder stored as <AppData>/users/<user>/<topic>.hda
 * (binder text). Changes come as binder locals numTopics and topicString1..n:
 * "deleteSets:topic:rs1,rs2", "updateRows:topic:rs:keyColumn,valueColumn:n" (row i from locals
 * keyColumn<i>, valueColumn<i>; a row with the same key is replaced), "updateKeys:topic:k1,k2"
 * (locals copied into the topic's local data) and "deleteKeys:topic:k1,k2".
 */
public class UserProfileEditor {
	private final String m_user;

	UserProfileEditor(String user) {
		m_user = user;
	}

	/** The stored topic, or an empty one. */
	public TopicInfo loadTopicInfo(String topic) throws DataException, ServiceException {
		TopicInfo info = readTopic(m_user, topic);
		if (info == null) {
			info = new TopicInfo();
			info.m_data = new DataBinder();
		}
		return info;
	}

	/** Host-internal: the stored topic of a user, null when none is stored. */
	public static TopicInfo readTopic(String user, String topic) throws DataException, ServiceException {
		DataBinder data = new DataBinder();
		if (!ResourceUtils.serializeDataBinder(userDir(user), fileName(topic), data, false, false)) {
			return null;
		}
		TopicInfo info = new TopicInfo();
		info.m_data = data;
		return info;
	}

	/** Host-internal: gives the user data the user's stored topics (UserData.putTopicInfo). */
	public static void loadStoredTopics(UserData userData) throws DataException, ServiceException {
		File[] files = new File(userDir(userData.m_name)).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String n = f.getName();
			if (n.endsWith(".hda")) {
				String topic = n.substring(0, n.length() - 4);
				userData.putTopicInfo(topic, readTopic(userData.m_name, topic));
			}
		}
	}

	/**
	 * Host-internal: applies the topic changes listed in the binder (numTopics, topicString<i>),
	 * saves the changed topics, gives them to the user data and removes those locals.
	 */
	public static void applyTopicEdits(UserData userData, DataBinder binder) throws DataException, ServiceException {
		String user = userData.m_name;
		int n = NumberUtils.parseInteger(binder.getLocal("numTopics"), 0);
		Map<String, DataBinder> changed = new LinkedHashMap<>();
		for (int i = 1; i <= n; i++) {
			String edit = binder.getLocal("topicString" + i);
			binder.removeLocal("topicString" + i);
			if (edit == null || edit.length() == 0) {
				continue;
			}
			String[] parts = edit.split(":");
			if (parts.length < 3) {
				throw new DataException("Bad topic change '" + edit + "'.");
			}
			DataBinder data = changed.get(parts[1]);
			if (data == null) {
				TopicInfo info = readTopic(user, parts[1]);
				data = info == null ? new DataBinder() : info.m_data;
				changed.put(parts[1], data);
			}
			applyEdit(parts, binder, data);
		}
		binder.removeLocal("numTopics");
		for (Map.Entry<String, DataBinder> e : changed.entrySet()) {
			if (!ResourceUtils.serializeDataBinder(userDir(user), fileName(e.getKey()), e.getValue(), true, false)) {
				throw new ServiceException("Unable to save the topic " + e.getKey() + " of user " + user + ".");
			}
			TopicInfo info = new TopicInfo();
			info.m_data = e.getValue();
			userData.putTopicInfo(e.getKey(), info);
		}
	}

	private static void applyEdit(String[] parts, DataBinder binder, DataBinder data) throws DataException, ServiceException {
		String op = parts[0];
		if (op.equals("deleteSets")) {
			for (String rs : parts[2].split(",")) {
				data.removeResultSet(rs.trim());
			}
		} else if (op.equals("updateKeys") || op.equals("deleteKeys")) {
			for (String key : parts[2].split(",")) {
				String value = binder.getLocal(key.trim());
				if (op.equals("deleteKeys") || value == null) {
					data.removeLocal(key.trim());
				} else {
					data.putLocal(key.trim(), value);
				}
			}
		} else if (op.equals("updateRows") && parts.length >= 5) {
			String[] cols = parts[3].split(",");
			int rows = NumberUtils.parseInteger(parts[4], 0);
			DataResultSet rs = (DataResultSet) data.getResultSet(parts[2]);
			if (rs == null) {
				rs = new DataResultSet(cols);
				data.addResultSet(parts[2], rs);
			}
			for (int j = 1; j <= rows; j++) {
				Vector row = new Vector();
				for (String c : cols) {
					String v = binder.getLocal(c + j);
					row.add(v == null ? "" : v);
				}
				for (boolean ok = rs.first(); ok; ok = rs.next()) {
					if (row.get(0).equals(rs.getStringValue(0))) {
						rs.deleteCurrentRow();
						break;
					}
				}
				rs.addRow(row);
			}
		} else {
			throw new DataException("Bad topic change '" + String.join(":", parts) + "'.");
		}
	}

	private static String userDir(String user) {
		String dir = DirectoryLocator.getAppDataDirectory() + "users/" + safe(user) + "/";
		new File(dir).mkdirs();
		return dir;
	}

	private static String fileName(String topic) {
		return safe(topic) + ".hda";
	}

	private static String safe(String name) {
		return String.valueOf(name).toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
	}
}
