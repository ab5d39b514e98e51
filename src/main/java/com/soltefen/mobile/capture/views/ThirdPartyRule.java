/*
 * Describes one third-party rule: a url matcher, a type, and request and response targets. Each
 * target names a rule id, a set of attributes and a path, and keeps the attributes and path both
 * as strings and as byte arrays.
 */
package com.soltefen.mobile.capture.views;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

/**
 * Third Party rule definition. It defines the URL Matcher. Request, response entries that contains rule ID
 * to collect via json paths.
 */
public class ThirdPartyRule {

    public final String urlMatcher;
    public final String type;
    public final Collection<RuleTarget> requests;
    public final Collection<RuleTarget> responses;

    public ThirdPartyRule(String matcher, String type, Collection<RuleTarget> req, Collection<RuleTarget> res) {
        urlMatcher = matcher;
        this.type = type;
        requests = req;
        responses = res;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"type=%s, urlMatcher=%s, requests=%s, responses=%s", type, urlMatcher, requests, responses);
    }

    public static class RuleTarget {
        public final String ruleId;
        public final Set<String> attributes;
        public final Set<byte[]> attributeBytes;
        public final Stack<String> path;
        public final Stack<byte[]> pathBytes;
        public RuleTarget(String ruleName, Collection<String> attrs, Collection<String> parts) {
            ruleId = ruleName;
            // The attributes set removes repeated names, but byte arrays hash by identity, so
            // attributeBytes keeps one entry per input string. getBytes uses the platform default
            // charset.
            attributes = new HashSet<>(attrs);
            attributeBytes = new HashSet<>(attrs.size());
            for (String attr : attrs) {
                attributeBytes.add(attr.getBytes());
            }
            path = new Stack<>();
            pathBytes = new Stack<>();
            // A null parts list leaves both stacks empty. Otherwise parts are added in iteration
            // order, so the last part sits on top, and pathBytes at position i matches path at
            // position i.
            if (parts != null) {
                for (String part: parts) {
                    pathBytes.add(part.getBytes());
                }
                path.addAll(parts);
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(),"id=%s, attributes=%s, path=%s", ruleId, attributes, path);
        }
    }
}
