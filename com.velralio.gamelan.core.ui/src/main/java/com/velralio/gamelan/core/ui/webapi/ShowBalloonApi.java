/*
 * Handles HTTP POST requests by reading the title, body, type and autoHide parameters and asking
 * the tray icon to show a balloon with them. It then replies with status 200 and an empty body.
 */
package com.velralio.gamelan.core.ui.webapi;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.tasktray.Status;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * タスクトレイアイコンにバルーンを表示するAPIを提供するサーブレット。
 *
 */
public class ShowBalloonApi extends HttpServlet {

	private static final long serialVersionUID = -8875125563714196330L;

	/*
	 * (非 Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost
	 * (javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Logger.getLogger().info("doPost", "");
		String title = req.getParameter("title");
		String body = req.getParameter("body");
		String typeStr = req.getParameter("type");
		Status type = null;

		// The match ignores case; a missing or unknown type falls to NONE, so "warning" gives
		// WARNING but "fatal" gives NONE.
		if ("ERROR".equalsIgnoreCase(typeStr)) {
			type = Status.ERROR;
		} else if ("INFO".equalsIgnoreCase(typeStr)) {
			type = Status.INFO;
		} else if ("WARNING".equalsIgnoreCase(typeStr)) {
			type = Status.WARNING;
		} else {
			type = Status.NONE;
		}

		// Only "true" in any case turns auto-hide on; an absent or other value gives false.
		boolean autoHide = "true".equalsIgnoreCase(req.getParameter("autoHide"));
		Activator.getTrayIcon().showBalloon(title, body, type, autoHide, null);

		// This is reached only after showBalloon returns normally, and nothing is written to the
		// body.
		resp.setStatus(HttpServletResponse.SC_OK);
	}

}
