/*
 * Runs work requests and serves as the service locator and session-token sink for the transport
 * layer. performRequest records the request's agent metadata, builds the RequestDispatcher on
 * first use from a TransmitterFactory transmitter and the data-protection service, then dispatches
 * and turns failures into a DispatchResult. getService hands out objects by numeric id, some new
 * on each call and some shared; building a ChallengeKeyProvider depends on currentAction, which
 * performRequest sets. setSessionTokens keeps a copy of the latest cookie tokens.
 */
package com.soltefen.mobile.transport;

import android.content.Context;

import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.errors.ValidationRuntimeException;
import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.events2.BatchPolicy;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.ChallengeKeyProvider;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.transport.http.SessionTokenSink;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class will fulfill work requests.
 * The services the requests need (Context / configuration / device info etc,.)
 * are located by id through {@link #getService(int)}.
 */
public class ServiceManager implements ServiceLocator, SessionTokenSink {

    public static final Logger LOG = LoggerFactory.getLogger(ServiceManager.class);
    public final Context context;
    public ServiceContract.AgentMetadata currentAction;
    public RequestDispatcher requestHandler;
    public HashMap<String, String> sessionTokens;


    public ServiceManager(Context context) {
        this.context = context;
        requestHandler = null;
    }

    /**
     * Orchestrating all kind of actions that the provided services designed to do.
     *
     * @param request     the specific action request.
     * @param config      current service configuration.
     * @param policy      batch policy for the dispatched events.
     * @return the result of dispatching the request.
     */
    public DispatchResult performRequest(WorkRequest request, ServiceContract.AgentMetadata config, BatchPolicy policy) {
        DispatchResult result = DispatchResult.EMPTY;
        try {
            // Stored before dispatch so getService(18) builds ChallengeKeyProvider with the
            // metadata of the request in progress.
            currentAction = config;
            int requestId = request.actionId;
            // The dispatcher is built only once; later calls reuse its transmitter and batcher, so
            // a different config or policy passed afterwards does not reach them.
            if (null == requestHandler) {
                LOG.log('d', "instantiating service utils.");
                Transmitter transporter = TransmitterFactory.create(config, this);
                requestHandler = RequestDispatcher.createRequestHandler(config.isEnabled(), context, transporter, this.<DataProtectionConfig>getService(20), policy);
            }

            result = requestHandler.dispatch(request);
            LOG.log('d', "Work request status for %s is %b", requestId, result.success);
        } catch (ValidationRuntimeException | WrappedRuntimeException | SecurityException e) {
            if(e instanceof ValidationRuntimeException) {
                LOG.log('e', "Security breach !!, remote server invalid certificate. canceling request");
            }
            result = new DispatchResult(false);
            result.retryable = true;
        } catch (WrappedCauseRuntimeException e) {
            LOG.logException('e', "Sdk Internal error was caught for action %s", e, request);
        } catch (Exception e) {
            LOG.logException('e', "Exception when trying to perform action %s", e, request);
        }
        return result;
    }


    @Override
    public <T> T getService(int id) {
        Object result;
        // Each id 11 call builds a new MapConfiguration from ConfigurationManager's current static
        // map and version; ids 20 and 18 go through it, so they see the configuration as of that
        // call.
        switch (id) {
            case 11:
                result = new MapConfiguration(ConfigurationManager.configMap, ConfigurationManager.configVersion);
                break;
            case 6:
                result = this.context;
                break;
            case 13:
                result = DeviceInfo.getInstance(this.context);
                break;
            // Id 20 returns the instance from DataProtectionConfig.getInstance() and overwrites
            // its config field on every call.
            case 20:
                ConfigNode cfg = this.getService(11);
                DataProtectionConfig dataProtection = DataProtectionConfig.getInstance();
                result = dataProtection;
                dataProtection.config = cfg;
                break;
            case 15:
                result = this;
                break;
            case 18:
                // Id 18 passes currentAction, which is null until performRequest has run at least
                // once.
                cfg = this.getService(11);
                result = new ChallengeKeyProvider(cfg, context, currentAction);
                break;
            default:
                throw new IllegalArgumentException(String.format("Service %s isn't supported for SoltefenService context", id));
        }
        // Unchecked cast: a caller asking for the wrong type gets a ClassCastException at its own
        // assignment, not here.
        return (T) result;
    }

    @Override
    public void setSessionTokens(Map<String, String> sessionTokens) {
        LOG.log('d', "Setting session tokens %s", sessionTokens.keySet());
        // The incoming map is copied and replaces any earlier tokens as a whole; only the keys are
        // logged.
        this.sessionTokens = new HashMap<>(sessionTokens);
    }
}
