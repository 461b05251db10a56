/*
 * Exposes a policy node's CosDetail, COSList and user lists as lazily built, cached values. Each
 * getter computes on its first call and stores the result in a volatile field. Concurrent first
 * calls may each compute, and the last store is kept; later calls return the stored value.
 */
package teltabex.applib.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class PolicySettings {
	private final LayeredNode tree;

	private volatile ValueMap detail;
	private volatile Set cosIds;
	private volatile Set users;

	public PolicySettings(LayeredNode node) {
		this.tree = node;
	}
	
	public String getName() {
		return tree.getName();
	}
	
	public ValueMap getDetail() {
		if (detail == null) {
			detail = tree.getResource("CosDetail").getValue().getMap();
		}
		return detail;
	}
	
	public Set getCosIds() {
		if (cosIds == null) {
			Set set = new HashSet();
			// Entries that are empty or not integers are dropped without notice.
			for (String s : tree.getResource("COSList").getStringList()) {
				if (s.length() > 0) {
					try {
						set.add(Integer.valueOf(s));
					}
					catch (NumberFormatException e) {
						/* ignore */
					}
				}
			}
			cosIds = set;
		}
		return cosIds;
	}

	public Set getUsers() {
		if (users == null) {
			Set set = new HashSet();
			// Users come from UserList, which defaults to none, plus UserListFile; every name is
			// lower-cased.
			for (String s : tree.getResource("UserList").getStringListOr(new String[0])) {
				if (s.length() > 0) {
					set.add(s.toLowerCase());
				}
			}
			
			String file = tree.getResource("UserListFile").getStringOr("");
			if (file.length() > 0) {
				String txt = "";
				try {
					FileInputStream in = new FileInputStream(file);
					try {
						// The file is read as GBK, one name per line. If reading fails, the error
						// is logged and only the UserList names remain.
						txt = StreamUtil.readString(in, "GBK");
					} finally {
						in.close();
					}
				}
				catch (IOException e) {
					Config.LOG.logError("Load policy user list file '"+ file + "' failed", e);
				}
				for (StringTokenizer st = new StringTokenizer(txt, "\n"); st.hasMoreTokens(); ) {
					String s = st.nextToken().trim();
					if (s.length() > 0) {
						set.add(s.toLowerCase());
					}
				}
			}
			
			// An empty result is replaced by the shared immutable empty set.
			users = set.isEmpty() ? Collections.emptySet() : set;
		}
		return users;
	}
}
