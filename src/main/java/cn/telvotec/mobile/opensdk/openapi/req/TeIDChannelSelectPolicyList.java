/*
 * Ordered list of channel policies built by chaining add, which returns this; duplicates and null
 * are kept, and getPolicies returns the live list rather than a copy.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

import java.util.ArrayList;
import java.util.List;

public class TeIDChannelSelectPolicyList {
    private final List<TeIDChannelSelectPolicy> policies = new ArrayList<TeIDChannelSelectPolicy>();

    public TeIDChannelSelectPolicyList add(TeIDChannelSelectPolicy policy) {
        policies.add(policy);
        return this;
    }

    public List<TeIDChannelSelectPolicy> getPolicies() {
        return policies;
    }
}
