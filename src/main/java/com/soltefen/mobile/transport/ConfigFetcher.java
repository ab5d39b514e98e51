/*
 * Fetches the app configuration on a scheduled background task and hands the outcome to an
 * AgentController. fetch sets inProgress and schedules a FetchTask, whose buildResponse, when the
 * metadata flag is false, generates a key, encrypts it with the server's public key parsed by
 * parsePublicKey, sends it as a header and decrypts the reply with that key. run clears
 * inProgress, then passes the result to the controller, which may start monitoring; a
 * ValidationRuntimeException instead notifies the SecurityBreachListener.
 */
package com.soltefen.mobile.transport;

import android.text.TextUtils;
import android.util.Base64;

import com.soltefen.mobile.events3.AgentController;
import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.errors.ApplicationNotDefinedException;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.errors.ValidationRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.secure.CryptoRegistry;
import com.soltefen.mobile.dispatch.DispatchResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigFetcher {

    public static final Logger logger = LoggerFactory.getLogger(ConfigFetcher.class);
    public final ServiceContract.AgentMetadata callback;
    public final TaskScheduler transport;
    public final SecurityBreachListener keyProvider;

    /**
     * True from fetch until FetchTask.run's finally block, whatever buildResponse returns or
     * throws.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);


    /**
     * Has no methods; fetch and FetchTask.run cast it to AgentController, so callers must pass
     * one.
     */
    public interface ConfigCallback {
    }

    public class FetchTask implements Runnable {

        public final ConfigCallback callback;
        /**
         * Taken from AgentMetadata.isEnabled at scheduling time; false selects the key-exchange
         * path, while true sends no extra header and reads the reply as is.
         */
        public final boolean encrypted;
        public Transmitter request;

        public FetchTask(ConfigCallback callback, Transmitter request, boolean isEnabled) {
            this.callback = callback;
            this.request = request;
            encrypted = isEnabled;
        }

        /**
         * The request must be a ReportTransmitter. A ConnectException yields a failed result
         * carrying the exception's message; ApplicationNotDefinedException is logged and yields a
         * result built from true alone.
         */
        public final DispatchResult buildResponse() {
            HashMap<String, String> headers = null;
            byte[] key = null;
            try {
                String response;
                if (!encrypted) {
                    //gen Crypto key for response
                    key = CryptoRegistry.generateKey(2, null);

                    // encrypt the key with public key and add to request headers
                    String clientKey = CryptoRegistry.createCipher(3, null, parsePublicKey(((ReportTransmitter) request).fetchKey())).encryptToString(key);
                    headers = new HashMap<>(1);
                    headers.put("X-Glassbox-Client-Key", clientKey);
                }
                response = ((ReportTransmitter) request).fetchConfiguration(headers);
                // Decrypts with the same key generated above, passed to the cipher as Base64 text.
                if (!encrypted) {
                    response = CryptoRegistry.createCipher(5, null, Base64.encodeToString(key, 2)).decryptText(response);
                }
                return new DispatchResult(true, response);

            } catch (ApplicationNotDefinedException e) {
                logger.log('w', e.getMessage());
                return new DispatchResult(true);
            } catch (ConnectException e) {
                return new DispatchResult(false, e.getMessage());
            }

        }

        @Override
        public void run() {
            // fetch configuration
            DispatchResult dispatchResult = null;
            try {
                // Only ValidationRuntimeException is caught here; it leaves dispatchResult null,
                // so run returns after notifying keyProvider, if one is set. Other exceptions,
                // such as the SecurityException from parsePublicKey, leave run after the finally
                // block.
                dispatchResult = buildResponse();
            } catch (ValidationRuntimeException e) {
                if (keyProvider != null) {
                    keyProvider.onSecurityBreach();
                }
            } finally {
                // Cleared before the controller sees the result, so a new fetch can begin while
                // handleFetchResult runs.
                inProgress.set(false);
            }
            if (dispatchResult == null) {
                return;
            }

            boolean success = dispatchResult.success;
            String value = dispatchResult.errorMessage;
            AgentController controller = (AgentController) callback;
            try {
                AgentController.LOG.log('d', "Received response %b from service app configuration value %s", success, value);
                // Monitoring starts only when handleFetchResult returns true; exceptions from
                // either call are logged and passed to notifyListenersOfError.
                if (controller.handleFetchResult(success, value)) {
                    controller.startMonitoring();
                }
            } catch (Exception e) {
                AgentController.LOG.log('e', "Exception %s after receiving on configuration call back from server", e.getMessage());
                controller.notifyListenersOfError(e);
            }
        }
    }


    /**
     * Copies every top-level field into a map and returns its "key" entry; {"key":"abc"} gives
     * abc, while malformed JSON or an absent or empty key throws SecurityException.
     */
    public String parsePublicKey(String jsonMessage) {
        String key;
        try {
            JSONObject json = new JSONObject(jsonMessage);
            HashMap<String, Object> values = new HashMap<>();
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                values.put(name, json.get(name));
            }
            key = (String) values.get("key");
        } catch (JSONException e) {
            logger.log('e', "Can't pull public key from response message=%s", new Object[]{null});
            throw new SecurityException("Can't pull public key from response");
        }
        if (TextUtils.isEmpty(key)) {
            throw new SecurityException("Can't decrypt, empty public key");
        }
        return key;
    }

    public void fetch(ConfigCallback callback, Transmitter request) {
        inProgress.set(true);
        try {
            // The field callback, not the parameter, supplies the flag; the task is scheduled as a
            // Service task with no delay. A TaskScheduleException is logged and reported to the
            // controller.
            transport.scheduleTask(new FetchTask(callback, request, this.callback.isEnabled()), TaskScheduler.TaskType.Service, false, 0L);
        } catch (TaskScheduleException e) {
            logger.logThrowable('e', "Failed to fetch configuration", e);
            AgentController controller = (AgentController) callback;
            AgentController.LOG.log('e', "Fetching configuration could not start error %s", e.getMessage());
            controller.notifyListenersOfError(e);
        }
    }

    public ConfigFetcher(TaskScheduler transport, SecurityBreachListener keyProvider, ServiceContract.AgentMetadata callback) {
        this.transport = transport;
        this.keyProvider = keyProvider;
        this.callback = callback;
    }
}
