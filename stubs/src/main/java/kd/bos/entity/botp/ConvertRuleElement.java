/* Stand-in for the kd.bos platform: a conversion rule, read from its botp_crrule record. */
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertRuleElement {
    private final DynamicObject rule;

    public ConvertRuleElement(DynamicObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public boolean isEnabled() {
        return "1".equals(rule.getString("enabled"));
    }

    public boolean isDefRule() {
        return rule.getBoolean("isdefault");
    }
}
