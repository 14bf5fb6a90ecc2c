/* Stand-in for the host's zendatra.jdbc.JdbcManager: written from the project's calls (the host itself can't be had). */
package zendatra.jdbc;

import java.util.Locale;

/** Tells which database product a JdbcWorkspace talks to (from the driver's product name). */
public class JdbcManager {
	private final String m_product;
	JdbcManager(String productName) {
		m_product = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
	}
	public boolean isOracle() {
		return m_product.contains("oracle");
	}
	public boolean isTamino() {
		return m_product.contains("tamino");
	}
	public boolean isSybase() {
		return m_product.contains("sybase") || m_product.contains("adaptive server");
	}
	public boolean isInformix() {
		return m_product.contains("informix");
	}
	public boolean isDB2() {
		return m_product.contains("db2");
	}
	public boolean isPostgreSQL() {
		return m_product.contains("postgres");
	}
}
