package com.soltefen.mobile.httpcapture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One rawCapture filtering rule: the share of transactions sampled, and the status codes, hosts,
 * content types and URL patterns it covers.
 */
public class FilterRule {

    public final int sampleRate;
    public final Collection<Integer> statusCodes;
    public final Collection<String> hosts;
    public final Collection<String> contentTypes;
    public final List<Pattern> urlRegexToInclude;
    public final List<Pattern> urlRegexToExclude;
    /**
     * Labels the rule is limited to; a rule built from the configuration has none.
     */
    public final List<String> tags = new ArrayList<>();

    public FilterRule(int sampleRate, Collection<Integer> statusCodes, Collection<String> hosts, Collection<String> contentTypes,
                      List<Pattern> urlRegexToInclude, List<Pattern> urlRegexToExclude) {
        this.sampleRate = sampleRate;
        this.statusCodes = statusCodes;
        this.hosts = hosts;
        this.contentTypes = contentTypes;
        this.urlRegexToInclude = urlRegexToInclude;
        this.urlRegexToExclude = urlRegexToExclude;
    }
}
