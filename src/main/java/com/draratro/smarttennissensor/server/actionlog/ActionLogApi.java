/*
 * Wraps a ReportSender for one enclave wrapper and turns its integer result codes into
 * ServerAccessException tagged with the ActionLog reason. The shared instance is rebuilt whenever
 * a different wrapper is passed in, so the sender always belongs to the latest wrapper. The two
 * nested enums each hold three string fields for reporting disconnections and sensor state
 * changes.
 */
package com.draratro.smarttennissensor.server.actionlog;

import android.content.Context;

import com.draratro.csx.enclave.client.IEnclaveWrapper;
import com.draratro.csx.enclave.client.report.ReportSender;
import com.draratro.csx.enclave.client.report.item.ReportItem;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;

import java.util.List;

/**
 * Usage reports (action log) sent through csx ReportSender, one sender per enclave wrapper.
 */
public class ActionLogApi {
    private static ActionLogApi instance = null;

    private final IEnclaveWrapper enclave;
    private final ReportSender sender;

    private ActionLogApi(IEnclaveWrapper enclave) {
        this.enclave = enclave;
        this.sender = new ReportSender(enclave);
    }

    /**
     * Synchronized so concurrent callers cannot build two instances at once. The wrappers are
     * compared by identity, so a distinct wrapper object always replaces the instance.
     */
    public static synchronized ActionLogApi getInstance(Context context, IEnclaveWrapper enclave) {
        if (instance == null || instance.enclave != enclave) {
            instance = new ActionLogApi(enclave);
        }
        return instance;
    }

    /**
     * Builds one id/value item; a list of these is what report sends.
     */
    public static ReportItem createReportInfo(String id, String value) {
        ReportItem item = new ReportItem();
        item.setId(id);
        item.setValue(value);
        return item;
    }

    public void report(List<ReportItem> reportItems) throws ServerAccessException {
        check(sender.sendReportList(reportItems), "failed sendReportList");
    }

    public void launch() throws ServerAccessException {
        check(sender.sendLaunch(), "failed sendLaunch");
    }

    private static void check(int result, String message) throws ServerAccessException {
        try {
            // checkStatusCode throws for a failing code. The catch then sets the ActionLog reason
            // and rethrows the same exception, so callers can tell action-log failures apart from
            // other server errors.
            ServerAccessException.checkStatusCode(result, message);
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.ActionLog);
            throw e;
        }
    }

    /** Sensor disconnection, reported as state / result / factor. */
    public enum DisconnectReason {
        ;
        private final String code;
        private final String flag;
        private final String reason;

        DisconnectReason(String code, String flag, String reason) {
            this.code = code;
            this.flag = flag;
            this.reason = reason;
        }

        public String getCode() {
            return code;
        }

        public String getFlag() {
            return flag;
        }

        public String getReason() {
            return reason;
        }
    }

    /** Sensor alarm state change, reported as stateType / current / previous. */
    public enum SensorState {
        ;
        private final String category;
        private final String level;
        private final String status;

        SensorState(String category, String level, String status) {
            this.category = category;
            this.level = level;
            this.status = status;
        }

        public String getCategory() {
            return category;
        }

        public String getLevel() {
            return level;
        }

        public String getStatus() {
            return status;
        }
    }
}
