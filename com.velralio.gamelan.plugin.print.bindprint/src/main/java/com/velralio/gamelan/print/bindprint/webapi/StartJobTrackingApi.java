/*
 * Starts tracking a print job from the parameters of a POST request, and reports the job's outcome
 * through the system tray. The request parameters are checked and copied into a Job, and a
 * listener bound to that job is added to the shared JobTracker before tracking starts. When the
 * tracker reports an error or completion, the listener shows a tray balloon. If the job has a host
 * address, clicking the balloon follows the stored notification preference: it either opens the
 * host in a browser or asks the user on the SWT UI thread, and it may save the answer as the new
 * preference.
 */
package com.velralio.gamelan.print.bindprint.webapi;

import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionEvent;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionListener;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionResult;
import com.velralio.gamelan.core.ui.tasktray.Status;
import com.velralio.gamelan.core.ui.tasktray.TrayIcon;
import com.velralio.gamelan.core.ui.tasktray.TrayIconManager;
import com.velralio.gamelan.core.ui.util.Desktop;
import com.velralio.gamelan.print.bindprint.Activator;
import com.velralio.gamelan.print.bindprint.Logger;
import com.velralio.gamelan.print.bindprint.PluginConsts;
import com.velralio.gamelan.print.bindprint.ui.Messages;
import com.velralio.gamelan.print.jobtracking.Job;
import com.velralio.gamelan.print.jobtracking.JobTrackListener;
import com.velralio.gamelan.print.jobtracking.JobTracker;
import com.velralio.gamelan.print.jobtracking.JobTrackingException;
import com.velralio.gamelan.print.jobtracking.JobTrackingResult;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * JobTracking 開始 API
 */
public class StartJobTrackingApi extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Usage-log category and actions, written when a balloon is clicked under the show-detail or
     * ask-first preference.
     */
    private static final String USAGE_LOG_JOB_TRACKING_DETAIL = "JobTrackingDetail";
    private static final String USAGE_LOG_SHOW_DETAIL = "ShowDetail";
    private static final String USAGE_LOG_SHOW_CONFIRM = "ShowConfirm";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Logger.getLogger().info("doPost", request.getServletPath());

        Job job = new Job();

        // jobId
        String jobId = request.getParameter("jobId");
        // trackId
        String trackId = request.getParameter("trackId");
        // The request is rejected only when both ids are missing, so either id alone is enough. A
        // missing id is still stored on the job as null.
        if (jobId == null && trackId == null) {
            Logger.getLogger().error("doPost", "jobId and trackId is null.");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        job.setJobId(jobId);
        job.setTrackId(trackId);

        // printerName
        String printerName = request.getParameter("printerName");
        // Required, because the printer name becomes the title of every balloon for this job.
        if (printerName == null) {
            Logger.getLogger().error("doPost", "printerName is null.");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        job.setPrinterName(printerName);

        // hostAddress
        String hostAddress = request.getParameter("hostAddress");
        // An empty value is turned into null so the listeners need only a null check. A null host
        // gives a balloon with no click action.
        if (hostAddress == null || hostAddress.isEmpty()) {
            // hostAddress が無くてもエラーにしない
            Logger.getLogger().info("doPost", "hostAddress is null.");
            hostAddress = null;
        }
        job.setHostAddress(hostAddress);

        // jobName
        String jobName = request.getParameter("jobName");
        // Defaults to "" so the balloon text shows an empty quoted name instead of "null".
        if (jobName == null) {
            // jobName は必須項目では無いため、エラーにはしない
            Logger.getLogger().warn("doPost", "jobName is null.");
            jobName = "";
        }
        job.setJobName(jobName);

        // interval
        int interval = 0;
        try {
            interval = Integer.parseInt(request.getParameter("interval"));
        } catch (NumberFormatException e) {
            // デフォルト値を使用する
        }
        // timeout
        int timeout = 0;
        try {
            timeout = Integer.parseInt(request.getParameter("timeout"));
        } catch (NumberFormatException e) {
            // デフォルト値を使用する
        }

        // Each request adds its own listener, bound to its own job. On success no status is set,
        // so the container default of 200 applies. A tracking failure answers 500.
        try {
            JobTracker jobTracker = Activator.getJobTrackingManager().getJobTracker();
            jobTracker.addJobTrackListener(getJobTrackListener(job));
            jobTracker.start(job, interval, timeout);
        } catch (JobTrackingException e) {
            Logger.getLogger().error("doPost", "Failed to track print job.", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
    }

    /**
     * Builds the balloon-click handler. It reads the preference on every click, so a choice saved
     * from the dialog applies to later clicks.
     */
    private MessageSelectionListener getMessageSelectionListener(final Job job) {
        return new MessageSelectionListener() {

            @Override
            public MessageSelectionResult eventSelected(MessageSelectionEvent event) {
                MessageSelectionResult result = new MessageSelectionResult();

                Map<String, String> preference = getPreferenceService().getPreference(
                        PluginConsts.PLUGIN_ID);
                String operation =
                        preference.get(PluginConsts.PROPERTY_NOTIFICATION_NOTIFY_OPERATION);

                // VALUE_SHOW_DETAIL opens the browser at once and VALUE_CHOOSE_SHOW_DETAIL asks
                // first. Any other value, including an unset (null) one, only returns a result
                // with focusGained set to false.
                if (PluginConsts.VALUE_SHOW_DETAIL.equals(operation)) {
                    Logger.writeUsageLog(USAGE_LOG_JOB_TRACKING_DETAIL, USAGE_LOG_SHOW_DETAIL);
                    Desktop.browse("http://" + job.getHostAddress());
                } else if (PluginConsts.VALUE_CHOOSE_SHOW_DETAIL.equals(operation)) {
                    // 確認画面表示時
                    Logger.writeUsageLog(USAGE_LOG_JOB_TRACKING_DETAIL, USAGE_LOG_SHOW_CONFIRM);
                    // The dialog must run on the SWT UI thread. asyncExec queues it there and
                    // returns at once, so the click handler does not wait for the answer.
                    getDisplay().asyncExec(getRunnable(job, preference));
                } else {
                    result.setFocusGained(false);
                }

                return result;
            }
        };
    }

    private Runnable getRunnable(final Job job, final Map<String, String> preference) {
        return new Runnable() {
            @Override
            public void run() {
                // The "don't show this message" toggle starts unchecked.
                boolean defaultValue = false;

                MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(getShell(),
                        Messages.getString("productName"), Messages.getString("message.questionShowDetail"),
                        Messages.getString("message.notShowMessage"), defaultValue, null, null);

                // The answer is saved only when the toggle is checked: Yes stores
                // VALUE_SHOW_DETAIL, and any other return code stores VALUE_NEVER_SHOW_DETAIL.
                // Later clicks then skip the dialog branch.
                if (dialog.getToggleState()) {
                    PreferenceStore preferenceStore = getPreferenceStore();
                    if (dialog.getReturnCode() == IDialogConstants.YES_ID) {
                        preferenceStore.setValue(PluginConsts.PROPERTY_NOTIFICATION_NOTIFY_OPERATION,
                                PluginConsts.VALUE_SHOW_DETAIL);
                    } else {
                        preferenceStore.setValue(PluginConsts.PROPERTY_NOTIFICATION_NOTIFY_OPERATION,
                                PluginConsts.VALUE_NEVER_SHOW_DETAIL);
                    }
                    // Writes the changed store back under the plugin id, so the choice outlives
                    // this session.
                    getPreferenceService().persistPreference(preferenceStore, PluginConsts.PLUGIN_ID);
                }

                // The browser opens on Yes whether or not the toggle was checked.
                if (dialog.getReturnCode() == IDialogConstants.YES_ID) {
                    Desktop.browse("http://" + job.getHostAddress());
                }
            }
        };
    }

    /**
     * The same store whose operation key the click handler later reads through getPreference.
     */
    private PreferenceStore getPreferenceStore() {
        return getPreferenceService().getPreferenceStore("USER_PROPERTY",
                PluginConsts.PLUGIN_ID);
    }

    private Display getDisplay() {
        return getShell().getDisplay();
    }

    /**
     * The dialog's parent shell and the UI Display both come from the tray icon's shell.
     */
    private Shell getShell() {
        TrayIcon trayIcon = getTrayIconManager().getTrayIcon();
        return trayIcon.getShell();
    }

    /**
     * Both events build the text as status message + " - " + quoted job name, for example `Paper
     * jam - "report"`. An error uses the printer status, while completion uses the job-tracking
     * status, shown with ERROR or INFO.
     */
    private JobTrackListener getJobTrackListener(final Job job) {
        return new JobTrackListener() {
            @Override
            public void eventError(JobTrackingResult result) {
                Logger.getLogger().info("eventError", "");

                // for tray icon
                String msg =
                        result.getPrinterStatus().getMessage() + " - " + "\"" + job.getJobName()
                                + "\"";
                TrayIcon icon = getTrayIconManager().getTrayIcon();
                // Without a host address there is nothing to browse, so the balloon gets no
                // selection listener.
                if (job.getHostAddress() == null) {
                    // ホストアドレスが無い場合はアクションを実行しない
                    icon.showBalloon(job.getPrinterName(), msg, Status.ERROR, true, null);
                } else {
                    icon.showBalloon(job.getPrinterName(), msg, Status.ERROR, true, getMessageSelectionListener(job));
                }
            }

            @Override
            public void eventComplete(JobTrackingResult result) {
                Logger.getLogger().info("eventComplete", "");

                // for tray icon
                String msg =
                        result.getJobTrackingStatus().getMessage() + " - " + "\""
                                + job.getJobName() + "\"";
                TrayIcon icon = getTrayIconManager().getTrayIcon();
                if (job.getHostAddress() == null) {
                    // ホストアドレスが無い場合はアクションを実行しない
                    icon.showBalloon(job.getPrinterName(), msg, Status.INFO, true, null);
                } else {
                    icon.showBalloon(job.getPrinterName(), msg, Status.INFO, true, getMessageSelectionListener(job));
                }
            }
        };
    }

    private TrayIconManager getTrayIconManager() {
        return Activator.getTrayIconManager();
    }

    private PreferenceService getPreferenceService() {
        return Activator.getPreferenceService();
    }
}
