/*
 * Records one print job per HTTP request. GET is handled the same as POST. setLogData validates
 * the request parameters and copies them into a PrintLogData, which PrintLogWriter.write then
 * stores. A null from setLogData means invalid input and sets HTTP 400, an SQLException from the
 * write sets 500, and otherwise the status is 200. The logger field is fetched again at the start
 * of each request, and every log call is skipped while it is null.
 */
package com.velralio.gamelan.print.logreport.webapi;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.print.logreport.Activator;
import com.velralio.gamelan.print.logreport.data.PrintLogData;
import com.velralio.gamelan.print.logreport.data.PrintLogWriter;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PrintLogServlet：印刷ログを書き込むためのサーブレット
 *
 */
public class PrintLogServlet extends HttpServlet {

	/** 印刷タイムスタンプ */
	public static final String TIMESTAMP = "Timestamp";
	/** ジョブ名 */
	public static final String JOB_NAME = "JobName";
	/** ユーザ名 */
	public static final String USER_NAME = "UserName";
	/** 用紙枚数 */
	public static final String PAPER_COUNT = "PaperCount";
	/** ページ数 */
	public static final String PAGE_COUNT = "PageCount";
	/** 部数 */
	public static final String COPIES = "Copies";
	/** プリンタ名 */
	public static final String PRINTER_NAME = "PrinterName";
	/** カラー */
	public static final String COLOR = "Color";
	/** 両面 */
	public static final String DUPLEX = "Duplex";
	/** Nup */
	public static final String NUP = "Nup";
	
	/** ロガー */
	private Logger logger;

	/**
	 * {@inheritDoc}
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	IOException {
		// loggerをセット
		LoggerProvider loggerProvider = Activator.getLoggerProvider();
		// When the provider is absent, the field keeps whatever logger an earlier request set,
		// which may be none.
		if(loggerProvider != null)
			logger = loggerProvider.getDefaultLogger(Activator.PLUGIN_ID);
		
		// log書き込み情報を取得
		PrintLogData logData = setLogData(request);
		// リクエストパラメータをチェックして正しくない場合、HTTP 400をレスポンスで返す
		if (logData == null) {
			if (logger != null)
				logger.error("Write PrintLog Request parameters are wrong.");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// PrintLog書き込み
		try {
			// Runs only after validation succeeded, so the writer never receives a null record.
			PrintLogWriter.write(logData);
		}
		catch (SQLException e) {
			if (logger != null)
				logger.error("Cannot connect or write to the PrintLog DB.", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// 正常時は、HTTP 200をレスポンスで返す
		response.setStatus(HttpServletResponse.SC_OK);
		if (logger != null)
			logger.info("Wrote PrintLog Record.");
	}

	/**
	 * PrintLogに書き込むデータをセットする
	 * @param request リクエスト
	 * @return PrintLogに書き込むデータ
	 */
	private PrintLogData setLogData(HttpServletRequest request) {
		PrintLogData logData = new PrintLogData();
		// Timestamp
		String timestampStr = request.getParameter(TIMESTAMP);
		long timestamp;
		try {
			// A missing parameter also ends up here, because parsing null throws
			// NumberFormatException.
			timestamp = Long.parseLong(timestampStr);
		} catch (NumberFormatException e) {
			timestamp = 0;
		}
		// Negative values are treated like unparseable ones, so "-5" is stored as 0 rather than
		// rejecting the request.
		if(timestamp <= 0)
			timestamp = 0;
		logData.setTimestamp(timestamp);
		
		// ジョブ名
		logData.setJobName(request.getParameter(JOB_NAME));

		// ユーザ名
		String userName = request.getParameter(USER_NAME);
		// The user name is the only text parameter that is required; job and printer names may be
		// null.
		if (userName == null || userName.length() == 0)
			return null;
		logData.setUserName(userName);

		// プリンタ名
		logData.setPrinterName(request.getParameter(PRINTER_NAME));

		// ユーザ名以外 intで取得できるか確認
		String[] paramList = { PAPER_COUNT, PAGE_COUNT, COPIES, COLOR, DUPLEX, NUP };
		// 取得した各値を格納する配列
		int[] infoList = new int[paramList.length];
		// Any missing or non-integer value among these six rejects the whole request, for example
		// PageCount "abc".
		for (int i = 0; i < paramList.length; i++) {
			String param = request.getParameter(paramList[i]);
			int num;
			try {
				num = Integer.parseInt(param);
			} catch (NumberFormatException e) {
				return null;
			}
			// 0または1以外の数値の場合はエラー
			if (3 <= i && i <= 4){
				// Indices 3 and 4 are Color and Duplex, which act as 0/1 flags; Nup at index 5
				// accepts any int.
				if (num != 0 && num != 1)
					return null;
			}
			infoList[i] = num;
		}
		
		logData.setPaperCount(infoList[0]);
		logData.setPageCount(infoList[1]);
		logData.setCopies(infoList[2]);
		logData.setColor((byte) infoList[3]);
		logData.setDuplex((byte) infoList[4]);
		// The byte cast keeps only the low eight bits, so an Nup of 258 is stored as 2.
		logData.setNup((byte) infoList[5]);

		return logData;
	}

	/**
	 * SUID
	 */
	private static final long serialVersionUID = 3951239017650432089L;

}
