package com.velralio.gamelan.core.log.logger;

/**
 * The interface of UsageLogger, it provide the method of writing the log to DB
 * 
 */
public interface UsageLogger
{

	/**
	 * Write a row to the database table using current system time
	 * 
	 * @param module Which is a required column of the AuditLogger database table
	 * @param optionType a optional column of the AuditLogger database table
	 * @param message the specify message
	 */
	public void write(String module, String optionType, String message);

	/**
	 * Write a row to the database table using the given time
	 * 
	 * @param createTime the specify create time in unix format
	 * @param module Which is a required column of the AuditLogger database table
	 * @param optionType a optional column of the AuditLogger database table
	 * @param message the specify message
	 */
	public void write(long createTime, String module, String optionType, String message);
}
