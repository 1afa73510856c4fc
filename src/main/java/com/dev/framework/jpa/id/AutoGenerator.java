package com.dev.framework.jpa.id;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGeneratorHelper;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.IntegralDataTypeHolder;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.type.Type;
import org.springframework.orm.jpa.vendor.Database;

/**
 * Id generator that defers to database identity on MySQL and reads a sequence on Oracle, chosen by
 * the hibernate.database property.
 */
public class AutoGenerator extends IdentityGenerator implements Configurable{

	/** Logger */
	private static final Log log = LogFactory.getLog(SequenceGenerator.class.getName());
	
	/** The name of the hibernate database property */
	private static final String HIBERNATE_DATABASE="hibernate.database";
	
	/** The identity of the table */
	private static final String TABLES="identity_tables";

	/** The sequence name created for the generator. */
	private String sequenceName;

	/** The type of identifier used as the identifier. */
	private Type identifierType;

	/** The sql select query */
	private String sql;

	/**
	 * Generate a new identifier based on the instructions passed in.
	 */
	public Serializable generate(SessionImplementor session, Object entity) throws HibernateException {
		Serializable result = null;
		// The property value must match a Spring Database enum name exactly, otherwise valueOf
		// throws; it defaults to MYSQL when unset.
		Database database=Database.valueOf(SystemConfigProperties.getProperty(HIBERNATE_DATABASE, "MYSQL"));
		if(Database.MYSQL==database){
			// On MySQL the id is left to the insert itself and read back afterwards.
			result=IdentifierGeneratorHelper.POST_INSERT_INDICATOR;
		}else if(Database.ORACLE==database){
			result = generateHolder(session).makeValue();
		}else{
			// Any database other than MySQL or Oracle is rejected at id generation time.
			throw new HibernateException(String.format("自定义主键生成器不支持%s数据库",database.toString()));
		}		
		return result;
	}
	
	/**
	 * Configure the generator. The configuration parameters are:
	 * <ul>
	 *  <li>sequence</li>
	 *  <li>identity_tables</li>
	 * </ul>
	 */
	public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
		Database database=Database.valueOf(SystemConfigProperties.getProperty(HIBERNATE_DATABASE, "MYSQL"));
		// Only Oracle needs a sequence, so on MySQL nothing is configured and sql stays null.
		if(Database.ORACLE==database){//如果是ORACLE数据库，则需要实例化SEQ
			//sequnce如果有设置，则用查询出来的名字，否则就拼一个SEQ名
			String param_seqvalue=params.getProperty("sequence", SystemConfigProperties.getProperty("sequence", ""));
			if(param_seqvalue==null||"".equals(param_seqvalue)){
				//没设置过sequence,则自动生成
				sequenceName="seq_"+params.getProperty(TABLES);
				// Names longer than 30 characters fall back to one shared sequence, which follows
				// the 30-character identifier limit on older Oracle versions; for example, a
				// 27-character table name gives "seq_" plus 27 = 31 characters.
				if(sequenceName.length()>30){
					sequenceName="hibernate_sequence";
				}
			}else{
				sequenceName=param_seqvalue;
			}
			identifierType=type;
			// The select statement for the next sequence value is built once here and reused for
			// every id.
			sql=dialect.getSequenceNextValString(sequenceName);
		}
	}

	/**
	 * Generate holder for the next value of the sequence
	 */
	@SuppressWarnings("deprecation")
	protected IntegralDataTypeHolder generateHolder(final SessionImplementor session) {
		try {
			PreparedStatement st = session.getTransactionCoordinator().getJdbcCoordinator().getStatementPreparer().prepareStatement(sql);
			try {

				ResultSet rs = session.getTransactionCoordinator().getJdbcCoordinator().getResultSetReturn().extract(st);
				try {
					// The query returns one row; the value is read from its first column.
					rs.next();
					IntegralDataTypeHolder result = buildHolder();
					result.initialize(rs, 1L);
					log.debug(String.format("Sequence identifier generated: %s", result));
					return result;
				} finally {
					// The result set and then the statement are released in finally blocks, so
					// neither is left open when reading fails.
					session.getTransactionCoordinator().getJdbcCoordinator().release(rs, st);
				}
			} finally {
				session.getTransactionCoordinator().getJdbcCoordinator().release(st);
			}
		} catch (SQLException sqle) {
			throw session.getFactory().getSQLExceptionHelper().convert(sqle, "could not get next sequence value", sql);
		}
	}

	/**
	 * Builds the <code>IntegralDataTypeHolder</code> according to the type of
	 * Java class used as identifier.
	 * @return the instantiated <code>IntegralDataTypeHolder</code>.
	 */
	protected IntegralDataTypeHolder buildHolder() {
		// The holder matches the id's Java type, such as Long or Integer.
		return IdentifierGeneratorHelper.getIntegralDataTypeHolder(identifierType.getReturnedClass());
	}
}
