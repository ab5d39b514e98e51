/*
 * Turns captured HTTP transactions into third-party events. load builds a list of url rules from
 * the thirdParty config. evaluate picks the first rule whose matcher occurs in a transaction's url
 * and hands the transaction to a parser chosen by HTTP method. The parser's output becomes a
 * ThirdPartyEventData payload and the event type is switched to thirdPartyEvent. Events with no
 * matching rule or parser pass on unchanged.
 */
package com.soltefen.mobile.capture.views;

import android.text.TextUtils;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.httpcapture.HttpTransaction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ThirdPartyProcessor extends EventProcessor implements ConfigListener {

    public final ConfigParser ruleRegistry;
    public final RequestParamExtractor explorers;
    public static final Logger LOG = LoggerFactory.getLogger(ThirdPartyProcessor.class);

    public ThirdPartyProcessor() {
        this.ruleRegistry = new ConfigParser();
        this.explorers = new RequestParamExtractor();
    }

    @Override
    public ProcessResult evaluate(EventInfo msg, Trigger trigger) {
        // Only PayLoad triggers are examined, and only while at least one rule is loaded;
        // everything else passes through as Processed.
        if (Trigger.PayLoad == trigger && !ruleRegistry.configs.isEmpty()) {
            HttpTransaction data = msg.httpTransaction;
            // A payload event without a transaction or a response is discarded instead of being
            // passed on.
            if (data == null || data.response == null) {
                LOG.log('w', "unexpected state pay load data is null for pay load event");
                return ProcessResult.Discard;
            }
            // first rule whose url matcher is contained in the request url
            String url = data.url;
            ThirdPartyRule rule = null;
            if (!TextUtils.isEmpty(url)) {
                for (ThirdPartyRule candidate : ruleRegistry.configs) {
                    // Matching is a plain substring test in rule order. With matchers /login and
                    // /cart, a url containing /api/cart picks the second. An empty or null url
                    // matches nothing.
                    if (url.contains(candidate.urlMatcher)) {
                        rule = candidate;
                        break;
                    }
                }
            }
            if (rule == null) {
                return ProcessResult.Processed;
            }
            LOG.log('d', "Start explorer data=%s", data);
            // The method is upper-cased before the lookup, so get and GET select the same parser.
            RequestParamExtractor.ParamParser collector = explorers.parsersByMethod.get(data.method.toUpperCase());
            if (collector != null) {
                Collection<Map<String, Object>> parameters = collector.parse(data, rule);
                msg.payload = new ThirdPartyEventData(parameters, rule.type, rule.urlMatcher);
                msg.eventType = EventType.thirdPartyEvent;
            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public void load(ConfigNode config) {
        ConfigNode thirdPartyNode = config.getChild("thirdParty");
        // The limits default to 256 and 20 when the config omits them.
        explorers.maxValueLength = (Integer) thirdPartyNode.getValue("maxValueSize", 256);
        explorers.maxEntries = (Integer) thirdPartyNode.getValue("maxJsonPathLength", 20);
        // Rules are rebuilt from scratch on every load, so a rule removed from the config stops
        // matching.
        ruleRegistry.configs.clear();
        for (Object item : thirdPartyNode.getList("rules", Collections.emptySet())) {
            Map ruleConfig = (Map) item;
            Collection<ThirdPartyRule.RuleTarget> requests = ruleRegistry.parseConfigs((Collection) ruleConfig.get("req"));
            Collection<ThirdPartyRule.RuleTarget> responses = ruleRegistry.parseConfigs((Collection) ruleConfig.get("res"));
            String urlMatcher = (String) ruleConfig.get("urlMatcher");
            String type = (String) ruleConfig.get("type");
            // A rule is skipped with an error logged when it has neither req nor res targets, or
            // when it lacks a urlMatcher or type. One target list on its own is enough.
            if (requests == null && responses == null || TextUtils.isEmpty(urlMatcher) || TextUtils.isEmpty(type)) {
                ConfigParser.logger.log('e', "wrong configuration requests=%s, responses=%s", requests, responses);
                continue;
            }
            ruleRegistry.configs.add(new ThirdPartyRule(urlMatcher, type, requests, responses));
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

}
