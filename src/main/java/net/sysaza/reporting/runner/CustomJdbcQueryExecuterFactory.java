/*
 * Makes JasperReports create CustomJdbcQueryExecuter instances, so report SQL goes through its
 * security rewriting.
 */
package net.sysaza.reporting.runner;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/**
 * Apply custom JDBC query adapter to JasperReports
 */
public class CustomJdbcQueryExecuterFactory extends JRJdbcQueryExecuterFactory {
  /**
   * Returns a new executer for each call with the same arguments. All other behaviour is inherited
   * from JRJdbcQueryExecuterFactory.
   */
  public JRQueryExecuter createQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset, Map<String, ? extends JRValueParameter> parameters) {
    return new CustomJdbcQueryExecuter(jasperReportsContext, dataset, parameters);
  }
}
