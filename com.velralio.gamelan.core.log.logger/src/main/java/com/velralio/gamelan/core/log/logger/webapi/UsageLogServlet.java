/*
 * Accepts one usage record per request, built from the timestamp, id, function and message
 * parameters, and hands it to the usage logger of the bound LoggerProvider. GET is treated exactly
 * like POST. A request without id or function gets 400, a missing provider gives 500, and a stored
 * record gives 200. The provider is held in a static field, so every instance shares whatever
 * setProvider last bound until unsetProvider releases it.
 */
package com.velralio.gamelan.core.log.logger.webapi;

import com.velralio.gamelan.core.log.logger.LogLevel;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.util.LoggerLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UsageLogサービス
 *
 */
public class UsageLogServlet extends HttpServlet {

    /**
     * シリアル
     */
    private static final long serialVersionUID = -7904146479098111470L;

    /**
     * ロガープロバイダ
     */
    private static LoggerProvider provider = null;
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LoggerLogger.log(LogLevel.INFO, "Do Log Post.");

        String strDate = request.getParameter("timestamp");
        String userId = request.getParameter("id");
        String funcId = request.getParameter("function");
        String message = request.getParameter("message");

        // Unixtime変換
        long unixtime = 0;
        if (userId == null || userId.length() == 0) {
            // idを必ず設定させる
            LoggerLogger.log(LogLevel.ERROR, "Request isnot correct. id is null.");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        } else if (funcId == null || funcId.length() == 0) {
            // functionを必ず設定させる
            LoggerLogger.log(LogLevel.ERROR, "Request isnot correct. function is null.");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        } else {
            try {
                // A missing timestamp also lands in the catch, because parsing null throws
                // NumberFormatException. So "abc" or an absent parameter gives 0, while "42" gives
                // 42.
                unixtime = new Long(strDate);
            } catch (NumberFormatException nfe) {
                // 変換に失敗した場合は時刻を0とする
                unixtime = 0;
            }
            
            // 0以下になった場合は0とする
            if (unixtime <= 0) {
                // Negative values such as "-5" are clamped to 0, so 0 is the only marker for an
                // unknown or invalid time.
                unixtime = 0;
            }
            
            // データベースに保存
            LoggerProvider current = provider;
            // The static field is read once into a local. A concurrent unsetProvider therefore
            // cannot null it between this check and the write.
            if (current != null) {
                current.getUsageLogger().write(unixtime, userId, funcId, message);
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                LoggerLogger.log(LogLevel.ERROR, "Log Database Is not alive.");
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        return;
    }
    
    /**
     * ロガープロバイダを設定する
     * 
     * @param provider --- ロガープロバイダ
     * 
     */
    public synchronized void setProvider(LoggerProvider provider) {
        UsageLogServlet.provider = provider;
    }
    
    /**
     * ロガープロバイダを解除する
     * 
     * @param provider --- ロガープロバイダ
     * 
     */
    public synchronized void unsetProvider(LoggerProvider provider) {
        if (provider.equals(UsageLogServlet.provider))  {
            // Only the provider that is currently bound is cleared. Releasing an older provider
            // after a newer one was set leaves the newer one in place.
            UsageLogServlet.provider = null;
        }
    }
}
